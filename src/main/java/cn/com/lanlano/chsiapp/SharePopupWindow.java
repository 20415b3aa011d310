/*
 * A full-width popup built from share_popup whose four buttons each act and then close it. The two
 * share buttons send the URL given at construction as a webpage message through the activity's
 * API, with the URL as its title. The file button hands a picker intent to the activity, and the
 * result comes back under REQUEST_PICK_FILE.
 */
package cn.com.lanlano.chsiapp;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.com.lanlano.chsiapp.scanshow.ScanShowActivity;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

/**
 * Shares the shown page to WeChat friends or moments, or starts the file picker (request code 257,
 * handled by ScanShowActivity).
 */
public class SharePopupWindow extends PopupWindow {
	public static final int REQUEST_PICK_FILE = 257;
	private final ScanShowActivity activity;
	private final String url;

	public SharePopupWindow(ScanShowActivity activity, String url) {
		// The last argument makes the popup focusable, so it takes focus while shown.
		super(LayoutInflater.from(activity).inflate(R.layout.share_popup, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		this.url = url;
		View view = getContentView();
		view.findViewById(R.id.share_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWebpage(SendMessageToWX.Req.WXSceneSession);
			}
		});
		view.findViewById(R.id.share_moments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWebpage(SendMessageToWX.Req.WXSceneTimeline);
			}
		});
		view.findViewById(R.id.share_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// Started from the activity, not the popup, so the picker result reaches that
				// activity's onActivityResult.
				SharePopupWindow.this.activity.startActivityForResult(intent, REQUEST_PICK_FILE);
				dismiss();
			}
		});
		view.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void shareWebpage(int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = url;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The time suffix gives each request its own transaction string, so replies can be told
		// apart.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		activity.getApi().sendReq(req);
		dismiss();
	}
}
