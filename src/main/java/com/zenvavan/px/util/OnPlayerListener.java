/*
 * Callback for playing a voice file: the implementer receives its path together with the text
 * view, play and stop icons and progress bar tied to it.
 */
package com.zenvavan.px.util;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public interface OnPlayerListener {

	public void onPlayer(String voicePath, TextView tvAudio,
                         ImageView audiobtnPlay, ImageView audiobtnStop,
                         ProgressBar audioPB);

}
