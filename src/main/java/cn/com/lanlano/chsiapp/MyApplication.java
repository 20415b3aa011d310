/*
 * Holds a static reference to the running application, set in onCreate, and a list of activities.
 * addActivity appends to that list, duplicates included, for the application's lifetime.
 */
package cn.com.lanlano.chsiapp;

import android.app.Activity;
import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the open screens and connects the app to the push service at start.
 */
public class MyApplication extends Application {
	private static MyApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	/**
	 * Null until the application's onCreate has run.
	 */
	public static MyApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		JPushInterface.init(this);
	}
}
