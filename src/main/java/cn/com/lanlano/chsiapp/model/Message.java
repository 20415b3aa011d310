/*
 * Holds one chat message, as built by MsgService from server JSON and as stored in the message and
 * msglistview tables. It has plain getters and setters and performs no checks. Direction tells
 * whether the local user sent or received the message, and SendResult tracks delivery of outgoing
 * ones.
 */
package cn.com.lanlano.chsiapp.model;

public class Message {
	/**
	 * INPUT is a message received from peerId; OUTPUT is one the local user sent to peerId.
	 */
	public static enum Direction {
		INPUT,
		OUTPUT
	}

	/**
	 * MsgService sets SUCCESSFUL only on outgoing messages it parses, so received messages keep a
	 * null SendResult.
	 */
	public static enum SendResult {
		FAILED,
		UNKNOWN,
		SUCCESSFUL
	}
	/**
	 * Raw sys value from the server, saved in the sys column of both tables.
	 */
	private String sys;
	//消息发件人或收件人的Id
	private String peerId;
	//消息发件人或收件人的姓名
	private String senderName;
	//消息id
	private String msgId;
	//消息内容
	private String content;
	//本地用户id
	private String userId;
	//对话时间
	private String date;	
	//消息的读取状态
	private String status;
	//序号
	private int index;
	//消息在message表与msglistview表中的行id，未保存时为-1
	private int dbId = -1;
	private int listId = -1;
	
	/**
	 * Kept as the raw string from the server and stored in the answerable column added in schema
	 * version 3.
	 */
	private String answerable;
	
	private Direction direction;
	private SendResult sendResult;

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setDirection(Direction direction) {
		this.direction = direction;
	}
	public void setSendResult(SendResult sendResult) {
		this.sendResult = sendResult;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatus() {
		return status;
	}
	public void setDbId(int dbId) {
		this.dbId = dbId;
	}
	public void setSys(String sys) {
		this.sys = sys;
	}
	public String getSys() {
		return sys;
	}
	public void setListId(int listId) {
		this.listId = listId;
	}
	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}
	public String getPeerId() {
		return peerId;
	}
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	public String getSenderName() {
		return senderName;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getContent() {
		return content;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserId() {
		return userId;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getDate() {
		return date;
	}
	
	public void setAnswerable(String answerable) {
		this.answerable = answerable;
	}

	public Direction getDirection() {
		return direction;
	}
	public SendResult getSendResult() {
		return sendResult;
	}	
	public int getDbId() {
		return dbId;
	}
	public int getListId() {
		return listId;
	}
	public String getAnswerable() {
		return answerable;
	}
}
