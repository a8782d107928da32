package com.selberio.host;

import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.CloudServer;
import stubs.DriveServer;
import stubs.HapServer;
import stubs.NoticeServer;
import stubs.SignInServer;

/**
 * The start command: mvn -q test -Dtest=Host -Dhost.args="...". Starts the stand-in servers,
 * the input method in an editor, then runs the steps of host.args in order and prints the editor
 * after each: field:text|number|phone|email|uri|password action:go|search|send|next (before the
 * other steps), ime:off (SelbeRio neither enabled nor default), type:LETTERS tap:KEY hold:KEY:MS
 * press:KEY release:KEY swipe:KEY,KEY,... pick:N bar:N touch:X,Y drag:X,Y,X,Y,... back wait:MS
 * png:FILE restart open:ACTIVITY click:TEXT fill:NAME=TEXT image:FILE login:NAME contact:NAME;
 * -Dhost.drive=DIR is the user's drive. KEY is a label (q, 中/英, 123, 符) or a code (32 space,
 * 10 enter, -5 delete, -1 shift); tap: also takes a text shown in any window, or @NAME, a view's
 * resource id name. Then prints what the device did (sound, vibration) and the toasts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
	@Test
	public void run() throws Exception {
		CloudServer.start();
		HapServer.start();
		NoticeServer.start();
		SignInServer signIn = new SignInServer();
		// The user's drive: the folder -Dhost.drive names, or a new empty one.
		String drive = System.getProperty("host.drive", "");
		// An empty property gives a new empty temporary folder.
		new DriveServer(signIn, drive.isEmpty() ? Files.createTempDirectory("drive").toFile() : new File(drive));
		// Set before the input method starts, so it reads these addresses.
		System.setProperty("selberio.url.login", signIn.getLoginUrl());
		System.setProperty("selberio.url.api", signIn.getApiUrl());

		// Registered before any contact: step, since registering empties the list.
		Contacts.start();

		// Empty host.args gives a single empty step, which the default case skips.
		String[] steps = System.getProperty("host.args", "").trim().split("\\s+");
		// The system's settings: SelbeRio is enabled and is the default input method, unless ime:off.
		if (!Arrays.asList(steps).contains("ime:off")) {
			SystemSettings.makeImeDefault(RuntimeEnvironment.getApplication());
		}
		int type = InputType.TYPE_CLASS_TEXT;
		int action = EditorInfo.IME_ACTION_NONE;
		// field: and action: are applied before start wherever they stand; in the main loop they
		// fall to default and print nothing.
		for (String step : steps) {
			// Split at the first colon only, so a value may itself hold colons.
			String[] a = step.split(":", 2);
			if (a[0].equals("field")) {
				// An unknown field name gives plain text; an unknown action gives next.
				type = a[1].equals("number") ? InputType.TYPE_CLASS_NUMBER : a[1].equals("phone") ? InputType.TYPE_CLASS_PHONE
						: InputType.TYPE_CLASS_TEXT | (a[1].equals("email") ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
						: a[1].equals("uri") ? InputType.TYPE_TEXT_VARIATION_URI
						: a[1].equals("password") ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0);
			} else if (a[0].equals("action")) {
				action = a[1].equals("go") ? EditorInfo.IME_ACTION_GO : a[1].equals("search") ? EditorInfo.IME_ACTION_SEARCH
						: a[1].equals("send") ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_NEXT;
			}
		}
		ImeHost h = new ImeHost().start(type, action);
		System.out.println("start: " + h.state());
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		int toastsShown = toasts.size();
		for (String step : steps) {
			// Toasts shown by the previous step are printed before this one runs.
			toastsShown = printToasts(toasts, toastsShown);
			String[] a = step.split(":", 2);
			switch (a[0]) {
			case "login":
				Accounts.login(h, a[1]);
				System.out.println(step + ": " + h.screenTexts());
				// Screen steps print the screen's texts and skip the editor state and device
				// report.
				continue;
			case "contact":
				Contacts.add(a[1]);
				break;
			case "type":
				h.type(a[1]);
				break;
			case "tap":
				if (h.tap(a[1]) != null) {
					System.out.println(step + ": opened " + h.screenTexts());
				}
				break;
			case "hold":
				// Split at the last colon: "hold:q:500" holds key q for 500 ms.
				h.hold(a[1].substring(0, a[1].lastIndexOf(':')), Long.parseLong(a[1].substring(a[1].lastIndexOf(':') + 1)));
				break;
			case "press":
				h.press(a[1]);
				break;
			case "release":
				h.release(a[1]);
				break;
			case "touch":
			case "drag":
				h.touch(Arrays.stream(a[1].split(",")).mapToInt(Integer::parseInt).toArray());
				break;
			case "swipe":
				h.swipe(a[1].split(","));
				break;
			case "pick":
				h.pick(Integer.parseInt(a[1]));
				break;
			case "bar":
				h.bar(Integer.parseInt(a[1]));
				break;
			case "back":
				h.back();
				break;
			case "wait":
				h.idle(Long.parseLong(a[1]));
				h.settle();
				break;
			case "png":
				h.png(a[1]);
				System.out.println("saved " + new File(a[1]).getAbsolutePath());
				break;
			case "restart":
				h.stop();
				// The new host keeps the field type and action of the first start.
				h = new ImeHost().start(type, action);
				break;
			case "open":
				h.open(a[1], new android.content.Intent());
				System.out.println(step + ": " + h.screenTexts());
				continue;
			case "click":
				h.click(a[1]);
				System.out.println(step + ": " + h.screenTexts());
				continue;
			case "fill":
				h.fill(a[1].substring(0, a[1].indexOf('=')), a[1].substring(a[1].indexOf('=') + 1));
				System.out.println(step + ": " + h.screenTexts());
				continue;
			case "image":
				h.image(a[1]);
				System.out.println(step + ": " + h.screenTexts());
				continue;
			default:
				continue;
			}
			System.out.println(step + ": " + h.state());
			if (!h.ime.isInputViewShown()) {
				System.out.println("  keyboard hidden");
			}
			for (String did : Feedback.report(RuntimeEnvironment.getApplication())) {
				System.out.println("  device: " + did);
			}
		}
		printToasts(toasts, toastsShown);
	}

	/** Prints the toasts shown since the first `shown`; returns how many have been shown. */
	private static int printToasts(List<Toast> toasts, int shown) {
		for (; shown < toasts.size(); shown++) {
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(shown)), "text"));
		}
		return shown;
	}
}
