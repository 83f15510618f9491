import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameCanvas implements Runnable {
	public static int subState;
	public static int auxState;
	public static int auxCounter;
	static TextFont font;
	public static TextFont[] fonts;
	public static Actor leadActor;
	private static boolean stateJustEntered;
	private static int[] achievements;
	private static Graphics bufferGraphics;
	public static Actor bossActor;
	public static Actor escortActor;
	static int stateArg;
	private static int stateTimer;
	private static int previousState;
	private static boolean skipStateInit;
	public static int cameraX;
	public static int cameraY;
	private static int targetCameraX;
	private static int targetCameraY;
	private static int cameraSpeedX;
	private static int cameraSpeedY;
	private static int cameraDriftX;
	private static int cameraDriftY;
	public static int playerScreenY;
	public static int cameraMinX;
	public static int cameraMaxX;
	public static int cameraMinY;
	public static int cameraMaxY;
	private static int cachedMinX;
	private static int cachedMaxX;
	public static int initialScrollSpeed;
	public static int pendingCameraLag;
	public static int cameraLag;
	public static int scrollVelocity;
	private static int lastTrackedAreaId;
	public static boolean cameraLocked;
	public static boolean snapCameraX;
	public static int[] viewRect;
	public static int resetCameraMask;
	public static Actor cameraTarget;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	private static int cameraLead;
	private static int trackedX;
	public static Actor cameraBoundsActor;
	public static boolean arenaMode;
	private static int shakeAmount;
	private static boolean shakePositive;
	private static int savedDifficulty;
	private static String[] helpLines;
	private static int helpTitleHeight;
	private static int[] helpPageCounts;
	private static int helpTotalPages;
	public static int currentLevel;
	public static int scrollStep;
	public static boolean overlayActive;
	public static boolean keyUpHeld;
	public static boolean keyDownHeld;
	public static int[] progress;
	public static int difficulty;
	private static boolean longDelay;
	public static boolean bannerPending;
	public static Actor dialogActor;
	public static int musicMode;
	private static int scrollTileRow;
	public static int scrollRow;
	private static int scrollPrevRow;
	private static int scrollOffsetY;
	private static int scrollCounter;
	public static Hero hero;
	private static int[] levelMusic;
	static final int[] levelTypes;
	public static int mapColumns;
	public static int worldWidth;
	public static int worldHeight;
	private static byte[] tileMap;
	public static int viewHeight;
	public static int selectedItem;
	private static int stateBeforeChange;
	private static int messageDuration;
	private static int messageKind;
	public static int continueCount;
	private static int textHeight;
	private static int textTop;
	private static int scrollPosition;
	static byte[] saveData;
	private static String wrappedText;
	private static int stateCountdown;
	private static int stateTicks;
	private static int selectedSlot;
	private static int menuIndex;
	private static int[] unlockLevels;

	private static void playLevelCue()
	{
		if (musicMode == 1)
		{
			playSound(9, 1);
		}
		else if (levelMusic[currentLevel] != -1)
		{
			playSound(levelMusic[currentLevel], 1);
		}
	}

	public static void changeState(int newState)
	{
		// a state may redirect to another one; repeat until it settles
		while (true) {
			scrollPosition = 0;
			stateBeforeChange = GameCanvas.state;
			helpTotalPages = 0;
			stateJustEntered = true;
			stateTimer = 0;
			stateCountdown = -1;
			stateTicks = 0;
			if (newState == 27)
				stopAllSounds();
			if (newState == 9) {
				menuIndex = 0;
				unload();
				prepareLevel();
				stopSound(0);
				startLevel();
				break;
			}
			if (newState != 12 && newState != 13) {
				if (newState == 15) {
					GameCanvas.frameCounter = 0;
					textHeight = 0;
					textTop = 55;
					// States 10 and 22 are reached from here by redirect, so returning from them
					// keeps this music playing.
					if (stateBeforeChange != 10 && stateBeforeChange != 22) {
						stopSound(0);
						playSound(6, 1);
					}
					if (achievements != null && achievements.length == 3) {
						for (int i_2 = 0; i_2 < 3; i_2++) {
							switch (i_2) {
							case 0:
								if (progress[0] >= 7 && achievements[i_2] == 0)
									achievements[i_2] = 1;
								break;
							case 1:
								if (difficulty == 2 && achievements[i_2] == 0)
									achievements[i_2] = 1;
								break;
							case 2:
								if (progress[0] > 1 && difficulty == 2 && currentLevel == 1 && progress[0] >= 28
										&& achievements[i_2] == 0)
									achievements[i_2] = 1;
								break;
							default:
								break;
							}
							GameCanvas.writeSaveByte(saveData, i_2 + 132, (byte) achievements[i_2]);
						}
					}
					boolean newAchievement = false;
					for (int j_1 = 0; j_1 < 3; j_1++) {
						if (achievements[j_1] == 1) {
							newAchievement = true;
							break;
						}
					}
					// Any achievement still marked 1 sends the change on to state 22 first. The
					// loop then runs again with the same stateBeforeChange, because
					// GameCanvas.state is assigned only after the loop.
					if (newAchievement) {
						newState = 22;
						continue;
					}
					boolean flag1 = false;
					for (int j_1 = 1; j_1 < unlockLevels.length; j_1++)
						if (currentLevel + 1 == unlockLevels[j_1]) {
							flag1 = true;
							break;
						}
					boolean flag2 = saveData[15] == 1;
					// Coming back from 10 skips this redirect, so 15 cannot bounce to 10 a second
					// time.
					if (flag1 && !flag2 && stateBeforeChange != 10) {
						newState = 10;
						continue;
					}
					break;
				}
				// Entering 8 or 21 from state 9 only plays the level cue.
				if (newState != 8 && newState != 21 || GameCanvas.state != 9) {
					// previousState is set at the end of every change, so a return to 8 from 17
					// goes back to 17.
					if (newState == 8 && previousState == 17) {
						newState = 17;
					} else if (newState == 29) {
						setSoftKeys(2);
					} else if (newState == 30) {
						setSoftKeys(5);
						menuIndex = 0;
					} else if (newState == 4) {
						savedDifficulty = difficulty;
					} else if (newState == 28) {
						setSoftKeys(3);
					} else if (newState == 6) {
						if (longDelay)
							stateCountdown = 360;
						else
							stateCountdown = 150;
					} else if (newState == 2) {
						menuIndex = 0;
						resetMenu();
						setSoftKeys(0);
						longDelay = false;
						switch (GameCanvas.state) {
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 18:
						case 19:
						case 20:
						case 22:
						case 28:
						case 29:
						case 30:
							break;
						default:
							stopSound(0);
							playSound(0, 1);
							break;
						}
					} else if (newState == 14) {
						if (GameCanvas.state == 8 || GameCanvas.state == 21)
							setPaused(true);
						setSoftKeys(1);
						keyDownHeld = false;
						keyUpHeld = false;
						if (!hasSavedGame())
							selectedSlot = -1;
						stopAllSounds();
					} else if (newState == 23) {
						messageKind = 19;
						setSoftKeys(3);
						messageDuration = 70;
						selectedItem = -1;
					} else if (newState == 5) {
						textHeight = 0;
						for (int i_2 = 0; i_2 < 6; i_2++) {
							switch (i_2) {
							case 0:
								helpLines[i_2] = getText(0, 128);
								break;
							case 1:
								helpLines[i_2] = getText(0, 129);
								break;
							case 2:
								helpLines[i_2] = getText(0, 47);
								break;
							case 3:
								{
									helpLines[i_2] = getText(0, 48);
									// The title height is measured before the title is padded with
									// blank lines.
									short[] titleLines = wrapLines(font, helpLines[i_2], 588);
									helpTitleHeight = font.lineSpacing(titleLines[0]);
									helpLines[i_2] = new StringBuffer().append("\n\n").append(helpLines[i_2]).append("\n\n\n")
											.append(getText(0, 98)).toString();
									break;
								}
							case 4:
								helpLines[i_2] = getText(0, 49);
								break;
							case 5:
								helpLines[i_2] = getText(0, 50);
								break;
							default:
								break;
							}
							short[] lines = wrapLines(font, helpLines[i_2], 588);
							short lineCount = lines[0];
							int height;
							if ((height = font.lineSpacing(lineCount)) > textHeight)
								textHeight = height;
							// ten lines per page
							helpTotalPages += (lineCount + 10 - 1) / 10;
							helpPageCounts[i_2] = (lineCount + 10 - 1) / 10;
						}
						// The page height is fixed at 13 lines, replacing the tallest page found
						// in the loop.
						textHeight = font.lineSpacing(13);
						textTop = 55 + textHeight;
					} else if (newState == 20) {
						wrappedText = font.wrap(getText(0, 27), 440);
					}
				} else {
					playLevelCue();
				}
			} else {
				setPaused(true);
				dialogActor = null;
				if (newState == 13 && continueCount >= 0) {
					newState = 31;
					continue;
				}
				messageKind = 25;
				setSoftKeys(3);
				messageDuration = 59;
				playSound(7, 1);
			}
			break;
		}
		overlayActive = false;
		if (newState == 21 && subState != 8 && subState != 9 || newState == 13 || newState == 12 || newState == 17
				|| newState == 16 || newState == 31)
			overlayActive = true;
		// skipStateInit suppresses initState for this one change only; it is cleared right after.
		if (newState == 21 && subState == 8)
			skipStateInit = true;
		GameCanvas.frameCounter = 0;
		previousState = GameCanvas.state;
		GameCanvas.state = newState;
		if (!skipStateInit)
			initState();
		skipStateInit = false;
	}

	private static void drawBuffered(int arg0, int arg1, int arg2, int arg3) {
		if (bufferGraphics == null)
			bufferGraphics = GameCanvas.graphics;
		GameCanvas.drawArea(bufferGraphics, arg0, arg1, arg2, arg3);
	}

	private static void initCamera() {
		cameraY = 0;
		cameraX = 0;
		targetCameraY = 0;
		targetCameraX = 0;
		cameraSpeedY = 0;
		cameraSpeedX = 0;
		playerScreenY = 0;
		cameraLocked = false;
		snapCameraX = false;
		if (levelTypes[currentLevel] == 3)
		{
			// vertically scrolling level
			scrollCounter = 0;
			scrollTileRow = -1;
			scrollStep = 0;
			scrollRow = -1;
			// scrollOffsetY works out to viewHeight, since scrollRow is -1.
			scrollPrevRow = -1 - 1;
			scrollOffsetY = viewHeight - 20 - 20 * scrollRow;
			playerScreenY = 350;
			// It is called before this function sets cameraX and cameraY, and its targets are then
			// overwritten.
			updateCameraBounds();
			cameraX = targetCameraX = hero.posX - 320;
			cameraY = targetCameraY = hero.posY - 350;
			pendingCameraLag = 0;
			cameraLag = -10;
			initialScrollSpeed = -10;
			scrollVelocity = cameraLag << 8;
			return;
		}
		scrollRow = -1;
		scrollStep = 0;
		cameraLag = 0;
		clearCameraBounds();
		// Passing the full reset mask makes the camera snap to the hero at once.
		updateCamera(resetCameraMask);
	}

	public static void updateCamera(int flags) {
		if (cameraBoundsActor == null)
			clearCameraBounds();
		if ((flags & resetCameraMask) != 0) {
			hero.resetMotion();
			cameraTarget = hero;
			Actor.lastAttacker = null;
			clearCameraBounds();
			cameraDriftY = 0;
			cameraDriftX = 0;
			cameraLead = 320;
		}
		// Returns before the world clamp, shake and viewRect refresh.
		if (arenaMode)
			return;
		if (!cameraLocked) {
			if (cameraTarget == hero) {
				if (hero.isInactive()) {
					return;
				}
				// shift the lead distance towards the direction of movement
				if (!Hero.isBusyAction(hero.action) && hero.action != 101 && hero.action != 92 && hero.action != 11) {
					if (cameraTarget.facingRight && cameraTarget.velocityX < 0) {
						if ((cameraLead += 30) >= 426)
							cameraLead = 426;
					} else if (!cameraTarget.facingRight && cameraTarget.velocityX > 0 && (cameraLead -= 30) <= 213) {
						cameraLead = 213;
					}
				}
				if (Hero.partner != null && (Hero.mount == null || Hero.mount.kind != 43)) {
					// The view is centred on the midpoint of both actors: hero 1000 and partner
					// 1200 give 1100 - 320 = 780.
					targetCameraX = hero.posX + (Hero.partner.posX - hero.posX >> 1) - 320;
				} else if (Actor.focusEnemy != null && Actor.focusEnemy.kind == 72) {
					targetCameraX = hero.posX + (Actor.focusEnemy.posX - hero.posX >> 1) - 320;
				} else if (Hero.carrier != null && Hero.carrier.kind == 43 || Hero.mount != null && Hero.mount.kind == 43) {
					if (Hero.carrier != null)
						targetCameraX = Hero.carrier.posX - 320;
					else if (Hero.mount != null)
						targetCameraX = Hero.mount.posX - 320;
				} else if (cameraTarget == hero && (cameraTarget.action == 60 || cameraTarget.action == 61
						|| cameraTarget.action == 62 || cameraTarget.action == 148 || cameraTarget.action == 149
						|| cameraTarget.action == 150 || cameraTarget.action == 210 || cameraTarget.action == 59
						|| cameraTarget.action == 65 || cameraTarget.action == 258 || cameraTarget.action == 259
						|| cameraTarget.action == 260 || cameraTarget.action == 261 || cameraTarget.action == 262
						|| cameraTarget.action == 263 || cameraTarget.action == 264 || cameraTarget.action == 265
						|| cameraTarget.action == 266 || Hero.climbing || Hero.mount != null && Hero.mount.kind == 51
						|| cameraTarget.action == 38 && cameraTarget.heldObject != null
								&& cameraTarget.heldObject.kind == 22)) {
					targetCameraX = cameraTarget.posX - 320;
				} else if (cameraTarget == hero && cameraTarget.action == 317) {
					if (cameraTarget.facingRight && cameraTarget.velocityX < 0)
						cameraLead = 480;
					else if (!cameraTarget.facingRight && cameraTarget.velocityX > 0)
						cameraLead = 160;
					targetCameraX = cameraTarget.posX - cameraLead;
				} else
					targetCameraX = cameraTarget.posX - cameraLead - 60;
				// While airborne, no branch below matches for the hero in other actions, so
				// targetCameraY keeps last frame's value and the view holds still vertically
				// during a jump.
				if ((!cameraTarget.onGround && (Hero.mount == null || Hero.mount.kind != 43) || cameraTarget.action == 203
						|| cameraTarget.action == 204 || cameraTarget.action == 62) && (flags & resetCameraMask) == 0) {
					if (cameraTarget == hero && (cameraTarget.action == 28 || cameraTarget.action == 29
							|| cameraTarget.action == 315 || cameraTarget.action == 318)) {
						targetCameraY = cameraTarget.posY + 90;
					} else if (cameraTarget == hero && (cameraTarget.action == 148 || cameraTarget.action == 149
							|| cameraTarget.action == 150 || cameraTarget.action == 210 || cameraTarget.action == 59
							|| cameraTarget.action == 65 || cameraTarget.action == 258 || cameraTarget.action == 259
							|| cameraTarget.action == 260 || cameraTarget.action == 261 || cameraTarget.action == 262
							|| cameraTarget.action == 263 || cameraTarget.action == 264 || cameraTarget.action == 265
							|| cameraTarget.action == 266 || Hero.climbing
							|| cameraTarget.action == 38 && cameraTarget.heldObject != null
									&& cameraTarget.heldObject.kind == 22)) {
						targetCameraY = cameraTarget.posY - 180;
					} else if (cameraTarget != hero) {
						targetCameraY = cameraTarget.posY - 180;
					}
				} else {
					targetCameraY = cameraTarget.posY - 225;
				}
				// keep the target's box inside a 60 pixel margin
				if (cameraTarget.bounds[1] < targetCameraY + 60) {
					targetCameraY = cameraTarget.bounds[1] - 60;
				} else if (cameraTarget.bounds[3] > targetCameraY + 360 - 60) {
					targetCameraY = cameraTarget.bounds[3] + 60 - 360;
				}
				if (cameraOffsetX != 0 || cameraOffsetY != 0) {
					if (cameraOffsetX != 0)
						targetCameraX = cameraTarget.posX - 320 + cameraOffsetX;
					if (cameraOffsetY != 0)
						targetCameraY = cameraTarget.posY - 180 + cameraOffsetY;
				}
			} else if (cameraTarget != null) {
				// For this carrier the horizontal speed is set directly instead of a target.
				// speeds[1] is compared shifted left by 8, so velocityX carries 8 fractional bits.
				if (cameraTarget.kind == 43 && (cameraTarget.action == 1 || cameraTarget.action == 4)) {
					if (cameraTarget.facingRight) {
						if (Actor.intersects(hero.hitBox, viewRect)) {
							// Between 320 and 480 px from the left edge at full speed, no branch
							// assigns, so cameraSpeedX keeps its previous value.
							if (cameraTarget.posX - cameraX >= 320 && (cameraTarget.posX - cameraX >= 480
									|| cameraTarget.velocityX != cameraTarget.speeds[1] << 8)) {
								if (cameraTarget.posX - cameraX >= 480 && cameraTarget.posX - cameraX < 560
										&& cameraTarget.velocityX == cameraTarget.speeds[1] << 8) {
									cameraSpeedX = cameraTarget.speeds[1];
								} else if (cameraTarget.posX - cameraX >= 560 && Math.abs(cameraTarget.velocityX)
										>= Math.abs(cameraTarget.speeds[1] << 8) * 50 / 100) {
									cameraSpeedX = cameraTarget.speeds[1] * 50 / 100;
								}
							} else {
								cameraSpeedX = cameraTarget.speeds[1] * 150 / 100;
							}
						} else if (cameraTarget.hitBox[2] > viewRect[2]) {
							cameraSpeedX = cameraTarget.speeds[1] * 50 / 100;
						} else
							cameraSpeedX = cameraTarget.speeds[1] * 150 / 100;
					} else if (Actor.intersects(hero.hitBox, viewRect)) {
						if (cameraTarget.posX - cameraX <= 320 && (cameraTarget.posX - cameraX <= 160
								|| cameraTarget.velocityX != cameraTarget.speeds[1] << 8)) {
							if (cameraTarget.posX - cameraX > 80 && cameraTarget.posX - cameraX <= 160
									&& cameraTarget.velocityX == cameraTarget.speeds[1] << 8) {
								cameraSpeedX = cameraTarget.speeds[1];
							} else if (cameraTarget.posX - cameraX <= 80
									&& cameraTarget.velocityX <= cameraTarget.speeds[1] << 8) {
								cameraSpeedX = cameraTarget.speeds[1] * 50 / 100;
							}
						} else {
							cameraSpeedX = cameraTarget.speeds[1] * 150 / 100;
						}
					} else if (cameraTarget.hitBox[0] < viewRect[0]) {
						cameraSpeedX = cameraTarget.speeds[1] * 50 / 100;
					} else
						cameraSpeedX = cameraTarget.speeds[1] * 150 / 100;
				} else {
					targetCameraX = cameraTarget.posX - 320;
				}
				targetCameraY = cameraTarget.posY - 180;
			}
			// The left and top edges are checked first, so a rectangle smaller than the view pins
			// it to those edges.
			if (cameraBoundsActor != null && cameraBoundsActor.bounds != null && cameraBoundsActor.mode == 1) {
				int i_4 = cameraBoundsActor.bounds[0];
				int i_5 = cameraBoundsActor.bounds[1];
				int i_6 = cameraBoundsActor.bounds[2];
				int j_2 = cameraBoundsActor.bounds[3];
				if (targetCameraX < i_4)
					targetCameraX = i_4;
				else if (targetCameraX + 640 > i_6)
					targetCameraX = i_6 - 640;
				if (targetCameraY < i_5) {
					targetCameraY = i_5;
				} else if (targetCameraY + 360 > j_2) {
					targetCameraY = j_2 - 360;
				}
			}
			// cameraLag is the horizontal step limit: 30 while the area stays the same, and one
			// higher, up to 60, on each frame the area differs from the last one tracked.
			if (lastTrackedAreaId != cameraTarget.areaId) {
				if (cameraLag < 60)
					cameraLag++;
			} else
				cameraLag = 30;
			lastTrackedAreaId = cameraTarget.areaId;
			// A bound of 0 means no bound; clearCameraBounds sets all four to 0. The maxima are
			// right and bottom edges, so the view size is subtracted.
			if (cameraMinX > 0 && targetCameraX < cameraMinX) {
				targetCameraX = cameraMinX;
			} else if (cameraMaxX > 0 && targetCameraX > cameraMaxX - 640) {
				targetCameraX = cameraMaxX - 640;
			}
			if (cameraMinY > 0 && targetCameraY < cameraMinY) {
				targetCameraY = cameraMinY;
			} else if (cameraMaxY > 0 && targetCameraY > cameraMaxY - 360) {
				targetCameraY = cameraMaxY - 360;
			}
			// Slow motion divides each step with integer division: a step of 7 with factor 3 moves
			// 2.
			int j_3 = 1;
			if (Actor.slowMotion && Actor.slowMotionFactor > 0)
				j_3 = Actor.slowMotionFactor;
			// A reset snaps to the target and clears the min/max limits only after they were
			// applied this frame.
			if ((flags & resetCameraMask) != 0) {
				cameraX = targetCameraX;
				cameraY = targetCameraY;
				cameraSpeedX = 0;
				cameraSpeedY = 0;
				cameraMaxY = 0;
				cameraMaxX = 0;
				cameraMinY = 0;
				cameraMinX = 0;
			} else if (cameraTarget.kind == 43 && (cameraTarget.action == 1 || cameraTarget.action == 4)) {
				cameraX += cameraSpeedX / j_3;
				cameraSpeedY = limitStep(targetCameraY - cameraY, 42);
				cameraY += cameraSpeedY / j_3;
			} else {
				cameraSpeedX = limitStep(targetCameraX - cameraX, cameraLag);
				cameraSpeedY = limitStep(targetCameraY - cameraY, 42);
				cameraX += cameraSpeedX / j_3;
				cameraY += cameraSpeedY / j_3;
			}
			// snapCameraX is one-shot and is cleared when used.
			if (snapCameraX
					|| Hero.carrier != null && Hero.carrier.kind == 43 && Hero.carrier.flags[3]
					|| Hero.mount != null && Hero.mount.kind == 43 && Hero.mount.flags != null && Hero.mount.flags[3]) {
				snapCameraX = false;
				cameraX = targetCameraX;
			}
		}

		if (Hero.cameraFixed) {
			cameraX = cameraTarget.posX - 320;
			cameraY = cameraTarget.posY - 180;
		}

		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > worldWidth - 640) {
			cameraX = worldWidth - 640;
		}
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > worldHeight - 360) {
			cameraY = worldHeight - 360;
		}

		// screen shake: alternate the vertical offset while it decays
		if (shakeAmount > 0) {
			int j_2 = shakeAmount;
			if ((shakeAmount & 0x1) != 0)
				j_2 = -j_2;
			cameraY += j_2;
			shakeAmount--;
		}
		// The banner resets only once the camera has stopped and every actor is idle.
		if (bannerPending && cameraSpeedX == 0 && cameraSpeedY == 0 && Actor.allIdle())
			resetBanner();

		// viewRect holds left, top, right and bottom of the 640x360 view.
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = cameraX + 640;
		viewRect[3] = cameraY + 360;
	}

	private static void updateCameraBounds() {
		if (bossActor != null && (bossActor.flags[0] || bossActor.isDying()) && cameraLocked
				|| GameCanvas.state == 21)
		{
			targetCameraX = cameraX;
			targetCameraY = cameraY;
			viewRect[0] = cameraX;
			viewRect[1] = cameraY;
			viewRect[2] = cameraX + 640;
			viewRect[3] = cameraY + 360;
			return;
		}

		cameraTarget = hero;
		if (pendingCameraLag != 0)
		{
			cameraLag = pendingCameraLag;
			pendingCameraLag = 0;
		}

		// Same 8 fractional bits as velocityY: -10 becomes -2560.
		scrollVelocity = cameraLag << 8;
		Actor target = cameraTarget;
		int min_x = target.bounds[0] / 30;
		int max_x = target.bounds[2] / 30;
		int row = target.posY / 30;
		int columns = worldWidth / 30;
		findLimits: {
			if (arenaMode) {
				// A value other than -1 means the arena limits were already found, so they are
				// kept; -1 marks "no wall found yet".
				if (cameraMinX != -1)
					break findLimits;
				cameraMinX = -1;
				cameraMaxX = -1;
				if (Actor.arenaCount > 0) {
					cameraMinX = cachedMinX;
					cameraMaxX = cachedMaxX;
					break findLimits;
				}
				// the arena lies between two wall tiles (22) on the target's row
				for (int j_2 = 0; j_2 < columns; j_2++) {
					if (tileMap[j_2 + row * mapColumns] == 22) {
						if (cameraMinX != -1) {
							// The arena span is the left edge of the first wall tile 22 on the row
							// to the right edge of the second, so cameraMaxX here is a right view
							// edge, not a maximum left edge. When the span is narrower than 640 it
							// is centred: walls giving 300 and 800 move cameraMinX to 230 and
							// cameraMaxX to 870.
							if ((cameraMaxX = (j_2 + 1) * 30) - 640 < cameraMinX)
								cameraMaxX = (cameraMinX -= cameraMinX - (cameraMaxX - 640) >> 1) + 640;
							cachedMinX = cameraMinX;
							cachedMaxX = cameraMaxX;
							break findLimits;
						}
						cameraMinX = j_2 * 30;
					}
				}
			}
			// widen outwards until a wall tile is met on each side
			int leftTile = 0;
			int rightTile = 0;
			while (min_x > 0 && leftTile != 22 || max_x < columns && rightTile != 22) {
				if (min_x > 0 && leftTile != 22) {
					min_x--;
					leftTile = tileAt(min_x, row);
				}
				if (max_x < columns && rightTile != 22) {
					max_x++;
					rightTile = tileAt(max_x, row);
				}
			}
			cameraMinX = min_x * 30;
			if ((cameraMaxX = (max_x + 1) * 30 - 640) < cameraMinX)
				cameraMaxX = cameraMinX -= cameraMinX - cameraMaxX >> 1;
			if (cameraMinX > cameraMaxX)
				cameraMinX = cameraMaxX;
			// trackedX changes only when the limits are recomputed, not when an earlier branch
			// leaves the block.
			trackedX = target.posX;
		}

		if (arenaMode) {
			// Arena limits hold a left edge and a right edge, so their midpoint minus 320 centres
			// the 640-wide view in the arena.
			targetCameraX = (cameraMinX + cameraMaxX >> 1) - 320;
		} else if (!Actor.cameraHeld)
		{
			if ((targetCameraX = trackedX - 320) < cameraMinX)
				targetCameraX = cameraMinX;
			else if (targetCameraX > cameraMaxX)
				targetCameraX = cameraMaxX;
		}

		// Moves the target by cameraLag on every call; with -10 the view rises 10 px per call.
		targetCameraY += cameraLag;
		playerScreenY = cameraTarget.posY - targetCameraY;
		if (!Actor.freeVertical)
		{
			// Keeps the target between 117 and 350 px from the top. At either limit its vertical
			// velocity is clamped to the scroll velocity, so the scroll carries it along.
			if (playerScreenY <= 117)
			{
				playerScreenY = 117;
				if (cameraTarget.velocityY < scrollVelocity)
					cameraTarget.velocityY = scrollVelocity;
			} else if (playerScreenY >= 350)
			{
				playerScreenY = 350;
				if (cameraTarget.velocityY > scrollVelocity)
					cameraTarget.velocityY = scrollVelocity;
			}
		}

		cameraX += limitStep(targetCameraX - cameraX, 20);
		cameraY += limitStep(targetCameraY - cameraY, 50);
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = cameraX + 640;
		viewRect[3] = cameraY + 360;
	}

	private static int limitStep(int distanceGot, int limit)
	{
		// Moves half the remaining distance, capped at limit. Division truncates toward zero, so 9
		// gives 4, -9 gives -4, and 1 gives 0: the camera can stop a pixel short.
		if ((distanceGot /= 2) > limit)
		{
			distanceGot = limit;
		} else if (distanceGot < -limit) {
			distanceGot = -limit;
		}
		return distanceGot;
	}

	public static void setCameraBounds(Actor boundsActor) {
		cameraBoundsActor = boundsActor;
	}

	public static void clearCameraBounds() {
		cameraBoundsActor = null;
		cameraMinX = 0;
		cameraMaxX = 0;
		cameraMinY = 0;
		cameraMaxY = 0;
	}

	static void startShake(int amount) {
		if (amount > 0) {
			shakeAmount = amount;
			shakePositive = true;
			return;
		}
		// Only the magnitude is stored; the sign goes to shakePositive. Zero stops any shake.
		shakeAmount = -amount;
		shakePositive = false;
	}
}
