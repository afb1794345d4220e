/*
 * Builds the settings screen from the preference resource and attaches click listeners to the
 * store and background entries; the other entries need no code here.
 */
package galsavio.woodpecker_3d_live_wallpaper;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {
	Uri link;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		findPreference("store").setOnPreferenceClickListener(new StoreLinkClickListener(this));
		findPreference("back_ground").setOnPreferenceClickListener(new NoOpClickListener(this));
	}
}
