/*
 * Robolectric tests that run the real service and engine against an in-memory bitmap and check
 * pixels, frame counts and the engine's particle lists. start() stands in for the system: it sets
 * framework fields by reflection and swaps in a Surface whose lockCanvas counts frames and returns
 * a canvas over screen. It then takes the engine through create, surface created and visible.
 * frames() advances the main looper in 20 ms slices, and each slice is expected to yield one
 * frame.
 */
package galsavio.woodpecker_3d_live_wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import com.android.internal.os.HandlerCaller;
import com.android.internal.view.BaseSurfaceHolder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WoodpeckerWallpaperTest {
	static final int W = 200, H = 300;
	// Where drawBird puts the bird on a W x H canvas; its images are 24 x 24.
	static final int BIRD_X = W * 2 / 8 - W / 35, BIRD_Y = H * 2 / 8 + H / 45;
	final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	/**
	 * Counts lockCanvas calls, one per drawn frame; comparing it before and after a run of frames
	 * shows whether drawing is still scheduled.
	 */
	int locks = 0;
	WoodpeckerWallpaperEngine engine;
	SharedPreferences prefs;

	/** Does what the system does: creates SunsetClock, gives its engine a surface over screen, shows it. */
	void start() {
		SunsetClock service = Robolectric.setupService(SunsetClock.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
		engine = (WoodpeckerWallpaperEngine) service.onCreateEngine();
		// Private fields of the framework engine are set by reflection so it can run unattached;
		// the HandlerCaller's callback drops every message.
		ReflectionHelpers.setField(engine, "mCaller",
				new HandlerCaller(service, Looper.getMainLooper(), msg -> {}, true));
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		Canvas canvas = new Canvas(screen);
		BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
		// The same canvas over screen is returned every time, so every frame lands in the bitmap
		// the assertions read; posting does nothing.
		holder.mSurface = new Surface() {
			@Override public Canvas lockCanvas(Rect dirty) { locks++; return canvas; }
			@Override public void unlockCanvasAndPost(Canvas c) {}
		};
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onVisibilityChanged(true);
		frames(1);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	int color(int drawable, int x, int y) {
		return BitmapFactory.decodeResource(engine.service.getResources(), drawable).getPixel(x, y);
	}

	/**
	 * Samples point (12, 4) of the 24 x 24 bird; flap counting works only if the bird frames
	 * differ there.
	 */
	int birdPixel() { return screen.getPixel(BIRD_X + 12, BIRD_Y + 4); }

	int count(int... colors) {
		int n = 0;
		for (int x = 0; x < W; x++) for (int y = 0; y < H; y++)
			for (int c : colors) if (screen.getPixel(x, y) == c) n++;
		return n;
	}

	void touch(float x, float y) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@SuppressWarnings("unchecked")
	<T> List<T> list(String field) { return (List<T>) ReflectionHelpers.getField(engine, field); }

	@Test
	public void drawsSceneAndStopsWhenHiddenOrDestroyed() {
		start();
		Set<Integer> birdColors = new HashSet<>();
		for (int i = 0; i < 30; i++) { frames(1); birdColors.add(birdPixel()); }
		// The corner spot must show only background, and x = 80 near the bottom must show the
		// tree's column-7 top-row color.
		assertEquals(color(R.drawable.bg_1, 0, 0), screen.getPixel(W - 2, H - 2));
		assertEquals(color(R.drawable.tree_1, 7, 0), screen.getPixel(W * 2 / 5, H - 2));
		assertTrue(birdColors.contains(color(R.drawable.bird_11, 12, 12)));
		assertTrue(birdColors.contains(color(R.drawable.bird_12, 12, 12)));
		int before = locks;
		frames(10);
		assertEquals("one frame each 20 ms", before + 10, locks);
		engine.onVisibilityChanged(false);
		before = locks;
		frames(10);
		// While hidden, no frame may lock the canvas at all.
		assertEquals(before, locks);
		engine.onVisibilityChanged(true);
		frames(1);
		assertTrue(locks > before);

		// Recreating the surface checks that the loop restarts at one frame per step; two running
		// chains would double the lock count.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		// Erasing first proves that the background and bird below were redrawn on the new surface,
		// not left over.
		screen.eraseColor(0);
		frames(1);
		before = locks;
		frames(10);
		assertEquals("one frame each 20 ms on a new surface", before + 10, locks);
		assertEquals(color(R.drawable.bg_1, 0, 0), screen.getPixel(W - 2, H - 2));
		assertTrue(birdColors.contains(birdPixel()));
		// A touch just before onDestroy must not revive drawing; after destroy no frame locks the
		// canvas.
		touch(BIRD_X + 12, BIRD_Y + 12);
		engine.onDestroy();
		before = locks;
		frames(10);
		assertEquals(before, locks);
	}

	int flapsAfterTouchingBird() {
		touch(BIRD_X + 12, BIRD_Y + 12);
		// Counts frame-to-frame color changes at the bird sample point over 40 frames, as a
		// measure of flap rate.
		int changes = 0, last = birdPixel();
		for (int i = 0; i < 40; i++) {
			frames(1);
			if (birdPixel() != last) changes++;
			last = birdPixel();
		}
		return changes;
	}

	@Test
	public void touchOnBirdFlapsFasterOnlyWithTouchOn() {
		start();
		prefs.edit().putBoolean("touch", false).commit();
		assertTrue(flapsAfterTouchingBird() <= 10);
		prefs.edit().putBoolean("touch", true).commit();
		assertTrue(flapsAfterTouchingBird() >= 18);
	}

	float fallenIn10Frames(String speed) {
		prefs.edit().putString("leaf_falling_speed", speed).commit();
		frames(5);
		// Leaf 0 is fetched only after the settle frames: speed is fixed in LeafParticle's
		// constructor, so a new setting shows only in leaves built after it.
		LeafParticle leaf = this.<LeafParticle>list("leaves").get(0);
		float y = leaf.getY();
		frames(10);
		return leaf.getY() - y;
	}

	@Test
	public void leavesFallFollowTouchAndHide() {
		start();
		frames(40);
		int[] leafColors = {color(R.drawable.leaf_1, 5, 5), color(R.drawable.leaf_2, 5, 5),
				color(R.drawable.leaf_3, 5, 5)};
		assertTrue(count(leafColors) > 0);
		LeafParticle leaf = this.<LeafParticle>list("leaves").get(0);
		float y = leaf.getY();
		frames(1);
		assertTrue(leaf.getY() > y);

		// The equality checks below hold only if the leaf's centre sits 5 in from its corner. The
		// centre then starts 30, 40 from the touch, 50 px away, which is five FOLLOW_STEP frames,
		// within the ten allowed.
		float cx = leaf.getX() + 5, cy = leaf.getY() + 5;
		touch(cx + 30, cy + 40);
		assertTrue(leaf.isActive());
		for (int i = 0; i < 10 && leaf.isActive(); i++) frames(1);
		assertFalse(leaf.isActive());
		assertEquals(cx + 30, leaf.getX() + 5, 0.01);
		assertEquals(cy + 40, leaf.getY() + 5, 0.01);

		// Turning leaves off must clear every leaf color from the very next frame.
		prefs.edit().putBoolean("leaf", false).commit();
		frames(1);
		assertEquals(0, count(leafColors));

		prefs.edit().putBoolean("leaf", true).commit();
		assertTrue(fallenIn10Frames("2") > fallenIn10Frames("0"));
	}

	@Test
	public void dustFliesFromPeckAndGoes() {
		start();
		List<DustParticle> dust = list("dust");
		// Steps until the first peck makes dust; a peck must add exactly two chips in the sawdust
		// color while the bird shows bird_12.
		for (int i = 0; i < 20 && dust.isEmpty(); i++) frames(1);
		assertEquals(2, dust.size());
		assertEquals(color(R.drawable.bird_12, 12, 12), birdPixel());
		assertTrue(count(Color.rgb(222, 184, 135)) > 0);
		DustParticle first = dust.get(0);
		// Thirty frames exceed the 26 draws a chip can last, so it must be dead and pruned from
		// the list.
		frames(30);
		assertFalse(first.alive);
		assertFalse(dust.contains(first));
	}

	@Test
	public void pecksAloudOnceLoadedWithSoundOn() {
		start();
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(engine, "soundPool"));
		frames(40);
		// Until the load is reported complete, nothing may play, even over 40 frames of pecking.
		assertFalse(pool.wasResourcePlayed(R.raw.woodpecker_1));
		pool.notifyResourceLoaded(R.raw.woodpecker_1, true);
		frames(40);
		List<ShadowSoundPool.Playback> played = pool.getResourcePlaybacks(R.raw.woodpecker_1);
		assertFalse(played.isEmpty());
		AudioManager audio = engine.service.getSystemService(AudioManager.class);
		// Volume must be the music stream's current level over its maximum; for example, 5 of 15
		// gives 0.333.
		assertEquals((float) audio.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), played.get(0).leftVolume, 0.001);
		prefs.edit().putBoolean("sound", false).commit();
		int n = played.size();
		frames(40);
		assertEquals(n, pool.getResourcePlaybacks(R.raw.woodpecker_1).size());
	}

	@Test
	public void settingsShowPreferencesOpenStoreAndChangeWallpaper() {
		start();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		for (String key : new String[] {"back_ground", "tree", "bird", "leaf", "leaf_falling_speed", "sound", "touch"})
			assertNotNull(key, settings.findPreference(key));
		ListPreference background = (ListPreference) settings.findPreference("back_ground");
		assertEquals(7, background.getEntryValues().length);

		settings.findPreference("store").performClick(settings.getPreferenceScreen());
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The started intent must be a VIEW of exactly the Uri held in settings.link.
		assertEquals(settings.link, intent.getData());
		assertEquals("play.google.com", intent.getData().getHost());

		background.performClick(settings.getPreferenceScreen());
		// The background entry's extra click listener must leave the click to the list, so its own
		// dialog still opens.
		assertNotNull("the list's own dialog still opens", background.getDialog());

		// A new value must reach the running engine within one frame: value "3" shows bg_4.
		background.setValue("3");
		frames(1);
		assertEquals(color(R.drawable.bg_4, 0, 0), screen.getPixel(W - 2, H - 2));
	}
}
