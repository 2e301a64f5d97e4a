/*
 * Stores and reads group chat messages in the local SQLite table chat_table. Each method opens its
 * own database handle from PhoneDAO and closes it before returning. The writing methods are
 * synchronized on the class, while getChats and getLastChatTime are not. Messages are matched by
 * server id in delChat and by uuid in updateChat and delChatByuuid. The trimming and bulk deletes
 * skip rows that have a uuid together with an id of 0 or less.
 */
package com.zenvavan.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvavan.px.entity.ChatEntity;

import java.util.ArrayList;

public class ChatDao {
	
	
	public static ArrayList<ChatEntity> getChats(Context context,String gid){
		 	ChatEntity entity ;
			SQLiteDatabase db = PhoneDAO.getReadDB(context);
			// The query takes the 20 newest rows of the group by createtime.
			Cursor cur = db.rawQuery("select id,content,file,img,type,groupid,userid,username,createtime,uuid,isCommMsg from chat_table  where groupid=?  order by createtime  desc limit 0,20",
					new String[] {gid });
			ArrayList<ChatEntity> list=new ArrayList<ChatEntity>();
			int size = cur.getCount();
			// Walking the cursor from its last position back to 0 reverses the descending query,
			// so a group with messages at times 1 to 25 yields times 6 to 25 in ascending order.
			for (int i = size-1; i >-1&&cur.moveToPosition(i); i--) {
				entity=new ChatEntity();
				int n = 0;
				long id=cur.getLong(n++);
				entity.setId(id); 
				entity.setContent(cur.getString(n++));
				entity.setFile(cur.getString(n++));
				entity.setImg(cur.getString(n++));
				entity.setType(cur.getInt(n++));
				entity.setGroupId(cur.getLong(n++));
				entity.setUserid(cur.getLong(n++));
				entity.setUsername(cur.getString(n++));
				entity.setCreatetime(cur.getLong(n++));
				String uuid=cur.getString(n++);
				entity.setUuid(uuid);
				// A row with a non-blank uuid but id 0 is given state 2; every other row keeps the
				// entity's default state.
				if(StringUtils.isNotBlank(uuid)&&id==0){
					entity.setSate(2);
				}
				// isCommMsg goes into setIsMyChat; insertChat and updateChat write it as 0 for the
				// current user's own messages and 1 for everyone else's.
				entity.setIsMyChat(cur.getInt(n++));
				list.add(entity);
			}
			cur.close();
			db.close();
			return list;
		
		
	}
	public synchronized static void insertChat(Context context, long chatId,
			String groupId, String userId, long time, String username,
			String content,String file,String img,int type,String uuid) {
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		// The current user id is read through the same write handle before the values are built,
		// and it decides isCommMsg below.
		String myuid=UserDao.getuid(db);
			ContentValues values = new ContentValues();
			values.put("id", chatId);
			// groupId and userId must be numeric strings, because Long.valueOf throws
			// NumberFormatException otherwise, before anything is written.
			values.put("groupid", Long.valueOf(groupId));
			values.put("userid", Long.valueOf(userId));
			values.put("username", username);
			values.put("content", content);
			values.put("file", file);
			values.put("img", img);
			values.put("type", type);
			values.put("createtime", time);
			values.put("isCommMsg",userId.equals(myuid)?"0":"1");
			values.put("uuid", uuid);
			db.insert("chat_table", null, values);
			db.close();
	}
	public synchronized static void updateChat(Context context, long chatId,
			String groupId, String userId, long time, String username,
			String content,String file,String img,int type,String uuid) {
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		String myuid=UserDao.getuid(db);
			ContentValues values = new ContentValues();
			values.put("id", chatId);
			values.put("groupid", Long.valueOf(groupId));
			values.put("userid", Long.valueOf(userId));
			values.put("username", username);
			values.put("content", content);
			values.put("file", file);
			values.put("img", img);
			values.put("type", type);
			values.put("createtime", time);
			values.put("uuid", uuid);
			values.put("isCommMsg",userId.equals(myuid)?"0":"1");
			// Rows are matched by uuid and every column is overwritten, including id, so a row can
			// receive its server id here.
			db.update("chat_table", values,"uuid=?",new  String[]{uuid});
			db.close();
	}

	
	public synchronized static void clearChats(Context context,String gid,int sum){
	SQLiteDatabase db = PhoneDAO.getWriteDB(context);
	//在本地缓存的信息
	Cursor cur= db.rawQuery("select count(*) from chat_table where groupId = ? and  (uuid is null or (uuid is not null and id >0))",new String[]{gid});
	int totle=0;
	if(cur.moveToNext()){
		totle=cur.getInt(0);
	}
	cur.close();
	// Leaves room for sum incoming messages under a cap of 10. With 8 counted rows and sum 5,
	// needDelSum is 3 and the 3 oldest rows go, so 10 remain once the 5 arrive. A value of zero or
	// less skips the delete.
	int needDelSum=totle+sum-10;
	//超出上限时删除最早的聊天记录
	if(needDelSum>0){
		db.delete("chat_table","id in( select id  from chat_table where groupId = ? and  (uuid is null or (uuid is not null and id >0)) order by createtime asc limit 0,"+needDelSum+")",new String[]{gid});
	}
	db.close();
	}
	/**
	 * 删除全部群聊信息
	 * @param context
	 * @param groupId
	 */
	public synchronized static void clearAllChat(Context context,String groupId){
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		db.delete("chat_table", "groupId = ? and  (uuid is null or (uuid is not null and id >0))",new String[]{ groupId});
		db.close();
	}
	/**
	 * 删除之前的群聊信息
	 * @param context
	 * @param groupId
	 * @param time
	 */
	public synchronized static void clearAllChat(Context context,String groupId,long time){
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		// time is concatenated into the SQL, and rows at or before it are removed, with the same
		// exclusion of uuid rows whose id is 0 or less.
		db.delete("chat_table", "groupId = ? and createtime <="+time+" and  (uuid is null or (uuid is not null and id >0)) ",new String[]{ groupId});
		db.close();
	}
	public synchronized static void delChat(Context context,String chatId){
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		db.delete("chat_table", "id = ?", new String[] { chatId});
		db.close();
	}
	public synchronized static void delChatByuuid(Context context,String uuid){
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		db.delete("chat_table", "uuid = ?", new String[] { uuid});
		db.close();
	}
	/**
	 * 该群组最近一次聊天的时间
	 * @param context
	 * @param id
	 * @return
	 */
	public static long getLastChatTime(Context context,String id){
		long time=0;
		SQLiteDatabase db = PhoneDAO.getReadDB(context);
		// max() returns a single row even for a group with no messages.
		Cursor cur = db.rawQuery("select max(createtime) from chat_table  where groupid=?  ",
				new String[] {id });
			if(cur.moveToNext())
			time = cur.getLong(0);
		cur.close();
		db.close();
		return time;
	}
}
