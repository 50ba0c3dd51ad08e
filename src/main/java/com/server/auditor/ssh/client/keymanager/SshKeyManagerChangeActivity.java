/*
 * Screen for adding, importing or editing a stored SSH key, with the mode set by the intent
 * action. For edit and import, the fields are prefilled from a parceled SshKeyDBModel. Each change
 * to the public key, private key or passphrase text reruns calculateKeySizeAndFingerprint, which
 * shows the key size and fingerprint through KeyTool. Saving checks the title and private key and
 * rejects a title already in the authentication table, unless an edited key keeps its title. It
 * then validates the pair with JSch, posts the key (new or import) or puts it (edit) through
 * SshKeyApiAdapter, broadcasts a refresh and finishes. Export opens SshKeyExpActivity with the
 * stored or on-screen key.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.jcraft.jsch.JSch;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.api.SshKeyApiAdapter;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.SshConnectionsSQLiteHelper;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.tool.KeyTool;

import java.io.IOException;

public class SshKeyManagerChangeActivity extends SshBaseFragmentActivity
{
	private EditText editTextForTitle;
	private EditText editTextForKey;
	private EditText editTextForPrivateKey;
	private EditText editTextForPassPhrase;
	private String action;
	/**
	 * Local database id of the edited key; it is set only for ACTION_EDIT and stays 0 otherwise.
	 */
	private int id;
    private TextView textViewKeySize;
    private TextView textViewFingerprint;
    /**
     * Label the key had when editing began; it is set only for ACTION_EDIT, so an unchanged title
     * is not reported as taken.
     */
    private String mOldTitleOfKey;

	public static final String ACTION_NEW = "new";
	public static final String ACTION_IMPORT = "import";
	public static final String ACTION_EDIT = "edit";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ssh_add_public_key_dialog);
		String text = null;
		Intent intent = getIntent();
		action = intent.getAction();
		editTextForTitle = (EditText) findViewById(R.id.editForTitleOfPublicKey);
		editTextForKey = (EditText) findViewById(R.id.editForPublicKey);
		editTextForPrivateKey = (EditText) findViewById(R.id.editForPrivateKey);
		editTextForPassPhrase = (EditText) findViewById(R.id.editForPassPhrase);
		textViewKeySize = (TextView) findViewById(R.id.key_size_text);
        textViewFingerprint = (TextView) findViewById(R.id.fingerprint_text);

		// For any other action the title text stays null.
		if(ACTION_EDIT.equals(action) || ACTION_IMPORT.equals(action))
		{
			text = getResources().getString(R.string.edit_key_title);
		}
		else if(ACTION_NEW.equals(action))
		{
			text = getResources().getString(R.string.add_new_key_title);
		}

        TextWatcher editorListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               calculateKeySizeAndFingerprint();
            }
        };

        // The watcher is attached before the fields are prefilled, so each setText below also
        // triggers a recalculation.
        editTextForKey.addTextChangedListener(editorListener);
        editTextForPrivateKey.addTextChangedListener(editorListener);
        editTextForPassPhrase.addTextChangedListener(editorListener);

		
		ActionBar bar = getSupportActionBar();
		bar.setTitle(text);
		bar.setDisplayHomeAsUpEnabled(true);
		
		if(ACTION_EDIT.equals(action) || ACTION_IMPORT.equals(action))
		{

			SshKeyDBModel sshKeyDBModel = intent.getParcelableExtra("ssh_key_extra");
			if(sshKeyDBModel != null)
			{
				editTextForTitle.setText(sshKeyDBModel.getLabel());
				editTextForKey.setText(sshKeyDBModel.getPublicKey());
				editTextForPrivateKey.setText(sshKeyDBModel.getPrivateKey());
				editTextForPassPhrase.setText(sshKeyDBModel.getPassphrase());

				if(ACTION_EDIT.equals(action))
                {
                    // Falls back to 0 when the intent carries no id.
                    id = intent.getIntExtra("idOfKeyOfDataBase", 0);
                    mOldTitleOfKey = sshKeyDBModel.getLabel();
                }

                // One more recalculation once every field holds the stored values.
                calculateKeySizeAndFingerprint();
			}
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.change_key_manager, menu);
		// Calls equals on action, so this expects the activity to be started with an action set.
		if(action.equals(ACTION_EDIT) || action.equals(ACTION_IMPORT))
		{
			menu.findItem(R.id.add).setTitle(getString(R.string.save_key));
			menu.findItem(R.id.add).setIcon(R.drawable.ic_action_done);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = true;
		switch(item.getItemId())
		{
			case R.id.add:
				addNewPublicKey(editTextForTitle.getText().toString(), editTextForKey.getText().toString(),
						editTextForPrivateKey.getText().toString(), editTextForPassPhrase.getText().toString());

				break;
			
			case R.id.export:
				// Export needs a non-empty title and private key, checked without trimming. On
				// success, break skips the default handling.
				if(keyIsReady())
				{
					Intent intent = new Intent(this, SshKeyExpActivity.class);
					SshKeyDBAdapter keyDBAdapter = SAFactory.getInstance().getSshKeyDbAdapter();
					// For new and imported keys id is 0; when no stored row matches, the model is
					// built from the on-screen fields.
					SshKeyDBModel sshKeyDBModel = keyDBAdapter.getStorageItemByLocalId(id);
					if(sshKeyDBModel == null)
					{
						sshKeyDBModel = new SshKeyDBModel(editTextForTitle.getText().toString(), 
								editTextForPassPhrase.getText().toString(), 
								editTextForPrivateKey.getText().toString(), 
								editTextForKey.getText().toString());
					}
					intent.putExtra("ssh_key_extra", sshKeyDBModel);
					intent.putExtra("idOfKeyOfDataBase", id);
					startActivity(intent);
					break;
				}
				else
				{
					Toast.makeText(
							this, R.string.toast_set_all_fields, Toast.LENGTH_SHORT).show();
				}
				// falls through to the default handling
			default:
				ret = super.onOptionsItemSelected(item);
				break;
			}
		return ret;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// mCurrentActivity points to this screen only between onResume and onPause.
		mCurrentActivity = this;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		mCurrentActivity = null;
	}

	@Override
	protected void onStop()
	{
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}
	
	private boolean keyIsReady()
	{
		return !TextUtils.isEmpty(editTextForTitle.getText().toString()) &&
				!TextUtils.isEmpty(editTextForPrivateKey.getText().toString());
	}
	

	private void addNewPublicKey(String title, String public_key, String private_key, String pass_phrase) {

        // Whitespace-only titles and keys count as empty.
        if (TextUtils.isEmpty(title.trim())) {
            Toast.makeText(this, R.string.toast_set_title_of_key, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (TextUtils.isEmpty(private_key.trim())) {
            Toast.makeText(this, R.string.toast_set_key, Toast.LENGTH_LONG)
                    .show();
            return;
        }
		
		// Проверяем, занято ли выбраное название.
		// Делаем это в том случае, если это новый ключ, или импортированый,
		// или же мы редактируем и при этом меняем title(исключить название редактируемого ключа).
		if (action.equals(SshKeyManagerChangeActivity.ACTION_NEW) ||
			action.equals(SshKeyManagerChangeActivity.ACTION_IMPORT) ||
			(action.equals(SshKeyManagerChangeActivity.ACTION_EDIT) && !mOldTitleOfKey.equals(title)))
		{
			// Queries the authentication table directly for an exact title match, and closes the
			// cursor and database on both the taken and the free path.
			SshConnectionsSQLiteHelper mDbKeyManager = new SshConnectionsSQLiteHelper(this);
			SQLiteDatabase mDbSqlite = mDbKeyManager.getWritableDatabase();
			Cursor c = mDbSqlite.query(
					"authentication", 
					null, 
					"title= ?", 
					new String[] { title }, 
					null, null, null);
			if(c.moveToFirst())
			{
				Toast.makeText(this, R.string.title_employed, Toast.LENGTH_LONG)
						.show();
				
				c.close();
				mDbSqlite.close();
				return;
			}			
			c.close();
			mDbSqlite.close();
		}
		
		byte[] publicArrayByte;
		// An empty public key field is passed to JSch as a one-byte array instead of an empty one.
		if(TextUtils.isEmpty(public_key))
			publicArrayByte = new byte[1];
		else
			publicArrayByte= public_key.getBytes();

		// Validates the key pair with the given passphrase
		JSch mJschHandle = new JSch();
		try {
			// Any exception from parsing the key pair with this passphrase cancels the save with a
			// toast, so nothing is stored or broadcast.
			mJschHandle.addIdentity(
					"Current keys",
		            private_key.getBytes(),
		            publicArrayByte,
		            pass_phrase.getBytes()
			);
		} 
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.toast_invalide_key_by_set, Toast.LENGTH_LONG)
					.show();
			return;
		}

        // The stored model keeps the public key exactly as typed, including an empty one.
        SshKeyDBModel sshKeyDBModel = new SshKeyDBModel(title, pass_phrase, private_key, public_key);
        SshKeyApiAdapter sshKeyApiAdapter = new SshKeyApiAdapter(this);

        if (action.equals(SshKeyManagerChangeActivity.ACTION_NEW) ||
                action.equals(SshKeyManagerChangeActivity.ACTION_IMPORT))
        {

            sshKeyApiAdapter.postItem(sshKeyDBModel);
        }
        else if (action.equals(SshKeyManagerChangeActivity.ACTION_EDIT))
        {
            SshKeyDBAdapter sshKeyDBAdapter = SAFactory.getInstance().getSshKeyDbAdapter();
            SshKeyDBModel oldSsh = sshKeyDBAdapter.getStorageItemByLocalId(id);

            sshKeyDBModel.setIdInDatabase(id);
            // Copies the server id from the existing row so the update goes to the same remote
            // item.
            sshKeyDBModel.setIdOnServer(oldSsh.getIdOnServer());

            sshKeyApiAdapter.putItem(sshKeyDBModel);
        }

        Intent refreshIntent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
        // Delivered synchronously before finish() so listening screens reload the key list first.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(refreshIntent);

        finish();
	}

    /**
     * Prefers deriving data from the private key; if that fails, the public key
     * text alone is tried, and any failure shows "not valid" in both fields.
     */
    private void calculateKeySizeAndFingerprint() {
        String privateKey = editTextForPrivateKey.getText().toString();
        String passphrase = editTextForPassPhrase.getText().toString();
        String publicKey = editTextForKey.getText().toString();
        // parsePrivateKey must run before getFormatedPublicKey on the first attempt; the fallback
        // calls only getFormatedPublicKey.
        KeyTool tool = new KeyTool(privateKey, passphrase, publicKey);
        try {
            tool.parsePrivateKey();
            tool.getFormatedPublicKey();
        } catch (IOException | RuntimeException e) {
            // Private key unusable: fall back to the public key alone
            try {
                tool.getFormatedPublicKey();
            } catch (Exception e1) {
                e1.printStackTrace();
                textViewKeySize.setText(R.string.key_not_valid);
                textViewFingerprint.setText(R.string.key_not_valid);
                return;
            }
        }
        try{
            int keySize = tool.getKeySize();
            // A size of -1 is turned into an exception so that both views show "not valid", just
            // as on a fingerprint failure.
            if (keySize == -1) throw new IllegalArgumentException("Can not calculate key size");
            textViewKeySize.setText(String.valueOf(keySize));
            textViewFingerprint.setText(tool.makeFingerprint());
        }catch (Exception e) {
            textViewKeySize.setText(R.string.key_not_valid);
            textViewFingerprint.setText(R.string.key_not_valid);
        }
    }
}
