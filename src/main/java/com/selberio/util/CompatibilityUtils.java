/*
 * Static helpers that pick between older and newer platform calls by SDK level, for setting a view
 * background and for reading the screen size in pixels. Two cleanup helpers remove every account
 * of one fixed type and disable one named connectivity receiver if it is explicitly enabled. Each
 * version-specific call sits in its own small method, so its lint annotation covers only that
 * call.
 */
package com.selberio.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

public final class CompatibilityUtils {
	
	public static final void callViewSetBackground(View view, Drawable background) {
		// setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
		// setBackgroundDrawable instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			oldSetBackground(view, background);
		} else {
			newSetBackground(view, background);
		}
	}

	@SuppressWarnings("deprecation")
	private static final void oldSetBackground(View view, Drawable background) {
		view.setBackgroundDrawable(background);
	}
	
	@TargetApi(16)
	private static final void newSetBackground(View view, Drawable background) {
		view.setBackground(background);
	}
	
	/**
	 * 获取屏幕的实际像素大小。
	 * @param context 调用者的上下文
	 * @return 屏幕的实际像素大小
	 */
	public static Point getScreenSizeInPixel(Context context){
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point p ;
		// Below API 13, the deprecated width and height getters are returned unchanged. From API
		// 13, Display.getSize is used and the values are swapped unless the screen is in portrait:
		// a reading of x=1920, y=1080 comes back as x=1080, y=1920.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			p = getScreenSizeInPixel13Down(display);
		} 
		else{
			p = getScreenSizeInPixel13Up(display);
			if(context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				int w = p.y;
				int h = p.x;
				p.set(w, h);//非竖屏时交换宽高
			} 
		}
		return p;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	/**
	 * 在API 13及以上的系统使用这个方法
	 * @param display 系统传入的Display对象
	 * @return 屏幕的实际像素大小
	 */
    private static Point getScreenSizeInPixel13Up(Display display){
    	Point p = new Point();
		display.getSize(p);
		return p;
    }
    
	/**
	 * 在API 13以下的系统使用这个方法
	 * @param display 系统传入的Display对象
	 * @return 屏幕的实际像素大小
	 */
    private static Point getScreenSizeInPixel13Down(Display display){
    	Point p = new Point();
    	@SuppressWarnings("deprecation")
		int w = display.getWidth();
    	@SuppressWarnings("deprecation")
		int h = display.getHeight();
		p.x = w;
		p.y = h;
		return p;
    }
    
    /**
     * Account type whose accounts cleanOldVersionAccount removes.
     */
    private final static String OLD_ACCOUNT_TYPE = "com.selberio.ime";

    /**
     * 清除旧版本的Account，如果存在的话
     * @param context
     */
    public static void cleanOldVersionAccount(Context context){
    	// Any exception is swallowed, so a failure leaves the accounts in place and does not reach
    	// the caller.
    	try{
    		AccountManager am = AccountManager.get(context);
    		Account[] account = am.getAccountsByType(OLD_ACCOUNT_TYPE);
    		if (account != null && account.length > 0) {
    			for (Account act : account) {
    				// With a null callback and handler, each removal is started without waiting
    				// for its result.
    				am.removeAccount(act, null, null);
    			}
    		}
    	}catch(Exception e){
    	}
    }
    
    /**
     * 禁用旧版本遗留的广播接收者
     * @param context
     */
    public static void disableOldConnectivityReceiver(Context context){
    	PackageManager pm = context.getPackageManager();
    	
    	Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    	List<ResolveInfo>  list = pm.queryBroadcastReceivers(intent, PackageManager.GET_RECEIVERS);
    	
    	// Only the receiver with this exact class name is handled, and the loop stops after the
    	// first match whether or not it was disabled.
    	for (ResolveInfo info : list){
    		if(!info.activityInfo.name.equals("com.selberio.ime.ConnectivityReceiver")){
    			continue;
    		}
    		ComponentName cn = new ComponentName(context.getPackageName(),"com.selberio.ime.ConnectivityReceiver");
    		int currentStatus = pm.getComponentEnabledSetting(cn);
    		// Only an explicitly enabled state is changed; DONT_KILL_APP keeps the running process
    		// alive, and the default manifest state is left alone.
    		if (currentStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
    			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
    		}
    		break;
    	}
    }
    

}
