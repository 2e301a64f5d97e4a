/*
 * Screen that lists the user's friends, fetched page by page from the server into a
 * pull-to-refresh list, and lets the user invite, add, delete and open friends. Loading goes
 * through onRefresh or onMore, which take a createtime anchor from the first or last entry.
 * reflash then sends that anchor and merges the returned page into list, and onRefreshComplete
 * rebinds the adapter and restores the oldPostion scroll row. Adding a friend from a scanned code,
 * deleting one from the long-press menu and returning from any other started screen all share one
 * reset: clear list, set refresData, call onMore(1). Invitations fetch a server message and send
 * it by SMS or a share service picked from a popup.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncAction;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.ui.FriendsAdapter;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.QQLoginHelper;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.WxUtil;
import com.zenvavan.px.widget.PullToRefreshListView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FriendsActivity extends BaseActivity {
    private TextView title;
    /**
     * Alias of this, so the many anonymous listeners and async actions below can reach the
     * activity without writing FriendsActivity.this.
     */
    FriendsActivity me = this;
    private PullToRefreshListView listView;

    FriendsAdapter friendAdapt = null;
    /**
     * Backing rows for the adapter, each a map holding at least "id" and a Long "createtime".
     * reflash replaces this reference with the merged result, so anything holding the old list
     * must be handed the new one, as onRefreshComplete does.
     */
    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

    /**
     * When true, the next onMore call fetches with no time anchor even if entries exist, and then
     * clears the flag. Every reset path sets it right after list.clear().
     */
    private boolean refresData = false;
    private PopMenuView<Object> longClickPopMenu = null;

    /**
     * Row index that onRefreshComplete scrolls to after each load attempt. It is set on success,
     * failure, error and when the request cannot start.
     */
    private int oldPostion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friends);
        init();
        // Must run in onCreate, before any long press can happen, because the long-click listener
        // set up in init calls methods on longClickPopMenu without a null check.
        initLongClick();
    }

    public static void showActivity(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, FriendsActivity.class);
        // Started for a result, so the opener gets RESULT_OK when the cancel button finishes this
        // screen.
        context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
    }

    public void init() {
        title = (TextView) findViewById(R.id.title);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                me.setResult(RESULT_OK, intent);
                me.finish();
            }
        });
        findViewById(R.id.textView).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Options 0 to 2 all go to sendInvite with the option index as the invite type.
                // Option 3 opens the scanner, whose answer comes back through onActivityResult as
                // SCAN_2D_CODE and is handled by twoCode.
                final PopupWinDialog pop = new PopupWinDialog(me, "请选择");
                pop.addItems(new String[] { "QQ好友中添加", "微信好友中添加", "从通讯录中添加",
                        "通过二维码扫描" });
                pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
                    public void onClick(int i, View v) {
                        switch (i) {
                        case 0:
                            sendInvite(i);
                            break;
                        case 1:
                            sendInvite(i);
                            break;
                        case 2:
                            sendInvite(i);
                            break;
                        case 3:
                            Scan2DCodeActivity.startForResult(me,
                                    RequestCode.SCAN_2D_CODE,
                                    Scan2DCodeActivity.SCAN_TREE);
                            break;
                        }
                        // Dismissed after every choice, including the scanner one, so the popup is
                        // gone when the scanner screen returns.
                        pop.dismiss();
                    }
                });
                pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item,
                        null));
            }
        });

        findViewById(R.id.textView1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BeginGroupChatActivity.showActivity(me, "0");
            }
        });
        // The adapter receives the list object current at this point. After reflash swaps in a new
        // list, onRefreshComplete passes the new one through setData.
        friendAdapt = new FriendsAdapter(me.getApplicationContext(), list);

        friendAdapt.setOnLoadImgListener(new OnLoadImgListener() {
            public void onLoadImg(ImageView view, String url, int position,
                    Object... params) {
                // The list view and row position are passed along with the image view, so the icon
                // loader can match the image to the row that asked for it.
                ZenvavanContext.loadIcon(me, listView, view, url, position);
            }
        });
        friendAdapt
                .setOnItemSubjectClickListener(new OnItemSubjectClickListener() {

                    public void onClick(View v, int position, int index,
                            Object... obj) {
                        // Subject index 0 opens the remark editor and 1 opens a chat. In both
                        // cases obj[0] must be the friend's id as a String, or the cast fails.
                        switch (index) {
                        case 0:
                            EditRemarkActivity.showActivity(me,
                                    (String) obj[0], "1");
                            break;
                        case 1:
                            ChatActivity.showByUid(me, R.id.listView,
                                    (String) obj[0]);
                            break;
                        }
                    }
                });
        listView.setAdapter(friendAdapt);
        listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
            public void onSlide(int direction) {
                // direction 2 loads newer entries, anything else loads older ones
                if (direction == 2) {
                    me.onRefresh(direction);
                } else {
                    me.onMore(direction);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                // Adapter positions include the pull-to-refresh header rows, so they are
                // subtracted to index list. For example, with one header, tapping adapter position
                // 3 selects list.get(2).
                int p = arg2 - listView.getHeaderViewsCount();
                HashMap<String, Object> data = list.get(p);
                ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
                longClickMenus.add(new MenuItem<Object>(1, "删除",
                        R.drawable.mainmenu_del));
                // The menu holds a single entry with id 1. The row index and row map are stored on
                // the menu, and the selection listener in initLongClick reads the row back from
                // there.
                longClickPopMenu.setData(longClickMenus);
                longClickPopMenu.setIndex(p);
                longClickPopMenu.setMap(data);
                longClickPopMenu.showAtLocation(arg1);
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                int p = position - listView.getHeaderViewsCount();
                // The friend's "id" is converted to a String and passed with the tapped view's id
                // to open that user's page.
                HomeOtherActivity.show(me, StringUtils.chagneToString(list.get(p)
                        .get("id")), arg1.getId());
            }
        });
        // Called after the adapter and slide listener are attached, so whatever this triggers
        // finds them ready.
        listView.onSlideUp();
    }

    /**
     * Share controller created once per activity and reused for each QQ invite. Its content, site
     * and image are reset before every post.
     */
    final UMSocialService mController = UMServiceFactory.getUMSocialService(
            "com.umeng.share", RequestType.SOCIAL);

    /**
     * The request is the same for every type; type only chooses how the returned text is sent (2
     * SMS, 0 QQ share, 1 WxUtil). Any other value fetches the text but sends nothing.
     */
    public void sendInvite(final int type) {
        new AsyncFormAction(me) {
            public boolean start() {
                setUrl("http://www.app-server.example/pxs/base/base/getSms.htm");
                addParam("type", "1");
                addParam("groupId", "0");
                return super.start();
            }

            public void handle(HashMap<String, Object> result) {
                // Only the literal "true" counts as success. Anything else, including a missing
                // value, shows the server's info text.
                if (StringUtils.chagneToString(result.get("success")).equals("true")) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> map = (HashMap<String, Object>) result
                            .get("data");
                    // the text before the marker is the message, the part after it is the link
                    String[] text = StringUtils.chagneToString(map.get("content"))
                            .split("接受邀请:");
                    // Worked example: content "A接受邀请:B" splits into text[0] "A" and text[1] "B",
                    // so the shared message is "A接受邀请" (the colon is dropped) and B is used as the
                    // web site. Cases 0 and 1 read text[1], so the content must contain the
                    // marker.
                    String content = text[0] + "接受邀请";
                    switch (type) {
                    // SMS sends the whole unsplit content, keeping the marker and the link in one
                    // message.
                    case 2:
                        PhoneUtils.sms(me,
                                StringUtils.chagneToString(map.get("content")));
                        break;
                    case 0:
                        // If the user is not logged in, the login screen opens and nothing is
                        // shared. The user must pick the option again after logging in.
                        if (ZenvavanContext.loginState != ZenvavanContext.LOGIN_IN) {
                            LoginActivity.showActivity(me);
                            break;
                        }

                        // Registers the QQ platform with the app id and the link part of the
                        // message before the share content is set and posted.
                        mController.getConfig().supportQQPlatform(me, false,
                                QQLoginHelper.mAppid, text[1]);
                        mController.setShareContent(content);
                        mController.setAppWebSite(text[1]);
                        mController.setShareMedia(new UMImage(me,
                                R.drawable.appicon));
                        mController.postShare(me, SHARE_MEDIA.QQ,
                                new SocializeListeners.SnsPostListener() {

                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onComplete(SHARE_MEDIA arg0,
                                            int arg1, SocializeEntity arg2) {
                                    }

                                });

                        break;
                    case 1:
                        if (ZenvavanContext.loginState != ZenvavanContext.LOGIN_IN) {
                            LoginActivity.showActivity(me);
                            break;
                        }

                        // No thumbnail bitmap is supplied to the share.
                        Bitmap thumb = null;
                        WxUtil wx = new WxUtil();
                        wx.shareByWXToSpace(me, text[1], content, "", thumb,
                                1);
                        break;
                    }
                } else {
                    MessageBox.alert(me,
                            StringUtils.chagneToString(result.get("info")));
                }
            }
        }.start();
    }

    private void initLongClick() {
        // The menu is created once and reused for every long press. The row it acts on is whatever
        // setMap stored at the most recent press.
        longClickPopMenu = new PopMenuView<Object>(me);
        longClickPopMenu
                .setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {
                    public void onItemSelected(View v, int p,
                            final MenuItem<Object> result) {
                        final HashMap<String, Object> item = longClickPopMenu
                                .getMap();
                        // Only menu id 1 (delete) exists. Its request sends the stored row's "id"
                        // as friendId.
                        switch (result.getId()) {
                        case 1:
                            new AsyncFormAction(me) {
                                public boolean start() {
                                    setUrl("http://www.app-server.example/pxs/base/base/deleteFriend.htm");
                                    addParam("friendId", StringUtils
                                            .chagneToString(item.get("id")));

                                    return super.start();
                                }

                                public void handle(HashMap<String, Object> map) {
                                    MessageBox.alert(me, StringUtils
                                            .chagneToString(map.get("info")));
                                    // After the server answers, the alert shows its info text and
                                    // the whole list is reloaded from the start rather than
                                    // removing one row locally.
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

    public void onMore(int slide) {
        // A reset load ignores any remaining entries and requests with a null time. The flag is
        // cleared right after the request is started, so only one load is affected.
        if (refresData) {
            reflash(slide, null);
            refresData = false;
        } else {
            if (list.isEmpty()) {
                reflash(slide, null);
            } else {
                // The anchor for older entries is the last row's createtime, a Long in
                // milliseconds, formatted with PXUtils.df. A missing or non-Long value fails this
                // cast.
                Date time = new Date((Long) list.get(list.size() - 1).get(
                        "createtime"));
                reflash(slide, PXUtils.df.format(time));
            }
        }
    }

    public void onRefresh(int slide) {
        if (list.isEmpty()) {
            reflash(slide, null);
        } else {
            // Newer entries are anchored on the first row's createtime. An empty list sends no
            // anchor at all.
            Date time = new Date((Long) list.get(0).get("createtime"));
            reflash(slide, PXUtils.df.format(time));
        }
    }

    /**
     * Asks for up to 10 rows relative to time in the given direction. The response is merged into
     * list in handle, and doUI updates the title and closes the pull indicator.
     */
    private void reflash(final int slide, final String time) {
        new AsyncAction(me) {
            public boolean start() {
                setUrl("http://www.app-server.example/pxs/base/base/findFriendList.htm");
                addParam("results", "10");
                addParam("time", time);
                addParam("direction", slide + "");
                // When the request does not start, no response handler runs, so the current scroll
                // row is kept and the indicator is closed here. start still returns true.
                if (!super.start()) {
                    oldPostion = listView.getFirstVisiblePosition();
                    me.onRefreshComplete(slide);
                }
                return true;
            }

            @SuppressWarnings("unchecked")
            public void handle(HashMap<String, Object> result) {
                ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) (result
                        .get("data"));
                // For newer entries, the scroll target moves down by the current row count so the
                // same rows stay on screen. For example, first visible row 3 with 10 rows gives
                // 13.
                if (slide == 2) {
                    oldPostion = listView.getFirstVisiblePosition()
                            + list.size();
                } else {
                    int oldSize = me.list.size();
                    int newSize = list.size();
                    if (oldSize + newSize <= 30) {
                        oldPostion = oldSize;
                    } else {
                        oldPostion = 30 - newSize;
                    }
                }
                // ListHelper merges the new page into the existing rows, keyed on "createtime"
                // with a limit of 30 and the slide direction, and the result becomes the new list.
                me.list = ListHelper.fillData(me.list, datas, "createtime",
                        30, slide);
            }

            @SuppressWarnings("unchecked")
            public void doUI(HashMap<String, Object> result) {
                HashMap<String, Object> data = (HashMap<String, Object>) result
                        .get("data");
                // The title shows the server's friendCount, not the number of loaded rows.
                FriendsActivity.this.title.setText("好友("
                        + StringUtils.chagneToString(data.get("friendCount")) + ")");
                me.onRefreshComplete(slide);
            }

            protected void failure(HashMap<String, Object> result) {
                super.failure(result);
                // Failure and error both keep the current first visible row and still close the
                // pull indicator, so the list never stays in its refreshing state.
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
        // The adapter is given the current list reference first, because reflash may have replaced
        // it, and is then told to redraw.
        friendAdapt.setData(list);
        friendAdapt.notifyDataSetChanged();
        listView.onRefreshComplete();
        listView.setSelection(oldPostion);
    }

    /**
     * Handles the scanner result. An accepted code must decode to a map with a non-blank
     * "nickname" and "userId", and the user must confirm before the add request is sent. A null
     * intent does nothing.
     */
    public void twoCode(Intent data) {
        if (data != null) {
            final String encoded = data.getStringExtra("resultValue");
            HashMap<String, Object> map = null;
            try { // an ordinary code (not the base64 JSON of a profile card) or no value: no name or id, so invalid below
                String decoded = new String(Base64.decode(encoded.getBytes(),
                        Base64.DEFAULT));
                map = JsonHelper.getObject(decoded,
                        HashMap.class);
            } catch (RuntimeException e) {
            }
            String name = map == null ? null : (String) map.get("nickname");
            // userId may arrive as a number or a string, so it is read as an Object and turned
            // into text with toString.
            Object obj = map == null ? null : map.get("userId");
            String uid = null;
            if (obj != null) {
                uid = obj.toString();
            }
            final String id = uid;
            if (StringUtils.isBlank(name) || StringUtils.isBlank(id)) {
                MessageBox.alert(me, "无效的二维码");
            } else {
                // The confirmation names the person, and only the positive button sends addFriend.
                // The negative button just closes the dialog.
                final String tsContent = "您是否要邀请[" + name + "]" + "成为您的好友";
                AlertDialog alertDialog = new AlertDialog.Builder(me)
                        .setTitle("提示")
                        .setMessage(tsContent)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        new AsyncFormAction(me) {
                                            public boolean start() {
                                                setUrl("http://www.app-server.example/pxs/base/base/addFriend.htm");
                                                addParam("friendId", id);
                                                return super.start();
                                            }

                                            public void handle(
                                                    HashMap<String, Object> result) {
                                                MessageBox
                                                        .alert(me,
                                                                StringUtils.chagneToString(result
                                                                        .get("info")));
                                                // Whatever the server answers, its info is shown and
                                                // the list is reloaded from the start so a newly
                                                // added friend appears.
                                                list.clear();
                                                refresData = true;
                                                onMore(1);
                                            }
                                        }.start();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                }).create();
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scanner result is inspected. Any other request code, such as a return from
        // chat, remark editing or login, triggers a full reload regardless of resultCode.
        if (requestCode == RequestCode.SCAN_2D_CODE) {
            twoCode(data);
        } else {
            list.clear();
            refresData = true;
            onMore(1);
        }
    }
}
