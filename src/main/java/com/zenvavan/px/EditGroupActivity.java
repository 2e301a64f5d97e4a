/*
 * Lets the user edit a chat group. showActivity fetches the group from the server and starts this
 * screen with the group's data map, which init uses to fill in the name, intro and logo. The user
 * can pick and crop a new logo through ImageCrop; the result arrives in onActivityResult and is
 * kept in iconUrl. The user can also toggle the icon's state, which is held in isSelect.
 * Submitting validates the text fields, then posts them to the update endpoint with the saved
 * location, the optional logo file and the group id, and the screen closes on success.
 */
package com.zenvavan.px;

import static com.zenvavan.px.util.StringUtils.chagneToString;
import static com.zenvavan.px.util.StringUtils.isEmpty;
import static com.zenvavan.px.util.StringUtils.isNotBlank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.entity.IntentEntity;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ImageCrop;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.StringUtils;

import java.io.File;
import java.util.HashMap;

public class EditGroupActivity extends BaseActivity {
	private TextView title;
	private EditText name;
	private EditText content;
	private ImageView icon;
	private ImageCrop imageCrop;
	private PopupWinDialog pop;
	EditGroupActivity me = this;
	/**
	 * Group id read from the launching intent in init and sent back with every update request.
	 */
	private String id = "";
	/**
	 * Path of the cropped logo file. It stays empty until a crop completes, and while it is empty
	 * sumbit sends no logo parameter.
	 */
	private String iconUrl = "";
	private String latitude = "";
	private String longitude = "";
	/**
	 * Sent as the validate parameter; the click handler only ever sets it to "0" or "1".
	 */
	private String isSelect = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_group);
		init();
	}

	/**
	 * This is the entry point that init relies on, because init reads the "result" extra built
	 * here from the response's data map.
	 */
	public static void showActivity(final Activity context, final String id) {
		(new AsyncFormAction(context, R.id.title) {
			public boolean start() {
				setUrl("http://www.server.example/pxs/chat/groups/findGroupById.htm");
				addParam("groupId", id);
				return super.start();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				IntentEntity ie = new IntentEntity(
						(HashMap<String, Object>) result.get("data"));
				mBundle.putParcelable("result", ie);
				intent.putExtras(mBundle);
				intent.setClass(context, EditGroupActivity.class);
				context.startActivity(intent);
			}
		}).start();
	}

	public void init() {
		IntentEntity ie = getIntent().getParcelableExtra(
				"result");
		HashMap<String, Object> map = ie.getMap();
		id = chagneToString(map.get("groupId"));
		title = (TextView) findViewById(R.id.title);
		name = (EditText) findViewById(R.id.name);
		content = (EditText) findViewById(R.id.content);
		icon = (ImageView) findViewById(R.id.imageView);
		imageCrop = new ImageCrop(this, true);
		 title.setText("修改群组");
		// The saved value must hold at least one comma, split as longitude then latitude:
		// "116.4,39.9" gives longitude 116.4 and latitude 39.9. When nothing is saved, both stay
		// empty strings in the request.
		String location = PhoneDAO.getParamValue(me, "lon_loc");
		if (isNotBlank(location)) {
			String[] maps = location.split(",");
			longitude = maps[0];
			latitude = maps[1];
		}
		name.setText(chagneToString(map.get("name")));
		content.setText(chagneToString(map.get("intro")));
		ZenvavanContext.loadSDCardIcon(me, icon, (chagneToString(map.get("logo"))));
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.submit).setOnClickListener(clickListener);
		findViewById(R.id.menu_1).setOnClickListener(clickListener);
		findViewById(R.id.menu_2).setOnClickListener(clickListener);
		findViewById(R.id.menu_3).setOnClickListener(clickListener);
		icon.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.submit:
				sumbit();
				break;
			case R.id.menu_1:
				// The crop dialog is built on the first tap with an 80 by 80 crop size and reused
				// on later taps.
				if (pop == null) {
					imageCrop.setCropWidth(80);
					imageCrop.setCropHeight(80);
					pop = imageCrop.getAppleDialog();
					pop.setTitle("设置头像");
				}
				pop.show(v);
				break;
			case R.id.imageView:
				// Flips isSelect between "0" and "1" and swaps the icon background to match each
				// state.
				if (isSelect.equals("0")) {
					isSelect = "1";
					icon.setBackgroundResource(R.drawable.checkbox);
				}else if(isSelect.equals("1")){
					isSelect = "0";
					icon.setBackgroundResource(R.drawable.checkbox_select);
				}
				break;
			default:
				break;
			}

		}
	};

	public void sumbit() {
		final String nameText = chagneToString(name.getText());
		final String contentText = chagneToString(content.getText());
		if (StringUtils.isEmpty(nameText)) {
			MessageBox.alert(me, "群组名称不能为空");
		} else if (nameText.length() < 4 || nameText.length() > 20) {
			MessageBox.alert(me, "请输入4--20个字");
		} else if (contentText.length() > 70) {
			MessageBox.alert(me, "输入内容小于70个字");
		} else {
			(new AsyncFormAction(me, 0, new RequestModel(true)) {
				public boolean start() {
					setUrl("http://www.server.example/pxs/chat/groups/updateChatGroups.htm");
					addParam("name", nameText);
					addParam("intro", contentText);
					// A logo file is attached only after a crop has set iconUrl in
					// onActivityResult.
					if (!isEmpty(iconUrl)) {
						addParam("logo", new File(iconUrl));
					}
					addParam("groupId", id);
					addParam("longitude", longitude);
					addParam("latitude", latitude);
					addParam("validate", isSelect);
					return super.start();
				}

				@Override
				public void handle(HashMap<String, Object> result) {
					// Any success value other than the text "true" shows the server's info message
					// and keeps the screen open for another try.
					if (chagneToString(result.get("success")).equals("true")) {
						me.finish();
					} else {
						MessageBox.alert(me,
								chagneToString(result.get("info")));
					}
				}
			}).start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The logo changes only when imageCrop accepts the result and the request was the crop
		// step. Other results leave iconUrl unchanged.
		if (imageCrop.capituredImage(requestCode, resultCode, data)
				&& requestCode == ImageCrop.CROP_IMAGE) {
			ImageView headerIcon = (ImageView) findViewById(R.id.imageView);
			// Resets the view before the bitmap decoded from the cropped file is set.
			headerIcon.setImageURI(null);
			iconUrl = imageCrop.getImageCaptureUriCutted().getPath();
			headerIcon.setImageBitmap(ZenvavanContext.getHeadIcon(me, iconUrl));
		}
	}

}
