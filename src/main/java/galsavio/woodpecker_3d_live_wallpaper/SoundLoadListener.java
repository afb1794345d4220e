/*
 * Passes sample load results to the engine's ready flag; each load overwrites the flag, so a
 * failed load clears an earlier success.
 */
package galsavio.woodpecker_3d_live_wallpaper;

import android.media.SoundPool;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    final WoodpeckerWallpaperEngine engine;
    SoundLoadListener(WoodpeckerWallpaperEngine engine) {
        this.engine = engine;
    }
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Status 0 means the sound loaded and may be played.
        engine.ready = status == 0;
    }
}
