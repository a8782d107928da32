/*
 * A settings-list row for one user phrase, showing the phrase as its title and the pinyin as its
 * summary, and keeping the entry's position so a click can hand all three to the editor.
 */
package com.selberio.preferences;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

class UdpListItem extends Preference {

    UdpListItem(Context context, String pinyin, String phrase, int position) {
        super(context);

        mPosition = position;
        mPhrase = phrase;
        mPinyin = pinyin;
    }

    private int mPosition;
    private String mPhrase;
    private String mPinyin;

    @Override
    protected void onBindView(View view) {
        setTitle(mPhrase);
        setSummary(mPinyin);
        super.onBindView(view);
    }

    /**
     * The key is the pinyin, not a stored preference key, so two rows with the same pinyin report
     * the same key.
     */
    @Override
    public String getKey() {
        return mPinyin;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getPhrase() {
        return mPhrase;
    }
}
