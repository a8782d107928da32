package com.selberio.msa;

/**
 * The notice read by MSAJob: a status, and for a positive status the text, the two button labels,
 * the link the primary button opens and the id a dismissal is stored under.
 */
public class MSAData {
    /**
     * Plain holder with no checks: every field stays null until set, and each setter takes null
     * too. Only a positive status is expected to carry the other fields.
     */
    private String mStatus;
    private String mContent;
    private String mPrimary;
    private String mSecondary;
    private String mUrl;
    private String mId;

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getPrimary() {
        return mPrimary;
    }

    public void setPrimary(String primary) {
        mPrimary = primary;
    }

    public String getSecondary() {
        return mSecondary;
    }

    public void setSecondary(String secondary) {
        mSecondary = secondary;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }
}
