package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.server.Store;
import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Area 8, exercises and learning records: J64-J69 through the app's screens and the server stand-in. */
public class ExerciseJobsTest extends JobTestBase {

	static final String MATH = "9000000502", FUNCTIONS = "9000000603", ACCOUNTING = "9000000606";

	/** a signed-in user on the platform school's home (FindNewActivity stores "uid,schoolId") */
	static Store.User login(JobTestBase t, String nickname) {
		Store.User u = t.server.store().addUser(nickname, null, null, MD5Util.encode("123456"));
		t.loginAs(nickname, u.password);
		PhoneDAO.insertParam(RuntimeEnvironment.getApplication(), "schoolId", PXUtils.getUid(RuntimeEnvironment.getApplication()) + ",9000000001");
		PhoneDAO.insertParam(RuntimeEnvironment.getApplication(), "schoolType", "1");
		return u;
	}

	static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static View row(ListView lv, int i) {
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static ListView list(JobTestBase t, Activity a, int count) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		t.idleUntil(() -> rows(lv) == count, 8000);
		return lv;
	}

	static Intent waitNext(JobTestBase t, Activity a, Class<?> screen) {
		Intent[] n = new Intent[1];
		t.idleUntil(() -> (n[0] = t.next(a)) != null, 8000);
		if (screen != null) {
			assertEquals(screen.getName(), n[0].getComponent().getClassName());
		}
		return n[0];
	}

	static String waitToast(JobTestBase t) {
		t.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 8000);
		String s = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return s;
	}

	static String waitAlert(JobTestBase t) {
		t.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000);
		String s = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		ShadowAlertDialog.reset();
		return s;
	}

	/** the screen a micro-lecture's player page (CourseContentActivity) opens, as its list rows open it */
	Activity player(String microId) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CourseContentActivity.showActivity(host, microId, R.id.cancel);
		return open(CourseContentActivity.class, waitNext(this, host, CourseContentActivity.class));
	}

	/** the functions micro-lecture's exercises, from its player page's «exercises» */
	ExerciseActivity exercises() {
		Activity player = player(FUNCTIONS);
		player.findViewById(R.id.question).performClick();
		ExerciseActivity ex = open(ExerciseActivity.class, waitNext(this, player, ExerciseActivity.class));
		idleUntil(() -> "3题".equals(text(ex.getWindow().getDecorView(), R.id.course_count)), 8000);
		return ex;
	}

	/** answers the three questions B; A+C; A (the last one wrong) and submits */
	ExerciseActivity answer(ExerciseActivity ex) {
		int[][] picks = { { 1 }, { 0, 2 }, { 0 } };
		for (int[] pick : picks) {
			for (int option : pick) {
				ex.findViewById(option).performClick();
			}
			ex.findViewById(R.id.ok).performClick();
		}
		return ex;
	}

	@Test
	public void j64MyLearningOpensLearningAndAnswerRecords() {
		login(this, "amy");
		MyActivity my = open(MyActivity.class, null);
		my.findViewById(R.id.btn_learn).performClick();
		MyLearnActivity learn = open(MyLearnActivity.class, waitNext(this, my, MyLearnActivity.class));
		learn.findViewById(R.id.learn_rescord).performClick();
		waitNext(this, learn, LearnRecordActivity.class);
		learn.findViewById(R.id.answer_rescord).performClick();
		waitNext(this, learn, AnswerRecordActivity.class);
	}

	@Test
	public void j65AnswersAreMarkedAndTheResultListsWrongQuestionsAndAnswers() {
		login(this, "amy");
		ExerciseActivity ex = exercises();
		assertEquals("讲师：李老师", text(ex.getWindow().getDecorView(), R.id.teacher));
		ex.findViewById(R.id.ok).performClick();
		assertEquals("请选择", waitToast(this));
		ex.findViewById(R.id.button).performClick();
		assertEquals("请先完成习题", waitToast(this));

		Intent result = waitNext(this, answer(ex), AnswerActivity.class);
		assertEquals(2, server.store().table("answers").get(0).get("right"));
		ex.findViewById(R.id.ok).performClick();
		assertEquals("不能再次提交", waitToast(this));

		AnswerActivity answer = open(AnswerActivity.class, result);
		assertEquals("3", text(answer.getWindow().getDecorView(), R.id.menu_1));
		assertEquals("3", text(answer.getWindow().getDecorView(), R.id.menu_2));
		assertEquals("1--3：b,ac,c", text(answer.getWindow().getDecorView(), R.id.menu_3).trim());
		answer.findViewById(R.id.toVideo).performClick();
		assertEquals(FUNCTIONS, waitNext(this, answer, ResolveListActivity.class).getStringExtra("courseId"));
	}

	@Test
	public void j66TheAnalysisListOpensAVideoOrAPictureAnalysis() {
		login(this, "amy");
		Activity player = player(FUNCTIONS);
		player.findViewById(R.id.answer).performClick();
		ResolveListActivity resolve = open(ResolveListActivity.class, waitNext(this, player, ResolveListActivity.class));
		ListView lv = list(this, resolve, 3);
		assertEquals("习题2", text(row(lv, 1), R.id.title));
		assertEquals("正确答案：AC", text(row(lv, 1), R.id.answer));
		assertEquals(View.GONE, row(lv, 2).findViewById(R.id.textView).getVisibility());
		row(lv, 0).findViewById(R.id.textView).performClick();
		Intent analysis = waitNext(this, resolve, ResolveContentActivity.class);

		ResolveContentActivity video = open(ResolveContentActivity.class, analysis);
		View play = video.findViewById(R.id.btn_voice);
		idleUntil(() -> play.hasOnClickListeners(), 8000);
		play.performClick();
		Intent system = waitNext(this, video, null);
		assertEquals(Intent.ACTION_VIEW, system.getAction());
		assertTrue(system.getDataString().endsWith("/pxs_/exercise/9000000801.mp4"));

		open(ResolveContentActivity.class, new Intent(RuntimeEnvironment.getApplication(), ResolveContentActivity.class).putExtra("prId", "9000000703"));
		assertEquals("该习题暂无解析", waitAlert(this));
	}

	@Test
	public void j67AnswerRecordsShowAccuracyPerCourseAndPerMicroLecture() {
		login(this, "amy");
		waitNext(this, answer(exercises()), AnswerActivity.class);
		AnswerRecordActivity records = open(AnswerRecordActivity.class, null);
		ListView lv = list(this, records, 1);
		assertEquals("高中数学入门", text(row(lv, 0), R.id.title));
		assertEquals("李老师", text(row(lv, 0), R.id.teacher));
		assertEquals("正确率:66%", text(row(lv, 0), R.id.correct));
		assertEquals("完成率:100%", text(row(lv, 0), R.id.complete1));
		row(lv, 0).performClick();
		Intent byCourse = waitNext(this, records, AnswerRecordDetailedActivity.class);
		assertEquals(MATH, byCourse.getStringExtra("courseId"));

		AnswerRecordDetailedActivity detail = open(AnswerRecordDetailedActivity.class, byCourse);
		ListView dl = list(this, detail, 1);
		assertEquals("高中数学入门", text(dl.getAdapter().getView(dl.getHeaderViewsCount() - 1, null, dl), R.id.title));
		assertEquals("函数与图像", text(row(dl, 0), R.id.title));
		assertEquals("正确率：66%", text(row(dl, 0), R.id.correct));
		row(dl, 0).performClick();
		assertEquals(FUNCTIONS, waitNext(this, detail, CourseContentActivity.class).getStringExtra("id"));
	}

	@Test
	public void j68LearningRecordsComeFromPlaysAndCanBeDeletedOneOrAll() {
		login(this, "amy");
		player(FUNCTIONS);
		player(ACCOUNTING);
		LearnRecordActivity records = open(LearnRecordActivity.class, null);
		ListView lv = list(this, records, 2);
		assertEquals("会计要素", text(row(lv, 0), R.id.title));
		assertEquals("张老师", text(row(lv, 0), R.id.teacher));
		lv.performItemClick(row(lv, 1), lv.getHeaderViewsCount() + 1, 0);
		assertEquals(FUNCTIONS, waitNext(this, records, CourseContentActivity.class).getStringExtra("id"));

		menu(lv, 0, 0);
		assertEquals("删除成功", waitToast(this));
		list(this, records, 1);
		assertEquals("函数与图像", text(row(lv, 0), R.id.title));
		menu(lv, 0, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要删除全部收藏吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("删除成功", waitToast(this));
		list(this, records, 0);
		assertTrue(server.store().table("learnt").isEmpty());
	}

	/** long-presses row i and picks item of the menu that pops up */
	void menu(ListView lv, int i, int item) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, i), lv.getHeaderViewsCount() + i, 0);
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_panel);
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, 0);
	}

	@Test
	public void j69ACoursesExerciseListOpensTheExercises() {
		login(this, "amy");
		ExerciseListActivity exercises = open(ExerciseListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ExerciseListActivity.class).putExtra("courseId", MATH));
		assertEquals("习题列表", text(exercises.getWindow().getDecorView(), R.id.caption));
		ListView lv = list(this, exercises, 1);
		assertEquals("函数与图像", text(row(lv, 0), R.id.title));
		row(lv, 0).performClick();
		assertEquals(FUNCTIONS, waitNext(this, exercises, ExerciseActivity.class).getStringExtra("micrId"));
	}
}
