/*
 * Builds the tab bar and picks the home tab's fragment by whether a home config is already cached.
 * It keeps the messages tab's badge in step with the message store and with broadcasts. The unread
 * value lives in mUnread: it is set first from the store, then replaced or lowered by a receiver
 * that is registered in onCreate and unregistered in onDestroy. A background task then fetches the
 * home config into the cache, and only a later start of this screen picks it up.
 */
package cn.com.lanlano.chsiapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import cn.com.lanlano.chsiapp.db.ContentCache;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.fragment.FragmentPageHome;
import cn.com.lanlano.chsiapp.fragment.FragmentPageMsg;
import cn.com.lanlano.chsiapp.fragment.FragmentPageNews;
import cn.com.lanlano.chsiapp.fragment.FragmentPageSetting;
import cn.com.lanlano.chsiapp.fragment.FragmentPageSyncHome;
import cn.com.lanlano.chsiapp.http.ChsiHttpClient;
import cn.com.lanlano.chsiapp.icon.IconKind;

import java.nio.charset.StandardCharsets;

/**
 * The start screen: four tabs, home, news, messages and settings. The messages tab shows the
 * unread count that NOTIFICATION_RECEIVED_ACTION broadcasts carry in "total", lowered by the
 * "delto" of MESSAGE_RECEIVED_ACTION broadcasts.
 */
public class MainActivityFrame extends ActionBarActivity {
	private FragmentTabHost mTabHost;
	private TextView mUnreadView;
	/**
	 * Last count shown on the badge; "delto" broadcasts subtract from it, so it must hold the
	 * current value before any arrives.
	 */
	private int mUnread;
	private BroadcastReceiver mTotalReceiver;

	/**
	 * False when the system gives no connectivity service, when there is no active network, or
	 * when one exists but is not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_frame);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// An empty array means no config is cached yet, so the first start uses the plain home
		// page and the synced one appears only after HomeConfigTask has stored a config.
		byte[] config = new ContentCache(this).getJson(getString(R.string.chsiHomeConfig), IconKind.HOME_ICON.ordinal());
		addTab("home", R.string.tab_home, config.length > 0 ? FragmentPageSyncHome.class : FragmentPageHome.class);
		addTab("news", R.string.tab_news, FragmentPageNews.class);
		// The badge view lives inside the inflated indicator, so it must be captured here before
		// showUnread can run.
		mUnreadView = (TextView) addTab("msg", R.string.tab_msg, FragmentPageMsg.class).findViewById(R.id.tab_count);
		addTab("setting", R.string.tab_setting, FragmentPageSetting.class);

		showUnread(new MessageDao(this).countUnreadMessages());
		mTotalReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// "total" wins when both extras are present; with 5 unread, for example, a "delto"
				// of 2 leaves 3.
				if (intent.hasExtra("total")) {
					showUnread(intent.getIntExtra("total", 0));
				} else if (intent.hasExtra("delto")) {
					showUnread(mUnread - intent.getIntExtra("delto", 0));
				}
			}
		};
		IntentFilter filter = new IntentFilter(FragmentPageMsg.NOTIFICATION_RECEIVED_ACTION);
		filter.addAction(FragmentPageMsg.MESSAGE_RECEIVED_ACTION);
		registerReceiver(mTotalReceiver, filter);
		new HomeConfigTask().execute();
	}

	/**
	 * Each tab gets its own tab_item view; the indicator is returned so callers can reach views
	 * inside it.
	 */
	private View addTab(String tag, int label, Class<?> fragment) {
		View indicator = getLayoutInflater().inflate(R.layout.tab_item, null);
		((TextView) indicator.findViewById(R.id.tab_label)).setText(label);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator), fragment, null);
		return indicator;
	}

	private void showUnread(int total) {
		mUnread = total;
		mUnreadView.setText(String.valueOf(total));
		// A count of zero, or a negative one after subtractions, hides the badge.
		mUnreadView.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mTotalReceiver);
		super.onDestroy();
	}

	/**
	 * Fetches the home config and keeps it in ContentCache, where FragmentPageSyncHome reads it.
	 */
	private class HomeConfigTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			String url = getString(R.string.chsiHomeConfig);
			String response = ChsiHttpClient.postAndGetResponse(url);
			// The client's "connect_error" reply leaves the cache untouched, so the last stored
			// config stays in use.
			if (!"connect_error".equals(response)) {
				ContentCache cache = new ContentCache(MainActivityFrame.this);
				int usedFor = IconKind.HOME_ICON.ordinal();
				byte[] json = response.getBytes(StandardCharsets.UTF_8);
				// An existing non-empty entry for this URL and kind is updated; otherwise a new
				// entry is saved.
				if (cache.getJson(url, usedFor).length > 0) {
					cache.updateJson(url, json, usedFor);
				} else {
					cache.saveJson(url, json, usedFor);
				}
			}
			return null;
		}
	}
}
