/*
 * Wallpaper service that hands the system a fresh WoodpeckerWallpaperEngine for each engine
 * request; its statics are process-wide, so every engine shares one set.
 */
package galsavio.woodpecker_3d_live_wallpaper;

import android.content.Context;
import android.service.wallpaper.WallpaperService;

public class SunsetClock extends WallpaperService {
	// Shared with the engine and the particles: the canvas size and the leaf speed setting.
	static Context appContext;
	static int width, height, maxLeafSpeed;

	@Override
	public Engine onCreateEngine() {
		return new WoodpeckerWallpaperEngine(this);
	}
}
