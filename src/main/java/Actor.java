/*
 * Keeps one level object's position, boxes and animation, and holds statics shared by the whole
 * level, such as the fight target and the watcher alert timer. The record constructor copies its
 * record and sets the health, size and depth of its kind; beginLoad clears the level-wide statics.
 * Movement and hits change only x, y and hp. refresh turns the position into bounds and hitBox,
 * which the hero's touch and strike tests read, so refresh must follow any move. hit, called from
 * the hero's strike, takes hp one at a time under a six-frame pause that preUpdate runs out, and
 * removes a beaten enemy.
 */
import javax.microedition.lcdui.Image;

/**
 * An object of a level, made from a record of its object list: kind, id, x, y, then the values
 * its kind reads. Positions are world pixels at the object's feet; velocities carry 8 fractional
 * bits.
 *
 * Kinds with a behaviour: 11 an enemy (hp, then how far it walks left and right of its start,
 * then 1 for a watcher, which sees the hero in front of it), 74 something to pick up, 5 a
 * checkpoint. Any other kind stands where it is placed. The loader reuses one record array, so
 * in a level with a watcher every guard record after it carries that eighth value.
 */
class Actor
{
	static final int ENEMY = 11;
	static final int PICKUP = 74;
	static final int CHECKPOINT = 5;
	/** The checkpoint's state once the hero has reached it. */
	static final int REACHED = 16;
	/** How far ahead a watcher sees, and the frames in its sight (two seconds) that alert it. */
	static final int SIGHT = 240;
	static final int ALERT_FRAMES = 32;

	/** The actor the hero fights. */
	static Actor target;
	static Actor lastAttacker;
	static Actor focusEnemy;
	static Actor[] skillEffects = new Actor[3];
	static Image skillIcon;
	static String skillLabel;
	/** Enemy health for a full health bar, by hpTableIndex. */
	static int[] maxHpTable = {3, 4, 5};
	static int[] altMaxHpTable = {3, 4, 5};
	static int screenFlashTimer;
	static boolean whiteScreen;
	static int alertTimer;
	static int bossActive;
	static boolean showEnergy;
	static boolean slowMotion;
	static int slowMotionFactor;
	static boolean cameraHeld;
	static boolean freeVertical;
	static int arenaCount;
	static boolean spawnPending;
	static int spawnCount;
	static boolean changed;
	static int actorStamp;
	static int actorTotal;
	static boolean actorsLocked;
	static int noticePhase;
	static int noticeShowPhase = 1;
	static int noticeHidePhase = 2;
	static int noticeOffset;
	static boolean slotFlag;
	static boolean[] slotFlags = new boolean[3];

	int x;
	int y;
	int id;
	int type;
	/** The animation being played. */
	int state;
	int frame;
	Sprite sprite;
	int depth;
	int sortKey;
	/** 16 update while inactive, 32 frozen, 64 held, 0x80 hidden, 256 never updated. */
	int flags;
	boolean[] readyFlags = new boolean[8];
	int phase;
	int group;
	int groupTag;
	int mapLayer = -1;
	int saveIndex = -98;
	int hp;
	int lifeUnits;
	int hitPoints;
	int energy;
	int maxEnergy;
	/** Saved with the object: its behaviour step and that step's timer. */
	int behaviourStep;
	int stepTimer;
	int finished;
	int levelIndex;
	boolean currentState;
	int mapHeight;
	boolean hintState;
	short[] params;
	int[] bounds = new int[4];
	int[] hitBox = new int[4];
	int[] attackBox = new int[4];
	int velocityX;
	int velocityY;
	boolean onGround;
	/** Set while the actor faces left: its frames are drawn mirrored. */
	boolean facingRight;
	int[] speeds = {0, 3};
	int areaId;
	int mode;
	int[] status = new int[1];
	int anchorX;
	int anchorY;
	Portal linkedPortal;
	int scriptIndex = -1;
	Actor companion;
	Actor attachment;
	Actor effect;
	Actor partner;
	Actor heldObject;
	boolean[] skillFlags = new boolean[10];
	int[] skillState;
	int[] skillSlots;
	int[] iconIds;
	int width = 30;
	int height = 60;

	Actor()
	{
	}

	/**
	 * The copy in params outlives the caller's array; update reads params[2], params[5] and
	 * params[6] later as the walk origin and its limits.
	 */
	Actor(short[] record)
	{
		params = new short[record.length];
		System.arraycopy(record, 0, params, 0, record.length);
		type = record[0];
		id = record[1];
		x = record[2];
		y = record[3];
		// A negative kindSprites entry leaves sprite null, and such an actor is neither animated
		// nor drawn.
		if (type < GameScreen.kindSprites.length && GameScreen.kindSprites[type] >= 0)
		{
			sprite = GameScreen.getSprite(GameScreen.kindSprites[type]);
		}
		// An enemy needs a record of at least eight values, since record[7] is read; it starts in
		// behaviourStep 3, the patrol walk in update.
		if (type == ENEMY)
		{
			hp = record[4];
			status[0] = record[7];
			behaviourStep = 3;
			state = 1;
			width = 40;
			height = 70;
			depth = 200;
		}
		else if (type == PICKUP)
		{
			// the HUD of a type-3 level shows how many of them the level holds
			GameScreen.highScoreCount++;
			width = 20;
			height = 20;
			depth = 100;
		}
		refresh();
	}

	/**
	 * Boxes are left, top, right, bottom with the far edges excluded: [0,0,10,10] and [10,0,20,10]
	 * only touch, 10 < 10 fails, so they do not intersect.
	 */
	static boolean intersects(int[] a, int[] b)
	{
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/**
	 * Clears what one level leaves in the statics: the pickup count that the constructor counts
	 * up, the watcher shown on the HUD, the alert timer and the fight references.
	 */
	static void beginLoad()
	{
		GameScreen.highScoreCount = 0;
		GameScreen.hudActor = null;
		alertTimer = 0;
		target = null;
		focusEnemy = null;
		lastAttacker = null;
	}

	static void endLoad()
	{
		changed = true;
	}

	static void clearActors()
	{
		beginLoad();
		screenFlashTimer = 0;
	}

	static void prepareLevel(int step)
	{
		spawnPending = false;
	}

	static void spawnQueued()
	{
		spawnPending = false;
	}

	/** True while no actor moves. */
	static boolean allIdle()
	{
		for (int i = 0; i < GameScreen.actorCount; i++)
		{
			Actor actor = GameScreen.actors[i];
			// Null slots are skipped; any nonzero velocity on either axis, even a fractional one,
			// counts as moving.
			if (actor != null && (actor.velocityX != 0 || actor.velocityY != 0))
			{
				return false;
			}
		}
		return true;
	}

	/** No object of a level answers a tap of its own. */
	static boolean hitTest(int screenX, int screenY)
	{
		return false;
	}

	static boolean showsHealthBar(Actor actor)
	{
		return actor.hp > 0;
	}

	void register()
	{
		GameScreen.addObject(this);
	}

	void remove()
	{
		GameScreen.removeObject(this);
	}

	void release()
	{
		sprite = null;
		companion = null;
		attachment = null;
		effect = null;
		partner = null;
	}

	void setAnimation(int anim)
	{
		if (state != anim)
		{
			state = anim;
			frame = 0;
		}
	}

	void activate()
	{
		flags &= ~32;
	}

	/** A restored object's boxes follow its restored values. */
	void applyState()
	{
		refresh();
	}

	/** A watcher's sight: 0 the hero is out of it, 1 in it, 2 in it for ALERT_FRAMES frames. */
	int checkAlert()
	{
		Hero hero = GameScreen.hero;
		int ahead = facingRight ? x - hero.x : hero.x - x;
		if (ahead < 0 || ahead > SIGHT || Math.abs(hero.y - y) >= 30)
		{
			alertTimer = 0;
			return 0;
		}
		return ++alertTimer >= ALERT_FRAMES ? 2 : 1;
	}

	boolean hasOverlay()
	{
		return false;
	}

	void drawOverlay()
	{
	}

	boolean hasPendingAction()
	{
		return false;
	}

	void runPendingAction()
	{
	}

	boolean hasQueuedStep()
	{
		return false;
	}

	void runQueuedStep()
	{
	}

	boolean hasScript()
	{
		return scriptIndex >= 0;
	}

	boolean inSkillMode()
	{
		return false;
	}

	boolean isDying()
	{
		return type == ENEMY && hp <= 0;
	}

	void hold()
	{
		frame = 0;
	}

	void pause()
	{
	}

	void resume()
	{
	}

	/** Near enough to the view to be drawn. */
	boolean isActive()
	{
		// The view is the 640x360 screen widened by 100 pixels on each side: with cameraX 1000 a
		// box is active if it reaches past x 900 and starts before x 1740.
		return bounds[2] > GameScreen.cameraX - 100 && bounds[0] < GameScreen.cameraX + 740
				&& bounds[3] > GameScreen.cameraY - 100 && bounds[1] < GameScreen.cameraY + 460;
	}

	/** Runs before update, also for an actor that is not updated: a hit enemy's pause ends. */
	void preUpdate()
	{
		if (type == ENEMY && stepTimer > 0)
		{
			// hit sets this to 6, so for six frames an enemy ignores further hits, stops walking
			// and does not hurt the hero.
			stepTimer--;
		}
	}

	void update()
	{
		if (type == ENEMY)
		{
			if (status[0] == 1)
			{
				// a watcher in play watches
				GameScreen.hudActor = this;
			}
			// behaviourStep 3 walks between the two limits of the record; stepTimer is the pause after a hit
			if (behaviourStep == 3 && stepTimer == 0)
			{
				// facingRight means facing left, so the step is negative then; speeds[1] is 3
				// pixels a frame. Example: start x 300, params[5] 50, params[6] 80; a step that
				// would leave 250..380 is undone and the enemy turns.
				int step = facingRight ? -speeds[1] : speeds[1];
				x += step;
				if (x < params[2] - params[5] || x > params[2] + params[6])
				{
					x -= step;
					facingRight = !facingRight;
				}
			}
			refresh();
		}
	}

	/** Moves a reached checkpoint's hero to it; every actor's boxes follow its position. */
	void refresh()
	{
		// A reached checkpoint pulls the hero onto itself at every refresh, not only when it is
		// reached.
		if (type == CHECKPOINT && (state & REACHED) != 0 && GameScreen.hero != null)
		{
			GameScreen.hero.x = x;
			GameScreen.hero.y = y;
			GameScreen.hero.refresh();
		}
		// Boxes hang from the feet: x 300, y 500, width 40, height 70 give bounds 280, 430, 320,
		// 500.
		bounds[0] = x - (width >> 1);
		bounds[1] = y - height;
		bounds[2] = x + (width >> 1);
		bounds[3] = y;
		System.arraycopy(bounds, 0, hitBox, 0, 4);
	}

	void animate()
	{
		// The length of the current animation comes from the sprite bank; past its end the frame
		// wraps to 0.
		if (sprite != null && ++frame >= sprite.frameCount(state))
		{
			frame = 0;
		}
	}

	void draw()
	{
		if (sprite != null)
		{
			// Transform 1 mirrors the frame while facingRight is set; subtracting the camera turns
			// the world position into a screen position.
			sprite.drawFrame(GameCanvas.mainGraphics, state, frame, x - GameScreen.cameraX, y - GameScreen.cameraY,
					facingRight ? 1 : 0, 0, 0);
		}
	}

	/** Takes one hit from the hero's action. */
	void hit()
	{
		// A hit during the six-frame pause after the last one is ignored.
		if (type == ENEMY && stepTimer == 0)
		{
			hp--;
			stepTimer = 6;
			// The last enemy struck becomes the fight target, even when this hit beats it.
			target = this;
			if (hp <= 0)
			{
				if (status[0] == 1)
				{
					// struck down, a watcher stops watching
					status[0] = 0;
					alertTimer = 0;
				}
				// The beaten enemy is counted before it leaves the actor list.
				GameScreen.incrementCounter(3);
				remove();
			}
		}
	}
}
