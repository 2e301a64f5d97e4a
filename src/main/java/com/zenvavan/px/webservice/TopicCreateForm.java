/*
 * Collects a new topic's text, location, media files and warn ids, sends them as request params to
 * the addTopic endpoint, and cleans up the local media once a result arrives. Callers fill the
 * fields through the setters before initParams runs. pics, bigPics and warns must be non-null,
 * because both initParams and handle iterate them directly. While adding files, initParams also
 * records each file's properties in a TopicAtt and sends it as JSON under "extInfo". handle then
 * deletes the uploaded media and alerts the user.
 */
package com.zenvavan.px.webservice;

import android.app.Activity;

import com.zenvavan.px.entity.TopicAtt;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TopicCreateForm extends AsyncFormAction {
	/**
	 * Created once per form, so a second initParams call on the same form appends the same media
	 * entries to it again.
	 */
	private TopicAtt tatt = new TopicAtt();
	private String content;
	private String address;
	private String longitude;
	private String latitude;
	private ArrayList<String> pics;
	private ArrayList<String> bigPics;
	private ArrayList<Long> warns;
	private String audioPath;
	private String vedioPath;
	private String vedioPic;
	private String vedioBigPic;

	public TopicCreateForm(Activity context) {
		super(context);
	}

	public TopicCreateForm(Activity context, int location) {
		super(context, location);
	}

	public TopicCreateForm(Activity context, int location, RequestModel model) {
		super(context, location, model);
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public String getVedioPath() {
		return vedioPath;
	}

	public void setVedioPath(String vedioPath) {
		this.vedioPath = vedioPath;
	}

	public String getVedioPic() {
		return vedioPic;
	}

	public void setVedioPic(String vedioPic) {
		this.vedioPic = vedioPic;
	}

	public String getVedioBigPic() {
		return vedioBigPic;
	}

	public void setVedioBigPic(String vedioBigPic) {
		this.vedioBigPic = vedioBigPic;
	}

	public ArrayList<String> getPics() {
		return pics;
	}

	public void setPics(ArrayList<String> pics) {
		this.pics = pics;
	}

	public ArrayList<String> getBigPics() {
		return bigPics;
	}

	public void setBigPics(ArrayList<String> bigPics) {
		this.bigPics = bigPics;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public ArrayList<Long> getWarns() {
		return warns;
	}

	public void setWarns(ArrayList<Long> warns) {
		this.warns = warns;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}


	public void initParams() {
		
		// A fresh model replaces any model passed to the constructor.
		RequestModel model = new RequestModel(true);
		setModel(model);
		
		setUrl("http://www.px-service.example/pxs/topic/TopicController/addTopic.htm");
		addParam("content", content);
		// When an address is given, longitude and latitude are sent exactly as the caller set
		// them; otherwise they are overwritten from the stored "lon_loc" value.
		if (StringUtils.isNotBlank(address)) {
			addParam("address", address);
		}else {
			String loaction = PhoneDAO.getParamValue(activity, "lon_loc");
			if(StringUtils.isNotBlank(loaction)){
				// The stored value is read as "lon,lat": "116.4,39.9" yields longitude "116.4" and
				// latitude "39.9"; a value with no comma makes map[1] throw
				// ArrayIndexOutOfBoundsException.
				String[] map = loaction.split(",");
				longitude = map[0];
				latitude = map[1];
			}else{
				// With no stored location, both coordinates are sent as "0".
				latitude = "0";
				longitude = "0";
			}
		}
		addParam("longitude",longitude);
		addParam("latitude", latitude);
		// Reading stops at the first null entry, so [a, null, b] uploads only a; small and big
		// pictures both go into the same pic list of tatt.
		for (String pic : pics) {
			if (pic == null) {
				break;
			}
			addParam("imgList", new File(pic));
			tatt.getPic().add(PXUtils.getPicProperty(pic));
		}
		for (String bigPic : bigPics) {
			if (bigPic == null) {
				break;
			}
			addParam("bigImgList", new File(bigPic));
			tatt.getPic().add(PXUtils.getPicProperty(bigPic));
		}
		// Each id is sent as a separate "warnList" param under the same repeated key.
		for (Long l : warns) {
			addParam("warnList", l.toString());
		}
		if (StringUtils.isNotBlank(audioPath)) {
			addParam("audio", new File(audioPath));
			tatt.setAudio(PXUtils.getAudioProperty(audioPath));
		}
		// A video needs vedioPic and vedioBigPic set as well, since all three files are uploaded
		// together.
		if (StringUtils.isNotBlank(vedioPath)) {
			addParam("video", new File(vedioPath));
			addParam("videoImg", new File(vedioPic));
			addParam("bigVideoImg", new File(vedioBigPic));
			tatt.setVideo(PXUtils.getVideoProperty(vedioPath));
		}

		// Serialized only after every media entry has been added, so extInfo lists all of them.
		String extInfo = JsonHelper.createJson(tatt);
		addParam("extInfo", extInfo);
	}

	@Override
	public void handle(HashMap<String, Object> result) {
		// Cleanup runs after the base handling and ignores the contents of result.
		super.handle(result);
		// The same stop-at-first-null rule as in initParams, so exactly the uploaded pictures are
		// deleted.
		for (String pic : pics) {
			if (pic == null) {
				break;
			}
			File file = new File(pic);
			file.delete();
		}
		for (String bigPic : bigPics) {
			if (bigPic == null) {
				break;
			}
			File file = new File(bigPic);
			file.delete();
		}
		if (StringUtils.isNotBlank(audioPath)) {
			File file = new File(audioPath);
			file.delete();
		}
		// Video files are marked with deleteOnExit, so they are removed only when the JVM exits
		// normally, while pictures and audio are deleted at once.
		if (StringUtils.isNotBlank(vedioPath)) {
			File file = new File(vedioPath);
			file.deleteOnExit();
			File file1 = new File(vedioPic);
			file1.deleteOnExit();
			File file2 = new File(vedioBigPic);
			file2.deleteOnExit();
		}
		MessageBox.alert(activity, "提交完成");
	}
	
}
