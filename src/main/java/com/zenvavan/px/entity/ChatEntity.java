/*
 * Mutable record for one chat message. It is built either empty and filled through setters, or
 * through the ten-argument constructor. Several int fields hold codes listed in the class comment.
 */
package com.zenvavan.px.entity;

/**
 * 聊天消息(chat_table 一行)。type:0文字 1图片 2语音 3视频 5位置；isMyChat:0自己 1他人；sate:0已发送 1发送中 2失败
 */
public class ChatEntity {
	private long id;
	private long groupId;
	private long userid;
	private long createtime;
	private int type;
	private String content;
	private String file;
	private String img;
	private String username;
	private int isMyChat;
	private int sate;
	/**
	 * Set only through setUuid, so it is null until then.
	 */
	private String uuid;

	public ChatEntity() {
	}

	/**
	 * Fills every field except sate and uuid, which stay at 0 and null; a sate of 0 is the sent
	 * state.
	 */
	public ChatEntity(long id, long groupId, long userid, long createtime,
			int type, String content, String file, String img, String username,
			int isMyChat) {
		this.id = id;
		this.groupId = groupId;
		this.userid = userid;
		this.createtime = createtime;
		this.type = type;
		this.content = content;
		this.file = file;
		this.img = img;
		this.username = username;
		this.isMyChat = isMyChat;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setIsMyChat(int isMyChat) {
		this.isMyChat = isMyChat;
	}

	public int getSate() {
		return sate;
	}

	public void setSate(int sate) {
		this.sate = sate;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
