/*
 * Builds the home tab: it inflates a layout, binds a scan image and nine text entries to click
 * listeners, and turns each click into an Activity launch. Each text entry starts ShowHelpActivity
 * with a "showUrl" and a "title" extra read from string resources. The scan button starts
 * MipcaActivityCapture for a result. When that capture returns RESULT_OK, onActivityResult takes
 * the "result" string from its extras and hands it to ScanShowActivity as "showUrl". The listeners
 * are built as fields when the fragment is constructed, but they are attached to views only in
 * onCreateView.
 */
package cn.com.lanlano.chsiapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.scanshow.ScanShowActivity;
import cn.com.lanlano.chsiapp.showhelp.ShowHelpActivity;

import com.example.qr_codescan.MipcaActivityCapture;

/**
 * As a support-library Fragment, it uses getActivity() as the Intent context, and
 * startActivityForResult routes results back to this fragment's onActivityResult.
 */
public class FragmentPageHome extends Fragment {

	/**
	 * The result code that a successful capture carries.
	 */
	public static final int RESULT_OK = Activity.RESULT_OK;
	/**
	 * Log tag for the URL traces written before each help page launch.
	 */
	private final String TAG = "FragmentPageHome";

	/**
	 * 扫描
	 */
	private ImageView btnscan;
	/**
	 * Shared by both launches in this fragment: the capture screen and the ScanShowActivity
	 * started from its result.
	 */
	private static final int SCANNING_REQUEST_CODE = 1; // 扫描二维码的请求码

	/**
	 * Text entries on the home layout; onCreateView wires each one to a listener below, and
	 * TV_xjxl and TV_xlyz share one.
	 */
	private TextView TV_xjxl;
	private TextView TV_xlyz;
	private TextView TV_xlcx;
	private TextView TV_gdjyxl;
	private TextView TV_zdjyxl;
	private TextView TV_gdjycjd;
	private TextView TV_gkcjd;
	private TextView TV_zkcjd;
	private TextView TV_hkcjd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with a null root, so no parent applies the top element's layout
		// params here; the fragment manager attaches the returned view.
		View view = inflater.inflate(R.layout.fragment_fragment_page_home, null);

		// Each findViewById result is cast without a null check, so every id must exist in
		// fragment_fragment_page_home, or the setOnClickListener calls below throw.
		TV_xjxl = (TextView) view.findViewById(R.id.content_xjxl);
		TV_xlyz = (TextView) view.findViewById(R.id.content_xlyz);
		TV_xlcx = (TextView) view.findViewById(R.id.content_xlcx);
		TV_gdjyxl = (TextView) view.findViewById(R.id.content_gdjyxl);
		TV_zdjyxl = (TextView) view.findViewById(R.id.content_zdjyxl);
		TV_gdjycjd = (TextView) view.findViewById(R.id.content_gdjycjd);
		TV_gkcjd = (TextView) view.findViewById(R.id.content_gkcjd);
		btnscan = (ImageView) view.findViewById(R.id.btn_scan);
		TV_zkcjd = (TextView) view.findViewById(R.id.content_zkcjd);
		TV_hkcjd = (TextView) view.findViewById(R.id.content_hkcjd);

		TV_xjxl.setOnClickListener(xjxl_OnClickListener);
		// TV_xlyz reuses the xjxl listener, so it opens the same URL and title as TV_xjxl.
		TV_xlyz.setOnClickListener(xjxl_OnClickListener);
		TV_xlcx.setOnClickListener(xlcx_OnClickListener);
		TV_gdjyxl.setOnClickListener(gdjyxl_OnClickListener);
		TV_zdjyxl.setOnClickListener(zdjyxl_OnClickListener);
		TV_gdjycjd.setOnClickListener(gdjycjd_OnClickListener);
		TV_gkcjd.setOnClickListener(gkcjd_OnClickListener);
		btnscan.setOnClickListener(btnscan_OnClickListener);
		TV_zkcjd.setOnClickListener(zkcjd_OnClickListener);
		TV_hkcjd.setOnClickListener(hkcjd_OnClickListener);

		return view;
	}

	/**
	 * Each listener only forwards to one private launch method, which keeps the Intent building
	 * out of the anonymous classes.
	 */
	private OnClickListener btnscan_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			scan();
		}
	};

	private OnClickListener xjxl_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showxjxl();
		}
	};

	private OnClickListener xlcx_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showxlcx();
		}
	};

	private OnClickListener gdjyxl_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showgdjyxl();
		}
	};

	private OnClickListener zdjyxl_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showzdjyxl();
		}
	};

	private OnClickListener gdjycjd_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showgdjycjd();
		}
	};

	private OnClickListener gkcjd_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showgkcjd();
		}
	};

	private OnClickListener zkcjd_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showzkcjd();
		}
	};

	private OnClickListener hkcjd_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showhkcjd();
		}
	};

	private void scan() {
		// 打开扫描界面，哈哈
		Intent intent = new Intent();
		intent.setClass(getActivity(), MipcaActivityCapture.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task forward and finishes the
		// activities above it, instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The result comes back in onActivityResult under SCANNING_REQUEST_CODE.
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}


	/**
	 * The help launches below follow one pattern: ShowHelpActivity gets the page address as
	 * "showUrl" and the header text as "title", both read from string resources at click time.
	 */
	private void showxjxl() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShowHelpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showUrl", getString(R.string.xjxl_url));
		// This entry pairs xjxl_url with the zxyz_title string.
		intent.putExtra("title", getString(R.string.zxyz_title));
		Log.d(TAG, "[onItemClick] , showUrl == " + getString(R.string.xjxl_url));
		startActivity(intent);
	}

	private void showxlcx() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShowHelpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showUrl", getString(R.string.xlcx_url));
		intent.putExtra("title", getString(R.string.xlcx));
		Log.d(TAG, "[onItemClick] , showUrl == " + getString(R.string.xlcx_url));
		startActivity(intent);
	}

	private void showgdjyxl() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShowHelpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showUrl", getString(R.string.gdjyxl_url));
		// The gdjyxl, zdjyxl, gdjycjd, gkcjd, zkcjd and hkcjd pages all use rzbg_title and differ
		// only in their URL resource.
		intent.putExtra("title", getString(R.string.rzbg_title));
		Log.d(TAG, "[onItemClick] , showUrl == "
				+ getString(R.string.gdjyxl_url));
		startActivity(intent);
	}

	private void showzdjyxl() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShowHelpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showUrl", getString(R.string.zdjyxl_url));
		intent.putExtra("title", getString(R.string.rzbg_title));
		Log.d(TAG, "[onItemClick] , showUrl == "
				+ getString(R.string.zdjyxl_url));
		startActivity(intent);
	}

	private void showgdjycjd() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShowHelpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showUrl", getString(R.string.gdjycjd_url));
		intent.putExtra("title", getString(R.string.rzbg_title));
		Log.d(TAG, "[onItemClick] , showUrl == "
				+ getString(R.string.gdjycjd_url));
		startActivity(intent);
	}

	private void showgkcjd() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShowHelpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showUrl", getString(R.string.gkcjd_url));
		intent.putExtra("title", getString(R.string.rzbg_title));
		Log.d(TAG, "[onItemClick] , showUrl == "
				+ getString(R.string.gkcjd_url));
		startActivity(intent);
	}

	private void showzkcjd() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShowHelpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showUrl", getString(R.string.zkcjd_url));
		intent.putExtra("title", getString(R.string.rzbg_title));
		Log.d(TAG, "[onItemClick] , showUrl == "
				+ getString(R.string.zkcjd_url));
		startActivity(intent);
	}

	private void showhkcjd() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShowHelpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showUrl", getString(R.string.hkcjd_url));
		intent.putExtra("title", getString(R.string.rzbg_title));
		Log.d(TAG, "[onItemClick] , showUrl == "
				+ getString(R.string.hkcjd_url));
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only SCANNING_REQUEST_CODE is handled; any other code falls to default and is ignored.
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			// Any other result code, such as a cancelled capture, leaves the screen as it is.
			if (resultCode == RESULT_OK) {
				// The intent is read without a null check; the code relies on a RESULT_OK result
				// carrying extras with a "result" string.
				Bundle bundle = intent.getExtras();

				// 显示扫描到的内容

				Intent scanresult = new Intent();
				scanresult.setClass(getActivity(), ScanShowActivity.class);
				scanresult.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The scanned text is passed on exactly as the capture returned it.
				scanresult
						.putExtra("showUrl", bundle.getString("result"));

				// ScanShowActivity is launched under the same request code, so if it finishes with
				// RESULT_OK, its result comes back through this same case and its extras are read
				// as a capture result.
				startActivityForResult(scanresult, SCANNING_REQUEST_CODE);
			}
			break;
		default:
			break;
		}
	}
}
