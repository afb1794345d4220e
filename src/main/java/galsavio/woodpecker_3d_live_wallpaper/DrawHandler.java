/*
 * Drives the wallpaper's frame loop on the main looper: each message 0 advances the engine's time
 * before drawing, so every frame shows updated state.
 */
package galsavio.woodpecker_3d_live_wallpaper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DrawHandler extends Handler {
    final WoodpeckerWallpaperEngine engine;
    DrawHandler(WoodpeckerWallpaperEngine engine) {
        super(Looper.getMainLooper());
        this.engine = engine;
    }
    @Override
    public void handleMessage(Message msg) {
        // Message 0 is one frame; drawFrame posts the next one.
        if (msg.what == 0) {
            engine.advanceTime();
            engine.drawFrame();
        }
    }
}
