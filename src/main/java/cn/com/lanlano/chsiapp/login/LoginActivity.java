/*
 * Validates the two fields, then runs one UserLoginTask at a time, which posts them form-encoded
 * to the passport URL. On a 200 reply whose status is SUCCESS, it takes the ticket from the CASTGC
 * cookie and writes the user fields, ticket and token to "logindata". It then stores the key
 * through MessageDao, broadcasts LOGIN_RECEIVED_ACTION and finishes with RESULT_OK. Every other
 * outcome leaves a message in errorMsg, which onPostExecute shows as a toast.
 */
package cn.com.lanlano.chsiapp.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.fragment.FragmentPageSetting;
import cn.com.lanlano.chsiapp.http.ChsiHttpClient;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Signs in at the passport with an account and a password, and keeps what the rest of the app
 * reads from the "logindata" preferences.
 */
public class LoginActivity extends ActionBarActivity {
	private EditText mAccountView;
	private EditText mPasswordView;
	private View mProgressView;
	/**
	 * Non-null while a login runs; cleared when the task finishes or is cancelled, which lets the
	 * button work again.
	 */
	private UserLoginTask mAuthTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mAccountView = (EditText) findViewById(R.id.account);
		mPasswordView = (EditText) findViewById(R.id.password);
		mProgressView = findViewById(R.id.login_progress);
		findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
	}

	private void attemptLogin() {
		// Taps during a running login are ignored.
		if (mAuthTask != null) {
			return;
		}
		mAccountView.setError(null);
		mPasswordView.setError(null);
		String username = mAccountView.getText().toString();
		String password = mPasswordView.getText().toString();
		// The account is checked first, so with both fields empty only the account error shows.
		if (TextUtils.isEmpty(username)) {
			mAccountView.setError(getString(R.string.error_field_required));
			mAccountView.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			mPasswordView.requestFocus();
		} else {
			mProgressView.setVisibility(View.VISIBLE);
			mAuthTask = new UserLoginTask(username, password);
			mAuthTask.execute((Void) null);
		}
	}

	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		private final String username;
		private final String password;
		private String errorMsg = "";

		UserLoginTask(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Both values are URL-encoded as UTF-8, so an & or = in a password cannot split
				// the form.
				String body = "username=" + URLEncoder.encode(username, "UTF-8") + "&password="
						+ URLEncoder.encode(password, "UTF-8");
				URL url = new URL(getString(R.string.chsiPassportLogin));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(30 * 1000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				out.writeBytes(body);
				out.close();
				int code = conn.getResponseCode();
				// 403 and 500 get their own messages; any other code that is not 200 gets the
				// generic one.
				if (code == 403) {
					errorMsg = getString(R.string.error_403);
				} else if (code == 500) {
					errorMsg = getString(R.string.error_500);
				} else if (code != 200) {
					errorMsg = getString(R.string.error_unknowm);
				} else {
					InputStream in = conn.getInputStream();
					// The \A delimiter makes the whole stream one token; an empty body gives "",
					// which the JSON parser then rejects.
					Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
					String reply = scanner.hasNext() ? scanner.next() : "";
					scanner.close();
					JSONObject json = new JSONObject(reply);
					if ("SUCCESS".equalsIgnoreCase(json.getString("status"))) {
						String ticket = null;
						String cookie = conn.getHeaderField("Set-Cookie");
						// From "CASTGC=abc; Path=/" this keeps "abc"; a missing or differently
						// named cookie leaves the ticket null.
						if (cookie != null && cookie.startsWith("CASTGC=")) {
							ticket = cookie.substring("CASTGC=".length()).split(";")[0];
						}
						saveLogin(json, ticket);
						return true;
					}
					// A reply whose status is not SUCCESS takes its text from the first entry of
					// "messages".
					errorMsg = json.getJSONArray("messages").getJSONObject(0).getString("msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including unparsable JSON or a failure in saveLogin, ends here
				// with the no-network message.
				errorMsg = getString(R.string.no_network_connection);
			}
			return false;
		}

		private void saveLogin(JSONObject json, String ticket) throws Exception {
			SharedPreferences.Editor editor = getSharedPreferences("logindata", Context.MODE_PRIVATE).edit();
			editor.putString("userId", json.getString("userId"));
			editor.putString("username", json.getString("username"));
			editor.putString("xm", json.getString("xm"));
			editor.putString("auth", ticket);
			editor.putString("cookie", "CASTGC=" + ticket);
			// the token that the message calls send, got as the login checks get it
			editor.putString("CASJWC", ChsiHttpClient.checkAuthorization(getString(R.string.chsiLogin), ticket));
			// commit writes synchronously, so the values are stored before the next step runs.
			editor.commit();
			// the message database follows userId, so the key goes in only once it is stored
			new MessageDao(LoginActivity.this).insertSecurityInfo(json.getString("key"), json.getString("ver"));
		}

		@Override
		protected void onPostExecute(Boolean success) {
			mAuthTask = null;
			mProgressView.setVisibility(View.GONE);
			if (success) {
				// Receivers of LOGIN_RECEIVED_ACTION learn of the sign-in, and RESULT_OK tells the
				// screen that started this one.
				sendBroadcast(new Intent(FragmentPageSetting.LOGIN_RECEIVED_ACTION));
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			mProgressView.setVisibility(View.GONE);
		}
	}
}
