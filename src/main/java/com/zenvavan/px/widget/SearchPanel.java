/*
 * Inflates a search bar whose type label toggles between course and teacher on each tap. Its
 * search button reports the chosen type and entered text to the registered listener. The static
 * onClick handles that report, opening the course list for index 0 and the teacher list for any
 * other value, with obj[0] as the keyword.
 */
package com.zenvavan.px.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.CourseListActivity;
import com.zenvavan.px.R;
import com.zenvavan.px.TeacherListActivity;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.StringUtils;

/**
 * 搜索栏: 按课程(0)或老师(1)搜索关键字
 */
public class SearchPanel extends LinearLayout {

	private static final String[] TYPES = { "课程", "老师" };
	private int type = 0;
	private OnItemSubjectClickListener onItemSubjectClickListener;

	public SearchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.common_head_seach, this);
		final EditText searchText = (EditText) findViewById(R.id.search_text);
		final TextView searchType = (TextView) findViewById(R.id.search_type);
		searchType.setText(TYPES[type]);
		searchType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips 0 to 1 and 1 to 0, so type always stays a valid index into TYPES.
				type = 1 - type;
				searchType.setText(TYPES[type]);
			}
		});
		findViewById(R.id.searchs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setOnItemSubjectClickListener must be called before the first tap. The position
				// is always 0, index carries the type, and the text arrives as obj[0], with null
				// turned into an empty string.
				onItemSubjectClickListener.onClick(v, 0, type, StringUtils.chagneToString(searchText.getText()));
			}
		});
	}

	public void setOnItemSubjectClickListener(OnItemSubjectClickListener onItemSubjectClickListener) {
		this.onItemSubjectClickListener = onItemSubjectClickListener;
	}

	public static void onClick(Activity activity, int index, Object... obj) {
		if (index == 0)
			CourseListActivity.showActivity(activity, (String) obj[0]);
		else
			TeacherListActivity.showActivity(activity, (String) obj[0]);
	}
}
