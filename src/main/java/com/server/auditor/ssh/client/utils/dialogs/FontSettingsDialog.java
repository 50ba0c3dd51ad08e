/*
 * Builds an AlertDialog where the user picks a terminal color scheme and font size while a
 * TextView previews the choice; pressing OK reports the result through IOnFontSettingsChanged.
 * initDialogBuilder inflates the layout, loads stored settings from the default shared
 * preferences, and wires a spinner and a seek bar that update the chosen fields as the user
 * interacts. In preferences mode the stored values become the current choice and no default is
 * marked. Otherwise the stored values act as defaults, and values passed to setCurrentColorScheme
 * and setCurrentFontSize before initDialogBuilder become the preselected choice.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.valmenex.terminal.settings.TerminalColorScheme;
import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.IOnFontSettingsChanged;

import java.util.ArrayList;
import java.util.List;

public class FontSettingsDialog {
    /**
     * Copy of the scheme names, reused as spinner titles when a default entry is put in front.
     */
    public static List<String> COLOR_SCHEMES = new ArrayList<String>(TerminalColorSchemes.COLOR_SCHEMES_NAME);
    /**
     * Name of the built-in default scheme; it prefixes the default entry's title and is used to
     * recognise that entry on OK.
     */
    private static String sDefaultColorScheme = TerminalColorSchemes.getDefaultColorSchemeName();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private TextView mTerminalPreview;
    /**
     * Stored font size, or -1 in preferences mode; a chosen size equal to it is reported as -1,
     * which means "default".
     */
    private int mDefaultFontSize;
    /**
     * Stored scheme name; it is null in preferences mode, which removes the extra default entry
     * from the spinner.
     */
    private String mDefaultColorScheme;
    /**
     * Holds a spinner title rather than a bare scheme name; the OK handler normalises the default
     * entry's title.
     */
    private String mChoosenColorScheme;
    private int mChoosenFontSize;
    private boolean mIsPreferences;
    private SharedPreferences mSharedPreferences;
    private IOnFontSettingsChanged mOnFontSettingsChanged;

    /**
     * isPrefs selects preferences mode (see initStoredSettings). The context must be an Activity,
     * because setDisplayMetrics casts it.
     */
    public FontSettingsDialog(Context context, boolean isPrefs){
        this.mContext = context;
        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mIsPreferences = isPrefs;
    }

    /**
     * The steps depend on this order: the preview view must exist before stored settings apply its
     * typeface, and stored settings must be loaded before the spinner and seek bar read the
     * default and chosen values.
     */
    public AlertDialog initDialogBuilder(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View layout = mLayoutInflater.inflate(R.layout.font_settings_dialog, null);
        mTerminalPreview = (TextView) layout.findViewById(R.id.terminal_preview);
        setDisplayMetrics(layout);
        initStoredSettings();
        initDialogListener(builder);
        initColorSchemeSpinner(layout);
        initFontSizeSeekBar(layout);

        return builder.setView(layout).setTitle(mContext.getString(R.string.font_settings_dialog_title))
                .create();
    }

    /**
     * Makes the layout at least 90% of the screen height; for example, a 1920-pixel-high screen
     * gives a minimum of 1728 pixels.
     */
    private void setDisplayMetrics(View layout) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        layout.setMinimumHeight((int) (height * 0.9f));
    }

    private void initStoredSettings(){
        mDefaultColorScheme = mSharedPreferences.getString("color_scheme_settings",
                TerminalColorSchemes.getDefaultColorSchemeNameGlobal());

        // The stored value is an asset path for a typeface; when it is missing or equals
        // "Monospace", the preview keeps the font from its layout.
        String typefaceStr = mSharedPreferences.getString("fontTerminal", null);
        Typeface typeface = null;
        if(typefaceStr != null && !typefaceStr.equals("Monospace")){
            typeface = Typeface.createFromAsset(mContext.getAssets(), typefaceStr);
        }
        if(typeface != null){
            mTerminalPreview.setTypeface(typeface);
        }

        // Font size is stored as a string; a missing value or one that fails to parse falls back
        // to 12.
        String fontTerminalSize = mSharedPreferences.getString("fontSize", "12");
        try{
            mDefaultFontSize = Integer.parseInt(fontTerminalSize);
        } catch (NumberFormatException e){
            mDefaultFontSize = Integer.parseInt("12");
        }

        // Preferences mode moves the stored values into the chosen fields and clears the defaults,
        // so the spinner shows no default entry and the chosen size is always reported.
        if(mIsPreferences){
            mChoosenColorScheme = mDefaultColorScheme;
            mDefaultColorScheme = null;
            mChoosenFontSize = mDefaultFontSize;
            mDefaultFontSize = -1;
        }
    }

    private void initDialogListener(AlertDialog.Builder builder) {
        //init listener
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Picking the default entry leaves a title of the form name(stored);
                        // because that contains the default name, it is reduced back to the plain
                        // default name before being reported.
                        if(mChoosenColorScheme.contains(sDefaultColorScheme))
                            mChoosenColorScheme = sDefaultColorScheme;

                        // Outside preferences mode, an unchanged default size is reported as -1:
                        // with a default of 12, choosing 12 reports -1 and choosing 14 reports 14.
                        if(mChoosenFontSize == mDefaultFontSize &&
                                !mIsPreferences){
                            mOnFontSettingsChanged.onFontSettingsChanged(-1, mChoosenColorScheme);
                        } else {
                            mOnFontSettingsChanged.onFontSettingsChanged(mChoosenFontSize, mChoosenColorScheme);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        builder.setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener);
    }

    private void initColorSchemeSpinner(View layout) {
        // colorSchemes holds the scheme names and colorSchemesTitles the shown titles; the two
        // lists keep the same order, so spinner index i points to the same entry in each.
        final List<String> colorSchemes = new ArrayList<String>(TerminalColorSchemes.COLOR_SCHEMES_NAME);
        final List<String> colorSchemesTitles = new ArrayList<String>();
        int currentPos = 0;
        if(!TextUtils.isEmpty(mDefaultColorScheme)){
            // With a stored default, index 0 of both lists becomes the extra default entry,
            // holding the stored name in colorSchemes and "defaultName(storedName)" as its title;
            // all other entries shift down by one.
            colorSchemes.add(0, mDefaultColorScheme);
            colorSchemesTitles.addAll(COLOR_SCHEMES);
            colorSchemesTitles.add(0, String.format("%s(%s)", sDefaultColorScheme, mDefaultColorScheme));
            // Preselects the default entry at index 0, unless a chosen scheme was set, in which
            // case its position in the names list is used.
            currentPos = colorSchemes.indexOf(mDefaultColorScheme);
            if(!TextUtils.isEmpty(mChoosenColorScheme))
                currentPos = colorSchemes.indexOf(mChoosenColorScheme);
        } else {
            colorSchemesTitles.addAll(TerminalColorSchemes.COLOR_SCHEMES_NAME);
            if(!TextUtils.isEmpty(mChoosenColorScheme))
                currentPos = colorSchemes.indexOf(mChoosenColorScheme);
        }

        IcsSpinner colorSchemeSpinner = (IcsSpinner) layout.findViewById(R.id.choose_color_scheme_spinner);
        ArrayAdapter<String> dataAdapter;
        dataAdapter = new ArrayAdapter<String>(mContext, R.layout.headerspiner, colorSchemesTitles);
        dataAdapter.setDropDownViewResource(R.layout.uri_list_item);
        colorSchemeSpinner.setAdapter(dataAdapter);
        colorSchemeSpinner.setSelection(currentPos);
        colorSchemeSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(IcsAdapterView<?> adapterView, View view, int i, long l) {
                // Looks up the scheme by name from the parallel names list, not by the shown
                // title.
                TerminalColorScheme terminalColorScheme = TerminalColorSchemes.getColorScheme(colorSchemes.get(i));
                // 9 is the default background index
                mTerminalPreview.setTextColor(terminalColorScheme.getTextColor(9,
                        false));
                mTerminalPreview.setBackgroundColor(terminalColorScheme.getBackgroundColor(9));
                // Stores the title, so choosing the default entry records
                // "defaultName(storedName)", which the OK handler then normalises.
                mChoosenColorScheme = colorSchemesTitles.get(i);
            }

            @Override
            public void onNothingSelected(IcsAdapterView<?> adapterView) {
            }
        });
    }

    private void initFontSizeSeekBar(View layout){
        final SeekBar fontSizeSeekBar = (SeekBar) layout.findViewById(R.id.font_size_seek_bar);
        final TextView chooseFontSizeTextView = (TextView) layout.findViewById(R.id.choose_font_size);
        // Progress 0 to 70 maps to font sizes 2 to 72 through an offset of 2; for example, size 12
        // is progress 10.
        fontSizeSeekBar.setMax(70);
        // A chosen size outside 2 to 72, such as 0 when none was set, falls back to the stored
        // default; outside preferences mode that default also becomes the chosen size.
        if(mChoosenFontSize >= 2 && mChoosenFontSize <= 72){
            fontSizeSeekBar.setProgress(mChoosenFontSize - 2);
            chooseFontSizeTextView.setText(Integer.toString(mChoosenFontSize));
            mTerminalPreview.setTextSize(mChoosenFontSize);
        } else {
            fontSizeSeekBar.setProgress(mDefaultFontSize - 2);
            if(!mIsPreferences)
                mChoosenFontSize = mDefaultFontSize;
            chooseFontSizeTextView.setText(Integer.toString(mDefaultFontSize) + "(Default)");
            mTerminalPreview.setTextSize(mDefaultFontSize);
        }
        // Attached after the initial setProgress, so setting the starting position neither fires
        // it nor overwrites the chosen size.
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int progress = i + 2;
                mChoosenFontSize = progress;
                // Adds "(Default)" only when the size equals the stored default, which never
                // happens in preferences mode, where the default is -1.
                if(progress == mDefaultFontSize){
                    chooseFontSizeTextView.setText(Integer.toString(progress) + "(Default)");
                } else {
                    chooseFontSizeTextView.setText(Integer.toString(progress));
                }

                mTerminalPreview.setTextSize(progress);
                mTerminalPreview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("SeekBarFontSize", "start tracking");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("SeekBarFontSize", "stop tracking");
            }
        });
    }

    /**
     * Must be called before the user presses OK, because the positive button calls this listener
     * directly.
     */
    public void setOnFontSettingChangedListener(IOnFontSettingsChanged onFontSettingsChanged){
        this.mOnFontSettingsChanged = onFontSettingsChanged;
    }

    /**
     * Sets the preselection only when called before initDialogBuilder; in preferences mode
     * initStoredSettings overwrites it.
     */
    public void setCurrentColorScheme(String colorScheme){
        this.mChoosenColorScheme = colorScheme;
    }

    /**
     * Works like setCurrentColorScheme, for the font size that the seek bar reads when it is
     * built.
     */
    public void setCurrentFontSize(int fontSize){
        this.mChoosenFontSize = fontSize;
    }
}
