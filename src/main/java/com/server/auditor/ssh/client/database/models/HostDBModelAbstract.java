/*
 * Holds the per-host terminal settings shared by host records: color scheme name, font size,
 * charset, alias, the id of the linked uri and the host OS. The values move between a database
 * cursor, ContentValues and a Parcel in a fixed column and field order. Subclasses extend each of
 * those paths by calling these methods first. Static helpers supply defaults when a host may be
 * null.
 */
package com.server.auditor.ssh.client.database.models;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.text.TextUtils;

import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.server.auditor.ssh.client.hostinfo.HostIconFactory;
import com.server.auditor.ssh.client.interfaces.ContentValuesable;

public abstract class HostDBModelAbstract implements ContentValuesable {
    private String mColorScheme;
    private int mFontSize;
    private String mCharset;
    private String mAlias;
    private long mUriId;
    /**
     * Defaults to DefaultOS, so the constructors that take no OS still leave a value that
     * toContentValues and writeToParcel can call toString on.
     */
    private HostIconFactory.SupportedOS mOsName = HostIconFactory.SupportedOS.DefaultOS;

    @SuppressLint("DefaultLocale")
    protected HostDBModelAbstract(Cursor c){
        this.mColorScheme = c.getString(c.getColumnIndex("color_schema"));
        this.mFontSize = c.getInt(c.getColumnIndex("font_size"));
        this.mCharset = c.getString(c.getColumnIndex("charset"));
        this.mAlias = c.getString(c.getColumnIndex("alias"));
        // uri_id is read with getLong, so the full long range is kept.
        this.mUriId = c.getLong(c.getColumnIndex("uri_id"));
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant and
        // NullPointerException for a null column, so host_os must hold a name of the kind
        // toContentValues writes.
        this.mOsName = HostIconFactory.SupportedOS.valueOf(c.getString(c.getColumnIndex("host_os")));
    }

    /**
     * The OS is read last from the parcel, as the enum name written by writeToParcel.
     */
    protected HostDBModelAbstract(Parcel in){
        this.mColorScheme = in.readString();
        this.mFontSize = in.readInt();
        this.mCharset = in.readString();
        this.mAlias = in.readString();
        this.mUriId = in.readLong();
        this.mOsName = HostIconFactory.SupportedOS.valueOf(in.readString());
    }

    /**
     * Leaves the OS at its DefaultOS initial value.
     */
    protected HostDBModelAbstract(String colorScheme, int fontSize, String charset, String alias, long uriId){
        this.mColorScheme = colorScheme;
        this.mFontSize = fontSize;
        this.mCharset = charset;
        this.mAlias = alias;
        this.mUriId = uriId;
    }

    protected HostDBModelAbstract(String colorScheme, int fontSize, String charset, String alias, long uriId, HostIconFactory.SupportedOS osName){
        this.mColorScheme = colorScheme;
        this.mFontSize = fontSize;
        this.mCharset = charset;
        this.mAlias = alias;
        this.mUriId = uriId;
        this.mOsName = osName;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("color_schema", mColorScheme);
        values.put("font_size", mFontSize);
        values.put("charset", mCharset);
        values.put("alias", mAlias);
        values.put("uri_id", mUriId);
        // The OS is stored in its toString form and read back with valueOf in both the cursor and
        // parcel constructors, so the two forms must match.
        values.put("host_os", this.mOsName.toString());
        return values;
    }

    /**
     * Field order must match the Parcel constructor exactly; the OS is written last.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mColorScheme);
        dest.writeInt(mFontSize);
        dest.writeString(mCharset);
        dest.writeString(mAlias);
        dest.writeLong(mUriId);
        dest.writeString(mOsName.toString());
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public String getAlias(){
        return mAlias;
    }

    public void setColorScheme(String colorScheme){
        mColorScheme = colorScheme;
    }

    public void setFontSize(int fontSize) {
        mFontSize = fontSize;
    }

    public void setAlias(String alias){
        mAlias = alias;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public long getUriId() {
        return mUriId;
    }

    /**
     * The parameter is named hostId, but it sets the uri id, the same field the constructors take
     * as uriId.
     */
    public void setUriId(long hostId) {
        this.mUriId = hostId;
    }

    public HostIconFactory.SupportedOS getOsName() {
        return this.mOsName;
    }

    public void setOsName(HostIconFactory.SupportedOS osName) {
        this.mOsName = osName;
    }

    /**
     * Uri id and OS are not compared. Two nulls compare equal; a null on only one side makes the
     * result false.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if(object!=null && HostDBModelAbstract.class.isInstance(object)){
            HostDBModelAbstract equalsConnnection = (HostDBModelAbstract) object;
            if(TextUtils.equals(equalsConnnection.mCharset, this.mCharset) &&
                    TextUtils.equals(equalsConnnection.mColorScheme, this.mColorScheme) &&
                    equalsConnnection.mFontSize == this.mFontSize &&
                    TextUtils.equals(equalsConnnection.mAlias, this.mAlias)){
                result = true;
            }
        }
        return result;
    }

    /**
     * These helpers give defaults for a host that may be null: an empty alias, the terminal's
     * default color scheme name, font size -1 and charset UTF-8. A non-null host returns its own
     * value, even if that value is null.
     */
    public static String getAliasSafely(HostDBModel host) {
        return host == null ? "" : host.getAlias();
    }

    public static String getColorSchemeSafely(HostDBModel host) {
        return host == null ? TerminalColorSchemes.getDefaultColorSchemeName() : host.getColorScheme();
    }

    public static int getFontSizeSafely(HostDBModel host) {
        return host == null ? -1 : host.getFontSize();
    }

    public static String getCharsetSafely(HostDBModel host) {
        return host == null ? "UTF-8" : host.getCharset();
    }
}
