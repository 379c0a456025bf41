/*
 * Serializable record of two String fields, image and createtime, with plain accessors and no
 * parsing.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 启动页图片：image 是完整地址，createtime 是图片的版本号（只比较是否相同）。
 */
public class Guide implements Serializable {
	private static final long serialVersionUID = 1L;
	private String image;
	private String createtime;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

}
