/*
 * Robolectric tests that drive account registration, sign-in, sync, password change and logout
 * through the app's own activities, against an HTTP sync server started once for the whole JVM.
 * Helpers fake a new install by clearing preferences and the database, and a new process by
 * nulling the app's singletons through reflection and making a new SyncIntentService. runUntil is
 * the clock of every test: it idles the main looper and hands each started SyncIntentService
 * intent to that service by hand, because Robolectric only records started services. Server
 * accounts outlive a test, so each test registers its own e-mail, and most tests begin with
 * freshInstall.
 */
package com.server.auditor.ssh.client.synchronization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.android.vending.billing.IInAppBillingService;
import com.server.auditor.ssh.client.ChangePasswordActivity;
import com.server.auditor.ssh.client.InAppBillingActivity;
import com.server.auditor.ssh.client.LoginActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SplashScreenActivity;
import com.server.auditor.ssh.client.api.models.ApiKey;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.encryption.EncryptionKeyGenerator;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.ConnectionViewItem;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.restclient.RequestGetter;
import com.server.auditor.ssh.client.restclient.SyncServerStandIn;
import com.server.auditor.ssh.client.utils.EncryptionUtil;
import com.valmenex.terminal.settings.TerminalColorSchemes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    /** One stand-in for the JVM: RequestGetter reads its address once, when it loads. */
    private static final SyncServerStandIn SERVER;

    static {
        // A static initializer cannot throw a checked exception, so a failed bind is rethrown
        // unchecked and the class fails to load.
        try {
            // Port 0 lets the system choose a free port, which getPort() reports once the server
            // is bound.
            SERVER = new SyncServerStandIn(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        SERVER.start();
        // Set in the static block so the property exists before any test touches RequestGetter.
        System.setProperty("sa.sync.host", "http://127.0.0.1:" + SERVER.getPort() + "/");
    }

    /**
     * One URI for every host this class adds, so stored passwords and keys can be looked up by the
     * same value later.
     */
    private static final URI HOST = URI.create("ssh://root@example.org:2222");

    /**
     * Replaced on each resetProcess, so runUntil always feeds intents to the service of the
     * current fake process.
     */
    private SyncIntentService mService;

    /** Register after a purchase, sync a host with password, key and rule, sign in elsewhere, change password, log out. */
    @Test
    public void account() throws Exception {
        freshInstall();
        // The purchase screen finds the store's subscription (set by this test's own call) and opens the registration.
        IInAppBillingService.Stub.setOwnedSubscription("sa_production_yearly", "token-1");
        // The finally clears the owned subscription, so the rest of this test and later tests see
        // none even when the purchase flow fails.
        try {
            Activity billing = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
            // Lets the billing screen finish its start-up before its button is tapped.
            runUntil(() -> true);
            billing.findViewById(R.id.buttonProVersionYearly).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            runUntil(() -> true);
        } finally {
            IInAppBillingService.Stub.setOwnedSubscription(null, null);
        }
        // The registration screen is built from the intent the purchase flow started, not from a
        // new one.
        assertTrue(submit(Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup(),
                "ann+1@example.org", "pass one"));
        // Registration through the purchase path removes the stored purchase token from the
        // preferences.
        assertFalse(prefs().contains("sa_pro_purchase_tooken"));
        // The same e-mail again does not finish the screen; submit returns false because a toast
        // appeared instead.
        assertFalse(submit(open(LoginActivity.ACTION_REGISTRATION), "ann+1@example.org", "pass two"));
        assertEquals("This email already used", ShadowToast.getTextOfLatestToast());

        SAFactory factory = SAFactory.getInstance();
        SshKeyDBModel key = new SshKeyDBModel("laptop", "", "-----PRIVATE-----", "ssh-rsa AAAA");
        // postItem's result is used as a local id and the key read back from the database, so the
        // host's authentication holds the stored row.
        key = factory.getSshKeyDbAdapter().getStorageItemByLocalId(factory.getSshKeyApiAdapter().postItem(key));
        runUntil(() -> true);
        int hostId = addHost(HOST, "web", key);
        factory.getPFRulesApiAdapter().postItem(new RuleDBModel(hostId, "Local Rule", "127.0.0.1", 8080, "db.local", 5432, false));
        factory.getSyncServiceHelper().startFullSync();
        runUntil(() -> true);

        String apiKey = ServerAuditorStorage.getInstance().getApiKey().toString();
        // onServer asserts that each list holds exactly one object, so each of these reads also
        // checks that nothing was sent twice.
        JsonObject host = onServer(apiKey, "connection"), rule = onServer(apiKey, "pf_rules");
        JsonObject serverKey = onServer(apiKey, "ssh_key");
        // Each pair is {plain value, server field}: the field must be non-empty and must not
        // contain the plain value, so it went up encrypted.
        for (String[] plain : new String[][]{{"web", "label"}, {"example.org", "hostname"}, {"secret", "ssh_password"}}) {
            assertFalse(host.get(plain[1]).getAsString().isEmpty() || host.get(plain[1]).getAsString().contains(plain[0]));
        }
        assertFalse(serverKey.get("private_key").getAsString().contains("PRIVATE"));
        assertFalse(rule.get("hostname").getAsString().contains("db.local"));
        // Links between objects travel as server ids: the host points to the key's id and the rule
        // to the host's id.
        assertEquals(serverKey.get("id"), host.getAsJsonObject("ssh_key").get("id"));
        assertEquals(host.get("id"), rule.getAsJsonObject("server").get("id"));

        // A second app state: a wrong password is refused, the right one brings everything back decrypted.
        freshInstall();
        // One login screen serves both tries, since a refused submit leaves it open.
        ActivityController<LoginActivity> login = open(LoginActivity.ACTION_LOGIN);
        assertFalse(submit(login, "ann+1@example.org", "pass two"));
        assertTrue(submit(login, "ann+1@example.org", "pass one"));
        // The new install gets all three objects back from the server alone, decrypted with the
        // password.
        assertSynced();

        ActivityController<ChangePasswordActivity> change = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(ChangePasswordActivity.CHANGE_PASSWORD_ACTION)).setup();
        ((EditText) change.get().findViewById(R.id.oldPassword)).setText("pass one");
        ((EditText) change.get().findViewById(R.id.newPassword)).setText("pass two");
        change.get().findViewById(R.id.buttonOk).performClick();
        close(change);
        assertEquals("Password have been changed successfully", ShadowToast.getTextOfLatestToast());

        // Signing in from an open main screen: shown again, it has the signed-in drawer, and its
        // host list follows the syncs.
        freshInstall();
        // Built and then paused, so the later resume shows whether the screen refreshes after a
        // sign-in made while it was hidden.
        ActivityController<SshNavigationDrawerActivity> mainScreen = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().pause();
        login = open(LoginActivity.ACTION_LOGIN);
        // An empty password is refused with a validation toast.
        assertFalse(submit(login, "ann+1@example.org", ""));
        assertEquals("Fill in all the required fields", ShadowToast.getTextOfLatestToast());
        // The old password is refused now, after the change above to "pass two".
        assertFalse(submit(login, "ann+1@example.org", "pass one"));
        assertTrue(submit(login, "ann+1@example.org", "pass two"));
        assertSynced();
        mainScreen.resume();
        runUntil(() -> true);
        ListView drawer = (ListView) mainScreen.get().findViewById(R.id.left_drawer);
        assertEquals("ann+1@example.org", ((TextView) drawer.getChildAt(0).findViewById(R.id.spiner_main)).getText().toString());
        assertEquals("SFTP", ((TextView) drawer.getChildAt(4).findViewById(R.id.title)).getText().toString());

        // A host added now is synced at once. The other is deleted on the server from another
        // install, and a full sync that first pushes a waiting key edit drops it from the list.
        factory = SAFactory.getInstance();
        apiKey = ServerAuditorStorage.getInstance().getApiKey().toString();
        // Only the host synced earlier is on the server at this point, so onServer returns it.
        int web = onServer(apiKey, "connection").get("id").getAsInt();
        int db = addHost(URI.create("ssh://root@db.example.org"), "db", null);
        // Status 0 right after adding, against the 1 that a refused key leaves in
        // refusedKeyKeepsWaitingEditsAndSalts.
        assertEquals(0, factory.getHostDbAdapter().getStorageItemByLocalId(db).getStatus());
        // Deletes the host straight on the server with the account's key, as another install
        // would; 204 is the expected empty success reply.
        HttpURLConnection delete = (HttpURLConnection) new URL(RequestGetter.HOST + "api/v1/terminal/connection/" + web + "/").openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", "ApiKey " + apiKey);
        assertEquals(204, delete.getResponseCode());
        // A local key edit, so the full sync has a waiting change to push before it pulls the
        // list.
        factory.getSshKeyApiAdapter().putItem(factory.getSshKeyDbAdapter().getStorageItemList(null).get(0));
        // Drops the service intents queued so far, including any the edit started, so the edit
        // stays waiting until the full sync below.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        factory.getSyncServiceHelper().startFullSync();
        runUntil(() -> true);
        ListView hosts = (ListView) mainScreen.get().findViewById(R.id.listView);
        // The list keeps only the host added locally; the one deleted on the server is gone.
        assertEquals(1, hosts.getAdapter().getCount());
        assertEquals("db", ((ConnectionViewItem) hosts.getAdapter().getItem(0)).getAlias());

        // The next start checks the profile and opens the main screen; its drawer's profile row shows the
        // account, and Logout there wipes the local data.
        resetProcess();
        // The splash screen checks the stored profile and finishes, starting the main screen read
        // on the next line.
        close(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        Activity main = Robolectric.buildActivity(SshNavigationDrawerActivity.class, started(SshNavigationDrawerActivity.class)).setup().get();
        View profileRow = ((ListView) main.findViewById(R.id.left_drawer)).getChildAt(0);
        assertEquals("ann+1@example.org", ((TextView) profileRow.findViewById(R.id.spiner_main)).getText().toString());
        IcsSpinner profile = (IcsSpinner) profileRow.findViewById(R.id.user_profile_spinner);
        // Drop-down entry 2 of the profile spinner is tapped, then its confirmation dialog is
        // answered yes.
        profile.getAdapter().getDropDownView(2, null, profile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> true);
        // The logout starts ChangePasswordActivity, which has to be let go before the stores are
        // checked.
        close(Robolectric.buildActivity(ChangePasswordActivity.class, started(ChangePasswordActivity.class)).setup());
        factory = SAFactory.getInstance();
        // Hosts, keys and rules all emptied, no password left for HOST and no stored sync key.
        assertTrue(factory.getHostDbAdapter().getStorageItemList(null).isEmpty());
        assertTrue(factory.getSshKeyDbAdapter().getStorageItemList(null).isEmpty());
        assertTrue(factory.getPFRulesDbAdapter().getStorageItemList(null).isEmpty());
        assertEquals("", factory.getAuthenticationStorage().getPasswordByUri(HOST));
        assertFalse(prefs().contains("SA_KEY"));
    }

    /** A start whose stored key the server refuses (401) asks for the master password: the right one signs in again, Logout signs out. */
    @Test
    public void refusedKeyAtStartAsksForMasterPassword() throws Exception {
        freshInstall();
        submit(open(LoginActivity.ACTION_REGISTRATION), "bob@example.org", "pass one");
        // Saves the key that registration stored, to compare with what the master password brings
        // back.
        String key = prefs().getString("SA_KEY", null);
        SplashScreenActivity splash = startWithRevokedKey();
        EditText password = (EditText) splash.findViewById(R.id.editTextMasterPassword);
        // The wrong password first, then the right one: each tap hides the field at once, and a
        // refusal shows it again for the next pass.
        for (String typed : new String[]{"pass two", "pass one"}) {
            runUntil(password::isShown);
            password.setText(typed);
            splash.findViewById(R.id.buttonOk).performClick();
            assertFalse(password.isShown());
        }
        runUntil(splash::isFinishing);
        // The right master password restores the same stored key, not a new one.
        assertEquals(key, prefs().getString("SA_KEY", null));
        assertTrue(started(SshNavigationDrawerActivity.class) != null);

        splash = startWithRevokedKey();
        // The method reference is bound to this field now, so the wait polls the new splash
        // screen's view.
        runUntil(splash.findViewById(R.id.editTextMasterPassword)::isShown);
        splash.findViewById(R.id.buttonLogout).performClick();
        runUntil(splash::isFinishing);
        // Logout here also starts ChangePasswordActivity, closed before the stored key is checked.
        close(Robolectric.buildActivity(ChangePasswordActivity.class, started(ChangePasswordActivity.class)).setup());
        assertFalse(prefs().contains("SA_KEY"));
        assertTrue(started(SshNavigationDrawerActivity.class) != null);
    }

    private SplashScreenActivity startWithRevokedKey() throws Exception {
        // Drains the started-activity queue so later started() calls see only intents of this
        // start.
        started(Activity.class);
        // Overwrites the stored key with a value the server refuses, before the process is reset
        // so the new singletons read it.
        prefs().edit().putString("SA_KEY", "revoked").commit();
        resetProcess();
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    /** A password change the server refuses (wrong old password) leaves the account's keys as they were. */
    @Test
    public void refusedPasswordChangeKeepsKeys() throws Exception {
        freshInstall();
        submit(open(LoginActivity.ACTION_REGISTRATION), "cid@example.org", "pass one");
        addHost(HOST, "web", null);
        ActivityController<ChangePasswordActivity> change = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(ChangePasswordActivity.CHANGE_PASSWORD_ACTION)).setup();
        ((EditText) change.get().findViewById(R.id.oldPassword)).setText("not it");
        ((EditText) change.get().findViewById(R.id.newPassword)).setText("pass two");
        change.get().findViewById(R.id.buttonOk).performClick();
        // The server's refusal arrives as a toast; the test waits for that exact text.
        runUntil(() -> "Wrong old password".equals(ShadowToast.getTextOfLatestToast()));

        // The next start and full sync push the host; a new install must still read it with the old password.
        resetProcess();
        // The next start and the full sync push the host that was added before the failed change.
        close(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        SAFactory.getInstance().getSyncServiceHelper().startFullSync();
        runUntil(() -> true);
        freshInstall();
        submit(open(LoginActivity.ACTION_LOGIN), "cid@example.org", "pass one");
        runUntil(() -> SAFactory.getInstance().getHostDbAdapter().getStorageItemList(null).size() == 1);
        // The new install still reads the host's password with the old account password, so the
        // failed change re-keyed nothing.
        assertEquals("secret", SAFactory.getInstance().getAuthenticationStorage().getPasswordByUri(HOST));
    }

    /** While the server refuses the key (401), a host edited locally stays waiting and a password change keeps the salts. */
    @Test
    public void refusedKeyKeepsWaitingEditsAndSalts() throws Exception {
        freshInstall();
        submit(open(LoginActivity.ACTION_REGISTRATION), "eve@example.org", "pass one");
        ServerAuditorStorage storage = ServerAuditorStorage.getInstance();
        ApiKey apiKey = storage.getApiKey();
        byte[] salt = storage.getSalt();
        // Same user name with a key the server refuses, so every sync request gets 401.
        storage.setApiKey(new ApiKey("revoked", apiKey.getUsername()));
        int hostId = addHost(HOST, "web", null);
        SAFactory.getInstance().getSyncServiceHelper().startFullSync();
        runUntil(() -> true);
        // The host stays at status 1, waiting, after the refused sync.
        assertEquals(1, SAFactory.getInstance().getHostDbAdapter().getStorageItemByLocalId(hostId).getStatus());

        ActivityController<ChangePasswordActivity> change = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(ChangePasswordActivity.CHANGE_PASSWORD_ACTION)).setup();
        ((EditText) change.get().findViewById(R.id.oldPassword)).setText("pass one");
        ((EditText) change.get().findViewById(R.id.newPassword)).setText("pass two");
        change.get().findViewById(R.id.buttonOk).performClick();
        runUntil(() -> true);
        // The change runs while the key is refused, and the stored salt must come out byte for
        // byte equal.
        assertArrayEquals(salt, storage.getSalt());
    }

    /** A full sync keeps the charset a host was saved with (the server holds none). */
    @Test
    public void syncKeepsHostCharset() throws Exception {
        freshInstall();
        submit(open(LoginActivity.ACTION_REGISTRATION), "fay@example.org", "pass one");
        // Added directly rather than through addHost, which always saves "UTF-8".
        SAFactory.getInstance().getConnectionManager().addConnection(new SshConnectionWithAuthentication(HOST, "web",
                TerminalColorSchemes.getDefaultColorSchemeName(), -1, "KOI8-R", new Authentication("secret", null)));
        SAFactory.getInstance().getSyncServiceHelper().startFullSync();
        runUntil(() -> true);
        assertEquals("KOI8-R", SAFactory.getInstance().getHostDbAdapter().getStorageItemList(null).get(0).getCharset());
    }

    /** A list longer than one page (101 keys, pages of 100) arrives whole at a new install. */
    @Test
    public void pagedListArrivesWhole() throws Exception {
        freshInstall();
        submit(open(LoginActivity.ACTION_REGISTRATION), "dan@example.org", "pass one");
        // i runs from 0 to 100 inclusive: 101 keys, one more than a page of 100.
        for (int i = 0; i <= 100; i++) {
            SAFactory.getInstance().getSshKeyApiAdapter().postItem(new SshKeyDBModel("key " + i, "", "private " + i, "public"));
        }
        runUntil(() -> true);
        freshInstall();
        submit(open(LoginActivity.ACTION_LOGIN), "dan@example.org", "pass one");
        // The count only reaches 101 if the sign-in sync fetched the second page too.
        runUntil(() -> SAFactory.getInstance().getSshKeyDbAdapter().getStorageItemList(null).size() == 101);
    }

    /** A stored sync key loads back as its 32 bytes, also when its hexadecimal form lost leading sign bytes. */
    @Test
    public void storedKeyLoadsBackWhole() {
        // The leading bytes cover zero bytes, 0xFF bytes before a byte with its top bit set, and a
        // 0xFF before a small positive byte.
        for (byte[] first : new byte[][]{{0, 0, 1}, {-1, -1, -128}, {-1, 1, 0}}) {
            // The remaining bytes stay zero, giving a 32-byte AES key.
            byte[] key = new byte[32];
            System.arraycopy(first, 0, key, 0, first.length);
            String stored = EncryptionUtil.secretKeyToString(new SecretKeySpec(key, "AES"));
            // Each key must survive the round trip through its stored string unchanged.
            assertArrayEquals(key, new EncryptionKeyGenerator().loadKey(stored).getEncoded());
        }
    }

    /**
     * Adds a host with password "secret", the default colour scheme and UTF-8, drains the syncs
     * the add starts, and returns the local id.
     */
    private int addHost(URI uri, String alias, SshKeyDBModel key) throws Exception {
        int id = SAFactory.getInstance().getConnectionManager().addConnection(new SshConnectionWithAuthentication(uri, alias,
                TerminalColorSchemes.getDefaultColorSchemeName(), -1, "UTF-8", new Authentication("secret", key)));
        runUntil(() -> true);
        return id;
    }

    /** What the first sync after a sign-in brings: the host with its password and key, and its rule. */
    private void assertSynced() throws Exception {
        // The rule is the last of the three objects this check needs, so its arrival is the signal
        // to start asserting.
        runUntil(() -> SAFactory.getInstance().getPFRulesDbAdapter().getStorageItemList(null).size() == 1);
        SAFactory factory = SAFactory.getInstance();
        HostDBModel host = factory.getHostDbAdapter().getStorageItemList(null).get(0);
        assertEquals("web", host.getAlias());
        assertEquals("secret", factory.getAuthenticationStorage().getPasswordByUri(HOST));
        assertEquals("laptop", factory.getAuthenticationStorage().getSshKeyByUri(HOST).getLabel());
        assertEquals("-----PRIVATE-----", factory.getSshKeyDbAdapter().getStorageItemList(null).get(0).getPrivateKey());
        RuleDBModel rule = factory.getPFRulesDbAdapter().getStorageItemList(null).get(0);
        assertEquals("db.local", rule.getHost());
        // The rule is re-linked to the host's local database id, not to its server id.
        assertEquals(host.getIdInDatabase(), rule.getHostId());
    }

    /** The one object the server holds in a list, read with the account's api key. */
    private static JsonObject onServer(String apiKey, String resource) throws Exception {
        // Reads the list endpoint straight over HTTP with the account's key, bypassing the app's
        // client.
        HttpURLConnection get = (HttpURLConnection) new URL(RequestGetter.HOST + "api/v1/terminal/" + resource + "/").openConnection();
        get.setRequestProperty("Authorization", "ApiKey " + apiKey);
        // The reply is a JSON object whose "objects" array holds the list.
        JsonArray objects = JsonParser.parseReader(new InputStreamReader(get.getInputStream(), "UTF-8"))
                .getAsJsonObject().getAsJsonArray("objects");
        assertEquals(1, objects.size());
        return objects.get(0).getAsJsonObject();
    }

    /** A new app state: no preferences, no database, no process singletons; the app started once. */
    private void freshInstall() throws Exception {
        // Preferences and database go first, so the singletons rebuilt in resetProcess find
        // nothing stored.
        prefs().edit().clear().commit();
        RuntimeEnvironment.getApplication().deleteDatabase("ssh_connections.db");
        resetProcess();
        // The splash screen runs once, as on a first launch, and is closed before the test goes
        // on.
        close(Robolectric.buildActivity(SplashScreenActivity.class).setup());
    }

    /** A new process over the same preferences and database. */
    private void resetProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[]{SAFactory.class, ServerAuditorStorage.class}) {
            // Each singleton's static sSingleton field is set to null, so the next getInstance
            // builds a new one from the stored state.
            Field field = singleton.getDeclaredField("sSingleton");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The service of the old fake process is replaced so no state carries over.
        mService = Robolectric.buildService(SyncIntentService.class).create().get();
    }

    /** The last intent started for the activity class, of those started since the last call (which all are dropped). */
    private static Intent started(Class<? extends Activity> activity) {
        Intent found = null;
        // Takes every queued start; the first one whose class matches is kept, and all others are
        // dropped with it.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (found == null && intent.getComponent().getClassName().equals(activity.getName())) {
                found = intent;
            }
        }
        // Null when nothing of that class was started since the previous drain.
        return found;
    }

    private static ActivityController<LoginActivity> open(String action) {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(action)).setup();
    }

    /** Types the e-mail and password and taps the button; true when the screen has finished (then it is closed). */
    private boolean submit(ActivityController<LoginActivity> login, String email, String password) throws Exception {
        ((EditText) login.get().findViewById(R.id.editTextLogin)).setText(email);
        ((EditText) login.get().findViewById(R.id.editTextPassword)).setText(password);
        // Counts toasts before the tap, so only a toast shown after it marks the submit as
        // refused.
        int toasts = ShadowToast.shownToastCount();
        login.get().findViewById(R.id.buttonLoginRegistration).performClick();
        // Waits until the screen finishes (accepted) or a new toast appears (refused), whichever
        // comes first.
        runUntil(() -> login.get().isFinishing() || ShadowToast.shownToastCount() > toasts);
        if (login.get().isFinishing()) {
            // An accepted screen is carried through pause, stop and destroy; a refused one stays
            // open for another try.
            close(login);
        }
        return login.get().isFinishing();
    }

    /** Runs until the activity finishes, then lets it go the way Android does. */
    private void close(ActivityController<? extends Activity> controller) throws Exception {
        runUntil(controller.get()::isFinishing);
        // Lifecycle steps in Android's order after finish, so the activity's teardown code runs.
        controller.pause().stop().destroy();
    }

    /** Runs the main looper (its clock too, for the splash screen's timer) and the intents started for SyncIntentService until the condition holds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Thirty seconds of wall-clock time, since the server and network threads run on real
        // time.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // Each pass moves the looper's clock 100 ms, which lets the splash screen's timer
            // fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                if (new ComponentName(app, SyncIntentService.class).equals(started.getComponent())) {
                    // Service intents run here synchronously; intents for other services are taken
                    // off the queue without being run.
                    mService.onHandleIntent(started);
                }
                // The condition is checked only once no service intent is waiting, so runUntil(()
                // -> true) drains all queued sync work.
                continue;
            }
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // A short real pause lets background threads such as HTTP replies progress between
            // passes.
            Thread.sleep(20);
        }
    }

    private static SharedPreferences prefs() {
        // The default shared preferences, which hold the stored sync key and purchase token these
        // tests check.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
