/*
 * Serializable reply record of three String fields, username, creatime and content, with getters
 * and setters that store values unchanged.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 主题帖的回复。时间字段是毫秒数的字符串。
 */
public class Forumpost implements Serializable {
	private static final long serialVersionUID = 1L;
	private String username;
	private String creatime;
	private String content;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCreatime() {
		return creatime;
	}

	public void setCreatime(String creatime) {
		this.creatime = creatime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
