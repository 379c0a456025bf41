package com.brarolia.isptg;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
