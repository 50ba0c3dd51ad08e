/*
 * Holds one help entry's name, description, drawable resource name and group name. fromXml fills
 * the first three from the attributes of an item tag by matching attribute names against the
 * SshCheatSheatActivity constants. The group name is never set by the factory and stays null
 * unless setGroupName is called.
 */
package com.server.auditor.ssh.client.help;

import org.xmlpull.v1.XmlPullParser;

/**
 * Class CheatSheetItem is single item in the cheat sheet(help), which contain:
 * item name, description and picture.
 */
public class CheatSheetItem {
    private String mGroupName;
    private String mItemName;
    private String mItemDescription;
    /**
     * A drawable resource name, not an id; SeparatedAdapter resolves it to an id when binding a
     * row.
     */
    private String mDrawable;

    /**
     * Private, so instances come only from fromXml.
     */
    private CheatSheetItem(String itemName, String itemDescription, String itemDrawable) {
        this.mItemName = itemName;
        this.mItemDescription = itemDescription;
        this.mDrawable = itemDrawable;
    }


    /** creates a CheatSheetItem from the attributes of the current xml tag */
    public static CheatSheetItem fromXml(XmlPullParser xmlParser) {
        // Missing attributes stay empty strings, unknown attributes are ignored, and a repeated
        // attribute keeps its last value. For example, an item with itemName="ls" and foo="x" gets
        // name "ls", an empty description and an empty drawable.
        String itemName = "";
        String itemDescription = "";
        String itemDrawable = "";
        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
            if (xmlParser.getAttributeName(i).equals(SshCheatSheatActivity.ITEM_NAME))
                itemName = xmlParser.getAttributeValue(i);
            else if (xmlParser.getAttributeName(i).equals(SshCheatSheatActivity.ITEM_DESCRIPTION))
                itemDescription = xmlParser.getAttributeValue(i);
            else if (xmlParser.getAttributeName(i).equals(SshCheatSheatActivity.ITEM_DRAWABLE))
                itemDrawable = xmlParser.getAttributeValue(i);
        }
        return new CheatSheetItem(itemName, itemDescription, itemDrawable);
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String itemName) {
        this.mItemName = itemName;
    }

    public String getItemDescription() {
        return mItemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.mItemDescription = itemDescription;
    }

    public String getItemDrawable() {
        return mDrawable;
    }

    public void setItemDrawable(String itemDrawable) {
        this.mDrawable = itemDrawable;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        this.mGroupName = groupName;
    }

}
