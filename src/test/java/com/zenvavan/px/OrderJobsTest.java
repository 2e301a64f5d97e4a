/*
 * Drives the wallet, order and payment screens end to end against the in-process server, then
 * checks both the screens and the server's store. Each test logs a user in and sets the school
 * before touching any order screen. The order helper places an order and returns the payment
 * screen's intent. The test then reads that intent's order id and looks it up in the store's
 * orders table. OrderModule.markPaid and OrderModule.credit change the store directly, so payment
 * and balance states can be set up without going through Alipay.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvavan.px.http.Request;
import com.zenvavan.px.server.OrderModule;
import com.zenvavan.px.server.Store;
import com.zenvavan.px.util.MD5Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Area 9, wallet, orders and payment: J70-J76 through the app's screens and the server stand-in. */
public class OrderJobsTest extends JobTestBase {

	/**
	 * PLATFORM is only passed to school(); the other three are course ids that the screens put in
	 * their order requests.
	 */
	static final String PLATFORM = "9000000001", IELTS = "9000000501", MATH = "9000000502", ACCOUNTING = "9000000503";

	Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/** orders a course on the «buy the series» screen; the payment screen's intent */
	Intent order(String courseId, String name, String money) {
		// The course id, name and price all travel as extras, and "ok" places the order. Calling
		// this twice for the same course returns the same order id, as j70 asserts.
		BuyCourseActivity buy = open(BuyCourseActivity.class, intent(BuyCourseActivity.class).putExtra("courseId", courseId)
				.putExtra("courseName", name).putExtra("courseMoney", money));
		buy.findViewById(R.id.ok).performClick();
		return assertScreen(PaymentActivity.class, waitNext(buy));
	}

	/** opens the wallet with a payment password on the screen the payment page leads to */
	void openWallet(String password) {
		// The null intent opens the screen with no extras. Pressing "ok" first reveals the
		// password form, and both fields must hold the same password before submitting.
		OpenWalletActivity open = open(OpenWalletActivity.class, null);
		open.findViewById(R.id.ok).performClick();
		((EditText) open.findViewById(R.id.password)).setText(password);
		((EditText) open.findViewById(R.id.password_label)).setText(password);
		open.findViewById(R.id.submit).performClick();
		// Waiting for the success alert ensures the server stored the payment password before a
		// caller goes on to pay.
		assertEquals("钱包开通成功", waitAlert());
	}

	@Test
	public void j70BuyOnACourseOrdersItOnceAndOpensPayment() {
		Store.User bob = login("bob");
		school(PLATFORM, "1");
		BuyCourseContentActivity course = open(BuyCourseContentActivity.class, intent(BuyCourseContentActivity.class)
				.putExtra("courseId", IELTS).putExtra("courseMoney", "199"));
		// The ListView returned here is the one whose header holds the buy button.
		ListView lv = list(course, 2);
		View head = head(lv);
		head.findViewById(R.id.buy).performClick();
		Intent pay = assertScreen(PaymentActivity.class, waitNext(course));
		// The payment intent carries parallel arrays (name, price, bideId) with one entry per
		// ordered item; here there is one. The price "199" is formatted to two decimals.
		assertArrayEquals(new String[] { "雅思口语精讲" }, pay.getStringArrayExtra("name"));
		assertArrayEquals(new String[] { "199.00" }, pay.getStringArrayExtra("price"));
		assertEquals(IELTS, pay.getStringExtra("bcinId"));
		// 9000000401 is the store user recorded as seller on this course's order, checked against
		// the order row's sellerId.
		Store.User seller = server.store().user("9000000401");
		assertEquals(String.valueOf(server.store().table("orders").get(0).get("id")), pay.getStringArrayExtra("bideId")[0]);
		assertEquals(bob.id, server.store().table("orders").get(0).get("userId"));
		assertEquals(seller.id, server.store().table("orders").get(0).get("sellerId"));

		// Ordering the same course again through BuyCourseActivity yields the first order's id and
		// leaves the table at one row, so a repeat purchase reuses the unpaid order instead of
		// adding one.
		assertEquals(pay.getStringArrayExtra("bideId")[0], order(IELTS, "雅思口语精讲", "199").getStringArrayExtra("bideId")[0]);
		assertEquals(1, server.store().table("orders").size());

		// With courseMoney "0" the buy button finishes the screen rather than opening payment.
		BuyCourseContentActivity free = open(BuyCourseContentActivity.class, intent(BuyCourseContentActivity.class)
				.putExtra("courseId", MATH).putExtra("courseMoney", "0"));
		ListView fl = list(free, 2);
		head(fl).findViewById(R.id.buy).performClick();
		assertTrue(free.isFinishing());
	}

	@Test
	public void j70TheOrderScreenOrdersAMicroLectureAndOpensPayment() {
		login("bob");
		school(PLATFORM, "1");
		OrderActivity order = open(OrderActivity.class, intent(OrderActivity.class).putExtra("name", "雅思听力技巧")
				.putExtra("money", "9.9").putExtra("type", "0").putExtra("id", "9000000605"));
		// The screen appends 元 to the money extra as given ("9.9"), while the payment row below
		// shows it formatted as ￥9.90.
		assertEquals("9.9元", text(order, R.id.money));
		order.findViewById(R.id.submit).performClick();
		Intent pay = assertScreen(PaymentActivity.class, waitNext(order));
		assertEquals(String.valueOf(server.store().table("orders").get(0).get("id")), pay.getStringArrayExtra("bideId")[0]);
		PaymentActivity payment = open(PaymentActivity.class, pay);
		ListView items = listView(payment);
		assertEquals("￥9.90", text(row(items, 0), R.id.money));
	}

	@Test
	public void j71AlipayOpensThePayPageWhichReportsTheOrderUnpaid() throws Exception {
		login("bob");
		school(PLATFORM, "1");
		Intent pay = order(IELTS, "雅思口语精讲", "199");
		PaymentActivity payment = open(PaymentActivity.class, pay);
		assertEquals("雅思口语精讲", text(row(payment, 0), R.id.name));
		// Before any wallet is opened, the wallet button shows a toast and sends the user to
		// OpenWalletActivity instead of the wallet payment screen.
		payment.findViewById(R.id.wallet).performClick();
		assertEquals("你还没有开通微豆", waitToast());
		assertScreen(OpenWalletActivity.class, waitNext(payment));

		payment.findViewById(R.id.submit).performClick();
		Intent alipay = assertScreen(AlipayActivity.class, waitNext(payment));
		String url = alipay.getStringExtra("url");
		// The Alipay page URL carries the order id as biinId and the price with two decimals; the
		// payment screen finishes once it hands off.
		assertTrue(url, url.contains("/pxs/eback/PayController/phonePay.htm?biinId=" + pay.getStringArrayExtra("bideId")[0] + "&price=199.00"));
		assertTrue(payment.isFinishing());
		AlipayActivity web = open(AlipayActivity.class, alipay);
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
		// Fetching the same URL through the app's own HTTP client shows that the server-side page
		// reports the order as still unpaid.
		String page = EntityUtils.toString(Request.getInstence().getHttpClient().execute(new HttpGet(url)).getEntity(), "UTF-8");
		assertTrue(page, page.contains("状态：未付款"));
		web.findViewById(R.id.common_canel).performClick();
		idle();
		assertEquals("是否确定退出支付程序？", waitAlert());

		// Once the order is marked paid in the store, a fresh payment screen for the same intent
		// refuses to pay again.
		OrderModule.markPaid(server.store(), pay.getStringArrayExtra("bideId")[0]);
		PaymentActivity again = open(PaymentActivity.class, pay);
		again.findViewById(R.id.submit).performClick();
		assertEquals("该订单已经付款", waitToast());
	}

	@Test
	public void j72TheWalletPaysAfterPasswordAndCaptchaButRefusesAnEmptyWallet() {
		Store.User bob = login("bob");
		school(PLATFORM, "1");
		openWallet("654321");
		Intent pay = order(ACCOUNTING, "会计基础", "99");
		PaymentActivity payment = open(PaymentActivity.class, pay);
		payment.findViewById(R.id.wallet).performClick();
		// Because the wallet was opened first, the wallet button now leads to the password and
		// captcha screen.
		WalletPaymentActivity wallet = follow(payment, WalletPaymentActivity.class);
		assertEquals("付款金额：￥99.00", text(wallet, R.id.price));
		// The captcha image loads asynchronously; submitting before it arrives would test nothing
		// about the code check.
		idleUntil(() -> ((ImageView) wallet.findViewById(R.id.image)).getDrawable() != null);
		wallet.findViewById(R.id.submit).performClick();
		// The checks run in a fixed order (password, captcha presence, captcha value, balance), so
		// each step fills in one more field.
		assertEquals("请输入密码", waitAlert());
		((EditText) wallet.findViewById(R.id.password)).setText("654321");
		wallet.findViewById(R.id.submit).performClick();
		assertEquals("请输入验证码", waitAlert());
		((EditText) wallet.findViewById(R.id.code)).setText("0");
		wallet.findViewById(R.id.submit).performClick();
		assertEquals("验证码错误", waitAlert());
		((EditText) wallet.findViewById(R.id.code)).setText((String) bob.more.get("payCode"));
		wallet.findViewById(R.id.submit).performClick();
		assertEquals("余额不足", waitAlert());

		// Worked numbers: crediting 120 and paying the 99 order leaves the buyer 120 − 99 = 21.
		// Seller 9000000403 goes from 0 to 99, and the order's status becomes 1.
		OrderModule.credit(server.store(), bob.id, 120);
		wallet.findViewById(R.id.submit).performClick();
		assertEquals("付款成功", waitToast());
		assertTrue(wallet.isFinishing());
		assertEquals(1, server.store().table("orders").get(0).get("status"));
		assertEquals(21.0, (Double) bob.more.get("balance"), 0.001);
		assertEquals(99.0, (Double) server.store().user("9000000403").more.get("balance"), 0.001);
	}

	@Test
	public void j73OpeningTheWalletChecksThePasswordTwiceAndItsLength() {
		Store.User bob = login("bob");
		school(PLATFORM, "1");
		OpenWalletActivity open = open(OpenWalletActivity.class, null);
		open.findViewById(R.id.ok).performClick();
		assertEquals(View.VISIBLE, open.findViewById(R.id.linearLayout2).getVisibility());
		EditText password = (EditText) open.findViewById(R.id.password), again = (EditText) open.findViewById(R.id.password_label);
		// Each row holds a password, its confirmation and the expected alert: empty, unconfirmed,
		// mismatched, then a 5-character password below the 6-character minimum.
		String[][] cases = { { "", "", "请输入新密码" }, { "654321", "", "请确认新密码" }, { "654321", "654320", "两次输入的新密码不同" },
				{ "12345", "12345", "请输入6--16位数字或字母组成的密码" } };
		for (String[] c : cases) {
			password.setText(c[0]);
			again.setText(c[1]);
			open.findViewById(R.id.submit).performClick();
			assertEquals(c[2], waitAlert());
		}
		password.setText("654321");
		again.setText("654321");
		open.findViewById(R.id.submit).performClick();
		assertEquals("钱包开通成功", waitAlert());
		assertTrue(open.isFinishing());
		// The store keeps the payment password as its MD5 hash, not as typed.
		assertEquals(MD5Util.encode("654321"), bob.more.get("payPwd"));
	}

	@Test
	public void j74TheWalletShowsBalanceAndHistoryAndChangesItsPassword() {
		Store.User bob = login("bob");
		school(PLATFORM, "1");
		openWallet("654321");
		OrderModule.credit(server.store(), bob.id, 50);
		MyActivity my = open(MyActivity.class, null);
		my.findViewById(R.id.btn_wallet).performClick();
		MyWalletActivity wallet = follow(my, MyWalletActivity.class);
		ListView lv = list(wallet, 1);
		// After a credit of 50 the balance reads ￥50.00, and the history holds a single 充值 row
		// signed +.
		assertEquals("￥50.00", text(wallet, R.id.textView));
		assertEquals("充值", text(row(lv, 0), R.id.title));
		assertEquals("+￥50.00", text(row(lv, 0), R.id.money));
		wallet.findViewById(R.id.comment).performClick();
		// Switching tabs with the comment button leaves no rows, because the only history entry is
		// the credit.
		list(wallet, 0);

		wallet.findViewById(R.id.edit).performClick();
		EditWalletPasswordActivity edit = follow(wallet, EditWalletPasswordActivity.class);
		EditText old = (EditText) edit.findViewById(R.id.password), next = (EditText) edit.findViewById(R.id.password_label),
				again = (EditText) edit.findViewById(R.id.textView);
		// All three fields are empty at this point, and the old password is checked first.
		edit.findViewById(R.id.submit).performClick();
		assertEquals("请输入旧密码", waitAlert());
		old.setText("000000");
		next.setText("abcdef");
		again.setText("abcdef");
		edit.findViewById(R.id.submit).performClick();
		assertEquals("原支付密码错误", waitAlert());
		old.setText("654321");
		// Only the old password changes; the new and confirmation fields still hold abcdef from
		// the previous attempt.
		edit.findViewById(R.id.submit).performClick();
		assertEquals("支付密码修改成功", waitAlert());
		assertEquals(MD5Util.encode("abcdef"), bob.more.get("payPwd"));
	}

	@Test
	public void j75MyOrdersListByStatePayDeleteAndOpenABoughtCourse() {
		login("bob");
		school(PLATFORM, "1");
		String ielts = order(IELTS, "雅思口语精讲", "199").getStringArrayExtra("bideId")[0];
		// Two orders are placed, and only the accounting one is marked paid, so the tabs split
		// them. The first tab lists both orders with the paid one on top. The send_comment tab
		// lists only the unpaid IELTS order, and the comment tab lists only the paid one.
		OrderModule.markPaid(server.store(), order(ACCOUNTING, "会计基础", "99").getStringArrayExtra("bideId")[0]);
		MyActivity my = open(MyActivity.class, null);
		my.findViewById(R.id.btn_book).performClick();
		MyOrderActivity orders = follow(my, MyOrderActivity.class);
		ListView lv = list(orders, 2);
		assertEquals("会计基础", text(row(lv, 0), R.id.title));
		// menu_1 reads 已付款 on a paid order and 付款 on an unpaid one.
		assertEquals("已付款", text(row(lv, 0), R.id.menu_1));
		assertEquals("讲师名称：王老师", text(row(lv, 1), R.id.name));
		assertEquals("付款", text(row(lv, 1), R.id.menu_1));
		orders.findViewById(R.id.send_comment).performClick();
		list(orders, 1);
		assertEquals("雅思口语精讲", text(row(lv, 0), R.id.title));
		row(lv, 0).findViewById(R.id.menu_1).performClick();
		// Pressing 付款 on the unpaid row reopens payment for the existing order id, while tapping
		// the row itself opens the course.
		assertEquals(ielts, assertScreen(PaymentActivity.class, waitNext(orders)).getStringArrayExtra("bideId")[0]);
		row(lv, 0).performClick();
		assertEquals(IELTS, assertScreen(BuyCourseContentActivity.class, waitNext(orders)).getStringExtra("courseId"));
		assertEquals("删除", text(row(lv, 0), R.id.menu_2));
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.menu_2).getVisibility());
		// Deleting the unpaid order empties this tab; the same ListView is reused after each tab
		// switch.
		row(lv, 0).findViewById(R.id.menu_2).performClick();
		assertEquals("订单已删除", waitAlert());
		list(orders, 0);

		orders.findViewById(R.id.comment).performClick();
		list(orders, 1);
		row(lv, 0).performClick();
		// Opening a bought course lists its micro lectures, and each one opens
		// CourseContentActivity with its own id.
		MyOrderMicroActivity micros = follow(orders, MyOrderMicroActivity.class);
		ListView ml = list(micros, 1);
		assertEquals("会计要素", text(row(ml, 0), R.id.title));
		row(ml, 0).performClick();
		assertEquals("9000000606", assertScreen(CourseContentActivity.class, waitNext(micros)).getStringExtra("id"));
	}

	@Test
	public void j76SalesShowTotalsMonthsAndBuyers() {
		login("bob");
		school(PLATFORM, "1");
		OrderModule.markPaid(server.store(), order(ACCOUNTING, "会计基础", "99").getStringArrayExtra("bideId")[0]);
		SellOrderActivity none = open(SellOrderActivity.class, null);
		// bob only bought, so his sales screen just has to reach the point where the content view
		// is shown.
		idleUntil(() -> none.findViewById(R.id.content).getVisibility() == View.VISIBLE);

		// The test logs in again as the seller of the accounting course to see the sale from the
		// seller's side.
		login(server.store().user("9000000403").nickname);
		MyActivity my = open(MyActivity.class, null);
		my.findViewById(R.id.btn_sell_order).performClick();
		SellOrderActivity sales = follow(my, SellOrderActivity.class);
		ListView lv = list(sales, 1);
		View head = head(lv);
		// The header totals load after the list, so the test polls until menu_1 shows the paid 99.
		idleUntil(() -> "￥99.00".equals(text(head, R.id.menu_1)));
		assertEquals("￥99.00", text(head, R.id.menu_2));
		assertEquals("会计基础", text(row(lv, 0), R.id.title));
		assertEquals("购买人：bob", text(row(lv, 0), R.id.name));

		assertEquals(View.GONE, head.findViewById(R.id.month_sell).getVisibility());
		EditText month = (EditText) head.findViewById(R.id.search_time);
		// The month field takes yyyyMM: an empty value and a four-digit year are both rejected
		// with different toasts.
		String[][] cases = { { "", "请输入查询内容" }, { "2024", "请输入正确的查询内容" } };
		for (String[] c : cases) {
			month.setText(c[0]);
			head.findViewById(R.id.search).performClick();
			assertEquals(c[1], waitToast());
		}
		month.setText("202001");
		head.findViewById(R.id.search).performClick();
		// 202001 predates the order, giving a month total of ￥0.00 and no rows. The current month,
		// formatted the same way, gives ￥99.00 and the one sale.
		idleUntil(() -> "￥0.00".equals(text(head, R.id.content)));
		list(sales, 0);
		month.setText(new SimpleDateFormat("yyyyMM").format(new Date()));
		head.findViewById(R.id.search).performClick();
		idleUntil(() -> "￥99.00".equals(text(head, R.id.content)));
		list(sales, 1);
	}
}
