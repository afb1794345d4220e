/*
 * Runs an animated wallpaper scene of a background, falling leaves, a tree, and a two-frame
 * flapping bird with a peck sound and dust puffs. Settings come from the default shared
 * preferences in onCreate, and each changed key is applied again by reloading bitmaps or leaf
 * speed. Drawing is driven by handler message 0: surface creation and becoming visible post it,
 * each drawn frame posts it again after unlocking, and hiding or destroy removes it. Bird timing
 * reads elapsed, which only advanceTime moves. Touches wake nearby leaves and speed up the bird.
 * Bitmaps are recycled when the surface goes and decoded again for a new one.
 */
package galsavio.woodpecker_3d_live_wallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

class WoodpeckerWallpaperEngine extends WallpaperService.Engine
implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Message 0 is the frame message; removeMessages(0) is how drawing is stopped.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new DrawHandler(this);
	/**
	 * Milliseconds between a finished frame and the next frame message.
	 */
	private int frameDelay = 20;
	/**
	 * volumeRatio is the music stream volume over its maximum, read once in onCreate; for example,
	 * 6 of 15 gives 0.4 for both channels of the peck sound.
	 */
	private float volumeRatio, streamVolume, maxStreamVolume;
	/**
	 * visible mirrors onVisibilityChanged and gates both drawing and sound.
	 */
	private boolean visible = true, leavesEnabled, soundEnabled;
	final SunsetClock service;
	private boolean touchEnabled;
	/**
	 * Raw list preference values, kept so onSurfaceCreated can reload bitmaps that
	 * onSurfaceDestroyed recycled.
	 */
	private String backgroundSetting, treeSetting, birdSetting,
	leafSpeedSetting;
    private AudioManager audioManager;
	private SoundPool soundPool;
	/**
	 * Playback is tried only while this is true; SoundLoadListener is given this engine in
	 * onCreate.
	 */
	protected boolean ready;
	private Integer soundId;
	private Bitmap backgroundBitmap, treeBitmap;
	/**
	 * Animation clock moved only by advanceTime, in steps of 0.5; bird flap, pause and touch
	 * timing test its remainders.
	 */
	private float elapsed = 0;
	/**
	 * Index into birdBitmaps; drawBird wraps 2 back to 0, so the bird alternates two frames.
	 */
	private int birdFrame = 0;
	/**
	 * Flap period in elapsed units: 2 normally and 1 while touched. With 0.5 steps, a frame change
	 * comes every 4 or every 2 advanceTime calls.
	 */
	private float flapInterval = 2;
	private boolean birdTouched = false;
	private ArrayList<DustParticle> dust = new ArrayList<>();
	private ArrayList<DustParticle> deadDust = new ArrayList<>();
	/**
	 * pausing holds the bird on frame 0 after more than three flaps, until elapsed reaches a
	 * multiple of 15.
	 */
	private boolean pausing = false;
	/**
	 * frameCount paces leaf creation in drawFrame; flapCount counts frame changes since the last
	 * rest.
	 */
	private int frameCount, flapCount = 0;
	/**
	 * Top-left corner recorded by drawBird for the hit test in onTouchEvent; both stay 0 until the
	 * first bird is drawn.
	 */
	private int birdX, birdY;
	/**
	 * Passed to every idle leaf's fall call and never changed in this class.
	 */
	private Boolean leafWind = true;
	/**
	 * Holds at most 20 leaves: drawFrame stops adding at 20, and drawing and touch tests look only
	 * at the first 20.
	 */
	private ArrayList<LeafParticle> leaves;
	private Bitmap[] birdBitmaps;
	/**
	 * Last touch position of any action, handed to active leaves' move on each frame.
	 */
	private float touchX = 0, touchY = 0;
	private SharedPreferences prefs;
	/**
	 * Stores the application context statically in SunsetClock and sets up the two-slot bird
	 * array; the bitmaps are decoded later in onCreate.
	 */
	WoodpeckerWallpaperEngine(SunsetClock service) {
		// WallpaperService.Engine is an inner class, so the service is bound as its outer instance
		// before anything else runs.
		service.super();
		this.service = service;
		SunsetClock.appContext = service.getApplicationContext();
		birdBitmaps = new Bitmap[2];
		leaves = new ArrayList<>();
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		// Reads every setting with its default, then loads the matching bitmaps and leaf speed
		// before preparing sound; the listener registered here is removed in onDestroy.
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
        prefs.registerOnSharedPreferenceChangeListener(this);
        backgroundSetting = prefs.getString("back_ground", "0");
        treeSetting = prefs.getString("tree", "0");
        birdSetting = prefs.getString("bird", "0");
        leavesEnabled = prefs.getBoolean("leaf", true);
        soundEnabled = prefs.getBoolean("sound", true);
        touchEnabled = prefs.getBoolean("touch", true);
        leafSpeedSetting = prefs.getString("leaf_falling_speed", "1");
        loadBackground(backgroundSetting);
        loadTree(treeSetting);
        loadBirds(birdSetting);
        applyLeafSpeed(leafSpeedSetting);
        surfaceHolder.setFormat(PixelFormat.RGBA_8888);
        // Touches are always delivered; the touch preference gates only the bird hit test, and
        // leaves react to touches regardless.
        setTouchEventsEnabled(true);
        audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
		streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeRatio = streamVolume / maxStreamVolume;
		// Up to four streams can play at once on the music stream; the load id kept in soundId is
		// what play uses.
		soundPool = new SoundPool(4,AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
    	soundId = soundPool.load(service, R.raw.woodpecker_1, 1);
	}

	@Override
	public void onDestroy() {
		// Pending frame messages are dropped first, so no frame is drawn after the sound pool is
		// released.
		handler.removeMessages(0);
        PreferenceManager.getDefaultSharedPreferences(service).unregisterOnSharedPreferenceChangeListener(this);
        soundPool.release();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onOffsetsChanged(float x, float y, float xs, float ys,
			int xp, int yp) {
		super.onOffsetsChanged(x, y, xs, ys, xp, yp);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String k) {
		// Only the changed key is read again. Bitmap keys reload at once, leaf speed also empties
		// the leaf list, and other keys are ignored.
		if (k.equals("back_ground")) {
			backgroundSetting = sp.getString("back_ground", "0");
        	loadBackground(backgroundSetting);
		}else if (k.equals("tree")) {
			treeSetting = sp.getString("tree", "0");
        	loadTree(treeSetting);
		}else if (k.equals("bird")) {
			birdSetting = sp.getString("bird", "0");
        	loadBirds(birdSetting);
		}else if (k.equals("touch")) {
			touchEnabled = sp.getBoolean("touch", true);
        	// Clearing birdTouched ends a running fast flap, so drawBird goes back to the normal
        	// period.
        	if (!touchEnabled) birdTouched = false;
		}else if (k.equals("leaf")) {
			leavesEnabled = sp.getBoolean("leaf", true);
		}
		else if (k.equals("sound")) {
			soundEnabled = sp.getBoolean("sound", true);
		}
		else if (k.equals("leaf_falling_speed")) {
			leafSpeedSetting = sp.getString("leaf_falling_speed", "1");
			applyLeafSpeed(leafSpeedSetting);
		}
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.onSurfaceChanged(holder, format, width, height);
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		// onSurfaceDestroyed recycles the bitmaps, so a later surface loads them again; onCreate
		// has loaded them for the first.
		if (backgroundBitmap == null) loadBackground(backgroundSetting);
		if (treeBitmap == null) loadTree(treeSetting);
		if (birdBitmaps[0] == null) loadBirds(birdSetting);
		// The canvas is locked here only to record the surface width in SunsetClock.width; the
		// frame chain starts only if the lock succeeded.
		Canvas c = null;
		try {
			c = holder.lockCanvas();
			SunsetClock.width = c.getWidth();
		}catch (Exception e) { e.printStackTrace(); }
		finally {
			try {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
					handler.sendEmptyMessage(0);
				}
			}catch (IllegalArgumentException e) { e.printStackTrace(); }
		}
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
        // Each recycled bitmap is set to null so onSurfaceCreated knows to decode it again.
        if(backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if (treeBitmap != null) {
            treeBitmap.recycle();
            treeBitmap = null;
        }

        if (birdBitmaps[0] != null) { birdBitmaps[0].recycle(); birdBitmaps[0] = null; }
        if (birdBitmaps[1] != null) { birdBitmaps[1].recycle(); birdBitmaps[1] = null; }

        System.gc();
        super.onSurfaceDestroyed(holder);
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		touchX = event.getX();
		touchY = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// On a press, each idle leaf whose centre lies within 80 pixels of the touch on both
			// axes becomes active. For example, a centre at (100, 150) wakes for a touch at (170,
			// 90), but a centre with exactly the touch's x does not.
			for (int i = 0, n = Math.min(20, leaves.size()); i < n; i++) {
				LeafParticle leaf = leaves.get(i);
				float x = leaf.getX() + leaf.getBitmap().getWidth() / 2f;
				float y = leaf.getY() + leaf.getBitmap().getHeight() / 2f;
				if (leaf.isActive() == false &&
						Math.abs(x - touchX) <= 80f && Math.abs(y - touchY) <= 80f &&
						x != touchX)
					leaf.setActive(true);
			}

			// The hit box is the frame-0 bitmap placed at birdX, birdY; a hit switches drawBird to
			// the fast flap.
			if (touchEnabled && event.getX() >= birdX && event.getY() >= birdY &&
					event.getX() <= birdX + birdBitmaps[0].getWidth() &&
					event.getY() <= birdY + birdBitmaps[0].getHeight()) {
					birdTouched = true;
			}
		}

	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		// Showing the wallpaper posts a frame message to resume the chain; hiding it removes
		// pending ones, so drawing stops until it is shown again.
		this.visible = visible;
		if (this.visible) handler.sendEmptyMessage(0);
	    else { System.gc(); handler.removeMessages(0); }
	}

	private void drawLeaves(Canvas c) {
		if (leavesEnabled) {
			// Active leaves move relative to the last touch point and the others fall with
			// leafWind; each leaf is drawn after its step.
			for (int i = 0, n = Math.min(20, leaves.size()); i < n; i++) {
				LeafParticle leaf = leaves.get(i);
				if (leaf.isActive()) leaf.move(touchX, touchY);
				else leaf.fall(leafWind);
				leaf.draw(c);
			}
		}
	}

	private void applyLeafSpeed(String value) {
		// Maps "0", "1" and "2" to a maximum leaf speed of 2, 4 and 6 in SunsetClock. Any other
		// value keeps the current speed but still clears the leaves.
		if (value.equals("0")) SunsetClock.maxLeafSpeed = 2;
		else if (value.equals("1")) SunsetClock.maxLeafSpeed = 4;
		else if (value.equals("2")) SunsetClock.maxLeafSpeed = 6;
		// Emptying the list makes the leaves anew under the new setting.
		leaves.clear();
	}

	void advanceTime() {
		// Values stay multiples of 0.5, so the remainder tests in drawBird are exact; once elapsed
		// passes 20000 it restarts at 0, which every one of those tests accepts.
		elapsed += 0.5f;
		if (elapsed > 20000f) elapsed = 0f;
	}

	private void drawDust(Canvas c) {
		// Dead particles move to deadDust, and i is stepped back so the element shifted into slot
		// i is not skipped.
		for (int i = 0; i < dust.size(); i++) {
			DustParticle d = dust.get(i);
			// An exception from one particle is swallowed, so the remaining particles are still
			// drawn in this frame.
			try {
				if (d.alive) d.draw(c);
				else { deadDust.add(dust.remove(i)); --i; }
			}catch (Exception e){}
		}
	}

	private void loadBackground(String backSetPref) {
		// Values "0" to "6" pick one of seven backgrounds; any other value leaves backgroundBitmap
		// as it was, which may be null.
		if (backSetPref.equals("0")) backgroundBitmap = 
			decodeSampledBitmap(service.getResources(),R.drawable.bg_1);
		else if (backSetPref.equals("1")) backgroundBitmap = 
			decodeSampledBitmap(service.getResources(),R.drawable.bg_2);
		else if (backSetPref.equals("2")) backgroundBitmap = 
			decodeSampledBitmap(service.getResources(),R.drawable.bg_3);
		else if (backSetPref.equals("3")) backgroundBitmap = 
			decodeSampledBitmap(service.getResources(),R.drawable.bg_4);
		else if (backSetPref.equals("4")) backgroundBitmap = 
			decodeSampledBitmap(service.getResources(),R.drawable.bg_5);
		else if (backSetPref.equals("5")) backgroundBitmap = 
			decodeSampledBitmap(service.getResources(),R.drawable.bg_6);
		else if (backSetPref.equals("6")) backgroundBitmap = 
			decodeSampledBitmap(service.getResources(),R.drawable.bg_7);
	}

	private void drawBird(Canvas c) {
		// Particles collected by drawDust on the previous frame are dropped here.
		deadDust.clear();
		//animate touched bird
		if (touchEnabled && birdTouched) {
			flapInterval = 1;
			pausing = false;
			// The fast flap lasts until elapsed hits a multiple of 60, at most 120 advanceTime
			// calls later, and then the period of 2 returns.
			if (elapsed % 60f == 0) {
				birdTouched = false;
				flapInterval = 2;
			}
		}
		// birdFrame grows by one at a time, so this wraps 2 back to 0 before it indexes the
		// two-element array.
		if (birdFrame > 1) birdFrame = 0;
		
		// While frame 1 shows, each drawn frame adds two dust particles sized by the bird bitmap
		// and canvas. The sound plays only on the elapsed ticks that also change the frame.
		if (birdFrame == 1) {
			if (ready && visible && soundEnabled)
			    try {if (elapsed % flapInterval == 0)
				soundPool.play(soundId, volumeRatio, volumeRatio, 1, 0, 1f);
			}catch (Exception e) {}

			for (int j=0; j < 2; j++) {
			    dust.add(new DustParticle(birdX, birdY, birdBitmaps[birdFrame].getWidth(), 
						birdBitmaps[birdFrame].getHeight(), c.getWidth(), c.getHeight()));
			}
		}
		// The bird sits at fixed fractions of the canvas; for example, a width of 1080 gives x =
		// 270 - 30 = 240.
		c.drawBitmap(birdBitmaps[birdFrame],
			c.getWidth()*2/8-c.getWidth()/35,
			c.getHeight()*2/8+c.getHeight()/45, null);

		birdX = c.getWidth()*2/8-c.getWidth()/35;
		birdY = c.getHeight()*2/8+c.getHeight()/50;

		// After more than three frame changes, the bird rests, but only once it is back on frame 0
		// and not touched.
		if (flapCount > 3 && birdFrame == 0 && !birdTouched) pausing = true;

		// The rest ends at the next elapsed multiple of 15, at most 30 advanceTime calls later,
		// and the flap count restarts.
		if (pausing && elapsed % 15 == 0) { pausing = false; flapCount = 0; }

		if (!pausing) {
			// The frame changes only on elapsed ticks that are multiples of flapInterval, however
			// often frames are drawn.
			if (elapsed % flapInterval == 0) {
				birdFrame++;
				flapCount++;
			}
		}
	}

	private void loadBirds(String birdSetPref) {
		// Values "0" to "4" each load a two-frame pair at full resolution; any other value keeps
		// the current pair.
		if (birdSetPref.equals("0")) {
			birdBitmaps[0] = BitmapFactory.decodeResource(service.getResources(), R.drawable.bird_11);
	        birdBitmaps[1] = BitmapFactory.decodeResource(service.getResources(), R.drawable.bird_12);
		}else if (birdSetPref.equals("1")) {
			birdBitmaps[0] = BitmapFactory.decodeResource(service.getResources(), R.drawable.bird_21);
	        birdBitmaps[1] = BitmapFactory.decodeResource(service.getResources(), R.drawable.bird_22);
		}else if (birdSetPref.equals("2")) {
			birdBitmaps[0] = BitmapFactory.decodeResource(service.getResources(), R.drawable.bird_31);
	        birdBitmaps[1] = BitmapFactory.decodeResource(service.getResources(), R.drawable.bird_32);
		}else if (birdSetPref.equals("3")) {
			birdBitmaps[0] = BitmapFactory.decodeResource(service.getResources(), R.drawable.bird_41);
	        birdBitmaps[1] = BitmapFactory.decodeResource(service.getResources(), R.drawable.bird_42);
		}else if (birdSetPref.equals("4")) {
			birdBitmaps[0] = BitmapFactory.decodeResource(service.getResources(), R.drawable.bird_51);
	        birdBitmaps[1] = BitmapFactory.decodeResource(service.getResources(), R.drawable.bird_52);
		}
	}
	
	private void drawBackground(Canvas c) {
		// The whole bitmap is stretched over the full canvas without keeping its aspect ratio.
		c.drawBitmap(backgroundBitmap, 
			new Rect(0,0,backgroundBitmap.getWidth(),backgroundBitmap.getHeight()),
			new Rect(0,0,c.getWidth(), c.getHeight()),
			null);
	}
	
	/**
	 * Doubles the sample size while both halved dimensions, divided by it, still exceed the
	 * request. For example, 4000 by 3000 asked as 1000 by 750 has halves 2000 and 1500, which both
	 * exceed the request and give 2; then 750 is not above 750, so the result is 2.
	 */
	public int calculateInSampleSize(BitmapFactory.Options op, int reqWidth, int reqHeight) {
	    final int height = op.outHeight;
	    final int width = op.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        while ((halfHeight / inSampleSize) > reqHeight &&
	               (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	public Bitmap decodeSampledBitmap(Resources res, int drawableId) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options op = new BitmapFactory.Options();
	    op.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, drawableId, op);

	    // Calculate inSampleSize
	    op.inSampleSize = calculateInSampleSize(op, op.outWidth, op.outHeight);

	    // Decode bitmap with inSampleSize set
	    op.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, drawableId, op);
	}
	
	private void loadTree(String treeSetPref) {
		// Values "0" to "5" pick one of six trees; any other value keeps the current treeBitmap.
		if (treeSetPref.equals("0")) treeBitmap = 
			decodeSampledBitmap(service.getResources(), R.drawable.tree_1);
		else if (treeSetPref.equals("1")) treeBitmap = 
			decodeSampledBitmap(service.getResources(), R.drawable.tree_2);
		else if (treeSetPref.equals("2")) treeBitmap = 
			decodeSampledBitmap(service.getResources(), R.drawable.tree_3);
		else if (treeSetPref.equals("3")) treeBitmap = 
			decodeSampledBitmap(service.getResources(), R.drawable.tree_4);
		else if (treeSetPref.equals("4")) treeBitmap = 
			decodeSampledBitmap(service.getResources(), R.drawable.tree_5);
		else if (treeSetPref.equals("5")) treeBitmap = 
			decodeSampledBitmap(service.getResources(), R.drawable.tree_6);
	}
	
	private void drawTree(Canvas c) {
		c.drawBitmap(treeBitmap, 
			new Rect(0,0,treeBitmap.getWidth(),treeBitmap.getHeight()),
			new Rect(0,0,c.getWidth(), c.getHeight()),
			null);
	}
	
	void drawFrame() {
		// frameCount wraps after 1000. Every fifth frame adds one leaf of random kind 0 to 2 until
		// there are 20, so a cleared list refills in 100 frames.
		frameCount++;
		if (frameCount > 1000) frameCount = 0;
		
		if (leavesEnabled) {
			if ((frameCount % 5) == 0 && leaves.size() < 20) {
				leaves.add(new LeafParticle(new Random().nextInt(3)));
			}
		}
		       
		final SurfaceHolder holder = getSurfaceHolder();
		Canvas c = null;
		try {
			c = holder.lockCanvas();
			SunsetClock.height = c.getHeight();
			// Layers are painted back to front, so leaves pass behind the tree and dust lies over
			// the bird.
			if (c != null && visible) {
				drawBackground(c);
				drawLeaves(c);
				drawTree(c);
				drawBird(c);
				drawDust(c);
			}
		}catch (Exception e) { e.printStackTrace(); }
		finally {
			try {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
					// The next frame is posted only after a successful unlock; 20 ms limits
					// drawing to about 50 frames per second. Pending frames are removed first, so
					// the frames that onSurfaceCreated and onVisibilityChanged post join one chain.
					handler.removeMessages(0);
					handler.sendEmptyMessageDelayed(0, frameDelay);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
}
