/*
 * Settings screen with a push-notification switch, an entry that opens AboutActivity, and a logout
 * button. The switch stores "true" or "false" under "setNotf" in the "Notification" preferences
 * and resumes or stops JPush to match. onCreate reads that value back to set the switch. The
 * logout button is visible only when "logindata" holds an "auth" value. Confirming logout starts
 * UserPostTask, which POSTs the stored auth as a ticket to the logout URL from resources. On
 * success the task clears "logindata" and sends a logout broadcast and an unread-count broadcast.
 */
package cn.com.lanlano.chsiapp.showsetting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.com.lanlano.chsiapp.AboutActivity;
import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.MyApplication;
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.fragment.FragmentPageSetting;
import cn.com.lanlano.chsiapp.showmsg.ShowMsgActivity;
import cn.jpush.android.api.JPushInterface;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class PushSettingActivity extends ActionBarActivity {
	private RelativeLayout about;
	private Button btn;

	private ActionBar actionBar;

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CHARACTER_ENCODING = "UTF-8";
	private static final String PATH_SIGN = "/";
	private static final String METHOD_GET = "GET";
	private static final String METHOD_POST = "POST";

	private static final String TAG = " PushSettingActivity";
	/**
	 * Holds the running logout task; onPostExecute and onCancelled set it back to null.
	 */
	private UserPostTask mAuthTask = null;
	private SwitchCompat swbutton;
	private LinearLayout switchRow;

	private void showAboutPage() {
		Intent intent = new Intent();
		intent.setClass(PushSettingActivity.this, AboutActivity.class);
		startActivity(intent);
	}

	private View.OnClickListener About_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showAboutPage();
		}
	};

	/**
	 * Opens a confirmation dialog. If there is no network when the user confirms, the dialog is
	 * dismissed with a toast and no request is sent.
	 */
	private View.OnClickListener Button_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PushSettingActivity.this);
			builder.setMessage("退出之后将不能接收消息，确认退出？");
			builder.setTitle("提示");
			builder.setPositiveButton("退出登录",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(!MainActivityFrame.isNetworkAvailable(getBaseContext())){
								dialog.dismiss();
								Toast.makeText(PushSettingActivity.this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
								return ;
							}
							SharedPreferences sharedPreferences = getSharedPreferences(
									"logindata", Context.MODE_PRIVATE);
							// A missing auth becomes an empty ticket here, whereas authExist
							// defaults a missing value to "null" and treats it as logged out.
							String auth = sharedPreferences.getString("auth", "");
							mAuthTask = new UserPostTask(auth);

							mAuthTask.execute((Void) null);
							// The activity finishes right after starting the task without waiting
							// for it; the task reports its result only through preference changes
							// and broadcasts.
							finish();
						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();

		}
	};

	/**
	 * doInBackground runs post off the main thread, and its Boolean result decides in
	 * onPostExecute whether local login data is cleared.
	 */
	public class UserPostTask extends AsyncTask<Void, Void, Boolean> {
		private final String ticket;

		UserPostTask(String ticket) {
			this.ticket = ticket;
		}

		public final HostnameVerifier trustAllHostnames = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};

		@Override
		protected Boolean doInBackground(Void... params) {
			return post(ticket);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			mAuthTask = null;
			// Only a successful request clears "logindata" and broadcasts; on failure the stored
			// login stays and nothing is shown.
			if (success) {
				getSharedPreferences("logindata", Context.MODE_PRIVATE).edit()
						.clear().commit();
				// 发送退出通知
				Intent intent = new Intent(FragmentPageSetting.LOGOUT_RECEIVED_ACTION);
				sendBroadcast(intent);
				sendLogoutBroadcast();
				Log.d(TAG, "[post] , success");
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}

		/**
		 * Sends the current unread count from MessageDao under NOTIFICATION_RECEIVED_ACTION, so
		 * receivers of that action get the count after logout.
		 */
		private void sendLogoutBroadcast() {
			Intent broadcastIntent = new Intent(
					ShowMsgActivity.NOTIFICATION_RECEIVED_ACTION);
			MessageDao messageDao = new MessageDao(getBaseContext());
			broadcastIntent.putExtra("total",
					messageDao.countUnreadMessages());
			sendBroadcast(broadcastIntent);
		}

		/**
		 * Any exception, such as a network, encoding or malformed-URL error, is logged and turned
		 * into false, so the task never ends with an exception from here.
		 */
		private Boolean post(String ticket) {
			try {
				if (doPost(ticket))
					return true;
			} catch (Exception e) {
				Log.d(TAG, " Validate from passport failed." + e.getMessage());
				return false;
			}
			return false;
		}

		private boolean doPost(String ticket) throws IOException {
			// The ticket is form-encoded; for example, a ticket "a b" becomes the body
			// "ticket=a+b".
			String params = "ticket="
					+ URLEncoder.encode(ticket, CHARACTER_ENCODING);

			String urlString = getString(R.string.wapclientlogout);
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod(METHOD_POST);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// The length is the character count of params; after URL encoding every character is
			// ASCII, so it equals the number of bytes writeBytes sends.
			conn.setRequestProperty("Content-length", String.valueOf(params
					.length()));
			conn.setRequestProperty("Accept-Charset", CHARACTER_ENCODING);
			// The ticket is also sent unencoded as the CASTGC cookie.
			conn.setRequestProperty("Cookie", "CASTGC=" + ticket);
			DataOutputStream out = new DataOutputStream(
					conn.getOutputStream());
			out.writeBytes(params);
			out.close();

			int code = conn.getResponseCode();
			conn.disconnect();
			Log.d(TAG, "[logout] ,url:" + url.toString() + " responseCode:" + code);
			// Status 200, 301 or 302 counts as success; any other code, such as 404 or 500,
			// returns false.
			return code == HttpURLConnection.HTTP_OK||code==HttpURLConnection.HTTP_MOVED_PERM||code==HttpURLConnection.HTTP_MOVED_TEMP;
		}
	}

	/**
	 * A missing "auth" key yields "null" and returns false, as does a stored "null" in any letter
	 * case; any other stored value, including an empty one, counts as logged in.
	 */
	private Boolean authExist() {
		SharedPreferences sharedPreferences = getSharedPreferences("logindata", Context.MODE_PRIVATE);
		String auth = sharedPreferences.getString("auth", "null");
		if(auth.equalsIgnoreCase("null"))
			return false;
		else
			return true;
	}

	/**
	 * 获取是否设置接收通知
	 */
	private String getNotification() {
		SharedPreferences sharedPreferences = getSharedPreferences("Notification", Context.MODE_PRIVATE);
		return sharedPreferences.getString("setNotf", "");
	}

	/**
	 * 设定是否接收通知 true : 接收 false : 取消
	 */
	private void setNotification(String notification) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("Notification", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("setNotf", notification);
		editor.commit();
		// Values other than "true" or "false", in any case, are saved but leave JPush unchanged.
		if ("true".equalsIgnoreCase(notification)) {
			JPushInterface.resumePush(getApplicationContext());
		} else if ("false".equalsIgnoreCase(notification)) {
			JPushInterface.stopPush(getApplicationContext());
		}
		Log.d(TAG, "setNotf=" + notification);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_setting);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar)));
		
		about = (RelativeLayout) findViewById(R.id.about);
		about.setOnClickListener(About_OnClickListener);

		String t[] = getResources().getStringArray(R.array.setting_pushitem);
		List<Map<String, Object>> listitems = new ArrayList<Map<String, Object>>();
		
		
		for (int i = 0; i < t.length; i++) 
		{
			Map<String, Object> listitem = new HashMap<String, Object>();
			listitem.put("title", t[i]);
			listitems.add(listitem);

		}

		SimpleAdapter adapertNews = new SimpleAdapter(this, listitems,
				R.layout.setting_item, new String[] { "title" },
				new int[] { R.id.title});
		
		swbutton = (SwitchCompat) findViewById(R.id.swbutton);
		swbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked)
				{
					setNotification("true");
				}else 
				{
					setNotification("false");
				}
			}
		});
		switchRow = (LinearLayout) findViewById(R.id.title_list);
		// Tapping anywhere on the row toggles the switch, which runs the same listener as touching
		// the switch.
		switchRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				swbutton.toggle();
			}
		});
		// The listener is already attached, so if setChecked changes the switch, setNotification
		// runs during onCreate and resumes or stops JPush.
		if (getNotification().equalsIgnoreCase("true"))
			swbutton.setChecked(true);
		else
			swbutton.setChecked(false);
		btn = (Button) findViewById(R.id.btn_loginout);		
		btn.setOnClickListener(Button_OnClickListener);
		
		// INVISIBLE hides the button but keeps its space in the layout.
		if(!authExist())
			btn.setVisibility(View.INVISIBLE);
		MyApplication.getInstance().addActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * The settings id is consumed with no action; Up (home) finishes this screen, and the event
	 * still goes on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		
		// Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
        }

		return super.onOptionsItemSelected(item);
	}
}
