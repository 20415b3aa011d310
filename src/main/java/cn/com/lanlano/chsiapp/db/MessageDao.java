/*
 * Stores and reads chat messages, conversation-list rows, news items and security keys in one
 * SQLite database opened through MsgDbOpenHelper. The message table holds single messages,
 * msglistview holds one summary row per sender and sys for a conversation list, news holds news
 * items with cached photo bytes, and securityinfo holds keys by version. Most message, list and
 * key queries are scoped to the logged-in user, whose id is read from the "logindata" preferences
 * on each call. Each query takes a handle from the helper per call. saveListViewMessage chooses
 * between inserting and updating the list row by counting existing rows, and updateListViewItem
 * counts received rows in message, so a message is counted only once it is stored there.
 */
package cn.com.lanlano.chsiapp.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import cn.com.lanlano.chsiapp.model.Message;
import cn.com.lanlano.chsiapp.model.News;

/**
 * One instance owns one helper; call close when the DAO is no longer needed.
 */
public class MessageDao {

	/**
	 * Besides opening databases, this helper supplies the Context through its context field that
	 * getUserId reads preferences from.
	 */
	MsgDbOpenHelper dbHelper;

	public MessageDao(Context context) {
		dbHelper = new MsgDbOpenHelper(context);
	}
	
	/**
	 * Falls back to the empty string when no userId is stored. Because it is re-read on every
	 * call, a change of login takes effect on the next query without creating a new DAO.
	 */
	private String getUserId() {
		SharedPreferences pre = dbHelper.context.getSharedPreferences(
				"logindata", Context.MODE_PRIVATE);
		return pre.getString("userId", "");
	}

	
	/**
	 * Returns -1 and writes nothing when the message belongs to a user other than the logged-in
	 * one; otherwise returns the row id of the new row. msg.getUserId() must not be null, or
	 * equalsIgnoreCase throws.
	 */
	public int insertMessage(Message msg) {
		int id = -1;
		if (msg.getUserId().equalsIgnoreCase(getUserId()))
		{
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// The peer id is stored in senderId for both directions, and inorout records the
		// direction. Objects that are not strings or numbers, such as the send result, are bound
		// by their string form, which the readers compare case-insensitively with "INPUT",
		// "UNKNOWN", "FAILED" and "SUCCESSFUL".
		database.execSQL(
						"insert into message(senderId, sys  , senderName , msgId  , content  , userId , date ,status , inorout , ifsuccess, answerable) values(?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { msg.getPeerId(), msg.getSys(),
								msg.getSenderName(), msg.getMsgId(),
								msg.getContent(), msg.getUserId(), msg.getDate(), msg.getStatus(), msg.getDirection(), msg.getSendResult(), msg.getAnswerable() });
		Log.d(" MsgDBDao", " insert into message(senderId, sys, senderNama, msgId, content, userId, date,status, inorout, answerable)" + msg.getPeerId() +
				" inorout ==" + msg.getDirection() +
				" ifsuccess == " + msg.getSendResult() +
				" answerable==" + msg.getAnswerable());
		// last_insert_rowid() belongs to the connection, so it must be read on this handle before
		// it is closed. With "from message" the query yields one identical row per table row, and
		// only the first is read.
		Cursor cursor = database.rawQuery("select last_insert_rowid() from message", null);

	if (cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}

	cursor.close();
	database.close(); 
	
	Log.d(" MsgDBDao", "select last_insert_rowid() from message   id == " + id);
		}
		return id;
	}
	
	
	/**
	 * id is the row id returned by insertMessage and is matched against _id; if no row has that
	 * id, nothing changes.
	 */
	public void updateMessageSuccess(int id , Message.SendResult ifsuccess){
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.execSQL("update message set ifsuccess=? where _id=?",
				new Object[] {ifsuccess , id});
		database.close();
		
		Log.d(" MsgDBDao", "updateSuccess, id=" + id);
	}
	
	
	/**
	 * Same update as updateMessageSuccess, but on the msglistview row whose id came from
	 * saveListViewMessage or insertListViewMessage.
	 */
	public void updateListViewSuccess(int id , Message.SendResult sendResult)
	{
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.execSQL("update msglistview set ifsuccess=? where _id=?",
				new Object[] {sendResult , id});
		database.close();
		
		Log.d(" MsgDBDao", "updateSuccess msglistview, id=" + id);
	}
	
	
	/**
	 * News rows carry no userId, so they are read back for whichever user is logged in.
	 */
	public void insertNews(News news){
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// The boolean from isTop() is bound as 1 or 0, which is what the istop=1 and istop=0
		// filters in getTopNews and getAllNews match.
		database.execSQL("insert into news(title, url  , date ,photourl , status , newsid , istop) values(?,?,?,?,?,?,?)",
				                         new Object[] { news.getTitle(), news.getUrl() , news.getDisplayDate(), news.getImgSrc(),news.getStatus(),news.getId(), news.isTop() });

		database.close();
		Log.d(" MsgDBDao", "insert into news(title, url  , date, photourl )  title == " + news.getTitle());
		
	}
	
	/**
	 * getAllNews and getTopNews return this status unchanged in each News object.
	 */
	public void markNewsRead(String newsId){
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.execSQL("update news set status=? where newsId=?", new Object[] { "read", newsId });
		database.close();
		Log.d(" MsgDBDao", "setNewsRead, id=" + newsId);
	}
	
	

	
	/**
	 * Returns only rows still marked "received", in no set order, and leaves the send result of
	 * each Message unset. The senderId argument, not the column, becomes the peer id.
	 */
	public List<Message> getReceivedMessages(String senderId, String sys) {
		List<Message> messages = new ArrayList<Message>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery(
				"select * from message  where senderId=? and status=? and userId=? and sys=?",
				new String[] { senderId, "received", getUserId(), sys });

	while (cursor.moveToNext()) {
			String s = cursor.getString(cursor.getColumnIndex("sys"));
			String id = cursor.getString(cursor.getColumnIndex("msgId"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
			String userId = cursor.getString(cursor.getColumnIndex("userId"));
			String date = cursor.getString(cursor.getColumnIndex("date"));
			String status = cursor.getString(cursor.getColumnIndex("status"));
			String inorout = cursor.getString(cursor.getColumnIndex("inorout"));
			String answerable = cursor.getString(cursor.getColumnIndex("answerable"));
			Message msg = new Message();
			msg.setPeerId(senderId);
			msg.setMsgId(id);
			msg.setContent(content);
			msg.setSenderName(senderName);
			msg.setSys(s);
			msg.setUserId(userId);
			msg.setDate(date);
			msg.setStatus(status);
			msg.setAnswerable(answerable);	
			// Any inorout other than INPUT, ignoring case, is treated as OUTPUT; a null inorout
			// would throw here.
			if (inorout.equalsIgnoreCase("INPUT")){
				msg.setDirection(Message.Direction.INPUT);
			}
			else
				msg.setDirection(Message.Direction.OUTPUT);
			messages.add(msg);
		}
		cursor.close();
		database.close();
		return messages;
	}
	
	  /**
	   * Removes the whole history with this sender and sys for the current user, but the
	   * msglistview row for the conversation is left in place.
	   */
	  public void deleteMessagesBySender(String senderId, String sys) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.execSQL(
				"delete from message where senderId=? and userId=? and sys=?",
				new Object[] { senderId, getUserId(), sys });
		database.close();
	}

	
	  /**
	   * The date must equal the stored date text as a whole; this is not a range match.
	   */
	  public void deleteMessagesByDate(String date) {
	        SQLiteDatabase database = dbHelper.getWritableDatabase();
	        database.execSQL(
	                "delete from message where date=? and userId=?",
	                new Object[] { date, getUserId() });
	        database.close();
	    }
	  
	  
	  /**
	   * Same whole-text date match as deleteMessagesByDate, applied to conversation rows.
	   */
	  public void deleteListViewMessagesByDate(String date) {
	        SQLiteDatabase database = dbHelper.getWritableDatabase();
	        database.execSQL(
	                "delete from msglistview where date=? and userId=?",
	                new Object[] { date, getUserId() });
	        database.close();
	    }

	/**
	 * @param senderId
	 * @param sys
	 *            系统类型
	**/
	  public List<Message> getMessages(String senderId, String sys) {
	        List<Message> messages = new ArrayList<Message>();
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	        // Rows are ordered by the date text, so they come back in time order only if stored
	        // dates sort correctly as text.
	        Cursor cursor = database.rawQuery(
	                "select * from message  where senderId=? and userId =? and sys=? order by date",
	                new String[] { senderId, getUserId() , sys});

	    while (cursor.moveToNext()) {
	            String s = cursor.getString(cursor.getColumnIndex("sys"));
	            String id = cursor.getString(cursor.getColumnIndex("msgId"));
	            String content = cursor.getString(cursor
	                    .getColumnIndex("content"));
	            String senderName = cursor.getString(cursor
	                    .getColumnIndex("senderName"));
	            String userId = cursor.getString(cursor.getColumnIndex("userId"));
	            String date = cursor.getString(cursor.getColumnIndex("date"));
	            String status = cursor.getString(cursor.getColumnIndex("status"));
	            String inorout = cursor.getString(cursor.getColumnIndex("inorout"));
	            String ifsuccess = cursor.getString(cursor.getColumnIndex("ifsuccess"));
	            String answerable = cursor.getString(cursor.getColumnIndex("answerable"));

	            Message msg = new Message();
	            msg.setPeerId(senderId);
	            msg.setMsgId(id);
	            msg.setContent(content);
	            msg.setSenderName(senderName);
	            msg.setSys(s);
	            msg.setUserId(userId);
	            msg.setDate(date);
	            msg.setStatus(status);
	            msg.setAnswerable(answerable);
	            if (inorout.equalsIgnoreCase("INPUT")){
	                msg.setDirection(Message.Direction.INPUT);
	            }
	            else
	                msg.setDirection(Message.Direction.OUTPUT);

	            // A null ifsuccess, or any value other than the three names, leaves the Message's
	            // default send result in place. countSuccessfulMessages counts a null ifsuccess as
	            // successful.
	            if(ifsuccess != null){
	            if (ifsuccess.equalsIgnoreCase("UNKNOWN")){
	                msg.setSendResult(Message.SendResult.UNKNOWN);
	            }else if(ifsuccess.equalsIgnoreCase("FAILED")){
	                msg.setSendResult(Message.SendResult.FAILED);
	            }
	            else if(ifsuccess.equalsIgnoreCase("SUCCESSFUL"))
	                msg.setSendResult(Message.SendResult.SUCCESSFUL);
	            }
	            messages.add(msg);
	        }

	    cursor.close();
	        database.close();
	        return messages;
	    }


	
	 //查找单个消息对象
	/**
	 * @param msgId
	**/
	  public  Message findMessageByMsgId(String msgId) {
	        // Stays null when no row matches, and callers must check for that.
	        Message msg = null;
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	        Cursor cursor = database.rawQuery(
	                "select * from message where msgId=? and userId=?",
	                new String[] { msgId, getUserId() });
	        Log.d(" MsgDBDao", " msgId="+msgId+",userId="+getUserId());
	    // If the msgId occurs more than once for this user, only the first row is used.
	    if (cursor.moveToFirst()) {
	            String id = cursor.getString(cursor.getColumnIndex("senderId"));
	            String s = cursor.getString(cursor.getColumnIndex("sys"));
	            String content = cursor.getString(cursor
	                    .getColumnIndex("content"));
	            String senderName = cursor.getString(cursor
	                    .getColumnIndex("senderName"));
	            String userId = cursor.getString(cursor.getColumnIndex("userId"));
	            String date = cursor.getString(cursor.getColumnIndex("date"));
	            String status = cursor.getString(cursor.getColumnIndex("status"));
	            String inorout = cursor
	                    .getString(cursor.getColumnIndex("inorout"));
	            String ifsuccess = cursor.getString(cursor.getColumnIndex("ifsuccess"));
	            String answerable = cursor.getString(cursor.getColumnIndex("answerable"));
	            msg = new Message();
	            msg.setPeerId(id);
	            msg.setMsgId(msgId);
	            msg.setContent(content);
	            msg.setSenderName(senderName);
	            msg.setSys(s);
	            msg.setUserId(userId);
	            msg.setDate(date);
	            msg.setStatus(status);
	            msg.setAnswerable(answerable);
	            
	            if(ifsuccess != null){
	                if (ifsuccess.equalsIgnoreCase("UNKNOWN")){
	                    msg.setSendResult(Message.SendResult.UNKNOWN);
	                }else if(ifsuccess.equalsIgnoreCase("FAILED")){
	                    msg.setSendResult(Message.SendResult.FAILED);
	                }
	                else if(ifsuccess.equalsIgnoreCase("SUCCESSFUL"))
	                    msg.setSendResult(Message.SendResult.SUCCESSFUL);
	                }
	            // Logged before the direction is set, so the log shows only id, sys and send
	            // result.
	            Log.d(" MsgDBDao", " find(msgid) " + msg.getMsgId() + " , " + msg.getSys() + " ,  " + msg.getSendResult());
	            if (inorout.equalsIgnoreCase("INPUT")){
	                msg.setDirection(Message.Direction.INPUT);
	            }
	            else
	                msg.setDirection(Message.Direction.OUTPUT);
	        }
	        cursor.close();
	        database.close();

	    return msg;
	    }
	  
	    /**
	     * Returns one Message per conversation row, newest date first, with the unread count from
	     * newitems carried in the index field. Direction is never set on these objects.
	     */
	    public List<Message> getListViewMessages() {
	        String sys = null;
	        String msgId = null;
	        String content = null;
	        String senderId = null;
	        String senderName = null;
	        String userId = null;
	        String date = null;
	        String status = null;
	        String ifsuccess = null;
	        int newItems =  0 ;
	        String answerable = null;
	        List<Message> messages = new ArrayList<Message>();
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	    Cursor cursor = database.rawQuery(
	                "select * from msglistview  where userId=? order by date desc",
	                new String[] { getUserId() });

	    while (cursor.moveToNext()) {
	            sys = cursor.getString(cursor.getColumnIndex("sys"));
	            msgId = cursor.getString(cursor.getColumnIndex("msgId"));
	            content = cursor.getString(cursor.getColumnIndex("content"));
	            senderId = cursor.getString(cursor
	                    .getColumnIndex("senderId"));
	            senderName = cursor.getString(cursor
	                    .getColumnIndex("senderName"));
	            userId = cursor.getString(cursor.getColumnIndex("userId"));
	            date = cursor.getString(cursor.getColumnIndex("date"));
	            status = cursor.getString(cursor.getColumnIndex("status"));
	            // getInt turns a null newitems into 0.
	            newItems = cursor.getInt(cursor.getColumnIndex("newitems"));
	            ifsuccess = cursor.getString(cursor.getColumnIndex("ifsuccess"));
	            answerable = cursor.getString(cursor.getColumnIndex("answerable"));
	            Log.d(" MsgDBDao", "getMsgList() content = " + content + "ifsuccess = " + ifsuccess);
	            Message msg = new Message();
	            msg.setPeerId(senderId);
	            msg.setMsgId(msgId);
	            msg.setContent(content);
	            msg.setSenderName(senderName);
	            msg.setSys(sys);
	            msg.setUserId(userId);
	            msg.setDate(date);
	            msg.setStatus(status);
	            msg.setIndex(newItems);
	            msg.setAnswerable(answerable);
	            
	            if(ifsuccess != null){
	                if (ifsuccess.equalsIgnoreCase("UNKNOWN")){
	                    msg.setSendResult(Message.SendResult.UNKNOWN);
	                }else if(ifsuccess.equalsIgnoreCase("FAILED")){
	                    msg.setSendResult(Message.SendResult.FAILED);
	                }
	                else if(ifsuccess.equalsIgnoreCase("SUCCESSFUL"))
	                    msg.setSendResult(Message.SendResult.SUCCESSFUL);
	                }

	            messages.add(msg);
	        }
	    cursor.close();
	        database.close();

	    return messages;
	    }
	    
	    
	    /**
	     * Counts every "received" message of the current user across all senders and systems, not
	     * per conversation.
	     */
	    public int countUnreadMessages(){
	        SQLiteDatabase db=dbHelper.getReadableDatabase();

	    Cursor cursor = db.rawQuery("select count(*) from message where  status=? and userId=?", new String[] { "received", getUserId()});

	    int total=0;
	    // count(*) always yields exactly one row, so total is 0 only when nothing matches.
	    if (cursor.moveToFirst()){
	         total=cursor.getInt(0);//getInt()参数为要取第几个字段的值

	        }
	    cursor.close();
	    db.close();
	    return total;
	    }
	    
	    /**
	     * Inserts a list row only when countListViewMessages finds none for this peer, sys and
	     * user; otherwise the existing row is overwritten, so calls made through here keep one row
	     * per conversation. Returns -1 for a null message or another user's message, otherwise the
	     * row id. For example, the first message from a peer inserts a row using the message's
	     * index as newitems, and a later one updates that row and recomputes newitems from status.
	     */
	    public int saveListViewMessage(Message msg, String status)
	    {
	        int id = -1;
	        if (msg != null)
	        {
	            if (msg.getUserId().equalsIgnoreCase(getUserId())){

	                // status matters only on the update path; the insert path takes newitems from
	                // msg.getIndex().
	                long count = countListViewMessages(msg.getPeerId(), msg.getSys());
	            if (0 == count)
	                id = insertListViewMessage(msg);
	            else
	                id = updateListViewItem(msg, status);
	        }
	        }
	    return id;
	    }
	    
	    /**
	     * Does not check for an existing row; saveListViewMessage does that check before calling
	     * this. Returns -1 for another user's message, otherwise the new row id.
	     */
	    public int insertListViewMessage(Message msg)
	    {
	        int id = -1;
	        Log.d(" MsgDBDao", " saveforListview");
	        if (msg.getUserId().equalsIgnoreCase(getUserId())){
	            SQLiteDatabase database = dbHelper.getWritableDatabase();
	        database.execSQL(
	                        "insert into msglistview(senderId, sys, senderName, msgId, content, userId, date, status, newitems, ifsuccess, answerable) values(?,?,?,?,?,?,?,?,?,?,?)",
	                        new Object[] { msg.getPeerId(), msg.getSys(),
	                                msg.getSenderName(), msg.getMsgId(),
	                                msg.getContent(), msg.getUserId(), msg.getDate(), msg.getStatus(), msg.getIndex(), msg.getSendResult(), msg.getAnswerable() });
	        // Read on the same handle before closing, for the same reason as in insertMessage.
	        Cursor cursor = database.rawQuery("select last_insert_rowid() from msglistview", null);

	    if (cursor.moveToFirst()) {
	                id = cursor.getInt(0);
	            }

	    cursor.close();
	    database.close();
	    Log.d(" MsgDBDao", "select last_insert_rowid() from msglistview id == " + id);
	    }
	    return id;
	    }
	    
	    /**
	     * Overwrites the content columns of the conversation row that matches the peer id, sys and
	     * current user, then returns that row's _id, or -1 when no row matched. For example, with
	     * three received rows stored for the sender, newitems becomes 3.
	     */
	    public int updateListViewItem(Message msg, String status){

	        Log.d(" MsgDBDao", " updateMsgforListView");
	    SQLiteDatabase database = dbHelper.getWritableDatabase();
	    int newItems = 0;
	    // A "received" status sets newitems to the number of received rows stored for this sender
	    // and sys, the new message included, as it is stored before its row is updated. A "read"
	    // status and any other value give 0. The status must not be null.
	    if (status.equalsIgnoreCase("received")) {
	            int count = countMessagesBySender(msg.getPeerId(), "received", msg.getSys());
	            newItems = count;
	        } else if (status.equalsIgnoreCase("read")) {
	            newItems = 0;
	        }
	    // userId appears twice: it is set from the message and matched against the logged-in id.
	    // saveListViewMessage calls this only when the two are equal ignoring case.
	    database.execSQL(
	                "update msglistview set senderName=?, content=?, userId=?, date=?, msgId=?, status=?, newitems=?, ifsuccess=?, answerable=? where senderId=? and userId=? and sys=?",
	                new Object[] { msg.getSenderName(), msg.getContent(), msg.getUserId(), msg.getDate(), msg.getMsgId(), msg.getStatus(), newItems, msg.getSendResult(), msg.getAnswerable(),msg.getPeerId(),
	                getUserId(), msg.getSys()});
	       Log.d(" MsgDBDao", " updateMsgforListView msg.senderid=" + msg.getPeerId() + "msg.sendcontent=" + msg.getContent() + "msg.getsuccess = " + msg.getSendResult()
	                + " msg.getDate() = " + msg.getDate());

	       // The _id is looked up on a second handle from the same helper, and both handles are
	       // closed below.
	       SQLiteDatabase db = dbHelper.getReadableDatabase();
	    int id = -1;
	    Cursor cursor = db.rawQuery(
	               "select * from msglistview where senderId=? and userId=? and sys=?",
	                new String[]{ msg.getPeerId(), getUserId(), msg.getSys()});
	    if (cursor.moveToFirst()) {
	            id = cursor.getInt(cursor.getColumnIndex("_id"));
	            
	        }
	    cursor.close();
	    database.close();
	    db.close();
	        return id;
	    }
	    
	    /**
	     * Uses the userId argument instead of the logged-in user. Returns the empty string when no
	     * row matches, and the first row's status otherwise.
	     */
	    public String getMessageStatus(String senderId, String userId, String msgId, String sys) {
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	        Cursor cursor = database.rawQuery("select status from message  where senderId = ? and userId=? and msgId=? and sys = ?",
	                new String[] {senderId,userId,msgId, sys });
	        // The result of moveToFirst is not checked; the getCount test below decides whether a
	        // row can be read.
	        cursor.moveToFirst();
	    String status = "";
	    if (cursor.getCount() > 0) {
	        status = cursor.getString(0);
	    }
	    cursor.close();
	    database.close();
	    return status;
	    }
	    
	    
	    /**
	     * A result of 0 means there is no conversation row yet, which sends saveListViewMessage
	     * down the insert path.
	     */
	    public long countListViewMessages(String peerId, String sys) {
	        Cursor cursor;
	        long message_count = 0;
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	    cursor = database.rawQuery(
	                "select count(*) from msglistview where senderId=? and userId=? and sys=?",
	                new String[] { peerId, getUserId(), sys});
	        
	    cursor.moveToFirst();
	        message_count = cursor.getLong(0);
	    cursor.close();
	        database.close();

	        return message_count;
	    }
	    
	    /**
	     * updateListViewItem calls this with status "received" to compute newitems for a
	     * conversation row.
	     */
	    public int countMessagesBySender(String senderId, String status, String sys) {
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        Cursor cursor = db.rawQuery(
	                "select count(*) from message where senderId=? and status=? and userId =? and sys=?",
	                new String[] { senderId, status, getUserId(), sys });

	        cursor.moveToFirst();
	    int message_count = cursor.getInt(0);
	        cursor.close();
	    return message_count;
	    }

	    /**
	     * A result above zero shows the msgId is already stored for the current user.
	     */
	    public int countMessagesByMsgId(String msgId) {
	        int message_count = 0;
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	        Cursor cursor = database.rawQuery(
	                "select count(*) from message where msgId=? and userId =?",
	                new String[] { msgId, getUserId() });

	        cursor.moveToFirst();
	        message_count = cursor.getInt(0);
	        cursor.close();
	        database.close();
	        return message_count;
	    }

	    /**
	     * Rows with a null ifsuccess count as successful. For example, two SUCCESSFUL rows, one
	     * null row and one FAILED row give 3.
	     */
	    public int countSuccessfulMessages(String senderId, String sys) {
	        int message_count = 0;
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	        Cursor cursor = database.rawQuery(
	                "select count(*) from message where senderId=? and userId=? and sys=? and  (ifsuccess is null or ifsuccess = 'SUCCESSFUL')",
	                new String[] { senderId, getUserId(), sys});

	        cursor.moveToFirst();
	        message_count = cursor.getInt(0);
	        cursor.close();
	        database.close();
	        return message_count;
	    }

	    /**
	     * Not filtered by sys, so it returns the earliest date text for this sender across all
	     * systems, or null when the sender has no rows.
	     */
	    public String findFirstMessageDate(String senderId) {
	        String date = null;
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	        Cursor cursor = database
	                .rawQuery(
	                        "select * from message where senderId=? and userId=? order by date LIMIT 1",
	                        new String[] { senderId, getUserId() });
	        Log.d(" MsgDBDao", "findFirst() senderId=" + senderId + ",userId="
	                + getUserId());
	        if (cursor.moveToFirst()) {
	            date = cursor.getString(cursor.getColumnIndex("date"));
	        }
	        cursor.close();
	        database.close();

	        return date;
	    }

	    /**
	     * Uses the userId argument instead of the logged-in one and leaves the conversation's
	     * newitems count unchanged; markReceivedAsRead also resets that count.
	     */
	    public void markMessageRead(String senderId, String userId, String msgId, String sys) {
	        SQLiteDatabase database = dbHelper.getWritableDatabase();
	        database.execSQL("update message set status=? where senderId = ? and userId=? and msgId=? and sys = ?",
	                new Object[] {"read", senderId,userId,msgId, sys });
	      
	    database.close();
	    }

	    /**
	     * This only changes rows still marked "received" for this sender, system and current user,
	     * and clears the unread count of their conversation row.
	     */
	    public void markReceivedAsRead(String senderId, String sys) {
	        SQLiteDatabase database = dbHelper.getWritableDatabase();
	    database.execSQL(
	                "update message set status=? where senderId = ? and status=? and userId=? and sys=?",
	                new Object[] { "read", senderId, "received", getUserId(), sys });
	    // After the update above, countMessagesBySender finds no received rows for this
	    // conversation, which matches the zero written here.
	    database.execSQL("update msglistview set newitems=? where senderId=? and userId=? and sys=?",
	                new Object[] { 0, senderId, getUserId(), sys });
	    database.close();
	    }

	    /**
	     * Stores the bytes on every news row with this photourl, so items that share an image URL
	     * share the cached photo.
	     */
	    public void updateNewsPhoto(String photoSrc, byte[] photo) {
	        SQLiteDatabase database = dbHelper.getWritableDatabase();
	    database.execSQL("update news set photo=? where photourl=?",
	                new Object[] { photo, photoSrc });
	    database.close();
	    }

	    /**
	     * Returns an empty array when no row has this URL; a matching row with no stored photo
	     * gives whatever getBlob returns for a null column.
	     */
	    public byte[] getNewsPhoto(String photoSrc) {
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	        Cursor cursor = database.rawQuery(
	                "select photo from news  where photourl=?",
	                new String[] { photoSrc });
	    cursor.moveToFirst();
	    byte[] photo = new byte[0];
	    if (cursor.getCount() > 0) {
	        photo = cursor.getBlob(0);
	    }
	    cursor.close();
	    database.close();
	    return photo;
	    }

	    /**
	     * Removes the item whatever its istop value, so it drops out of both getTopNews and
	     * getAllNews.
	     */
	    public void deleteNews(String newsId) {
	        SQLiteDatabase database = dbHelper.getWritableDatabase();
	        database.execSQL(
	                "delete from news where newsId=?",
	                new Object[] { newsId });
	    database.close();
	    }

	    /**
	     * Top items come first, in the order the istop=1 query returns them, followed by the other
	     * items with the newest date text first. Rows whose istop is neither 0 nor 1 appear in
	     * neither part.
	     */
	    public List<News> getAllNews() {
	        List<News> list = new ArrayList<News>();
	        List<News> topNews = getTopNews();

	        if(!topNews.isEmpty()) {
	            list.addAll(topNews);
	        }
	        // getTopNews has already closed its own handle, so this opens a fresh one.
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	        Cursor cursor = database.rawQuery(
	                "select * from news where istop=0 order by date desc",
	                new String[] {});

	    while (cursor.moveToNext()) {
	            String title = cursor.getString(cursor.getColumnIndex("title"));
	            String url = cursor.getString(cursor.getColumnIndex("url"));
	            String date = cursor.getString(cursor.getColumnIndex("date"));
	            String photourl = cursor.getString(cursor.getColumnIndex("photourl"));
	            byte[] photo = cursor.getBlob(cursor.getColumnIndex("photo"));
	            String status = cursor.getString(cursor.getColumnIndex("status"));
	            String id = cursor.getString(cursor.getColumnIndex("newsId"));

	            News news = new News();
	            news.setDisplayDate(date);
	            news.setUrl(url);
	            news.setTitle(title);
	            news.setPhoto(photo);
	            news.setImgSrc(photourl);
	            news.setStatus(status);
	            news.setId(id);
	            news.setTop(false);

	            list.add(news);
	            Log.d(" MsgDBDao", "  getallNews() title == " + news.getTitle());
	        }
	    cursor.close();
	        database.close();
	        return list;
	    }   
	    
	    /**
	     * Returns the key stored for the current user and this version, or null when there is
	     * none; only the first matching row is read.
	     */
	    public String getSecurityKey(String version) {
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	        Cursor cursor = database.rawQuery(
	                "select * from securityinfo where uid=? and version=?",
	                new String[] {getUserId(), version});
	    String key = null;
	    if (cursor.moveToNext()) {        	
	        key = cursor.getString(cursor.getColumnIndex("key"));   
	        }
	    
	    cursor.close();
	        database.close();

	    return key;
	    }
	    
	    /**
	     * Adds a new row on each call without replacing an earlier key for the same user and
	     * version, and getSecurityKey reads only the first match.
	     */
	    public void insertSecurityInfo(String key, String version)
	    {
	        SQLiteDatabase database = dbHelper.getWritableDatabase();
	        database.execSQL("insert into securityinfo(uid, key, version) values(?,?,?)",
	                new Object[] { getUserId(), key, version });

	    database.close();
	    Log.d(" MsgDBDao", "insert into securityinfo(uid, key, version)  uid == " + getUserId());
	    }
	    
	    /**
	     * Returns the pinned items in no set order, each with top set to true, whatever the stored
	     * status.
	     */
	    public List<News> getTopNews()
	    {
	        List<News> list = new ArrayList<News>();
	        SQLiteDatabase database = dbHelper.getReadableDatabase();
	        Cursor cursor = database.rawQuery(
	                "select * from news where istop=1",
	                new String[] {});

	    while (cursor.moveToNext()) {
	            String title = cursor.getString(cursor.getColumnIndex("title"));
	            String url = cursor.getString(cursor.getColumnIndex("url"));
	            String date = cursor.getString(cursor.getColumnIndex("date"));
	            String photourl = cursor.getString(cursor.getColumnIndex("photourl"));
	            byte[] photo = cursor.getBlob(cursor.getColumnIndex("photo"));
	            String status = cursor.getString(cursor.getColumnIndex("status"));
	            String id = cursor.getString(cursor.getColumnIndex("newsId"));

	            News news = new News();
	            news.setDisplayDate(date);
	            news.setUrl(url);
	            news.setTitle(title);
	            news.setPhoto(photo);
	            news.setImgSrc(photourl);
	            news.setStatus(status);
	            news.setId(id);
	            news.setTop(true);

	            list.add(news);
	            Log.d(" MsgDBDao", "  getTopNews() title == " + news.getTitle());
	        }
	    cursor.close();
	        database.close();
	        return list;
	    }
	    
	    /**
	     * Closes the helper's open database. Later calls reopen it through getReadableDatabase or
	     * getWritableDatabase.
	     */
	    public void close() {
	        dbHelper.close();
	    }

}
