// Stand-in for the px backend server: orders, wallet and pay (eback/, front/userMoney, microlecture/user).
package com.zenvavan.px.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Table "orders": id, userId, bcinId (course, 0 for a micro-lecture order), bmchId (micro-lecture, 0 for a course order),
 * sellerId, schoolId, name, price (Double), status 0 unpaid / 1 paid, createtime, paytime (ms).
 * Table "money": id, userId, bcinId (what was paid for), title, price, type "1" in / "0" out, time (ms).
 * Wallet in Store.User.more: "payPwd" (MD5, set when the wallet is opened), "balance" (Double), "payCode" (captcha).
 * Billing answers unpaid: only markPaid and credit (called by tests) mint a payment or money.
 */
public class OrderModule {
	private static final Random RANDOM = new Random();
	static final String PRICE = "price", OWNER = "userId", TITLE = "title", COVER = "cover", COURSE = "courseId";

	static void register(StandInServer s) {
		s.route("/pxs/eback/IndentController/addIndentInfo.htm", c -> {
			Store.User me = c.me();
			boolean course = c.p("bcinId") != null;
			String itemId = course ? c.p("bcinId") : c.p("bmchId");
			Map<String, Object> item = course ? course(c.store, itemId) : micro(c.store, itemId);
			if (item == null) {
				return StandInServer.fail("课程不存在");
			}
			double price = number(item.get(PRICE));
			if (price <= 0 || paid(c.store, me.id, itemId)) {
				return StandInServer.ok("indentInfo", true, "info", "该课程不需要付款");
			}
			Map<String, Object> order = null;
			for (Map<String, Object> o : c.store.table("orders")) {
				if (me.id == (Long) o.get("userId") && itemId.equals(itemOf(o)) && (Integer) o.get("status") == 0) {
					order = o;
				}
			}
			if (order == null) {
				long id = Long.parseLong(itemId);
				order = StandInServer.map("id", c.store.nextId(), "userId", me.id, "bcinId", course ? id : 0L,
						"bmchId", course ? 0L : id, "sellerId", Long.valueOf(String.valueOf(item.get(OWNER))),
						"schoolId", c.p("sid"), "name", item.get(TITLE), "cover", item.get(COVER),
						"price", price, "status", 0, "createtime", System.currentTimeMillis(), "paytime", null);
				c.store.table("orders").add(order);
			}
			return StandInServer.ok("indentInfo", false, "biinId", String.valueOf(order.get("id")), "tranPrice",
					money(order.get("price")));
		});
		s.route("/pxs/eback/IndentController/getBuyIndentList.htm", c -> {
			Store.User me = c.me();
			String userId = c.p("userId");
			String type = c.p("type");
			String name = c.p("name");
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> o : c.store.table("orders")) {
				int status = (Integer) o.get("status");
				if (userId != null) {
					// the courses that user bought
					if (!userId.equals(String.valueOf(o.get("userId"))) || status != 1
							|| name != null && !String.valueOf(o.get("name")).contains(name)) {
						continue;
					}
				} else if (me.id != (Long) o.get("userId") || "1".equals(type) && status != 1 || "2".equals(type) && status != 0) {
					continue;
				}
				rows.add(o);
			}
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> o : c.timePage(rows, "createtime")) {
				Store.User seller = c.store.user(o.get("sellerId"));
				data.add(StandInServer.map("biinId", String.valueOf(o.get("id")), "bcinId", String.valueOf(o.get("bcinId")),
						"bmchId", String.valueOf(o.get("bmchId")), "name", o.get("name"), "teacName", seller == null ? "" : seller.nickname,
						"cover", o.get("cover"), "price", money(o.get("price")), "createtime", time(o.get("createtime")),
						"status", String.valueOf(o.get("status"))));
			}
			if (userId != null) {
				data.addAll(InformModule.subscriptionRows(c, Long.parseLong(userId.trim())));
			}
			return StandInServer.ok("data", data);
		});
		s.route("/pxs/eback/IndentController/deleteMyIndentInfo.htm", c -> {
			Map<String, Object> o = order(c.store, c.p("biinId"));
			if (o == null || c.me().id != (Long) o.get("userId")) {
				return StandInServer.fail("订单不存在");
			}
			if ((Integer) o.get("status") == 1) {
				return StandInServer.fail("已付款的订单不能删除");
			}
			c.store.table("orders").remove(o);
			return StandInServer.ok("info", "订单已删除");
		});
		s.route("/pxs/eback/IndentController/getTotalPrice.htm", c -> {
			Store.User me = c.me();
			Calendar month = monthStart(Calendar.getInstance());
			return StandInServer.ok("totalMoney", money(sales(c.store, me, null)), "monthMoney", money(sales(c.store, me, month)));
		});
		s.route("/pxs/eback/IndentController/getMonthPrice.htm", c -> {
			Store.User me = c.me();
			Calendar month = Calendar.getInstance();
			month.setTime(new SimpleDateFormat("yyyyMM").parse(c.p("time")));
			return StandInServer.ok("totalMoney", money(sales(c.store, me, month)));
		});
		s.route("/pxs/eback/IndentController/getBuyCourseInfo.htm", c -> {
			Store.User me = c.me();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> o : c.store.table("orders")) {
				if (me.id == (Long) o.get("sellerId") && (Integer) o.get("status") == 1) {
					rows.add(o);
				}
			}
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> o : c.timePage(rows, "paytime")) {
				Store.User buyer = c.store.user(o.get("userId"));
				data.add(StandInServer.map("biinId", String.valueOf(o.get("id")), "createtime", time(o.get("paytime")),
						"title", o.get("name"), "nickname", buyer == null ? "" : buyer.nickname, "price", money(o.get("price"))));
			}
			return StandInServer.ok("data", data);
		});
		s.route("/pxs/eback/PayController/isPay.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> order = null;
			for (Map<String, Object> o : c.store.table("orders")) {
				if (me.id == (Long) o.get("userId") && itemOf(o).equals(c.p("bcinId"))) {
					order = o;
				}
			}
			if (order == null) {
				return StandInServer.fail("订单不存在");
			}
			return StandInServer.ok("isPay", String.valueOf((Integer) order.get("status") == 1), "data",
					StandInServer.map("biinId", String.valueOf(order.get("id")), "price", money(order.get("price")),
							"courseName", order.get("name")));
		});
		s.route("/pxs/eback/PayController/phonePay.htm", c -> {
			Map<String, Object> o = order(c.store, c.p("biinId"));
			Store.User me = c.meOrNull();
			String body;
			if (o == null || me == null || me.id != (Long) o.get("userId")) {
				body = "<p>订单不存在</p>";
			} else {
				body = "<p>订单号：" + o.get("id") + "</p><p>课程：" + o.get("name") + "</p><p>金额：￥" + money(o.get("price"))
						+ "</p><p>状态：" + ((Integer) o.get("status") == 1 ? "已付款" : "未付款") + "</p><p>支付宝支付暂不可用</p>";
			}
			return "<html><head><meta charset=\"UTF-8\"><title>支付宝支付</title></head><body>" + body
					+ "<a href=\"javascript:window.phoneTool.close()\">返回</a></body></html>";
		});
		s.route("/pxs/eback/login/payCode.htm", c -> {
			String code = String.valueOf(1000 + RANDOM.nextInt(9000));
			c.me().more.put("payCode", code);
			BufferedImage img = new BufferedImage(80, 32, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 80, 32);
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
			g.drawString(code, 12, 24);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		});
		s.route("/pxs/front/userMoney/payUserMoney.htm", c -> {
			Store.User me = c.me();
			if (me.more.get("payPwd") == null) {
				return StandInServer.fail("你还没有开通微豆");
			}
			if (c.p("chm") == null || !c.p("chm").equals(me.more.get("payCode"))) {
				return StandInServer.fail("验证码错误");
			}
			if (!me.more.get("payPwd").equals(c.p("password"))) {
				return StandInServer.fail("支付密码错误");
			}
			Map<String, Object> o = order(c.store, c.p("cid"));
			if (o == null || me.id != (Long) o.get("userId")) {
				return StandInServer.fail("订单不存在");
			}
			if ((Integer) o.get("status") == 1) {
				return StandInServer.fail("该订单已经付款");
			}
			double price = (Double) o.get("price");
			if (balance(me) < price) {
				return StandInServer.fail("余额不足");
			}
			pay(c.store, o, true);
			return StandInServer.ok("info", "付款成功");
		});
		s.route("/pxs/microlecture/user/isWeidou.htm", c -> {
			return StandInServer.ok("type", c.me().more.get("payPwd") == null ? "0" : "1");
		});
		s.route("/pxs/microlecture/user/weidou.htm", c -> {
			Store.User me = c.me();
			if (me.more.get("payPwd") != null) {
				return StandInServer.fail("钱包已开通");
			}
			me.more.put("payPwd", c.p("payPwd"));
			return StandInServer.ok("info", "钱包开通成功");
		});
		s.route("/pxs/microlecture/user/editPayPwd.htm", c -> {
			Store.User me = c.me();
			if (me.more.get("payPwd") == null) {
				return StandInServer.fail("你还没有开通微豆");
			}
			if (!me.more.get("payPwd").equals(c.p("oldPayPwd"))) {
				return StandInServer.fail("原支付密码错误");
			}
			me.more.put("payPwd", c.p("newPayPwd"));
			return StandInServer.ok("info", "支付密码修改成功");
		});
		s.route("/pxs/microlecture/findUserMoneyList.htm", c -> {
			Store.User me = c.me();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : c.store.table("money")) {
				if (me.id == (Long) m.get("userId") && m.get("type").equals(c.p("type"))) {
					rows.add(m);
				}
			}
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : c.timePage(rows, "time")) {
				data.add(StandInServer.map("bcinId", String.valueOf(m.get("bcinId")), "time", time(m.get("time")),
						"title", m.get("title"), "price", money(m.get("price")), "type", m.get("type")));
			}
			return StandInServer.ok("balance", money(balance(me)), "data", data);
		});
		s.route("/pxs/microlecture/isBuyCourse.htm", c -> {
			Map<String, Object> course = course(c.store, c.p("bcinId"));
			boolean bought = course != null && (number(course.get(PRICE)) <= 0 || paid(c.store, c.me().id, c.p("bcinId")));
			return StandInServer.ok("payStatus", bought ? "1" : "0");
		});
	}

	/** whether user userId has a paid order for the course or micro-lecture itemId */
	public static boolean paid(Store st, long userId, Object itemId) {
		for (Map<String, Object> o : st.table("orders")) {
			if (userId == (Long) o.get("userId") && itemOf(o).equals(String.valueOf(itemId)) && (Integer) o.get("status") == 1) {
				return true;
			}
		}
		return false;
	}

	/** For tests only: the order is paid as a payment outside the app (Alipay) would pay it. */
	public static void markPaid(Store st, Object orderId) {
		synchronized (st) {
			pay(st, order(st, orderId), false);
		}
	}

	/** For tests only: money put into the user's wallet from outside the app. */
	public static void credit(Store st, Object userId, double amount) {
		synchronized (st) {
			Store.User u = st.user(userId);
			u.more.put("balance", balance(u) + amount);
			record(st, u.id, 0L, "充值", amount, "1");
		}
	}

	/** the order paid (from the buyer's wallet or from outside); the seller's wallet gets the price */
	private static void pay(Store st, Map<String, Object> o, boolean fromWallet) {
		double price = (Double) o.get("price");
		Store.User buyer = st.user(o.get("userId"));
		Store.User seller = st.user(o.get("sellerId"));
		o.put("status", 1);
		o.put("paytime", System.currentTimeMillis());
		if (fromWallet) {
			buyer.more.put("balance", balance(buyer) - price);
			record(st, buyer.id, Long.parseLong(itemOf(o)), String.valueOf(o.get("name")), price, "0");
		}
		if (seller != null) {
			seller.more.put("balance", balance(seller) + price);
			record(st, seller.id, Long.parseLong(itemOf(o)), String.valueOf(o.get("name")), price, "1");
		}
	}

	private static void record(Store st, long userId, long itemId, String title, double price, String type) {
		st.table("money").add(StandInServer.map("id", st.nextId(), "userId", userId, "bcinId", itemId, "title", title,
				"price", price, "type", type, "time", System.currentTimeMillis()));
	}

	private static double balance(Store.User u) {
		Object b = u.more.get("balance");
		return b == null ? 0 : (Double) b;
	}

	/** sum of the paid orders on the seller's courses, in the month that starts at month (all time if null) */
	private static double sales(Store st, Store.User seller, Calendar month) {
		double sum = 0;
		long from = month == null ? Long.MIN_VALUE : month.getTimeInMillis();
		long to = Long.MAX_VALUE;
		if (month != null) {
			Calendar next = (Calendar) month.clone();
			next.add(Calendar.MONTH, 1);
			to = next.getTimeInMillis();
		}
		for (Map<String, Object> o : st.table("orders")) {
			if (seller.id == (Long) o.get("sellerId") && (Integer) o.get("status") == 1) {
				long t = (Long) o.get("paytime");
				if (t >= from && t < to) {
					sum += (Double) o.get("price");
				}
			}
		}
		return sum;
	}

	private static Calendar monthStart(Calendar c) {
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static Map<String, Object> order(Store st, Object id) {
		for (Map<String, Object> o : st.table("orders")) {
			if (String.valueOf(o.get("id")).equals(String.valueOf(id))) {
				return o;
			}
		}
		return null;
	}

	/** the course or micro-lecture id an order is for */
	private static String itemOf(Map<String, Object> o) {
		return String.valueOf((Long) o.get("bcinId") != 0 ? o.get("bcinId") : o.get("bmchId"));
	}

	static double number(Object o) {
		return o == null ? 0 : Double.parseDouble(String.valueOf(o));
	}

	static String money(Object amount) {
		return String.format("%.2f", number(amount));
	}

	/** helper C's seeded courses and micro-lectures (CourseModule) */
	static Map<String, Object> course(Store st, Object id) {
		return st.seedById("courses", id);
	}

	static Map<String, Object> micro(Store st, Object id) {
		return st.seedById("micros", id);
	}

	/** ms as the client's own time format (yyyy-MM-dd HH:mm:ss.SSS) */
	static String time(Object ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(((Number) ms).longValue());
	}
}
