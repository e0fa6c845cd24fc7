/*
 * Lets the user pick a theme index from a list in which each entry is drawn in the style it
 * selects, with a marker on the saved choice. Tapping an entry saves its entry value through the
 * positive-close path. When the chosen index differs from AppConfig's current theme, it stores the
 * new theme, sets the data context to shallow mode and restarts the main activity.
 */
package dravedex.acupoint.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.EthanAppBase;

import ethan.app.acupointsbase.R;

import liuyuns.ezlog.Logger;

public class FontSizePreference extends ListPreference {
    Logger logger = Logger.getLogger("ee_FontSizePreference");
    private final int[] labelResIds = new int[] {R.string.e, R.string.f, R.string.d, R.string.c};
    /**
     * Matched to the entries by index, so the list must have at most four entries.
     */
    private final int[] styleResIds = new int[] {R.style.h, R.style.e, R.style.g, R.style.f};

    public FontSizePreference(Context context) {
        super(context);
    }

    public FontSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    int selectedIndex;

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        logger.enterWith("positive result: %b", positiveResult);
        // selectedIndex is the entry tapped in the dialog and picks the value to save; the change
        // listener can still veto it.
        if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(value)) {
                this.setValue(value);
            }
        }
        logger.leave();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            super.onPrepareDialogBuilder(builder);
            return;
        }
        // The saved value is looked up among the entry values; a missing or unset value gives -1,
        // so no row shows the marker.
        int storedIndex = findIndexOfValue(getPreferenceManager().getSharedPreferences().getString(getKey(), ""));

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.c, getEntries()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.c, null);
                }

                TextView tv = convertView.findViewById(R.id.T);
                tv.setText(getEntries()[position]);
                // The one-argument setTextAppearance exists only from API 23, so older releases
                // use the Context form.
                if (Build.VERSION.SDK_INT < 23) {
                    tv.setTextAppearance(getContext(), styleResIds[position]);
                } else {
                    tv.setTextAppearance(styleResIds[position]);
                }

                convertView.findViewById(R.id.B).setVisibility(position == storedIndex ? View.VISIBLE : View.INVISIBLE);
                return convertView;
            }
        };

        builder.setSingleChoiceItems(adapter, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logger.enterWith("button: %d", which);
                selectedIndex = which;
                // Reporting a positive button before dismissing makes the close path treat the tap
                // as a confirmed choice, so onDialogClosed saves it.
                FontSizePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();

                // switch theme right away.
                if (AppConfig.getTheme() != selectedIndex) {
                    AppConfig.setTheme(selectedIndex);
                    EthanAppBase.getInstance().getDataContext().setShallowMode(true);

                    // The preference's context must be an Activity; it is finished, then the main
                    // activity is restarted or, if none is running, started anew.
                    Activity activity = (Activity) getContext();
                    if (activity != null) {
                        activity.finish();

                        MainActivityBase instance = MainActivityBase.instance;
                        if (instance == null) {
                            activity.startActivity(new Intent(activity, EthanAppBase.getInstance().mainActivityClass));
                        } else {
                            instance.restartActivity();
                        }
                    }
                }
                logger.leave();
            }
        });
    }

}
