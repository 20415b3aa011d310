/*
 * Fetches a user's messages from the server and turns the JSON into Message objects. Both methods
 * read the session cookie saved under CASJWC in the logindata preferences and call
 * NetService.fetchObjectsWithCookie. On success, they replace the result's JSONObject array with a
 * List of Message and mark it LIST. A null or ERROR result from the fetch is passed back as it is.
 * A missing key, or any object that is not type msg for the requested user, makes the method
 * return null.
 */
package cn.com.lanlano.chsiapp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.model.Message;
import cn.com.lanlano.chsiapp.model.HttpResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MsgService extends NetService{
	/**
	 * Queries the chsiMsgOrgs endpoint with uid set to userId. An empty JSON array still yields a
	 * LIST result that holds an empty list.
	 */
	public static HttpResult getMsgOrgs(Context context, String userId){
		String msgOrgsUrl = context.getString(R.string.chsiMsgOrgs);
		msgOrgsUrl += ("?uid=" + userId);
		Log.d(" GetMsgService", "[getJsonObjectsByUrl] , url == " + msgOrgsUrl);
		SharedPreferences sharedPreferences = context.getSharedPreferences("logindata", Context.MODE_PRIVATE);
		// Falls back to an empty string when no cookie was saved.
		String cookie = sharedPreferences.getString("CASJWC", "");
		HttpResult httpResult = fetchObjectsWithCookie(msgOrgsUrl, cookie);
		List<Message > messages = new ArrayList<Message >();
		if(null == httpResult){
			httpResult = null;
		} else if (!httpResult.getStatus().equals(HttpResult.ResultStatus.ERROR)){
			JSONObject jObjs[] = (JSONObject[])httpResult.getData();
			try {
				if(jObjs != null && jObjs.length > 0){
					for (JSONObject jObj : jObjs) {
						String msgId = jObj.getString("msgId");
						String userIdTemp = jObj.getString("userId");
						String system = jObj.getString("sys");
						String receiverId = jObj.getString("receiverId");
						String receiverName = jObj.getString("receiverName");
						String content = jObj.getString("content");
						String sysName = jObj.getString("sysName");
						String senderId = jObj.getString("senderId");
						String senderName = jObj.getString("senderName");
						String sendOn = jObj.getString("sendOn");
						// status is fixed to read here; the JSON is not consulted for it.
						String status = "read";
						String answerable = jObj.getString("answerable");
						// All keys are read before this check, so a missing key throws and leads
						// to null even for an object this test would reject. Both comparisons
						// ignore case, so userId abc matches ABC.
						if(jObj.getString("type").equalsIgnoreCase("msg") && userIdTemp.equalsIgnoreCase(userId)){
							Message message = new Message();
							String displayName = null;
							// The local user is the sender when senderId equals the record's
							// userId, which makes the receiver the peer. For example, senderId u1,
							// userId u1 and receiverId s9 give peer s9 with OUTPUT. Otherwise the
							// sender is the peer and SendResult stays null.
							if(senderId.equalsIgnoreCase(userIdTemp)){
								message.setPeerId(receiverId);
								message.setDirection(Message.Direction.OUTPUT);
								message.setSendResult(Message.SendResult.SUCCESSFUL);
								// The display name is the other party's name followed by sysName
								// in parentheses; name A and sysName B give A(B).
								displayName = receiverName+"("+sysName+")";
							} else {
								message.setPeerId(senderId);
								message.setDirection(Message.Direction.INPUT);
								displayName = senderName+"("+sysName+")";

							}

							message.setMsgId(msgId);
							message.setContent(content);
							message.setSenderName(displayName);
							message.setSys(system);
							message.setUserId(userIdTemp);
							message.setStatus(status);
							message.setAnswerable(answerable);
							message.setDate(sendOn);

							messages.add(message);
						} else {
							// One foreign or non-msg object discards the whole batch. The error
							// fields are set on httpResult, but the caller receives null.
							httpResult.setStatus(HttpResult.ResultStatus.ERROR);
							httpResult.setResponseType(HttpResult.ResponseType.STRING);
							httpResult.setData("403");
							return null;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// After a successful call, callers must read the data as a List of Message, not as the
			// JSONObject array that the fetch stored.
			httpResult.setResponseType(HttpResult.ResponseType.LIST);
			httpResult.setData(messages);
		}
		return httpResult;
	}

	/**
	 * Pages through one conversation. bef asks for up to 10 messages before timeOrId, and aft asks
	 * for all messages after it with no size limit. Any other befOrAft value returns null before a
	 * request is made.
	 */
	public static HttpResult getMsgByPage(Context context, String userId, String schId, String sys, String timeOrId, String befOrAft){
		Log.d(" GetMsgService", "[getMsgByPage] , befOrAft == " + befOrAft);
		// An empty timeOrId becomes the current time in yyyyMMddHHmmss form, so a bef request asks
		// for messages before now.
		if(timeOrId.isEmpty()){
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			timeOrId = simpleDateFormat.format(new Date(System.currentTimeMillis()));
		}

		String msgListUrl = "";
		if(befOrAft.equalsIgnoreCase("bef")){
			msgListUrl = context.getString(R.string.chsiMsgList);
			msgListUrl = msgListUrl +"?uid="+userId+"&sid="+schId+"&sys="+sys+"&bef="+timeOrId+"&size=10";
		}else if(befOrAft.equalsIgnoreCase("aft")){
			msgListUrl = context.getString(R.string.chsiMsgList);
			msgListUrl = msgListUrl +"?uid="+userId+"&sid="+schId+"&sys="+sys+"&aft="+timeOrId;
		}else{
			return null;
		}
		
		Log.d(" GetMsgService", "[getJsonObjectsByUrl] , url == " + msgListUrl);
		SharedPreferences sharedPreferences = context.getSharedPreferences("logindata", Context.MODE_PRIVATE);
		String cookie = sharedPreferences.getString("CASJWC", "");
		HttpResult httpResult = fetchObjectsWithCookie(msgListUrl, cookie);
		List<Message > messages = new ArrayList<Message >();
		// A null or ERROR result goes back unchanged, so the caller can inspect the error status.
		if(null == httpResult || httpResult.getStatus().equals(HttpResult.ResultStatus.ERROR)){
			return httpResult;
		} 
		JSONObject[] jObjs = (JSONObject[])httpResult.getData();
		try {
			if(jObjs != null && jObjs.length > 0){
				for (JSONObject jObj : jObjs) {
					String msgId = jObj.getString("msgId");
					String userIdTemp = jObj.getString("userId");
					String system = jObj.getString("sys");
					String receiverId = jObj.getString("receiverId");
					String receiverName = jObj.getString("receiverName");
					String content = jObj.getString("content");
					String sysName = jObj.getString("sysName");
					String senderId = jObj.getString("senderId");
					String senderName = jObj.getString("senderName");
					String sendOn = jObj.getString("sendOn");
					String answerable = jObj.getString("answerable");
					String status = "read";
					// Same filtering and mapping as getMsgOrgs: any object that is not type msg
					// for this userId makes the whole page return null.
					if(jObj.getString("type").equalsIgnoreCase("msg") && userIdTemp.equalsIgnoreCase(userId)){
						Message message = new Message();
						String displayName = null;
						if(senderId.equalsIgnoreCase(userIdTemp)){
							message.setPeerId(receiverId);
							message.setDirection(Message.Direction.OUTPUT);
							message.setSendResult(Message.SendResult.SUCCESSFUL);
							displayName = receiverName+"("+sysName+")";
						} else {
							message.setPeerId(senderId);
							message.setDirection(Message.Direction.INPUT);
							displayName = senderName+"("+sysName+")";
						}

						message.setMsgId(msgId);
						message.setContent(content);
						message.setSenderName(displayName);
						message.setSys(system);
						message.setUserId(userIdTemp);
						message.setStatus(status);
						message.setAnswerable(answerable);
						message.setDate(sendOn);
						messages.add(message);
					} else {
                        httpResult.setStatus(HttpResult.ResultStatus.ERROR);
                        httpResult.setResponseType(HttpResult.ResponseType.STRING);
                        httpResult.setData("403");
                        return null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		httpResult.setResponseType(HttpResult.ResponseType.LIST);
		httpResult.setData(messages);
		return httpResult;
	}
}
