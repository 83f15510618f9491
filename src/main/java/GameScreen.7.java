import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One section of the GameScreen class: tile drawing, object list management,
// object state save and restore, and stage-by-stage level loading.
final class GameScreen extends GameCanvas implements Runnable {
	public static int mode;

	private static Sprite bottomTiles;

	private static Sprite logoSprite;

	private static Sprite bottom2Tiles;

	public static Sprite sprites[];

	public static Sprite auxSprites[];

	private static Graphics screenGraphics;

	public static Actor dialogObject;

	public static int currentLevel;

	static int jumpY;

	static int keyC;

	public static int lives;

	public static int gridX;

	public static Actor activeObject;

	public static int levelIndex;

	private static int eventCount;

	private static boolean introSeen;

	public static byte maxHealth;

	private static byte armorMax;

	private static int defaultPower;

	public static int elapsedTicks;

	public static String currentMapName;

	private static Image backBuffer;

	private static int[][] mapRows;

	private static boolean mapDirty;

	private static int fadeA;

	private static int fadeB;

	private static int fadeC;

	private static int fadeD;

	public static Hero hero2;

	public static int maxObjects;

	public static Actor actors[];

	public static int actorCount;

	private static int freeSlots[];

	private static int freeSlotCount;

	public static byte objectStateData[];

	public static byte objectStates[];

	private static String resourcePaths[];

	static final int levelTypes[];

	public static final int animTable[];

	public static final int codeSlotA[];

	public static final int codeSlotB[];

	public static final int codeSlotC[];

	public static final int codeSlotD[];

	public static final int codeSlotE[];

	private static int defaultA[];

	private static int defaultB[];

	private static byte codeA[];

	private static byte codeB[];

	private static int slotUsage[];

	private static int slotFlags[];

	private static int slotOffsets[];

	private static int slotPositions[];

	private static byte bottomTileIds[];

	private static byte bottomTileFlags[];

	private static byte bottom2TileIds[];

	private static byte bottom2TileFlags[];

	private static byte dataF[];

	private static byte dataG[];

	private static int frameA;

	public static byte levelData[][][];

	private static short keyCodes[];

	public static int scriptOffsets[][];

	static byte saveData[];

	private static int animB;

	public static void drawTiles(Graphics g, int viewX, int viewY, int vw,
			int vh) {
		// Integer division truncates toward zero, so a negative viewY is moved down one tile first
		// to get the floor row. For example, viewY -10 gives row0 -1, and that row is drawn
		// starting at y -20. Indices from that row fall outside the map and are skipped.
		if (viewY < 0)
			viewY -= 30;
		int col0 = viewX / 30;
		int col1 = (viewX + vw - 1) / 30;
		int row0 = viewY / 30;
		int row1 = (viewY + vh - 1) / 30;
		int mapStartX = col0;
		int mapStartY = row0;
		int mapEndX = col1;
		int mapEndY = row1;
		GameCanvas.setClip(g, 0, 0, 640, 360);
		if (viewY < 0)
			viewY += 30;

		int drawX = col0 * 30 - viewX;
		for (int mapX = mapStartX; mapX <= mapEndX; mapX++) {
			int drawY = row0 * 30 - viewY;
			for (int mapY = mapStartY; mapY <= mapEndY; mapY++) {
				// frameA is used as the row width of the map.
				int tileCode = mapX + mapY * frameA;
				drawBottom2Tile(g, drawX, drawY, tileCode);
				drawY += 30;
			}
			drawX += 30;
		}
		return;
	}

	private static void placeTile(int viewX, int viewY, int width, int height,
			int drawX, int drawY) {
		setScreenClip(drawX, drawY, width, height);
		screenGraphics.drawImage(backBuffer, drawX - viewX, drawY - viewY, 0);
	}

	public static void drawTopTile(Graphics g, int drawX, int drawY, int index) {
		// A tile id of 255 marks an empty cell, which draws nothing.
		if ((dataF[index] & 0xff) != 255) {
			fadeA = dataF[index] & 0xff;
			fadeB = dataG[index >> 2] & 0xff;
			// two transform bits per tile, four tiles per byte
			fadeB = fadeB >> (3 - (index & 3) << 1) & 3;

			fadeC = 0;
			fadeD = 0;

			// Bit 1 offsets the drawing by a tile width (30) and bit 2 by a tile height; the same
			// two bits are passed as the draw transform.
			if ((fadeB & 1) != 0)
				fadeC = 30;

			if ((fadeB & 2) != 0)
				fadeD = 30;

			logoSprite.drawFrame(g, fadeA, drawX + fadeC, drawY + fadeD, fadeB, 0, 0);
		}
		return;
	}

	private static void drawBottomTile(Graphics g, int drawX, int drawY,
			int index) {
		if (index < 0 || index >= bottomTileIds.length) {
			new StringBuffer().append("invalid bottom map index : ")
					.append(index).toString();

			return;
		}

		if ((bottomTileIds[index] & 0xff) != 255) {
			fadeA = bottomTileIds[index] & 0xff;
			fadeB = bottomTileFlags[index >> 2] & 0xff;
			fadeB = fadeB >> (3 - (index & 3) << 1) & 3;

			fadeC = 0;
			fadeD = 0;

			if ((fadeB & 1) != 0)
				fadeC = 30;

			if ((fadeB & 2) != 0)
				fadeD = 30;

			bottomTiles.drawFrame(g, fadeA, drawX + fadeC, drawY + fadeD, fadeB, 0, 0);
		}

		return;
	}

	private static void drawBottom2Tile(Graphics g, int drawX, int drawY,
			int index) {
		if ((index < 0) || (index >= bottom2TileIds.length)) {
			new StringBuffer().append("invalid bottom2 map index : ")
					.append(index).toString();

			return;
		}

		if ((bottom2TileIds[index] & 0xff) != 255) {
			fadeA = bottom2TileIds[index] & 0xff;
			fadeB = bottom2TileFlags[index >> 2] & 0xff;
			fadeB = fadeB >> (3 - (index & 3) << 1) & 3;

			fadeC = 0;
			fadeD = 0;

			if ((fadeB & 1) != 0)
				fadeC = 30;

			if ((fadeB & 2) != 0)
				fadeD = 30;

			if (bottom2Tiles != null)
				bottom2Tiles
						.drawFrame(g, fadeA, drawX + fadeC, drawY + fadeD, fadeB, 0, 0);
			else
				bottomTiles.drawFrame(g, fadeA, drawX + fadeC, drawY + fadeD, fadeB, 0,
						0);
		}

		return;
	}

	public static void addObject(Actor s) {
		// -98 marks "no save slot". The load code writes the real save index back after calling
		// this.
		s.saveIndex = -98;

		// Freed slots are reused before appending, newest freed first. When both are exhausted the
		// object is silently not added.
		if (freeSlotCount > 0) {
			freeSlotCount--;

			actors[freeSlots[freeSlotCount]] = s;
			return;
		}

		if (actorCount >= maxObjects)
			return;

		actors[actorCount] = s;

		actorCount++;
	}

	public static void removeObject(Actor s) {
		if (s == null)
			return;
		int i;

		// Cleared first so that no reference to the released actor remains.
		if (GameScreen.activeObject == s) {
			clearActiveObject();
		}

		if (GameScreen.dialogObject == s)
			GameScreen.dialogObject = null;

		for (i = 0; i < actorCount; i++) {
			if (actors[i] == s) {
				if (s.saveIndex != -98) {
					objectStates[s.saveIndex] = -99;
				}

				// The slot is nulled rather than compacted, and actorCount never shrinks here, so
				// loops over actors must skip nulls.
				actors[i].release();
				actors[i] = null;

				freeSlots[freeSlotCount] = i;
				freeSlotCount++;
				return;
			}
		}

		return;
	}

	public static Actor findObjectById(int bonus) {
		int i;
		// -1 means no id. The hero is matched before the actor list.
		if (bonus == -1) {
			return null;
		}

		if (hero2 != null && hero2.bonusValue == bonus) {
			return hero2;
		}

		for (i = 0; i < actorCount; i++) {
			if (actors[i] != null && actors[i].bonusValue == bonus) {
				return actors[i];
			}
		}

		return null;
	}

	public static void saveObjectState(Actor s, int objectId) {
		// Each object owns a 24-byte record: shorts at 0, 2 and 4, ints at 6, 10 and 14, a flag
		// byte at 18, an int at 19 and a flag byte at 23. For example, object 3 starts at byte 72,
		// and its flags int sits at bytes 86 to 89. The reads in loadLevelObjects must use the
		// same offsets.
		writeShort(objectStateData, objectId * 24, (short) s.posX);
		writeShort(objectStateData, objectId * 24 + 2, (short) s.posY);
		writeShort(objectStateData, objectId * 24 + 4, (short) s.finished);
		writeInt(objectStateData, objectId * 24 + 6, s.levelIndex);
		writeInt(objectStateData, objectId * 24 + 10, s.maxEnergy);
		writeInt(objectStateData, objectId * 24 + 14, s.flags);
		writeByte(objectStateData, objectId * 24 + 18,
				s.currentState ? 1 : 0);
		writeInt(objectStateData, objectId * 24 + 19, s.mapHeight);
		writeByte(objectStateData, objectId * 24 + 23,
				s.hintState ? 1 : 0);
	}

	/**
	 * Each record in codeB is a count byte followed by that many 16-bit low-byte-first values, at
	 * most 25 of them. The first value is the kind. With isNewGame false the states are cleared
	 * and each object's initial state is written; with it true the saved state is read back
	 * instead.
	 */
	private static void loadLevelObjects(boolean isNewGame) {
		try {
			short s1[] = new short[25];
			int i = 0;
			int objParamIdx = 0;
			int i2 = 0;
			int i4;
			byte bytes1[];
			Actor s;

			Actor.beginLoad();

			if (!isNewGame) {
				for (i4 = 0; i4 < maxObjects; i4++) {
					objectStates[i4] = 0;
				}
			}

			while (i < codeB.length) {
				bytes1 = codeB;
				objParamIdx = i++;
				i4 = bytes1[objParamIdx];
				for (int j = 0; j < i4; j++) {
					// Only the low byte is masked; the high byte keeps its sign.
					short s2 = (short) ((codeB[i++] & 0xff) + (codeB[i++] << 8));

					s1[j] = s2;
				}

				if (s1[0] == 0 || s1[0] == 25) {
					s = new Hero(s1);
				} else if (s1[0] == 55) {
					// Portals are handed to Portal and never enter the actor list.
					Portal.load(s1);
					continue;
				} else {
					s = new Actor(s1);
				}

				// Kinds 0, 25 and 70 get no save slot, so i2 counts only the objects that have
				// state records.
				if (s.kind != 0 && s.kind != 25 && s.kind != 70) {
					s.saveIndex = i2++;

					if (!isNewGame) {
						saveObjectState(s, i2 - 1);
					} else {
						// objects removed earlier stay removed
						if (objectStateData[(i2 - 1) * 24] == -99) {
							continue;
						}

						// Kind 60 objects with args[4] equal to 2 keep the values from the level
						// file.
						if (s.kind != 60 || s.args[4] != 2) {
							int objectIdx = i2 - 1;
							Actor newObject = s;

							newObject.posX = readShort(objectStateData,
									objectIdx * 24);

							if (newObject.kind == 27) {
								if (newObject.posX == 6) {
									newObject.posX = 4;
								}
							}

							newObject.posY = readShort(objectStateData,
									objectIdx * 24 + 2);
							newObject.finished = readShort(objectStateData,
									objectIdx * 24 + 4);
							newObject.levelIndex = readInt(objectStateData,
									objectIdx * 24 + 6);
							newObject.maxEnergy = readInt(objectStateData,
									objectIdx * 24 + 10);
							newObject.flags = readInt(objectStateData,
									objectIdx * 24 + 14);
							newObject.currentState = objectStateData[objectIdx * 24 + 18] == 1;
							newObject.mapHeight = readInt(objectStateData,
									objectIdx * 24 + 19);
							newObject.hintState = objectStateData[objectIdx * 24 + 23] == 1;

							if (newObject.kind == 11
									&& (newObject.flags & 0x20) == 0) {
								if (newObject.args != null) {
									if (newObject.posX != 2) {
										if (newObject.args[5] > 0
												|| newObject.args[6] > 0) {
											newObject.posX = 3;
											newObject.posY = 0;
										}
									}
								}
							}

							if (newObject.kind == 21) {
								newObject.maxEnergy = 0;
							}

							if (s.kind == 35 || s.kind == 69 || s.kind == 11
									|| s.kind == 73) {
								s.applyState();
							}
						}
					}
				}

				// Only the first hero record becomes hero2; later ones are dropped.
				if (s.kind == 0 || s.kind == 25) {
					if (hero2 == null)
						hero2 = (Hero) s;
					continue;
				}

				addObject(s);

				// addObject reset saveIndex to -98, so it is set again here.
				actors[actorCount - 1].saveIndex = i2 - 1;
			}

			GameScreen.clearKeys();

			Actor.endLoad();
		} catch (Exception e) {
		}
	}

	private static void clearObjects() {
		int i = 0;
		for (i = 0; i < actorCount; i++) {
			if (actors[i] != null) {
				actors[i].release();
				actors[i] = null;
			}
		}

		actorCount = 0;
		// Every slot has been emptied, so the free-slot stack is reset along with the count.
		freeSlotCount = 0;

		hero2 = null;
		clearActiveObject();
		currentMapName = null;
	}

	/**
	 * Called once per stage number, in rising order, to spread loading over frames. It returns
	 * true only after stage 162. Stage 85 and stage 160 do nothing, and any exception leaves that
	 * stage unfinished without notice.
	 */
	private static boolean loadStage(int stage) {
		try {
			int i;
			int subStage;
			byte tempCodeB[];
			byte rawData[];

			auxSprites[1] = null;

			if (stage == 1) {
				introSeen = false;

				GameCanvas.loadResource("/14", 1 + levelIndex);

				defaultPower = readShort(saveData, 34);

				// A stored value of zero or less falls back to 30.
				if ((armorMax = (byte) readShort(saveData, 46)) <= 0) {
					armorMax = 30;
				}

				elapsedTicks = defaultPower;
				maxHealth = armorMax;
			}
			else if (stage == 2) {
				ensureMapBuffer();

				if (levelTypes[levelIndex] == 3) {
					if (GameScreen.mapRows == null) {
						GameScreen.mapRows = new int[23][13];
					}
				}

			}
			else if (stage == 3) {
				loadLevelData(levelIndex);
			}
			else if (stage < 8) {
				// Stages 4 to 7. Type 2 levels do all of their tile loading in stage 4. Other
				// types keep "/15" open from stage 4 until stage 5 closes it.
				subStage = stage - 4;

				if (levelTypes[levelIndex] == 2) {
					if (subStage == 0) {
						GameCanvas.openResource("/15");

						// codeA holds four entries per level: base tile set, top tile set, second
						// tile set. For example, levelIndex 3 uses entries 12, 13 and 14.
						bottomTiles = loadSprite(codeA[levelIndex << 2]);

						logoSprite = loadSprite(codeA[(levelIndex << 2) + 1]);

						mapDirty = true;

						GameCanvas.closeResource();

						bottomTiles.selectPalette(0);
						bottomTiles.buildImages(0, 0, -1, -1);

						logoSprite.selectPalette(0);
						logoSprite.buildImages(0, 0, -1, -1);

						logoSprite.releaseData(true);
					}
				} else {
					if (subStage == 0) {
						GameCanvas.openResource("/15");

						if (levelTypes[levelIndex] == 3) {
							bottom2Tiles = loadSprite(codeA[(levelIndex << 2) + 2]);
						} else {
							bottomTiles = loadSprite(codeA[(levelIndex << 2)]);

							if (levelTypes[levelIndex] == 4) {
								// When both tile set codes match, bottom2Tiles stays null and
								// drawBottom2Tile falls back to bottomTiles.
								if (codeA[(levelIndex << 2)] != codeA[(levelIndex << 2) + 2]) {
									bottom2Tiles = loadSprite(codeA[(levelIndex << 2) + 2]);
								} else {
									bottom2Tiles = null;
								}
							}
						}
					} else if (subStage == 1) {
						logoSprite = loadSprite(codeA[(levelIndex << 2) + 1]);

						mapDirty = true;

						GameCanvas.closeResource();
					} else if (subStage == 2) {
						if ((levelTypes[levelIndex] == 3)
								&& (bottom2Tiles != null)) {
							bottom2Tiles.selectPalette(0);
							bottom2Tiles.buildImages(0, 0, -1, -1);

							bottom2Tiles.releaseData(true);
						} else {
							bottomTiles.selectPalette(0);
							bottomTiles.buildImages(0, 0, -1, -1);

							bottomTiles.releaseData(true);
						}

						if (levelTypes[levelIndex] == 4) {
							if (bottom2Tiles != null) {
								bottom2Tiles.selectPalette(0);
								bottom2Tiles.buildImages(0, 0, -1, -1);

								bottom2Tiles.releaseData(true);
							}
						}
					} else if (subStage == 3) {
						logoSprite.selectPalette(0);
						logoSprite.buildImages(0, 0, -1, -1);
						logoSprite.releaseData(true);
					}
				}
				System.gc();
			}
			else if (stage == 8) {
				resetClip();

				GameCanvas.openResource(resourcePaths[levelIndex]);
				tempCodeB = GameCanvas.readResource(0);
				rawData = GameCanvas.readResource(7);
				GameCanvas.closeResource();

				codeB = tempCodeB;

				i = 0;
				int scriptTableCount = rawData[i++];

				GameScreen.levelData = new byte[scriptTableCount][][];

				GameScreen.keyCodes = new short[scriptTableCount];

				GameScreen.scriptOffsets = new int[scriptTableCount][];

				for (int table = 0; table < scriptTableCount; table++) {
					// A table header is a 16-bit low-byte-first key, an entry count byte and two
					// bytes that are skipped.
					GameScreen.keyCodes[table] = (short) ((rawData[i] & 0xff) + ((rawData[i + 1] & 0xff) << 8));

					i += 2;

					int objNewCount = rawData[i++];
					i += 2;

					GameScreen.levelData[table] = new byte[objNewCount][];
					GameScreen.scriptOffsets[table] = new int[objNewCount];

					for (int entry = 0; entry < objNewCount; entry++) {
						// An entry is an id byte and one more byte, then two extra bytes when the
						// id is 2 or 3, then a 16-bit block count and the script blocks.
						int objDataStart = i;
						int objIdx = rawData[i++];
						i++;

						if (objIdx == 2) {
							i += 2;
						} else if (objIdx == 3) {
							i += 2;
						}

						int scriptBlockCount = (short) ((rawData[i] & 0xff) + ((rawData[i + 1] & 0xff) << 8));
						i += 2;

						int scriptDataStart = i;

						for (int block = 0; block < scriptBlockCount; block++) {
							i += 2;
							int scriptLen = rawData[i++];

							for (int cmd = 0; cmd < scriptLen; cmd++) {
								int resIdx = rawData[i++];

								// skip each command's operand bytes
								if (resIdx >= 100) {
									i += keyValue(resIdx);
								} else {
									switch (resIdx) {
									case 22:
									case 32:
									case 42:
										i += 2;
										break;
									case 23:
									case 24:
									case 43:
									case 44:
										i += 4;
										break;
									case 37:
									case 38:
									case 39:
										i += 2 * ((resIdx - 34) % 3 + 1);
										// 37, 38 and 39 skip 2, 4 and 6 operand bytes; 34, 35 and
										// 36 skip 2 more, so 4, 6 and 8. Any wrong size here
										// shifts every later offset in the table.
										break;
									case 34:
									case 35:
									case 36:
										i += 2 + 2 * ((resIdx - 34) % 3 + 1);
										break;
									case 13:
										i += 1;
										i += 2;
										i += 2;
										break;
									case 11:
									case 12:
									case 21:
									case 25:
									case 31:
									case 41:
										i += 2;
										i += 2;
										break;
									default:
										break;
									}
								}

							}
						}

						int dataLen = i - objDataStart;

						GameScreen.levelData[table][entry] = new byte[dataLen + 2];

						GameScreen.scriptOffsets[table][entry] = scriptDataStart
								- objDataStart;

						System.arraycopy(rawData, objDataStart,
								GameScreen.levelData[table][entry], 0, dataLen);

						// the script offset is stored after the copied data
						GameScreen.levelData[table][entry][dataLen] = (byte) (GameScreen.scriptOffsets[table][entry]);
						GameScreen.levelData[table][entry][dataLen + 1] = (byte) (GameScreen.scriptOffsets[table][entry] >> 8);
					}
				}
				sprites[53] = null;
			}
			else if (stage == 9) {
				// The scan below marks slot usage as 1 for each sprite slot the level's objects
				// need. After the scan, some slots are always forced on and slot 43 is always
				// forced off.
				for (i = 0; i < 74; i++) {
					slotUsage[i] = 0;
				}

				int objIdx = 0;
				int tempIdx;

				GameScreen.eventCount = 0;

				short tempItemB[] = new short[25];

				while (objIdx < codeB.length) {
					byte bytes4[] = codeB;
					tempIdx = objIdx++;
					int objLength = bytes4[tempIdx];
					for (int j = 0; j < objLength; j++) {
						short s6 = (short) ((codeB[objIdx++] & 0xff) + (codeB[objIdx++] << 8));

						tempItemB[j] = s6;
					}

					try {
						if (tempItemB[0] == 67) {
							slotUsage[codeSlotB[tempItemB[7]]] = 1;
						} else if (tempItemB[0] == 46) {
							slotUsage[codeSlotC[tempItemB[10]]] = 1;
						} else if (tempItemB[0] == 7) {
							slotUsage[codeSlotD[tempItemB[8]]] = 1;
						} else if (tempItemB[0] == 56) {
							slotUsage[codeSlotA[tempItemB[7]]] = 1;
						} else if (tempItemB[0] == 9) {
							slotUsage[codeSlotE[tempItemB[8]]] = 1;
						} else if (tempItemB[0] < animTable.length
								&& GameScreen.animTable[tempItemB[0]] != -1) {
							slotUsage[GameScreen.animTable[tempItemB[0]]] = 1;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (tempItemB[0] == 11 || tempItemB[0] == 73
							|| tempItemB[0] == 17 || tempItemB[0] == 23
							|| tempItemB[0] == 47 || tempItemB[0] == 50
							|| tempItemB[0] == 54 || tempItemB[0] == 64
							|| tempItemB[0] == 56 || tempItemB[0] == 30) {
						GameScreen.eventCount++;
					}
				}

				slotUsage[58] = 1;

				slotUsage[60] = 1;

				if (slotUsage[52] == 1) {
					slotUsage[70] = 1;
				}

				slotUsage[39] = 1;

				slotUsage[73] = 1;

				slotUsage[53] = 1;

				slotUsage[42] = 1;

				slotUsage[46] = 1;

				slotUsage[50] = 1;

				slotUsage[43] = 0;

				if (levelTypes[levelIndex] != 3) {
					slotUsage[5] = 1;

					slotUsage[10] = 1;
				}

				slotUsage[9] = 1;

				if (levelTypes[levelIndex] == 3) {
					slotUsage[15] = 1;

					slotUsage[26] = 1;

					slotUsage[40] = 1;

					slotUsage[17] = 1;
				}

				slotUsage[2] = 1;

				// "/3" stays open through the sprite loading stages and is only closed at stage
				// 84.
				GameCanvas.openResource("/3");
			}
			else if ((stage >= 10) && (stage < 84)) {
				int sprResIndex = stage - 10;

				if ((slotUsage[sprResIndex] == 1)
						&& (sprites[sprResIndex] == null)) {
					sprites[sprResIndex] = loadSprite(sprResIndex);
				} else if ((slotUsage[sprResIndex] == 1)
						&& (sprites[sprResIndex] != null)) {
					slotUsage[sprResIndex] = 2;
				}

				if (sprites[sprResIndex] != null) {
					sprites[sprResIndex].setMode(animB);
				}
			}
			else if (stage == 84) {
				GameCanvas.closeResource();

				// slotPositions holds triples of slot, origin x and origin y. slotOffsets holds
				// groups of four: slot, two values and a flag.
				for (i = 0; i < (slotPositions.length / 3); i++) {
					int id = slotPositions[i * 3];
					int cx = slotPositions[i * 3 + 1];
					int cy = slotPositions[i * 3 + 2];

					if ((slotUsage[id] == 1) && (sprites[id] != null)) {
						sprites[id].setOrigin(cx, cy);
					}
				}

				for (i = 0; i < (slotOffsets.length / 4); ++i) {
					int index2 = slotOffsets[i << 2];
					int x = slotOffsets[(i << 2) + 1];
					int tempB = slotOffsets[(i << 2) + 2];
					boolean cl = slotOffsets[(i << 2) + 3] != 0;

					if ((slotUsage[index2] == 1) && (sprites[index2] != null))
						fadeSprite(sprites[index2], x, tempB, cl);
				}
			}
			else if ((stage >= 86) && (stage < 160)) {
				int sprResIndex = stage - 86;

				if ((sprites[sprResIndex] != null)
						&& (slotUsage[sprResIndex] == 1)) {
					if (sprResIndex == 23) {
						// On levelIndex 5 this sprite uses palette 1 instead of 0.
						int beInvert = (levelIndex == 5) ? 1 : 0;

						if (slotFlags[sprResIndex] != 0) {
							sprites[sprResIndex].buildImages(beInvert, 0, -1, -1);
							sprites[sprResIndex].releaseData(true);
						}

						sprites[sprResIndex].selectPalette(beInvert);
					}

					// 0x200 defers image building and ends this stage early. 0x80 builds every
					// palette. Bits 0 to 6 pick single palettes. 0x100 releases the raw data
					// afterwards.
					if ((slotFlags[sprResIndex] & 0x200) != 0) {
						sprites[sprResIndex].setLazyLoad(true);
						return false;
					} else if ((slotFlags[sprResIndex] & 0x80) != 0) {
						for (int b = 0; b < sprites[sprResIndex].paletteCount; ++b)
							sprites[sprResIndex].buildImages(b, 0, -1, -1);
					} else if ((slotFlags[sprResIndex] & 0x7F) != 0) {
						for (int b = 0; (b < 7)
								&& (b < sprites[sprResIndex].paletteCount); ++b) {
							if ((slotFlags[sprResIndex] & (1 << b)) != 0)
								sprites[sprResIndex].buildImages(b, 0, -1, -1);
						}
					}

					if ((slotFlags[sprResIndex] & 0x100) != 0) {
						sprites[sprResIndex].releaseData(true);
					}
				}
			}
			else if (stage == 161) {
				if (sprites[52] != null) {
					GameCanvas.openResource("/5");
					sprites[52].setPalette(0, GameCanvas.readResource(0));
					GameCanvas.closeResource();
				}

				GameCanvas.openResource("/4");

				// Sprite defaultA[i] receives defaultB[i] palettes from "/4", one per resource
				// index.
				for (i = 0; i < defaultA.length; i++) {
					for (int j = 0; j < defaultB[i]; j++)
						if (sprites[defaultA[i]] != null) {
							sprites[defaultA[i]].setPalette(j, GameCanvas.readResource(j));
						}
				}

				GameCanvas.closeResource();
			}
			else if (stage == 162) {
				loadLevelObjects(false);
			}
			else if (stage > 162) {
				return true;
			}

			return false;
		} catch (Exception e) {
		}

		return false;
	}

}
