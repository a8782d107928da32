/*
 * Lists the skin packages whose preview loads, shows the chosen one in a preview image and applies
 * it through SkinContext. A row tap only previews: select records the position. The apply button,
 * or a freshly picked background image, passes the skin at that position to
 * SkinContext.switchSkin. A picked image is scaled down, saved as the custom background and
 * applied at once. This screen owns the preview objects and releases them when it is destroyed.
 */
package com.selberio.skin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selberio.ime.R;
import com.selberio.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤选择界面：列出皮肤，预览选中的皮肤，为自定义皮肤选择背景图片，并应用选中的皮肤
 */
public class SelbeRioSkinActivity extends Activity {
	private static final String TAG = SelbeRioSkinActivity.class.getSimpleName();
	private static final int REQUEST_PICK_IMAGE = 1;

	/**
	 * Kept parallel to mTitles, so index i of both is the same skin; a name whose preview fails to
	 * load is dropped from both.
	 */
	private final List<SkinObject.SkinPreviewObject> mSkins = new ArrayList<SkinObject.SkinPreviewObject>();
	private final List<String> mTitles = new ArrayList<String>();
	/**
	 * Index into mSkins, not into the name array; it stays 0 when the skin in use is not among the
	 * loaded previews.
	 */
	private int mSelected = 0;
	private ImageView mPreview;
	private ListView mList;
	private Button mPickImage;
	private SkinAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skin_activity);

		String[] names = getResources().getStringArray(R.array.skin_names);
		// Titles are read with the same index as names, so the title array must be at least as
		// long as the name array.
		String[] titles = getResources().getStringArray(R.array.skin_titles);
		String using = getSkinContext().getUsingSkinName();
		for (int i = 0; i < names.length; i++) {
			SkinObject.SkinPreviewObject skin = getSkinContext().loadPreview(names[i]);
			if (skin != null) {
				mSkins.add(skin);
				mTitles.add(titles[i]);
				if (names[i].equals(using)) {
					mSelected = mSkins.size() - 1;
				}
			}
		}

		mPreview = findViewById(R.id.skin_preview);
		mPickImage = findViewById(R.id.skin_pick_image);
		mList = findViewById(R.id.skin_list);
		mAdapter = new SkinAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(position);
			}
		});
		mPickImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_IMAGE);
			}
		});
		findViewById(R.id.skin_apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apply();
			}
		});
		// Checks the row of the skin in use and shows its preview before any tap.
		select(mSelected);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or another request code changes nothing.
		if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			Bitmap bitmap = decodeImage(data.getData());
			if (bitmap == null) {
				Logger.w(TAG, "Picked file is not an image: " + data.getData());
				return;
			}
			getSkinContext().saveCustomImage(bitmap);
			// The bitmap is needed only to write the PNG file; select reloads the custom
			// background from that file.
			bitmap.recycle();
			select(mSelected);
			// The pick button is enabled only for a custom skin, so mSelected is a custom skin
			// here and applying it makes the new background take effect.
			apply();
		} catch (IOException e) {
			Logger.w(TAG, "Save custom image failed.", e);
		}
	}

	@Override
	protected void onDestroy() {
		// Detaching first keeps the ImageView from holding a bitmap that release frees.
		mPreview.setImageBitmap(null);
		for (SkinObject.SkinPreviewObject skin : mSkins) {
			skin.release();
		}
		super.onDestroy();
	}

	/**
	 * 输入法服务未运行时由本界面初始化皮肤
	 */
	private SkinContext getSkinContext() {
		SkinContext skinContext = SkinContext.getInstance();
		if (!skinContext.isInitialized()) {
			skinContext.initialization(getApplicationContext());
		}
		return skinContext;
	}

	private void select(int position) {
		mSelected = position;
		mList.setItemChecked(position, true);
		SkinObject.SkinPreviewObject skin = mSkins.get(position);
		// 自定义皮肤的背景图片每次重新加载并回收旧图，先从ImageView上取下
		mPreview.setImageBitmap(null);
		if (skin.mIsCustom) {
			mPreview.setImageBitmap(skin.getCustomBitmap());
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mPreview.setImageBitmap(skin.mLandspaceMock);
		} else {
			mPreview.setImageBitmap(skin.mMock);
		}
		// Only a custom skin has a background the user can replace.
		mPickImage.setEnabled(skin.mIsCustom);
	}

	private void apply() {
		getSkinContext().switchSkin(mSkins.get(mSelected).getName());
		// Rebuilds the rows so the current-skin mark moves to the applied skin.
		mAdapter.notifyDataSetChanged();
		Toast.makeText(this, R.string.skin_applied, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 按屏幕大小缩小解码用户选的图片
	 */
	private Bitmap decodeImage(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without allocating pixels and closes
		// its stream, so the real decode opens the Uri again.
		decodeImage(uri, options);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Uses integer ratios: a 4320x7680 image on a 1080x1920 screen gives min(4, 4) = 4, and an
		// image smaller than the screen in either direction gives 1. The decoder rounds the value
		// down to a power of two.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / dm.widthPixels,
				options.outHeight / dm.heightPixels));
		options.inJustDecodeBounds = false;
		// Returns null when the content is not a decodable image, which the caller logs.
		return decodeImage(uri, options);
	}

	private Bitmap decodeImage(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream is = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
	}

	private class SkinAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSkins.size();
		}

		@Override
		public Object getItem(int position) {
			return mSkins.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView) getLayoutInflater().inflate(
						android.R.layout.simple_list_item_single_choice, parent, false);
			}
			SkinObject.SkinPreviewObject skin = mSkins.get(position);
			String title = mTitles.get(position);
			// Compared on every bind, so after apply the mark follows the stored skin name.
			if (skin.getName().equals(getSkinContext().getUsingSkinName())) {
				title += getString(R.string.skin_current);
			}
			view.setText(title);
			view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), skin.mIcon),
					null, null, null);
			// The gap between icon and text equals the row's left padding.
			view.setCompoundDrawablePadding(view.getPaddingLeft());
			return view;
		}
	}
}
