package com.server.auditor.ssh.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Looper;

import com.server.auditor.ssh.client.SplashScreenActivity;
import com.server.auditor.ssh.client.api.models.ApiKey;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HistoryConnectionDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.UsersAdditionalKeyDBModel;
import com.server.auditor.ssh.client.encryption.EncryptionKeyGenerator;
import com.server.auditor.ssh.client.fragments.ConnectionManager;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.synchronization.SyncConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;

import javax.crypto.spec.SecretKeySpec;

/** The data layer as the app uses it through SAFactory, on the app's own SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private static final String PRIVATE_KEY = "-----BEGIN RSA PRIVATE KEY-----\nMIIEowIBAAKCAQEA\n-----END RSA PRIVATE KEY-----";

    private Application mApp;
    private SAFactory mFactory;

    @Before
    public void startProcess() throws Exception {
        // Each test is a new process: the app's singletons start empty.
        for (Class<?> c : new Class<?>[]{SAFactory.class, ServerAuditorStorage.class}) {
            Field singleton = c.getDeclaredField("sSingleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        mApp = RuntimeEnvironment.getApplication();
        mFactory = SAFactory.getInstance();
    }

    private String column(String sql, String... args) {
        Cursor c = mFactory.getDb().rawQuery(sql, args);
        try {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    private SshConnectionWithAuthentication host(String uri, String alias, Authentication auth) {
        return new SshConnectionWithAuthentication(URI.create(uri), alias, "Default", -1, "UTF-8", auth);
    }

    @Test
    public void firstStartStoresTheLocalKeyAndSecretsRestEncrypted() throws Exception {
        SharedPreferences prefs = mFactory.getSharedPreference();
        Intent first = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), first.getComponent().getClassName());
        Robolectric.buildActivity(SplashScreenActivity.class, first).setup();
        // the key is derived on a background thread and stored from the main thread
        for (long end = System.currentTimeMillis() + 10000; prefs.getString("local_secret_key", "").isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(32, new EncryptionKeyGenerator().loadKey(prefs.getString("local_secret_key", "")).getEncoded().length);

        long keyId = mFactory.getSshKeyApiAdapter().postItem(new SshKeyDBModel("work", "phrase", PRIVATE_KEY, "ssh-rsa AAAA"));
        URI uri = URI.create("ssh://root@10.0.0.5:22");
        mFactory.getAuthenticationStorage().savePasswordByUri(uri, "s3cret");
        String storedKey = column("select privateKey from authentication where _id=?", String.valueOf(keyId));
        String storedPassword = prefs.getString(uri + "encryption", "");
        assertFalse(storedKey.contains("PRIVATE") || storedPassword.contains("s3cret"));
        assertEquals(PRIVATE_KEY, mFactory.getSshKeyDbAdapter().getStorageItemByLocalId(keyId).getPrivateKey());
        assertEquals("s3cret", mFactory.getAuthenticationStorage().getPasswordByUri(uri));

        ServerAuditorStorage.getInstance().setEncryptionKeyLocal(new SecretKeySpec(new byte[32], "AES"));
        assertNull(mFactory.getSshKeyDbAdapter().getStorageItemByLocalId(keyId).getPrivateKey());
        assertNull(mFactory.getAuthenticationStorage().getPasswordByUri(uri));
    }

    @Test
    public void hostsKeepTheirCredentialsHistoryCustomKeysAndRules() {
        ConnectionManager manager = mFactory.getConnectionManager();
        AuthenticationStorage auth = mFactory.getAuthenticationStorage();
        int id = manager.addConnection(host("ssh://root@10.0.0.5:2222", "web", new Authentication("pw", null)));
        URI uri = manager.getUriByHostId(id);
        assertEquals("ssh://root@10.0.0.5:2222", uri.toString());
        assertEquals("web", mFactory.getHostDbAdapter().getStorageItemByLocalId(id).getAlias());
        assertEquals(Authentication.AuthType.Password, auth.getAuthenticationForUri(uri).getType());

        SshKeyDBModel key = mFactory.getSshKeyDbAdapter().getStorageItemByLocalId(
                mFactory.getSshKeyApiAdapter().postItem(new SshKeyDBModel("k", "", PRIVATE_KEY, "ssh-rsa AAAA")));
        assertTrue(manager.updateConnection(id, host("ssh://admin@10.0.0.6:22", "db", new Authentication("", key))));
        URI edited = manager.getUriByHostId(id);
        assertEquals("db", mFactory.getHostDbAdapter().getStorageItemByLocalId(id).getAlias());
        assertEquals(Authentication.AuthType.Key, auth.getAuthenticationForUri(edited).getType());
        assertEquals(Authentication.AuthType.WithoutAuth, auth.getAuthenticationForUri(uri).getType());

        long uriId = mFactory.getHostDbAdapter().getStorageItemByLocalId(id).getUriId();
        long historyId = mFactory.getConnectionsDbAdapter().add(new HistoryConnectionDBModel(uriId));
        assertEquals(uriId, mFactory.getConnectionsDbAdapter().getStorageItemByLocalId(historyId).getUriId());
        assertEquals(1, mFactory.getConnectionsDbAdapter().getStorageItemList(null).size());
        mFactory.getUsersAdditionalKeysAdapter().add(new UsersAdditionalKeyDBModel("ls", "ls -la\n"));
        assertEquals("ls", mFactory.getUsersAdditionalKeysAdapter().getListKeys().get(0).getTitle());
        assertEquals("ls -la\n", mFactory.getUsersAdditionalKeysAdapter().getExpressionByTitle("ls"));

        RuleDBModel rule = new RuleDBModel(id, "Local Rule", "127.0.0.1", 8080, "localhost", 80, false, -1L, -1, 1);
        mFactory.getPFRulesApiAdapter().postItem(rule);
        try {
            mFactory.getPFRulesApiAdapter().postItem(rule);
            fail("a duplicate rule was stored");
        } catch (SQLiteConstraintException expected) {
        }
        assertEquals(1, mFactory.getPFRulesDbAdapter().getStorageItemList("host_id=" + id).size());

        manager.deleteConnection(id);
        assertNull(mFactory.getHostDbAdapter().getStorageItemByLocalId(id));
    }

    @Test
    public void localChangesAreMarkedForTheSyncService() {
        ServerAuditorStorage.getInstance().setApiKey(new ApiKey("key", "user@example.com"));
        ConnectionManager manager = mFactory.getConnectionManager();
        HostsDBAdapter hosts = mFactory.getHostDbAdapter();
        int id = manager.addConnection(host("ssh://root@10.0.0.5:22", "web", new Authentication("pw", null)));
        assertEquals(SyncConstants.Actions.ACTION_POST_HOST, shadowOf(mApp).getNextStartedService().getAction());
        // the server answered the post with its id
        ContentValues synced = new ContentValues();
        synced.put("id_on_server", 42);
        synced.put("status", 0);
        hosts.editByLocalId(id, synced);
        assertTrue(hosts.getStorageItemListUpdatedFailed().isEmpty());

        assertTrue(manager.updateConnection(id, host("ssh://root@10.0.0.5:22", "web2", new Authentication("pw", null))));
        HostDBModel edited = hosts.getStorageItemListUpdatedFailed().get(0);
        assertEquals(1, edited.getStatus());
        Intent put = shadowOf(mApp).getNextStartedService();
        assertEquals(SyncConstants.Actions.ACTION_PUT_HOST, put.getAction());
        assertEquals(42, put.getIntExtra(SyncConstants.Bundle.BUNDLE_ID_ON_SERVER, 0));

        manager.deleteConnection(id);
        HostDBModel deleted = hosts.getStorageItemListDeleteFailed().get(0);
        assertEquals(id, deleted.getIdInDatabase());
        assertEquals(2, deleted.getStatus());
        assertTrue(hosts.getStorageItemListWhichNotDeleted().isEmpty());
        assertEquals(SyncConstants.Actions.ACTION_DELETE_HOST, shadowOf(mApp).getNextStartedService().getAction());
    }
}
