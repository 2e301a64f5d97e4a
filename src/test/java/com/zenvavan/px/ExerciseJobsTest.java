/*
 * Tests the exercise flow end to end: a micro-lecture's player page opens its exercises, options
 * are picked by view id and submitted, the marked result opens AnswerActivity, and the record
 * screens show accuracy, plays and deletions. player starts the lecture page from a bare host,
 * exercises waits until all three questions are loaded, and answer fills them in a fixed way that
 * gets only the last one wrong, so later checks rely on 2 right out of 3. Store edits to exercise
 * sets are made before the screen that reads them opens, or between steps to make a submit fail.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.zenvavan.px.server.StandInServer;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Area 8, exercises and learning records: J64-J69 through the app's screens and the server stand-in. */
public class ExerciseJobsTest extends JobTestBase {

	/**
	 * FUNCTIONS is the lecture with the three-question set and belongs to MATH, as the detail and
	 * exercise lists show.
	 */
	static final String PLATFORM = "9000000001", MATH = "9000000502", FUNCTIONS = "9000000603", ACCOUNTING = "9000000606";

	/** the screen a micro-lecture's player page (CourseContentActivity) opens, as its list rows open it */
	Activity player(String microId) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Starts the player from the host with R.id.cancel as the view id, the way a list row
		// does.
		CourseContentActivity.showActivity(host, microId, R.id.cancel);
		return follow(host, CourseContentActivity.class);
	}

	/** the functions micro-lecture's exercises, from its player page's «exercises» */
	ExerciseActivity exercises() {
		Activity player = player(FUNCTIONS);
		player.findViewById(R.id.question).performClick();
		ExerciseActivity ex = follow(player, ExerciseActivity.class);
		// Waits until course_count reads 3题, so all three questions are present before any answer.
		idleUntil(() -> "3题".equals(text(ex, R.id.course_count)));
		return ex;
	}

	/** answers the three questions B; A+C; A (the last one wrong) and submits */
	ExerciseActivity answer(ExerciseActivity ex) {
		// The option views carry ids 0, 1 and 2 for A, B and C; each inner array is one question's
		// picks, and ok moves on, submitting after the third.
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
		login("amy");
		school(PLATFORM, "1");
		MyActivity my = open(MyActivity.class, null);
		my.findViewById(R.id.btn_learn).performClick();
		MyLearnActivity learn = follow(my, MyLearnActivity.class);
		learn.findViewById(R.id.learn_rescord).performClick();
		assertScreen(LearnRecordActivity.class, waitNext(learn));
		learn.findViewById(R.id.answer_rescord).performClick();
		assertScreen(AnswerRecordActivity.class, waitNext(learn));
	}

	@Test
	public void j65AnswersAreMarkedAndTheResultListsWrongQuestionsAndAnswers() {
		login("amy");
		school(PLATFORM, "1");
		ExerciseActivity ex = exercises();
		assertEquals("讲师：李老师", text(ex, R.id.teacher));
		// ok with nothing picked is refused, and button refuses to show results before every
		// question is done.
		ex.findViewById(R.id.ok).performClick();
		assertEquals("请选择", waitToast());
		ex.findViewById(R.id.button).performClick();
		assertEquals("请先完成习题", waitToast());

		Intent result = assertScreen(AnswerActivity.class, waitNext(answer(ex)));
		// The server stores 2 right answers for the set.
		assertEquals(2, server.store().table("answers").get(0).get("right"));
		ex.findViewById(R.id.ok).performClick();
		assertEquals("不能再次提交", waitToast());

		AnswerActivity answer = open(AnswerActivity.class, result);
		assertEquals("3", text(answer, R.id.menu_1));
		assertEquals("3", text(answer, R.id.menu_2));
		// menu_3 lists the right keys by question number in lower case, b, ac, c, so the third key
		// is C while A was picked.
		assertEquals("1--3：b,ac,c", text(answer, R.id.menu_3).trim());
		answer.findViewById(R.id.toVideo).performClick();
		assertEquals(FUNCTIONS, assertScreen(ResolveListActivity.class, waitNext(answer)).getStringExtra("courseId"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void j65AFailedSubmitCanBeSentAgainAndAKeyWithCommasIsMarked() {
		login("amy");
		school(PLATFORM, "1");
		Map<String, Object> set = server.store().seedFind("exerciseSets", "microId", FUNCTIONS);
		((List<Map<String, Object>>) set.get("items")).get(1).put("result", "a,c");
		ExerciseActivity ex = exercises();
		// Moving the set to another micro id makes the submit fail; putting it back lets ok send
		// the same answers again.
		set.put("microId", "0");
		answer(ex);
		assertEquals("该微课没有习题", waitAlert());
		ex.findViewById(R.id.button).performClick();
		assertEquals("请先完成习题", waitToast());
		set.put("microId", FUNCTIONS);
		ex.findViewById(R.id.ok).performClick();
		// errorQuestion names only question 3, so question 2 with the comma key counted as right.
		assertEquals("3", assertScreen(AnswerActivity.class, waitNext(ex)).getStringExtra("errorQuestion"));
	}

	@Test
	public void j66TheAnalysisListOpensAVideoOrAPictureAnalysis() {
		login("amy");
		school(PLATFORM, "1");
		Activity player = player(FUNCTIONS);
		player.findViewById(R.id.answer).performClick();
		ResolveListActivity resolve = follow(player, ResolveListActivity.class);
		ListView lv = list(resolve, 3);
		assertEquals("习题2", text(row(lv, 1), R.id.title));
		assertEquals("正确答案：AC", text(row(lv, 1), R.id.answer));
		// The third analysis has no textView link to open.
		assertEquals(View.GONE, row(lv, 2).findViewById(R.id.textView).getVisibility());
		row(lv, 0).findViewById(R.id.textView).performClick();
		Intent analysis = assertScreen(ResolveContentActivity.class, waitNext(resolve));

		ResolveContentActivity video = open(ResolveContentActivity.class, analysis);
		View play = video.findViewById(R.id.btn_voice);
		// The play button gets its listener only once the analysis has loaded, hence the wait.
		idleUntil(() -> play.hasOnClickListeners());
		play.performClick();
		Intent system = waitNext(video);
		assertEquals(Intent.ACTION_VIEW, system.getAction());
		assertTrue(system.getDataString().endsWith("/pxs_/exercise/9000000801.mp4"));

		// An exercise id with no analysis alerts instead of showing a page.
		open(ResolveContentActivity.class, new Intent(RuntimeEnvironment.getApplication(), ResolveContentActivity.class).putExtra("prId", "9000000703"));
		assertEquals("该习题暂无解析", waitAlert());
	}

	@Test
	public void j67AnswerRecordsShowAccuracyPerCourseAndPerMicroLecture() {
		login("amy");
		school(PLATFORM, "1");
		assertScreen(AnswerActivity.class, waitNext(answer(exercises())));
		AnswerRecordActivity records = open(AnswerRecordActivity.class, null);
		ListView lv = list(records, 1);
		assertEquals("高中数学入门", text(row(lv, 0), R.id.title));
		assertEquals("李老师", text(row(lv, 0), R.id.teacher));
		// 2 right of 3 shows as 66%, the fraction cut down rather than rounded, and 3 done of 3 as
		// 100%.
		assertEquals("正确率:66%", text(row(lv, 0), R.id.correct));
		assertEquals("完成率:100%", text(row(lv, 0), R.id.complete1));
		longClick(lv, 0);
		assertEquals(2, popupList().getAdapter().getCount());
		row(lv, 0).performClick();
		Intent byCourse = assertScreen(AnswerRecordDetailedActivity.class, waitNext(records));
		assertEquals(MATH, byCourse.getStringExtra("courseId"));

		AnswerRecordDetailedActivity detail = open(AnswerRecordDetailedActivity.class, byCourse);
		ListView dl = list(detail, 1);
		assertEquals("高中数学入门", text(head(dl), R.id.title));
		assertEquals("函数与图像", text(row(dl, 0), R.id.title));
		assertEquals("正确率：66%", text(row(dl, 0), R.id.correct));
		// A long press with -1 is made before the row's; the row's long press still brings up a
		// two-item menu.
		longClick(dl, -1);
		longClick(dl, 0);
		assertEquals(2, popupList().getAdapter().getCount());
		row(dl, 0).performClick();
		assertEquals(FUNCTIONS, assertScreen(CourseContentActivity.class, waitNext(detail)).getStringExtra("id"));
	}

	@Test
	public void j68LearningRecordsComeFromPlaysAndCanBeDeletedOneOrAll() {
		login("amy");
		school(PLATFORM, "1");
		// Each opened player adds a learning record; the later one, ACCOUNTING, lists first.
		player(FUNCTIONS);
		player(ACCOUNTING);
		LearnRecordActivity records = open(LearnRecordActivity.class, null);
		ListView lv = list(records, 2);
		assertEquals("会计要素", text(row(lv, 0), R.id.title));
		assertEquals("张老师", text(row(lv, 0), R.id.teacher));
		clickItem(lv, 1);
		assertEquals(FUNCTIONS, assertScreen(CourseContentActivity.class, waitNext(records)).getStringExtra("id"));

		hold(lv, 0);
		settle();
		// After hold and settle the records screen has started no Intent.
		assertNull(next(records));
		menu(lv, 0, 0);
		assertEquals("删除成功", waitToast());
		list(records, 1);
		assertEquals("函数与图像", text(row(lv, 0), R.id.title));
		menu(lv, 0, 1);
		// Item 1 deletes all records behind a confirm dialog, after which the learnt table is
		// empty.
		assertEquals("您确定要删除全部收藏吗？", confirm());
		assertEquals("删除成功", waitToast());
		list(records, 0);
		assertTrue(server.store().table("learnt").isEmpty());
	}

	/** long-presses row i and picks item of the menu that pops up */
	void menu(ListView lv, int i, int item) {
		longClick(lv, i);
		ListView menu = popupList();
		// The item's view is built from the adapter so the click receives a real view rather than
		// null.
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, 0);
	}

	@Test
	public void j69ACoursesExerciseListOpensTheExercises() {
		login("amy");
		school(PLATFORM, "1");
		ExerciseListActivity exercises = open(ExerciseListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ExerciseListActivity.class).putExtra("courseId", MATH));
		assertEquals("习题列表", text(exercises, R.id.caption));
		ListView lv = list(exercises, 1);
		assertEquals("函数与图像", text(row(lv, 0), R.id.title));
		row(lv, 0).performClick();
		// The exercise screen gets the micro id under the extra name micrId.
		assertEquals(FUNCTIONS, assertScreen(ExerciseActivity.class, waitNext(exercises)).getStringExtra("micrId"));
	}

	@Test
	public void j69TheExerciseListKeepsItsPlaceOnPullAndOnMore() {
		login("amy");
		// A second exercise set for micro 9000000604 makes the list two rows long.
		server.store().seed("exerciseSets").add(StandInServer.map("microId", 9000000604L, "createtime", "2023-11-17 09:00:00", "items", new ArrayList<Object>()));
		ExerciseListActivity exercises = open(ExerciseListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ExerciseListActivity.class).putExtra("courseId", MATH));
		PullToRefreshListView lv = (PullToRefreshListView) list(exercises, 2);
		// Each reload sets a new wrapped adapter, so a change of identity shows that it finished.
		Supplier<Object> shown = () -> ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		Object before = shown.get();
		lv.onSlideDown();
		idleUntil(() -> shown.get() != before);
		assertEquals(1, lv.getSelectedItemPosition());
		// Thirty more micros and sets with earlier create times give the slide-up more to load.
		for (int i = 0; i < 30; i++) {
			server.store().seed("micros").add(StandInServer.map("id", 9100000000L + i, "courseId", MATH, "title", "练习" + i));
			server.store().seed("exerciseSets").add(StandInServer.map("microId", 9100000000L + i,
					"createtime", String.format("2023-10-01 10:%02d:00", i), "items", new ArrayList<Object>()));
		}
		Object two = shown.get();
		lv.onSlideUp();
		idleUntil(() -> shown.get() != two);
		// After the slide-up, as after the pull-down, the selection stays at position 1.
		assertEquals(1, lv.getSelectedItemPosition());
	}
}
