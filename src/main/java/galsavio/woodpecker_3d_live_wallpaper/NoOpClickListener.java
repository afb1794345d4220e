/*
 * Preference click listener that does nothing; returning false leaves the click unhandled, so the
 * preference's own default behaviour still runs.
 */
package galsavio.woodpecker_3d_live_wallpaper;

import android.preference.Preference;

class NoOpClickListener implements Preference.OnPreferenceClickListener {
    final Settings settings;
    NoOpClickListener(Settings settings) {
        this.settings = settings;
    }
    public boolean onPreferenceClick(Preference pref) {
        return false;
    }
}
