/*
 * Holds one shared loading flag behind a single instance that is created when the class loads. The
 * getter and setter are the only access, and volatile makes a write visible to other threads.
 */
package com.solnovik.confpal.c.util;

/**
 * Holds the app-wide "a conference load is running" flag. It is read from timer threads, so it is
 * volatile.
 */
public class CountUtil {

	private static final CountUtil INSTANCE = new CountUtil();

	private volatile boolean loadingInProgress;

	private CountUtil() {
	}

	public static CountUtil getInstance() {
		return INSTANCE;
	}

	public boolean getLoadingInProgress() {
		return loadingInProgress;
	}

	public void setLoadingInProgress(boolean loadingInProgress) {
		this.loadingInProgress = loadingInProgress;
	}
}
