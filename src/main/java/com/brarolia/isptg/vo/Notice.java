/*
 * Serializable record of five String fields with plain accessors. Its equality and hash use only
 * id.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 通知。creatime 是毫秒数的字符串；status 为 "0" 表示未读。按 id 比较，列表用它去掉重复的通知。
 */
public class Notice implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String tittle;
	private String creatime;
	private String status;
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTittle() {
		return tittle;
	}

	public void setTittle(String tittle) {
		this.tittle = tittle;
	}

	public String getCreatime() {
		return creatime;
	}

	public void setCreatime(String creatime) {
		this.creatime = creatime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when the other object is a Notice and this id is non-null and matches its id;
		// title, time, status and content are ignored.
		return o instanceof Notice && id != null && id.equals(((Notice) o).id);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0. Because the hash depends on id alone, it agrees with equals.
		return id == null ? 0 : id.hashCode();
	}

}
