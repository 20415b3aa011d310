/*
 * Holds one news item whose fields match the columns of the news table. NewsService fills it,
 * setting status to unread and top according to which request returned the item.
 */
package cn.com.lanlano.chsiapp.model;

public class News {
	/**
	 * 资讯标题
	 */
	private String title;
	/**
	 * 资讯URL
	 */
	private String url;
	/**
	 * 资讯图片URL
	 */
	private String imgSrc;
	
	/**
	 * Image bytes for the photo BLOB column; NewsService does not set this field.
	 */
	private byte[] photo;
	/**
	 * 资讯发表时间/资讯收据时间
	 */
	private String displayDate;
	/**
	 * 咨询状态：已读/未读
	 */
	private String status;
	/**
	 * 资讯ID
	 */
	private String id;
	/**
	 * 是否置顶 true:置顶  false:非置顶
	 */
	private boolean top;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setTop(boolean top) {
		this.top = top;
	}
	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getImgSrc() {
		return imgSrc;
	}
	public void setImgSrc(String imgSrc) {
		this.imgSrc = imgSrc;
	}
	public String getDisplayDate() {
		return displayDate;
	}
	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean isTop() {
		return top;
	}
}
