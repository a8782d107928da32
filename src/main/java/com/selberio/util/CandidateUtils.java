/*
 * Static helpers for the candidate bar: mutable flags for reloading skins, paired drawable and
 * label arrays, loading tinted icons, a pressed/normal colour background, a share chooser, copying
 * a stream to a file, and a check of which package owns the top task. The methods do not depend on
 * each other. getPressDrawable reads the keyboard skin from SkinContext each time it is called, so
 * the tint follows the current skin.
 */
package com.selberio.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.StateSet;
import android.widget.Toast;

import com.selberio.ime.R;
import com.selberio.skin.SkinContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CandidateUtils {
	/**
	 * Both flags are static and public, so they are shared across the process; nothing in this
	 * class reads or resets them.
	 */
	public static boolean isReloadSettingSkin = true; // 是否重新加载设置皮肤
	public static boolean isReloadCursorSkin = true; // 是否重新加载光标皮肤
	public static final String EMOJI_FLAG = "ㆁ"; // 表情标志

	/**
	 * 候选词条第一页各个按钮显示的图片对应的ID
	 */
	public static final int[] FIRST_PAGER_DRAWABLE = { R.drawable.short_skin,
			R.drawable.short_height };

	/**
	 * 候选词条第一页各个按钮显示的字符串
	 */
	public static final String[] FIRST_PAGER_TEXT = { "皮肤", "键盘高度" };

	/**
	 * Loads four icons and multiplies each one by the skin's deep text colour, so white areas take
	 * that colour and transparent areas stay transparent.
	 */
	public static ArrayList getPressDrawable(Resources res) {
		int[] drawable = { R.drawable.short_skin, R.drawable.short_height,
				R.drawable.short_share, R.drawable.short_bing123 };
		ArrayList<Drawable> list = new ArrayList<Drawable>();
		for (int i = 0; i < drawable.length; i++) {
			Drawable drawable1 = res.getDrawable(drawable[i]);
			drawable1.setColorFilter(SkinContext.getInstance()
					.getKeyboardSkinInfo().deepKeyBoardTextColor,
					PorterDuff.Mode.MULTIPLY);
			list.add(drawable1);
		}
		return list;

	}

	/**
	 * The pressed state must be added first, because a StateListDrawable uses the first state set
	 * that matches and WILD_CARD matches every state. The constant state is returned so each
	 * caller can make its own drawable with newDrawable().
	 */
	public static Drawable.ConstantState getConstantState(int pressColor,
			int normalColor) {
		StateListDrawable buttonState = new StateListDrawable();
		ColorDrawable pressDrawable = new ColorDrawable(pressColor);
		ColorDrawable drawable = new ColorDrawable(normalColor);
		buttonState.addState(new int[] { android.R.attr.state_pressed },
				pressDrawable);
		buttonState.addState(StateSet.WILD_CARD, drawable);
		return buttonState.getConstantState();
	}

	public static void doShare(Context context, File imgfile, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
		// The image is attached only when the file exists; otherwise only the text and subject are
		// shared.
		if (imgfile != null && imgfile.exists()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgfile));
		}
		Intent newIntent = Intent.createChooser(intent, "选择推荐方式");
		// NEW_TASK lets the chooser start from a context that is not an Activity.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(newIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context,
					R.string.msg_error_no_share_app_installed,
					Toast.LENGTH_SHORT).show();
		}
	}

	public static void copySmallFile(InputStream in, String path)
			throws Exception {
		OutputStream out = new FileOutputStream(path);

		int len;
		byte[] buffer = new byte[1024];
		// Copies in 1 KB chunks until read returns -1, then closes both streams, including the one
		// the caller passed in.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		if (in != null) {
			in.close();
		}
		if (out != null) {
			out.close();
		}
	}

	public static boolean isNeedPackage(Context context, String packageName) {
		// Get the Activity Manager
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Get a list of running tasks, we are only interested in the last one,
		// the top most so we give a 1 as parameter so we only get the topmost.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		// Only the topmost running task is requested, and the package of its top activity is
		// compared with packageName.
		ComponentName cn = taskInfo.get(0).topActivity;

		if (packageName.equals(cn.getPackageName()))
			return true;
		return false;
	}

}
