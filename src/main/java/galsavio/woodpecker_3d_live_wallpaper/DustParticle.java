/*
 * A wood chip flung out by a peck. Each draw also moves it one step and marks it dead once it is
 * too old or off the canvas, so its owner can drop it; all chips share one Random and one Paint.
 */
package galsavio.woodpecker_3d_live_wallpaper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

class DustParticle {
	// Frames that a chip lives at the most.
	private static final int LIFETIME = 25;
	private static final Random random = new Random();
	private static final Paint paint = new Paint();
	static { paint.setColor(Color.rgb(222, 184, 135)); }
	boolean alive = true;
	private float x, y, speedX, speedY;
	private final int canvasWidth, canvasHeight;
	private int age = 0;

	DustParticle(int birdX, int birdY, int birdWidth, int birdHeight, int canvasWidth, int canvasHeight) {
		// The chip starts where the beak meets the trunk and flies off either way, downward.
		x = birdX + birdWidth;
		y = birdY + birdHeight / 2f;
		speedX = random.nextFloat() * 6f - 3f;
		speedY = 1f + random.nextFloat() * 3f;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
	}

	void draw(Canvas c) {
		c.drawRect(x - 1, y - 1, x + 2, y + 2, paint);
		x += speedX;
		y += speedY;
		// Age is counted after the chip is drawn, so a chip is drawn at most LIFETIME + 1 = 26
		// times. There is no top-edge check because speedY is always at least 1.
		if (++age > LIFETIME || x < 0 || x > canvasWidth || y > canvasHeight) alive = false;
	}
}
