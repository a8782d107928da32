package com.selberio.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The device's tabs. Robolectric's own shadows of TabHost, TabSpec and TabActivity keep tabs in
 * lists of their own: no tab label reaches the TabWidget and no tab's content is hidden. These
 * shadows implement nothing, so the real classes run. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/**
	 * No methods, so every TabSpec call runs the real code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/**
	 * ActivityGroup keeps its shadow's behaviour; TabActivity's own methods run as they are.
	 */
	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}
}
