package com.selberio.ime;

/** Permission sub-class of the app package. Contains permission constants. */
public final class Manifest {
	/**
	 * Custom permission name constant.
	 */
	public static final class permission {
		public static final String BackgroundService115533 = "com.selberio.ime.BackgroundService115533";
	}
}
