/*
 * Shows, in a WebView, the web page whose address arrives in the launching intent's "showUrl"
 * extra, and keeps every followed link inside that same view. onCreate configures the WebView and
 * starts the load. NewsWebViewClient then switches between three states as loads start, finish or
 * fail: loading text and progress view while loading, the WebView after a load with no error, and
 * the reload text after a failure. The error field carries a failure from onReceivedError to the
 * following onPageFinished. File downloads are handed to another app through an ACTION_VIEW
 * intent.
 */
package cn.com.lanlano.chsiapp.shownews;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.MyApplication;
import cn.com.lanlano.chsiapp.R;
import cn.jpush.android.api.JPushInterface;

public class NewsActivity extends ActionBarActivity {	
	private WebView showview;    
	private TextView loading;
	private TextView reload;
	private View mProgressView;
	
	private ActionBar actionBar;
	
	private static final String TAG = " NewsActivity";
	private String showUrl;
	/**
	 * Set to 1 by onReceivedError and cleared by the next onPageFinished, so the WebView stays
	 * hidden after a failed load instead of being shown.
	 */
	private int error = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar)));
		
		
		showview = (WebView)this.findViewById(R.id.webView);
		WebSettings webSettings = showview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		Intent intent = getIntent();
		showview.setWebViewClient(new NewsWebViewClient());
		showview.setWebChromeClient(new WebChromeClient());
		showview.setDownloadListener(new NewsDownloadListener());
		// Online, the cache follows normal HTTP rules; offline, cached copies are used even when
		// expired, so pages opened before can still appear.
		if(MainActivityFrame.isNetworkAvailable(this)){
			showview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}else{
			showview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		Bundle bundle = intent.getExtras();
		String x = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		reload = (TextView)findViewById(R.id.reload);
		reload.setOnClickListener(reloadClickListener);
		reload.setVisibility(View.GONE);
		loading = (TextView)findViewById(R.id.loading);
		
		mProgressView = findViewById(R.id.login_progress);
		
		showUrl = intent.getStringExtra("showUrl");
		Log.d(TAG, "showUrl = intent.getStringExtra(\"showUrl\") = :"+showUrl);
		
		showview.loadUrl(showUrl);
		// Registers this activity with the MyApplication singleton, as PushSettingActivity also
		// does.
		MyApplication.getInstance().addActivity(NewsActivity.this);
		
	}

	/**
	 * The WebView becomes visible here at once; the onPageStarted callback for the reload then
	 * hides it again until the load finishes.
	 */
	View.OnClickListener reloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showview.reload();
			showview.setVisibility(View.VISIBLE);
			reload.setVisibility(View.GONE);
		}
	};

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * The settings id is consumed with no action; the Up (home) button finishes the activity and
	 * the event still goes on to the superclass.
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
	
	
	/**
	 * Nothing is downloaded in this app; the URL is passed to whatever activity handles
	 * ACTION_VIEW for it.
	 */
	private class NewsDownloadListener implements DownloadListener{
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	
	private class NewsWebViewClient extends WebViewClient {
	
		// 在开始加载网页时会回调
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "[onPageStarted]");
			super.onPageStarted(view, url, favicon);
			loading.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.VISIBLE);
			// The page is hidden while it loads, so the loading text and progress view take its
			// place.
			view.setVisibility(View.GONE);
		}

		// 加载完成时会回调
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "[onPageFinished] url== " + url);
			loading.setVisibility(View.GONE);
			mProgressView.setVisibility(View.GONE);
			// The page is shown only if this load reported no error; otherwise the flag is reset
			// so the next load can show normally.
			if(error == 0){
				view.setVisibility(View.VISIBLE);
			}else{
				error = 0;
			}
			super.onPageFinished(view, url);
		}

		// 设置跳转的URL在自己的WebView里面加载
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same view, and returning true stops the system from
			// handing the link to another app.
			view.loadUrl(url);
			Log.d(TAG, "[shouldOverrideUrlLoading] , url == " + url);
			// 返回true表示由应用自己处理该链接
			return true;
		}

		/*
		 * 网页加载失败时会回调
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			
			error =1;
			Log.d(TAG, "[onReceivedError] errorCode == " + errorCode);
			// The toast appears only when the failure happens without a network; other errors only
			// show the reload text.
			if(!MainActivityFrame.isNetworkAvailable(NewsActivity.this))
				Toast.makeText(NewsActivity.this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
			String data = "";
			view.loadUrl("javascript:document.body.innerHTML=\"" + data + "\"");

			super.onReceivedError(view, errorCode, description, failingUrl);
			// Stops and clears the failed page, hides it and shows the reload text, whose click
			// handler undoes these steps.
			view.stopLoading();//停止加载
			view.clearView();
			view.setVisibility(View.GONE);
			reload.setVisibility(View.VISIBLE);
		}

		// 证书有误时取消加载
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling makes any page with a certificate error fail to load instead of
			// proceeding.
			handler.cancel();
		}
	}

}
