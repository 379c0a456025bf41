/*
 * Serializable record of three String fields, id, tittle and image, with plain accessors that
 * store values unchanged.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 焦点新闻列表项；image 是相对 QueryUtil.IMAGEURL 的路径。
 */
public class FocusNew implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String tittle;
	private String image;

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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

}
