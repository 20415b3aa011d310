/*
 * Builds the home screen from a JSON config that is read only from ContentCache. onCreateView
 * inflates a layout whose template rows, text views and bottom view act as style sources, then
 * setViewByConf clears the table and rebuilds it from the config's "home" array. Each item's icon
 * first shows a placeholder; an ImageLoadTask later swaps in the real icon, reading the image
 * cache first and downloading on a miss. Tapping an item opens ShowHelpActivity with its showUrl
 * and title. The scan button starts MipcaActivityCapture for a result, and a RESULT_OK result
 * sends the returned "result" string to ScanShowActivity.
 */
package cn.com.lanlano.chsiapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.db.ContentCache;
import cn.com.lanlano.chsiapp.icon.IconKind;
import cn.com.lanlano.chsiapp.scanshow.ScanShowActivity;
import cn.com.lanlano.chsiapp.showhelp.ShowHelpActivity;

import com.example.qr_codescan.MipcaActivityCapture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPageSyncHome extends Fragment {
	public static final int RESULT_OK = Activity.RESULT_OK;
	private final String TAG = "FragmentPageSyncHome";
	private JSONObject jsonObject;
	private ViewGroup viewGroup;
	private TableRow mtableTitleRow;
	private TableRow mtableTextRow;
	private View mbottomView;
	private TextView mtitleTextView;
	private TextView mtextTextView;
	private ImageView btnscan;
	private static final int SCANNING_REQUEST_CODE = 1;
	/**
	 * Cache kind under which the home config JSON is looked up; it matches the default image kind
	 * of ImageLoadTask.
	 */
	private static final int usedFor = IconKind.HOME_ICON.ordinal();

	private OnClickListener btnscan_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			scan();
		}
	};

	class ImageLoadTask extends AsyncTask<Void, Void, Drawable> {
		private String url;
		private int type = IconKind.HOME_ICON.ordinal();
		// Taken when the task is made, as the icon may still load after the fragment has left.
		private Context context = getActivity();

		@Override
		protected Drawable doInBackground(Void... params) {
			// Cache first: a null or empty byte array counts as a miss and falls through to the
			// network, which may also return null.
			ContentCache cache = new ContentCache(context);
			byte[] content = cache.getImage(this.url, this.type);
			if (content == null || content.length <= 0) {
				content = getImageContentByUrl(this.url);
			}

			Drawable icon = null;
			if (content != null && content.length > 0) {
				// The bytes are written back even when they came from the cache, so a hit rewrites
				// the same entry.
				cache.saveImage(this.url, content, this.type);
				InputStream in = new ByteArrayInputStream(content);
				icon = Drawable.createFromStream(in, "img");
				// If closing the in-memory stream throws, the decoded icon is discarded and the
				// placeholder below is used instead.
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
					icon = null;
				}
			}

			// fall back to the placeholder image when nothing could be loaded
			if (icon == null) {
				icon = context.getResources().getDrawable(R.drawable.img_temp);
			}

			return icon;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			this.onDrawableLoaded(result);
		}

		/**
		 * Hook that does nothing by default; getDrawableByUrl overrides it. It runs on the UI
		 * thread because onPostExecute does.
		 */
		protected void onDrawableLoaded(Drawable result) {
		}
	}

	/**
	 * Text item that remembers the page it opens and that page's title.
	 */
	class HelpItemView extends TextView {
		private String showUrl;
		private String title;

		public HelpItemView(Context context, String showUrl, String title) {
			super(context);
			this.showUrl = showUrl;
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public String getShowUrl() {
			return showUrl;
		}
	}

	private Drawable getDrawableByUrl(String url, final TextView textView) {
		ImageLoadTask task = new ImageLoadTask() {
			@Override
			protected void onDrawableLoaded(Drawable result) {
				// Takes its bounds from the text view's current top drawable. setViewByConf sets
				// that placeholder on the UI thread right after this method returns, before
				// onPostExecute can run, so the icon takes the placeholder's size.
				result.setBounds(textView.getCompoundDrawables()[1].getBounds());
				textView.setCompoundDrawables(null, result, null, null);
			}
		};
		// Must be set before execute, since doInBackground reads it on the worker thread.
		task.url = url;

		Drawable image = null;
		try {
			// The icon loads in the background, and the placeholder returned here shows on
			// textView until onDrawableLoaded puts the icon in its place. A task that fails to
			// start yields null.
			task.execute();
			image = getResources().getDrawable(R.drawable.img_temp);
		} catch (Exception e1) {
			image = null;
			e1.printStackTrace();
		}

		return image;
	}

	public byte[] getImageContentByUrl(String url) {
		byte[] result = null;
		ByteArrayOutputStream byteap = null;
		HttpURLConnection conn = null;
		try {
			URL httpUrl = new URL(url);
			conn = (HttpURLConnection) httpUrl.openConnection();
			conn.setReadTimeout(30 * 1000);
			// Any status other than 200 yields null, and the caller then falls back to the
			// placeholder.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The image is decoded and re-encoded as PNG, so cached bytes are PNG whatever the
				// server sent. If decoding returns null, compress throws and the catch returns
				// null.
				Bitmap bm = BitmapFactory.decodeStream(conn.getInputStream());
				byteap = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.PNG, 100, byteap);
				result = byteap.toByteArray();
			} else {
				result = null;
			}
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		} finally {
			// Runs on success and on failure alike, releasing the connection and the buffer.
			if (conn != null) {
				conn.disconnect();
			}
			if (byteap != null) {
				try {
					byteap.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	private JSONObject getHomeConfJson() {
		ContentCache cache = new ContentCache(getActivity());

		// The cache key is the chsiHomeConfig string resource. Nothing here fetches the config, so
		// the result is null unless it was cached earlier, or when the bytes are not valid JSON.
		String chsiHomeConfig = this.getString(R.string.chsiHomeConfig);
		byte[] content = cache.getJson(chsiHomeConfig, usedFor);
		JSONObject result = null;

		if (content != null) {
			try {
				String json = new String(content, "UTF-8");
				result = new JSONObject(json);
			} catch (Exception e) {
				result = null;
				e.printStackTrace();
			}
		}

		return result;
	}

	private void scan() {
		Intent intent = new Intent();
		intent.setClass(this.getActivity(), MipcaActivityCapture.class);
		// FLAG_ACTIVITY_CLEAR_TOP: if the capture activity is already in the task, the activities
		// above it are finished rather than a second copy started.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The scanned text arrives in the "result" extra and is passed on as showUrl.
				Bundle bundle = data.getExtras();
				Intent intent = new Intent();
				intent.setClass(this.getActivity(), ScanShowActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("showUrl", bundle.getString("result"));

				// Reuses SCANNING_REQUEST_CODE, so a RESULT_OK coming back from ScanShowActivity
				// is handled by this same case.
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}

			break;
		}

	}

	/**
	 * Each entry has a tagType. "TableRow" entries have a type of "title" (value items carry text)
	 * or "row" (value items carry text, showUrl, title and iconUrl). A "View" entry of type
	 * "bottom" adds a copy of the bottom view. Other combinations are skipped.
	 */
	private void setViewByConf(JSONArray json, ViewGroup layout) {
		// Clears the layout, templates included. The templates stay reachable through their
		// fields, so their styles can still be read.
		layout.removeAllViews();

		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.getJSONObject(i);
				if ("TableRow".equals(obj.getString("tagType"))) {
					// The template rows are emptied whenever a TableRow entry is seen. Only their
					// padding and background are used afterwards.
					this.mtableTitleRow.removeAllViews();
					this.mtableTextRow.removeAllViews();
					if ("title".equals(obj.getString("type"))) {
						TableRow row = new TableRow(this.getActivity());
						row.setPadding(this.mtableTitleRow.getPaddingLeft(), this.mtableTitleRow.getPaddingTop(), this.mtableTitleRow.getPaddingRight(), this.mtableTitleRow.getPaddingBottom());
						JSONArray value = obj.getJSONArray("value");
						for (int j = 0; j < value.length(); j++) {
							JSONObject json0 = value.getJSONObject(j);

							TextView titleView = new TextView(this.getActivity());
							titleView.setLayoutParams(this.mtitleTextView.getLayoutParams());
							// The top padding depends on the outer index i, not on j. A title
							// entry at index 0 gets baseInterval, while one at index 3 gets
							// normalInterval for every title in it.
							titleView.setPadding(this.mtitleTextView.getPaddingLeft(), (i == 0) ? (int) this.getResources().getDimension(R.dimen.baseInterval) : (int) this.getResources().getDimension(R.dimen.normalInterval), this.mtitleTextView.getPaddingRight(), this.mtitleTextView.getPaddingBottom());

							titleView.setTextSize(16);
							titleView.setTextColor(this.mtitleTextView.getTextColors());
							titleView.setText(json0.getString("text"));
							row.addView(titleView);
						}

						layout.addView(row);
					} else if ("row".equals(obj.getString("type"))) {
						TableRow row = new TableRow(this.getActivity());
						row.setBackground(this.mtableTextRow.getBackground());
						row.setPadding(this.mtableTextRow.getPaddingLeft(), this.mtableTextRow.getPaddingTop(), this.mtableTextRow.getPaddingRight(), this.mtableTextRow.getPaddingBottom());

						JSONArray value = obj.getJSONArray("value");
						for (int j = 0; j < value.length(); j++) {
							JSONObject json0 = value.getJSONObject(j);

							HelpItemView textView = new HelpItemView(this.getActivity(), json0.getString("showUrl"), json0.getString("title"));
							textView.setLayoutParams(this.mtextTextView.getLayoutParams());
							textView.setGravity(this.mtextTextView.getGravity());
							textView.setMaxLines(this.mtextTextView.getMaxLines());
							textView.setPadding(this.mtextTextView.getPaddingLeft(), this.mtextTextView.getPaddingTop(), this.mtextTextView.getPaddingRight(), this.mtextTextView.getPaddingBottom());
							textView.setTextSize(14);
							textView.setTextColor(this.mtextTextView.getTextColors());

							textView.setText(json0.getString("text"));
							// The template's top drawable fixes the size. The placeholder is sized
							// to its minimum width and height, and the loaded icon later copies
							// these bounds.
							Drawable defaultDr = this.mtextTextView.getCompoundDrawables()[1];
							Drawable dr = getDrawableByUrl(json0.getString("iconUrl"), textView);
							dr.setBounds(0, 0, defaultDr.getMinimumWidth(), defaultDr.getMinimumHeight());
							textView.setCompoundDrawables(null, dr, null, null);
							textView.setCompoundDrawablePadding(this.mtextTextView.getCompoundDrawablePadding());
							textView.setBackground(this.getResources().getDrawable(R.drawable.background_setting));

							textView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// The listener is set only on HelpItemView instances, so the
									// cast holds.
									HelpItemView helpitem = (HelpItemView) v;
									Intent intent = new Intent();
									intent.setClass(FragmentPageSyncHome.this.getActivity(), ShowHelpActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("showUrl", helpitem.getShowUrl());
									intent.putExtra("title", helpitem.getTitle());
									Log.d(TAG, "[onItemClick] " + ", showUrl == " + helpitem.getShowUrl());
									FragmentPageSyncHome.this.startActivity(intent);
								}
							});

							row.addView(textView);
						}

						layout.addView(row);
					}
				} else if ("View".equals(obj.getString("tagType"))) {
					View view = null;
					if ("bottom".equals(obj.getString("type"))) {
						view = new View(this.getActivity());
						view.setBackground(this.mbottomView.getBackground());
						view.setLayoutParams(this.mbottomView.getLayoutParams());
						view.setVisibility(this.mbottomView.getVisibility());

						layout.addView(view);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_fragment_page_conf_home, null);
		viewGroup = (ViewGroup) rootView.findViewById(R.id.table_layout);
		mtableTitleRow = (TableRow) rootView.findViewById(R.id.index_table_title_row);
		mtableTextRow = (TableRow) rootView.findViewById(R.id.index_table_text_row);
		mbottomView = rootView.findViewById(R.id.set_list_bottom);
		mtitleTextView = (TextView) rootView.findViewById(R.id.index_table_title);
		mtextTextView = (TextView) rootView.findViewById(R.id.index_table_text);
		btnscan = (ImageView) rootView.findViewById(R.id.btn_scan);
		// The listener opens the capture screen through scan, whose result comes back to
		// onActivityResult.
		btnscan.setOnClickListener(btnscan_OnClickListener);

		JSONObject json = getHomeConfJson();
		try {
			// A null config throws here and is caught, so setViewByConf is never called and the
			// inflated layout is shown unchanged.
			setViewByConf(json.getJSONArray("home"), viewGroup);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}
}
