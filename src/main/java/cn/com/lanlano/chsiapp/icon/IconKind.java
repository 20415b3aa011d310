/*
 * Lists icon kinds; HOME_ICON is its only constant.
 */
package cn.com.lanlano.chsiapp.icon;

public enum IconKind {
	HOME_ICON;	
}
