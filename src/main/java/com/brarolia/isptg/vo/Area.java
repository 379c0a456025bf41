/*
 * Serializable type with no fields beyond its serialVersionUID.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 地区。
 */
public class Area implements Serializable {
	private static final long serialVersionUID = 1L;
}
