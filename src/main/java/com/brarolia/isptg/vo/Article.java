/*
 * Serializable article record of six String fields: id, title, appcontent, copyfrom, createtime
 * and content. Each has a getter and a setter that store and return the value as given, with no
 * parsing or null handling.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 新闻文章（分类列表项和详情）。时间字段是毫秒数的字符串。
 */
public class Article implements Serializable {
	/**
	 * A fixed version id keeps serialized instances compatible while field changes stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String appcontent;
	private String copyfrom;
	private String createtime;
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAppcontent() {
		return appcontent;
	}

	public void setAppcontent(String appcontent) {
		this.appcontent = appcontent;
	}

	public String getCopyfrom() {
		return copyfrom;
	}

	public void setCopyfrom(String copyfrom) {
		this.copyfrom = copyfrom;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
