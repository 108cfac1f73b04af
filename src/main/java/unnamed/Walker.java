/*
 * Enemy sprite that moves in one of two ways set by mode. Mode 1 bounces inside the level bounds
 * and reverses off solid tiles. Modes 2 and 4 fall with growing gravity until they land, then walk
 * back and forth. All collision queries go to the shared Transition, and update always calls the
 * inherited advance first, even when the sprite is inactive.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class Walker extends Sprite {

	private int timer = 0;

	public boolean falling = true;
	public int bounceSpeed;
	public int vx;
	public int vy;
	private Random random;

	public int maxX;
	public int maxY;

	public Transition level;
	
	public int walkDirection = 1;
	public  int gravity;
	public boolean active = true;
	public int mode = 0;
	public int baseSpeed;
	public int maxSpeed;

	public Walker(Image image, int frameWidth, int frameHeight,
			int x, int y, Transition t) {
		super(image, frameWidth, frameHeight, x, y,t.screenWidth,t.screenHeight);
		level = t;
		random = new Random();
		// Right and bottom limits keep the sprite centre half a frame inside the level; e.g.
		// mapWidth 20 and frameWidth 16 give 160 - 8 = 152.
		maxX = t.mapWidth*8 - frameWidth/2;
		maxY = t.mapHeight*8  - frameHeight/2 ;
		vx = 5;
		vy = 5;
		bounceSpeed =10;
	}

	/** Mode 1 bounces around the level, modes 2 and 4 patrol along the floor. */
	public void update() {
		advance();
		if (!active)
			return;
		if (mode == 1) {
			bounce();
		}
		else
		if (mode == 2 || mode == 4) {
			patrol();
		}
	}

	public void patrol() {
		if (falling) {
			if (level.isSolidAt(tileX, tileY + 1) == 0) {
				// gravity starts at 0 and grows by one each update until it reaches 40, so the
				// fall speeds up to a fixed top speed.
				move(0, gravity);
				if (gravity != 40)
					gravity = gravity + 1;
			} else {
				falling = false;
				// Snaps the landing position down to a multiple of 8; e.g. tileY 45 gives 46 / 8 =
				// 5, then 40.
				tileY = ((tileY + 1) / 8) * 8;
				// The fine position is kept at eight times tileY.
				fineY = (tileY << 3);
			}
		} else {
			if (walkDirection == 1) {
				mirrored = 0;
				move(8, 0);
				// Turns around at a ledge where nothing is blocked below, at a solid tile 6 units
				// ahead, or past x 118. The left branch uses the mirrored checks and the limit 10.
				if (level.isBlockedAt(tileX, tileY + 2) == 0
						|| level.isSolidAt(tileX + 6, tileY - 1) != 0
						|| tileX > 118) {
					walkDirection = 0;
				}
			} else {
				move(-8, 0);
				mirrored = 1;
				if (level.isBlockedAt(tileX, tileY + 2) == 0
						|| level.isSolidAt(tileX - 6, tileY - 1) != 0
						|| tileX < 10) {
					walkDirection = 1;
				}
			}
		}
	}

	public void bounce() {
		// Limit checks only set the sign; the magnitude is always bounceSpeed.
		if (tileX > maxX) {
			vx = - bounceSpeed;
		}
		if (tileX < 5) {
			vx = bounceSpeed;
		}
		if (tileY > maxY) {
			vy = -bounceSpeed;
		}
		if (tileY < 5) {
			vy = bounceSpeed;
		}

		// Vertical and horizontal moves are tested and undone separately, so a hit on one axis
		// leaves the other axis's motion intact. tileY and fineY are both restored to stay in
		// step.
		int oldY = tileY;
		int oldFineY = fineY;
		move(0, vy);
		// Probes the centre and four points 6 to each side at the feet and 20 above. A nonzero
		// total reverses vy.
		if (level.isSolidAt(tileX, tileY)
				+ (level.isSolidAt(tileX - 6, tileY - 20)
						+ level.isSolidAt(tileX + 6, tileY - 20)
						+ level.isSolidAt(tileX - 6, tileY) + level.isSolidAt(
						tileX + 6, tileY)) != 0) {
			vy = -vy;
			tileY = oldY;
			fineY = oldFineY;

		}

		int oldX = tileX;
		int oldFineX = fineX;
		move(vx, 0);
		// The horizontal probe uses points 6 units in each direction around the centre.
		if (level.isSolidAt(tileX, tileY)
				+ (level.isSolidAt(tileX - 6, tileY - 6)
						+ level.isSolidAt(tileX + 6, tileY - 6)
						+ level.isSolidAt(tileX - 6, tileY + 6) + level
						.isSolidAt(tileX + 6, tileY + 6)) != 0) {
			vx = -vx;
			tileX = oldX;
			fineX = oldFineX;
		}
	}
}
