/*
 * Shows one message thread with a single sender and keeps it in step with the server. onCreate
 * loads the thread from MessageDao into an XListView through MessageListAdapter, may start a
 * MessageFetchTask, broadcasts the unread count, and marks received messages read with a
 * ReadMarkTask receipt. Pull-to-refresh, load-more and the broadcast receiver then reload or
 * extend the same list. mGetMsgTask and mPostTask are single-flight guards that the tasks clear
 * when they finish or are cancelled. A 401 reply makes the code re-login with the stored "auth"
 * value and save the new "CASJWC" token; if that fails, logindata is cleared and LoginActivity is
 * opened.
 */
package cn.com.lanlano.chsiapp.showmsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.adapter.MessageListAdapter;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.http.ChsiHttpClient;
import cn.com.lanlano.chsiapp.model.HttpResult;
import cn.com.lanlano.chsiapp.listview.XListView;
import cn.com.lanlano.chsiapp.login.LoginActivity;
import cn.com.lanlano.chsiapp.model.Message;
import cn.com.lanlano.chsiapp.service.MsgService;
import cn.com.lanlano.chsiapp.service.NetService;
import cn.jpush.android.api.JPushInterface;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ShowMsgActivity extends ActionBarActivity implements XListView.XListViewListener {

	private static final String TAG = " ShowMsgActivity";
	/**
	 * Filled from the launching intent's extras in onCreate; senderId and sys together select the
	 * thread in most MessageDao queries.
	 */
	private String senderId;
	private String senderName;
	private String sys;
	/**
	 * Only the exact string "true" shows the reply bar; null or any other value hides it.
	 */
	private String answerable;
	private String userid;
	private String regid;
	private ActionBar actionBar;
	private XListView listview;
	private EditText mMsg;
	private Button sendBtn;

	/**
	 * Non-null while a read receipt is in flight; while it is set, setAllRead returns before
	 * marking anything read in the database.
	 */
	private ReadMarkTask mPostTask = null;

	private MessageListAdapter adapter;
	private Handler mHandler;
	/**
	 * Every place that starts a fetch checks this for null first, so at most one fetch runs at a
	 * time; it is cleared in onPostExecute or onCancelled.
	 */
	private MessageFetchTask mGetMsgTask = null;
	private MessageDao dbDao;

	// 隐藏输入框
	private RelativeLayout replyBar;

	// 自定义广播
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String NOTIFICATION_RECEIVED_ACTION = "com.example.jpushdemo.NOTIFICATION_RECEIVED_ACTION";
	// 回复消息广播
	public static final String MESSAGE_REPLY_ACTION = "msg reply from app";
	private MessageReceiver mMessageReceiver;
	// list数据
	private List<Message> msglist;

	/**
	 * Sorts ascending by the date string, then by sender name. Dates are fixed-width
	 * yyyyMMddHHmmss digits, so string order matches time order.
	 */
	public class MessageComparator implements Comparator<Message> {
		public int compare(Message msg1, Message msg2) {
			int result = msg1.getDate().compareTo(msg2.getDate());
			if (result == 0)
				return msg1.getSenderName().compareTo(msg2.getSenderName());
			else
				return result;
		}
	}

	/**
	 * Counts the sender's messages with status "received". onCreate calls this before setAllRead
	 * marks them read, so the count is the unread number about to be cleared.
	 */
	public int newBefore() {
		int size = dbDao.countMessagesBySender(senderId,
				"received", sys);
		dbDao.close();
		Log.d(TAG, "newBefore()=" + size);
		return size;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_msg);

		// 获取输入框组件
		mMsg = (EditText) findViewById(R.id.id_chat_msg);
		sendBtn = (Button) findViewById(R.id.id_chat_send);
		// 进入对话activity键盘未弹出时，回复按钮为false
		if (mMsg.getText().toString().length() <= 0) {
			sendBtn.setEnabled(false);
		}

		// 输入框监听
		mMsg.addTextChangedListener(new TextWatcher() {
			// onTextChanged refreshes this cached length before afterTextChanged reads it, so
			// afterTextChanged sees the new length. beforeTextChanged still sees the length from
			// the previous edit. Whitespace-only text enables the button; sendMessage rejects it.
			private int textLength = ShowMsgActivity.this.mMsg.getText().toString()
					.length();

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				textLength = ShowMsgActivity.this.mMsg.getText().toString().length();
				Log.d(TAG, "text length == " + textLength);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				if (textLength > 0) {
				} else {
					ShowMsgActivity.this.sendBtn.setEnabled(false);
					Log.d(TAG, "setEnabled == false");
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (textLength > 0) {
					ShowMsgActivity.this.sendBtn.setEnabled(true);
					Log.d(TAG, "setEnabled == true");
				} else {
					ShowMsgActivity.this.sendBtn.setEnabled(false);
					Log.d(TAG, "setEnabled == false");
				}
			}

		});

		// Created before the intent is read; the same instance serves every local query in the
		// activity.
		dbDao = new MessageDao(getBaseContext());

		// 隐藏回复框
		replyBar = (RelativeLayout) findViewById(R.id.ly_chat_bottom);

		// 获取app图标
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.action_bar)));

		Intent intent = getIntent();
		if (null != intent) {
			Bundle bundle = intent.getExtras();
			senderId = bundle.getString("senderId");
			senderName = bundle.getString("senderName");
			sys = bundle.getString("sys");
			answerable = bundle.getString("answerable");

			Log.d(TAG, " onCreate() senderId =  " + senderId + " senderName = "
					+ senderName + " sys = " + sys);

			if (!"true".equals(answerable)) {
				replyBar.setVisibility(View.GONE);
			} else {
				replyBar.setVisibility(View.VISIBLE);
			}
		}
		// 获取当前用户id
		userid = getCurUserId(this);
		regid = JPushInterface.getRegistrationID(this);
		// savetodb later appends outgoing messages to msglist and then notifies the adapter.
		msglist = dbDao.getMessages(senderId, sys);
		for (int i = 0; i < msglist.size(); i++) {
			Message msg = msglist.get(i);
			Log.d(TAG, " onCreate() msglist = dbDao.getListData(senderId)  position = "
					+ i
					+ " ,type = "
					+ msg.getDirection()
					+ "content = " + msg.getContent());

		}

		adapter = new MessageListAdapter(msglist, this);

		listview = (XListView) findViewById(R.id.listView);
		listview.setAdapter(adapter);

		listview.setSelection(listview.getCount() - 1);

		// Enables the footer, whose pull calls onLoadMore.
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);

		getSupportActionBar().setTitle(senderName);

		mHandler = new Handler();

		// 如果用户已登录且未本地数据库没有消息，请求网络消息
		if (!getCurUserId(this).isEmpty() && msglist.isEmpty()) {

			// A logged-in user with no stored messages gets a "bef" fetch anchored at the current
			// time, scrolling to the bottom when it arrives. onLoad stops the indicators straight
			// away, without waiting for the task.
			String date = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date(System.currentTimeMillis()));
			if (mGetMsgTask == null) {
				mGetMsgTask = new MessageFetchTask(userid, senderId, sys, date, "bef", true);
				mGetMsgTask.execute();
			}
			onLoad();
		}

		// 未记录GetMsgTask时间或者记录时间不等于今天时间，从网络加载消息取代本地库消息
		// With nothing stored yet there is no date to fetch after, and only that fetch is skipped.
		String date = needRefresh() ? dbDao.findFirstMessageDate(senderId) : null;
		// If the first block already started a fetch, mGetMsgTask is non-null, so this one is only
		// logged and skipped.
		if (!TextUtils.isEmpty(date)) {
			if (mGetMsgTask == null) {
				Log.d(TAG, " onLoadMore()  mGetMsgTask == null");
				mGetMsgTask = new MessageFetchTask(userid, senderId, sys, date,
						"aft", false);
				mGetMsgTask.execute();
			} else
				Log.d(TAG, " onLoadMore()  mGetMsgTask != null");
			onLoad();
		}
		// 发广播，给消息列表
		Intent localIntent = new Intent("android.intent.showmsg.CART_BROADCAST");
		// Taken before setAllRead so the broadcast carries the count from before the messages are
		// marked read.
		int newitems = newBefore();
		localIntent.putExtra("newitems", newitems);
		Log.d(TAG, "local bro, newitems == " + newitems);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		setAllRead();
		// 注册广播接收
		registerMessageReceiver();
	}

	@Override
	protected void onDestroy() {
		// Unregisters only when a receiver was registered.
		if (mMessageReceiver != null)
			unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		switch (item.getItemId()) {
		// Home finishes the activity, then falls through to the break and still calls super.
		case android.R.id.home:
			finish();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 下拉加载更多短信
	@Override
	public void onRefresh() {
		// After 2 seconds, anchors on the date of the adapter's first message, or on "" when it is
		// empty, and requests "bef" messages without scrolling to the bottom. The indicators stop
		// right after the task starts.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String date = "";
				if (adapter.getCount() > 0)
					date = adapter.getMessages().get(0).getDate();
				if (mGetMsgTask == null) {
					mGetMsgTask = new MessageFetchTask(userid, senderId, sys, date,
							"bef", false);
					mGetMsgTask.execute();
				}
				onLoad();
			}
		}, 2 * 1000);
	}

	@Override
	public void onLoadMore() {
		Log.d(TAG, " onLoadMore()");
		// The anchor date is read now, but the task starts 6 seconds later. If the sender has no
		// stored messages, no fetch runs and the footer is stopped at once.
		final String firstDate = dbDao.findFirstMessageDate(senderId);
		if (firstDate == null || firstDate.isEmpty()) {
			Log.d(TAG, " onLoadMore() firstDate == null || firstDate.isEmpty()");
			onLoad();
		} else
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mGetMsgTask == null) {
						Log.d(TAG, " onLoadMore()  mGetMsgTask == null");
						mGetMsgTask = new MessageFetchTask(userid, senderId, sys,
								firstDate, "aft", false);
						mGetMsgTask.execute();
					} else
						Log.d(TAG, " onLoadMore()  mGetMsgTask != null");
					onLoad();
				}
			}, 6 * 1000);
	}

	// 收发广播
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		filter.addAction(NOTIFICATION_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive ");
			// Either action reloads the whole thread from a fresh MessageDao, replaces the adapter
			// data, scrolls to the last row and marks the thread read. Because setAllRead itself
			// sends NOTIFICATION_RECEIVED_ACTION, its empty-list return is what stops the cycle.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())
					|| NOTIFICATION_RECEIVED_ACTION.equals(intent.getAction())) {

				MessageDao db = new MessageDao(ShowMsgActivity.this);
				msglist = db.getMessages(senderId, sys);
				adapter.setMessages(msglist);
				adapter.notifyDataSetChanged();
				listview.setSelection(msglist.size() - 1);
				setAllRead();
			}
		}

	}

	// 停止刷新和加载
	private void onLoad() {
		// Stops both the header refresh and the footer load indicators at once.
		listview.stopRefresh();
		listview.stopLoadMore();
	}

	// 设置消息已读,发送已读回执
	public void setAllRead() {
		List<Message> list = dbDao.getReceivedMessages(senderId, sys);
		// Nothing unread: no receipt, and no unread broadcast, which would reach MessageReceiver
		// and call this again.
		if (list.isEmpty())
			return;

		// Builds a comma-separated id list with no trailing comma; for example, ids 7, 8 and 9
		// give "7,8,9", and a single id 7 gives "7".
		String ids_str = "";
		String regs_str = JPushInterface.getRegistrationID(this);
		String peers_str = "";
		String sys_str = "";
		String uid_str = "";

		for (int i = 0; i < list.size(); i++) {
			Message msg = list.get(i);
			if (i < list.size() - 1) {
				ids_str += msg.getMsgId() + ",";
			} else {
				ids_str += msg.getMsgId();
			}
			// 同一用户的消息用户Id、sys都相同
			peers_str = msg.getPeerId();
			uid_str = msg.getUserId();
			sys_str = msg.getSys();

		}

		// 发送已读回执
		if (!ids_str.isEmpty()) {
			// With a receipt already in flight, the method leaves without marking rows read or
			// broadcasting; a later call retries.
			if (mPostTask != null)
				return;
			SharedPreferences settings = getSharedPreferences("logindata",
					MODE_PRIVATE);
			// The stored CASJWC token goes with the receipt request; "" is used when it is
			// missing.
			String CASJWC_str = settings.getString("CASJWC", "");
			mPostTask = new ReadMarkTask(ids_str, regs_str, peers_str, sys_str,
					uid_str, CASJWC_str);
			mPostTask.execute((Void) null);
		}
		// 更新数据库消息状态为read
		dbDao.markReceivedAsRead(senderId, sys);
		// 发广播，给消息列表
		newitemsNotif(getBaseContext());
	}

	// 获取当前用户id
	private String getCurUserId(Context context) {
		// Returns "" when no user is stored; onCreate's isEmpty check relies on this.
		SharedPreferences setting = context.getSharedPreferences(
				"logindata", MODE_PRIVATE);
		// 获取信息
		return setting.getString("userId", "");
	}

	/**
	 * Compares today's yyyyMMdd with the stamp stored under "GetMsgTime"+senderId. A missing key
	 * gives "", which never matches, so a sender never fetched returns true.
	 */
	private boolean needRefresh() {
		String recent = new SimpleDateFormat("yyyyMMdd").format(new Date());
		SharedPreferences settings = getSharedPreferences("logindata",
				MODE_PRIVATE);
		String recordedDate = settings.getString("GetMsgTime" + senderId, "");

		if (!recent.equalsIgnoreCase(recordedDate))
			return true;
		return false;
	}

	// 记录请求消息时间
	private void recordGetMsgTaskTime() {
		// The stamp is per sender only; sys is not part of the key, so threads with the same
		// senderId share it.
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		SharedPreferences settings = getSharedPreferences("logindata",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("GetMsgTime" + senderId, date);
		editor.commit();
		Log.d(TAG, "[recordGetMsgTaskTime] ,date == " + date);
	}

	// 更新数据库短信，发送回执
	void savetodb(String msg_str) {
		Message msg = new Message();
		// Outgoing rows are stored as read, with send result UNKNOWN. dbId keeps the message table
		// id and listId keeps the list table id.
		msg.setDirection(Message.Direction.OUTPUT);
		msg.setPeerId(senderId);
		msg.setContent(msg_str);
		msg.setSenderName(senderName);
		msg.setStatus("read");
		msg.setUserId(userid);
		msg.setSys(sys);
		msg.setSendResult(Message.SendResult.UNKNOWN);
		msg.setAnswerable(answerable);
		String date = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date());
		msg.setDate(date);
		Log.d(TAG, "savetodb(), msg_str == " + msg_str + "date" + date);
		// insertMessage's id and saveListViewMessage's id are kept on the in-memory message after
		// both inserts.
		int id = dbDao.insertMessage(msg);
		int listId = dbDao.saveListViewMessage(msg, msg.getStatus());
		// The reply is only stored locally and announced with MESSAGE_REPLY_ACTION; no request is
		// made here.
		replyNotif(this);
		// Clearing the text fires the TextWatcher, which disables the send button again.
		mMsg.setText("");
		msg.setDbId(id);
		Log.d(TAG, "setDBid(id), id == " + id);
		msg.setListId(listId);
		msglist.add(msg);
		adapter.notifyDataSetChanged();
		listview.setSelection(msglist.size() - 1);
	}

	// 回复信息
	public void sendMessage(View view) {
		String msg_str = mMsg.getText().toString();

		// Empty text and whitespace-only text get different toasts; only text with a visible
		// character is saved, and it is saved untrimmed.
		if (TextUtils.isEmpty(msg_str)) {
			Toast.makeText(this, "您还没有填写内容...", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(msg_str.trim())) {
			Toast.makeText(this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
		} else {

			listview.setSelection(msglist.size() - 1);

			// toggleSoftInput flips the keyboard's state, and the isActive check keeps it from
			// being opened when no input is active.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager.isActive()) {
				inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			savetodb(mMsg.getText().toString());
		}
	}

	// 通知处理
	private void replyNotif(Context context) {
		// A global broadcast with no extras.
		Intent localintent = new Intent(MESSAGE_REPLY_ACTION);
		context.sendBroadcast(localintent);
	}

	// 通知处理
	private void newitemsNotif(Context context) {
		// Carries the unread total across the whole database. This activity's own MessageReceiver
		// also listens for this action.
		Intent localintent = new Intent(NOTIFICATION_RECEIVED_ACTION);
		localintent.putExtra("total", dbDao.countUnreadMessages());
		context.sendBroadcast(localintent);
	}

	// 发送回执到服务器
	public class ReadMarkTask extends AsyncTask<Void, Void, Boolean> {
		private final String messageIds;
		private final String registrationId;
		private final String peerId;
		private final String sys;
		private final String userId;
		private final String token;
		/**
		 * Set only when re-login answers "unauthorized"; onPostExecute then sends the user to
		 * login.
		 */
		private boolean authFailed = false;

		/**
		 * The query sends peerId as sid.
		 */
		public ReadMarkTask(String ids, String reg, String peerId, String sys,
				String uid, String casjwc) {
			messageIds = ids;
			registrationId = reg;
			this.peerId = peerId;
			this.sys = sys;
			userId = uid;
			token = casjwc;
		}

		private Boolean requestMarkRead(String messageIds,
				String registrationId, String peerId, String sys,
				String userId, String token) {
			String msgUrl = getString(R.string.chsiMsgRead);

			// Values are joined into the query as given; for example, ids "7,8" make the query
			// start "?ids=7,8&uid=".
			String loginF = "?ids=" + messageIds + "&uid=" + userId + "&regid="
					+ registrationId + "&sid=" + peerId + "&sys="
					+ sys;
			HttpResult output = null;
			if (!messageIds.isEmpty()) {

				// With no ids, no request is made and output stays null, which leads into the
				// cancel branch.
				output = ChsiHttpClient.postForResult(msgUrl + loginF, token);
			}
			Log.d(TAG, " send read return obj "
					+ (output != null ? output.getData().toString() : null));

			// Cancelling from the worker thread makes AsyncTask call onCancelled instead of
			// onPostExecute, which clears mPostTask. A toast appears only when there is no
			// network.
			if (output == null) {
				cancel(true);
				if (!MainActivityFrame.isNetworkAvailable(ShowMsgActivity.this)) {
					showToast(getString(R.string.no_network_connection), Toast.LENGTH_SHORT);
				}
			} else if (output.getStatus().equals(HttpResult.ResultStatus.ERROR)) {
				if ("403".equals(output.getData().toString())) {
					showToast(getString(R.string.error_403), Toast.LENGTH_LONG);
					return false;
				} else if ("401".equals(output.getData().toString())) {

					// On 401, the stored "auth" value is posted to the login URL. Any answer other
					// than "unauthorized" is saved as the new CASJWC token, and the receipt is
					// retried once with it.
					SharedPreferences settings = getSharedPreferences(
							"logindata", MODE_PRIVATE);
					String CASJWC_str = settings.getString("auth", "");
					String result = NetService.postForm(
							getString(R.string.chsiLogin), CASJWC_str);

					if ("unauthorized".equals(result)) {
						// Falls through to the final return false.
						authFailed = true;
					}

					else {
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("CASJWC", result);
						editor.commit();

						HttpResult newobj = ChsiHttpClient.postForResult(
								msgUrl + loginF, result);
						if (newobj != null
								&& newobj.getStatus().equals(
										HttpResult.ResultStatus.SUCCESS)) {
							return true;
						} else
							return false;
					}
				}
			} else {
				return true;
			}
			return false;
		}

		/**
		 * requestMarkRead runs on the task's worker thread, so its toasts are shown on the UI
		 * thread.
		 */
		private void showToast(final String text, final int duration) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ShowMsgActivity.this, text, duration).show();
				}
			});
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// Waits 100 ms first; an interrupt ends the task with false.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}

			return requestMarkRead(messageIds, registrationId, peerId,
					sys, userId, token);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clears the guard first so a later setAllRead can queue a new receipt.
			mPostTask = null;
			if (success)
				Log.d(TAG, "[onPostExecute] , success !");
			else {
				if (authFailed) {
					setAuthNull();
					Intent loginActivity = new Intent();
					loginActivity.setClass(ShowMsgActivity.this,
							LoginActivity.class);
					// Opens login with request code 2 after logindata has been wiped.
					startActivityForResult(loginActivity, 2);
				} else
					Log.d(TAG, "[onPostExecute] , failed!");
			}
		}

		@Override
		protected void onCancelled() {
			mPostTask = null;
		}
	}

	/**
	 * Wipes all of logindata, including userId, CASJWC, auth and every GetMsgTime stamp.
	 */
	private void setAuthNull() {
		SharedPreferences settings = getSharedPreferences("logindata",
				MODE_PRIVATE);
		settings.edit().clear().commit();
	}

	// 获取短信
	public class MessageFetchTask extends
			AsyncTask<Integer, Integer, HttpResult> {
		/**
		 * Only "bef" results use this: true scrolls to the last row, false to the end of the new
		 * page.
		 */
		private boolean scrollToBottom = false;
		private String senderId;
		private String userId;
		private String sys;
		private String date;
		private String order;

		public MessageFetchTask(String userId, String senderId, String sys,
				String date, String order, boolean bScrollToBottom) {
			this.userId = userId;
			this.senderId = senderId;
			this.sys = sys;
			this.date = date;
			this.order = order;
			this.scrollToBottom = bScrollToBottom;
		}

		@Override
		protected HttpResult doInBackground(Integer... params) {

			if (isCancelled())
				return null;
			return MsgService.getMsgByPage(ShowMsgActivity.this, this.userId,
					this.senderId, this.sys, this.date, this.order);
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			// Records the day stamp for every result, including null and error results, so
			// needRefresh stays false for the rest of the day.
			recordGetMsgTaskTime();

			if (result == null) {
				// Cancelling an already finished task does not call onCancelled; the guard is
				// cleared at the end of this method.
				cancel(true);
				if (!MainActivityFrame.isNetworkAvailable(ShowMsgActivity.this)) {
					Toast.makeText(ShowMsgActivity.this,
							getString(R.string.no_network_connection),
							Toast.LENGTH_SHORT).show();
				}
			}

			else {
				if (result.getStatus().equals(HttpResult.ResultStatus.ERROR)) {
					// A 401 only refreshes the token through LoginTask; the fetch itself is not
					// repeated.
					if ("403".equals(result.getData().toString())) {
						Toast.makeText(ShowMsgActivity.this,
								R.string.error_403, Toast.LENGTH_LONG).show();
					} else if ("401".equals(result.getData().toString())) {
						// 登录,刷新
						new LoginTask().execute();
					}
				} else {
					List<Message> msgs = (List<Message>) result.getData();
					Log.d(TAG, "[onPostExecute] , msgs.size() == " + msgs.size());
					Collections.sort(msgs, new MessageComparator());
					if (!msgs.isEmpty()) {
						// "aft" returns the thread from the first stored date onward. If it has no
						// more items than locally stored successful messages, "nonews" is shown.
						// For example, 10 local and 10 returned changes nothing, while 10 local
						// and 12 returned replaces the list and the rows.
						if (order.equalsIgnoreCase("aft")) {
							// 判断msg是否增加
							int localMsgNum = dbDao.countSuccessfulMessages(
									senderId, sys);
							if (msgs.size() <= localMsgNum) {
								Toast.makeText(ShowMsgActivity.this,
										R.string.nonews, Toast.LENGTH_LONG)
										.show();
								// Clears the guard here because this return skips the clearing at
								// the end.
								mGetMsgTask = null;
								return;
							}
							adapter.clearMessages();
							adapter.addMessages(msgs, order);
							// 更新界面
							adapter.notifyDataSetChanged();
							// 设置接收到的信息为显示的最后一条消息
							listview.setSelection(listview.getCount() - 1);

							// 重新保存到sqlite
							MessageDao db = new MessageDao(ShowMsgActivity.this);
							// Deletes the sender's rows for this sys and then reinserts every
							// fetched message, so the table holds exactly this result.
							db.deleteMessagesBySender(ShowMsgActivity.this.senderId,
									ShowMsgActivity.this.sys);
							for (int i = 0; i < msgs.size(); i++)
								db.insertMessage(msgs.get(i));
						} else if (order.equalsIgnoreCase("bef")) {
							// When not scrolling to the bottom, selection goes to position
							// msgs.size()-1; for example, a page of 20 selects position 19.
							adapter.addMessages(msgs, order);
							// 更新界面
							adapter.notifyDataSetChanged();
							// 设置接收到的信息为显示的最后一条消息
							if (scrollToBottom)
								listview.setSelection(listview.getCount() - 1);
							else
								listview.setSelection(msgs.size() - 1);

							// 保存到sqlite
							MessageDao db = new MessageDao(ShowMsgActivity.this);
							// Inserts without deleting, adding the page to the rows already
							// stored.
							for (int i = 0; i < msgs.size(); i++)
								db.insertMessage(msgs.get(i));
						}

					}

					else {
						// An empty page shows "nonews" when the network is up and the no-network
						// text otherwise.
						cancel(true);
						// 提示没有新消息
						if (MainActivityFrame
								.isNetworkAvailable(ShowMsgActivity.this)) {
							Toast.makeText(ShowMsgActivity.this,
									R.string.nonews, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ShowMsgActivity.this,
									getString(R.string.no_network_connection),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			mGetMsgTask = null;
		}

		@Override
		protected void onCancelled() {
			// Clears the guard when the task is cancelled before it finishes.
			mGetMsgTask = null;
			super.onCancelled();
		}

	}

	// 刷新token
	public class LoginTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			SharedPreferences settings = getSharedPreferences("logindata",
					MODE_PRIVATE);
			String CASJWC_str = settings.getString("auth", "");
			String result = NetService.postForm(
					getString(R.string.chsiLogin), CASJWC_str);
			if ("unauthorized".equals(result)) {
				// 没有登录信息或者已经过期 跳转登录
				return true;
			} else {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("CASJWC", result);
				editor.commit();
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (result) {
				setAuthNull();
				Intent loginActivity = new Intent();
				loginActivity.setClass(ShowMsgActivity.this, LoginActivity.class);
				startActivityForResult(loginActivity, 2);
			}
		}
	}
}
