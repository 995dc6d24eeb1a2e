/*
 * Checks under Robolectric that a CustomCheckboxPreference, bound through the support library's
 * PreferenceGroupAdapter the way a preference screen shows it, puts its whole title into the row's
 * title view and lets that view span several lines.
 */
package com.renvolor.djharusnyaaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void titleWrapsOntoSeveralLines() {
        // The PreferenceThemeOverlay style supplies the theme attributes that the support
        // preference row layouts are inflated with.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download tracks over the mobile network as well as over Wi-Fi");
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The view type of position 0 selects the preference's own row layout; the FrameLayout
        // only serves as the parent for inflation.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText().toString());
        // Any limit above one line passes, while a single-line title would fail.
        assertTrue(title.getMaxLines() > 1);
    }
}
