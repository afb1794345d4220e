/*
 * On a preference click, it builds a fixed store listing URI, keeps it in the settings screen's
 * link field, and starts an ACTION_VIEW intent for it from that screen.
 */
package galsavio.woodpecker_3d_live_wallpaper;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class StoreLinkClickListener implements Preference.OnPreferenceClickListener {
    final Settings settings;
    StoreLinkClickListener(Settings settings) {
        this.settings = settings;
    }
    public boolean onPreferenceClick(Preference pref) {
        settings.link = Uri.parse("https://play.google.com/store/apps/details?id=com.example.photoframes");
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(settings.link);
        settings.startActivity(i);
        // Returning false reports the click as not consumed, so the preference's own handling
        // still runs.
        return false;
    }
}
