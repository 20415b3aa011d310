/*
 * Keeps the ordered list of news, each id at most once, shown in news_item rows. Each row's
 * picture is found in four steps: a numbered placeholder resource, a bitmap downloaded for this
 * result, the picture stored through MessageDao, or else a temporary image while a PhotoTask
 * fetches it. updateNews rebuilds the list without redrawing, so the caller must notify. getView
 * and onPostExecute both run on the main thread, so downloading and downloaded are only touched
 * there.
 */
package cn.com.lanlano.chsiapp.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.http.ImageDownloader;
import cn.com.lanlano.chsiapp.model.News;
import cn.com.lanlano.chsiapp.util.NewsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The news list: pinned news first, then the others newest first. A row shows the title, the
 * display date and the picture; read news are greyed.
 */
public class NewsAdapter extends BaseAdapter {
	/**
	 * imgSrc values starting with this prefix name a placeholder by index: "news_img2" selects
	 * placeholders.get(2).
	 */
	private static final String PLACEHOLDER = "news_img";
	private Activity activity;
	private List<News> newsList;
	private List<Integer> placeholders;
	/**
	 * URLs with a download in flight, so rows sharing a picture start only one task for it.
	 */
	private Set<String> downloading = new HashSet<String>();
	// pictures downloaded here, shown even when the store has no row to keep them in; forgotten at
	// each new result, whose rows the store has written again without their pictures
	private Map<String, Bitmap> downloaded = new HashMap<String, Bitmap>();

	public NewsAdapter(Activity activity, List<News> newsList, List<Integer> placeholders) {
		this.activity = activity;
		this.newsList = newsList;
		this.placeholders = placeholders;
	}

	public List<News> getNewsList() {
		return newsList;
	}

	/**
	 * After a refresh (indexAdd 0) the pinned news of the result come first, keeping the read
	 * state of the copy shown, then the other news newest first; news no longer pinned are shown
	 * as normal news when the store keeps them so (isTop false in pinnedStoredBefore) and dropped
	 * when it deleted them. After a load more the result is added at the end. Each id is kept
	 * once, the newest copy winning.
	 */
	public void updateNews(List<News> result, List<News> pinnedNow, List<News> pinnedStoredBefore, int indexAdd) {
		downloaded.clear();
		List<News> merged = new ArrayList<News>();
		if (indexAdd == 0) {
			Set<String> pinnedIds = new HashSet<String>();
			for (News news : pinnedNow) {
				pinnedIds.add(news.getId());
			}
			// Stored pinned news that are absent from the new pinned set are unpinned or removed
			// in the shown list before the merge reads that list.
			for (News news : pinnedStoredBefore) {
				if (!pinnedIds.contains(news.getId())) {
					unpin(news.getId(), news.isTop());
				}
			}
			// Pinned news come fresh from the result, so they take the read state of a shown copy
			// with the same id.
			for (News news : pinnedNow) {
				for (News shown : newsList) {
					if (shown.getId().equals(news.getId()) && "read".equals(shown.getStatus())) {
						news.setStatus("read");
					}
				}
			}
			List<News> others = new ArrayList<News>();
			for (News news : result) {
				if (!news.isTop()) {
					others.add(news);
				}
			}
			// Shown news join the candidates, except ones still pinned, whose fresh copy from
			// pinnedNow is used instead.
			for (News news : newsList) {
				if (!pinnedIds.contains(news.getId())) {
					others.add(news);
				}
			}
			// The sort is stable, so for equal dates the result's copy stays ahead of the shown
			// one and is the copy kept below.
			Collections.sort(others, new NewsComparator());
			merged.addAll(pinnedNow);
			merged.addAll(others);
		} else {
			// On load more, a news already shown keeps its place and its copy, and the result's
			// copy of it is skipped.
			merged.addAll(newsList);
			merged.addAll(result);
		}
		Set<String> ids = new HashSet<String>();
		newsList = new ArrayList<News>();
		for (News news : merged) {
			// Set.add returns false for an id already seen, so only the first copy in merged order
			// is kept.
			if (ids.add(news.getId())) {
				newsList.add(news);
			}
		}
	}

	/**
	 * Removes or unpins every shown copy with this id; the iterator's remove keeps the walk valid
	 * while deleting.
	 */
	private void unpin(String id, boolean dropped) {
		for (Iterator<News> it = newsList.iterator(); it.hasNext();) {
			News news = it.next();
			if (news.getId().equals(id)) {
				if (dropped) {
					it.remove();
				} else {
					news.setTop(false);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return newsList.size();
	}

	@Override
	public Object getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.news_item, parent, false);
		}
		News news = newsList.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.news_title);
		title.setText(news.getTitle());
		title.setTextColor("read".equals(news.getStatus()) ? Color.GRAY : Color.BLACK);
		((TextView) convertView.findViewById(R.id.news_date)).setText(news.getDisplayDate());
		ImageView image = (ImageView) convertView.findViewById(R.id.news_img);
		String src = news.getImgSrc();
		image.setTag(src);
		// Placeholder rows return early, so they never query the store or start a download.
		if (src.startsWith(PLACEHOLDER)) {
			image.setImageResource(placeholders.get(Integer.parseInt(src.substring(PLACEHOLDER.length()))));
			return convertView;
		}
		if (downloaded.containsKey(src)) {
			image.setImageBitmap(downloaded.get(src));
			return convertView;
		}
		byte[] photo = new MessageDao(activity).getNewsPhoto(src);
		if (photo != null && photo.length > 0) {
			image.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
		} else {
			image.setImageResource(R.drawable.img_temp);
			// add returns false while a task for this URL runs, so scrolling back over the row
			// starts no second one.
			if (downloading.add(src)) {
				new PhotoTask(src).execute();
			}
		}
		return convertView;
	}

	/**
	 * Fetches and stores a news picture, then redraws the rows showing it.
	 */
	private class PhotoTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;

		PhotoTask(String url) {
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return ImageDownloader.downloadAndCache(activity, url);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			downloading.remove(url);
			// A failed download only clears the in-flight mark, so the next getView for that row
			// tries again.
			if (bitmap != null) {
				downloaded.put(url, bitmap);
				// Redraws every row; rows with this URL then find the bitmap in downloaded.
				notifyDataSetChanged();
			}
		}
	}
}
