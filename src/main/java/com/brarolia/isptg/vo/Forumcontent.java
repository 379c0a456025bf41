/*
 * Serializable forum-topic record of eight String fields: id, title, postnumber, content,
 * creatime, source, username and status. Each has a getter and a setter that store and return the
 * value unchanged.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 论坛主题帖；status 为审核状态 "0"、"1"、"2"。时间字段是毫秒数的字符串。
 */
public class Forumcontent implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String postnumber;
	private String content;
	private String creatime;
	private String source;
	private String username;
	/**
	 * Kept as text; nothing here checks it against the allowed values, so callers must compare
	 * strings.
	 */
	private String status;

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

	public String getPostnumber() {
		return postnumber;
	}

	public void setPostnumber(String postnumber) {
		this.postnumber = postnumber;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatime() {
		return creatime;
	}

	public void setCreatime(String creatime) {
		this.creatime = creatime;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
