/*
 * Shows a news list in an XListView backed by NewsAdapter, seeded from the local MessageDao store
 * and extended by background NewsLoadTask runs. onCreateView builds the placeholder image list.
 * onActivityCreated then reads stored news, builds the adapter and starts a first load when the
 * store is empty. Pull-to-refresh and load-more each post a delayed runnable that starts a task
 * anchored on a date taken from the current list. newsTask and indexAdd are shared by these
 * callbacks and the task: a non-null newsTask blocks a second load, and indexAdd picks refresh
 * mode (0) or append mode (100) until onPostExecute writes results to the store, updates the
 * adapter and resets both.
 */
package cn.com.lanlano.chsiapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.com.lanlano.chsiapp.AppUtils;
import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.adapter.NewsAdapter;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.listview.XListView;
import cn.com.lanlano.chsiapp.model.News;
import cn.com.lanlano.chsiapp.service.NewsService;
import cn.com.lanlano.chsiapp.shownews.NewsActivity;
import cn.com.lanlano.chsiapp.util.NewsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class FragmentPageNews extends Fragment implements AdapterView.OnItemClickListener,XListView.XListViewListener {
	private static final String TAG = " FragmentPageNews";
	/**
	 * Manifest meta-data key read by getAppKey; the value is accepted only when it is exactly 24
	 * characters long.
	 */
	private static final String KEY_APP_KEY = "CHSI_APPKEY";
	private Activity activity;
	private XListView mListView;
	private NewsAdapter adapter;
	/**
	 * Passed as params[0] to NewsService.getNewsByPage and incremented in onPostExecute after each
	 * non-empty result; nothing here resets it.
	 */
	private int page = 0;//分页加载
	/**
	 * -1 while idle, 0 for a first load or pull-to-refresh, 100 for load-more; read by loadNews on
	 * the background thread and by onPostExecute on the main thread.
	 */
	private int indexAdd = -1;//刷新、加载更多时的增量
	private Handler mHandler;//定时任务
	/**
	 * Eight drawable ids; its size bounds the random suffix that loadNews gives to news without an
	 * image.
	 */
	private List<Integer> tempimgs ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		//第一步：加载布局文件
		View view = inflater.inflate(R.layout.fragment_fragment_page_news,
				container, false);
		//第二步：获取到当前的Activity
		activity = getActivity();

		//临时图
		tempimgs = new ArrayList<Integer>();
		tempimgs.add(R.drawable.news_img01);
		tempimgs.add(R.drawable.news_img02);
		tempimgs.add(R.drawable.news_img03);
		tempimgs.add(R.drawable.news_img04);
		tempimgs.add(R.drawable.news_img05);
		tempimgs.add(R.drawable.news_img06);
		tempimgs.add(R.drawable.news_img07);
		tempimgs.add(R.drawable.news_img08);
		return view;
	}


	/**
	 * Single-load guard: non-null while a task runs, set by onActivityCreated, onLoadMore and
	 * onRefresh, and cleared by onPostExecute or onCancelled.
	 */
	private NewsLoadTask newsTask = null;
	/**
	 * Returns the manifest versionName, or "Unknown" when the package lookup fails; it is appended
	 * as the v parameter of the article URL.
	 */
	public String getVersion(Context context){
		String versionname= "Unknown";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionname=packageInfo.versionName;
		} catch (NameNotFoundException e) {	}
		return versionname;
	}

	/**
	 * Returns null when the meta-data bundle or key is missing or the length is not 24;
	 * onItemClick concatenates it, so null becomes the text "k=null".
	 */
	public String getAppKey(Context context) {
		String appKey = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo != null ? applicationInfo.metaData
					: null;
			if (bundle != null) {
				String string = bundle.getString(KEY_APP_KEY);
				if (string != null) {
					if (string.length() == 24) {
						appKey = string;
					}
				}
			}
		} catch (NameNotFoundException e) {
		}
		return appKey;
	}
	/**
	 * Falls back to "anonymity" when no userId is stored or it is empty, so the b parameter of the
	 * article URL is never blank.
	 */
	private String getCurUserId() {
		SharedPreferences sp = getActivity().getSharedPreferences("logindata",Context.MODE_PRIVATE);
		String userId = sp.getString("userId", "");
		if (userId.isEmpty()) {
			return "anonymity";
		}
		return userId;
	}


	//获取设备唯一识别号
	private String getImei(Context context) {

		// Any exception from the telephony lookup, such as a missing phone-state permission, is
		// caught and yields "Unknown" instead.
		String imei="";

		try {

			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			imei = telephonyManager.getDeviceId() ;

		} catch (Exception e) {

			imei = "Unknown";

			Log.e(AppUtils.class.getSimpleName(), e.getMessage());

		}

		return imei;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mListView = (XListView) this.activity.findViewById(R.id.list);
		MessageDao dao = new MessageDao(getActivity().getBaseContext());
		List<News> newsList = dao.getAllNews();
		adapter = new NewsAdapter(activity,newsList,tempimgs);
		// Only an empty store with no running task triggers this load; indexAdd 0 selects refresh
		// mode and the empty anchor date means no date bound is sent.
		if(newsList.isEmpty()&&newsTask == null){//首次显示是加载文章列表
			indexAdd = 0;
			newsTask = new NewsLoadTask("");
			newsTask.execute(page);
		}
		// The adapter is attached after execute returns; onPostExecute is posted to the main
		// thread, so it cannot run before this method finishes.
		mListView.setAdapter(adapter);//加载数据
		mListView.setOnItemClickListener(this);//添加文章明细
		mListView.setPullLoadEnable(true);//是否允许上拉刷新
		mListView.setXListViewListener(this);//刷新接口
		// onLoadMore and onRefresh post their delayed work through this handler, so they depend on
		// onActivityCreated having run.
		mHandler = new Handler();
		if(!MainActivityFrame.isNetworkAvailable(getActivity())){
			Toast.makeText(getActivity(), getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(view.getId()!=R.id.footer){
			// Row positions are one ahead of the adapter list, so the clicked row position is list
			// index position-1. The load-more footer row is skipped.
			adapter.getNewsList().get(position-1).setStatus("read");
			// The row is shown as read before the database row is updated.
			adapter.notifyDataSetChanged();
			MessageDao dao = new MessageDao(getActivity().getBaseContext());
			dao.markNewsRead(adapter.getNewsList().get(position-1).getId());
			Intent intent = new Intent();
			intent.setClass(getActivity(), NewsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Appends b=user id, w=device id, k=app key, v=version name and f=wap to the row URL;
			// with no login and no valid key this gives "?b=anonymity&w=...&k=null&v=...&f=wap".
			intent.putExtra("showUrl",adapter.getNewsList().get(position-1).getUrl()+"?b="+getCurUserId()+"&w="+getImei(getActivity())+"&k="+getAppKey(getActivity())+"&v="+getVersion(getActivity())+"&f=wap");
			Log.d(TAG, "[onItemClick] , showUrl == " + adapter.getNewsList().get(position-1).getUrl());
			startActivity(intent);
		}
	}

	/**
	 * Stops both the refresh and load-more indicators; the callers run it right after launching a
	 * task, not when the load finishes.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onLoadMore() {
		// After a 2000 ms delay the runnable always stops the indicators, but it starts no load
		// when a task is already running.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String anchorDate = "";
				// The anchor is the display date of the last row in the adapter list, or empty
				// when the list has no rows.
				if(adapter.getNewsList().size()>0) anchorDate = adapter.getNewsList().get(adapter.getNewsList().size()-1).getDisplayDate();
				if(newsTask == null){
					// Append mode: loadNews keeps the page as returned, pinned items included, and
					// onPostExecute skips the pinned-news reconciliation.
					indexAdd = 100;
					newsTask = new NewsLoadTask(anchorDate);
					newsTask.execute(page);
				}
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String anchorDate = "";
				if(adapter.getNewsList().size()>0){
					// Pinned rows are excluded so that their dates cannot become the refresh
					// anchor; the first row after NewsComparator ordering supplies it.
					List<News> unpinned = new ArrayList<News>();
					for(News news : adapter.getNewsList()){
						if(!news.isTop())
							unpinned.add(news);
					}
					Collections.sort(unpinned, new NewsComparator());
					if(!unpinned.isEmpty())
						anchorDate = unpinned.get(0).getDisplayDate();
				}
				if(newsTask == null){
					indexAdd = 0;
					newsTask = new NewsLoadTask(anchorDate);
					newsTask.execute(page);
				}
				onLoad();
			}
		}, 2000);
	}

	public class NewsLoadTask extends AsyncTask<Integer, Void, List<News>> {

		/**
		 * Date anchor passed to getNewsByPage; empty when the list had no usable rows.
		 */
		private final String lastDate;

		public NewsLoadTask(String lastDate) {
			this.lastDate = lastDate;
		}

		@Override
		protected List<News> doInBackground(Integer... params) {
			return loadNews(params);
		}

		protected List<News> loadNews(Integer... params) {
			List<News> newss = new ArrayList<News>();
			// Cancellation is checked once, before the network request; a cancel after this point
			// does not stop the request.
			if (isCancelled()) {
				return newss;
			}
			//获取最新消息
			List<News> pageNews = NewsService.getNewsByPage(getActivity().getBaseContext(),lastDate,indexAdd,params[0]);
			// Refresh mode: unpinned page items are kept, then pinned items are put in front, from
			// the server if it returns any, otherwise from the store.
			if( indexAdd==0){//说明是首次加载或者下拉刷新，过滤置顶新闻
				if(pageNews!=null&&!pageNews.isEmpty()){
					for(int i=0;i<pageNews.size();i++){
						if(!pageNews.get(i).isTop())
							newss.add(pageNews.get(i));
					}
				}
				//获取置顶消息
				List<News> topnews = NewsService.getTopNews(getActivity().getBaseContext());
				//数据库读取的置顶新闻
				MessageDao dao = new MessageDao(getActivity().getBaseContext());
				List<News> storedTopNews = dao.getTopNews();
				if(topnews!=null&&!topnews.isEmpty()){
					for(int i=0;i<topnews.size();i++){
						for(News storedTop : storedTopNews){
							// A server pinned item whose id matches a stored one takes the stored
							// image source. Example: server pinned [a, b], stored b with image X;
							// result is [a, b(X), unpinned page items...].
							if(TextUtils.equals(topnews.get(i).getId(),storedTop.getId())){
								topnews.get(i).setImgSrc(storedTop.getImgSrc());
							}
						}
					}
					// Inserting at index 0 keeps pinned items ahead of the page items in the
					// result.
					newss.addAll(0, topnews);
				}else{
					newss.addAll(0, storedTopNews);
				}
			}else{
				if(pageNews!=null&&!pageNews.isEmpty())
					newss.addAll(pageNews);
			}
			//给没有图片的新闻随机选择图片
			for (News news : newss) {
				if(TextUtils.isEmpty(news.getImgSrc())){
					// The random index runs 0..7 for eight placeholders, giving names "news_img0"
					// to "news_img7"; rows that already have an image keep it.
					news.setImgSrc("news_img"+new Random().nextInt(tempimgs.size()));
				}
			}
			return newss;
		}

		@Override
		protected void onPostExecute(List<News> result) {
			Log.d(TAG, "[onPostExecute] , newss.size() == " + result.size());
			//给新闻分好置顶新闻
			MessageDao dao = new MessageDao(getActivity().getBaseContext());
			//数据库读取的置顶新闻
			List<News> storedTopNews = dao.getTopNews();
			for (int i = 0; i < result.size(); i++) {
				News news = result.get(i);
				// Deleting by id before inserting makes each insert replace any existing row with
				// the same id.
				dao.deleteNews(news.getId());
				dao.insertNews(news);
			}
			List<News> resultTopNews= new ArrayList<News>();
			for(int i=0;i<result.size();i++){
				if(result.get(i).isTop())
					resultTopNews.add(result.get(i));
			}
			List<String> resultTopIds= new ArrayList<String>();
			for(int j=0;j<resultTopNews.size();j++){
				resultTopIds.add(resultTopNews.get(j).getId());
			}
			// Read after the writes above; the date of the last row serves as the cutoff for
			// demoting pinned items below.
			List<News> allNews = dao.getAllNews();
			if(indexAdd==0){//说明是首次加载或者下拉刷新
				for (int j = 0; j < storedTopNews.size(); j++) {
					// Dates are compared as strings. A stored pinned item the server no longer
					// pins stays as a normal row when its date is not earlier than the last row's
					// date, and is deleted otherwise.
					if(!resultTopIds.contains(storedTopNews.get(j).getId())&&(allNews.get(allNews.size()-1).getDisplayDate().compareTo(storedTopNews.get(j).getDisplayDate())<=0)){
						//不再置顶但仍在列表时间范围内,改为普通新闻
						storedTopNews.get(j).setTop(false);
						dao.deleteNews(storedTopNews.get(j).getId());
						dao.insertNews(storedTopNews.get(j));
					}else if(!resultTopIds.contains(storedTopNews.get(j).getId())){
						//置顶数据过期则删除
						dao.deleteNews(storedTopNews.get(j).getId());
					}else{
						//数据库如果和从服务器获得的置顶新闻id相等,则更新置顶模式
						for(int k=0;k<resultTopIds.size();k++){
							// A still-pinned item gets its stored copy written back over the
							// server copy inserted just above.
							if(resultTopIds.get(k).equals(storedTopNews.get(j).getId())){
								dao.deleteNews(resultTopIds.get(k));
								dao.insertNews(storedTopNews.get(j));
							}
						}
					}
				}
			}
			//将新数据只和已存储的置顶信息比较后更新
			adapter.updateNews(result,resultTopNews,storedTopNews,indexAdd);
			adapter.notifyDataSetChanged();
			// The page advances only when something was loaded, so an empty result retries the
			// same page next time.
			if(result.size()>0) page ++ ;
			// An empty result, or one holding only pinned items, shows the no-news message when a
			// network is present and the no-connection message otherwise.
			if(result.size()==0||result.size()-resultTopNews.size()==0) {
				cancel(true);
				if(MainActivityFrame.isNetworkAvailable(getActivity())){
					Toast.makeText(getActivity(), R.string.nonews, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getActivity(), getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
				}
			}
			// Resetting both fields lets the next refresh or load-more start a task.
			newsTask = null;
			indexAdd = -1;
		}

		@Override
		protected void onCancelled() {
			// Clearing the guard here lets later gestures start a new load after a cancellation.
			newsTask = null;
			super.onCancelled();
		}

	}
}
