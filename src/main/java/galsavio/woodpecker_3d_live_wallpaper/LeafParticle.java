/*
 * A falling leaf sprite that wraps to a random spot above the screen once it passes the bottom.
 * While active it chases a touch point instead, and turns inactive on reaching it. It reads the
 * context, screen size and speed setting from SunsetClock's statics, so those must be set before
 * the first leaf is built.
 */
package galsavio.woodpecker_3d_live_wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.Random;

class LeafParticle {
	private static final int[] IMAGES = {R.drawable.leaf_1, R.drawable.leaf_2, R.drawable.leaf_3};
	// Pixels a frame that a leaf following the touch moves toward it.
	private static final float FOLLOW_STEP = 10f;
	private static final Random random = new Random();
	private final Bitmap bitmap;
	private final float speed;
	private float x, y;
	private boolean active = false;

	LeafParticle(int kind) {
		bitmap = BitmapFactory.decodeResource(SunsetClock.appContext.getResources(), IMAGES[kind]);
		// maxLeafSpeed is 2, 4 or 6 (slow, normal, fast); each leaf falls at between half and all of it.
		speed = SunsetClock.maxLeafSpeed * (0.5f + random.nextFloat() / 2f);
		toTop();
	}

	private void toTop() {
		x = random.nextFloat() * SunsetClock.width;
		y = -bitmap.getHeight();
	}

	void fall(Boolean wind) {
		y += speed;
		if (wind) x += speed / 2f;
		if (y > SunsetClock.height) toTop();
	}

	void move(float touchX, float touchY) {
		float dx = touchX - (x + bitmap.getWidth() / 2f);
		float dy = touchY - (y + bitmap.getHeight() / 2f);
		float distance = (float)Math.hypot(dx, dy);
		// Inside one step the centre snaps exactly onto the target and cannot overshoot. For
		// example, a point 30 right and 40 down is 50 away and takes five steps, the last one
		// clearing active.
		if (distance <= FOLLOW_STEP) {
			x += dx;
			y += dy;
			active = false;
		} else {
			x += dx / distance * FOLLOW_STEP;
			y += dy / distance * FOLLOW_STEP;
		}
	}

	void draw(Canvas c) {
		c.drawBitmap(bitmap, x, y, null);
	}

	float getX() { return x; }
	float getY() { return y; }
	Bitmap getBitmap() { return bitmap; }
	boolean isActive() { return active; }
	void setActive(boolean active) { this.active = active; }
}
