/*
 * Stands in for ActionItem of the QuickAction popup library (net.londatiga.android), which is not
 * served: one entry of a QuickAction menu, with its action id, title and optional icon.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

    final int mActionId;
    final String mTitle;
    final Drawable mIcon;

    public ActionItem(int actionId, String title) {
        this(actionId, title, null);
    }

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }
}
