/*
 * Comparing rhs to lhs reverses the natural text order, giving a descending sort, and equal dates
 * return zero.
 */
package cn.com.lanlano.chsiapp.util;

import cn.com.lanlano.chsiapp.model.News;

import java.util.Comparator;

/**
 * Orders news newest first. Display dates are "yyyy-MM-dd  HH:mm:ss", so text order is time order.
 */
public class NewsComparator implements Comparator<News> {
	@Override
	public int compare(News lhs, News rhs) {
		return rhs.getDisplayDate().compareTo(lhs.getDisplayDate());
	}
}
