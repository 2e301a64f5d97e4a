/*
 * Lets the signed-in user edit their profile. showActivity fetches the current profile from the
 * server and opens this screen with it, and init fills the form from that map. submits validates
 * the input and posts it back, adding the cropped avatar file when one was chosen. Avatar and
 * residence choices come back through onActivityResult, which sets iconUrl and areaId for the next
 * submit. A successful save updates the local user record, deletes the cached avatar and returns
 * result code 123 to the caller.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.entity.IntentEntity;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.BitmapCache;
import com.zenvavan.px.util.ImageCrop;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditUserActivity extends BaseActivity {
    EditUserActivity me = this;

    // 个人信息 性别单选框
    private int isMan = 0;
    private ImageView man = null;
    private ImageView woman = null;
    // 设置头像
    private String iconUrl = null;
    private ImageCrop imageCrop;

    // 修改个人信息 控件
    private TextView name; // 昵称
    private TextView content;// 个性签名
    private TextView address;// 居住地
    private ImageView icon;// 头像
    /**
     * Holds the parent entry picked in an earlier city round, so its name can prefix the final
     * address text.
     */
    private String[] _city;
    /**
     * Null until a leaf area is picked; submits then falls back to the areaId from the loaded
     * profile.
     */
    private String areaId; // 选中的居住地
    private TextView birthday; // 生日
    private PopupWinDialog pop;

    /**
     * Replaced in init by the profile map from the intent and read again at submit time for the
     * area fallback.
     */
    private HashMap<String, Object> map = new HashMap<String, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.perfect_user);
        init();
    }

    /**
     * The profile request runs asynchronously, and this screen opens only when handle receives the
     * result.
     */
    public static void showActivity(final Activity context, int resId) {
        new AsyncFormAction(context, resId) {
            @Override
            public boolean start() {
                setUrl("http://www.px-platform.example/pxs/base/regiest/findPerfectUser.htm");
                return super.start();
            }

            @Override
            public void handle(HashMap<String, Object> result) {
                Intent intent = new Intent();
                Bundle mBundle = new Bundle();
                // The "data" entry is wrapped in an IntentEntity so the map can travel as a
                // Parcelable extra.
                IntentEntity ie = new IntentEntity((HashMap<String, Object>) (result
                        .get("data")));
                mBundle.putParcelable("result", ie);
                intent.putExtras(mBundle);
                intent.setClass(context, EditUserActivity.class);
                // Request code 123 pairs with setResult(123) after a successful save.
                context.startActivityForResult(intent, 123);
            }
        }.start();
    }

    // 初始化完善个人信息页面
    public void init() {
        // Expects the "result" extra placed by showActivity; the form is built entirely from this
        // map.
        IntentEntity ie = getIntent().getParcelableExtra("result");
        map = ie.getMap();

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText("修改用户资料");

        findViewById(R.id.menu_5).setVisibility(View.GONE);

        man = (ImageView) findViewById(R.id.man);
        woman = (ImageView) findViewById(R.id.woman);
        imageCrop = new ImageCrop(this, true);
        name = (TextView) findViewById(R.id.name);
        content = (TextView) findViewById(R.id.content);
        birthday = (TextView) findViewById(R.id.birthday);
        address = (TextView) findViewById(R.id.address);
        icon = (ImageView) findViewById(R.id.icon);

        findViewById(R.id.cancel).setOnClickListener(clicklistener);
        findViewById(R.id.submit).setOnClickListener(clicklistener);
        findViewById(R.id.layout).setOnClickListener(clicklistener);
        man.setOnClickListener(clicklistener);
        woman.setOnClickListener(clicklistener);
        findViewById(R.id.address).setOnClickListener(clicklistener);
        name.setText(StringUtils.chagneToString(map.get("nickname")));
        // Any sex value other than "0" selects the female button.
        if (StringUtils.chagneToString(map.get("sex")).equals("0")) {
            man.setBackgroundResource(R.drawable.radio_select);
            woman.setBackgroundResource(R.drawable.radio);
            isMan = 0;
        } else {
            man.setBackgroundResource(R.drawable.radio);
            woman.setBackgroundResource(R.drawable.radio_select);
            isMan = 1;
        }
        String bir = (String) map.get("birthday");
        if (StringUtils.isNotBlank(bir)) {
            birthday.setText(bir);
        }
        String sig = (String) map.get("signature");
        if (StringUtils.isNotBlank(sig)) {
            content.setText(sig);
        }
        String area = (String) map.get("areaId");
        if (StringUtils.isNotBlank(area)) {
            // The stored value is an area id, so its display name is looked up locally through
            // PhoneDAO.
            address.setText(PhoneDAO.findAreaNameById(me, area));
        }

        // The avatar URL is derived from the user id, so "id" must parse as a long here.
        ZenvavanContext.loadUserIcon(
                me,
                PXUtils.getHeaderUrl(Long.valueOf(StringUtils.chagneToString(map
                        .get("id")))), icon, 0);
        // Must run after birthday is bound, because it attaches the date picker to that view.
        initDateBtn();
    }

    /**
     * 选择要修改的内容
     */
    private OnClickListener clicklistener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel: // 取消按钮
                    me.finish();
                    break;
                case R.id.submit:
                    submits();
                    break;
                case R.id.man: // 性别 男
                    isMan = 0;
                    man.setBackgroundResource(R.drawable.radio_select);
                    woman.setBackgroundResource(R.drawable.radio);
                    break;
                case R.id.woman:// 性别 女
                    isMan = 1;
                    woman.setBackgroundResource(R.drawable.radio_select);
                    man.setBackgroundResource(R.drawable.radio);
                    break;
                case R.id.layout: // 设置头像
                    // The crop dialog is built on the first tap and reused afterwards, so the 80
                    // by 80 crop size is set only once.
                    if (pop == null) {
                        imageCrop.setCropWidth(80);
                        imageCrop.setCropHeight(80);
                        pop = imageCrop.getAppleDialog();
                        pop.setTitle("设置头像");
                    }
                    pop.show(v);
                    break;
                case R.id.address: // 设置居住地
                    // The first selection round asks getAreas with no parent id; any deeper rounds
                    // are started from onActivityResult.
                    ArrayList<String[]> data = PhoneDAO.getAreas(me, null);
                    Intent intent = new Intent();
                    intent.setClass(me, CityActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("citys", data);
                    intent.putExtra("citys", bundle);
                    me.startActivityForResult(intent, RequestCode.CITY_SELECT_CODE);
                    break;
            }
        }
    };

    private void initDateBtn() {
        Calendar c = Calendar.getInstance();
        int _year = c.get(Calendar.YEAR);
        int _month = c.get(Calendar.MONTH);
        int _day = c.get(Calendar.DAY_OF_MONTH);

        // The picker always opens at today's date, not at the stored birthday.
        final DatePickerDialog dpd = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, hence the +1, and no zero padding is
                        // added: 5 March 1990 becomes "1990-3-5".
                        birthday.setText(new StringBuilder().append(year)
                                .append("-").append(monthOfYear + 1)
                                .append("-").append(dayOfMonth).toString());

                    }
                }, _year, _month, _day);

        birthday.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dpd.show();

            }
        });

    }

    /**
     * Checks run in order, and the first failing one shows an alert and stops; the request is sent
     * only when all pass.
     */
    public void submits() {
        final String nickName = StringUtils.chagneToString(name.getText());
        if (StringUtils.isEmpty(nickName)) {
            MessageBox.alert(me, "请输入昵称");

        } else {
            // With matches() the whole nickname must be digits, so "123" is rejected while "a123"
            // passes.
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher isNum = pattern.matcher(nickName);
            if (isNum.matches()) {
                MessageBox.alert(me, "昵称不能只包含数字");

            } else if (nickName.contains("@")) {
                MessageBox.alert(me, "昵称不能包含数字@字符");

            } else if (StringUtils.chagneToString(content.getText()).length() > 70) {
                MessageBox.alert(me, "签名不能超过70个字");
            } else {

                new AsyncFormAction(me, 0, new RequestModel(true)) {
                    @Override
                    public boolean start() {
                        setUrl("http://www.px-platform.example/pxs/base/regiest/editPerfactUser.htm");
                        if (iconUrl != null) {
                            addParam("icon", new File(iconUrl));
                        }
                        addParam("nickname", nickName);
                        addParam("birthday",
                                StringUtils.chagneToString(birthday.getText()));
                        // Concatenation turns isMan into the string "0" or "1".
                        addParam("sex", isMan + "");
                        // Without a new pick, the profile's original area id is resent so the
                        // field is not cleared.
                        if (areaId == null) {
                            addParam("areaId",
                                    StringUtils.chagneToString(map.get("areaId")));
                        } else {
                            addParam("areaId", areaId);
                        }
                        addParam("signature",
                                StringUtils.chagneToString(content.getText()));
                        return super.start();
                    }

                    @Override
                    public void handle(HashMap<String, Object> result) {
                        // 更新本地数据库
                        HashMap<String, String> user = UserDao
                                .getCurrentUser(me);
                        // Deleting the cached avatar file and its BitmapCache entry makes the next
                        // load fetch the new image; any failure here is ignored so the save still
                        // completes.
                        try {
                            // 删除旧头像缓存
                            File imgFile = new File(
                                    ZenvavanContext.getImgCacheDir(), PXUtils
                                            .getUid(me) + ".jpg" + "img");
                            imgFile.delete();
                            BitmapCache.getInstance().clearCache(
                                    imgFile.getAbsolutePath());
                        } catch (Exception e) {

                        }

                        // Only the nickname is new; password, icon and id are copied from the
                        // stored record.
                        String[] params = new String[] { nickName,
                                user.get("user_psd"), user.get("user_icon"),
                                user.get("user_id") };
                        UserDao.updateUser(me, params);
                        // Lets the caller, which started this screen with request code 123, see
                        // that the profile changed.
                        me.setResult(123);
                        me.finish();
                    }
                }.start();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only successful results are handled; a cancelled crop or city pick leaves the current
        // state as it was.
        if (resultCode == RESULT_OK) {
            // imageCrop handles its own request codes, and only its final CROP_IMAGE step yields
            // the cropped file path.
            if (imageCrop.capituredImage(requestCode, resultCode, data)) {
                if (requestCode == ImageCrop.CROP_IMAGE) {
                    ImageView headerIcon = (ImageView) findViewById(R.id.icon);
                    // Clears the earlier image before the cropped bitmap is shown.
                    headerIcon.setImageURI(null);
                    // Keeping this path is what makes submits attach the new avatar file.
                    iconUrl = imageCrop.getImageCaptureUriCutted().getPath();
                    headerIcon
                            .setImageBitmap(ZenvavanContext.getHeadIcon(me, iconUrl));

                }
            }
            if (requestCode == RequestCode.CITY_SELECT_CODE) {
                // The returned array holds the name at index 0, the id at index 1 and, at index 2,
                // whether the entry has children.
                String[] city = data.getStringArrayExtra("city");
                // Boolean.valueOf is true only for the text "true", ignoring case. In that case
                // the entry is remembered and the picker reopens with its children.
                if (Boolean.valueOf(city[2])) {
                    _city = city;
                    ArrayList<String[]> data1 = PhoneDAO.getAreas(this,
                            _city[1]);
                    final Intent intent = new Intent();
                    intent.setClass(this, CityActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("citys", data1);
                    intent.putExtra("citys", bundle);
                    startActivityForResult(intent, RequestCode.CITY_SELECT_CODE);
                } else {
                    // A leaf entry ends the selection, and its id becomes the areaId sent on
                    // submit.
                    areaId = city[1];
                    // Only the latest parent is kept. With parent "A" and leaf "B" (id 7), the
                    // text is "A-B" and the tag is "A-B,7"; with no parent round, just "B".
                    String parent = _city == null ? "" : _city[0] + "-";
                    address.setText(parent + city[0]);
                    address.setTag(parent + city[0] + "," + city[1]);
                }
            }
        }
    }

}
