package com.alvilin.plugincenter.filter;

import android.content.Context;

import org.json.JSONObject;

/**
 * A filter that judges whether a URL may be played and reports it to its OnFilterListener.
 */
public abstract class AbstractUrlFilter {

    protected Context mContext;

    public AbstractUrlFilter(Context context) {
        mContext = context;
    }

    /**
     * Returns nothing; the verdict goes to the OnFilterListener set before.
     */
    public abstract void checkUrl(String url);

    public abstract void setOnFilterListener(OnFilterListener listener);

    public abstract void setBooleanExtra(String name, boolean value);

    public abstract void setJsonExtra(String name, JSONObject value);

    public interface OnFilterListener {
        /**
         * canPlay false means url should not be played.
         */
        void onCheckResult(String url, boolean canPlay);
    }
}
