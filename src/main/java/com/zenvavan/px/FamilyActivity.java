/*
 * Lists the user's family members in a pull-to-refresh list and lets the user add or delete them.
 * The submit button opens a two-choice dialog. One choice fetches an invitation text and hands it
 * to the phone's SMS. The other starts a QR scan, whose result returns through onActivityResult to
 * twoCode. Loading runs through reflash, which posts a page size of 50, a direction and a boundary
 * createtime, merges the reply into list with ListHelper.fillData and updates the title count;
 * onRefreshComplete then gives list to the adapter and scrolls to oldPostion. After an add, a
 * delete or a return from any non-scan activity, list is cleared and refresData makes onMore load
 * from a null time.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.ui.FamilyAdapter;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 家人列表
 * 
 * 
 */
public class FamilyActivity extends BaseActivity {
	FamilyActivity me = this;
	private PullToRefreshListView listView;
	FamilyAdapter famAdapt = null;
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private TextView title;
	/**
	 * Set whenever list has just been cleared; the next onMore then requests with a null time and
	 * resets the flag.
	 */
	private boolean refresData = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.family);
		this.init();
		this.initLongClick();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, FamilyActivity.class);
		// The caller gets its result under HOME_STATISTACS; the cancel button ends the activity
		// with RESULT_OK.
		context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
	}

	public void init() {
		listView = ((PullToRefreshListView) findViewById(R.id.listView));
		title = (TextView) findViewById(R.id.title);
		this.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PopupWinDialog pop = new PopupWinDialog(me, "请选择");
				pop.addItems(new String[] { "从通讯录中添加", "通过二维码扫描" });
				pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
					@Override
					public void onClick(int index, View v) {
						switch (index) {
						case 0:
							new AsyncFormAction(me) {
								public boolean start() {
									this.setUrl("http://www.training.example/pxs/base/base/getSms.htm");
									this.addParam("type", "4");
									this.addParam("groupId", "0");
									return super.start();
								}

								public void handle(HashMap<String, Object> result) {
									// On success the reply's data map carries a content string for
									// PhoneUtils.sms; any other success value shows the server's
									// info message instead.
									if (StringUtils.chagneToString(result.get("success")).equals("true")) {
										HashMap<String, Object> map = (HashMap<String, Object>) result.get("data");
										PhoneUtils.sms(me, StringUtils.chagneToString(map.get("content")));
									} else {
										MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
									}
								}

							}.start();
							break;
						case 1:
							// The scan result returns through onActivityResult with SCAN_2D_CODE
							// and is handled by twoCode.
							Scan2DCodeActivity.startForResult(me, RequestCode.SCAN_2D_CODE, Scan2DCodeActivity.SCAN_TREE);
							break;
						}
						// The dialog closes after either choice.
						pop.dismiss();
					}
				});
				pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item, null));
			}
		});
		this.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				me.setResult(Activity.RESULT_OK, intent);
				me.finish();
			}
		});
		// The adapter is built once; onRefreshComplete only swaps its data afterwards.
		famAdapt = new FamilyAdapter(me, listView, list);
		listView.setAdapter(famAdapt);
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the list's header views, so one header and position 3 give row
				// index 2 in list.
				int p = position - listView.getHeaderViewsCount();
				HashMap<String, Object> data = list.get(p);
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus.add(new MenuItem<Object>(1, "删除", R.drawable.mainmenu_del));
				// The single menu entry has id 1, which is the only id the selection handler acts
				// on.
				longClickPopMenu.setData(longClickMenus);
				// Index and row are stored on the menu so the selection handler can read the row
				// back through getMap.
				longClickPopMenu.setIndex(p);
				longClickPopMenu.setMap(data);
				longClickPopMenu.showAtLocation(view);
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int p = position - listView.getHeaderViewsCount();
				HomeOtherActivity.show(me, StringUtils.chagneToString(list.get(p).get("id")), view.getId());
			}
		});
		// The first load goes through onMore with an empty list, so it sends a null time.
		this.listView.onSlideUp();
	}

	/**
	 * Built in initLongClick, which onCreate calls after init, before any long click can reach it.
	 */
	private PopMenuView<Object> longClickPopMenu = null;

	private void initLongClick() {
		longClickPopMenu = new PopMenuView<Object>(me);
		longClickPopMenu.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {
			@Override
			public void onItemSelected(View v, int p, MenuItem<Object> result) {
				final HashMap<String, Object> item = longClickPopMenu.getMap();
				switch (result.getId()) {
				case 1:
					new AsyncFormAction(me) {

						public boolean start() {
							this.setUrl("http://www.training.example/pxs/base/base/deleteFamily.htm");
							this.addParam("familyId", StringUtils.chagneToString(item.get("id")));
							return super.start();
						}

						public void handle(HashMap<String, Object> map) {
							MessageBox.alert(me, StringUtils.chagneToString(map.get("info")));
							// After a delete the whole list is reloaded from the start instead of
							// the single row being removed.
							list.clear();
							refresData = true;
							onMore(1);
						}

					}.start();
					break;
				}
			}
		});
	}

	// ==========================
	// 刷新
	// ==========================
	public void onMore(int slide) {
		// A forced reload ignores the loaded rows and sends no boundary time.
		if (refresData) {
			reflash(slide, null);
			refresData = false;
		} else {
			if (list.isEmpty()) {
				reflash(slide, null);
			} else {
				// createtime is read as epoch milliseconds and formatted with PXUtils.df; a value
				// that is not a Long fails the cast, and a null one fails on unboxing.
				Date time = new Date((Long) list.get(list.size() - 1).get("createtime"));
				reflash(slide, PXUtils.df.format(time));
			}
		}
	}

	/**
	 * 下滑
	 * 
	 * @param slide
	 */
	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			reflash(slide, null);
		} else {
			Date time = new Date((Long) list.get(0).get("createtime"));
			reflash(slide, PXUtils.df.format(time));
		}

	}

	int oldPostion = 0;

	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {
			public boolean start() {
				this.setUrl("http://www.training.example/pxs/base/base/findFamilyList.htm");
				this.addParam("results", "50");
				this.addParam("time", time);
				this.addParam("direction", slide + "");
				// When super.start() reports false, the refresh is closed at once at the current
				// first visible row; start always returns true.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result.get("data");
				// The title shows the server's familyCount, not the number of loaded rows.
				title.setText("家人(" + StringUtils.chagneToString(result.get("familyCount")) + ")");
				// A pull-down offsets the first visible row by the size of list before the merge.
				if (slide == 2) {
					oldPostion = listView.getFirstVisiblePosition() + list.size();
				} else {
					int oldSize = me.list.size();
					int newSize = list.size();
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// The merge is keyed on createtime and capped at 50 rows in the given direction.
				me.list = ListHelper.fillData(me.list, datas, "createtime", 50, slide);
				me.onRefreshComplete(slide);
			}

			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			protected void error(HashMap<String, Object> result) {
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

		}.start();
	}

	private void onRefreshComplete(int state) {
		// fillData may return a different list object, so the adapter is handed the current one
		// before it is notified.
		famAdapt.setData(list);
		famAdapt.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);
	}

	/**
	 * 二维码扫描处理
	 * @param data
	 */
	public void twoCode(final Intent data) {
		// A scan that returns no intent is ignored.
		if (data != null) {
			String encoded = data.getStringExtra("resultValue");
			String decoded = "";
			HashMap<String, Object> map = null;
			try { // an ordinary code (not the base64 JSON of a profile card) or no value: no name or id, so invalid below
				decoded = new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT));
				map = JsonHelper.getObject(decoded, HashMap.class);
			} catch (RuntimeException e) {
			}
			// name and id must both be non-blank; otherwise the code is reported invalid.
			if (decoded != null) {
				String name = map == null ? null : (String) map.get("nickname");
				final String id = map == null ? null : (String) map.get("userId");
				if (StringUtils.isBlank(name) || StringUtils.isBlank(id)) {
					MessageBox.alert(me, "无效的二维码");
				} else {
					// The confirmed invitation sends the scanned userId as familyId, then clears
					// and reloads the list like a delete does.
					String tsContent = "您是否要邀请[" + name + "]成为您的家人";
					Dialog alertDialog = new AlertDialog.Builder(me).setTitle("提示").setMessage(tsContent).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncFormAction(me) {
								public boolean start() {
									this.setUrl("http://www.training.example/pxs/base/base/addFamily.htm");
									this.addParam("familyId", id);
									return super.start();
								}

								public void handle(HashMap<String, Object> result) {
									MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
									list.clear();
									refresData = true;
									onMore(1);
								}
							}.start();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						// Cancelling only closes the dialog.
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
					alertDialog.show();
				}
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other returning request clears the list and reloads it from the start.
		if (requestCode == RequestCode.SCAN_2D_CODE) {
			twoCode(data);
		} else {
			list.clear();
			refresData = true;
			onMore(1);
		}
	}
}
