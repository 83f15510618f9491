/*
 * Runs the player each frame: applies the last frame's velocity one pixel at a time against the
 * tile collision layer, reads the pad into new velocities, runs the strike and hurt timers, then
 * refreshes its boxes and checks what it touches. Health lives in the static stats pair that
 * setHealth and setMaxHealth write; hurt moves to game state 12 when it runs out, and reaching the
 * level's end moves to state 15. Touching a checkpoint writes the retry values into
 * GameScreen.saveData.
 */
import javax.microedition.lcdui.Image;

/**
 * The player (object kind 0 or 25). In a side level it walks, jumps and falls on the collision
 * layer; in a type-3 level, seen from above while the view scrolls up, it moves in eight
 * directions and is carried along by the scroll. The centre of the pad acts: it strikes in front.
 */
final class Hero extends Actor
{
	static final int IDLE = 0;
	static final int WALK = 1;
	static final int JUMP = 2;
	static final int ACT = 3;
	static final int HURT = 4;
	private static final int WALK_SPEED = 8;
	private static final int TOP_SPEED = 12;
	private static final int JUMP_SPEED = 24;
	private static final int GRAVITY = 3;
	private static final int DAMAGE = 5;

	/** Maximum and current health. */
	static int[] stats = new int[2];
	static Hero instance;
	static Actor partner;
	static Actor mount;
	static Actor carrier;
	static Actor lockedTarget;
	static boolean climbing;
	static boolean cameraFixed;
	static boolean heroLoaded;
	static int cameraX;
	static int cameraY;
	static int selectedItem;
	static Image heroImageA;
	static Image heroImageB;
	static Image heroImageC;
	static Image heroImageD;
	static Image heroImageE;
	static Image heroImageF;

	int lives;
	boolean shieldOn;
	int fxFrame;
	int fxX;
	int fxY;
	int targetX = -1;
	int targetY = -1;
	private int actTimer;
	private int hurtTimer;

	Hero(short[] record)
	{
		// The super constructor already placed the boxes; they are computed again with the hero's
		// own size and depth.
		super(record);
		instance = this;
		width = 30;
		height = 60;
		depth = 300;
		refresh();
	}

	static void setHealth(byte health)
	{
		stats[1] = health;
	}

	static void setMaxHealth(byte health)
	{
		stats[0] = health;
	}

	static boolean isBusy()
	{
		return false;
	}

	static boolean isBusyAction(int action)
	{
		return action == ACT || action == HURT;
	}

	/** There are no weapons to show. */
	static void drawWeaponIcons(int a, int b, int c, int d, int e)
	{
	}

	/** There is no aiming or skill display. */
	void drawAim()
	{
	}

	void drawSkillOverlay(Image icon, String label)
	{
	}

	boolean canAct()
	{
		return hurtTimer == 0;
	}

	boolean isInactive()
	{
		return (flags & 256) != 0;
	}

	void refresh(boolean boxesOnly)
	{
		refresh();
	}

	void resetMotion()
	{
		velocityX = 0;
		velocityY = 0;
	}

	void update()
	{
		boolean topDown = GameScreen.levelTypes[GameScreen.levelIndex] == 3;
		// the velocity of the last frame moves first: the view's scroll may have changed it
		move(velocityX >> 8, true);
		move(velocityY >> 8, false);
		int dx = GameScreen.isHeld(4112) ? -1 : GameScreen.isHeld(8256) ? 1 : 0;
		if (dx != 0)
		{
			// Moving left sets facingRight, which is the flag Actor.draw mirrors on.
			facingRight = dx < 0;
		}
		if (topDown)
		{
			int dy = GameScreen.isHeld(16388) ? -1 : GameScreen.isHeld(33024) ? 1 : 0;
			// A diagonal moves 12 pixels on each axis, so it covers more ground than a straight
			// move.
			velocityX = dx * TOP_SPEED << 8;
			velocityY = dy * TOP_SPEED << 8;
		}
		else
		{
			velocityX = dx * WALK_SPEED << 8;
			if (onGround && GameScreen.isPressed(16388))
			{
				// A jump starts only on the ground; gravity is added in the same frame, so the
				// hero rises 21, 18, 15, 12, 9, 6 and 3 pixels, 84 in all, before falling.
				velocityY = -JUMP_SPEED << 8;
			}
			// While standing, gravity pushes 3 pixels down each frame; move is blocked at once,
			// which sets onGround again and zeroes velocityY. Falls are capped at 28 pixels a
			// frame.
			velocityY = Math.min(velocityY + (GRAVITY << 8), 28 << 8);
		}
		if (hurtTimer > 0)
		{
			hurtTimer--;
		}
		if (actTimer > 0)
		{
			actTimer--;
		}
		else if (GameScreen.isPressed(32))
		{
			act();
		}
		// HURT stays shown until the hurt timer drops below 8, and ACT while actTimer runs.
		if (actTimer == 0 && hurtTimer < 8)
		{
			setAnimation(!onGround && !topDown ? JUMP : dx != 0 ? WALK : IDLE);
		}
		refresh();
		touch();
		// Once 80 pixels below the 360-pixel screen (440 from the view's top) the hero loses all
		// its health, as soon as no hurt pause is running.
		if (topDown && y - GameScreen.cameraY > 440)
		{
			// left behind by the scroll
			hurt(stats[1]);
		}
		else if (topDown ? GameScreen.cameraY <= 0 : x >= GameScreen.worldWidth - 45)
		{
			GameScreen.changeState(15);
		}
	}

	/** Moves along one axis a pixel at a time until a solid cell of the collision layer stops it. */
	private void move(int distance, boolean horizontal)
	{
		int step = distance < 0 ? -1 : 1;
		// Any vertical movement clears onGround; only a blocked step downward sets it again.
		if (!horizontal && distance != 0)
		{
			onGround = false;
		}
		for (int i = 0; i != distance; i += step)
		{
			int nx = horizontal ? x + step : x;
			int ny = horizontal ? y : y + step;
			if (solid(nx - (width >> 1), ny - height, nx + (width >> 1), ny))
			{
				if (horizontal)
				{
					velocityX = 0;
				}
				else
				{
					onGround = step > 0;
					velocityY = 0;
				}
				return;
			}
			x = nx;
			y = ny;
		}
	}

	private static boolean solid(int left, int top, int right, int bottom)
	{
		// Tiles are 30 pixels square; right - 1 and bottom - 1 keep a box that ends on a tile edge
		// out of the next tile, and the top is clamped at 0.
		for (int col = left / 30; col <= (right - 1) / 30; col++)
		{
			for (int row = Math.max(top, 0) / 30; row <= (bottom - 1) / 30; row++)
			{
				if (GameScreen.getTile(col, row) != 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Strikes the area in front: every enemy in it takes a hit. */
	private void act()
	{
		actTimer = 4;
		setAnimation(ACT);
		// The box is 70 pixels wide on the facing side and as tall as the hero: facing left at x
		// 200 it spans 130 to 200.
		attackBox[0] = facingRight ? x - 70 : x;
		attackBox[1] = y - height;
		attackBox[2] = attackBox[0] + 70;
		attackBox[3] = y;
		for (int i = 0; i < GameScreen.actorCount; i++)
		{
			Actor actor = GameScreen.actors[i];
			// Every actor in the box is hit; Actor.hit acts only on enemies out of their pause.
			if (actor != null && intersects(attackBox, actor.hitBox))
			{
				actor.hit();
			}
		}
		GameScreen.playSound(11, 1);
	}

	/** What the hero walks into: something to pick up, a checkpoint, an enemy. */
	private void touch()
	{
		for (int i = 0; i < GameScreen.actorCount; i++)
		{
			Actor actor = GameScreen.actors[i];
			if (actor == null || !intersects(hitBox, actor.hitBox))
			{
				continue;
			}
			if (actor.type == PICKUP)
			{
				// Only in a type-3 level does a pickup also count into collected[4].
				if (GameScreen.levelTypes[GameScreen.levelIndex] == 3)
				{
					GameScreen.collected[4]++;
				}
				GameScreen.addCoins(PICKUP, 1);
				GameScreen.playSound(12, 1);
				actor.remove();
			}
			else if (actor.type == CHECKPOINT && (actor.state & REACHED) == 0)
			{
				reach(actor);
			}
			else if (actor.type == ENEMY && actor.stepTimer == 0)
			{
				hurt(DAMAGE);
			}
		}
	}

	private void hurt(int damage)
	{
		// Ignored during the 16-frame hurt pause and once health is gone; health may go below 0
		// here.
		if (hurtTimer > 0 || stats[1] <= 0)
		{
			return;
		}
		stats[1] -= damage;
		hurtTimer = 16;
		setAnimation(HURT);
		GameScreen.incrementCounter(1);
		GameScreen.playSound(14, 1);
		if (stats[1] <= 0)
		{
			GameScreen.changeState(12);
		}
	}

	/** Marks the checkpoint and writes what a retry from it restores (save bytes 16 to 52). */
	private void reach(Actor checkpoint)
	{
		// The REACHED bit stops this checkpoint being reached twice and makes its refresh pull the
		// hero onto it.
		checkpoint.state |= REACHED;
		GameScreen.checkpointId = checkpoint.id;
		byte[] save = GameScreen.saveData;
		GameScreen.writeShort(save, 16, (short) checkpoint.id);
		GameScreen.writeShort(save, 18, (short) finished);
		GameScreen.writeInt(save, 20, lives);
		GameScreen.writeShort(save, 24, (short) (shieldOn ? 1 : 0));
		GameScreen.writeShort(save, 26, (short) GameScreen.cameraX);
		GameScreen.writeShort(save, 28, (short) GameScreen.cameraY);
		GameScreen.writeShort(save, 30, (short) GameScreen.maxHealth);
		GameScreen.writeShort(save, 32, (short) GameScreen.maxEnergy);
		GameScreen.writeShort(save, 34, (short) GameScreen.elapsedTicks);
		GameScreen.writeShort(save, 36, (short) GameScreen.playerMode);
		GameScreen.writeShort(save, 38, (short) GameScreen.collected[0]);
		GameScreen.writeShort(save, 40, (short) GameScreen.collected[3]);
		GameScreen.writeShort(save, 42, (short) (GameScreen.collected[2] >> 4));
		GameScreen.writeShort(save, 44, (short) GameScreen.collected[4]);
		GameScreen.writeShort(save, 52, (short) GameScreen.startIndex);
		save[70] = (byte) (GameScreen.poolFull ? 1 : 0);
		for (int i = 0; i < slotFlags.length; i++)
		{
			save[78 + i] = (byte) (slotFlags[i] ? 1 : 0);
		}
		save[81] = (byte) (slotFlag ? 1 : 0);
		GameScreen.playSound(15, 1);
	}

	void draw()
	{
		if (sprite != null)
		{
			// The palette follows GameScreen.cursorIndex, read at every draw.
			sprite.setPalette(GameScreen.cursorIndex);
			super.draw();
		}
	}
}
