/*
 * Serializable pair of an int id and a String name, with plain accessors. The id is 0 until set.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 表情：id 是图片的资源 id，name 是资源名（"transparent" 为空位，"delete" 为删除键）。
 */
public class ExpressionBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
