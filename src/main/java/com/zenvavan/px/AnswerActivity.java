/*
 * Shows the result of a question set from intent extras: the question count, the wrong question
 * numbers joined by commas, and the correct answers in labelled groups of five. A close button
 * finishes the screen. Another button opens ResolveListActivity, passing the "micrId" extra as
 * "courseId".
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AnswerActivity extends BaseActivity {

	TextView menu1,menu2,menu3;
	BaseActivity me = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer);
		init();
	}

	public static void showActivity(Activity context,Intent intent){
		intent.setClass(context, AnswerActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * The "errorQuestion" and "trueAnswer" extras must be present, because getStringExtra returns
	 * null for a missing key and the replaceAll and split calls would then throw.
	 */
	public void init(){
		Intent intent = getIntent();
		menu1=(TextView)findViewById(R.id.menu_1);
		menu2=(TextView)findViewById(R.id.menu_2);
		menu3=(TextView)findViewById(R.id.menu_3);
		menu1.setText(intent.getStringExtra("questionCount"));
		menu2.setText(intent.getStringExtra("errorQuestion").replaceAll(" ", ","));
		String[] answers  = intent.getStringExtra("trueAnswer").split(" ");
		String answer = "";
		String answeres = "";
		// index is the end of the current group of five. With 10 answers, a line closes at i=4
		// with label "1--5：" and at i=9 with "6--10：". With 3 answers, the only line closes at i=2
		// with label "1--3：". With 1 answer, the label is "1：".
		int index = 5;
		for(int i=0;i<answers.length;i++){
			answeres += answers[i]+" ";
			if(i==index-1||i==answers.length-1){
				String answerIndex = "";
				if(answers.length>=index){
					answerIndex = (index-4)+"--"+index+"：";
					index = index+5;
				}else{
					if(answers.length==index-4){
						answerIndex = answers.length+"：";
					}else{
						answerIndex = "1--"+answers.length+"：";
						index = answers.length;
					}
				}
				String anse =  answerIndex+answeres;
				anse=anse.replaceAll(" ", ",");
				// Spaces become commas, so the last answer leaves a trailing comma; dropping the
				// final character removes it before the newline.
				answer+= anse.substring(0, anse.length()-1)+"\n";
				answeres = "";
			}
		}
		
		menu3.setText(answer);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		
		findViewById(R.id.toVideo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("courseId",getIntent().getStringExtra("micrId")+"");
				ResolveListActivity.showActivity(me, intent);
			}
		});
	}
}
