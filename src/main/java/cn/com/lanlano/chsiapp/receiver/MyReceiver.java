/*
 * Handles push broadcasts by action. A registration id starts a background request that binds it
 * to the logged-in account. Custom messages and notifications first pass checkUserId, are stored
 * by saveMsg, and are then turned into in-app broadcasts. An opened notification marks its stored
 * message read and starts the chat or news screen. Payloads with a "ver" field are encrypted: the
 * version selects a key through MessageDao and Crypto.decrypt yields the inner JSON. onReceive
 * rebuilds dbDao on every call, so every helper relies on it having run first.
 */
package cn.com.lanlano.chsiapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.com.lanlano.chsiapp.AppUtils;
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.crypto.Crypto;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.login.LoginActivity;
import cn.com.lanlano.chsiapp.model.Message;
import cn.com.lanlano.chsiapp.showmsg.ShowMsgActivity;
import cn.com.lanlano.chsiapp.shownews.NewsActivity;
import cn.jpush.android.api.JPushInterface;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Assigned at the top of onReceive and used by the helpers without a null check, so they may
     * only be called from within onReceive.
     */
    private MessageDao dbDao;
    /**
     * Non-null while a bind request is in flight, so onReceive will not start a second one on this
     * instance. showResult and onCancelled set it back to null.
     */
    private WapBindMsgidTask bindTask = null;

    // 打印所有的 intent extra 数据
    private static String dumpBundle(Bundle bundle) {
        // The notification id is read with getInt and the connection flag with getBoolean because
        // Bundle.getString returns null for values of another type. Every other key is read as a
        // string.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * Reads the current unread count from the database and sends it under "total". It is called
     * after a new "msg" push and after an opened notification marks a message read, so listeners
     * get a count that already reflects that change.
     */
    private void broadcastTotal(Context context){
        Intent i = new Intent(ShowMsgActivity.NOTIFICATION_RECEIVED_ACTION);
        int total = dbDao.countUnreadMessages();
        i.putExtra("total", total);
        context.sendBroadcast(i);
    }

    /**
     * Runs after saveMsg has stored the payload. A "msgreadstatus" push is a read receipt: it can
     * send MESSAGE_RECEIVED_ACTION and then marks the message read in both the message table and
     * the list view. A "msg" push only rebroadcasts the unread total, because the row already
     * exists. Other types do nothing.
     */
    private void processCustomMessage(Context context, Bundle bundle) {
        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        boolean empty = AppUtils.isEmpty(message);
        try {
            if(!empty){
                JSONObject messageJson = new JSONObject(message);
                if (messageJson != null && message.length() > 0) {
                    // Only a wrapper with "ver" is decrypted; without it the outer object is the
                    // payload itself.
                    if (!messageJson.isNull("ver")) {
                        String ver = messageJson.getString("ver");
                        //检索出秘钥
                        String passKey = dbDao.getSecurityKey(ver);
                        // With no key stored for this version, the push is dropped without any
                        // broadcast.
                        if(passKey == null)
                            return;
                        String msg = messageJson.getString("msg");
                        String msgDecry = Crypto.decrypt(msg, passKey);
                        // Replaces the wrapper, so the type and field reads below see the
                        // decrypted fields.
                        messageJson = new JSONObject(msgDecry);
                    }
                }

                if (messageJson != null && message.length() > 0) {
                    if (!messageJson.isNull("type")) {
                        String type = messageJson.getString("type");
                        if(type.equalsIgnoreCase("msgreadstatus")){
                            String senderId = messageJson.getString("senderId");
                            String sys = messageJson.getString("sys");
                            String msgid = messageJson.getString("msgId");
                            String userId = messageJson.getString("userId");
                            // The status is read before markMessageRead at the end of this branch,
                            // so the broadcast fires only for a message still marked "received".
                            // Moving the marking earlier would mean it never fires.
                            String status = dbDao.getMessageStatus(senderId, userId, msgid, sys);

                            // Fetched before marking, so saveListViewMessage receives the stored
                            // row.
                            Message addmsg = dbDao.findMessageByMsgId(msgid);
                            if(status.equalsIgnoreCase("received")){
                                Log.d("MyReceiver", "[MyReceiver] ,processCustomMessage, message = " + message);
                                String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
                                //send intent
                                Intent i = new Intent(ShowMsgActivity.MESSAGE_RECEIVED_ACTION);
                                // Carries the raw bundle string, which may still be the encrypted
                                // wrapper, not the decrypted JSON.
                                i.putExtra("message", message);
                                i.putExtra("delto", 1);
                                Log.d("MyReceiver", "[MyReceiver] ,processCustomMessage, delto = " + i.getIntExtra("delto",0));
                                context.sendBroadcast(i);
                            }

                            dbDao.markMessageRead(senderId,userId,msgid,sys);
                            dbDao.saveListViewMessage(addmsg, "read");
                            Log.d("MyReceiver", "[MyReceiver] ,setRead, status = " + dbDao.getMessageStatus(senderId, userId, msgid, sys));
                            Log.d("MyReceiver", "[MyReceiver] ,setRead, msgid = " + msgid);

                        }else if(type.equalsIgnoreCase("msg")){
                            broadcastTotal(context);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed payload, or a missing field read through getString, ends processing
            // here, and any database writes not yet reached are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored account id from "logindata", or "" when none is saved. It decides the
     * message direction in saveMsg, the ownership check in checkUserId and whether onReceive
     * starts a bind.
     */
    private String getUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("logindata", Context.MODE_PRIVATE);
        String userId = preferences.getString("userId","");
        return userId;
    }


    /**
     * Always sends NOTIFICATION_RECEIVED_ACTION. The decrypted "extras" and the unread "total" are
     * added only when the extras form a non-empty object with "ver". Plain, empty or unparsable
     * extras still produce a broadcast with neither extra.
     */
    private void processNotification(Context context, Bundle bundle) {
        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        Log.d("MyReceiver", "[MyReceiver] ,processNotification, message = " + message);

        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        //send intent, 包含最新的总消息数和消息内容

        Intent i = new Intent(ShowMsgActivity.NOTIFICATION_RECEIVED_ACTION);

        Log.d("MyReceiver", "[processNotification] ,extras = " + extras);

        if(!AppUtils.isEmpty(extras)) {
            try {

                JSONObject msgJson = new JSONObject(extras);
                if (msgJson != null && msgJson.length() > 0) {
                    if (!msgJson.isNull("ver")) {
                        String passKey = dbDao.getSecurityKey(msgJson.getString("ver"));
                        String msgDecry = Crypto.decrypt(msgJson.getString("msg"), passKey);
                        int total = dbDao.countUnreadMessages();
                        i.putExtra("extras", msgDecry);
                        i.putExtra("total", total);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Sent outside the try, so listeners hear about every notification even when the parsing
        // above failed.
        context.sendBroadcast(i);

    }


    /**
     * Returns the "auth" value from "logindata", or "" when it is absent.
     */
    private String getAuth(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("logindata", Context.MODE_PRIVATE);
        String auth = preferences.getString("auth","");
        return auth;
    }

    /**
     * Stores a "msg" payload once. If senderId matches the logged-in id (case-insensitive), the
     * message is outgoing: the peer is receiverId, the status is "read" and the send result is
     * successful. Otherwise it is incoming: the peer is senderId, the status is "received" and the
     * shown name is the sender's.
     */
    private void saveMsg(Context context, Bundle bundle) {
        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        boolean mess = AppUtils.isEmpty(message);


        try {
            if(!mess){
                JSONObject msgJson = new JSONObject(message);
                // An encrypted wrapper is replaced by its decrypted object, and a missing key
                // drops the push.
                if (msgJson != null && !msgJson.isNull("ver")) {
                    String passKey = dbDao.getSecurityKey(msgJson.getString("ver"));
                    if(passKey == null)
                        return;
                    String msg = msgJson.getString("msg");
                    String msgDecry = Crypto.decrypt(msg, passKey);
                    JSONObject extrasJson = new JSONObject(msgDecry);
                    Log.d("MyReceiver", "[saveMsg] ,extrasJson = " + extrasJson);
                    msgJson = extrasJson;
                }


                if (msgJson != null && message.length() > 0) {
                    // Only type "msg" is stored; read receipts and news leave the database
                    // untouched.
                    if (!msgJson.isNull("type")) {
                        String type = msgJson.getString("type");
                        if(type.equalsIgnoreCase("msg")){
                            //接收消息

                            String senderId = msgJson.getString("senderId");
                            String sys = msgJson.getString("sys");
                            String msgid = msgJson.getString("msgId");
                            String userId = msgJson.getString("userId");


                            String receiverId = msgJson.getString("receiverId");
                            String receiverName = msgJson.getString("receiverName");
                            String content = msgJson.getString("content");
                            String sysName = msgJson.getString("sysName");
                            String senderName = msgJson.getString("senderName");
                            String sendOn = msgJson.getString("sendOn");
                            // Every field is read with getString, so one missing field throws
                            // JSONException and nothing is stored.
                            String answerable = msgJson.getString("answerable");

                            Message addmsg = new Message();

                            String status;
                            if(senderId.equalsIgnoreCase(getUserId(context))){
                                addmsg.setPeerId(receiverId);//对方id
                                addmsg.setDirection(Message.Direction.OUTPUT);
                                addmsg.setSendResult(Message.SendResult.SUCCESSFUL);
                                status = "read";
                                addmsg.setStatus(status);
                            }else{
                                addmsg.setPeerId(senderId);//对方id
                                addmsg.setDirection(Message.Direction.INPUT);
                                status = "received";
                                // For an incoming message the shown name must be the other party,
                                // so the sender's name replaces the receiver's before the label is
                                // built.
                                receiverName = senderName;
                                addmsg.setStatus(status);
                            }

                            // Builds the label as name plus system in brackets. For example, an
                            // incoming message from senderName "Tom" with sysName "Edu" is
                            // labelled "Tom(Edu)".
                            senderName = receiverName + "("+sysName+")";


                            addmsg.setMsgId(msgid);//消息id
                            addmsg.setContent(content);
                            addmsg.setSenderName(senderName);
                            addmsg.setSys(sys);
                            addmsg.setUserId(userId);
                            addmsg.setDate(sendOn);
                            addmsg.setIndex(1);
                            addmsg.setAnswerable(answerable);
                            Log.d("MyReceiver", "[saveMsg] ,content = " + content + "inorout" + addmsg.getDirection());
                            // saveMsg runs for both custom messages and notifications, so the same
                            // msgId can arrive twice. This count keeps it to one stored row.
                            if (0 != dbDao.countMessagesByMsgId(msgid)) {
                                Log.d("MyReceiver", "dbDao.getCountMsg(msgId) != 0");
                            }else{
                                Log.d("MyReceiver", "dbDao.getCountMsg(msgId) == 0");
                                dbDao.insertMessage(addmsg);
                                // The list view entry takes the same status as the row, so
                                // outgoing entries start as "read" and incoming ones as
                                // "received".
                                dbDao.saveListViewMessage(addmsg, status);
                                Log.d("MyReceiver", "[MyReceiver] ,saveMsg & updateMsgList, msgid = " + msgid);
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a push belongs to the logged-in account. The message text is used, and the
     * extras only when the message is empty. A "news" type on the outer object passes at once.
     * Otherwise the userId comes from the outer object of a "msgreadstatus" push or, when "ver" is
     * present, from the decrypted object, which takes precedence. An unknown key, a decryption
     * error, a JSON error or no userId gives false.
     */
    private Boolean checkUserId(Context context, Bundle bundle){
        String thisuserId = null;

        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Log.d("MyReceiver", " [checkUserId] message ==  " + message);
        Log.d("MyReceiver", " [checkUserId] extras ==  " + extras);
        if(!AppUtils.isEmpty(message)) {
            try {
                JSONObject msgJson = new JSONObject(message);

                // The type is checked on the outer object, so a news payload whose type sits
                // inside the encrypted "msg" is not passed early and must match the userId like
                // any other.
                if (!msgJson.isNull("type")) {
                    String type = msgJson.getString("type");
                    if(type.equalsIgnoreCase("news")){
                        return true;
                    }else if(type.equalsIgnoreCase("msgreadstatus")){
                        thisuserId = msgJson.getString("userId");
                    }
                }

                if (!msgJson.isNull("ver")) {
                    String passKey = dbDao.getSecurityKey(msgJson.getString("ver"));
                    if(passKey == null)
                        return false;

                    String msgDecry = null;
                    try {
                        // Any exception from decryption counts as a foreign or unreadable push and
                        // is rejected rather than rethrown.
                        msgDecry = Crypto.decrypt(msgJson.getString("msg"), passKey);
                    } catch (Exception e) {
                        return false;
                    }
                    msgJson = new JSONObject(msgDecry);
                    thisuserId = msgJson.getString("userId");
                }
                // The comparison ignores case. For example, a decrypted userId "U1" passes when
                // the stored id is "u1".
                if(thisuserId != null && thisuserId.equalsIgnoreCase(getUserId(context))){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(!AppUtils.isEmpty(extras)) {
            try {
                JSONObject msgJson = new JSONObject(extras);
                if (!msgJson.isNull("type")) {
                    String type = msgJson.getString("type");
                    if(type.equalsIgnoreCase("news")){
                        return true;
                    }else if(type.equalsIgnoreCase("msgreadstatus")){
                        thisuserId = msgJson.getString("userId");
                    }
                }


                if (!msgJson.isNull("ver")) {
                    String passKey = dbDao.getSecurityKey(msgJson.getString("ver"));
                    if(passKey == null)
                        return false;

                    String msgDecry = null;
                    try {
                        msgDecry = Crypto.decrypt(msgJson.getString("msg"), passKey);
                    } catch (Exception e) {
                        return false;
                    }
                    msgJson = new JSONObject(msgDecry);
                    thisuserId = msgJson.getString("userId");
                }
                if(thisuserId != null && thisuserId.equalsIgnoreCase(getUserId(context))){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the "cookie" value from "logindata", or "" when it is absent; it is sent with the
     * bind request.
     */
    private String getCookie(Context context){
        SharedPreferences preferences = context.getSharedPreferences("logindata", Context.MODE_PRIVATE);
        String cookie = preferences.getString("cookie", "");
        return cookie;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // A new MessageDao is built for each broadcast before any helper runs.
        dbDao = new MessageDao(context);
        Bundle bundle = intent.getExtras();
        Log.d("MyReceiver", "[MyReceiver] onReceive ooooooo " + intent.getAction() + ", extras: " + dumpBundle(bundle));
        Log.d("MyReceiver", "intent.getAction()" + intent.getAction());
        // The bind is attempted only when an account id is stored, because the request sends it as
        // accid, and only when no bind is already running.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())){
            String mRegid = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d("MyReceiver", "[MyReceiver] 接收Registration Id : " + mRegid);
            //send the Registration Id to your server...
            if(!getUserId(context).isEmpty()) {
                if(null == bindTask) {
                    bindTask = new WapBindMsgidTask(mRegid, context);
                    bindTask.execute((Void) null);
                }
            }
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

            Log.d("MyReceiver", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

            // The ownership check comes first so that foreign pushes are neither stored nor
            // broadcast. saveMsg runs before processCustomMessage so that the unread total
            // includes the new row and a read receipt can find its message.
            if(!checkUserId(context, bundle)){
                Log.d("MyReceiver", "checkUserId failed!");
                return;
            }
            saveMsg(context, bundle);

            processCustomMessage(context, bundle);

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

            if(!checkUserId(context, bundle)){
                Log.d("MyReceiver", "checkUserId failed!");
                return;
            }
            // Notifications are stored too; the msgId check in saveMsg keeps a message that also
            // arrived as a custom message from being stored twice.
            saveMsg(context, bundle);
            Log.d("MyReceiver", "[MyReceiver] 接收到推送下来的通知");
            int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d("MyReceiver", "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);

            processNotification(context, bundle);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d("MyReceiver", "[MyReceiver] 用户点击打开了通知");
            System.out.println("MyReceiver" + "[MyReceiver] 用户点击打开了通知");
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Log.d("MyReceiver", "[MyReceiver] msger = " + message);
            Log.d("MyReceiver", "[MyReceiver] extras = " + extras);

            // Only the extras decide what opening a notification does.
            if(AppUtils.isEmpty(extras)){
                return;
            }

            try {
                JSONObject msgJson = new JSONObject(extras);
                // An encrypted payload opens the chat for its message; otherwise a non-empty plain
                // object of type "news" opens the news page.
                if (msgJson != null && msgJson.length() > 0 && !msgJson.isNull("ver")) {
                    String passKey = dbDao.getSecurityKey(msgJson.getString("ver"));
                    if(passKey == null)
                        return;

                    try {
                        String msgDecry = Crypto.decrypt(msgJson.getString("msg"), passKey);
                        JSONObject msgobj = new JSONObject(msgDecry);
                        String msgId = msgobj.getString("msgId");
                        // Sender, system and name come from the stored row, not from the push. Any
                        // failure while decrypting, parsing or reading the row is caught below,
                        // and no screen opens.
                        Message addmsg = dbDao.findMessageByMsgId(msgId);
                        String userId = addmsg.getUserId();
                        String sys = addmsg.getSys();
                        String msgid = addmsg.getMsgId();
                        String senderName = addmsg.getSenderName();
                        String senderId = addmsg.getPeerId();
                        // Marked read before broadcastTotal, so the broadcast count already
                        // excludes this message.
                        dbDao.markMessageRead(senderId,userId,msgid,sys);
                        broadcastTotal(context);
                        Intent intent_ = new Intent(context, ShowMsgActivity.class);
                        intent_.putExtra("senderId", senderId);
                        intent_.putExtra("sys", sys);
                        intent_.putExtra("senderName", senderName);
                        intent_.putExtra("answerable", addmsg.getAnswerable());
                        // NEW_TASK is needed to start an activity from a receiver's context, and
                        // CLEAR_TOP clears the activities above an existing ShowMsgActivity
                        // instead of stacking another.
                        intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent_);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else if(null != msgJson && msgJson.length() > 0){
                    if (!msgJson.isNull("type")) {
                        String type = msgJson.getString("type");
                        if(type.equalsIgnoreCase("news")){
                            Intent newsI = new Intent(context, NewsActivity.class);
                            // Appends a fixed query string, so a url of "/news/1" is passed on as
                            // "/news/1?f=wap".
                            String url = msgJson.getString("url") + "?f=wap";
                            newsI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            newsI.putExtra("showUrl", url);
                            context.startActivity(newsI);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d("MyReceiver", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // Defaults to false when the extra is absent; the state is only logged.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w("MyReceiver", "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
        } else {
            Log.d("MyReceiver", "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }


    /**
     * Binds the push registration id to the account off the main thread. doInBackground waits in
     * waitAndValidate, then validateFromPassport calls sendBindRequest. onPostExecute hands the
     * result to showResult on the main thread. It is an inner class so it can reset the receiver's
     * bindTask.
     */
    public class WapBindMsgidTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final String msgId;
        /**
         * Set to true once an HTTP 200 response is being read; validateFromPassport returns it and
         * showResult branches on it.
         */
        private boolean authorized;
        /**
         * Both hold text for the toast in showResult. serverMsg is filled only from a "FAILURE"
         * body, while errorMsg also receives HTTP error texts and exception messages.
         */
        private String errorMsg = "";
        private String serverMsg = "";

        WapBindMsgidTask(String id, Context context) {
            this.msgId = id;
            this.context = context;
        }

        /**
         * Returns true only when the request got HTTP 200 and authorized was set, even if the body
         * reported "FAILURE". Any IO or JSON exception is kept in errorMsg and gives false.
         */
        private Boolean validateFromPassport(String msgsrvid) {
            boolean result = false;
            try {
                if(sendBindRequest(msgsrvid)){
                    result = authorized;
                }
            } catch (Exception e) {
                Log.d("MyReceiver", "[WapBindMsgidTask] Validate from passport failed." + e.getMessage());
                errorMsg = e.getMessage();
            }
            return result;
        }

        /**
         * Uses the IMEI from TelephonyManager and falls back to defaultId when the lookup throws,
         * for example without phone-state permission. getDeviceId itself may return null, which
         * the caller replaces.
         */
        private String getDeviceId(Context context, String defaultId){
            String did = defaultId;
            //先取当前设备IMEI码，作为设备唯一标识
            try{
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                did = telephonyManager.getDeviceId();
            }catch (Exception ex){
                Log.e(AppUtils.class.getSimpleName(), ex.getMessage());
            }
            return did;
        }

        private String readStream(InputStream is) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token, and an empty stream gives "".
            Scanner scanner = new Scanner(is).useDelimiter("\\A");
            String tmp = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return tmp;
        }

        /**
         * Wipes every "logindata" entry, including userId, auth and cookie, and commit writes it
         * synchronously before the login screen starts.
         */
        private void clearLoginData() {
            SharedPreferences preferences = context.getSharedPreferences("logindata", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        }


        /**
         * Posts a form body such as "msgsrvid=R&wapid=I&accid=U" with the stored cookie and parses
         * the JSON reply. It returns true exactly when the HTTP status is 200, whatever the JSON
         * status says. A missing device id is sent as "Unknown".
         */
        private boolean sendBindRequest(String msgsrvid) throws IOException, JSONException {

            boolean ok = false;
            String strWapId = getDeviceId(context, "");
            if(null == strWapId){
                strWapId = "Unknown";
            }
            String strAccId = getUserId(context);
            String auth = getAuth(context);
            String strParams = "msgsrvid=" + msgsrvid;
            strParams += "&";
            strParams += "wapid="+strWapId;
            strParams += "&";
            strParams += "accid="+strAccId;

            String sCookie = getCookie(context);
            Log.d("MyReceiver", "[WapBindMsgidTask] ,query=" + strParams);

            URL url = new URL(context.getString(R.string.wapbindmsgid_url));
            HttpURLConnection request = (HttpURLConnection) url.openConnection();
            request.setDoInput(true);
            request.setDoOutput(true);
            request.setRequestMethod("POST");
            request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The string length equals the bytes sent because writeBytes writes one low-order byte
            // per char.
            request.setRequestProperty("Content-length", String.valueOf(strParams.length()));
            request.setRequestProperty("Accept-Charset", "UTF-8");
            request.setRequestProperty("Cookie", sCookie);

            DataOutputStream dos = new DataOutputStream(request.getOutputStream());
            dos.writeBytes(strParams); // POST 调用
            dos.close();

            String inputLine = "";
            int responseCode = request.getResponseCode();
            sCookie = request.getHeaderField("set-cookie");
            if(null != sCookie && sCookie.length()>0){
                Log.d("MyReceiver","[authFromCHsiPassportByUrlConnection] ,sCookie received");
            }
            if (HttpURLConnection.HTTP_OK == responseCode) {
                inputLine = readStream(request.getInputStream());
                // Set before parsing. If the body is not valid JSON, the exception propagates and
                // validateFromPassport still returns false.
                authorized = true;
                JSONObject jobj = new JSONObject(inputLine);
                String status = jobj.getString("status");
                JSONArray messages = jobj.getJSONArray("messages");
                ok = status.equalsIgnoreCase("SUCCESS");
                if( ok){

                    Log.d("MyReceiver", "[WapBindMsgidTask] ,status=" + status);
                }else if(status.equalsIgnoreCase("FAILURE")){
                    // Only the first entry of "messages" is used, and its "msg" becomes both
                    // serverMsg and errorMsg.
                    JSONObject msgObj = (JSONObject) messages.opt(0);
                    String code = msgObj.getString("code");
                    String msg = msgObj.getString("msg");
                    Log.d("MyReceiver", "[WapBindMsgidTask] ,status=" + status+", msg = "+msg);
                    serverMsg = msg;
                    errorMsg = msg;
                }
            } else if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
                errorMsg = context.getString(R.string.error_403);
            } else if (HttpURLConnection.HTTP_INTERNAL_ERROR == responseCode) {
                errorMsg = context.getString(R.string.error_500);
            } else {
                errorMsg = context.getString(R.string.error_unknowm);
            }
            request.disconnect();
            Log.d("MyReceiver", "[WapBindMsgidTask] , responseCode:" + responseCode + "response=" + errorMsg);
            // Other status codes leave errorMsg set to a resource text and return false.
            return HttpURLConnection.HTTP_OK == responseCode;
        }

        /**
         * Pauses two seconds before the request; an interrupt returns false without contacting the
         * server.
         */
        protected Boolean waitAndValidate(Void... params) {

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return false;
            }

            return validateFromPassport(msgId);
        }

        /**
         * Clears bindTask first, so a later registration broadcast can start a new bind. With
         * result and authorized true, a non-empty serverMsg is shown. For example, an HTTP 200
         * reply with status "FAILURE" and msg "401" yields serverMsg "401", which wipes the login
         * data and opens LoginActivity. A false result shows errorMsg.
         */
        protected void showResult(Boolean result) {
            bindTask = null;
            if (result) {
                if (authorized) {
                    if(!serverMsg.isEmpty()){
                        Toast.makeText(context, serverMsg, Toast.LENGTH_LONG).show();

                        if(serverMsg.equalsIgnoreCase("401"))
                        {
                            clearLoginData();
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            context.startActivity(intent);
                        }
                    }
                } else {
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return waitAndValidate(params);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the guard must be released here as
            // well.
            bindTask = null;
        }

        @Override
        protected void onPostExecute(final Boolean authorized) {
            showResult(authorized);
        }

        /**
         * Delegates every check to the default verifier of HttpsURLConnection, so it accepts
         * exactly the hosts the default accepts.
         */
        public final HostnameVerifier hostnameVerifier =  new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };

    }

}
