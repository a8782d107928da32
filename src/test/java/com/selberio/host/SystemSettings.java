package com.selberio.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.internal.view.IInputMethodManager;
import com.selberio.ime.SelbeRio;
import com.selberio.preferences.MainSettingsActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * The system's input-method settings, as the device and the user play them: the list of enabled
 * input methods, the default one, the input-method settings screen where the user ticks SelbeRio,
 * and the picker where the user picks it.
 */
public class SystemSettings {
	/**
	 * Set by the proxied service when an app asks for the picker. It is cleared only by
	 * showPicker, so one request opens the picker once. Being static, it outlives a single screen.
	 */
	private static boolean sPickerAsked;

	/** SelbeRio is ticked in the system's list of enabled input methods. */
	public static void enableIme(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Replaces the whole enabled list with SelbeRio alone, with MainSettingsActivity as its
		// settings screen.
		shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(context.getPackageName(),
				SelbeRio.class.getName(), "SelbeRio", MainSettingsActivity.class.getName())));
	}

	/** SelbeRio is enabled and is the default input method. */
	public static void makeImeDefault(Context context) {
		enableIme(context);
		// The default is stored as the component's short flattened name, the form
		// DEFAULT_INPUT_METHOD holds.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				new ComponentName(context, SelbeRio.class).flattenToShortString());
	}

	/**
	 * Puts the system's input-method service in place: it passes an app's calls on, and notes an
	 * app's request for the picker (InputMethodManager.showInputMethodPicker).
	 */
	public static void start() throws Exception {
		Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
		final Object service = ReflectionHelpers.callStaticMethod(invoker, "getService");
		// The service is already wrapped, so a second start does not put a proxy around the proxy.
		if (Proxy.getInvocationHandler(service) instanceof Picker) {
			return;
		}
		// Later calls through InputMethodManager reach the cached service, and so pass through
		// Picker.
		ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(IInputMethodManager.class.getClassLoader(),
				new Class<?>[] { IInputMethodManager.class }, new Picker(service)));
	}

	private static class Picker implements InvocationHandler {
		private final Object mService;

		Picker(Object service) {
			mService = service;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The request is only noted; the call is still passed to the service below.
			if (method.getName().equals("showInputMethodPickerFromClient")) {
				sPickerAsked = true;
			}
			return method.invoke(mService, args);
		}
	}

	/**
	 * After the user's act on a screen: the picker, if the app asked for it, opens over the screen
	 * and the user picks SelbeRio; the screen's window loses the focus and gets it back.
	 */
	public static boolean showPicker(ActivityController<?> screen) {
		if (!sPickerAsked) {
			return false;
		}
		// Cleared before acting, so the request is used once.
		sPickerAsked = false;
		// The focus is lost before SelbeRio becomes the default and regained after, so the screen
		// sees the new default when the focus returns.
		screen.windowFocusChanged(false);
		makeImeDefault(screen.get());
		System.out.println("system: input-method picker: SelbeRio picked");
		screen.windowFocusChanged(true);
		return true;
	}

	/**
	 * The input-method settings screen, opened over the app's screen: the user ticks SelbeRio and
	 * goes back; the screen is paused meanwhile and gets the focus back.
	 */
	public static void showImeSettings(ActivityController<?> screen) {
		// Focus loss comes before pause, and resume before focus regain.
		screen.windowFocusChanged(false).pause();
		enableIme(screen.get());
		System.out.println("system: input-method settings: SelbeRio ticked, back");
		screen.resume().windowFocusChanged(true);
	}
}
