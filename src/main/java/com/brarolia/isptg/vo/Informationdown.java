/*
 * Serializable record of seven String fields: id, name, size, downtotal, remark, address and
 * savePath. Each has a getter and a setter that store and return the value unchanged.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 可下载的资料；size 形如 "12.5M"，address 是下载地址，savePath 是本地保存路径。
 */
public class Informationdown implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	/**
	 * Stored as text, not a number; turning it into a byte count is left to whoever reads it.
	 */
	private String size;
	private String downtotal;
	private String remark;
	private String address;
	private String savePath;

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

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDowntotal() {
		return downtotal;
	}

	public void setDowntotal(String downtotal) {
		this.downtotal = downtotal;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

}
