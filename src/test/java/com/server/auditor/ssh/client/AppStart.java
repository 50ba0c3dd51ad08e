package com.server.auditor.ssh.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.ssh.SshService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app in Robolectric as Android does: the manifest's Application is already created,
 * then the launcher activity, then each activity it starts, until one settles without starting
 * another. Also the steps the tests share to drive the started app: its looper, SshService, the
 * drawer and the questions it shows.
 */
public final class AppStart {

    private AppStart() {
    }

    public static Activity launch() {
        // A new process: the app's singletons are built again over the stored preferences and
        // database.
        try {
            // Each class's static sSingleton is cleared by reflection; if the field is renamed,
            // the launch fails.
            for (Class<?> singleton : new Class<?>[]{SAFactory.class, ServerAuditorStorage.class}) {
                Field field = singleton.getDeclaredField("sSingleton");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent, as the home screen would start it.
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity of the intent and follows the activities it starts. */
    public static Activity follow(Intent intent) {
        Activity activity = start(intent);
        long quietSince = System.currentTimeMillis();
        // Stops once 1500 ms pass with no new activity started; each start restarts that window,
        // so a chain of redirects ends at its last activity.
        while (System.currentTimeMillis() - quietSince < 1500) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
                quietSince = System.currentTimeMillis();
            }
        }
        return activity;
    }

    private static Activity start(Intent intent) {
        try {
            // The intent must name its component; an implicit intent fails here.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The pause lets background threads post their results, and the second idle runs them.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The question shown last, if it is still shown (a progress dialog is none). */
    public static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, so a dismissed question reads as null.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Clicks the row of the main screen's drawer that has the title. */
    public static void clickDrawerRow(Activity main, String title) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Items are compared with the title as strings, and every matching row is clicked.
            if (title.equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        idle();
    }

    /** SshService, created, for the screens that bind it. */
    public static SshService bindSshService() {
        SshService service = Robolectric.setupService(SshService.class);
        Application app = RuntimeEnvironment.getApplication();
        // bindService calls for SshService then get this same instance's binder rather than a new
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SshService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs the main looper, and hands the intents started for SshService to it, until the condition
     * holds; fails when it has not held within the given milliseconds.
     */
    public static void waitFor(SshService service, long millis, Callable<Boolean> condition) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Robolectric only queues started services, so they are handed over here. Intents for
            // other services are taken off the queue and dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (SshService.class.getName().equals(started.getComponent().getClassName())) {
                    service.onStartCommand(started, 0, 0);
                }
            }
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition that holds in the last round still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Lets worker threads move on between rounds.
            Thread.sleep(20);
        }
    }

    /** The texts of the shown TextViews (buttons and action bar items included) under the view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown() is false under any hidden ancestor, so a hidden subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field reports its hint instead; empty results are left out.
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
