final class GameScreen extends GameCanvas implements Runnable {

	public static int mode;
	private static int textCount;
	public static Sprite[] sprites;
	public static Actor buttonSprite;
	private static int layoutWidth; // left margin of the touch area
	private static int layoutHeight; // right margin of the touch area
	private static int layoutGap; // height of the bottom band
	static int jumpX;
	static int jumpY;
	private static int pendingA;
	private static int pendingB;
	static int keyC;
	static int focusIndex;
	private static int pendingC;
	private static int pendingD;
	private static boolean paused2;
	private static int stage; // which stage are we currently
	private static int menuY; // left edge of the menu controls
	public static Actor focusTarget;
	private static int rowCount;
	private static int[] cellCounts;
	public static int[] rowValues;
	public static Actor hero;
	private static int selectedRow;
	public static int cameraX;
	public static int cameraY;
	public static int posX;
	public static int lives;
	public static int gridY;
	public static Actor infoMenu;
	public static boolean finished;
	public static int levelIndex;
	public static boolean fadingOut;
	public static int[] collected;
	public static Hero hero2;
	static int[] levelTypes;
	private static int chunkA;
	private static int chunkB;
	static int bitPos;
	private static int clickCount;

	//
	// wrap text to the given width; line start offsets and line widths go into Sprite.lineBuffer
	//
	static short[] wrapLines(Sprite sprite, String text, int width) {
		if (text == null) {
			return null;
		}
		if (Sprite.lineBuffer == null) {
			Sprite.lineBuffer = new short[TextRules.maxLineEntries];
		}
		short[] lines = Sprite.lineBuffer;

		int h = 1;
		int textLength = text.length();

		textCount = 0;
		for (int charIndex = 0; charIndex < textLength; charIndex++) {
			char ch = text.charAt(charIndex);
			// A newline ends the line without a width check. The next line starts just after the
			// newline.
			if (ch == '\n') {
				// move the cursor to the next line
				lines[h++] = (short) (charIndex + 1);
				lines[h++] = (short) textCount;
				textCount = 0;
				continue;
			} else if (ch == '\\') {
				// skip the escaped character
				charIndex++;
				continue;
			}

			int copyWidth = sprite.charWidth(ch) + sprite.charSpacing();
			textCount += copyWidth;
			if (textCount > width) { // wrap
				// line buffer is full
				if (h >= lines.length) {
					break;
				}

				char firstCharCanCut = ch;
				char firstCharRestricted = ch;

				boolean position1 = false;
				for (int t = 0; t < TextRules.noLineStartChars.length; t++) {
					if (TextRules.noLineStartChars[t] == firstCharCanCut) {
						position1 = true;
						break;
					}
				}

				boolean position2 = false;
				if (position1) {
					position2 = true;
				} else {
					for (int z = 0; z < TextRules.noLineStartMarks.length; z++) {
						if (TextRules.noLineStartMarks[z] == firstCharRestricted) {
							position2 = true;
							break;
						}
					}
				}
				// A character that may not start a line pulls the previous character (or a whole
				// escape pair) onto the next line with it.
				if (position2) {
					if (charIndex > 2 && text.charAt(charIndex - 2) == '\\') {
						charIndex -= 2;
					}
					charIndex--;
				}

				// move backwards to check for word boundaries
				//
				boolean restricted = (isAlphaNum(text.charAt(charIndex)));
				int count = 0;
				char lastChar = 10;

				int start = (h > TextRules.lineStartOffset ? lines[h - TextRules.lineStartOffset] : 0);
				int seek = charIndex - 1;
				// Walks back over the alphanumerics and escapes of the current word, taking their
				// widths off, and stops at the newline or at this line's start.
				if (restricted) {
					do {
						lastChar = text.charAt(seek);
						textCount -= sprite.charWidth(lastChar) + sprite.charSpacing();
					} while (lastChar != 10 && (isAlphaNum(lastChar) || lastChar == '\\') && --seek > start);
				}

				if (seek > start && lastChar != 10) {
					count = charIndex - (seek + 1);
				}

				// If no word boundary was found, the overflowing character itself moves down, so
				// only its width is removed.
				if (count > 0) {
					charIndex -= count;
				} else {
					textCount -= copyWidth;
				}

				// A space at the break is dropped. Otherwise charIndex is stepped back so the loop
				// measures this character again on the new line.
				if (text.charAt(charIndex) == ' ') {
					lines[h++] = (short) (charIndex + 1);
					lines[h++] = (short) textCount;
				} else {
					lines[h++] = (short) (charIndex);
					lines[h++] = (short) textCount;
					charIndex--;
				}
				textCount = 0;
			}
		}
		lines[h++] = (short) textLength;
		lines[h++] = (short) textCount;
		// Two entries per line, so h >> 1 is the line count.
		lines[0] = (short) (h >> 1);
		return lines;
	}

	private static boolean isAlphaNum(char ch) {
		return (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z');
	}

	GameScreen(Object t_TV, Object s_ScreenObj) {
		super(t_TV, null);
		GameCanvas.setStartTime(System.currentTimeMillis());
		initSlots();
		((GameCanvas) this).initCanvas();
		sprites = new Sprite[74];
		GameCanvas.gameState = 33;
	}

	protected final void pointerPressed(int x, int y) {
		int index;
		if ((index = touchedButton(x, y)) != -1) {
			// Button index i becomes bit 2 << i, so index 4 becomes 32.
			pressButton(2 << index);
		}
		pendingC = x;
		pendingD = y;
	}

	protected final void pointerReleased(int x, int y) {
		pendingC = x;
		pendingD = y;
		pendingA = x;
		pendingB = y;
		paused2 = true;
		// The bits gathered since the last release move to clickCount.
		if (chunkB != 0) {
			clickCount = chunkB;
			chunkB = 0;
		}
	}

	protected final void pointerDragged(int x, int y) {
		int index;
		// Pressing only when the bit is not already set stops each drag step from calling
		// clearKeys again.
		if ((index = touchedButton(x, y)) != -1 && !isPressed(2 << index)) {
			pressButton(2 << index);
		}
		pendingC = x;
		pendingD = y;
	}

	static boolean hitJump(int left, int top, int width, int height) {
		return inRect(jumpX, jumpY, left, top, width, height);
	}

	static boolean isTouchActive() {
		if (jumpX == -1 && jumpY == -1) {
			return false;
		}
		// (-1, -1) means no touch. A point counts anywhere above the bottom band, and inside that
		// band only between the two margins.
		if ((jumpX >= layoutWidth && jumpX <= 640 - layoutHeight
				&& jumpY > 360 - layoutGap && jumpY < 360) || (jumpY >= 0 && jumpY <= 360 - layoutGap)) {
			return true;
		}

		return false;
	}

	static boolean hitKey(int left, int top, int width, int height) {
		return inRect(keyC, focusIndex, left, top, width, height);
	}

	private static boolean inRect(int coord, int coord1, int left, int top, int width, int height) {

		// Edges are inclusive.
		if ((coord == -1 && coord1 == -1) || (coord < left || coord > left + width || coord1 < top || coord1 > top + height)) {
			return false;
		}
		return true;
	}

	private static boolean hitButton(int x, int y, int centerX, int centerY, int radius) {
		// The circle has radius 62 and is centred 62 px right of and below the given point.
		return inRadius(x, y, centerX + 62, centerY + 62, 62);
	}

	static boolean inRadius(int x, int y, int centerX, int centerY, int radius) {
		if ((x == -1 && y == -1)) {
			return false;
		}

		int rat1 = x - centerX;
		int rat2 = y - centerY;

		int rat3 = approxHypot(Math.abs(rat1), Math.abs(rat2));

		if (rat3 > radius) {
			return false;
		}
		return true;
	}

	public static boolean isStageOne() {
		if (stage == 1) {
			return true;
		}
		return false;
	}

	private static void pressButton(int keyIndex) {
		clearKeys();
		chunkA |= keyIndex;

		// In this mode the listed single bits are replaced by fixed bit sets rather than added to
		// them.
		if (GameCanvas.gameState == 8 && levelTypes[levelIndex] == 3 && !isStageOne()) {
			switch (keyIndex) {
			case 8:
				chunkA = 17 * 4;
				break;
			case 128:
				chunkA = 17 * 16;
				break;
			case 2:
				chunkA = 20;
				break;
			case 512:
				chunkA = 320;
				break;
			default:
				break;
			}
		}

		bitPos |= chunkA;
		chunkB |= chunkA;
	}

	private static int touchedButton(int x, int y) {
		if ((GameCanvas.gameState == 21 && mode == 8) || GameCanvas.gameState == 8 || (GameCanvas.gameState == 21 && mode == 10)) {
			if (x != -1 && y != -1 && y < 360) {
				if (x > layoutWidth && x < 640 - layoutHeight || y < 300) {
					// The 74x61 top-right corner never yields a button.
					if (inRect(x, y, 566, 0, 74, 61)) {
						return -1;
					}
					if (isStageOne()) { // stage one controls
						if (levelTypes[levelIndex] != 3) {
							if (hitButton(x, y, 430, 225, 125)) {
								return 4;
							}
							if (hitButton(x, y, 520, 125, 125)) {
								return 1;
							}
						}
						if (inRect(x, y, menuY - 20, 132, 248, 248)) {
							int region = regionOf(x, y, menuY - 20 + 82, menuY - 20 + 165, 214, 297);
							// The centre cell is not a control on stage one.
							if (region == 4) {
								return -1;
							}
							return region;
						}
					} else {
						if (levelTypes[levelIndex] == 3
								&& inRect(x, y, hero2.x - cameraX - 22, hero2.y - cameraY - 20 - 60, 45, 60)) {
							hero2.targetX = -1;
							hero2.targetY = -1;
							return 4;
						}
						if (focusTarget != null && cellCounts != null
								&& x >= cellCounts[0] - cameraX && x <= cellCounts[2] - cameraX
								&& y >= cellCounts[1] - cameraY && y <= cellCounts[3] - cameraY) {
							if (rowCount == 1) {
								return 1;
							}
							return 4;
						}
						if (isHeroAt(x, y)) {
							return -1;
						}
						if (Actor.hitTest(x, y)) {
							return -1;
						}
						if (hero2.state != 250 && hero2.state != 244) {
							// A zero-height hit box is filled from bounds before use, and this
							// changes hero2.
							if (hero2.hitBox[1] == hero2.hitBox[3]) {
								hero2.hitBox[1] = hero2.bounds[1];
								hero2.hitBox[3] = hero2.bounds[3];
							}
							int i3 = hero2.x - cameraX - 37;
							return regionOf(x, y, i3, i3 + 75, hero2.hitBox[1] - cameraY - 15, hero2.hitBox[3] - cameraY + 15);
						}
						int i4 = hero2.x - cameraX - 59;
						int i5 = i4 + 119;
						int i6 = hero2.y - cameraY - 59;
						int i7 = i6 + 119;
						return regionOf(x, y, i4, i5, i6, i7);
					}
				}
				return -1;
			}
			return -1;
		}
		return -1;
	}

	private static int regionOf(int x, int y, int left, int right, int top, int bottom) {
		int region = -1;
		if (x == -1 && y == -1) {
			return region;
		}
		// cell of a 3x3 grid: row * 3 + column
		region = ((y < top) ? 0 : ((y > bottom) ? 2 : 1)) * 3;
		region += (x < left) ? 0 : ((x > right) ? 2 : 1);

		// Stage one splits the middle band in two. With left 100 and right 200, x 150 gives 3 and
		// x 151 gives 5.
		if ((isStageOne() && y > top && y < bottom)) { // stage one input
			if (x > left && x <= (left + right) / 2) {
				return 3;
			} else if (x > (left + right) / 2 && x < right) {
				return 5;
			}
		}
		return region;
	}

	public static void updateRowCoords() {
		if (rowValues == null) {
			rowValues = new int[4];
		}
		// A 110x90 box in front of the hero on the side it faces.
		int left = hero2.x;
		if (hero2.facingLeft) {
			left = hero2.x - 110;
		}

		rowValues[0] = left;
		rowValues[1] = hero2.y - 90;
		rowValues[2] = left + 110;
		rowValues[3] = hero2.y;
	}

	public static void setFocus(Actor actor, int rowIndex, int[] jumpRegion) {
		// Refocusing the same actor only refreshes its rectangle.
		if (focusTarget != null && focusTarget.id == actor.id) {
			if (focusTarget.type == 51) {
				jumpRegion = actor.bounds;
			}
			setFocusRect(jumpRegion);
			return;
		}
		// A new actor wins only with a lower row index, or with row 1 over row 1. After clearFocus
		// sets rowCount to 6, any index from 0 to 5 is accepted.
		if (actor != null && (rowIndex >= 0 && rowIndex < 6) && (rowIndex < rowCount || (rowIndex == 1 && rowCount == 1))) {
			rowCount = rowIndex;
			focusTarget = actor;
			if (actor.type == 51) {
				jumpRegion = actor.bounds;
			}
			setFocusRect(jumpRegion);
		}
	}

	private static void setFocusRect(int[] coords) { // sets the interaction bounds around an actor
		if (focusTarget != null) {
			if (cellCounts == null) {
				cellCounts = new int[4];
			}

			// World coordinates padded 15 px on each side. touchedButton subtracts the camera.
			cellCounts[0] = coords[0] - 15;
			cellCounts[1] = coords[1] - 15;
			cellCounts[2] = coords[2] + 15;
			cellCounts[3] = coords[3] + 15;
		}
	}

	public static void clearFocus() { // removes the focused actor tracking
		rowCount = 6;
		focusTarget = null;
		cellCounts = null;
		cellCounts = new int[4];
	}

	public static void spawnHero(int x, int y, int row) {

		// The actor is built once. Later calls only move it, and the row is kept from the first
		// call.
		if (hero == null) {
			hero = new Actor();
			hero.sprite = getSprite(9);
			hero.type = 14;
			hero.setAnimation(27 << 1);
			hero.depth = 302;
			hero.flags = 0 << 1;
			hero.x = x;
			hero.y = y;
			hero.register();
			selectedRow = row;
		}
		hero.x = x;
		hero.y = y;
	}

	public static void removeHero(int reqRow) {
		// -1 removes the hero whatever its row.
		if (hero != null && (selectedRow == reqRow || reqRow == -1)) {
			hero.remove();
			hero = null;
			selectedRow = -1;
		}
	}

	private static boolean isHeroAt(int x, int y) {
		if (hero == null) {
			return false;
		}
		// A 75 px square centred on the hero, in screen coordinates.
		return inRect(x, y, hero.x - 37 - cameraX, hero.y - 37 - cameraY, 75, 75);
	}

}
