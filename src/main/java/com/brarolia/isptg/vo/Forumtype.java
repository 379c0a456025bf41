/*
 * Serializable record of three String fields, id, name and image, with plain accessors that store
 * values unchanged.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 论坛版块；image 是相对 QueryUtil.IMAGEURL 的路径。
 */
public class Forumtype implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String image;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

}
