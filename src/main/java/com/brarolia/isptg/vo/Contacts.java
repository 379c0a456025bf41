/*
 * Serializable value object holding one contact's details as strings, each behind a getter and
 * setter, so it can travel as an Intent extra or through Java serialization. Apart from the id,
 * every setter turns null and the text "null" into an empty string before storing, so values from
 * such sources show blank instead of the word null. The class performs no other checking or
 * formatting.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

public class Contacts implements Serializable {
	/**
	 * A fixed serialVersionUID keeps previously serialized contacts readable after compatible
	 * field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String sex;
	private String name;
	private String cellphone;
	private String telephone;
	private String fax;
	private String email;
	private String qq;
	/**
	 * Stored as text; no date parsing or format check is done.
	 */
	private String birthday;
	private String company;
	private String department;
	private String position;
	private String address;
	private String url;
	private String homeaddress;
	private String hometelephone;
	private String remark;

	public String getId() {
		return id;
	}

	/**
	 * Stores the value as given, so a null or "null" id is kept unchanged.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		// All setters but setId store an empty string for null and the literal text "null".
		// Getters can still return null for a field whose setter was never called.
		this.sex = sex == null || "null".equals(sex) ? "" : sex;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Reassigns the parameter first but ends the same as the others: setName("null") makes
		// getName() return "".
		name = name == null || "null".equals(name) ? "" : name;
		this.name = name;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		// The match is case-sensitive: "NULL" or " null" is stored unchanged.
		this.cellphone = cellphone == null || "null".equals(cellphone) ? ""
				: cellphone;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone == null || "null".equals(telephone) ? ""
				: telephone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax == null || "null".equals(fax) ? "" : fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email == null || "null".equals(email) ? "" : email;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq == null || "null".equals(qq) ? "" : qq;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday == null || "null".equals(birthday) ? ""
				: birthday;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company == null || "null".equals(company) ? "" : company;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department == null || "null".equals(department) ? ""
				: department;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position == null || "null".equals(position) ? ""
				: position;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address == null || "null".equals(address) ? "" : address;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url == null || "null".equals(url) ? "" : url;
	}

	public String getHomeaddress() {
		return homeaddress;
	}

	public void setHomeaddress(String homeaddress) {
		this.homeaddress = homeaddress == null || "null".equals(homeaddress) ? ""
				: homeaddress;
	}

	public String getHometelephone() {
		return hometelephone;
	}

	public void setHometelephone(String hometelephone) {
		this.hometelephone = hometelephone == null
				|| "null".equals(hometelephone) ? "" : hometelephone;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark == null || "null".equals(remark) ? "" : remark;
	}

}
