/*
 * Shows the page named by the "showUrl" intent extra in a WebView and lets the user share it or
 * send a picked file to a WeChat chat. onCreate registers the WeChat API, sets up the WebView and
 * starts the load. ScanWebViewClient then swaps the loading text, progress view, WebView and
 * reload link as pages start, finish or fail, and the error field carries a failure from
 * onReceivedError to the next onPageFinished. The share menu item opens a SharePopupWindow built
 * with this activity and showUrl. A picked file comes back through onActivityResult, which builds
 * the message, sends it and closes the screen.
 */
package cn.com.lanlano.chsiapp.scanshow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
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
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.SharePopupWindow;
import cn.com.lanlano.chsiapp.ThumbnailUtil;
import cn.com.lanlano.chsiapp.filepicker.FilePathResolver;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

//扫描结果显示
public class ScanShowActivity extends ActionBarActivity {
	private final String TAG = "ScanShowActivity";
	
	/**
	 * Read once when the class loads; "/tencent/" is appended to it and passed as the third
	 * argument to FilePathResolver.resolve.
	 */
	private static final String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();
    private IWXAPI api;
    private ActionBar actionBar;
    private int scene;
    private WebView showview;
    private TextView reload;
    private TextView loading;
    /**
     * 1 after onReceivedError, 0 otherwise; onPageFinished reads it and resets it, so a failed
     * load keeps the WebView hidden for that one finish only.
     */
    private int error = 0;
    private View mProgressView;
    /**
     * 分享页面url
     */
    private String showUrl;

    /**
     * A new popup is created on each share tap and replaces the previous reference.
     */
    private SharePopupWindow sharePopup;

    /**
     * Appends the current millisecond count to the type, so at millis 12345 "appdata" gives
     * "appdata12345"; a null type gives just "12345".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Exposes the loaded page address to other code, such as the share popup.
     */
    public String getShowUrl() {
        return showUrl;
    }

    /**
     * Exposes the API registered in onCreate, so other code can send requests through the same
     * registered instance.
     */
    public IWXAPI getApi() {
        return api;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true is what makes the inflated scan_show items appear.
        getMenuInflater().inflate(R.menu.scan_show, menu);
        return true;
    }

    /**
     * Only REQUEST_PICK_FILE is handled here, and only when a file was picked. Every other code
     * just goes to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case SharePopupWindow.REQUEST_PICK_FILE:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // The picked file is attached by its resolved path, and the same path is used to
                // build the 150x150 thumbnail.
                WXAppExtendObject appdata = new WXAppExtendObject();
                appdata.filePath = FilePathResolver.resolve(this, data, SDCARD_ROOT + "/tencent/");
                appdata.extInfo = "this is ext info";

                WXMediaMessage msg = new WXMediaMessage();
                msg.setThumbImage(ThumbnailUtil.createThumbnail(appdata.filePath, 150, 150, true));
                msg.title = "this is title";
                msg.description = "this is description";
                msg.mediaObject = appdata;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The "appdata" prefix plus a timestamp keeps the request's transaction id
                // distinct.
                req.transaction = buildTransaction("appdata");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                // The chat scene is always used here, and the request is sent before this screen
                // closes.
                api.sendReq(req);
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_show);

        // 实例化 IWXAPI
        // 实例化包含应用 id 的对象。
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // 将应用注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");

        // The support action bar is used without a null check, so the theme must supply one.
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.action_bar)));

        showview = (WebView) findViewById(R.id.webView);
        WebSettings settings = showview.getSettings();
        // JavaScript must stay on, because onReceivedError empties the page with a javascript:
        // URL.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        Intent intent = getIntent();
        showview.setWebViewClient(new ScanWebViewClient());
        showview.setWebChromeClient(new WebChromeClient());
        showview.setDownloadListener(new ScanDownloadListener());
        // The cache mode is fixed when the screen is created; offline, a cached copy is shown even
        // if stale, and the network is used only when no copy exists.
        if (MainActivityFrame.isNetworkAvailable(this)) {
            showview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            showview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Kept in a field so the share popup and getShowUrl see the same address that is loaded.
        showUrl = intent.getStringExtra("showUrl");
        showview.loadUrl(intent.getStringExtra("showUrl"));

        reload = (TextView) findViewById(R.id.reload);
        reload.setOnClickListener(reloadClickListener);
        // Hidden until onReceivedError shows it.
        reload.setVisibility(View.GONE);

        loading = (TextView) findViewById(R.id.loading);
        mProgressView = findViewById(R.id.login_progress);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }else{
        	// For the home item the screen finishes, and control then continues to the share check
        	// and the superclass call below.
        	switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	        }
        }
        

        if (id == R.id.action_share) {
            sharePopup = new SharePopupWindow(ScanShowActivity.this, showUrl);
            // 500 pixels tall, pinned to the bottom centre of the scanmain view.
            sharePopup.setHeight(500);
            sharePopup.showAtLocation(findViewById(R.id.scanmain), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Reloads the current page; onPageStarted then hides the WebView again until the load ends, so
     * the VISIBLE set here lasts only briefly.
     */
    View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showview.reload();
            showview.setVisibility(View.VISIBLE);
            reload.setVisibility(View.GONE);
        }
    };

    private class ScanWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            Log.d(TAG, "[shouldOverrideUrlLoading] url == " + url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            Log.d(TAG, "[onPageStarted]");
            super.onPageStarted(view, url, favicon);
            loading.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.VISIBLE);
            // The WebView stays hidden during loading so a half-drawn or failed page is never
            // shown.
            view.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            Log.d(TAG, "[onPageFinished] error == " + error);
            Log.d(TAG, "[onPageFinished] url== " + url);
            loading.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            // The page is shown only if no error came since the load started.
            if (error == 0) {
                view.setVisibility(View.VISIBLE);
            } else {
                error = 0; // 恢复error值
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
            error = 1; // WebView加载不到页面error值为1，成功则error值为0
            Log.d(TAG, "[onPageStarted] error == " + error);
            if (!MainActivityFrame.isNetworkAvailable(ScanShowActivity.this)) {
                // 如果页面加载网络出错，则显示提示语句
                Toast.makeText(ScanShowActivity.this,
                		ScanShowActivity.this.getString(R.string.no_network_connection),
                        Toast.LENGTH_SHORT).show();
            }
            // The body is emptied so the WebView's own error page does not appear if the WebView
            // is shown again.
            String result = "";
            // 清空页面内容
            view.loadUrl("javascript:document.body.innerHTML=\"" + result
                    + "\"");
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading(); // 停止加载
            view.clearView(); // 清除webview
            view.setVisibility(View.GONE);
            // view and showview are the same WebView, since this client is attached only to
            // showview.
            showview.setVisibility(View.GONE);
            reload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads are not saved in the app; the URL goes to whichever app handles ACTION_VIEW, and
     * startActivity throws ActivityNotFoundException if none does.
     */
    private class ScanDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype,
                final long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        }

    }

}
