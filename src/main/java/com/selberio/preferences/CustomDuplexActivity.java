/*
 * Lets the user edit a double-pinyin key layout as two tabbed lists of "key=value" entries, the
 * first tab for initials and the second for vowels. On create the lists are filled from the saved
 * layout file if it exists, otherwise from a bundled XML asset, and the adapters wrap those same
 * lists. Tapping an entry opens a dialog that edits only the part after "="; a confirmed, valid
 * edit replaces the entry in place and sets mDuplexChanged. On pause, or from the action bar home
 * button, a changed layout is written back as one initials line and one vowels line. When the
 * stored input mode is 4, DuplexEngine's static lists are also refilled with the new values.
 */
package com.selberio.preferences;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.selberio.engines.DuplexEngine;
import com.selberio.ime.R;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.Logger;
import com.selberio.util.StorageUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CustomDuplexActivity extends TabActivity implements AdapterView.OnItemClickListener {
    private static final String LOG_TAG = CustomDuplexActivity.class.getSimpleName();
    /**
     * Initial entries in file order, each "key=value". An empty value is stored as a single space
     * so that split("=")[1] still exists: "x= " splits to ["x", " "], while "x=" would split to
     * ["x"] alone.
     */
    private ArrayList<String> mDuplexInitials;
    /**
     * Vowel entries in the same "key=value" form, kept in order; they are loaded from and saved to
     * the second line of the file.
     */
    private ArrayList<String> mDuplexVowels;
    /**
     * One builder is reused for every tap; onItemClick sets its title, view and both buttons again
     * each time before showing it.
     */
    private AlertDialog.Builder builder;
    /**
     * Holds the TabHost tab id, which stays "0" until a tab change fires and then takes the tag
     * "one" or "two"; onItemClick edits the vowel list only while it is "two".
     */
    private String mCrrentTab = "0";
    /**
     * True when the lists came from the bundled asset or after a confirmed edit; SaveCustomDuplex
     * writes nothing while it is false.
     */
    private boolean mDuplexChanged = false;
    private TabHost tabHost;
    /**
     * Character buffer size for the file reader, 20 KiB.
     */
    private static final int BUFFER_SIZE = 20 * 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.duplex_activity);
        // Reset before loading, because LoadCustomDuplexFile sets it to true when it falls back to
        // the asset. The lists must be loaded before the adapters below wrap them.
        mDuplexChanged = false;
        LoadCustomDuplexFile();
        SettingsActionBarHelper.setActionBarTitle(this, "自定义双拼设置");
        // The home button saves first so edits reach the file before the activity finishes.
        SettingsActionBarHelper.setActionBarHomeBtnClickListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveCustomDuplex();
                finish();
            }
        });

        tabHost = this.getTabHost();
        tabHost.addTab(tabHost.newTabSpec("one").setIndicator("声母").setContent(R.id.widget_layout_initial));
        tabHost.addTab(tabHost.newTabSpec("two").setIndicator("韵母").setContent(R.id.widget_layout_vowles));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                mCrrentTab = tabId;
            }
        });
        // Must run after both tabs are added, since it styles the tab views that exist at that
        // point.
        updateTabHost(tabHost);
        tabHost.setCurrentTab(0);

        builder = new AlertDialog.Builder(this);

        ListView initalListView = this.findViewById(R.id.redlv);
        initalListView.setOnItemClickListener(this);
        // The adapter wraps mDuplexInitials itself rather than a copy, so edits made in
        // onItemClick change the list behind this view.
        initalListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mDuplexInitials));

        ListView volListView = this.findViewById(R.id.yellolv);
        volListView.setOnItemClickListener(this);
        volListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mDuplexVowels));
    }

    /**
     * Gives each tab indicator a height of 60 px and white 18sp title text with a 38 px title
     * height.
     */
    private void updateTabHost(TabHost tabHost) {
        int count = tabHost.getTabWidget().getChildCount();
        for (int i = 0; i < count; i++) {
            View view = tabHost.getTabWidget().getChildTabViewAt(i);
            int height = 60;
            view.getLayoutParams().height = height;
            TextView tv = view.findViewById(android.R.id.title);
            tv.setTextSize(18);
            tv.setHeight(38);
            tv.setTextColor(getResources().getColorStateList(android.R.color.white));
        }
    }

    /**
     * Writes both lists to the layout file in UTF-8. With entries "b=b" and "c=c" the first line
     * is "b=b,c=c," (each entry followed by a comma), then the platform line separator, then the
     * vowels in the same form.
     */
    private void SaveCustomDuplex() {
        if (!mDuplexChanged) {
            return;
        }

        File customDuplexFile = StorageUtils.getCustomDuplexFilePath(this);
        // The stored mode is parsed as an int, so the setting is expected to hold a numeral.
        int oldMode = Integer.parseInt(SettingMgr.getInstance().getValue(SettingField.DUPLEX_INPUT_MODE));
        boolean needUpdateEngine = false;

        if (oldMode == 4) {
            needUpdateEngine = true;
            // Both engine lists are cleared before the write loops so they end up holding exactly
            // the saved values, in list order.
            DuplexEngine.mDuplexInitials.clear();
            DuplexEngine.mDuplexVowels.clear();
        }

        String newLine = System.getProperty("line.separator");
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(customDuplexFile), "UTF-8"));

            for (String initialEntry : mDuplexInitials) {
                writer.write(initialEntry + ",");
                if (needUpdateEngine) {
                    // Only the part after "=" goes to the engine; the entry "zh=v" adds "v".
                    DuplexEngine.mDuplexInitials.add(initialEntry.split("=")[1]);
                }
            }

            writer.write(newLine);

            for (String vowelEntry : mDuplexVowels) {
                writer.write(vowelEntry + ",");
                if (needUpdateEngine) {
                    DuplexEngine.mDuplexVowels.add(vowelEntry.split("=")[1]);
                }
            }
        } catch (FileNotFoundException e) {
            Logger.e(LOG_TAG, "Not found Custom Duplex file.", e);
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Write failed.", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.e(LOG_TAG, "Close buffered writer failed.", e);
                }
            }
        }

    }

    /**
     * Always starts from new, empty lists. When no saved file exists, the bundled layout is loaded
     * instead and marked changed, so the first save creates the file.
     */
    private void LoadCustomDuplexFile() {
        this.mDuplexInitials = new ArrayList<String>();
        this.mDuplexVowels = new ArrayList<String>();
        File duplexFile = StorageUtils.getCustomDuplexFilePath(this);
        if (!duplexFile.exists()) {
            LoadBuildInDuplexFile("duplex/microsoft.xml");
            mDuplexChanged = true;
        } else {
            LoadCustomDuplexFile(duplexFile);
        }
    }

    /**
     * The file is checked again here; if it cannot be opened, the failure is logged and the lists
     * stay empty.
     */
    private void LoadCustomDuplexFile(File duplexFile) {
        InputStream inStream;
        if (duplexFile.exists()) {
            try {
                inStream = new FileInputStream(duplexFile);
                this.loadDuplexEntries(inStream);
            } catch (FileNotFoundException e) {
                Logger.w(LOG_TAG, "Load customized Duplex file failed:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Get entries of customize duplex from file
     */
    private void loadDuplexEntries(InputStream inStream) {
        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"), BUFFER_SIZE);
            String line;
            boolean first = true;
            while (true) {

                line = reader.readLine();
                if (line == null) {
                    break;
                }

                if (first) {
                    // A byte-order mark may lead the first line only; it is removed so that the
                    // first key does not start with it.
                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }

                    String[] result = line.split(",");
                    for (String entry : result) {
                        if (entry.contains("=")) {
                            mDuplexInitials.add(entry);
                        }
                    }
                    first = false;
                } else {
                    String[] result = line.split(",");
                    for (String entry : result) {
                        if (entry.contains("=")) {
                            mDuplexVowels.add(entry);
                        }
                    }
                }

            }

        } catch (IOException e) {
            Logger.e(LOG_TAG, "Exception at getting custom duplex. " + e.getMessage(), e);
        }
    }

    /**
     * Walks the XML asset with a pull parser. The text of each Key tag is remembered, and the next
     * Initials or Vowels tag is paired with it as "key=value", with empty text turned into a
     * single space. On a parse or read error, the entries read so far stay in the lists.
     */
    private void LoadBuildInDuplexFile(String fileName) {
        String key = null;
        String value = null;
        try {
            InputStream duplex = this.getResources().getAssets().open(fileName);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(duplex, "utf-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("Key".equals(parser.getName())) {
                            key = parser.nextText();
                        }

                        if ("Initials".equals(parser.getName())) {
                            value = parser.nextText();
                            if (value.isEmpty()) {
                                value = " ";
                            }
                            mDuplexInitials.add(key + "=" + value);
                        }

                        if ("Vowels".equals(parser.getName())) {
                            value = parser.nextText();
                            if (value.isEmpty()) {
                                value = " ";
                            }
                            mDuplexVowels.add(key + "=" + value);
                        }
                        break;

                    default:
                        break;
                }

                event = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saving here keeps edits when the user leaves by any route, not only the home button.
     */
    @Override
    public void onPause() {
        super.onPause();
        SaveCustomDuplex();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The list is chosen from mCrrentTab rather than from parent. Tab "two" edits vowels; any
     * other value, including the initial "0", edits initials.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        builder.setTitle("编辑双拼");
        LayoutInflater inflater = this.getLayoutInflater();
        View layout = inflater.inflate(R.layout.duplex_items, null);
        builder.setView(layout);
        final TextView tv = layout.findViewById(R.id.content);

        if (!"two".equals(mCrrentTab)) {
            // The label shows the key plus "=" and is reused below as the prefix of the new entry.
            tv.setText(this.mDuplexInitials.get(position).split("=")[0] + "=");
        } else {
            tv.setText(this.mDuplexVowels.get(position).split("=")[0] + "=");
        }
        final EditText eView = layout.findViewById(R.id.value);
        if (!"two".equals(mCrrentTab)) {
            eView.setText(this.mDuplexInitials.get(position).split("=")[1]);
        } else {
            eView.setText(this.mDuplexVowels.get(position).split("=")[1]);
        }
        eView.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(eView.getWindowToken(), 0);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Spaces are stripped and case is lowered only for this check. Text that fails the
                // pattern shows a warning toast and leaves the list unchanged.
                if (!eView.getText().toString().replace(" ", "").toLowerCase()
                        .matches("([a-z ' A-Z]|[;~!@#$%^&*./_']?)+")) {
                    Toast.makeText(view.getContext(), R.string.prefs_warning_duplex, 0).show();
                } else {
                    mDuplexChanged = true;
                    // The stored value is lowercased and trimmed, so inner spaces remain. An empty
                    // result becomes a single space, matching the loader.
                    String newValue = eView.getText().toString().toLowerCase().trim();
                    if (newValue.isEmpty()) {
                        newValue = " ";
                    }
                    if (!"two".equals(mCrrentTab)) {
                        mDuplexInitials.remove(position);
                        // Remove then insert at the same index keeps the order. Label "zh=" and
                        // input " V " give "zh=v".
                        mDuplexInitials.add(position, tv.getText().toString().trim()
                                + newValue);
                    } else {
                        mDuplexVowels.remove(position);
                        mDuplexVowels.add(position, tv.getText().toString().trim()
                                + newValue);
                    }
                }
            }
        });

        builder.create();
        builder.show();
    }

}
