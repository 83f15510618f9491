import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the game screen's shared static state and draws one 640x360 frame per renderFrame call.
 */
final class GameScreen extends GameCanvas implements Runnable {
	public static int mode;
	private static Sprite titleFont;
	static Sprite statusSprite;
	public static Sprite[] sprites;
	private static Graphics screenGraphics;
	public static Actor hero;
	public static Actor focusTarget;
	static int keyC;
	static int focusIndex;
	private static int menuY;
	public static Actor markedActor;
	public static Actor overlayActor;
	public static int cameraX;       // camera X
	public static int cameraY;       // camera Y
	public static boolean sceneFlag;
	public static int levelIndex;
	private static boolean optionA;
	private static boolean optionB;
	public static boolean musicEnabled;
	private static boolean backgroundDrawn;
	public static boolean fadingIn;
	public static boolean fadingOut;
	private static boolean flashActive;
	private static int flashColor;
	public static int hpTableIndex;
	public static boolean bannerShown;
	public static int bannerTimer;
	/**
	 * The current letterbox bar height in px, moved toward bannerTimer or toward 180.
	 */
	private static int bannerDuration;
	public static Actor bossSprite;
	public static Image logoImage;
	private static int[] palette;
	public static Hero hero2;
	public static Actor bossActor2;
	public static Actor[] actors;
	public static int actorCount;
	public static Actor[] actorQueue;
	public static int queueCount;
	static final int[] levelTypes;
	public static int mapWidth;
	public static int mapHeight;
	private static byte[] collisionData;
	public static int cursorX;
	public static int cursorY;
	private static short[] keyCodes;
	/**
	 * Alpha used by the fade curtain. The fades clamp it to the range 0..255.
	 */
	public static int fadeAlpha;
	private static int fadeSpeed;
	public static int bannerTimer2;
	/**
	 * Counts down 10 per pulse frame while the alert border shows; it wraps to 80.
	 */
	private static int pulseTimer;

	/** Render the entire game - map, sprite actors, dialogs, menus... */
	private static void renderFrame(boolean paused) {
		try {
			// In states 12, 13 and 31, only a call with paused set draws anything.
			if (!paused && (GameCanvas.state == 12 || GameCanvas.state == 13 || GameCanvas.state == 31)) {
				return;
			}

			// The background is set up only on the first frame with music enabled; backgroundDrawn
			// then blocks repeats.
			if (musicEnabled && !backgroundDrawn) {
				backgroundDrawn = true;
				GameCanvas.initViewport(0, 0, 640, 360);
				GameCanvas.prepareBackground(0, 100, 1);
				GameCanvas.clipGraphics(screenGraphics, -1, -1, 1, 1);
				GameCanvas.applyBackground(0, false);
			}

			if (levelTypes[levelIndex] == 3) {
				int x = 23;
				// Level type 3 scrolls this layer in proportion to the cursor's share of the map
				// past the first 23 columns and 13 rows. For example, cursorX 43, mapWidth 63 and
				// cameraX 400 give 400 * 20 / 40 = 200. A cursorX below 23 gives 0.
				x = cursorX < x ? 0 : cursorX - x;
				int w = mapWidth;
				updateMapView(cameraX * x / (w - 23), cameraY * (cursorY - 13) / (mapHeight - 13));
			} else {
				updateMapView(cameraX, cameraY);
			}

			if (levelTypes[levelIndex] == 4) {
				if (levelTypes[levelIndex] == 3) {
					drawMap(screenGraphics, cameraX, cameraY, 640, 360);
					drawTiles(screenGraphics, cameraX, cameraY, 640, 360);
				}
			} else if (levelTypes[levelIndex] == 3) {
				if (cameraY > 0) {
					drawTiles(screenGraphics, cameraX, cameraY, 640, 360);
				}
			} else {
				drawMap(screenGraphics, cameraX, cameraY, 640, 360);
			}

			if (musicEnabled) {
				GameCanvas.clipGraphics(screenGraphics, 0, 0, 640, 360);
				GameCanvas.drawBackground(screenGraphics);
			}

			if (optionB) {
				// Show all map obstacles/collisions

				final int iMx = cameraX;
				final int iMy = cameraY;
				int mx1 = iMx;
				int mx2;
				// The collision grid uses 30 px cells. For example, cameraX 45 covers columns 1 to
				// (45 + 639) / 30 = 22, and the first column starts at 30 - 45 = -15 on screen.
				int mx = mx1 / 30;
				int my1 = iMy;
				int my = my1 / 30;
				int smx = ((mx1 = (mx1 + 640) - 1) / 30);
				int smy = ((my1 = (my1 + 360) - 1) / 30);
				setClipRegion(0, 0, 640, 360);
				mx1 = mx * 30 - iMx;

				for (int ux = mx; ux <= smx; ux++) {
					mx2 = my * 30 - iMy;

					for (int uy = my; uy <= smy; uy++) {
						if (ux + uy * mapWidth <= collisionData.length) {
							byte val;
							if ((val = collisionData[ux + uy * mapWidth]) != 0) {
								screenGraphics.setColor(palette[val]);
								drawRectOutline(screenGraphics, mx1, mx2, 29, 29);
							}

							mx2 += 30;
						}
					}

					mx1 += 30;
				}
			}

			if (Actor.screenFlashTimer > 0) {
				// The flash is white when timer % 4 is 0-2 and red when it is 3. It counts down
				// one step per frame.
				if (Actor.screenFlashTimer % 4 <= 2) {
					screenGraphics.setColor(-1);
				} else {
					screenGraphics.setColor(-65536);
				}

				setClipRegion(0, 0, 640, 360);
				GameCanvas.fillRect(screenGraphics, 0, 0, 640, 360);
				Actor.screenFlashTimer--;
			} else if (Actor.whiteScreen) {
				setClipRegion(0, 0, 640, 360);
				screenGraphics.setColor(-1);
				GameCanvas.fillRect(screenGraphics, 0, 0, 640, 360);
			}

			boolean frozen = paused;
			setClipRegion(0, 0, 640, 360);
			// The draw queue is rebuilt every frame from the actor list, plus hero2 and
			// attachments.
			queueCount = 0;

			for (int i = 0; i < actorCount; i++) {
				// Flag 0x80 hides an actor here, except for types 10 and 51.
				if (actors[i] != null && ((actors[i].flags & 0x80) == 0 || actors[i].type == 10
						|| actors[i].type == 51)) {
					Actor actor;
					// This id/state pair is queued even when the actor is not active.
					if ((actor = actors[i]).id == 205 && actor.state == 34) {
						insertActorSorted(actor);
					} else if (actor.isActive()) {
						// In level type 3, only actors with mapLayer -1 are queued here.
						if (levelTypes[levelIndex] != 3 || actors[i].mapLayer == -1) {
							if (
									(actor.type == 14 && actor.state == 38) == true) {
								// The depth is set before insertion so the queue position uses it.
								actor.depth = 301;
							}

							insertActorSorted(actor);
							if (actor.attachment != null && (actor.attachment.flags & 0x80) == 0) {
								insertActorSorted(actor.attachment);
								actor.attachment.refresh();
							}
						}
					} else if ((actor.flags & 0x10) != 0) {
						if (actor.type == 15) {
							if (actor.state == 9 || actor.state == 10) {
								insertActorSorted(actor);
							}
						} else if (actor.type == 9) {
							if (actor.state == 5) {
								insertActorSorted(actor);
							}
						} else if (actor.type == 14) {
							if (actor.state == 74) {
								insertActorSorted(actor);
							}
						} else if (actor.type == 66) {
							insertActorSorted(actor);
						}
					}
				}
			}

			if ((hero2.flags & 0x80) == 0) {
				insertActorSorted(hero2);
				if (hero2.attachment != null && (hero2.attachment.flags & 0x80) == 0) {
					insertActorSorted(hero2.attachment);
					hero2.attachment.refresh();
				}
			}
			// Render all actors

			for (int i = 0; i < queueCount; i++) {
				Actor actor2;
				// The companion is drawn before its owner, so the owner covers it. Types 76 and 29
				// are the exception: their companion is drawn after the owner, below.
				if ((actor2 = actorQueue[i]).companion != null && actor2.type != 76 && actor2.type != 29) {
					actor2.companion.draw();
				}

				if (actor2.type == 21 && actor2.state == 1 && actor2.companion != null) {
					if (hero == null || mode != 9) {
						actor2.companion.flags &= ~0x40;
					}
					actor2.companion.refresh();
				}

				actor2.draw();
				if (actor2.companion != null && (actor2.type == 76 || actor2.type == 29)) {
					actor2.companion.draw();
					actor2.companion.refresh();
				}

				if (actor2.hasOverlay()) {
					actor2.drawOverlay();
				}

				// The focus target is drawn right after the type 0 actor, in state 8 or in state
				// 21 with mode 8.
				if (actor2.type == 0 && focusTarget != null && (focusTarget.flags & 0x80) == 0 && (GameCanvas.state == 8 || (GameCanvas.state == 21 && mode == 8))) {
					focusTarget.draw();
					focusTarget.refresh();
				}

				// Nothing animates while paused. Types 11 and 17 also stop animating once hp
				// reaches 0.
				if (!frozen && (actor2.type != 11 && actor2.type != 17 || actor2.hp > 0)) {
					actor2.animate();
				}

				if (actor2.effect != null && (actor2.effect.flags & 0x80) == 0 && actor2.effect.isActive()) {
					actor2.effect.draw();
				}

				// When the hero is in skill mode with skillFlags[2], only flag 0x200 actors and
				// type 0 get bars and markers. Flags 0x20 and 0x80 always suppress them.
				if ((hero == null || !hero.inSkillMode() || !hero.skillFlags[2] || (actor2.flags & 0x200) != 0 || actor2.type == 0) && actor2 != null && (actor2.flags & 0x20) == 0 && (actor2.flags & 0x80) == 0) {
					// Render health bar

					if (actor2.lifeUnits > 0) {
						if (actor2.type != 73 && actor2.type != 11) {
							screenGraphics.setColor(16777215);
							drawRectOutline(screenGraphics, actor2.x - cameraX, actor2.y - cameraY - 70, 42, 5);
							screenGraphics.setColor(16711680);
							int r = actor2.lifeUnits;
							// Each life unit is 2 px, so 20 units fill the 40 px interior of the
							// 42 px outline. For example, 10 units give 20 px.
							GameCanvas.fillRect(screenGraphics, actor2.x - cameraX + 1, actor2.y - cameraY - 70 + 1, 40 * r /
									20, 4);
						}
					} else if ((actor2.type == 11 && !(actor2.state == 24 || actor2.state == 21 || actor2.state == 0 || actor2.state == 139 || actor2.state == 133 || actor2.state == 134 || actor2.state == 145 || actor2.state == 135 || actor2.state == 106 || actor2.state == 107) && Actor.showsHealthBar(actor2) || actor2.type == 73 && Actor.showsHealthBar(actor2) || (actor2.type == 17 && Actor.showsHealthBar(actor2)) && (actor2.state != 69))) {
						screenGraphics.setColor(16777215);
						drawRectOutline(screenGraphics, actor2.x - 20 - cameraX, actor2.y - cameraY - 95, 41, 5);
						int w =
								Actor.maxHpTable[hpTableIndex];
						if (
								actor2.type == 17) {
							w = Actor.altMaxHpTable[hpTableIndex];
						}

						// Above half of the table maximum the bar is green. At or below half it
						// alternates red and white every frame.
						if (actor2.hp > w >> 1) {
							screenGraphics.setColor(65280);
						} else {
							screenGraphics.setColor(GameCanvas.frameCount % 2 == 0 ? 16711680 : 16777215);
						}

						// These actors get a half-width bar: with hp equal to the maximum it fills
						// 20 px instead of 40.
						if (actor2.params[0] == 2 || actor2.params[0] == 1 || actor2.type == 73) {
							GameCanvas.fillRect(screenGraphics, actor2.x - 20 - cameraX + 1, actor2.y - cameraY + 1 - 95, 20 * actor2.hp / w, 4);
						} else {
							GameCanvas.fillRect(screenGraphics, actor2.x - 20 - cameraX + 1, actor2.y - cameraY + 1 - 95, 40 * actor2.hp / w, 4);
						}
					} else {
						if (actor2.type == 10 && actor2.state == 32) {
							// Lines from both end points, drawn to the hero while it is attached

							int f = actor2.bounds[1] + actor2.bounds[3] >> 1;
							if (hero2.target == actor2) {
								int x2 = hero2.x;
								int y2 = hero2.y;
								screenGraphics.setColor(-3584205);
								GameCanvas.drawLine(screenGraphics, actor2.bounds[0] - cameraX, f -
										cameraY, x2 - cameraX, y2 - cameraY);
								GameCanvas.drawLine(screenGraphics, actor2.bounds[2] - cameraX, f - cameraY, x2 -
										cameraX, y2 - cameraY);
								screenGraphics.setColor(-3584205);
								GameCanvas.drawLine(screenGraphics, actor2.bounds[0] - cameraX, f -
										cameraY + 1, x2 - cameraX, y2 - cameraY + 1);
								GameCanvas.drawLine(screenGraphics, actor2.bounds[2] - cameraX, f - cameraY + 1, x2 -
										cameraX, y2 - cameraY + 1);
							} else {
								screenGraphics.setColor(-3584205);
								GameCanvas.drawLine(screenGraphics, actor2.bounds[0] -
										cameraX, f - cameraY, actor2.bounds[2] - cameraX, f - cameraY);
								screenGraphics.setColor(-3584205);
								GameCanvas.drawLine(screenGraphics, actor2.bounds[0] -
										cameraX, f - cameraY + 1, actor2.bounds[2] - cameraX, f - cameraY + 1);
							}
						} else {
							if (actor2.type == 0) {
								if (hero != null && hero.inSkillMode() && hero.skillFlags[9]) {
									if (Actor.skillIcon != null && Actor.skillLabel != null) {
										hero2.drawSkillOverlay(Actor.skillIcon, Actor.skillLabel);

									} else if (hero.skillFlags != null && hero.iconIds != null) {
										Hero.drawWeaponIcons(hero.iconIds[0], hero.iconIds[1], hero.iconIds[2], hero.iconIds[3], hero.iconIds[4]);
									}

								} else if ((actor2.state >= 272 && actor2.state <= 277) || actor2.state == 293 || actor2.state == 298) {
									hero2.drawAim();
								}
							}
						}
					}
				}

				if (optionA && actor2.bounds != null && actor2.hitBox != null) {
					int[] bounds = actor2.bounds;
					int[] hitBox = actor2.hitBox;
					int[] attackBox = actor2.attackBox;
					if (bounds[0] != 0 || bounds[1] != 0 || bounds[2] != 0 || bounds[3] != 0) {
						screenGraphics.setColor(16777215);
						drawRectOutline(screenGraphics, bounds[0] - cameraX, bounds[1] - cameraY, bounds[2] -
								bounds[0], bounds[3] - bounds[1]);
					}

					screenGraphics.setColor(0);
					if (levelTypes[levelIndex] == 3 && actor2.type == 25) {
						GameCanvas.fillRect(screenGraphics, bounds[0] -
								cameraX, bounds[1] - cameraY, 30, 20);
						screenGraphics.setColor(16711680);
						screenGraphics.drawString(new StringBuffer().append(actor2.x).append("").toString(), bounds[0] -
								cameraX + 2, bounds[1] - cameraY, 0);
						screenGraphics.drawString(new StringBuffer().append(actor2.y).append("").toString(), bounds[0] -
								cameraX + 2, bounds[1] - cameraY + 10, 0);
					} else {
						GameCanvas.fillRect(screenGraphics, bounds[0] -
								cameraX, bounds[1] - cameraY, 20, 12);
						screenGraphics.setColor(-1);
						screenGraphics.drawString(new StringBuffer().append("").append(actor2.id).toString(), bounds[0] -
								cameraX + 2, bounds[1] - cameraY, 0);
						screenGraphics.setColor(-65536);
						if (actor2.hasScript
								() && actor2.scriptIndex >= 0 && actor2.scriptIndex < keyCodes.length) {
							screenGraphics.drawString(new StringBuffer().append("").append(keyCodes[actor2.scriptIndex]).toString(), bounds[0] -
									cameraX + 20, bounds[1] - cameraY, 0);
							screenGraphics.drawString(new StringBuffer().append("").append(actor2.x).toString(), bounds[0] - cameraX + 2, bounds[1] - cameraY + 10, 0);
							screenGraphics.drawString(new StringBuffer().append("").append(actor2.y).toString(), bounds[0] - cameraX + 2, bounds[1] - cameraY + 20, 0);
						}
					}

					if (actor2.companion != null) {
						bounds = actor2.companion.bounds;
						screenGraphics.setColor(16777215);
						drawRectOutline(screenGraphics, bounds[0] - cameraX, bounds[1] - cameraY, bounds[2] -
								bounds[0], bounds[3] - bounds[1]);
					}

					if (hitBox[0] != 0 || hitBox[1] != 0 || hitBox[2] != 0 || hitBox[3] != 0) {
						screenGraphics.setColor(16711680);
						drawRectOutline(screenGraphics, hitBox[0] - cameraX, hitBox[1] - cameraY, hitBox[2] -
								hitBox[0], hitBox[3] - hitBox[1]);
					}

					if (!(attackBox[0] == 0 && attackBox[1] == 0 && attackBox[2] == 0 && attackBox[3] == 0)) {
						screenGraphics.setColor(65280);
						drawRectOutline(screenGraphics, attackBox[0] -
								cameraX, attackBox[1] - cameraY, attackBox[2] - attackBox[0], attackBox[3] - attackBox[1]);
					}

					if (actor2.type == 11 && actor2.params != null) {
						screenGraphics.setColor(16711935);
						// params[9] to params[12] are read as left, top, right and bottom.
						drawRectOutline(screenGraphics, actor2.params[9] -
								cameraX, actor2.params[11] - cameraY, actor2.params[10] - actor2.params[9], actor2.params[12] - actor2.params[11]);
					}

					if ((actor2.type == 54 || actor2.type == 30) && actor2.linkedPortal != null && actor2.isActive()) {
						// Lines to each linked portal, the current one in red

						for (int i1 = 0; i1 < 4; i1++) {
							Portal portal;
							// params[1] to params[4] name up to four portals. The one equal to
							// linkedPortal is red, the others green.
							if ((portal = Portal.find(actor2.params[i1 + 1])) == actor2.linkedPortal) {
								screenGraphics.setColor(16711680);
							} else {
								screenGraphics.setColor(65280);
							}

							if (portal != null) {
								int x1 = actor2.anchorX - cameraX;
								int y1 = actor2.anchorY;
								int x2 = portal.x - cameraX;
								int y2;
								GameCanvas.drawLine(screenGraphics, x1, y1, x2, y2 = portal.y);
								screenGraphics.drawArc(x2 - 5, y2 - 5, 10, 10, 0, 360);
							}
						}
					}

					if (actor2.type == 0 && actor2.target != null) {
						int x1 = actor2.x - cameraX;
						int y1 = actor2.y - cameraY;
						int x2 = actor2.target.x - cameraX;
						int y2 = actor2.target.y - cameraY;
						screenGraphics.setColor(65280);
						GameCanvas.drawLine(screenGraphics, x1, y1, x2, y2);
					}

					if (actor2.type == 0 && Hero.lockedTarget != null) {
						int x1 = actor2.x - cameraX;
						int y1 = actor2.y - cameraY;
						int x2 = Hero.lockedTarget.x - cameraX;
						int y2 = Hero.lockedTarget.y - cameraY;
						screenGraphics.setColor(255);
						GameCanvas.drawLine(screenGraphics, x1, y1, x2, y2);
					}

					if (actor2.type == 0 && markedActor != null) {
						int x1 = actor2.x - cameraX;
						int y1 = actor2.y - cameraY;
						int x2 = markedActor.x - cameraX;
						int y2 = markedActor.y - cameraY;
						screenGraphics.setColor(16711935);
						GameCanvas.drawLine(screenGraphics, x1, y1, x2, y2);
					}
				}
			}

			if (overlayActor != null) {
				overlayActor.draw();
			}
			//-----------------------------------------------------

			// Screen flash
			if (bannerTimer2 > 0 && flashActive) {
				GameCanvas.clipGraphics(screenGraphics, 0, 0, 640, 360);
				GameCanvas.drawFlash(screenGraphics, flashColor);
			}
			//-----------------------------------------------------

			// Draw Skill Animation effect when Hero is using skill
			//-----------------------------------------------------

			if (hero != null && hero.inSkillMode()) {
				if (hero.skillState != null && (hero.skillState[1] == 0
						|| hero.skillState[1] == 1 || hero.skillState[1] == 2 || hero.skillSlots != null)) {
					if (hero.skillState[1] != 0 && hero.skillState[1] != 1 && hero.skillState[1] != 2) {
						if (hero.skillSlots != null) {
							for (int i = 0; i < hero.skillSlots[0]; i++) {
								if (Actor.skillEffects[i] != null) {
									if (hero.skillSlots[0] == 3) {
										// The effects sit in a row centred at x 320, spaced 50
										// apart. Three slots give 270, 320, 370, and two slots
										// give 270 and 370.
										Actor.skillEffects[i].x = 320 + 50 * (i - 1);
										Actor.skillEffects[i].y = 240;
									} else if (hero.skillSlots[0] == 2) {
										Actor.skillEffects[i].x = 320 + 50 * (i == 1 ? 1 : -1);
										Actor.skillEffects[i].y = 240;
									} else {
										Actor.skillEffects[i].x = 320;
										Actor.skillEffects[i].y = 240;
									}

									Actor.skillEffects[i].render(GameCanvas.renderTarget);
									Actor.skillEffects[i].advance();
								}
							}
						}
					} else {
						// For skillState[1] values 0-2, only effect 0 is shown, at the centre.
						Actor.skillEffects[0].x = 320;
						Actor.skillEffects[0].y = 240;
						Actor.skillEffects[0].render(GameCanvas.renderTarget);
						Actor.skillEffects[0].advance();
					}
				}

				if (hero.skillFlags[8] && hero.skillState[3] > 0) {
					titleFont.setStyle(3);
					hero.skillState[3]--;
					if (hero.skillState[3] <= 0) {
						hero.skillState[3] = 0;
					}

					if (hero.skillState[3] > 15) {
						// skillState[3] is decremented before drawing and clamped at 0. Above 15
						// the text scales as 100 + 80 * (s - 15) / 5, so s = 20 gives 180 and s =
						// 16 gives 116. At 15 or below it is drawn at normal size.
						titleFont.drawScaledText(screenGraphics, getText(0, 91), 320, 180, 3, 100 + 80 * (hero.skillState[3] - 15) / 5);
					} else {
						String text = getText(0, 91);
						int x = 320;
						int y = 180;
						titleFont.drawText(screenGraphics, text, x, y, 3, true);
					}
				}
			}

			if (
					hero != null && (!hero.skillFlags[6] || !hero.inSkillMode())
							|| hero == null) {
				// Player Health/Mana Panels
				//-----------------------------------------------------

				drawHud(paused);

				if (!Hero.isBusy() && bossSprite != null && bossSprite.params != null && bossSprite.state == 6 && bossSprite.params[1] > 0) {
					// Boss health bar
					int width = 180;
					// The fill width is 180 * (max - params[2]) / max, where max is params[1].
					// params[1] > 0 is checked above, so the division is defined. For example, 200
					// and 50 give 135. The clip rectangle shows only that much of frame 19 over
					// frame 18.
					int w = width * (bossSprite.params[1] - bossSprite.params[2]) /
							bossSprite.params[1];
					sprites[12].drawAnimFrame(screenGraphics, 18, 0, 220, 310, 0, 0, 0);
					GameCanvas.clipGraphics(screenGraphics, 180 + 62, 0, w, 360);
					sprites[12].drawAnimFrame(screenGraphics, 19, 0, 220, 310, 0, 0, 0);
					GameCanvas.clipGraphics(screenGraphics, 0, 0, 640, 360);
				}
			}

			if (logoImage != null) {
				GameCanvas.drawImage(GameCanvas.bufferGraphics, logoImage, 5, 60, 20);
			}

			// Control Buttons
			if (isHudVisible() && !paused &&
					GameCanvas.state != 14 && GameCanvas.state != 5
					&& (
					GameCanvas.state != 21 || mode != 9)
					&& (
					hero == null || hero.skillState == null || hero.skillState[1] >= 0
							|| (
							hero2.flags & 0x200) != 0))
			//-----------------------------------------------------

			{
				int index = 0;
				int touchIndex = -1;
				if (levelTypes[levelIndex] == 3) {
					menuY = 65;
				} else {
					menuY = 20;
				}

				// The touch test for the control pad starts 20 px above menuY. In level type 3,
				// menuY is 65 instead of 20.
				if (isInRect(keyC, focusIndex, menuY - 20, 132, 248, 248)) {
					touchIndex = pickIndex(keyC, focusIndex, menuY - 20 + 82,
							menuY - 20 + 82 + 83, 214, 297);
				}

				// Touch slot 4 keeps frame 0, so nothing is highlighted. Slots 0-3 map to frames
				// 1-4, and slots 5 and up keep their own number. For example, slot 3 gives frame 4
				// and slot 5 gives frame 5.
				if (touchIndex != -1 &&
						touchIndex != 4) {
					index = touchIndex + 1;
					if (touchIndex > 4) {
						--index;
					}
				}

				sprites[73].drawFrame(screenGraphics, index, menuY, 152, 0, 0, 0);
				if (levelTypes[levelIndex] != 3) {
					index = 9;
					// The pressed look is the frame after the idle one: 10 for 9, 12 for 11.
					if (inCircle(keyC, focusIndex, 430, 225, 125)) {
						index = 9 + 1;
					}

					sprites[73].drawFrame(screenGraphics, index, 430, 225, 0, 0, 0);
					index = 11;
					if (inCircle(keyC, focusIndex, 520, 125, 125)) {
						index = 11 + 1;
					}

					sprites[73].drawFrame(screenGraphics, index, 520, 125, 0, 0, 0);
				}
			}
			//-----------------------------------------------------

			if (
					!paused && hero != null && (hero.inSkillMode() ||
							mode == 9)
							&& hero.skillFlags[2]) {
				drawDialogButtons("", getText(0, 18));
			}
			//-----------------------------------------------------

			// Fade in
			if (fadingIn) {
				Graphics g = screenGraphics;
				if (fadeAlpha < 0) {
					fadeAlpha = 0;
				}

				// Alpha rises by fadeSpeed only while the result stays at or under 255. After that
				// the screen is filled black once and the fade ends. For example, with speed 50
				// the steps are 50, 100 … 250, then the black fill.
				if (fadeAlpha <= 255 - fadeSpeed) {
					fadeAlpha += fadeSpeed;
					drawCurtain();
				} else {
					g.setColor(0);
					GameCanvas.fillRect(g, 0, 0, 640, 360);
					fadingIn = false;
				}
			}

			// Fade-out
			if (fadingOut) {
				if (fadeAlpha > 255) {
					fadeAlpha = 255;
				}

				// The fade-out stops without drawing once alpha is below fadeSpeed.
				if (fadeAlpha >= fadeSpeed) {
					fadeAlpha -= fadeSpeed;
					drawCurtain();
				} else {
					fadingOut = false;
				}
			}

			// Pulsing red border
			if (Actor.alertTimer > 0 && GameCanvas.state == 8) {
				int f = 0xff0000;
				int a;
				// pulseTimer steps 80, 70 … 10 and then wraps to 80, so alpha runs from 204 down
				// to 25. It is shifted into the top byte of an ARGB colour.
				if ((pulseTimer -= 10) <= 0) {
					pulseTimer = 80;
				}

				final int pw = 5;

				a = 255 * pulseTimer / 100;
				a <<= 24;
				f |= a;

				GameCanvas.setAlphaColor(f);
				final int r = 360 - pw;
				// The top and bottom strips are inset by pw, so they do not overlap the side
				// strips at the corners.
				GameCanvas.fillAlphaRect(screenGraphics, pw, 0, 640 - (pw << 1), pw);
				GameCanvas.fillAlphaRect(screenGraphics, pw, r, 640 - (pw << 1), pw);
				GameCanvas.fillAlphaRect(screenGraphics, 0, 0, pw, 360);
				GameCanvas.fillAlphaRect(screenGraphics, 640 - pw, 0, pw, 360);
			}
			//-----------------------------------------------------

			if (GameCanvas.state != 14) {
				// While bannerShown is set, the letterbox bars grow 20 px per frame up to 180.
				// Otherwise they move toward bannerTimer in steps of 20 and snap once within 20.
				// For example, going from 0 to 50 gives 20, 40, 50.
				if (bannerShown) {
					if (bannerDuration < 180) {
						bannerDuration += 20;
					}
				} else if (bannerTimer != bannerDuration) {
					final int dh = 20;
					int d = bannerTimer - bannerDuration;
					if (d > -dh && d < dh) {
						bannerDuration = bannerTimer;
					} else {
						bannerDuration += d > 0 ? dh : -dh;
					}
				}

				// Draw Cinema View
				GameCanvas.clipGraphics(screenGraphics, 0, 0, 640, 360);
				if (bannerDuration > 0) {
					screenGraphics.setColor(0);
					GameCanvas.fillRect(screenGraphics, 0, 0, 640, bannerDuration);
					GameCanvas.fillRect(screenGraphics, 0, 360 - bannerDuration, 640, bannerDuration);
				}
			}
			//-----------------------------------------------------

			if (Actor.noticePhase > 0) {
				short[] a3 = null;
				if (Actor.noticePhase == Actor.noticeShowPhase) {
					if ((Actor.noticeOffset = Actor.noticeOffset) >= 0) {
						Actor.noticePhase = Actor.noticeHidePhase;
					}

				} else if (Actor.noticePhase == Actor.noticeHidePhase && (Actor.noticeOffset = Actor.noticeOffset) <= 20) {
					Actor.noticePhase = 0;
					// Returning here also skips the bottom boss bar for this frame.
					return;
				}

				statusSprite.setStyle(0);
				a3 = loadShortData(statusSprite, null, 512);
				statusSprite.drawGlyphs(screenGraphics, null, a3, 320, 50, 0, 4, 17, -1);
			}
			//-----------------------------------------------------

			// Boss health bar at the bottom of the screen
			Graphics g = screenGraphics;
			if (bossActor2 != null && (bossActor2.flags & 0x20) == 0 && Actor.bossActive > 0) {
				g.setColor(16777215);
				drawRectOutline(g, 15, 346, 575, 10);
				// 800 hp fills the full 575 px, so hp 400 gives 287 px. At 300 hp or less the bar
				// is yellow on two frames out of three.
				int w = 575 * bossActor2.hp / 800;
				if (bossActor2.hp <= 300 && GameCanvas.frameCount % 3 != 0) {
					g.setColor(16763904);
				} else {
					g.setColor(16711680);
				}

				GameCanvas.fillRect(g, 16, 347, w - 1, 9);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
