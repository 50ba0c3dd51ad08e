/*
 * Creates the schema on first open by running each statement of CREATE_TABLES in order. It turns
 * on foreign key enforcement on every open, so the ON DELETE CASCADE links among uris, hosts,
 * port_forwarding and ssh_connections take effect. Hosts, keys and rules carry id_on_server, -1
 * until the server assigns one, and a sync status column starting at 0.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and creates its six tables: uris, hosts, authentication (SSH keys),
 * port_forwarding, ssh_connections (connection history) and users_keys (custom keyboard keys).
 */
public class SshConnectionsSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ssh_connections.db";
    /**
     * SQLiteOpenHelper calls onCreate when no database file exists yet, and calls onUpgrade only
     * when this number is above the version stored in the file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Projection giving a column "uri" in the form ssh://username@host:port.
     */
    public static final String COLUMN_URI_QUERY =
            "'ssh://'||uris.username||'@'||uris.host||':'||uris.port AS uri";

    /**
     * The UNIQUE set on port_forwarding makes a second identical rule for the same host fail on
     * insert, which DbAdapterAbstract.add surfaces as SQLiteConstraintException. Both datetime
     * defaults store the device's local time at insert.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE uris (_id INTEGER PRIMARY KEY AUTOINCREMENT, host TEXT, port INTEGER, "
                    + "username TEXT)",
            "CREATE TABLE hosts (_id INTEGER PRIMARY KEY AUTOINCREMENT, color_schema TEXT, "
                    + "font_size INTEGER DEFAULT -1, charset TEXT, alias TEXT, "
                    + "uri_id INTEGER REFERENCES uris(_id) ON DELETE CASCADE, "
                    + "host_os TEXT NOT NULL DEFAULT 'DefaultOS', "
                    + "id_on_server INTEGER DEFAULT -1, status INTEGER DEFAULT 0)",
            "CREATE TABLE authentication (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT DEFAULT '', "
                    + "passPhrase TEXT, privateKey TEXT, publicKey TEXT, "
                    + "datetime TEXT DEFAULT (datetime('now','localtime')), "
                    + "id_on_server INTEGER DEFAULT -1, status INTEGER DEFAULT 0)",
            "CREATE TABLE port_forwarding (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "host_id INTEGER REFERENCES hosts(_id) ON DELETE CASCADE, type TEXT, "
                    + "bound_address TEXT, local_port INTEGER, forwarding_host TEXT, "
                    + "remote_port INTEGER, auto_forwarding INTEGER DEFAULT 0, "
                    + "id_on_server INTEGER DEFAULT -1, status INTEGER DEFAULT 0, "
                    + "UNIQUE (host_id, type, bound_address, local_port, forwarding_host, remote_port))",
            "CREATE TABLE ssh_connections (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "uri_id INTEGER REFERENCES uris(_id) ON DELETE CASCADE, "
                    + "datetime TEXT DEFAULT (datetime('now','localtime')))",
            "CREATE TABLE users_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                    + "expression TEXT)"
    };

    public SshConnectionsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each statement runs alone because execSQL takes a single statement; all of them run
        // inside the transaction SQLiteOpenHelper opens around onCreate.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Deleting a uri removes its hosts, their rules and its history rows (logout clears uris
        // only).
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
