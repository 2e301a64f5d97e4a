/*
 * Runs a quiz for the course whose id arrives as the "micrId" intent extra. It fetches the
 * question list, builds a numbered navigation strip and shows one question at a time, with option
 * markers laid out two per row. Each selection is stored in answerList at the question's index.
 * When the user moves past the last question, answers are graded locally and posted as JSON, and
 * on success AnswerActivity opens with the question count, wrong question numbers and correct
 * answers. Navigation state lives in nowIndex, lastIndex and maxIndex. questionIndex must run
 * before the first toNext, because toNext reads the labels it creates.
 */
package com.zenvavan.px;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({"ResourceAsColor", "ResourceAsColor"})
public class ExerciseActivity extends BaseActivity {

	// Reference to the activity, used from inside the anonymous listeners and request callbacks.
	ExerciseActivity me = this;
	// Replaced by the "data" list of the server response; each map is one question with keys such
	// as xtId, xtResult, xtIsradio, xtAscount and xtImg.
	private ArrayList<HashMap<String, Object>> questionList = new ArrayList<HashMap<String, Object>>();
	// Entry i holds the saved answer for question i; saveAnswer only appends at the index equal to
	// the current size, so entries stay contiguous.
	private ArrayList<HashMap<String, Object>> answerList = new ArrayList<HashMap<String, Object>>();
	// Navigation labels, where entry i is the label for question i; the highlighted one carries
	// the grey19 background.
	private ArrayList<TextView> textList = new ArrayList<TextView>();

	// Container that answer clears and refills with the option rows of the displayed question.
	private LinearLayout linearLayout;
	private ImageView imageView;
	private Button nextButton;

	private HashMap<String, Object> mdata = new HashMap<String, Object>();

	// Becomes 1 only after the server accepts a submission; it unlocks the result button and
	// blocks a second submit.
	private int sub = 0; // 是否已提交
	// Index of the currently highlighted label, or -1 before any label is highlighted.
	private int lastIndex = -1; // 上一个题目的下标
	// Selected letters of the displayed question, each followed by a comma, such as "A,C,"; a
	// radio click stores a single letter with no comma.
	private String answer = ""; // 答案选项
	// Always one past the displayed question, so after question 2 (index 1) is shown it holds 2;
	// toNext shows questionList.get(nowIndex) next.
	private int nowIndex = 0; // 当前下标
	// Labels with an index below this value can be tapped; it is reset to nowIndex on every
	// advance.
	private int maxIndex = 0; // 可跳转的题目上限

	// Space-separated 1-based numbers of wrong questions, such as "2 5 ", built by submit; the
	// trailing space is cut before it is passed on.
	private String errorQuestion = "";
	// Built in questionIndex as each xtResult with its commas removed, plus a space, so "A,C" and
	// "B" give "AC B ".
	private String trueAnswer = "";
	private String Answers = "";
	private String Ids = "";

	// Option index i is shown as letter code[i], which limits a question to 26 options.
	private String[] code = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
			"X", "Y", "Z" };

	// Image of the displayed question, opened full screen when imageView is tapped.
	private String nowImgUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.exercise);
		initData();
	}

	// The caller's intent should carry "micrId"; setClass only retargets it, so its extras pass
	// through.
	public static void showActivity(final Activity context, Intent intent) {
		intent.setClass(context, ExerciseActivity.class);
		context.startActivity(intent);
	}

	public void initData() {
		new AsyncFormAction(me, R.id.imageView) {
			@Override
			public boolean start() {
				this.setUrl("http://www.lecture-site.example/pxs/mobile/exercis/exercisList.htm");
				// The course id is sent as "cid"; init later reads "bmchCover" and "buinNickname"
				// from the same response.
				addParam("cid", getIntent().getStringExtra("micrId"));
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				mdata = result;
				questionList = (ArrayList<HashMap<String, Object>>) mdata
						.get("data");
				init();
			}
		}.start();
	}

	/**
	 * 初始化 控件及事件等
	 */
	public void init() {
		// Runs first because it fills textList and trueAnswer, which toNext and the result button
		// read.
		questionIndex();
		linearLayout = (LinearLayout) findViewById(R.id.layout);
		imageView = (ImageView) findViewById(R.id.imageView);
		nextButton = (Button) findViewById(R.id.ok);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		Button button = (Button) findViewById(R.id.button);
		ZenvavanContext.loadSDCardIcon(me, icon,
				(String) mdata.get("bmchCover"));
		TextView teacher = (TextView) findViewById(R.id.teacher);
		teacher.setText("讲师："
				+ StringUtils.chagneToString(mdata.get("buinNickname")));
		button.setTextColor(R.color.black);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result button works only after a successful submit and rebuilds the same extras
				// that submit sends.
				if (sub == 1) {
					Intent intent = new Intent();
					intent.putExtra("questionCount",
							questionList.size() + "");
					intent.putExtra("micrId", getIntent().getStringExtra("micrId"));
					// No wrong questions is passed as an empty string; otherwise the trailing
					// space is dropped, so "2 5 " becomes "2 5".
					if (errorQuestion == "") {
						intent.putExtra("errorQuestion", "");
					} else
						intent.putExtra(
								"errorQuestion",
								errorQuestion.substring(0,
										errorQuestion.length() - 1));
					intent.putExtra("trueAnswer",
							trueAnswer.substring(0, trueAnswer.length() - 1));
					AnswerActivity.showActivity(me, intent);
				} else
					MessageBox.toast(me, "请先完成习题");
			}
		});

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewImgActivity.show(me, new String[] { nowImgUrl });
			}
		});

		View cancel = findViewById(R.id.cancel);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				me.finish();
			}
		});

		// With no questions, the next button is left unwired and no question is shown.
		if (questionList.size() == 0)
			return;
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toNext();
			}
		});
		// First call with nowIndex 0, which skips the selection check and shows question index 0.
		toNext();
	}

	public void toNext() {

		// Blocks advancing while the displayed question has no selection; nowIndex is 0 only on
		// the first call from init.
		if (answer.equals("") && nowIndex != 0) {
			MessageBox.toast(me, "请选择");
			return;
		}
		// Once nowIndex equals the size, there is no question left to render, and the call goes on
		// to submit.
		if (nowIndex < questionList.size()) {
			answer(questionList.get(nowIndex), nowIndex);
		}
		// Runs while the last question is being shown, so the next tap on the button submits.
		if (nowIndex == questionList.size() - 1)
			nextButton.setText("提交");
		if (nowIndex == questionList.size()) {

			submit();
		} else {
			// Moves the highlight: on the first display only label 0 is lit; otherwise the label
			// before nowIndex is cleared and the current one is lit.
			if (lastIndex == -1) {
				textList.get(nowIndex).setBackgroundResource(R.color.grey19);
			} else {
				if (nowIndex == 0 && lastIndex != -1) {
					textList.get(nowIndex + 1).setBackgroundResource(
							R.color.grey19);
					textList.get(nowIndex)
							.setBackgroundDrawable(null);
				} else {
					textList.get(nowIndex - 1).setBackgroundDrawable(
							null);
					textList.get(nowIndex).setBackgroundResource(
							R.color.grey19);
				}

			}

			lastIndex = nowIndex;
			nowIndex++;
			// Because maxIndex follows nowIndex, going back and then pressing next shrinks the
			// reachable range: with 5 questions reached, tapping label 2 and pressing next leaves
			// only labels 1 to 3 tappable.
			maxIndex = nowIndex;
		}
	}

	/**
	 * 题号导航
	 */
	public void questionIndex() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.img_panel);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 50);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams2.gravity = Gravity.CENTER_VERTICAL;
		ImageView image = new ImageView(this);
		layoutParams.width = 1;
		layoutParams.height = 100;
		image.setBackgroundResource(R.drawable.paging_line);
		linearLayout.addView(image, layoutParams);
		// For each question this adds a numbered label followed by a divider, after the one
		// leading divider.
		for (int i = 0; i < questionList.size(); i++) {
			final int inde = i;
			TextView textView = new TextView(this);
			textView.setGravity(Gravity.CENTER);
			String textsize = me.getString(R.dimen.text_size);
			// Text size comes from the dimension's string form with its last four characters
			// dropped; parseInt fails if the rest is not an integer.
			textView.setTextSize(Integer.parseInt(textsize.substring(0, textsize.length() - 4)));
			layoutParams2.width = 50;
			textView.setText(i + 1 + "");
			linearLayout.addView(textView, layoutParams2);
			ImageView images = new ImageView(this);
			images.setBackgroundResource(R.drawable.paging_line);
			linearLayout.addView(images, layoutParams);
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only questions already reached can be reopened from the strip.
					if (inde < maxIndex) {
						answer(questionList.get(inde), inde);
						if (inde == questionList.size() - 1)
							nextButton.setText("提交");
						else
							nextButton.setText("下一题");
						// Keeps the convention that nowIndex is one past the shown question, so
						// next continues after the question just reopened.
						nowIndex = inde + 1;
						if (lastIndex == -1) {
							lastIndex = inde;
						} else {
							textList.get(lastIndex)
									.setBackgroundDrawable(null);
							lastIndex = inde;
						}
						textList.get(inde).setBackgroundResource(
								R.color.grey19);
					}
				}
			});
			textList.add(textView);
			// Local copy that shadows the answer field; it collects this question's correct
			// letters for trueAnswer.
			String answer = StringUtils.chagneToString(
					questionList.get(i).get("xtResult")).replaceAll(",", "");
			trueAnswer = trueAnswer + answer + " ";
		}
		((TextView) findViewById(R.id.course_count)).setText(questionList.size() + "题");
	}

	// Renders question inde, where map is the same question, and restores a saved selection: every
	// letter found in the saved answer is lit and appended to the answer field, so a revisited
	// question passes toNext's check unchanged. xtIsradio 0 gives radio markers, 1 gives
	// checkboxes, and any other value gives markers with no image and no listener.
	public void answer(HashMap<String, Object> map, int inde) {
		nowImgUrl = StringUtils.chagneToString(questionList.get(inde)
				.get("xtImg"));
		ZenvavanContext.loadSDCardIcon(me, imageView, nowImgUrl);
		final int answerType = Integer.parseInt(StringUtils
				.chagneToString(map.get("xtIsradio")));
		final int answerCount = Integer.parseInt(StringUtils
				.chagneToString(map.get("xtAscount")));
		linearLayout.removeAllViews();
		answer = "";
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Two options per row; with xtAscount 3 the rows are A,B and then C alone, since the
		// second slot is skipped when i is the last index.
		for (int i = 0; i < answerCount; i = i + 2) {
			LinearLayout line1 = new LinearLayout(this);
			LinearLayout line2 = new LinearLayout(this);
			LinearLayout line3 = new LinearLayout(this);
			layoutParams.setMargins(5, 0, 0, 0);
			layoutParams2.setMargins(30, 0, 0, 0);
			layoutParams4.setMargins(0, 20, 0, 0);
			final TextView image1 = new TextView(this);
			final TextView textView1 = new TextView(this);
			final TextView image2 = new TextView(this);
			final TextView textView2 = new TextView(this);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			layoutParams2.gravity = Gravity.CENTER_VERTICAL;
			layoutParams4.gravity = Gravity.CENTER_VERTICAL;
			layoutParams3.gravity = Gravity.CENTER;
			image1.setLayoutParams(layoutParams3);
			textView1.setLayoutParams(layoutParams3);
			textView1.setTextSize(18);
			image2.setLayoutParams(layoutParams3);
			textView2.setLayoutParams(layoutParams3);
			textView2.setTextSize(21);
			if (answerType == 0) {
				// Saved answers are lowercase, so they are uppercased before matching the letter.
				if (answerList.size() > inde
						&& StringUtils.chagneToString(
								answerList.get(inde).get("answer")).toUpperCase()
								.contains(code[i])) {
					image1.setBackgroundResource(R.drawable.radio_select);
					answer = answer + code[i] + ",";
				} else
					image1.setBackgroundResource(R.drawable.radio);

			} else if (answerType == 1) {
				if (answerList.size() > inde
						&& StringUtils.chagneToString(
								answerList.get(inde).get("answer")).toUpperCase()
								.contains(code[i])) {
					image1.setBackgroundResource(R.drawable.checkbox_select);
					answer = answer + code[i] + ",";
				} else
					image1.setBackgroundResource(R.drawable.checkbox);
			}
			// Marker ids 0 to answerCount-1 let the radio listeners find and reset every marker
			// with findViewById.
			image1.setId(i);
			textView1.setText(code[i]);
			textView1.setTextColor(R.color.black);
			String textsize = me.getString(R.dimen.text_size);
			textView1.setTextSize(Integer.parseInt(textsize.substring(0, textsize.length() - 4)));

			line2.addView(image1, layoutParams3);
			line2.addView(textView1, layoutParams);

			line1.addView(line2);
			
			if (i != answerCount - 1) {
				if (answerType == 0) {
					if (answerList.size() > inde
							&& StringUtils.chagneToString(
									answerList.get(inde).get("answer")).toUpperCase()
									.contains(code[i + 1])) {
						image2.setBackgroundResource(R.drawable.radio_select);
						answer = answer + code[i + 1] + ",";
					} else
						image2.setBackgroundResource(R.drawable.radio);

				} else if (answerType == 1) {
					if (answerList.size() > inde
							&& StringUtils.chagneToString(
									answerList.get(inde).get("answer")).toUpperCase()
									.contains(code[i + 1])) {
						image2.setBackgroundResource(R.drawable.checkbox_select);
						answer = answer + code[i + 1] + ",";
					} else
						image2.setBackgroundResource(R.drawable.checkbox);
				}
				image2.setId(i + 1);
				textView2.setText(code[i + 1]);
				textView2.setTextColor(R.color.black);
				textView2.setTextSize(Integer.parseInt(textsize.substring(0, textsize.length() - 4)));

				line3.addView(image2, layoutParams2);
				line3.addView(textView2, layoutParams);
				line1.addView(line3);
			}
			if (answerType == 0) {
				image1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Radio click: all markers are reset, then answer becomes just the clicked
						// letter, with no comma, and is saved.
						for (int j = 0; j < answerCount; j++) {
							findViewById(j).setBackgroundResource(
									R.drawable.radio);
						}
						answer = StringUtils.chagneToString(textView1.getText());
						image1.setBackgroundResource(R.drawable.radio_select);
						saveAnswer(inde);
					}
				});
				image2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int j = 0; j < answerCount; j++) {
							findViewById(j).setBackgroundResource(
									R.drawable.radio);
						}
						answer = StringUtils.chagneToString(textView2.getText());
						image2.setBackgroundResource(R.drawable.radio_select);
						saveAnswer(inde);
					}
				});
			} else if (answerType == 1) {
				image1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checkbox click toggles the letter: "A,C," with C tapped becomes "A,";
						// clearing every box leaves answer empty, and saveAnswer then keeps the
						// older entry.
						if (answer.contains(textView1.getText())) {
							String code = StringUtils.chagneToString(textView1
									.getText());
							image1.setBackgroundResource(R.drawable.checkbox);
							answer = answer.replaceAll(code + ",", "");
						} else {
							image1.setBackgroundResource(R.drawable.checkbox_select);
							answer = answer + textView1.getText() + ",";
						}
						saveAnswer(inde);
					}
				});
				image2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (answer.contains(textView2.getText())) {
							String code = StringUtils.chagneToString(textView2
									.getText());
							image2.setBackgroundResource(R.drawable.checkbox);
							answer = answer.replaceAll(code + ",", "");
						} else {
							image2.setBackgroundResource(R.drawable.checkbox_select);
							answer = answer + textView2.getText() + ",";
						}
						saveAnswer(inde);
					}
				});
			}
			linearLayout.addView(line1, layoutParams4);
		}
	}

	// Grades only the questions present in answerList and sends each answer with commas removed
	// and lowercased, so "a,c" goes as "ac".
	public void submit() {
		if (sub != 1) {
			errorQuestion = "";
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			
			String jsonData = "[";
			for (int i = 0; i < answerList.size(); i++) {
				
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("xtId",StringUtils.chagneToString(questionList.get(i).get("xtId")) );
				hashMap.put("anwser", StringUtils.chagneToString(answerList.get(i).get("answer")).replaceAll(",", "").toLowerCase());
				list.add(hashMap);
				if (i != answerList.size() - 1) {
					jsonData = jsonData + ", ";
				}
				if (StringUtils.chagneToString(
						questionList.get(i).get("xtIsradio")).equals("0")) {

					// Single choice is right only when the stored correct answer string equals the
					// stored answer exactly.
					if (!StringUtils.chagneToString(
							answerList.get(i).get("trueAnswer")).equals(
							StringUtils.chagneToString(answerList.get(i).get(
									"answer")))) {
						errorQuestion = errorQuestion + (i + 1) + " ";
					}
				} else if (StringUtils.chagneToString(
						questionList.get(i).get("xtIsradio")).equals("1")) {
					// Multiple choice splits both sides into characters after removing commas; it
					// is right when the lengths match and every correct letter occurs in the
					// answer, so correct "a,c" with answer "c,a" passes.
					String[] trueAnswer = StringUtils.chagneToString(
							answerList.get(i).get("trueAnswer")).replaceAll(",", "")
							.split("");
					String answer = StringUtils.chagneToString(
							answerList.get(i).get("answer"))
							.replaceAll(",", "");
					String[] answerT = answer.split("");
					if (trueAnswer.length == answerT.length) {
						for (int j = 0; j < trueAnswer.length; j++) {
							if (!answer.contains(trueAnswer[j])) {
								errorQuestion = errorQuestion + (i + 1) + " ";

								break;
							}
						}
					} else {
						errorQuestion = errorQuestion + (i + 1) + " ";
					}

				}
			}
			final String json = JsonHelper.createJson(list);
			final Intent intent = new Intent();
			intent.putExtra("questionCount",questionList.size() + "");
			intent.putExtra("micrId", getIntent().getStringExtra("micrId"));
			if (errorQuestion == "") {
				intent.putExtra("errorQuestion", "");
			} else
				intent.putExtra("errorQuestion",
						errorQuestion.substring(0, errorQuestion.length() - 1));
			intent.putExtra("trueAnswer",
					trueAnswer.substring(0, trueAnswer.length() - 1));
			new AsyncFormAction(me, R.id.listview, new RequestModel(true)) {
				@Override
				public boolean start() {
					this.setUrl("http://www.lecture-site.example/pxs/mobile/exercis/anwserExercis.htm");
					addParam("wcId", getIntent().getStringExtra("micrId"));
					addParam("jsonData", json);
					return super.start();
				}

				@Override
				public void handle(
						HashMap<String, Object> result) {
					// sub is set only on success, so a failed request shows the server's "info"
					// and can be submitted again.
					if(((Boolean)result.get("success"))) {
						sub = 1;
						AnswerActivity.showActivity(me, intent);
					} else
						MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
				}
			}.start();
			// Returns so the "cannot submit again" toast appears only once sub is 1.
			return;
		}
		MessageBox.toast(me, "不能再次提交");
	}

	// Stores the current selection for question inde together with that question's xtResult; an
	// empty selection stores nothing.
	public void saveAnswer(int inde) {
		if (!"".equals(answer)) {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("trueAnswer", StringUtils
					.chagneToString(questionList.get(inde).get("xtResult")));
			// A radio answer "A" becomes "a", and a checkbox answer "A,C," loses its trailing
			// comma and becomes "a,c".
			if (answer.length() == 1) {
				hashMap.put("answer", answer.toLowerCase());
			} else
				hashMap.put("answer",
						answer.substring(0, answer.length() - 1).toLowerCase());
			// Appends when inde is the next unanswered index, otherwise overwrites the earlier
			// answer for that question.
			if (answerList.size() == inde) {
				answerList.add(inde, hashMap);
			} else
				answerList.set(inde, hashMap);
		}
	}
}
