/*
 * Serializable department entry with a name and a contact list. The setter turns null or the text
 * "null" into an empty string.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 通讯录中的一个部门及其联系人。
 */
public class Addressbook implements Serializable {
	private static final long serialVersionUID = 1L;
	private String department;
	/**
	 * Starts as an empty list, not null; setContacts replaces the reference with whatever it is
	 * given.
	 */
	private ArrayList<Contacts> contacts = new ArrayList<Contacts>();

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department == null || "null".equals(department) ? ""
				: department;
	}

	public ArrayList<Contacts> getContacts() {
		return contacts;
	}

	public void setContacts(ArrayList<Contacts> contacts) {
		this.contacts = contacts;
	}

}
