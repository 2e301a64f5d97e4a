/*
 * Drives the micro-lecture, photo, video-recording and media-playback screens end to end under
 * Robolectric, checking what each screen shows, which screen it starts next and what reaches the
 * test server's store. Each test opens activities through the base class helpers, idles the main
 * looper until lists fill or toasts and alerts appear, then reads results from views, started
 * intents and shadow state. Media is faked through Android's shadows: surface callbacks are fired
 * by hand, MediaPlayer durations and file metadata come from shadow providers, and pinches are
 * built as raw two-pointer MotionEvents. The recorder test and the start of the playback test run
 * without a login; the other tests log in first.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.zenvavan.px.util.CourseDao;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.widget.MsgEditPanel;
import com.zenvavan.px.widget.MyGallery;
import com.zenvavan.px.widget.VideoView;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** Area 4, micro-lectures, video and media: J36-J41 through the app's screens, the server stand-in and Android's media shadows. */
public class MediaJobsTest extends CourseScreens {

	/**
	 * Null schoolId or caption is passed on as a null extra, which the hot list uses when it needs
	 * no school.
	 */
	MicroCourseListActivity microList(int type, String schoolId, String caption) {
		return open(MicroCourseListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MicroCourseListActivity.class)
				.putExtra("type", type).putExtra("schoolId", schoolId).putExtra("caption", caption));
	}

	/** the player page a free micro-lecture's row opens (MicroCourseListActivity -> getChildInfo) */
	CourseContentActivity lecture(String microId) {
		// Waits for the hot list's six rows, clicks each row whose title equals the seeded
		// micro-lecture's title, then opens the first screen the list started.
		MicroCourseListActivity hot = microList(MicroCourseListActivity.VIA_HOT, null, null);
		ListView lv = list(hot, 6);
		for (int i = 0; i < rows(lv); i++) {
			// The wanted title is looked up in the server's seed by id, so the row is found by
			// what it shows rather than by its position.
			if (text(row(lv, i), R.id.title).equals(server.store().seedById("micros", microId).get("title"))) {
				clickItem(lv, i);
			}
		}
		return open(CourseContentActivity.class, waitNext(hot));
	}

	/**
	 * The hot list shows captions and prices with its submit button hidden; a paid row alerts, a
	 * free row opens its content, a long press bookmarks, and the school list filters to one row.
	 */
	@Test
	public void j36MicroLectureListsHotAndBySchoolWithABookmark() {
		login("bob");
		MicroCourseListActivity hot = microList(MicroCourseListActivity.VIA_HOT, null, "推荐微课");
		ListView lv = list(hot, 6);
		assertEquals("推荐微课", text(hot, R.id.caption));
		assertEquals("函数与图像", text(row(lv, 0), R.id.title));
		assertEquals("会计要素", text(row(lv, 5), R.id.title));
		assertEquals("￥20", text(row(lv, 2), R.id.money));
		assertEquals(View.GONE, hot.findViewById(R.id.submit).getVisibility());
		// Row 2 is priced at 20, so clicking it raises the buy-first alert instead of opening the
		// lecture.
		clickItem(lv, 2);
		assertEquals("请先购买该课程", waitAlert());
		clickItem(lv, 0);
		assertEquals("9000000603", assertScreen(CourseContentActivity.class, waitNext(hot)).getStringExtra("id"));

		// The long-press pop-up has a title entry at index 0, so popupItem(1) is its only action.
		longClick(lv, 0);
		assertEquals(Arrays.asList("请选择", "添加书签"), popupTexts());
		popupItem(1).performClick();
		assertEquals("添加成功。", waitToast());
		// The bookmark is saved on the device through CourseDao, not on the server.
		assertEquals("函数与图像", CourseDao.findBookmarkList(hot).get(0).get("title"));

		// Filtering by this school id leaves one row, and its submit button is visible and opens
		// SubCourseActivity.
		MicroCourseListActivity school = microList(MicroCourseListActivity.VIA_SHOOL, "9000000002", "职业培训");
		assertEquals("会计要素", text(row(list(school, 1), 0), R.id.title));
		school.findViewById(R.id.submit).performClick();
		assertScreen(SubCourseActivity.class, waitNext(school));
	}

	/**
	 * The detail header shows the lecture's fields; a paid lecture offers purchase and collecting,
	 * a free one opens its content and home, and an unknown id closes the screen.
	 */
	@Test
	public void j37AMicroLecturesIntroductionThenLearnOrBuy() {
		login("bob");
		MicroCourseActivity paid = screen(MicroCourseActivity.class, "id", "9000000602");
		// The detail list has no rows, only headers, so it waits for count 0 and then for a header
		// to be added.
		ListView lv = list(paid, 0);
		idleUntil(() -> lv.getHeaderViewsCount() > 0);
		View h = head(lv);
		assertEquals("微课名：雅思口语Part2", text(h, R.id.title));
		assertEquals("所属课程：雅思口语精讲", text(h, R.id.course_title));
		assertEquals("￥20", text(h, R.id.money));
		assertEquals("话题卡答题结构", text(h, R.id.content).trim());
		assertEquals("购买课程", text(h, R.id.menu_2));
		h.findViewById(R.id.menu_2).performClick();
		// The click starts the purchase screen at once, so next() is enough without waiting.
		Intent buy = assertScreen(BuyCourseContentActivity.class, next(paid));
		// The purchase carries the parent course's id and price, 199, not the lecture's own price
		// of 20.
		assertEquals(IELTS + " 199", buy.getStringExtra("courseId") + " " + buy.getStringExtra("courseMoney"));
		paid.findViewById(R.id.ok).performClick();
		assertEquals("课程收藏成功", waitToast());
		// A second collect of the same course gets a different toast, so the first collect reached
		// the server.
		paid.findViewById(R.id.ok).performClick();
		assertEquals("该课程已经收藏", waitToast());

		MicroCourseActivity free = screen(MicroCourseActivity.class, "id", "9000000603");
		ListView fl = list(free, 0);
		idleUntil(() -> fl.getHeaderViewsCount() > 0);
		assertEquals("进入微课程", text(head(fl), R.id.menu_2));
		assertEquals("免费", text(head(fl), R.id.money));
		head(fl).findViewById(R.id.menu_2).performClick();
		assertScreen(CourseContentActivity.class, waitNext(free));
		head(fl).findViewById(R.id.menu_1).performClick();
		assertEquals("9000000402", waitNext(free).getStringExtra("homeId"));

		// Id 123 has no seed, so the answer for it toasts and finishes the screen.
		MicroCourseActivity gone = screen(MicroCourseActivity.class, "id", "123");
		assertEquals("该课程已删除", waitToast());
		assertTrue(gone.isFinishing());
	}

	/**
	 * Types into the panel's input and presses send, as a user would; an empty string is sent
	 * unchanged.
	 */
	void ask(CourseContentActivity c, String text) {
		MsgEditPanel tool = (MsgEditPanel) c.findViewById(R.id.msg_tool);
		tool.input.setText(text);
		tool.btnSend.performClick();
	}

	@Test
	public void j38LearnAMicroLecturePlayItsVideoAskAndAnswer() {
		login("bob");
		// The header shows the lecture's title, teacher and introduction; the video, answer and
		// question buttons each start or send something.
		CourseContentActivity c = lecture("9000000603");
		ListView lv = listView(c);
		View h = head(lv);
		// Index -1 maps to position getHeaderViewsCount() - 1, so this long-presses the header
		// rather than a question row.
		longClick(lv, -1);
		assertEquals("函数与图像", text(h, R.id.title));
		assertEquals("李老师", text(h, R.id.teacher));
		assertEquals("简介：一次函数与二次函数", text(h, R.id.textView).trim());
		h.findViewById(R.id.btn_voice).performClick();
		Intent video = waitNext(c);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		assertTrue(video.getDataString().endsWith("/pxs_/course/math1.mp4"));
		h.findViewById(R.id.answer).performClick();
		assertEquals("9000000603", next(c).getStringExtra("courseId"));

		// An empty question is sent first; only the non-empty one ends up as a row.
		ask(c, "");
		ask(c, "二次函数的顶点怎么求？");
		assertEquals("操作成功.", waitToast());
		idleUntil(() -> rows(lv) == 1);
		assertEquals("二次函数的顶点怎么求？", text(row(lv, 0), R.id.content));

		// Logging in as carol replaces bob's session, so she sees bob's question as someone
		// else's.
		login("carol");
		CourseContentActivity other = lecture("9000000603");
		ListView ol = list(other, 1);
		// Replying to bob's row sets the reply label, and the sent text is then shown prefixed
		// with bob's name.
		row(ol, 0).findViewById(R.id.reply).performClick();
		assertEquals("回复:bob", text(other, R.id.reply_text));
		ask(other, "配方");
		assertEquals("操作成功.", waitToast());
		idleUntil(() -> rows(ol) == 2);
		// The new reply is row 0, so the list puts the newest first, and the header's count rises
		// to 2.
		assertEquals("回复bob：配方", text(row(ol, 0), R.id.content));
		assertEquals("提问 2", text(head(ol), R.id.comment_count));

		longClick(ol, 0);
		// Item 0 of the long-press menu deletes; the view passed is null since only the position
		// is used.
		popupList().performItemClick(null, 0, 0);
		assertEquals("删除成功。", waitAlert());
		assertEquals(1, rows(ol));
		// One comment left in the server's table shows the delete reached the server, not just the
		// list.
		assertEquals(1, server.store().table("courseComments").size());
	}

	/** a real JPEG, as the camera app writes it */
	static File photo(File f, int w, int h) throws Exception {
		// Parent folders are made first because ImageIO does not create them; the solid fill gives
		// a decodable image of the asked size.
		f.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.ORANGE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ImageIO.write(img, "jpg", f);
		return f;
	}

	@Test
	public void j39TakeAPhotoThenFilterAndSaveItForATopic() throws Exception {
		login("bob");
		TopicEditActivity topic = open(TopicEditActivity.class, null);
		topic.findViewById(R.id.btn_camera).performClick();
		// The picture grid is the edit panel's first child; its item 0 is the add slot that opens
		// the source pop-up.
		GridView imgs = (GridView) ((ViewGroup) topic.findViewById(R.id.edit_panel)).getChildAt(0);
		imgs.performItemClick(imgs.getAdapter().getView(0, null, imgs), 0, 0);
		assertEquals(Arrays.asList("选择照片方式", "拍照", "从相册中选取"), popupTexts());
		popupItem(2).performClick();
		assertEquals(Intent.ACTION_CHOOSER, next(topic).getAction());
		popupItem(1).performClick();
		Intent camera = next(topic);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a 2048x1536 JPEG where the camera intent's EXTRA_OUTPUT points and returns
		// RESULT_OK with no data, as a camera app does when given an output path.
		photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 2048, 1536);
		shadowOf(topic).receiveResult(camera, Activity.RESULT_OK, null);
		Intent edit = assertScreen(ImageEditActivity.class, next(topic));

		ImageEditActivity editor = open(ImageEditActivity.class, edit);
		ViewGroup filters = (ViewGroup) editor.findViewById(R.id.panel_sel_client);
		// Fourteen filter tiles are laid out; tile 1 is the grey filter and is marked selected
		// once tapped.
		assertEquals(14, filters.getChildCount());
		assertEquals("灰色", text(filters.getChildAt(1), R.id.img_title));
		filters.getChildAt(1).findViewById(R.id.img_icon).performClick();
		assertTrue(filters.getChildAt(1).findViewById(R.id.img_icon).isSelected());
		editor.findViewById(R.id.btn_save).performClick();
		Intent saved = shadowOf(editor).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The saved large image is scaled from 2048 to 1024 pixels wide and the thumbnail to 240.
		assertEquals(1024, BitmapFactory.decodeFile(saved.getStringExtra("bigImg")).getWidth());
		assertEquals(240, BitmapFactory.decodeFile(saved.getStringExtra("samllImg")).getWidth());
		shadowOf(topic).receiveResult(edit, Activity.RESULT_OK, saved);
		// After the result the grid holds the thumbnail at 0 and the add slot at 1; only the slot
		// shows its caption.
		assertEquals(saved.getStringExtra("samllImg"), imgs.getAdapter().getItem(0));
		assertEquals(2, imgs.getAdapter().getCount());
		assertEquals(View.GONE, imgs.getAdapter().getView(0, null, imgs).findViewById(R.id.caption).getVisibility());
		assertEquals(View.VISIBLE, imgs.getAdapter().getView(1, null, imgs).findViewById(R.id.caption).getVisibility());

		// An image path with no file makes the editor finish at once with RESULT_CANCELED.
		ImageEditActivity missing = screen(ImageEditActivity.class, "imgUrl", "/nowhere.jpg");
		assertTrue(missing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
	}

	/** the video recorder with its preview surface ready */
	ActivityController<VidioActivity> recorder() {
		// Calls each registered surface callback by hand so the recorder sees a created 640x480
		// preview before any button is pressed.
		ActivityController<VidioActivity> c = Robolectric.buildActivity(VidioActivity.class).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) c.get().findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, 0, 640, 480);
		}
		return c;
	}

	@Test
	public void j40RecordAShortVideoThatStopsAt30Seconds() {
		// Recording hides the OK button and a clock counts up; at 35 seconds the clock reads 30
		// and OK is shown, so recording stopped at the 30-second limit.
		VidioActivity rec = recorder().get();
		rec.findViewById(R.id.btn_video).performClick();
		assertEquals(View.INVISIBLE, rec.findViewById(R.id.btn_ok).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("00:00:10", text(rec, R.id.tv_video_time));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertEquals("00:00:30", text(rec, R.id.tv_video_time));
		assertEquals(View.VISIBLE, rec.findViewById(R.id.btn_ok).getVisibility());
		rec.findViewById(R.id.video_btn).performClick();
		String path = assertScreen(VideoPlayerActivity.class, next(rec)).getStringExtra("vedioUrl");
		// The recorded file lies in the albums folder as an .mp4, and OK hands that same path back
		// as the result.
		assertTrue(path.startsWith(ZenvavanContext.getAlbumsDir().getAbsolutePath()) && path.endsWith(".mp4"));
		rec.findViewById(R.id.btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
		assertEquals(path, shadowOf(rec).getResultIntent().getStringExtra("videoPath"));

		ActivityController<VidioActivity> left = recorder();
		left.get().findViewById(R.id.btn_video).performClick();
		// Pausing the screen mid-recording still ends with the OK button shown once the clock has
		// run past the limit.
		left.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
		assertEquals(View.VISIBLE, left.get().findViewById(R.id.btn_ok).getVisibility());
	}

	/** two fingers dist pixels apart */
	static MotionEvent pinch(int action, float dist) {
		// Pointer 0 keeps the default id 0 and pointer 1 gets id 1; both sit at y 10, x 10 and 10
		// + dist, so dist 100 puts them at 10 and 110.
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		p[1].id = 1;
		c[0].x = c[0].y = 10;
		c[1].x = 10 + dist;
		c[1].y = 10;
		return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void j41PlayAVideoViewAGalleryAndPlayAVoiceQuestion() throws Exception {
		// Tapping the video area shows the seek panel, and the play button toggles playback on and
		// off.
		VideoPlayerActivity player = screen(VideoPlayerActivity.class, "vedioUrl", "/sdcard/wjt/albums/1.mp4");
		VideoView vv = (VideoView) player.findViewById(R.id.video);
		assertEquals("/sdcard/wjt/albums/1.mp4", shadowOf(vv).getVideoPath());
		assertEquals(View.INVISIBLE, player.findViewById(R.id.seek_panel).getVisibility());
		player.findViewById(R.id.video_client).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.seek_panel).getVisibility());
		player.findViewById(R.id.video_btn).performClick();
		assertTrue(vv.isPlaying());
		player.findViewById(R.id.video_btn).performClick();
		assertTrue(!vv.isPlaying());

		String[] urls = { "http://www.service.example/pxs_/home/tile_english.png", "http://www.service.example/pxs_/home/tile_math.png",
				"http://www.service.example/pxs_/home/tile_design.png" };
		// Only create() runs first; the sleep and idle let the downloads land before start, resume
		// and layout.
		ActivityController<ViewImgActivity> opening = Robolectric.buildActivity(ViewImgActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewImgActivity.class).putExtra("urls", urls)).create();
		Thread.sleep(500); // the pictures arrive before the gallery is first laid out
		idle();
		ViewImgActivity gallery = opening.start().postCreate(null).resume().visible().get();
		MyGallery g = (MyGallery) gallery.findViewById(R.id.gallery);
		idle();
		assertEquals("1/3", text(gallery, R.id.caption));
		g.setSelection(2);
		idle();
		assertEquals("3/3", text(gallery, R.id.caption));
		// The pointer-down action carries pointer index 1 in its index bits, 5 | 1 << 8 = 0x105;
		// spreading the fingers from 100 to 300 pixels widens the shown picture past 480.
		g.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		g.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 300));
		assertTrue(g.getSelectedView().getLayoutParams().width > 480);

		login("bob");
		// Every media source reports a 3000 ms duration, so the voice player can prepare any file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		CourseContentActivity c = lecture("9000000603");
		// The audio button switches the panel to voice input; pressing the talk button starts
		// recording.
		c.findViewById(R.id.btn_audio).performClick();
		View talk = c.findViewById(R.id.btn_media);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// the microphone's recording lands where the panel told the recorder to write it
		Field out = shadowOf(talk).getOnTouchListener().getClass().getDeclaredField("audioTempFile");
		// The listener's private audioTempFile names the recorder's output; 2048 zero bytes and a
		// 3000 ms metadata duration make the recording the row shows as 3 seconds.
		out.setAccessible(true);
		String recorded = (String) out.get(shadowOf(talk).getOnTouchListener());
		Files.write(new File(recorded).toPath(), new byte[2048]);
		ShadowMediaMetadataRetriever.addMetadata(recorded, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		Thread.sleep(2100); // held still, without a move
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("操作成功.", waitToast());
		ListView lv = listView(c);
		idleUntil(() -> rows(lv) == 1);
		View voice = row(lv, 0);
		assertEquals("3''", text(voice, R.id.tv_audio_second));
		// Collects every MediaPlayer created from here on, so the paused and the new player can be
		// told apart.
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		// The first tap plays, showing audio_icon and hiding audio_icon2.
		voice.findViewById(R.id.audio_panel).performClick();
		idleUntil(() -> voice.findViewById(R.id.audio_icon).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, voice.findViewById(R.id.audio_icon2).getVisibility());
		// paused, then played on: the paused player is released and the new one plays
		voice.findViewById(R.id.audio_panel).performClick();
		idleUntil(() -> voice.findViewById(R.id.audio_icon2).getVisibility() == View.VISIBLE);
		voice.findViewById(R.id.audio_panel).performClick();
		// Waits until a second player exists and the first has reached END, that is, it was
		// released.
		idleUntil(() -> players.size() == 2 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
		// The short sleep and idle let the second player finish starting before its state is read.
		Thread.sleep(300);
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
	}
}
