/*
 * Drives the account screens through Robolectric: password and QQ login, registration, first-time
 * profile completion, password recovery, the profile card, profile editing, password change, phone
 * and mail binding, QQ binding, and logout. Each test seeds users in the Store returned by
 * server.store(), types into fields, clicks, and then checks both the alert text and the stored
 * user record. Helpers act in place of outside apps (gallery, crop tool, area picker) by feeding
 * results to onActivityResult. QQ sign-in is kept in static fields, so it is cleared after every
 * test.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.tauth.Tencent;
import com.zenvavan.px.server.Store;
import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.QQLoginHelper;
import com.zenvavan.px.util.UserDao;
import com.zenvavan.px.util.ZenvavanContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Area 2, account: J17-J27 through the app's screens and the server stand-in. */
public class AccountJobsTest extends JobTestBase {

	/**
	 * This replaces the field's whole content, so typing into the same id again overwrites the
	 * earlier text rather than adding to it.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@After
	public void signOutOfQQ() {
		// The QQ session lives in static fields of Tencent and QQLoginHelper, and it would
		// otherwise carry over into the next test.
		Tencent.signInForTest(null, null, null);
		QQLoginHelper.mTencent = null;
		QQLoginHelper.mQQAuth = null;
	}

	/** the next screen a started for a result (taken off both of Robolectric's started lists) */
	static ShadowActivity.IntentForResult forResult(Activity a) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Robolectric records a startActivityForResult on both lists. Draining the plain list too
		// stops a later read of started activities from returning this same intent.
		shadowOf(a).getNextStartedActivity();
		return r;
	}

	/** picks a picture from the album and returns the 80x80 crop, as the gallery and crop apps would */
	static void pickAvatar(Activity a) throws Exception {
		click(a, R.id.layout);
		pick("从相册中选取");
		// The album pick is started for result with request code 3003, and it is answered with a
		// content URI, as a gallery would return.
		assertEquals(3003, forResult(a).requestCode);
		shadowOf(a).callOnActivityResult(3003, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		// The screen then asks for a crop under request code 3004.
		assertEquals(3004, forResult(a).requestCode);
		// The crop result is handed over through this file rather than in the intent, so the 80x80
		// JPEG has to exist before the 3004 result is delivered.
		File crop = new File(ZenvavanContext.getAlbumsDir(), "temp_crop.jpg");
		FileOutputStream out = new FileOutputStream(crop);
		Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(a).callOnActivityResult(3004, Activity.RESULT_OK, null);
	}

	/** walks the area picker CityActivity: each name is chosen on the next level */
	static void pickArea(Activity a, String... names) {
		// Each name costs one round. The next level's picker intent is taken, CityActivity is
		// built from it, the row showing the name is clicked, and the picker's result goes back
		// under request code 3006, which opens the next level. Passing three names walks province,
		// city and district.
		for (String name : names) {
			Intent pick = forResult(a).intent;
			Activity city = Robolectric.buildActivity(CityActivity.class, pick).setup().get();
			ListView list = (ListView) city.findViewById(R.id.city_panel);
			// Rows are scanned in adapter order, and only the first row that contains the name is
			// clicked.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (find(row, name) != null) {
					row.performClick();
					break;
				}
			}
			shadowOf(a).callOnActivityResult(3006, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		}
	}

	/** a user with that nickname and password 123456, logged in */
	Store.User loggedIn(String nickname) {
		user(nickname);
		return login(nickname);
	}

	@Test
	public void j17LoginWithAPhoneNumberStoresTheUser() {
		Store.User alice = server.store().addUser("alice", "alice@mail.example", "13800000001", PASS);
		LoginActivity login = open(LoginActivity.class, null);
		// The empty form shows the order of checks: the account is checked first, then the
		// password, and only then the server credentials.
		click(login, R.id.login);
		assertEquals(login.getString(R.string.name_null), waitAlert());
		type(login, R.id.phone_number, "13800000001");
		click(login, R.id.login);
		assertEquals(login.getString(R.string.login_password_null), waitAlert());
		type(login, R.id.password, "654321");
		click(login, R.id.login);
		assertEquals("用户名密码错误", waitAlert());
		// A rejected login leaves no user info stored.
		assertNull(PXUtils.getUserInfo(login));

		type(login, R.id.password, "123456");
		click(login, R.id.login);
		assertScreen(MainActivity.class, waitNext(login));
		assertEquals(String.valueOf(alice.id), PXUtils.getUid(login));
		// The store keeps passwords in the same form as PASS, and login copies that value into the
		// local user info.
		assertEquals(PASS, PXUtils.getUserInfo(login).get("user_psd"));
	}

	@Test
	public void j18QQLoginCreatesTheAccountAndAsksForTheProfile() {
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.qq_login);
		// With no QQ session, the button shows an alert and starts no screen.
		assertEquals("未登录QQ", waitAlert());

		// This fakes a signed-in QQ account with an open id, a token and a nickname. A fresh
		// LoginActivity is opened after it so that the new session is used.
		Tencent.signInForTest("QQOPENID0001", "token1", "小Q");
		login = open(LoginActivity.class, null);
		click(login, R.id.qq_login);
		Intent perfect = waitNext(login);
		assertScreen(PerfectUserActivity.class, perfect);
		// QQ login creates the account and keys it by warrant type "0" and the open id.
		Store.User u = server.store().findByWarrant("0", "QQOPENID0001");
		assertEquals(String.valueOf(u.id), PXUtils.getUid(login));
		assertEquals("QQOPENID0001", PXUtils.getUserInfo(login).get("user_qq"));
		Activity p = open(PerfectUserActivity.class, perfect);
		// idle lets the profile screen load before its name field, filled from the QQ nickname, is
		// read.
		idle();
		assertEquals("小Q", ((TextView) p.findViewById(R.id.name)).getText().toString());

		// Once the account has a nickname, the same QQ login goes straight to MainActivity instead
		// of the profile screen.
		u.nickname = "小Q";
		login = open(LoginActivity.class, null);
		click(login, R.id.qq_login);
		assertScreen(MainActivity.class, waitNext(login));
		assertEquals(String.valueOf(u.id), PXUtils.getUid(login));
	}

	@Test
	public void j19RegisterByMailLogsInAndAsksForTheProfile() {
		RegiestActivity reg = open(RegiestActivity.class, null);
		// The checks run in order: empty mail, malformed mail, then password length. Both an empty
		// password and the five-character "12345" give password_error.
		click(reg, R.id.regiest);
		assertEquals(reg.getString(R.string.mail_null), waitAlert());
		type(reg, R.id.phone_number, "carol.mail.example");
		click(reg, R.id.regiest);
		assertEquals(reg.getString(R.string.mail_error), waitAlert());
		type(reg, R.id.phone_number, "carol@mail.example");
		click(reg, R.id.regiest);
		assertEquals(reg.getString(R.string.password_error), waitAlert());
		type(reg, R.id.password, "12345");
		click(reg, R.id.regiest);
		assertEquals(reg.getString(R.string.password_error), waitAlert());

		type(reg, R.id.password, "123456");
		click(reg, R.id.regiest);
		assertScreen(PerfectUserActivity.class, waitNext(reg));
		Store.User carol = server.store().findLogin("carol@mail.example");
		assertEquals(PASS, carol.password);
		assertEquals(String.valueOf(carol.id), PXUtils.getUid(reg));
		// The profile screen has to come up even when it is started with no intent.
		open(PerfectUserActivity.class, null);

		reg = open(RegiestActivity.class, null);
		type(reg, R.id.phone_number, "carol@mail.example");
		type(reg, R.id.password, "abcdef");
		click(reg, R.id.regiest);
		// A second registration with the same mail is refused, whatever password is given.
		assertEquals("该邮箱已注册", waitAlert());

		// The phone tab swaps the form, and phone registration works by sending an SMS to
		// message_phone rather than through a form.
		click(reg, R.id.phone);
		assertEquals(View.VISIBLE, reg.findViewById(R.id.phone_form).getVisibility());
		assertEquals(View.GONE, reg.findViewById(R.id.login_form).getVisibility());
		click(reg, R.id.btn_send_message);
		assertEquals("smsto:" + reg.getString(R.string.message_phone), next(reg).getDataString());
		click(reg, R.id.forgot_password);
		assertScreen(RetrievePasswordActivity.class, next(reg));
	}

	@Test
	public void j20CompleteTheProfileAfterTheFirstLogin() throws Exception {
		// An account with no nickname is sent to the profile screen after its first login.
		Store.User dave = server.store().addUser(null, "dave@mail.example", null, PASS);
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.phone_number, "dave@mail.example");
		type(login, R.id.password, "123456");
		click(login, R.id.login);
		Intent perfect = waitNext(login);
		assertScreen(PerfectUserActivity.class, perfect);
		PerfectUserActivity p = open(PerfectUserActivity.class, perfect);
		click(p, R.id.submit);
		// The submit checks run in this order: nickname present, not only digits, no '@', avatar
		// set, signature no longer than 70 characters, and area chosen. Sex has no check of its
		// own.
		assertEquals("请输入昵称", waitAlert());
		type(p, R.id.name, "2024");
		click(p, R.id.submit);
		assertEquals("昵称不能只包含数字", waitAlert());
		type(p, R.id.name, "dave@x");
		click(p, R.id.submit);
		assertEquals("昵称不能包含数字@字符", waitAlert());
		type(p, R.id.name, "大卫");
		click(p, R.id.submit);
		assertEquals("请设置头像", waitAlert());
		pickAvatar(p);
		// A new char[71] is all '\0', so the replace gives 71 copies of one character, just over
		// the 70 limit.
		type(p, R.id.content, new String(new char[71]).replace('\0', '字'));
		click(p, R.id.submit);
		assertEquals("签名不能超过70个字", waitAlert());
		type(p, R.id.content, "好好学习");
		click(p, R.id.submit);
		assertEquals("请选择所在地", waitAlert());
		click(p, R.id.woman);
		click(p, R.id.address);
		forResult(p);
		// A cancelled area pick leaves the address empty, and a second pick still works after it.
		shadowOf(p).callOnActivityResult(3006, Activity.RESULT_CANCELED, null);
		click(p, R.id.address);
		pickArea(p, "重庆市", "重庆市", "万州区");
		// The address is shown as the first and last names picked, joined by '-'.
		assertEquals("重庆市-万州区", ((TextView) p.findViewById(R.id.address)).getText().toString());

		click(p, R.id.submit);
		assertScreen(MainActivity.class, waitNext(p));
		// Choosing woman is stored as sex "1", and the district picked is stored as area id
		// 500101.
		assertEquals("大卫 1 500101 好好学习", dave.nickname + " " + dave.sex + " " + dave.areaId + " " + dave.signature);
		assertNotNull(server.store().file(Store.avatarPath(dave.id)));
		assertEquals("大卫", PXUtils.getNickName(p));
	}

	@Test
	public void j21RecoverAForgottenPasswordByMailOrPhone() {
		Store.User erin = server.store().addUser("erin", "erin@mail.example", null, PASS);
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.forgot_password);
		Activity retrieve = open(RetrievePasswordActivity.class, next(login));
		// Recovery by phone only offers an SMS to message_phone.
		click(retrieve, R.id.phone);
		Activity phone = open(PhoneFindPassActivity.class, next(retrieve));
		click(phone, R.id.btn_send_message);
		assertEquals("smsto:" + phone.getString(R.string.message_phone), next(phone).getDataString());

		click(retrieve, R.id.mail);
		Activity mail = open(MailFindPassActivity.class, next(retrieve));
		click(mail, R.id.submit);
		// The mail route checks for an empty field first, then asks the server whether the mail is
		// registered.
		assertEquals(mail.getString(R.string.bind_mail_null), waitAlert());
		type(mail, R.id.mail, "nobody@mail.example");
		click(mail, R.id.submit);
		assertEquals("该邮箱未注册", waitAlert());
		mail = open(MailFindPassActivity.class, null);
		type(mail, R.id.mail, "erin@mail.example");
		click(mail, R.id.submit);
		assertEquals("新密码已发送到您的邮箱", waitAlert());
		// A successful request also closes the mail screen.
		assertTrue(mail.isFinishing());

		Map<String, Object> sent = server.store().table("mails").get(0);
		assertEquals("erin@mail.example", sent.get("to"));
		// Every non-digit is stripped from the sent mail, so the mail's content must hold no
		// digits other than the new password.
		String newPass = String.valueOf(sent.get("content")).replaceAll("\\D", "");
		login = open(LoginActivity.class, null);
		// Login works by nickname as well as by mail.
		type(login, R.id.phone_number, "erin");
		type(login, R.id.password, newPass);
		click(login, R.id.login);
		assertScreen(MainActivity.class, waitNext(login));
		assertEquals(String.valueOf(erin.id), PXUtils.getUid(login));
	}

	/** the screen a settings item opens (SetUpActivity, J82) */
	Activity fromSetUp(int menu) {
		SetUpActivity setup = open(SetUpActivity.class, null);
		click(setup, menu);
		return open(waitNext(setup));
	}

	@Test
	public void j22ProfileCardShowsTheUserAndItsQrCode() throws Exception {
		Store.User alice = loggedIn("alice");
		// These fields are set on the stored user before the card loads, so the card reads them
		// from the server.
		alice.sex = "1";
		alice.birthday = "2000-5-1";
		alice.areaId = "500100";
		alice.signature = "爱学习";
		alice.qq = "QQ1";
		Activity info = fromSetUp(R.id.menu_1);
		// Sex "1" is shown as woman, and area 500100 is shown as its city name. The expected age
		// is the difference in years only, so the month and day of the birthday play no part.
		assertEquals("alice 女 " + (Calendar.getInstance().get(Calendar.YEAR) - 2000) + "岁 重庆市 爱学习", text(info, R.id.name) + " "
				+ text(info, R.id.sex) + " " + text(info, R.id.age) + " " + text(info, R.id.address) + " " + text(info, R.id.content));
		// The QQ row shows because a QQ id is stored and no weibo id is. The edit button shows
		// only on one's own card.
		assertEquals(View.VISIBLE, info.findViewById(R.id.qq_login).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.sina_login).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.submit).getVisibility());

		Bitmap qr = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// The QR image's pixels are decoded with ZXing's QRCodeReader, straight off the ImageView.
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
		// The QR payload is Base64 of UTF-8 JSON holding the nickname and the user id.
		assertEquals("{\"nickname\":\"alice\",\"userId\":\"" + alice.id + "\"}", new String(Base64.decode(code, Base64.DEFAULT), "UTF-8"));

		Store.User bob = server.store().addUser("bob", null, null, PASS);
		UserInformationActivity.showActivity(info, String.valueOf(bob.id), 0);
		Activity other = open(UserInformationActivity.class, waitNext(info));
		assertEquals("bob", text(other, R.id.name));
		// Another user's card hides the edit button.
		assertEquals(View.GONE, other.findViewById(R.id.submit).getVisibility());
	}

	@Test
	public void j23EditMyProfileWithANewAvatar() throws Exception {
		Store.User alice = loggedIn("alice");
		alice.sex = "0";
		alice.areaId = "500100";
		// bob exists so that renaming alice to his nickname is refused.
		server.store().addUser("bob", null, null, PASS);
		Activity info = fromSetUp(R.id.menu_1);
		click(info, R.id.submit);
		EditUserActivity edit = open(EditUserActivity.class, waitNext(info));
		assertEquals("修改用户资料", text(edit, R.id.title));
		assertEquals("alice", text(edit, R.id.name));
		assertEquals("重庆市", text(edit, R.id.address));
		type(edit, R.id.name, "bob");
		click(edit, R.id.submit);
		assertEquals("该昵称已被使用", waitAlert());

		type(edit, R.id.name, "艾丽丝");
		click(edit, R.id.woman);
		pickAvatar(edit);
		click(edit, R.id.address);
		pickArea(edit, "四川省", "成都市", "锦江区");
		click(edit, R.id.submit);
		idleUntil(edit::isFinishing);
		// A successful save finishes the edit screen with result code 123.
		assertEquals(123, shadowOf(edit).getResultCode());
		assertEquals("艾丽丝 1 510104", alice.nickname + " " + alice.sex + " " + alice.areaId);
		assertNotNull(server.store().file(Store.avatarPath(alice.id)));
		assertEquals("艾丽丝", PXUtils.getNickName(edit));
		// Handing request 3019 with result 123 to the card makes it reload, so the new name
		// appears.
		shadowOf(info).callOnActivityResult(3019, 123, null);
		idleUntil(() -> "艾丽丝".equals(text(info, R.id.name)));
	}

	@Test
	public void j24ChangeTheLoginPassword() {
		Store.User alice = loggedIn("alice");
		Activity account = fromSetUp(R.id.menu_3);
		click(account, R.id.password);
		Activity edit = open(EditPassword.class, next(account));
		// Each step fills one more field and shows which check fails next: empty old password,
		// then empty new, then empty confirmation, then a mismatch. The field ids are looked up by
		// name at run time.
		String[][] steps = { { "password", "", "请输入旧密码" }, { "password", "000000", "请输入新密码" },
				{ "password_label", "abcdef", "请确认新密码" }, { "textView", "abcdeg", "两次输入的新密码不同" } };
		for (String[] step : steps) {
			type(edit, edit.getResources().getIdentifier(step[0], "id", edit.getPackageName()), step[1]);
			click(edit, R.id.submit);
			assertEquals(step[2], waitAlert());
		}
		type(edit, R.id.password_label, "abc");
		type(edit, R.id.textView, "abc");
		click(edit, R.id.submit);
		// The length rule is checked only once the two new entries match. "abc" has 3 characters
		// and so fails the 6 to 16 rule.
		assertEquals("请输入6--16位数字或字母组成的密码", waitAlert());
		type(edit, R.id.password_label, "abcdef");
		type(edit, R.id.textView, "abcdef");
		click(edit, R.id.submit);
		// The old password is checked last, by the server, and the stored one stays unchanged when
		// it is wrong.
		assertEquals("旧密码错误", waitAlert());
		assertEquals(PASS, alice.password);
		type(edit, R.id.password, "123456");
		click(edit, R.id.submit);
		assertEquals("修改成功!", waitAlert());
		assertTrue(edit.isFinishing());
		// The new password is stored as MD5Util.encode of the text typed.
		assertEquals(MD5Util.encode("abcdef"), alice.password);
	}

	@Test
	public void j25UnbindAndRebindPhoneAndMail() {
		Store.User alice = server.store().addUser("alice", "alice@mail.example", "13800000001", PASS);
		server.store().addUser("bob", "bob@mail.example", null, PASS);
		// loginAs is used here because alice is created with a phone number and a mail address,
		// which loggedIn does not set.
		loginAs("alice", PASS);
		Activity account = fromSetUp(R.id.menu_3);
		assertEquals("13800000001", text(account, R.id.phone_content));
		assertEquals("alice@mail.example", text(account, R.id.mail_content));

		click(account, R.id.phone);
		// Unbinding clears the number both in the store and on screen right away, without
		// reopening the screen.
		pick("解除绑定");
		assertEquals("操作成功", waitAlert());
		assertNull(alice.phone);
		assertEquals("", text(account, R.id.phone_content));
		click(account, R.id.phone);
		// Rebinding a phone, like phone registration, only offers an SMS.
		pick("重新绑定手机");
		Activity phone = open(AgainBindPhoneActivity.class, next(account));
		click(phone, R.id.btn_send_message);
		assertEquals("smsto:" + phone.getString(R.string.message_phone), next(phone).getDataString());

		click(account, R.id.mail);
		pick("重新绑定邮箱");
		Activity mail = open(AgainBindMailActivity.class, next(account));
		click(mail, R.id.submit);
		assertEquals(mail.getString(R.string.bind_mail_null), waitAlert());
		type(mail, R.id.mail, "bob@mail.example");
		click(mail, R.id.submit);
		// A mail address already bound to another account is refused.
		assertEquals("该邮箱已被其它账号绑定", waitAlert());
		type(mail, R.id.mail, "alice@new.example");
		click(mail, R.id.submit);
		assertEquals("操作成功", waitAlert());
		// A successful rebind returns 123, and passing 123 back to the account screen makes it
		// show the new address.
		assertEquals(123, shadowOf(mail).getResultCode());
		assertEquals("alice@new.example", alice.mail);
		shadowOf(account).callOnActivityResult(123, 123, null);
		assertEquals("alice@new.example", text(account, R.id.mail_content));

		click(account, R.id.mail);
		pick("解除绑定");
		assertEquals("操作成功", waitAlert());
		assertNull(alice.mail);
		assertEquals("", text(account, R.id.mail_content));
		// Unbinding the mail leaves the phone still empty, so each unbind clears only its own
		// field.
		assertEquals("", text(account, R.id.phone_content));
	}

	@Test
	public void j26AuthoriseQQForTheAccount() {
		Store.User alice = loggedIn("alice");
		SetUpActivity setup = open(SetUpActivity.class, null);
		// The settings screen hides its QQ row while the account has no QQ bound.
		assertEquals(View.GONE, setup.findViewById(R.id.qq_login).getVisibility());
		Activity auth = fromSetUp(R.id.menu_2);
		assertEquals("未绑定", text(auth, R.id.qq));
		Tencent.signInForTest("QQALICE", "t1", "阿Q");
		// Binding uses the QQ session that is currently signed in, stores its open id on the
		// account and in the local user info, and closes the screen.
		click(auth, R.id.qq_login);
		assertEquals("操作成功", waitAlert());
		assertTrue(auth.isFinishing());
		assertEquals("QQALICE", alice.qq);
		assertEquals("QQALICE", PXUtils.getUserInfo(auth).get("user_qq"));
		assertEquals(View.VISIBLE, open(SetUpActivity.class, null).findViewById(R.id.qq_login).getVisibility());
		assertEquals("已绑定", text(fromSetUp(R.id.menu_2), R.id.qq));

		server.store().addUser("bob", null, null, PASS);
		// bob binds while the same QQ session is still signed in, and he is refused because that
		// QQ id already belongs to alice.
		loginAs("bob", PASS);
		idle();
		auth = fromSetUp(R.id.menu_2);
		click(auth, R.id.qq_login);
		assertEquals("该qq号已经与其它账号绑定，无法绑定到当前账号。", waitAlert());
	}

	@Test
	public void j27LogOutClosesTheScreensAndOpensLogin() {
		loggedIn("alice");
		// This screen is opened first so the test can check that logout also closes it, and not
		// only the settings screen.
		Activity account = open(UserSetUpActivity.class, null);
		SetUpActivity setup = open(SetUpActivity.class, null);
		click(setup, R.id.menu_10);
		assertScreen(LoginActivity.class, next(setup));
		// Logout marks the app as logged out, removes the current user, opens the login screen and
		// finishes settings.
		assertEquals(ZenvavanContext.LOGIN_OUT, ZenvavanContext.loginState);
		assertNull(UserDao.getCurrentUser(setup));
		assertTrue(setup.isFinishing());
		// The other screen closes asynchronously, so the test waits for it, with 3000 as the
		// limit.
		idleUntil(account::isFinishing, 3000);
	}
}
