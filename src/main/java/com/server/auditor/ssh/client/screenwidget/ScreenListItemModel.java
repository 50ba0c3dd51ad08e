/*
 * Holds one row of the widget list: its title alias, footer text, icon resource, the URI and id
 * that its click intents carry, its group (Hosts or Active), and whether it opens a section
 * header. SaRemoteViewsListAdapter fills it through setters and reads it back in getViewAt.
 */
package com.server.auditor.ssh.client.screenwidget;

import java.net.URI;

public class ScreenListItemModel {

    private String mAlias;
    /**
     * Set only by the four-argument constructor; the no-argument constructor leaves it at 0.
     */
    private int mCountActiveConnections;
    private int mIconResourceId;
    /**
     * Defaults to empty, not null, so a row given no footer shows blank text.
     */
    private String mFooter = "";
    private int mId;

    public URI getUri() {
        return mUri;
    }

    private URI mUri;
    private TypeItem mTypeItem;
    private boolean mHasHeader = false;

    public ScreenListItemModel(String alias, int countActiveConnections, int iconResId, TypeItem type){
        mAlias = alias;
        mCountActiveConnections = countActiveConnections;
        mIconResourceId = iconResId;
        mTypeItem = type;
    }

    public ScreenListItemModel(){

    }

    public void setAlias(String alias){
        mAlias = alias;
    }

    public String getAlias(){
        return mAlias;
    }

    public int getCountActiveConnections(){
        return mCountActiveConnections;
    }

    public void  setIconResId(int iconResId){
        mIconResourceId = iconResId;
    }

    public int getIconResourceId(){
        return mIconResourceId;
    }

    public void setTypeItem(TypeItem type){
        mTypeItem = type;
    }

    public TypeItem getTypeItem(){
        return mTypeItem;
    }

    public void setHeader(boolean hasHeader){
        mHasHeader = hasHeader;
    }

    public boolean hasHeader(){
        return mHasHeader;
    }

    public void setFooter(String footer){
        mFooter = footer;
    }

    public String getFooter(){
        return mFooter;
    }

    public void setURI(URI uri) {
        mUri = uri;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * The group a row belongs to; its constant name is shown as the section title.
     */
    public enum TypeItem{
        Hosts, Active
    }

}
