import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * All menu state is static, so it survives between screens and calls; each screen must reset what
 * it relies on.
 */
final class GameScreen extends GameCanvas implements Runnable {

    public static int mode;
    public Display display;
    private static Sprite bodyFont;
    static Sprite titleFont;
    public static Sprite[] sprites;
    public static Sprite[] auxSprites;
    private static int[] keyBuffer;
    private static Graphics screenGraphics;
    static int tickCount;
    static int menuState;
    public static boolean musicOn;
    public static int animTick;
    public static Actor activeObject;
    public static boolean finished;
    public static int levelIndex;
    private static int levelLimit;
    private static boolean bulletFired;
    public static int bufY;
    private static int itemCount;
    private static int availableCount;
    private static int labelOffset;
    static byte[] saveData;
    private static int animD;
    private static int alphaValue;
    private static int animG;
    private static int cursorStep2;
    private static int cursorFrame;
    private static AnimatedWidget highlightSprite;
    private static int fadeFrames;
    private static int[] angleTable;
    private static int angleMultiplier;
    public static int cursorIndex;
    private static int previousCursor;
    private static int progressIndex;

    private static void updateMenu() {
        drawBackground(false);
        if (auxSprites[1] != null) {
            auxSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
        }
        // State 0 is a one-time setup. It moves fadeFrames to 1 so that the next frames skip it
        // until fadeFrames is set back to 0.
        switch (fadeFrames) {
            case 0:
                animD = 20;
                alphaValue = 0;
                angleMultiplier = 0;
                // levelLimit is 8 when bulletFired is set or saveData[71] is nonzero. Otherwise it
                // is saveData[14] + 1.
                if (!bulletFired) {
                    if (saveData[71] == 0) {
                        levelLimit = saveData[14] + 1;
                    } else {
                        levelLimit = 8;
                    }
                } else {
                    levelLimit = 8;
                }
                // Counts how many of the first four angleTable entries lie below levelLimit. For
                // example, entries 0, 2, 4, 6 with levelLimit 3 give two selectable entries.
                for (int i = 0; i < 4; i++) {
                    if (levelLimit > angleTable[i]) {
                        angleMultiplier++;
                    }
                }
                availableCount = angleMultiplier;
                cursorIndex = 0;
                previousCursor = -1;
                fadeFrames = 1;
                break;
        }
        drawMenuPanel(90, 135, 438);
        // animD climbs by 20 per frame and is clamped at 255. Values of 0 and 255 halt it.
        // Starting from 20, it takes 12 steps to reach 260, which is cut to 255.
        if (animD > 0 && animD != 255 && (animD += 20) >= 255) {
            animD = 255;
        }
        // The previous entry stays marked while alphaValue drops by 20 per frame. From 255 it
        // reaches 15 after 12 frames and is cleared on the next.
        if (previousCursor != -1) {
            if (alphaValue > 20) {
                alphaValue -= 20;
            } else {
                previousCursor = -1;
            }
        }
        drawDialogButtons(getText(0, 79), getText(0, 17));
        // animG chooses the confirm effect and is zeroed right after, so the choice applies to one
        // press only.
        if (isPressed(327712)) {
            if (animG == 20) {
                playEffect(20);
            } else {
                playEffect(9);
            }
            animG = 0;
            playSound(23, 1);
        } else if (isPressed(131072)) {
            if (animG == 19) {
                fadeFrames = 3;
                playEffect(19);
            } else {
                playEffect(2);
            }
            animG = 0;
            playSound(30, 1);
        } else if (angleMultiplier > 1) {
            if (isPressed(16388)) {
                previousCursor = cursorIndex;
                cursorIndex--;
                // At the top edge the cursor stays at 0 without replaying the highlight, but the
                // click sound still plays.
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                } else {
                    animD = 20;
                    alphaValue = 255;
                    bufY = cursorIndex;
                    cursorStep2 = 0;
                    cursorFrame = 1;
                    highlightSprite.play(21, 1);
                }
                // The click sound is only played if nothing else is sounding.
                if (!isAnySoundOn()) {
                    playSound(23, 1);
                }
            } else if (isPressed(33024)) {
                animD = 20;
                alphaValue = 255;
                previousCursor = cursorIndex;
                cursorIndex++;
                if (cursorIndex >= angleMultiplier) {
                    cursorIndex = angleMultiplier - 1;
                } else {
                    animD = 20;
                    alphaValue = 255;
                    bufY = cursorIndex;
                    cursorStep2 = 0;
                    cursorFrame = 1;
                    highlightSprite.play(21, 1);
                }
                if (!isAnySoundOn()) {
                    playSound(23, 1);
                }
            }
        }
    }

    private static String fitText(String text, boolean flag, int i) {
        bodyFont.measure(text, null);
        // The width compared against the limit is the measured width plus one per character.
        int j = Sprite.measuredWidth + text.length();
        if (flag) {
            // scroll the text when it is wider than the limit
            if (j > i) {
                // Scrolls 2 per call. Once past the full width, the offset wraps to -i so the text
                // re-enters from the other side.
                labelOffset += 2;
                if (labelOffset > j) {
                    labelOffset = -i;
                }
            } else {
                labelOffset = 0;
            }
        } else {
            // cut the text down with an ellipsis until it fits
            for (int k = text.length() - 3; k > 0 && j > i; j = Sprite.measuredWidth + text.length()) {
                k--;
                // Each pass keeps one character fewer before the ellipsis. The loop also stops
                // when k reaches 0, so the result can still be wider than i.
                text = new StringBuffer().append(text.substring(0, k)).append("...").toString();
                bodyFont.measure(text, null);
            }
        }
        return text;
    }

    private static void drawLevelMenu() {
        // The sprite is loaded only when missing. A load failure is swallowed and leaves it null,
        // so loading is retried on the next frame.
        if (auxSprites[1] == null) {
            GameCanvas.openResource("/2");
            try {
                auxSprites[1] = loadSprite(1);
                auxSprites[1].setRegion(0, 0, -1, -1);
                auxSprites[1].setActive(true);
            } catch (Exception exception1) {
            }
            GameCanvas.closeResource();
        }
        drawBackground(false);
        // Finds the angleTable index from 1 upward matching levelIndex + 1. With no match, i ends
        // at angleTable.length.
        int i = 1;
        while (i < angleTable.length) {
            if (levelIndex + 1 == angleTable[i]) {
                break;
            }
            i++;
        }
        mode = 8;
        drawHint(0, 150);
        auxSprites[4].drawFrame(screenGraphics, i + 4, 0, 320, 149, 0, 0, 0);
        drawTextBox(titleFont, 0, getText(0, 110), 320, 195, 610, 360, 0, 3);
        if (isPressed(327712) || isStartPressed()) {
            playEffect(15);
            playSound(23, 1);
        }
        titleFont.setPalette(1);
        // Blinks the prompt, drawn on 5 of every 10 frames.
        if (GameCanvas.frameCounter % 10 < 5) {
            titleFont.drawString(screenGraphics, getText(0, 9), 320, 330, 3, true);
        }
    }

    public static void resetScrollTick() {
        progressIndex = 0;
    }

    private static void drawSlotMenu() {
        if (auxSprites[1] == null) {
            GameCanvas.openResource("/2");
            try {
                auxSprites[1] = loadSprite(1);
                auxSprites[1].setRegion(0, 0, -1, -1);
                auxSprites[1].setActive(true);
            } catch (Exception exception) {
            }
            GameCanvas.closeResource();
        }
        drawBackground(false);
        if (sprites[72] == null) {
            GameCanvas.openResource("/3");
            try {
                sprites[72] = loadSprite(72);
            } catch (Exception exception1) {
            }
            GameCanvas.closeResource();
        }
        auxSprites[3].drawFrame(screenGraphics, 18, 0, 320, 70, 0, 0, 0);
        auxSprites[3].drawFrame(screenGraphics, 20, 0, 230, 70, 0, 0, 0);
        bodyFont.setPalette(0);
        bodyFont.drawString(screenGraphics, getText(0, 113), 335, 60, 17, true);
        screenGraphics.setColor(-15196640);
        GameCanvas.fillBox(screenGraphics, 132, 83, 375, 231);
        screenGraphics.setColor(0);
        for (int value = 0; value < 3; value++) {
            GameCanvas.fillBox(screenGraphics, 132, 100 + value * 67, 375, 60);
        }

        int slotsUsed = 0;
        // With itemCount 3, all three slots sit at fixed rows 67 apart. Slots holding 2 use their
        // own frame and palette 2; others use frame 3 and palette 4.
        if (itemCount == 3) {
            for (int slot = 0; slot < 3; slot++) {
                int yOff = slot * 67;
                if (keyBuffer[slot] == 2) {
                    sprites[72].drawFrame(screenGraphics, slot + 0, 0, 171, yOff + 131, 0, 0, 0);
                    titleFont.setPalette(2);
                    titleFont.drawString(screenGraphics, getText(0, slot + 114), 292, yOff + 131, 6, true);
                    continue;
                }

                sprites[72].drawFrame(screenGraphics, 3, 0, 171, yOff + 131, 0, 0, 0);
                titleFont.setPalette(4);
                titleFont.drawString(screenGraphics, getText(0, slot + 114), 292, yOff + 131, 6, true);
            }

        } else {
            for (int slot = 0; slot < 3; slot++) {
                // Only slots holding 1 are shown, packed upward one row per shown slot.
                if (keyBuffer[slot] == 1) {
                    int k = slotsUsed * 67;
                    sprites[72].drawFrame(screenGraphics, 0 + slot, 0, 171, 131 + k, 0, 0, 0);
                    titleFont.setPalette(2);
                    titleFont.drawString(screenGraphics, getText(0, slot + 114), 292, 131 + k, 6, true);
                    slotsUsed++;
                }
            }
        }
        if (itemCount == 3) {
            if (isPressed(131072)) {
                playEffect(3);
                initMenu(4);
                playSound(30, 1);
            }
            drawDialogButtons("", getText(0, 17));
            return;
        }
        if (GameCanvas.frameCounter < 10) {
            // Fades in over the first 10 frames with alpha (10 - frame) * 25 in the top byte, e.g.
            // 250 at frame 0 and 25 at frame 9.
            GameCanvas.setOverlayColor(((10 - GameCanvas.frameCounter) * 25) << 24);
            GameCanvas.fillOverlay(screenGraphics, 0, 0, 640, 360);
        }
        // Input is ignored until the fade ends.
        if (GameCanvas.frameCounter >= 10 && (isPressed(327712) || isStartPressed())) {
            for (int slotChoice = 0; slotChoice < 3; slotChoice++) {
                // Shown slots become 2, and all three bytes are stored at offsets 132 to 134.
                if (keyBuffer[slotChoice] == 1) {
                    keyBuffer[slotChoice] = 2;
                }
                GameCanvas.storeByte(saveData, 132 + slotChoice, (byte) keyBuffer[slotChoice]);
            }

            boolean flag = false;
            for (int b = 1; b < angleTable.length; b++) {
                if (levelIndex + 1 == angleTable[b]) {
                    flag = true;
                    break;
                }
            }
            boolean flag1 = saveData[15] == 1;
            // Effect 10 is used only when the level matches an angleTable entry and saveData[15]
            // is not 1.
            if (flag && !flag1) {
                playEffect(10);
            } else {
                playEffect(15);
            }
            playSound(23, 1);
        }
        titleFont.setPalette(1);
        if (GameCanvas.frameCounter % 10 < 5) {
            titleFont.drawString(screenGraphics, getText(0, 9), 320, 330, 3, true);
        }
    }

    static final void drawRectOutline(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static final void fillRoundedBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, 10, 10);
    }

    static final void drawRoundedOutline(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.drawRoundRect(x, y, w, h, 10, 10);
    }

    // calls the superclass version of the hook this class overrides
    private void callSuperHook() {
        super.runHook();
    }
}
