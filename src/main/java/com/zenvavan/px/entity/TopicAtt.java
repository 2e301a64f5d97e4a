/*
 * Groups a topic's attachments: lists of pictures and files, plus one video, one audio and one
 * location entry, each with a getter and a setter.
 */
package com.zenvavan.px.entity;

import java.util.ArrayList;

public class TopicAtt {
	/**
	 * Every field starts non-null, so a getter returns an empty holder rather than null until a
	 * setter replaces it.
	 */
	private ArrayList<PicProperty> pic = new ArrayList<PicProperty>();
	private VideoProperty video = new VideoProperty();
	private AudioProperty audio = new AudioProperty();
	private LocalProperty address = new LocalProperty(); 
	private ArrayList<FileProperty> file = new ArrayList<FileProperty>();

	public LocalProperty getAddress() {
		return address;
	}

	public void setAddress(LocalProperty address) {
		this.address = address;
	}

	public ArrayList<PicProperty> getPic() {
		return pic;
	}

	public void setPic(ArrayList<PicProperty> pic) {
		this.pic = pic;
	}

	public VideoProperty getVideo() {
		return video;
	}

	public void setVideo(VideoProperty video) {
		this.video = video;
	}

	public AudioProperty getAudio() {
		return audio;
	}

	public void setAudio(AudioProperty audio) {
		this.audio = audio;
	}

	public ArrayList<FileProperty> getFile() {
		return file;
	}

	public void setFile(ArrayList<FileProperty> file) {
		this.file = file;
	}

    public void clear(){
    	// Replaces each field with a fresh instance instead of emptying it, so lists obtained from
    	// earlier getter calls keep their contents.
    	video = new VideoProperty();
    	file = new ArrayList<FileProperty>();
    	audio =new AudioProperty();
    	pic = new ArrayList<PicProperty>();
    	address = new LocalProperty();
    }

}
