/*
 * Checks the helpers the job tests build on: the local database for options, areas, emoji faces,
 * users and chats; MD5 and string helpers; the pull-to-refresh list's slide callbacks; the confirm
 * dialog; and QR decoding of a camera preview frame. Each test uses one started Robolectric
 * activity as its context and as the parent of the views it creates. The tests then assert on what
 * the helpers return or what the shadows record.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvavan.px.entity.ChatEntity;
import com.zenvavan.px.ui.ConfirmDialog;
import com.zenvavan.px.util.ChatDao;
import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules of the classes the jobs rest on: the local database, digests and text helpers, lists, dialogs, QR scans. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
	/**
	 * JUnit builds a new test instance for every test method, so each test gets its own started
	 * activity.
	 */
	private final Activity me = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void databaseHoldsOptionsAreasFacesUsersAndChats() {
		// A stored option comes back as the same string. After delParam the lookup yields null,
		// not an empty string.
		PhoneDAO.insertParam(me, "schoolId", "1,2");
		assertEquals("1,2", PhoneDAO.getParamValue(me, "schoolId"));
		PhoneDAO.delParam(me, "schoolId");
		assertNull(PhoneDAO.getParamValue(me, "schoolId"));

		List<String> provinces = new ArrayList<String>();
		// A null parent asks for the top-level areas. Element 1 of each row is the area code, so
		// the list collects codes, and code 500000 must itself have child areas.
		for (String[] area : PhoneDAO.getAreas(me, null)) {
			provinces.add(area[1]);
		}
		assertTrue(provinces.contains("500000"));
		assertFalse(PhoneDAO.getAreas(me, "500000").isEmpty());
		// A lookup by district code returns the district's display name.
		assertEquals("渝中区", PhoneDAO.findAreaNameById(me, "500103"));

		ArrayList<String> faces = PhoneDAO.getFaceList(me);
		for (String face : faces) {
			String code = Integer.toHexString(face.charAt(0));
			assertTrue(code, me.getResources().getIdentifier(code, "drawable", me.getPackageName()) != 0);
		}

		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("userId", "10000000001");
		user.put("nickname", "alice");
		// The stored password is the MD5 hex digest, the same form that digestsAndTextConversions
		// checks.
		user.put("psw", MD5Util.encode("123456"));
		UserDao.insertUser(me, user, "-1", "0");
		assertEquals("10000000001", UserDao.getuid(me));
		// The current-user map uses column names with a user_ prefix, not the keys the map was
		// inserted with.
		assertEquals("alice", UserDao.getCurrentUser(me).get("user_nickname"));

		// The rows are inserted newest first (2000, then 1000), yet getChats returns the 1000 row
		// first, so insertion order is not kept. getLastChatTime reports the larger time, 2000.
		ChatDao.insertChat(me, 7, "5", "10000000001", 2000, "alice", "晚", null, null, 0, null);
		ChatDao.insertChat(me, 6, "5", "10000000002", 1000, "bob", "早", null, null, 0, null);
		ArrayList<ChatEntity> chats = ChatDao.getChats(me, "5");
		assertEquals("早", chats.get(0).getContent());
		assertEquals("晚", chats.get(1).getContent());
		assertEquals(2000, ChatDao.getLastChatTime(me, "5"));
	}

	@Test
	public void digestsAndTextConversions() {
		// isEmpty is true only for zero length, while isBlank also treats whitespace as blank.
		// chagneToString turns null into an empty string and writes a long with all its digits.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Util.encode("123456"));
		assertEquals("", StringUtils.chagneToString(null));
		assertEquals("12345678901", StringUtils.chagneToString(12345678901L));
		assertTrue(StringUtils.isEmpty(""));
		assertFalse(StringUtils.isEmpty(" "));
		assertTrue(StringUtils.isBlank(" \t"));
		assertTrue(StringUtils.isNotBlank("a"));
	}

	@Test
	public void pullingDownAndReachingTheEndCallTheSlideListener() {
		// The listener records each slide type it receives, in order.
		final List<Integer> slides = new ArrayList<Integer>();
		PullToRefreshListView list = new PullToRefreshListView(me);
		list.setAdapter(new ArrayAdapter<String>(me, android.R.layout.simple_list_item_1, new String[] { "a" }));
		list.setOnSlideListener(slides::add);
		// Raw ints passed as measure specs decode to mode UNSPECIFIED with sizes 480 and 800.
		// layout then fixes real bounds, so the single row is positioned.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);

		// Scroll state 0 is the idle state. With the only row on screen this reports type 1 once,
		// and onRefreshComplete resets the list before the drag.
		list.onScrollStateChanged(list, 0);
		assertEquals("[1]", slides.toString());
		list.onRefreshComplete();

		// A down at y 0, a move to y 600 within 50 ms and an up form one downward pull of 600
		// pixels, which must report type 2.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 600, 0));
		assertEquals("[1, 2]", slides.toString());
	}

	@Test
	public void confirmDialogCallsBackOnlyOnOk() {
		final int[] ok = new int[1];
		ConfirmDialog dialog = new ConfirmDialog(me, "删除?");
		dialog.setOnOkClickListener((d, which) -> ok[0]++);
		dialog.showConfirm();
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the posted click handling before the counter is read, so the
		// zero means the negative button really did not call back.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ok[0]);
		// The dialog is shown a second time, and only the positive button raises the count, to
		// exactly one.
		dialog.showConfirm();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ok[0]);
	}

	@Test
	public void scannedFrameReturnsItsTextAsResultValue() throws Exception {
		int w = 200, h = 200;
		BitMatrix qr = new QRCodeWriter().encode("{\"userId\":\"10000000001\"}", BarcodeFormat.QR_CODE, w, h);
		// The buffer is NV21-sized: 200 × 200 × 3 / 2 = 60000 bytes. The first 40000 are the
		// luminance plane filled below, with dark modules as 0 and light ones as 255. The chroma
		// bytes stay zero.
		byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				frame[y * w + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		Scan2DCodeActivity scan = Robolectric.buildActivity(Scan2DCodeActivity.class).setup().get();
		// The preview size is set to 200 × 200 so the camera parameters passed with each frame
		// match the buffer's layout.
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(w, h);
		camera.setParameters(parameters);

		// A frame with no code must leave the activity open. Only the frame with the drawn code
		// finishes it with RESULT_OK and the decoded text under resultValue.
		scan.onPreviewFrame(new byte[w * h * 3 / 2], camera);
		assertFalse(scan.isFinishing());
		scan.onPreviewFrame(frame, camera);
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("{\"userId\":\"10000000001\"}", shadowOf(scan).getResultIntent().getStringExtra("resultValue"));
	}
}
