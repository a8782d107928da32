/*
 * Checks the two rows of the help and feedback screen. The help row opens WebViewActivity on a
 * local HTML file. The feedback row starts a chooser that wraps a view intent whose address
 * carries the build number, version and guid from the SelbeRioWrapper holder. Each test clears
 * leftover singletons first and releases them afterwards.
 */
package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selberio.host.ImeHost;
import com.selberio.ime.SelbeRioWrapper;
import com.selberio.module.SingletonManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest {
	@Before
	public void setUp() {
		SettingsTestSupport.forgetLeftoverSingletons();
	}

	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	@Test
	public void helpPageOpensInTheAppsWebView() throws Exception {
		ImeHost host = new ImeHost();
		host.open(HelpAndFeedBackSettingsActivity.class.getName(), new Intent());
		host.click("使用帮助");
		Activity viewer = host.screen();
		assertEquals(WebViewActivity.class, viewer.getClass());
		// The viewer's intent action holds the help file's path, not an action name, so it is read
		// as a File.
		File page = new File(viewer.getIntent().getAction());
		assertEquals("bingimehelp.html", page.getName());
		assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("<html>"));

		WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void feedbackOpensItsPage() throws Exception {
		ImeHost host = new ImeHost().start();
		host.open(HelpAndFeedBackSettingsActivity.class.getName(), new Intent());
		host.click("意见反馈");
		// The chooser is the next activity the screen started, and its EXTRA_INTENT extra holds
		// the view intent being checked.
		Intent chooser = shadowOf(host.screen()).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		SelbeRioWrapper.SelbeRioHolder wrapper = SelbeRioWrapper.getInstance();
		assertEquals("https://pinyin.feedback.example:8999/?build=" + wrapper.getBuildNumber()
				+ "&version=" + wrapper.getVersion() + "&guid=" + wrapper.getGuid(), view.getDataString());
	}
}
