/*
 * Stands in for FileChooserActivity of the aFileChooser library (com.ipaulpro.afilechooser), which
 * is not served: an activity that asks the system for a file (ACTION_GET_CONTENT) and hands the
 * chosen file to onFileSelect, a failure to onFileError and a cancel to onFileSelectCancel; while
 * it is in front, external storage going away is reported to onFileDisconnect.
 */
package com.ipaulpro.afilechooser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileChooserActivity extends Activity {

    private static final int REQUEST_CODE_GET_CONTENT = 6384;

    private final BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onFileDisconnect();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        registerReceiver(mStorageReceiver, filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mStorageReceiver);
        super.onPause();
    }

    protected void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_GET_CONTENT);
        } catch (Exception e) {
            onFileError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_GET_CONTENT) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            onFileSelectCancel();
        } else {
            File file;
            try {
                file = toFile(data.getData());
            } catch (Exception e) {
                onFileError(e);
                return;
            }
            onFileSelect(file);
        }
    }

    /**
     * A file: Uri names the file itself; a content: Uri gives the file's path when its provider
     * has one, otherwise its content is copied into the cache directory under its display name.
     */
    private File toFile(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String name = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex("_data");
                    if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                        return new File(cursor.getString(data));
                    }
                    int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (displayName >= 0) {
                        name = cursor.getString(displayName);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        File file = new File(getCacheDir(), name != null ? new File(name).getName() : "chosen_file");
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }

    protected void onFileSelect(File file) {
    }

    protected void onFileError(Exception e) {
    }

    protected void onFileSelectCancel() {
    }

    protected void onFileDisconnect() {
    }
}
