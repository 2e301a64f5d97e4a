/*
 * Lists the phone's contact numbers, filters them as the user types in the search box, and on a
 * tap fetches an invitation text from the server and opens the SMS composer addressed to the
 * tapped number. init reads every phone row once into contacts, while list is the filtered subset
 * that the adapter shows. list is rebuilt from contacts on each text change. The tap handler
 * indexes list, so positions match the rows on screen.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 从通讯录添加: 给联系人发送邀请短信
 */
public class AddByBookActivity extends BaseActivity {

	AddByBookActivity me = this;
	/**
	 * Full copy of every phone row, loaded once in init, with "name" and "phone" keys in each map.
	 * A contact with several numbers gives one entry per number, because the query walks phone
	 * rows rather than contacts.
	 */
	private ArrayList<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();
	/**
	 * Subset currently shown. The adapter holds this exact instance, so filtering must clear and
	 * refill it in place rather than assign a new list.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_from_book);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, AddByBookActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		// Rows come back sorted by display name. A null cursor skips loading and leaves both lists
		// empty.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, String> contact = new HashMap<String, String>();
				contact.put("name", StringUtils.chagneToString(cursor.getString(0)));
				contact.put("phone", StringUtils.chagneToString(cursor.getString(1)));
				contacts.add(contact);
			}
			cursor.close();
		}
		list.addAll(contacts);
		adapter = new SimpleAdapter(me, list, R.layout.add_from_book_item,
				new String[] { "name", "phone" }, new int[] { R.id.name, R.id.phone });
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				invite(list.get(position).get("phone"));
			}
		});
		((EditText) findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Case-sensitive substring match on either name or number. An empty key matches
				// every contact and restores the full list.
				String key = s.toString();
				list.clear();
				for (HashMap<String, String> contact : contacts) {
					if (contact.get("name").contains(key) || contact.get("phone").contains(key))
						list.add(contact);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	private void invite(final String phone) {
		// Two steps: start posts type 1 and groupId 0 to the endpoint, then handle takes
		// data.content from the reply and passes it, with the tapped number, to the SMS composer.
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.app-server.example/pxs/base/base/getSms.htm");
				addParam("type", "1");
				addParam("groupId", "0");
				return super.start();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				HashMap<String, Object> map = (HashMap<String, Object>) result.get("data");
				PhoneUtils.sms(me, phone, StringUtils.chagneToString(map.get("content")));
			}
		}.start();
	}
}
