/*
 * A preference that shows or hides a progress widget by swapping its widget layout, then calls
 * notifyChanged so the list redraws the row.
 */
package easy.fw;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import ethan.app.acupointsbase.R;

public class ProgressPreference extends Preference
    {
    public ProgressPreference(final Context context, final AttributeSet attr)
        {
        super(context, attr);
        }

    public ProgressPreference(final Context context)
        {
        super(context);
        }

    public void showProgress()
        {
        setWidgetLayoutResource(R.layout.preference_progress);
        notifyChanged();
        }

    public void hideProgress()
        {
        // Resource id zero means no widget layout at all.
        setWidgetLayoutResource(0);
        notifyChanged();
        }
    }
