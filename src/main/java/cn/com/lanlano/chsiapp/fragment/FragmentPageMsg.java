/*
 * Shows the user's message conversations in a pull-to-refresh list. When the view is created, it
 * loads cached rows from the local message store. It starts a background fetch when a user id is
 * stored and the cache is empty, or when no fetch has been recorded for today. A finished fetch
 * sorts the result newest first, hands it to the adapter and saves each row locally, while a 401
 * error starts a credential re-check that can open the login screen. A broadcast receiver,
 * registered in onCreateView and unregistered in onDestroyView, reloads the list from the store
 * when messages or replies arrive.
 */
package cn.com.lanlano.chsiapp.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.adapter.MessageAdapter;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.model.HttpResult;
import cn.com.lanlano.chsiapp.listview.XListView;
import cn.com.lanlano.chsiapp.login.LoginActivity;
import cn.com.lanlano.chsiapp.model.Message;
import cn.com.lanlano.chsiapp.service.MsgService;
import cn.com.lanlano.chsiapp.service.NetService;
import cn.com.lanlano.chsiapp.showmsg.ShowMsgActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FragmentPageMsg extends Fragment implements AdapterView.OnItemClickListener,XListView.XListViewListener {
	private static final String TAG = " FragmentPageMsg";

	/**
	 * Guards against overlapping fetches: a new FetchMsgTask starts only while this is null, and
	 * it is cleared at the end of handleResult or in onCancelled.
	 */
	private FetchMsgTask mGetMsgTask = null;
	private XListView listView;
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String NOTIFICATION_RECEIVED_ACTION = "com.example.jpushdemo.NOTIFICATION_RECEIVED_ACTION";
	private MessageDao dbDao;
	/**
	 * Last list read from the store; after a successful fetch the adapter holds the fetched list
	 * instead, and this field is not updated.
	 */
	private List<Message> msglist;
	private MessageAdapter adapter;
	private TextView nomsgView;
	private MessageReceiver mMessageReceiver;
    private Handler mHandler;
    private static final String CHARACTER_ENCODING = "UTF-8";

    /**
     * Returns "" when no user id is saved in "logindata", and the rest of the fragment treats that
     * as logged out.
     */
    private String getCurUserId(Context context)
	{
		SharedPreferences	sharedPreferences = context.getSharedPreferences("logindata",
				Activity.MODE_PRIVATE);
		return sharedPreferences.getString("userId", "");
	}
    
    /**
     * True when the saved fetch day differs from today's yyyyMMdd string; a missing key yields "",
     * which never matches an eight-digit day, so the first run always counts as needing a refresh.
     */
    private boolean needRefresh()
    {
    	Date d = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(d);
        // 读取配置文件，判断是否满足更新条件
    	SharedPreferences settings = this.getActivity().getSharedPreferences("logindata", Activity.MODE_PRIVATE);
    	return  !date.equalsIgnoreCase(settings.getString("GetMsgTaskTimeListview", ""));
    }

    /**
     * Removes every key in "logindata", including userId and the saved fetch day, so afterwards
     * getCurUserId returns "" and needRefresh returns true.
     */
    private void setAuthNull(){
		getActivity().getSharedPreferences("logindata", Activity.MODE_PRIVATE).edit().clear().commit();
	}
    
    /**
     * Stops both list indicators; onRefresh calls this whether or not a fetch was started.
     */
    private void onLoad() {
    	listView.stopRefresh();
    	listView.stopLoadMore();
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view=inflater.inflate(R.layout.fragment_fragment_page_msg, null);
		if (!MainActivityFrame.isNetworkAvailable(this.getActivity())) {
			Toast.makeText(getActivity(),
					getString(R.string.no_network_connection), Toast.LENGTH_SHORT)
					.show();
		}
		dbDao = new MessageDao(this.getActivity().getBaseContext());
		msglist=dbDao.getListViewMessages();
		// Because of the OR, a new day starts a fetch even when no user id is stored, and the task
		// then receives "" as its id.
		if ((!getCurUserId(this.getActivity()).isEmpty() && msglist.isEmpty()) || this.needRefresh() ) {
	        if (mGetMsgTask == null) {
	        	mGetMsgTask =new FetchMsgTask(getCurUserId(this.getActivity()));
	        	mGetMsgTask.execute();
	          }
        }
		Log.d(TAG, "onCreateView msglist = "+ msglist);
		for (int j = 0; j < msglist.size(); j++) {
			System.out.println("msg.sendid = "+	msglist.get(j).getPeerId() + ", msg.content== "
					+	msglist.get(j).getContent() + " , msg.date = "
					+	msglist.get(j).getDate() + "msg.getsuccess = "+msglist.get(j).getSendResult() + "msg.getAnswerable = "+msglist.get(j).getAnswerable());
		}
		
	    // The adapter starts out wrapping the cached list; the receiver and handleResult later
	    // swap in new lists through setMessages.
	    adapter = new MessageAdapter(this.getActivity(), msglist);
		listView = (XListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Load-more stays off, which matches the empty onLoadMore.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		nomsgView = (TextView) view.findViewById(R.id.nomsg);
		// When logged out or when the cache is empty, the placeholder is shown and pull-to-refresh
		// is disabled; a received message or a non-empty fetch turns the list back on.
		if (getCurUserId(this.getActivity()).isEmpty() || msglist.isEmpty()) {
			listView.setPullRefreshEnable(false);
			listView.setVisibility(View.INVISIBLE);
			nomsgView.setVisibility(View.VISIBLE);

		} else {
			listView.setPullRefreshEnable(true);
			listView.setVisibility(View.VISIBLE);
			nomsgView.setVisibility(View.INVISIBLE);
		}
		
    	// Created here on the UI thread so that onRefresh can post its delayed work back to that
    	// thread.
    	mHandler = new Handler();

		registerMessageReceiver();
		return view;
	}

	/**
	 * Registers on the base context with high priority, and onDestroyView must unregister from
	 * that same context; each call to onCreateView registers a new receiver.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		filter.addAction(NOTIFICATION_RECEIVED_ACTION);
		filter.addAction(ShowMsgActivity.MESSAGE_REPLY_ACTION);
		this.getActivity().getBaseContext().registerReceiver(mMessageReceiver, filter);
	}

	/**
	 * Sends the stored "auth" credential to the login URL; a reply of exactly "unauthorized"
	 * yields true, and any other reply is saved under "CASJWC" and yields false.
	 */
	public class AuthCheckTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... param) {
			return checkAuth(param);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleAuthResult(result);
		}

		protected Boolean checkAuth(Void... param) {
			SharedPreferences preferences = getActivity().getSharedPreferences(
					"logindata", Activity.MODE_PRIVATE);
			String credential = preferences.getString("auth", "");
			String url = getString(R.string.chsiLogin);
			String content = NetService.postForm(url, credential);
			if ("unauthorized".equals(content)) {
				return true;
			} else {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("CASJWC", content);
				editor.commit();
				return false;
			}
		}

		/**
		 * On true, clears the login data and opens LoginActivity with request code 2; on false,
		 * does nothing.
		 */
		protected void handleAuthResult(Boolean result) {
			if (result) {
				setAuthNull();
				Intent intent = new Intent();
				intent.setClass(FragmentPageMsg.this.getActivity(),
						LoginActivity.class);
				FragmentPageMsg.this.startActivityForResult(intent, 2);
				return;
			}
		}
	}

	@Override
	public void onDestroyView() {
		this.getActivity().getBaseContext().unregisterReceiver(mMessageReceiver);
		super.onDestroyView();
	}
	/**
	 * New-message and notification broadcasts make the list visible and re-enable refresh, while
	 * reply broadcasts only hide the placeholder; both kinds re-read rows from the store instead
	 * of the intent.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		 @Override
		public void onReceive(Context context, Intent intent) {
			 Log.d(TAG, "onReceive ");
			//收到新的msg，重新获取下数据库信息显示listView
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())
					|| NOTIFICATION_RECEIVED_ACTION.equals(intent.getAction())) {
				 listView.setPullRefreshEnable(true);
				 listView.setVisibility(View.VISIBLE);
				 nomsgView.setVisibility(View.INVISIBLE);
				 msglist = dbDao.getListViewMessages();
				 adapter.setMessages(msglist);
				 adapter.notifyDataSetChanged();
			} 
			else if (ShowMsgActivity.MESSAGE_REPLY_ACTION.equals(intent.getAction())) 
			{
				 nomsgView.setVisibility(View.INVISIBLE);
				 msglist = dbDao.getListViewMessages();
			     for (int j = 0; j < msglist.size(); j++) {
					 Message msg = msglist.get(j);
					 Log.d(TAG, "onReceive MESSAGE_REPLY_ACTION "
					 + "msg.content = " + msg.getContent() + " msg.getsuccess = " + msg.getSendResult());
				 }
				 adapter.setMessages(msglist);
				 adapter.notifyDataSetChanged();
			}
		}
	}
/*点击每个item显示对话界面*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// A tap on the footer row opens nothing.
		if(view.getId() == R.id.footer)
	        return;

		Intent intent = new Intent();   
		intent.setClass(this.getActivity(), ShowMsgActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The position is shifted down by one before indexing, so the row at position 1 opens the
		// first message (index 0).
		intent.putExtra("senderId", adapter.getMessages().get(position -1).getPeerId());
		intent.putExtra("senderName", adapter.getMessages().get(position -1).getSenderName());
		intent.putExtra("sys", adapter.getMessages().get(position -1).getSys());
		intent.putExtra("answerable", adapter.getMessages().get(position -1).getAnswerable());
		 // Hides the unread badge in the tapped row at once, without waiting for the conversation
		 // screen.
		 TextView msgNumberView = (TextView)view.findViewById(R.id.msgcount);
		 msgNumberView.setVisibility(View.INVISIBLE);
		startActivity(intent);
		
	}

    @Override
    public void onRefresh() {
    	// When logged out, the spinner stops at once. Otherwise, after 2000 ms it starts a fetch
    	// unless one is running, then stops the spinner without waiting for that fetch to finish.
    	if(!getCurUserId(this.getActivity()).isEmpty()) 
    	{
    	mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mGetMsgTask == null) {
					mGetMsgTask = new FetchMsgTask(getCurUserId(getActivity()));
					mGetMsgTask.execute();
				}
				onLoad();
			}
		}, 2000);
    } else
    	onLoad();
    }

    @Override
    public void onLoadMore() {
    }


/**
 * Saves today's day string, which needRefresh compares against, so later view creations on the
 * same day skip the day-based fetch.
 */
private void recordGetMsgTaskTime() {
	Date d = new Date();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    String date = sdf.format(d);
    SharedPreferences sPreferences = this.getActivity().getSharedPreferences("logindata", Activity.MODE_PRIVATE );
    SharedPreferences.Editor editor = sPreferences.edit();
    editor.putString("GetMsgTaskTimeListview", date);
    editor.commit();
    Log.d(TAG, "[recordGetMsgTaskTime] ,date == " + date);
}

/**
 * The Integer parameters are never read, and execute() is called with no arguments.
 */
public class FetchMsgTask extends AsyncTask<Integer, Void, HttpResult> {
	private String userId;

	public FetchMsgTask(String id) {
		this.userId = id;
		
	}
	@Override
	protected HttpResult doInBackground(Integer... params) {
		return fetchMessages(params);
	}

	@Override
    protected void onPostExecute(HttpResult result) {
    	handleResult(result);
    	}

    @Override
    protected void onCancelled() {
    	mGetMsgTask = null;
		super.onCancelled();
    }

    /**
     * Returns null without a network call when the task was already cancelled, and handleResult
     * treats that the same as a failed request.
     */
    protected HttpResult fetchMessages(Integer... params) {
    	HttpResult result = null;
    	if (!isCancelled())
    	{
    		result = MsgService.getMsgOrgs(getActivity(), userId);
    	}
    	return result;
    }

    protected void handleResult(HttpResult result) {
    	// Runs before the result is checked, so null and error results also count as today's
    	// fetch.
    	recordGetMsgTaskTime();//已经去联网更新了，就记录更新过了
		// For a null result, the toast appears only when the network is down; otherwise nothing is
		// shown.
		if (result == null) {
			cancel(true);
			if (!MainActivityFrame.isNetworkAvailable(getActivity())) 
			{
           	   Toast.makeText(getActivity(),getString(R.string.no_network_connection),
           	   Toast.LENGTH_SHORT).show();
			}
		}
	    else if (result.getStatus().equals(HttpResult.ResultStatus.ERROR)) {
	    	
	    // For ERROR results, the data's string form is compared with the codes: "403" shows a
	    // toast, "401" starts AuthCheckTask, and any other code is silent.
	    String code=result.getData().toString();

	    if ("403".equals(code))
	    {
			Toast.makeText(getActivity(),R.string.error_403,
	       	   Toast.LENGTH_LONG).show();

	    }
	    else 
	    {
	    	if ("401".equals(code))
	    	{
	    		new AuthCheckTask().execute();
	    	}
	    }
	    }
		else {
			// A successful result carries a List<Message>, which is sorted with MessageComparator
			// before it is shown or saved.
			List<Message> msgs = (List<Message>) result
						.getData();
				Log.d(TAG, "[onPostExecute] , msgs.size() == " + msgs.size());
			     Collections.sort(msgs, new MessageComparator());
				if (!msgs.isEmpty()) 
				{
					adapter.setMessages(msgs);
					adapter.notifyDataSetChanged();
					listView.setPullRefreshEnable(true);
					listView.setVisibility(View.VISIBLE);
		            nomsgView.setVisibility(View.INVISIBLE);
	                //获取消息以后存数据库
		            MessageDao dbSaveDao = new MessageDao(getActivity());
	            	for (int i = 0; i < msgs.size();i++)
				    {
	            		// Each fetched row is saved with the "read" tag, so rows already displayed
	            		// are stored as read.
	            		dbSaveDao.saveListViewMessage(msgs.get(i),"read");//已经读了所以tag是read
	                }
	            	Toast.makeText(getActivity(), R.string.update_finish,
			    		Toast.LENGTH_LONG).show();
				} else {
					cancel(true);
					// An empty fetch keeps the current list on screen and shows "no news" if the
					// network is up, or the no-connection toast if it is down.
					if (MainActivityFrame.isNetworkAvailable(getActivity())) 
					{
					Toast.makeText(getActivity(), R.string.nonews,
			    		Toast.LENGTH_LONG).show();
					}
					else 
					{
			    	  Toast.makeText(getActivity(),getString(R.string.no_network_connection),
			    	   Toast.LENGTH_SHORT).show();
					}
				}
			}
		// Reached on every branch of handleResult, so a later refresh or view creation can start a
		// new fetch.
		FragmentPageMsg.this.mGetMsgTask = null;
    }
}


/**
 * Orders messages by descending date and breaks ties by descending sender name. For example, two
 * messages with equal dates from senders "A" and "B" are placed with "B" first, because the
 * arguments are compared in reverse.
 */
public class MessageComparator implements Comparator<Message>
{
	@Override
	public int compare(Message sL, Message sR) {

		//先比较排序的字段。降序、这里把参数按照反方向传进去
		int nCompareValue = sR.getDate().compareTo(sL.getDate());
		//当排序的字段一样，然后按次要的字段（发送者名称）排序。降序
		if (nCompareValue == 0)
			nCompareValue = sR.getSenderName().compareTo(sL.getSenderName());
		return nCompareValue;
	}
}

}
