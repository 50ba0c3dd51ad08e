/*
 * The terminal screen is built in onCreate from the connection in the intent. A first widget is
 * handed to the service connection, then the service is started and bound. When the binding
 * arrives, onServiceConnected calls updateTerminals, which rebuilds the pager from the service's
 * connection map; each ACTION_FULL_UPDATE broadcast triggers the same rebuild. showTerminal points
 * the key row, input listeners and service connection at the selected page, so every later key,
 * paste or modifier acts on that page's widget. Session callbacks made by create do their UI work
 * on the main thread and report failures through sendFailure. sendFailure sets mIsFailed, which
 * stops an empty tab list from closing the screen.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.adapters.TerminalsViewPagerAdapter;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModelAbstract;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.fragments.sftp.SftpFragment;
import com.server.auditor.ssh.client.help.SshCheatSheatActivity;
import com.server.auditor.ssh.client.hostinfo.HostIconFactory;
import com.server.auditor.ssh.client.interfaces.ISessionStateChangedFactory;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.OSModel;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConstants;
import com.server.auditor.ssh.client.models.SshServerAuditorConnections;
import com.server.auditor.ssh.client.models.TerminalModelViewPager;
import com.server.auditor.ssh.client.ssh.CurrentSshConnectionsManager;
import com.server.auditor.ssh.client.ssh.FailConnectReceiver;
import com.server.auditor.ssh.client.ssh.SshCommandAsyncTask;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.ssh.SshServiceTerminalConnection;
import com.server.auditor.ssh.client.ssh.SshTerminalSessionParameters;
import com.server.auditor.ssh.client.utils.dialogs.SAProgressDialogBuilder;
import com.server.auditor.ssh.client.widget.TerminalViewPagerTabs;
import com.server.auditor.ssh.client.widget.morekeyboard.IOnAdditionalKeyboardListener;
import com.server.auditor.ssh.client.widget.morekeyboard.MoreKeyboardManager;
import com.server.auditor.ssh.client.widget.morekeyboard.toggles.OnToggleBtnStateListener;
import com.server.auditor.ssh.client.widget.morekeyboard.toggles.ToggleBtnType;
import com.valmenex.terminal.OnTerminalStatusChanged;
import com.valmenex.terminal.SshSessionStateChanged;
import com.valmenex.terminal.TerminalKeys;
import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.TerminalWidget;
import com.valmenex.terminal.exec.OnOutputListener;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The terminal screen. It binds SshService, which opens the session the intent asks for (or finds
 * the running one for action "connect"), and shows every running session as a tab with the extra
 * key row below. Failures go out as FAIL_TO_CONNECT broadcasts, which FailConnectReceiver turns
 * into messages and retry dialogs.
 */
public class SshTerminalActivity extends SshBaseFragmentActivity implements
        SshServiceTerminalConnection.OnConnectedNotifier, ISessionStateChangedFactory,
        OnTerminalStatusChanged, OnToggleBtnStateListener, IOnAdditionalKeyboardListener {

    /**
     * This is filled once in onCreate from shared preferences and the intent's connection; the
     * widget, key row and input listeners all read their settings from it.
     */
    private SshTerminalSessionParameters mSessionParameters;
    private SshServiceTerminalConnection mServiceConnection;
    private SAProgressDialogBuilder mProgressDialogBuilder;
    private CurrentSshConnectionsManager mConnectionsManager;
    private MoreKeyboardManager mMoreKeyboardManager;
    private UserInputListeners mUserInputListeners;
    private FailConnectReceiver mFailConnectReceiver;
    private SensorManager mSensorManager;
    private HidenFragmentManager mHidenFragmentManager;

    private ViewPager mTerminalsPager;
    private TerminalViewPagerTabs mTerminalTabs;
    /**
     * The pages are held in pager order, so a page position from the tabs indexes this list
     * directly; updateTerminals replaces its contents on each rebuild.
     */
    private final List<TerminalModelViewPager> mTerminals = new ArrayList<TerminalModelViewPager>();
    // the widget the service connection opens its session in, and the one shown now
    private TerminalWidget mConnectionWidget;
    private TerminalWidget mTerminalWidget;
    // a failed session leaves the screen open for the retry dialog
    private boolean mIsFailed;

    /**
     * The service announces any change to its connections with ACTION_FULL_UPDATE; each
     * announcement rebuilds the tabs.
     */
    private final BroadcastReceiver mConnectionsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTerminals();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal_activity);
        getSupportActionBar().hide();
        // the SFTP page hidden behind the terminal, opened from its button (pro)
        mHidenFragmentManager = new HidenFragmentManager(this, new SftpFragment());
        mHidenFragmentManager.initHiddenFragmentOpenBtn();
        mHidenFragmentManager.enableImageButtonOpenHiddenFragment();
        mHidenFragmentManager.setLayoutParamsForDragToggleBtn(getResources().getDisplayMetrics().density,
                getResources().getDisplayMetrics().heightPixels);

        // The parameters must be ready before anything below reads them, including cursor speed,
        // keep-screen-on and key-row choice.
        mSessionParameters = new SshTerminalSessionParameters();
        mSessionParameters.setDensityScreen(getResources().getDisplayMetrics().scaledDensity);
        mSessionParameters.init(mSharedPrefs, getAssets(), (SshConnection) getIntent().getParcelableExtra("parameter_connection"));
        if (mSessionParameters.isPreventSleeping()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The widget exists before the service binds. The service connection opens its session in
        // it, and findWidget later reuses it as a page instead of creating a second widget for
        // that session.
        mConnectionWidget = createTerminalWidget();
        mTerminalWidget = mConnectionWidget;

        mMoreKeyboardManager = new MoreKeyboardManager(this, (LinearLayout) findViewById(R.id.additional_keyboard));
        mMoreKeyboardManager.setStatusKeyListener(this);
        mMoreKeyboardManager.setOnAdditionalKeyboardListener(this);
        // The key row starts on the first widget and is moved to other pages by showTerminal.
        mMoreKeyboardManager.setTerminalWidget(mTerminalWidget);
        if (mSessionParameters.isUseAdditionalKeyboard()) {
            mMoreKeyboardManager.addKeysToViewGrpoup();
        } else {
            findViewById(R.id.additional_keyboard).setVisibility(View.GONE);
        }

        mProgressDialogBuilder = new SAProgressDialogBuilder(this, getString(R.string.notification_start_connecting));
        // The overridden check stops a progress dialog from being shown while the activity is
        // finishing.
        mServiceConnection = new SshServiceTerminalConnection(this, this, mProgressDialogBuilder,
                mSessionParameters, this, mConnectionWidget) {
            @Override
            public boolean isCanShowProgressDialog() {
                return !isFinishing();
            }
        };
        // The service connection reads from the intent which session to open or find.
        mServiceConnection.setIntent(getIntent());

        mConnectionsManager = SAFactory.getInstance().getCurrentConnectionManager(this);
        mUserInputListeners = new UserInputListeners(this, mServiceConnection, mTerminalWidget,
                mConnectionsManager, mMoreKeyboardManager);
        mUserInputListeners.setKeyListenerSettings(mSessionParameters.getVolumeUpAction(),
                mSessionParameters.getVolumeDownAction());
        mUserInputListeners.setShakeSettings(mSessionParameters.getShakeAction(),
                mSessionParameters.getShakeSensitivity());
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        mTerminalsPager = (ViewPager) findViewById(R.id.terminal_view_pager);
        mTerminalTabs = (TerminalViewPagerTabs) findViewById(R.id.terminal_tabs);
        // Every page change moves the controls to the newly selected terminal.
        mTerminalTabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTerminal(mTerminals.get(position));
            }
        });

        mFailConnectReceiver = new FailConnectReceiver();
        mFailConnectReceiver.setContext(this);
        mFailConnectReceiver.setManager(mConnectionsManager);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Both receivers are registered before the service is bound, which is asynchronous, so a
        // failure or update sent after connecting is not missed.
        broadcastManager.registerReceiver(mFailConnectReceiver, new IntentFilter(FailConnectReceiver.FAIL_TO_CONNECT));
        broadcastManager.registerReceiver(mConnectionsChangedReceiver, new IntentFilter(SshService.ACTION_FULL_UPDATE));

        Intent serviceIntent = new Intent(this, SshService.class);
        // Starting the service as well as binding it keeps it running after onDestroy unbinds, so
        // sessions outlive this screen.
        startService(serviceIntent);
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private TerminalWidget createTerminalWidget() {
        TerminalWidget widget = new TerminalWidget(this);
        widget.setDensityScreen(getResources().getDisplayMetrics().density);
        widget.setSwipeDetectorTimerTick(mSessionParameters.getCursorSpeed());
        widget.setOnTerminalStatusChangedListener(this);
        return widget;
    }

    /**
     * A retry from this screen's failure dialog comes back here (singleTop) and opens its session
     * in the same screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mIsFailed = false;
        mServiceConnection.setIntent(intent);
        // When the service is already bound, no new onServiceConnected callback will come, so it
        // is called by hand. This happens only when makeASession reports true. When not yet bound,
        // the binding's own callback handles the new intent.
        if (mServiceConnection.getServiceBinder() != null && mServiceConnection.makeASession()) {
            onServiceConnected(mServiceConnection, mServiceConnection.getServiceBinder());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Devices without an accelerometer get no shake handling; the listener is simply not
        // registered.
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            mSensorManager.registerListener(mUserInputListeners, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        // This pairs with the registration in onResume, so the sensor is not listened to while the
        // screen is hidden.
        mSensorManager.unregisterListener(mUserInputListeners);
        mMoreKeyboardManager.dismissPopupWindows();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(mFailConnectReceiver);
        broadcastManager.unregisterReceiver(mConnectionsChangedReceiver);
        // The progress dialog is dismissed before the window goes away. Unbinding leaves the
        // started service and its sessions running.
        mProgressDialogBuilder.dismissProgressDialog();
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mMoreKeyboardManager.changeOrientation();
    }

    @Override
    public void onBackPressed() {
        // The hidden SFTP page consumes Back first when it is open; only otherwise does the
        // activity handle it.
        if (!mHidenFragmentManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The input listeners see every key first, for example for volume-key actions; unhandled
        // keys go to the default handling.
        return mUserInputListeners.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mUserInputListeners.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    /**
     * This is the URI of the session the service connection is pointed at, which showTerminal
     * updates on each page change.
     */
    public URI getCurrentUri() {
        return mServiceConnection.getUri();
    }

    public long getCurrentId() {
        return mTerminalWidget.getCurrentId();
    }

    public TerminalSession getTerminalSession() {
        return mTerminalWidget.getTerminalSession();
    }

    /**
     * Makes the page the one the key row, the hardware keys and the service connection work on.
     */
    private void showTerminal(TerminalModelViewPager terminal) {
        // The page's widget becomes the target for the key row, hardware keys and modifiers, and
        // requestFocus makes typing go to it.
        mTerminalWidget = terminal.getTerminalWidget();
        mServiceConnection.setConnection(terminal.getSessionUri(), terminal.getTerminalSession());
        mMoreKeyboardManager.setTerminalWidget(mTerminalWidget);
        mMoreKeyboardManager.setTerminalSession(terminal.getTerminalSession());
        mMoreKeyboardManager.setUriAndId(terminal.getSessionUri(), mTerminalWidget.getCurrentId());
        mUserInputListeners.setTerminalWidget(mTerminalWidget);
        mTerminalWidget.requestFocus();
    }

    /**
     * One tab for each running session; once none is left (and no failure is to be answered) the
     * screen closes.
     */
    private void updateTerminals() {
        SshService.SshServiceBinder binder = mServiceConnection.getServiceBinder();
        if (binder == null) {
            return;
        }
        // The session the connection is pointed at now; its page stays selected after the rebuild.
        TerminalSession shown = mServiceConnection.getSession();
        List<TerminalModelViewPager> terminals = new ArrayList<TerminalModelViewPager>();
        int current = 0;
        // Worked example: if the map holds uriA with ids 1 and 2 and uriB with id 5, and the shown
        // session is uriB/5, the pages are A1, A2, B5 and current becomes 2.
        for (Map.Entry<URI, SparseArray<SshServerAuditorConnections>> entry : binder.getConnectionsMap().entrySet()) {
            URI uri = entry.getKey();
            // Every page of one URI gets the same title, the header text built from the URI and
            // the saved host's alias.
            String title = new SshConnection(uri, HostDBModelAbstract.getAliasSafely(getHost(uri)), null, -1, null).getHeaderText();
            // Each SparseArray is keyed by session id, so keyAt(i) is the id of the session at
            // valueAt(i).
            for (int i = 0; i < entry.getValue().size(); i++) {
                TerminalSession session = entry.getValue().valueAt(i).getSession();
                // An existing widget is reused so its screen contents survive the rebuild. Only
                // sessions with no widget get a new one, which initViewPagerView attaches to that
                // URI and id.
                TerminalWidget widget = findWidget(session);
                if (widget == null) {
                    widget = createTerminalWidget();
                    mServiceConnection.initViewPagerView(uri, entry.getValue().keyAt(i), widget);
                }
                widget.setUri(uri);
                widget.setCurrentId(entry.getValue().keyAt(i));
                // Sessions are compared by reference, matching the object the connection holds.
                if (session == shown) {
                    current = terminals.size();
                }
                terminals.add(new TerminalModelViewPager(widget, session, uri, title));
            }
        }
        mTerminals.clear();
        mTerminals.addAll(terminals);
        if (mTerminals.isEmpty()) {
            // With no sessions, the screen closes only if a session had been shown and no failure
            // awaits its retry dialog. A screen still waiting for its first connection stays open.
            // The return leaves the old adapter in place.
            if (shown != null && !mIsFailed) {
                finish();
            }
            return;
        }
        // A fresh adapter is set on each rebuild rather than updating the old one.
        mTerminalsPager.setAdapter(new TerminalsViewPagerAdapter(mTerminals));
        mTerminalTabs.setViewPager(mTerminalsPager);
        mTerminalsPager.setCurrentItem(current);
        // showTerminal is called directly rather than relying on a page-change event, so the
        // controls always follow the page selected here.
        showTerminal(mTerminals.get(current));
        mTerminalTabs.showTabs();
    }

    private TerminalWidget findWidget(TerminalSession session) {
        // The first widget is checked first because on the first rebuild its session is not in
        // mTerminals yet.
        if (mConnectionWidget.getTerminalSession() == session) {
            return mConnectionWidget;
        }
        for (TerminalModelViewPager terminal : mTerminals) {
            if (terminal.getTerminalSession() == session) {
                return terminal.getTerminalWidget();
            }
        }
        return null;
    }

    private void sendStartCommand(TerminalSession session, Bundle extras) {
        // Extras may be absent. Only a start_command snippet is used, and only when a session
        // exists; its script is sent as if typed.
        SnippetItem snippet = extras == null ? null : (SnippetItem) extras.getParcelable("start_command");
        if (snippet != null && session != null) {
            session.acceptString(snippet.getScript());
        }
    }

    // OnConnectedNotifier

    @Override
    public void onServiceConnected(SshServiceTerminalConnection self, SshService.SshServiceBinder serviceBinder) {
        TerminalSession session = self.getSession();
        // A null session means nothing was opened or found yet, so there is nothing to show.
        if (session != null) {
            mConnectionWidget.setUri(self.getUri());
            mConnectionWidget.setCurrentId(self.getCurrentIdOfSession());
            updateTerminals();
        }
    }

    @Override
    public void onContinueSession(SshServiceTerminalConnection self) {
        // A session that resumes is already connected, so the progress dialog is closed and the
        // start command, if any, is sent.
        mProgressDialogBuilder.dismissProgressDialog();
        sendStartCommand(self.getSession(), getIntent().getExtras());
    }

    @Override
    public void onDisconnected(SshServiceTerminalConnection self) {
        finish();
    }

    @Override
    public void onFailedConnection(SshServiceTerminalConnection self) {
        // For "connect", which only looks for a running session, finding none just closes the
        // screen. Any other action reports the failure with a null exception, which asks for a
        // password and retries.
        if (SshServiceTerminalConnection.ACTION_CONNECT.equals(getIntent().getAction())) {
            finish();
        } else {
            // nothing to log in with: the failure dialog asks for a password
            sendFailure(null, self.getUri(), getIntent().getExtras());
        }
    }

    @Override
    public void onFailedConnection(SshServiceTerminalConnection self, Exception exception) {
        sendFailure(exception, self.getUri(), getIntent().getExtras());
    }

    /**
     * Sends the failure with the codes FailConnectReceiver reads: the kind of exception, and what
     * to offer for it by the authentication the connection used.
     */
    private void sendFailure(Exception exception, URI uri, Bundle extras) {
        mProgressDialogBuilder.dismissProgressDialog();
        // This must be set before the session is closed, so that updateTerminals keeps the screen
        // open for the retry dialog.
        mIsFailed = true;
        int exceptionType = SshConstants.EXCEPTION.EXCEPTION_UNKNOWN;
        int resultCode = SshConstants.SshResultActivityCode.RESULT_CONNECTION_FAILED;
        // ConnectException is a subclass of SocketException, so it is tested first; in the other
        // order a refused connection would be reported as a general socket error.
        if (exception == null) {
            resultCode = SshConstants.SshConnections.REQUEST_PASSWORD_AND_CONNECT;
        } else if (exception.getCause() instanceof UnknownHostException) {
            exceptionType = SshConstants.EXCEPTION.EXCEPTION_JAVA_UNKNOWN_HOST;
        } else if (exception.getCause() instanceof ConnectException) {
            exceptionType = SshConstants.EXCEPTION.EXCEPTION_JAVA_CONNECT;
        } else if (exception.getCause() instanceof SocketException) {
            exceptionType = SshConstants.EXCEPTION.EXCEPTION_JAVA_SOCKET;
        } else if (exception instanceof JSchException && exception.getMessage() != null) {
            String message = exception.getMessage();
            if (message.contains("Auth cancel")) {
                exceptionType = SshConstants.EXCEPTION.EXCEPTION_JSCH_AUTORIZE;
                resultCode = SshConstants.SshResultActivityCode.RESULT_CANCELED_BY_USER;
            } else if (message.contains("invalid private key")) {
                exceptionType = SshConstants.EXCEPTION.EXCEPTION_JSCH_INVALIDE_KEY;
            } else if (message.contains("reject HostKey")) {
                exceptionType = SshConstants.EXCEPTION.EXCEPTION_JSCH_REJECT_HOST_KEY;
            } else if (message.contains("Auth fail")) {
                Authentication.AuthType type = mServiceConnection.getCurrentModeConnection();
                resultCode = type == Authentication.AuthType.Key ? SshConstants.SshResultActivityCode.RESULT_REQUEST_PASSWORD
                        : type == Authentication.AuthType.PasswordAndKey ? SshConstants.SshResultActivityCode.RESULT_REQUEST_SAVEV_PASSWORD : SshConstants.SshResultActivityCode.RESULT_AUTHORIZATION_EXCEPTION;
            }
        }
        // A missing extras bundle is replaced by an empty one before the broadcast is sent through
        // the bound service.
        mServiceConnection.getServiceBinder().getService()
                .sendBroadcastWithError(exceptionType, resultCode, uri, extras == null ? new Bundle() : extras);
    }

    // ISessionStateChangedFactory

    @Override
    public SshSessionStateChanged create(SshConnection connection, final Bundle savedInstanceState) {
        // The session, URI and id are captured now, so later callbacks act on the session being
        // opened even if another page is shown by then.
        final TerminalSession session = mServiceConnection.getSession();
        final URI uri = connection.getUri();
        final long id = mServiceConnection.getCurrentIdOfSession();
        return new SshSessionStateChanged() {
            @Override
            public void onConnect() {
                // runOnUiThread runs the steps at once when already on the main thread and posts
                // them otherwise, so the dialog and session calls always run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialogBuilder.dismissProgressDialog();
                        mServiceConnection.setProcessAuthorize(false);
                        mServiceConnection.notifyConnected();
                        sendStartCommand(session, savedInstanceState);
                    }
                });
            }

            @Override
            public void onDisconnect() {
                mConnectionsManager.closeConnection(uri, id);
            }

            @Override
            public void onConnectionFailed(final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failure is sent before the connection is closed, so mIsFailed is
                        // already set if the tabs then empty out.
                        sendFailure(e, uri, savedInstanceState);
                        mConnectionsManager.closeConnection(uri, id);
                    }
                });
            }

            // SshUserInfoAbs asks these itself.
            @Override
            public void onPromptPassword() {
            }

            @Override
            public void onPromptPassphrase() {
            }

            @Override
            public void onPromptYesNo(String hosts) {
            }

            @Override
            public void onExecChannelConnected(boolean connected) {
                // Only a connected exec channel is used. The command's output is passed to
                // saveOsName for the host behind this URI.
                if (connected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new SshCommandAsyncTask(session.getExecConnection(), new OnOutputListener() {
                                @Override
                                public void onOutput(String text) {
                                    saveOsName(uri, text);
                                }
                            }).execute();
                        }
                    });
                }
            }
        };
    }

    /**
     * The host saved for the address gets the icon of the system the exec channel reported.
     */
    private void saveOsName(URI uri, String text) {
        // Empty output changes nothing. Otherwise the trimmed text is parsed into an OS model and
        // saved on the host, which decides its icon.
        HostDBModel host = getHost(uri);
        if (host != null && !TextUtils.isEmpty(text)) {
            host.setOsName(HostIconFactory.parseOSModel(new OSModel(text.trim())));
            SAFactory.getInstance().getHostsApiAdapter().putItem(host);
        }
    }

    private static HostDBModel getHost(URI uri) {
        SAFactory factory = SAFactory.getInstance();
        // Two lookups: the saved URI row, then the host that owns it by the row's id. An unknown
        // URI gives null.
        SshUri sshUri = factory.getUrisDbAdapater().getItemByUri(uri);
        return sshUri == null ? null : factory.getHostDbAdapter().getItemByUriId(sshUri.getId());
    }

    // OnTerminalStatusChanged

    @Override
    public void onInternalResizeFailed(int columns, int rows, int width, int height) {
    }

    @Override
    public void onTapUp() {
        // A tap on the terminal brings back the tabs and opens the soft keyboard on the shown
        // widget.
        mTerminalTabs.showTabs();
        onSoftKeyboardOpen();
    }

    @Override
    public void onOutOfMemoryError() {
    }

    @Override
    public void onGoogleFindReqest(String searchString, int flags) {
        // The query is trimmed and URL-encoded, so for example "ls -la" becomes "ls+-la" at the
        // end of the link.
        search("https://www.google.com/search?q=", searchString);
    }

    @Override
    public void onCopyStarted() {
    }

    @Override
    public void onCopyFinished(String copyText, int selectMode) {
        // An empty selection leaves the clipboard unchanged.
        if (!TextUtils.isEmpty(copyText)) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(copyText);
        }
    }

    @Override
    public void onServerFaultRequest(String request, int repeatCount) {
        search("https://serverfault.com/search?q=", request);
    }

    private void search(String site, String text) {
        try {
            // Any exception, such as no app able to open the link, is printed and dropped, and the
            // screen stays as it is.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site + URLEncoder.encode(text.trim(), "UTF-8"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaste() {
        CharSequence text = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getText();
        // A null or empty clipboard pastes nothing; otherwise the text goes to the widget shown
        // now.
        if (!TextUtils.isEmpty(text)) {
            mTerminalWidget.paste(text.toString());
        }
    }

    @Override
    public void onSoftwareKeyboardAction(boolean show) {
        mMoreKeyboardManager.setKeyboardVisible(show);
    }

    @Override
    public void onBell() {
    }

    @Override
    public void onSpecialKeyModeChanged(TerminalKeys key, boolean activate) {
        // Only a deactivation is passed on; it resets the matching toggle on the key row.
        if (!activate) {
            mMoreKeyboardManager.resetStateBtn(key);
        }
    }

    // OnToggleBtnStateListener

    @Override
    public void StatusOn(ToggleBtnType type) {
        // StatusOn turns the modifier on for one use. StatusOff clears it, and StatusHold turns it
        // on and keeps it.
        setModifier(type, true, false);
    }

    @Override
    public void StatusOff(ToggleBtnType type) {
        setModifier(type, false, false);
    }

    @Override
    public void StatusHold(ToggleBtnType type) {
        setModifier(type, true, true);
    }

    private void setModifier(ToggleBtnType type, boolean on, boolean hold) {
        // Every type other than Ctrl is treated as Alt.
        if (type == ToggleBtnType.Ctrl) {
            mTerminalWidget.setUseCtrl(on, hold);
        } else {
            mTerminalWidget.setUseAlt(on, hold);
        }
    }

    // IOnAdditionalKeyboardListener

    @Override
    public void onSoftKeyboardOpen() {
        // The widget takes focus first so the forced soft keyboard types into it; the key row then
        // records that the keyboard is visible.
        mTerminalWidget.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(mTerminalWidget, InputMethodManager.SHOW_FORCED);
        mMoreKeyboardManager.setKeyboardVisible(true);
    }

    /**
     * The keyboard is hidden through the shown widget's window token, and the key row records that
     * it is hidden.
     */
    @Override
    public void onSoftKeyboardClose() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mTerminalWidget.getWindowToken(), 0);
        mMoreKeyboardManager.setKeyboardVisible(false);
    }

    @Override
    public void onHelpClick() {
        startActivity(new Intent(this, SshCheatSheatActivity.class));
    }
}
