/*
 * Picks an icon for a file: the text after its last dot is lower-cased and looked up as a drawable
 * of that name in the app package. getResForFile stores the context in a static field that
 * getResForExtension reads, and it returns 0 for null input or any exception.
 */
package com.server.auditor.ssh.client.searchview;

import android.content.Context;

import com.server.auditor.ssh.client.R;

import java.util.Locale;

public class FileTypeImageChooser {

    private static Context mContext;
    private static final String DOT_SYMBOL = "\\.";
    private static final String DRAWABLE_TYPE = "drawable";
    private static final int RES_MASK = 0x7F000000;

    public static int getResForFile(Context context, String filename) {
        int val = 0;
        if (filename != null && context != null) {
            mContext = context;
            try {
                val = getResImageForFile(filename);
            } catch (Exception e) {
              e.printStackTrace();
            }
        }
        return val;
    }

    private static int getResImageForFile(String filename) {
        int resForExtension = 0;
        // The limit of -1 keeps trailing empty parts; "backup.tar.gz" yields "gz", and a name with
        // no dot is looked up whole.
        String[] splitedFilename = filename.split(DOT_SYMBOL, -1);
        if (splitedFilename.length > 0) {
            String extension = splitedFilename[splitedFilename.length - 1];
            resForExtension = getResForExtension(extension);
        }
        return resForExtension;
    }

    private static int getResForExtension(String extension) {
        int id = mContext.getResources().getIdentifier(extension.toLowerCase(Locale.US),
                DRAWABLE_TYPE, mContext.getPackageName());
        // getIdentifier returns 0 when nothing matches, and any id below the mask, that 0
        // included, falls back to _blank.
        if (id < RES_MASK) {
            id = R.drawable._blank;
        }
        return id;
    }
}
