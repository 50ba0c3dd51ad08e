/*
 * Shows a form for creating or editing one port-forwarding rule. A host is picked from a
 * cursor-backed spinner and a type (local, remote or dynamic) from a second spinner, with text
 * fields for local port, host, remote port and bound address. The caller calls prepareToCreation
 * or prepareToEdition, and initGUI in onStart then fills the form from mCurrentRule or clears it.
 * The save button checks the input with checkInput, builds the model with getRule and passes it to
 * the listener from setOnCreationListener, choosing create or edit by whether mItemId is -1.
 * Picking the dynamic type hides the host and remote-port fields, and checkInput skips hidden
 * fields.
 */
package com.server.auditor.ssh.client.fragments.pfrules;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.HostsPFCursorAdapter;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;
import com.server.auditor.ssh.client.utils.SshUtils;

import java.net.URI;
import java.util.Arrays;

public class CreatePFRuleFragment extends SherlockFragment {

    /**
     * Fallback that checkHost returns when a host or bound-address field is empty, so getRule
     * never stores an empty host.
     */
    private static final String sDefaultHost = "127.0.0.1";

    /**
     * Position and row id of the chosen host; onItemSelected updates both, and initGUI sets the
     * position from mHostId when editing.
     */
    private int mHostPosition = -1;
    private long mHostId = -1;
    /**
     * -1 selects create mode on save, and any other value selects edit mode; prepareToCreation and
     * prepareToEdition set it.
     */
    private long mItemId;

    /**
     * Host cursor opened in onCreate and shared with mHostsAdapter; initGUI moves it to find the
     * row of mHostId.
     */
    private Cursor mCursor;
    /**
     * Rule being edited, or null in create mode; getRule writes the form values into this same
     * object.
     */
    private RuleDBModel mCurrentRule;
    private TextView mHostTextView;
    private TextView mRPortTextView;
    /**
     * One listener serves both spinners and tells them apart by view id.
     */
    private OnItemSelectedSpinner mOnItemSelectedSpinner = new OnItemSelectedSpinner();
    protected IcsSpinner mTypePfSpinner;
    protected StateFragmentNavigation mFragmentState = StateFragmentNavigation.CreateNewPFRule;
    protected IcsSpinner mHostsSpinner;
    protected EditText mEditForLPort;
    protected EditText mEditForHost;
    protected EditText mEditForRPort;
    protected EditText mEditForBoundAddress;
    protected HostsPFCursorAdapter mHostsAdapter;
    protected Button mSaveRuleBtn;
    /**
     * Receives finished rules; while it is null the save button does nothing.
     */
    private OnCreationOrEditionListener mManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HostsDBAdapter mHostsDBAdapter = SAFactory.getInstance().getHostDbAdapter();
        mCursor = mHostsDBAdapter.getCursorForCursorAdapter();
        // Rewinds the new cursor before the adapter reads it; position 0 is chosen as the initial
        // selection.
        mCursor.moveToFirst();
        mHostsAdapter = new HostsPFCursorAdapter(getSherlockActivity(), mCursor);
        mHostPosition = 0;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.port_forwarding_create_fragment, container, false);
        // initOtherViews runs before the type spinner gets its listener, because that listener's
        // handler changes the visibility of views found by initOtherViews.
        initHostsSpinner(fragmentView);
        initOtherViews(fragmentView);
        initTypesSpinner(fragmentView);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_alpha_in);
        fragmentView.setAnimation(animation);
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Filling the form on every start lets a prepare call made after the view exists take
        // effect when the fragment is shown again.
        initGUI();
    }

    private void initHostsSpinner(View fragmentView) {
        mHostsAdapter.getCursor().moveToFirst();
        mHostsSpinner = (IcsSpinner) fragmentView.findViewById(R.id.choose_host);
        mHostsSpinner.setAdapter(mHostsAdapter);
        mHostsSpinner.setOnItemSelectedListener(mOnItemSelectedSpinner);
        // Choosing position 0 makes onItemSelected store the first host's id in mHostId.
        mHostsSpinner.setSelection(0);
    }

    private void initTypesSpinner(View view) {
        //Create a single array to spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getSherlockActivity(),
                R.layout.headerspiner, Arrays.asList(getResources().getStringArray(R.array.type_pf)));
        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.uri_list_item);
        // Init spinner view
        mTypePfSpinner = (IcsSpinner) view.findViewById(R.id.choose_type_pf);
        mTypePfSpinner.setAdapter(dataAdapter);
        // Choosing position 2 (dynamic) hides the host and remote-port views through the shared
        // listener.
        mTypePfSpinner.setOnItemSelectedListener(mOnItemSelectedSpinner);
    }

    private void initOtherViews(View fragmentView) {
        // Init all other views
        mEditForLPort = (EditText) fragmentView.findViewById(R.id.editForLPort);
        mEditForHost = (EditText) fragmentView.findViewById(R.id.editForHost);
        mEditForRPort = (EditText) fragmentView.findViewById(R.id.editForRPort);
        mEditForBoundAddress = (EditText) fragmentView.findViewById(R.id.editForBoundAddress);
        mSaveRuleBtn = (Button) fragmentView.findViewById(R.id.save_pf_rule_button);
        mHostTextView = (TextView) fragmentView.findViewById(R.id.host_text_view);
        mRPortTextView = (TextView) fragmentView.findViewById(R.id.rport_text_view);
        //Set action listener for button
        mSaveRuleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mManager == null) {
                    return;
                }
                if (!checkInput()) {
                      return;
                }
                try {
                    // The mode comes from mItemId, not from mCurrentRule, so a rule is added only
                    // after prepareToCreation.
                    if (mItemId == -1) {
                        mManager.onCreateCompleted(getRule());
                        // getRule is called a second time for the tracking event. In edit mode it
                        // returns the same mCurrentRule, and in create mode it builds another
                        // model only to read its type.
                        EasyTracker.getTracker().sendEvent("CreatePFRuleFragment", "onCreateCompleted", getRule().getType(), 0L);
                    } else {
                        mManager.onEditCompleted(getRule());
                        EasyTracker.getTracker().sendEvent("CreatePFRuleFragment", "onEditCompleted", getRule().getType(), 0L);
                    }
                } catch (SQLiteConstraintException e) {
                    toast("This rule has already existed");
                }
            }
        });
    }

    private boolean checkInput() {
        boolean inputOk = true;

        String host = checkHost(mEditForHost);
        String boundAddress = checkHost(mEditForBoundAddress);
        String remotePort = mEditForRPort.getText().toString();

        if (mEditForHost.getVisibility() == View.VISIBLE) {
            // The user "root" and port 22 only let makeSshUri test whether the host can form an
            // SSH URI, and a null result counts as an invalid host.
            URI uri = SshUtils.makeSshUri("root", host, 22);
            if (uri == null) {
                inputOk = false;
                toast("Host can not be created correctly");
                return inputOk;
            }
        }

        // A visible remote-port field must not be empty. Only when this passes, or the field is
        // hidden for a dynamic rule, is the bound address checked.
        if (mEditForRPort.getVisibility() == View.VISIBLE && TextUtils.isEmpty(remotePort)) {
            inputOk = false;
            toast("Please fill remote port field");
        } else {
            URI uri = SshUtils.makeSshUri("root", boundAddress, 22);
            // "*" is accepted as a bound address even when no URI can be built from it.
            if (!"*".equals(boundAddress) && uri == null) {
                inputOk = false;
                toast("Bound address can not be created correctly");
                return inputOk;
            }
        }

        return inputOk;
    }

    /**
     * Loads mCurrentRule into the form, or clears it for a new rule, then sets the host and type
     * spinners to match.
     */
    public void initGUI() {
        if (mCurrentRule != null) {
            mEditForLPort.setText(String.valueOf(mCurrentRule.getLocalPort()));
            mEditForHost.setText(mCurrentRule.getHost());
            mEditForRPort.setText(String.valueOf(mCurrentRule.getRemotePort()));
            mEditForBoundAddress.setText(mCurrentRule.getBoundAddress());

            //Selection for Hosts
            mHostsAdapter.getCursor().moveToFirst();
            // Walks the cursor from the first row, counting rows until the row id equals mHostId.
            // Example: ids 5, 7, 9 and mHostId 7 give position 1.
            int idIndex = mCursor.getColumnIndex(BaseColumns._ID);
            mHostPosition = 0;
            while (mCursor.getLong(idIndex) != mHostId) {
                mHostPosition++;
                if (!mCursor.moveToNext()) {
                    break;
                }
            }
            mHostsSpinner.setSelection(mHostPosition);

            //Selection for type PF
            String type = mCurrentRule.getType();
            // These strings map to the same spinner positions that getRuleTypeFromUI turns back
            // into type strings.
            if (type.equals("Local Rule")) {
                mTypePfSpinner.setSelection(0);
            } else if (type.equals("Remote Rule")) {
                mTypePfSpinner.setSelection(1);
            } else {
                mTypePfSpinner.setSelection(2);
                // A dynamic rule has no target host or remote port, so these fields are cleared;
                // they are also hidden once position 2 is selected.
                mEditForHost.setText("");
                mEditForRPort.setText("");
            }
        } else {
            mEditForLPort.setText("");
            mEditForHost.setText("");
            mEditForRPort.setText("");
            mEditForBoundAddress.setText("");

            //Selection for Hosts
            mHostsAdapter.getCursor().moveToFirst();
            mHostsSpinner.setSelection(0);

            //Selection for type PF
            mTypePfSpinner.setSelection(0);
        }
        initHints();
    }

    private void initHints() {
        // The small tags make the hint text render smaller when Html.fromHtml parses it.
        String patterHint = "<small>%s</small>";
        mEditForBoundAddress.setHint(Html.fromHtml(String.format(patterHint,getString(R.string.optional))));
        mEditForHost.setHint(Html.fromHtml(String.format(patterHint, getString(R.string.required))));
        mEditForLPort.setHint(Html.fromHtml(String.format(patterHint, getString(R.string.required))));
        mEditForRPort.setHint(Html.fromHtml(String.format(patterHint, getString(R.string.required))));
    }

    private void switchToDynamicPFViews(boolean isDynamic) {
        // GONE removes the views from the layout. checkInput relies on this visibility to decide
        // which fields must be filled.
        int i = isDynamic ? View.GONE : View.VISIBLE;
        mEditForRPort.setVisibility(i);
        mEditForHost.setVisibility(i);
        mHostTextView.setVisibility(i);
        mRPortTextView.setVisibility(i);
    }

    public void prepareToCreation() {
        // mHostId is not reset here, so a new rule takes its host from the spinner selection.
        mItemId = -1;
        mCurrentRule = null;
    }

    public void prepareToEdition(int id, RuleDBModel rule) {
        mHostId = rule.getHostId();
        mItemId = id;
        mCurrentRule = rule;
    }

    /**
     * Reads the form into a model: empty or unparsable ports become 0, and empty host fields
     * become 127.0.0.1. In edit mode it updates mCurrentRule in place and leaves its host and
     * remote port unchanged for a dynamic rule. In create mode it builds a new RuleDBModel.
     */
    public RuleDBModel getRule() {
        RuleDBModel ruleDBModel;
        int lport = checkPort(mEditForLPort);
        String remoteHost = checkHost(mEditForHost);
        int rport = checkPort(mEditForRPort);
        String type = getRuleTypeFromUI();
        String boundAddress = checkHost(mEditForBoundAddress);

        if (mCurrentRule != null) {
            mCurrentRule.setType(type);
            mCurrentRule.setBoundAddress(boundAddress);
            mCurrentRule.setLocalPort(lport);
            if (!"Dynamic Rule".equals(type)) {
                mCurrentRule.setHost(remoteHost);
                mCurrentRule.setRemotePort(rport);
            }
            // mHostId is narrowed to int for the model's setter.
            mCurrentRule.setHostId((int) mHostId);
            ruleDBModel = mCurrentRule;
        } else {
            ruleDBModel = new RuleDBModel(mHostId, type, boundAddress, lport, remoteHost, rport, false, -1L, -1, 1);
        }
        return ruleDBModel;

    }

    protected String checkHost(EditText mEditForHost) {
        String s = mEditForHost.getText().toString();
        if (TextUtils.isEmpty(s)) {
            s = sDefaultHost;
        }
        return s;
    }

    /**
     * Returns 0 for an empty field or text that Integer.valueOf rejects. Example: "abc" or
     * "99999999999" (beyond int range) both return 0.
     */
    protected int checkPort(EditText editText) {
        int port = 0;
        try {
            if (!TextUtils.isEmpty(editText.getText().toString())) {
                port = Integer.valueOf(editText.getText().toString());
            }
        } catch (Exception ignored) {
        }
        return port;
    }

    protected String getRuleTypeFromUI() {
        // With an ArrayAdapter the item id equals the position, so 0, 1 and 2 follow the order of
        // the type_pf array. Any other value falls back to a local rule.
        int selectedId = (int) mTypePfSpinner.getSelectedItemId();
        String s;
        switch (selectedId) {
            case 0:
                s = "Local Rule";
                break;
            case 1:
                s = "Remote Rule";
                break;
            case 2:
                s = "Dynamic Rule";
                break;
            default:
                s = "Local Rule";
                break;
        }
        return s;
    }

    /**
     * Both callbacks may throw SQLiteConstraintException, which the save button catches and shows
     * as a toast.
     */
    public interface OnCreationOrEditionListener {
        void onCreateCompleted(RuleDBModel rule) throws SQLiteConstraintException;

        void onEditCompleted(RuleDBModel rule) throws SQLiteConstraintException;
    }

    private class OnItemSelectedSpinner implements IcsAdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(IcsAdapterView<?> adapterView, View view, int position, long id) {
            switch (adapterView.getId()) {
                case R.id.choose_host:
                    // The id comes from the host adapter for the chosen row and is later saved as
                    // the rule's host id.
                    mHostId = id;
                    mHostPosition = position;
                    break;
                case R.id.choose_type_pf:
                    // Position 2 is the dynamic type, which needs no target host or remote port.
                    if (position == 2) {
                        switchToDynamicPFViews(true);
                    } else {
                        switchToDynamicPFViews(false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNothingSelected(IcsAdapterView<?> adapterView) {
        }
    }

    public void setOnCreationListener(OnCreationOrEditionListener mPfRulesCreationListener) {
        this.mManager = mPfRulesCreationListener;
    }

    /**
     * Shows a short toast in the hosting activity; used for every validation and save error.
     */
    private void toast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
