/*
 * Shows a help page from the "showUrl" intent extra in a WebView, under a custom action bar that
 * carries the "title" extra and has back and close buttons. onCreate sets up the WebView, the
 * loading and error views and the cache mode, starts the load and registers the screen with
 * MyApplication. HelpWebViewClient hides the page while it loads, shows it when the load ends
 * cleanly, and on failure shows either a no-network note or a reload link. The custom back button
 * and the hardware back key both step back through the WebView history first and finish the screen
 * only when there is nothing to go back to.
 */
package cn.com.lanlano.chsiapp.showhelp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.MyApplication;
import cn.com.lanlano.chsiapp.R;
import cn.jpush.android.api.JPushInterface;

//使用帮助
public class ShowHelpActivity extends ActionBarActivity {
	private static final String TAG = " ShowHelpActivity";
    private WebView showview;
    private String showUrl; //帮助页面地址

    private ActionBar actionBar;
    /**加载结果*/
    private int error = 0;
    /**加载中显示*/
    private TextView loading;
    /**加载中指示进度*/
    private View mProgressView;
    /**页面加载失败提示*/
    private TextView reload;
    /**
     * Shown only when a load fails while offline; nothing in this screen hides it again.
     */
    private TextView nonet;
    /**
     * Read in onCreate and shown when the options menu is built, which happens after onCreate.
     */
    private String title;
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_help);
        showview = (WebView) findViewById(R.id.webView);
        WebSettings settings = showview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        Intent intent = getIntent();

		showview.setWebViewClient(new HelpWebViewClient());
		showview.setWebChromeClient(new WebChromeClient());
		showview.setDownloadListener(new HelpDownloadListener());
        // The cache mode is chosen once: online uses normal caching, offline prefers any cached
        // copy.
        if (MainActivityFrame.isNetworkAvailable(this)) {
            showview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            showview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

		Bundle extras = intent.getExtras();
		extras.getString(JPushInterface.EXTRA_MESSAGE);
		
		reload = (TextView) findViewById(R.id.reload);
        reload.setOnClickListener(reloadClickListener);
        // Hidden until an online load failure shows it.
        reload.setVisibility(View.GONE);
        nonet = (TextView) findViewById(R.id.nonet);
        nonet.setVisibility(View.GONE);
        loading = (TextView) findViewById(R.id.loading);
        mProgressView = findViewById(R.id.login_progress);
        // Stored in a field as well as loaded, and logged so the requested address shows in the
        // log.
        showUrl = intent.getStringExtra("showUrl");
        Log.d(TAG,"showUrl = intent.getStringExtra(\"showUrl\")"+" = :"+showUrl);
        title = intent.getStringExtra("title");
		showview.loadUrl(showUrl);
		MyApplication.getInstance().addActivity(this);

    }
    

	/**
	 * Reloads the current page and hides the link; onPageStarted hides the WebView again until the
	 * load ends.
	 */
	View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showview.reload();
            showview.setVisibility(View.VISIBLE);
            reload.setVisibility(View.GONE);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No menu is inflated; creating the menu only installs the custom action bar, and
        // returning true keeps the menu enabled.
        setActionBarLayout(R.layout.actionbar, title, ShowHelpActivity.this);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        // Both branches return false without calling the superclass, so the back key never reaches
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (showview.canGoBack()) {
            	showview.goBack();
                return false;                
            } else {
                finish();
                return false;
            }    
        }    
        return super.onKeyDown(keyCode, event);    
    }

    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        } else {
        	switch (item.getItemId()) {
	            // Home simply finishes, with no history step, unlike the custom back button.
	            case android.R.id.home:
	                finish();
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
            }
        }
    }
    
    /**
     * Clears the standard title and shows only the inflated custom view with the given title and
     * the back and close buttons.
     */
    public void setActionBarLayout(int layoutId,String title,Context ctx) {  
        actionBar =getSupportActionBar();  
        if (null != actionBar) {  
            actionBar.setTitle("");  
            actionBar.setDisplayShowHomeEnabled(false);  
            actionBar.setDisplayShowCustomEnabled(true);  
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);  
            LayoutInflater inflater = (LayoutInflater) this  
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            // The throwaway LinearLayout gives the inflated root its layout params without
            // attaching it.
            View v = inflater.inflate(layoutId, new LinearLayout(ctx), false);
            TextView mytitle = (TextView) v.findViewById(R.id.tvTitle);
            mytitle.setText(title);
            actionBar.setCustomView(v);
            
            // Assumes the support action bar hosts custom views in a Toolbar; zero insets let the
            // view span the whole width.
            Toolbar parent =(Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);
            
            ImageButton back = (ImageButton) v  
                    .findViewById(R.id.btnBack);
            ImageButton close = (ImageButton) v  
                    .findViewById(R.id.btnClose);
            // Same rule as the back key: go back in the WebView if possible, otherwise finish.
            back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
	                    if (showview.canGoBack()) {
	                    	showview.goBack();
	                    } else {
	                        finish();
	                    }
				}
            });

            // Finishes at once, whatever the WebView history holds.
            close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
            });

        }  
    }

	private class HelpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        	// Every link opens in this same WebView instead of another app.
        	view.loadUrl(url);
        	Log.d(TAG,"[shouldOverrideUrlLoading] , url == " + url);
            return true;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        	Log.d(TAG,"[onPageStarted]");
            super.onPageStarted(view, url, favicon);
            loading.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            Log.d(TAG,"[onPageFinished] url== " + url);
        	loading.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            // Only an error-free load reveals the page; otherwise the flag is reset for the next
            // load.
            if (error == 0) {
                view.setVisibility(View.VISIBLE);
            } else {
                error = 0;//恢复error值
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // 证书无效时不继续加载
            handler.cancel();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Offline and online failures differ: offline only shows the no-network note and a
            // toast, and the WebView stays hidden from onPageStarted, while online empties the
            // page, stops the load and shows the reload link.
            error = 1;//WebView加载不到页面error值为1，成功则error值为0
            Log.d(TAG,"[onReceivedError] errorCode == "+errorCode);
            if(!MainActivityFrame.isNetworkAvailable(ShowHelpActivity.this)){
            	nonet.setVisibility(View.VISIBLE);
                //如果页面加载网络出错，则显示提示语句
                Toast.makeText(ShowHelpActivity.this,
                        ShowHelpActivity.this.getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
            }else{
            String result = "";
            // 清空页面内容
            view.loadUrl("javascript:document.body.innerHTML=\"" + result
                    + "\"");
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading(); // 停止加载
            view.clearView(); // 清除webview
            view.setVisibility(View.GONE);
            
            reload.setVisibility(View.VISIBLE);}
        }
    }

    /**
     * Downloads are passed to the system as an ACTION_VIEW intent instead of being saved by the
     * app.
     */
    private class HelpDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype,
                final long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        }

    }

}
