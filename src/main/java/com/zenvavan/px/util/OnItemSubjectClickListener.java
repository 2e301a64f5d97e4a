package com.zenvavan.px.util;

import android.view.View;

/**
 * 列表行内子项点击：position 行号，index 行内哪个子项，obj[0] 数据(用户id/链接)，obj[1] 视图id
 */
public interface OnItemSubjectClickListener {
	void onClick(View v, int position, int index, Object... obj);
}
