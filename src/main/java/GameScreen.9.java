import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameCanvas implements Runnable {
    public static int mode;
    public static int bufX;
    public static int jumpY;
    private static Sprite bodyFont;
    static Sprite labelFont;
    public static Sprite[] sprites;
    public static Sprite[] auxSprites;
    public static Actor player;
    private static boolean initDone;
    private static Graphics screenGraphics;
    public static Actor bannerSprite;
    public static Actor focusTarget;
    static int focusIndex;
    static int hoverIndex;
    public static Actor infoMenu;
    public static int scrollOffset;
    public static boolean ready;
    public static int[] menuOrder;
    public static int bonusValue;
    public static Actor buttonSprite;
    public static int lives2;
    public static boolean fadingIn;
    public static boolean fadingOut;
    public static int settingIndex;
    public static int lastRow;
    public static int bufY;
    private static int availableCount;
    private static int textShift;
    private static final int[][] blockTable;
    private static int lastA;
    private static int lastB;
    private static boolean hasSpecial;
    private static int[] itemIndices;
    private static int[] codeValues;
    private static int[] optionValuesA;
    private static int[] optionValuesB;
    private static boolean flagA2;
    private static boolean flagB2;
    private static int flagValue;
    static int pendingSelect;
    static int priorityB;
    static int priorityC;
    public static int fadeAlpha;
    private static int fadeSpeed;
    private static int maxSteps;
    private static int angleStep;
    private static int angleBase;
    private static boolean animating;
    private static int animA;
    private static int animB;
    private static int labelOffset;
    private static int overlayAlpha;
    private static boolean closing;
    private static int flashSpeed;
    private static int flashHeight;
    private static AnimatedWidget highlightSprite;
    private static AnimatedWidget cursorSprite;
    private static int leftOffset;
    private static int stepWidth;
    private static int fadeFrames;
    public static int selectedSlot;

    private static void drawCurtain() {
        GameCanvas.mainGraphics.setColor(0);
        if (fadingIn) {
            // Closing: both bars grow by angleStep per call, clamped at maxSteps. With
            // angleStep=20 and angleBase=3, the top bar is 60 tall and the bottom bar starts at
            // y=300, 60 tall.
            if (++angleBase > maxSteps) {
                angleBase = maxSteps;
            }

            if (angleBase <= maxSteps) {
                int topHeight = angleStep * angleBase;
                GameCanvas.fillArea(GameCanvas.mainGraphics, 0, 0, 640, topHeight);
                int bottomY = 360 - angleStep * angleBase;
                int bottomHeight = angleStep * angleBase;
                GameCanvas.fillArea(GameCanvas.mainGraphics, 0, bottomY, 640, bottomHeight);
            }
        } else if (--angleBase >= 0) {
            int topHeight = 180 - (maxSteps - angleBase) * angleStep;
            GameCanvas.fillArea(GameCanvas.mainGraphics, 0, 0, 640, topHeight);
            int bottomY = 180 + (maxSteps - angleBase - 1) * angleStep;
            int bottomHeight = 180 - (maxSteps - angleBase - 1) * angleStep;
            GameCanvas.fillArea(GameCanvas.mainGraphics, 0, bottomY, 640, bottomHeight);
        }

    }

    /**
     * Fading in starts fully transparent, fading out starts opaque; setting one flag always clears
     * the other.
     */
    public static void startFadeIn(int delay) {
        fadingIn = true;
        fadingOut = false;
        fadeAlpha = 0;
        fadeSpeed = 25;
    }

    public static void startFadeOut(int delay) {
        fadingOut = true;
        fadingIn = false;
        fadeAlpha = 255;
        fadeSpeed = 25;
    }

    private static void prepareFrame() {
        // Runs once until updateScreen clears the flag, so repeated calls do not pause twice.
        if (animating) {
            return;
        }

        animating = true;
        clearKeys();
        if (GameCanvas.gameState == 8 
            && bannerSprite != null 
            && bannerSprite.flags != null 
            && bannerSprite.flags[6]) {
            bannerSprite.pause();
        }

        // Remembers the sound to restart later; -1 means none.
        if (isSoundOn() && priorityC < 10) {
            pendingSelect = priorityB;
        } else {
            pendingSelect = -1;
        }

        // A failure while stopping sounds is ignored so the pause still completes.
        try {
            stopAllSounds();
        } catch (Exception e) {
            ;
        }

    }

    protected final void updateScreen() {
        // Undoes prepareFrame: restores bufY, state or banner, then the remembered sound.
        if (animating) {
            initDone = true;
            try {
                animating = false;
                if (lastRow == 3) {
                    switch (lastB) {
                    case 13:
                    case 19:
                    case 69:
                    case 73:
                        bufY = -1;
                        break;
                    case 25:
                        if (GameCanvas.gameState != 12 && GameCanvas.gameState != 13) {
                            bufY = 1;
                        } else {
                            bufY = 0;
                        }
                        bufY = -1;
                        break;
                    default:
                        break;
                    }
                } else if (GameCanvas.gameState != 8 && GameCanvas.gameState != 21) {
                    if (GameCanvas.gameState == 14) {
                        bufY = 0;
                    } else if (GameCanvas.gameState == 21 && mode == 8) {
                        changeState(14);
                    }
                } else if (isNotCutscene()) {
                    changeState(14);
                } else if (bannerSprite != null 
                        && bannerSprite.flags != null 
                        && bannerSprite.flags[6]) {
                    bannerSprite.resume();
                }

                // State 14 does not restart the sound; it is kept in flagValue instead.
                if (GameCanvas.gameState != 14) {
                    if (pendingSelect == 1) {
                        playSound(pendingSelect, 0);
                    } else if (pendingSelect != -1) {
                        int select = pendingSelect;
                        playSound(select, 1);
                    }
                } else if (pendingSelect != -1) {
                    flagValue = pendingSelect;
                }

                initDone = true;
            } catch (Exception e) {
                ;
            }

            // Cleared again outside the try, so an exception cannot leave the flag set.
            animating = false;
            clearKeys();
        }

        super.updateScreen();
    }

    protected final void onUpdate() {
        // Pausing work runs before the base update.
        prepareFrame();
        super.onUpdate();
    }

    private static void releaseCachedImages() {
        // Only slots below labelOffset are visited, the count set by initSlots.
        for (int row = 0; row < labelOffset; ++row) {
            for (int col = 0; col < Sprite.cacheKeys[row].length; ++col) {
                // Each key packs two values: the bits above 10 and the low 10 bits. Key 2053
                // splits into 2 and 5. The key is marked -1 before release; empty entries are only
                // marked.
                short old = Sprite.cacheKeys[row][col];
                Sprite.cacheKeys[row][col] = -1;
                if (Sprite.cacheEntries[row][col] != null) {
                    Sprite.cacheEntries[row][col].release(old >> 10, old & 1023);
                    Sprite.cacheEntries[row][col] = null;
                }
            }
        }

    }

    private static void initSlots() {
        // Pre-increments give animA=0 and animB=1 and allocate 2 slots. labelOffset ends at 2, the
        // slot count.
        labelOffset = 0;
        animA = 0;
        animB = ++labelOffset;
        Sprite.allocateSlots(++labelOffset);
        Sprite.setSlotSize(animA, 100);
        Sprite.setSlotSize(animB, 300);
    }

    private static void drawOptionEntry(int x, int y, int w) {
        drawOptionMenu(x, y, w, false, false);
    }

    private static void drawHeader(int x, int y, int w, boolean flag) {
        drawOptionMenu(101, y, 438, true, false);
    }

    private static void drawRepeatedBand(int x, int y, int w, boolean selected, boolean special) {
        int startSprite;
        int endSprite;
        if (special) {
            if (selected) {
                startSprite = 16;
                endSprite = 17;
            } else {
                startSprite = 14;
                endSprite = 15;
            }
        } else if (selected) {
            startSprite = 12;
            endSprite = 13;
        } else {
            startSprite = 10;
            endSprite = 11;
        }

        // Each pair picks a cap frame and a middle frame for the normal, selected, special and
        // special-selected looks. Their widths are kept in statics, so every call overwrites them.
        leftOffset = auxSprites[2].getModuleWidth(auxSprites[2].getFrameModule(startSprite, 0));
        stepWidth = auxSprites[2].getModuleWidth(auxSprites[2].getFrameModule(endSprite, 0));
        int left = x;
        Sprite lc = auxSprites[2];
        Graphics g1 = screenGraphics;
        int top2 = y;
        int id = startSprite;
        lc.drawFrame(g1, id, 0, left, y, 0, 0, 0);

        // the middle piece is drawn at least once
        int px = x + leftOffset;
        // A do-while draws one middle piece even when w is narrower than one step.
        do {
            Sprite lc2 = auxSprites[2];
            g1 = screenGraphics;
            int xx = px;
            int eid = endSprite;
            lc2.drawFrame(g1, eid, 0, xx, top2, 0, 0, 0);
        } while ((px += stepWidth) + stepWidth < left + w);

        Sprite lc2 = auxSprites[2];
        g1 = screenGraphics;
        int rx = left + w;
        int lid = startSprite;
        // The right cap reuses the left-cap frame with flip flag 1, anchored at x+w.
        lc2.drawFrame(g1, lid, 0, rx, top2, 1, 0, 0);
    }

    private static void drawOptionMenu(int x, int y, int w, boolean hasHeader, boolean hasFooter) {
        // Both widgets are created on first use and then kept across calls.
        if (highlightSprite == null) {
            (highlightSprite = new AnimatedWidget(auxSprites[2], 0, 0)).setAnimation(18, -1);
        }
        if (cursorSprite == null) {
            (cursorSprite = new AnimatedWidget(auxSprites[2], 0, 0)).setAnimation(21, 1);
        }
        int rowY = y + 10;
        int rows = 8;
        // At most 8 rows are drawn, whatever availableCount holds.
        if (8 > availableCount) {
            rows = availableCount;
        }
        int footer = 0;
        if (hasFooter) {
            footer = 60;
        }
        if (hasHeader) {
            GameCanvas.setBlendColor(-856756498);
            // Panel height assumes 48 px per row (45 tall plus 3 gap) plus 20 of padding. For 8
            // rows that is 404, plus 60 with a footer.
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x, y, w, rows * 48 + 20 + footer);
            GameCanvas.setBlendColor(-2013265920);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x - 2, y - 2, 2, rows * 48 + 20 + 4 + footer);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x + w, y - 2, 2, rows * 48 + 20 + 4 + footer);
            // The top border leaves a 20 px gap at x+142..x+162. It is filled only after the 10 px
            // band above, and the bottom gap is filled after the rows.
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x, y - 2, 142, 2);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x, y + rows * 48 + 20 + footer, 142, 2);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x + 162, y - 2, w - 162, 2);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x + 162, y + rows * 48 + 20 + footer, w - 162, 2);
        }
        GameCanvas.setBlendColor(805306368);
        GameCanvas.fillBlended(GameCanvas.mainGraphics, x, y, w, 10);
        if (hasHeader) {
            GameCanvas.setBlendColor(-2013265920);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x + 142, y - 2, 20, 2);
        }
        if (hasFooter) {
            GameCanvas.setBlendColor(805306368);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x, rowY, w, 60);
            rowY += 60;
        }
        int firstRowY = rowY;
        for (int row = 0; row < rows; row++) {
            int item = menuItemAt(lastRow, row);
            int rowHeight;
            int labelWidth;
            int pad;
            // In state 2 the first row is taller (52) and gets 3 extra pixels before row 1.
            if (row == 0 && GameCanvas.gameState == 2) {
                rowHeight = 52;
                labelWidth = 370;
                pad = 5;
            } else {
                rowHeight = 45;
                if (lastRow == 4 && GameCanvas.gameState != 14 || GameCanvas.gameState == 19) {
                    labelWidth = 230;
                } else {
                    labelWidth = 370;
                }
                pad = 3;
            }
            if (row == 1 && GameCanvas.gameState == 2) {
                rowY += 3;
            }
            boolean hovered;
            if (hovered = isHovered(x, rowY, w, rowHeight)) {
                if (row == 0 && GameCanvas.gameState == 2) {
                    if (highlightSprite.animation != 19) {
                        highlightSprite.setAnimation(19, -1);
                    }
                } else {
                    if (highlightSprite.animation != 18) {
                        highlightSprite.setAnimation(18, -1);
                    }
                }
                // Puts the highlight at the right edge of the label band. With w=438 and
                // labelWidth=370 that is x+404, since the shift applies to the difference.
                highlightSprite.x = x + w - (w - labelWidth >> 1);
                highlightSprite.y = rowY;
                highlightSprite.update(GameCanvas.frameDelta);
                // growing flash band over the hovered row
                if (flashHeight > 0) {
                    GameCanvas.setBlendColor(1879048192);
                    GameCanvas.fillBlended(GameCanvas.mainGraphics, x, rowY, w, rowHeight);
                    // Clip to a band of flashHeight centred vertically in the row. The clip is
                    // reset to the full 640x360 screen at the end of every row.
                    GameCanvas.clipArea(screenGraphics, 0, rowY + (rowHeight - flashHeight >> 1), 640, flashHeight);
                    flashHeight += flashSpeed;
                    flashSpeed += 8;
                    if (flashHeight >= rowHeight) {
                        flashHeight = 0;
                    }
                }
                highlightSprite.draw();
                GameCanvas.mainGraphics.setColor(-16777216);
                // The black fill spans from x to the same right edge: (438+370)>>1 = 404.
                GameCanvas.fillArea(GameCanvas.mainGraphics, x, rowY, w + labelWidth >> 1, rowHeight);
                // A hovered band is widened by pad on each side, so it grows past the unhovered
                // band drawn at the same centre.
                drawRepeatedBand(x + (w - labelWidth >> 1) - pad, rowY + (rowHeight >> 1), labelWidth + pad * 2, true, row == 0 && GameCanvas.gameState == 2);
                if (GameCanvas.gameState == 30) {
                    auxSprites[2].drawFrame(screenGraphics, row + 0, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                } else if (row == 0 && GameCanvas.gameState == 2) {
                    auxSprites[2].drawFrame(screenGraphics, 4, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                } else {
                    auxSprites[2].drawFrame(screenGraphics, 0, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                }
                cursorSprite.update(GameCanvas.frameDelta);
                if (cursorSprite.isFinished()) {
                    cursorSprite.setAnimation(20, -1);
                }
                cursorSprite.x = x + 15;
                cursorSprite.y = rowY + (rowHeight >> 1);
                cursorSprite.draw();
                bodyFont.setPalette(1);
            } else {
                GameCanvas.setBlendColor(1879048192);
                GameCanvas.fillBlended(GameCanvas.mainGraphics, x, rowY, w, rowHeight);
                drawRepeatedBand(x + (w - labelWidth >> 1), rowY + (rowHeight >> 1), labelWidth, false, row == 0 && GameCanvas.gameState == 2);
                if (GameCanvas.gameState == 30) {
                    auxSprites[2].drawFrame(screenGraphics, row + 5, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                } else if (row == 0 && GameCanvas.gameState == 2) {
                    auxSprites[2].drawFrame(screenGraphics, 9, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                } else {
                    auxSprites[2].drawFrame(screenGraphics, 5, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                }
                bodyFont.setPalette(0);
            }
            int centerX = x + (w >> 1);
            if (GameCanvas.gameState == 19) {
                centerX = x + ((w - labelWidth >> 1) + 48 + 217 >> 1);
            }
            String separator = "\uff1a";
            String label;
            if (GameCanvas.gameState == 19) {
                label = new StringBuffer().append(getText(0, 10)).append(" ").append(Integer.toString(row + 1)).toString();
            } else {
                if (row == 0 && GameCanvas.gameState == 2) {
                    item = 0;
                }
                label = getText(0, blockTable[lastRow][item]);
                switch (blockTable[lastRow][item]) {
                    case 32:
                        bodyFont.setPalette(2);
                        break;
                    case 33:
                    case 34:
                        // Blinks the icon, shown on frames whose count modulo 10 is 6 to 9.
                        if (!hasSpecial && GameCanvas.frameCount % 10 > 5 && GameCanvas.frameCount % 10 > 5) {
                            sprites[12].drawFrame(screenGraphics, 1, 0, centerX + 180, rowY + (rowHeight >> 1) - 9, 0, 0, 0);
                        }
                        bodyFont.setPalette(3);
                        break;
                    case 83:
                        label = new StringBuffer().append(label).append(separator).append(getText(0, flagA2 ? optionValuesA[1] : optionValuesA[0])).toString();
                        break;
                    case 84:
                        label = new StringBuffer().append(label).append(separator).append(getText(0, flagB2 ? optionValuesB[1] : optionValuesB[0])).toString();
                        break;
                    case 97:
                        label = new StringBuffer().append(label).append(separator).append(getText(0, 35 + settingIndex)).toString();
                        break;
                    case 103:
                        bodyFont.setPalette(3);
                        break;
                    case 123:
                        label = new StringBuffer().append(label).append(separator).append(getText(0, 124 + (isSettingOn() ? 0 : 1))).toString();
                        break;
                    default:
                        break;
                }
            }
            // The label is fitted to labelWidth minus 96, leaving 48 px each side. This matches
            // the clip set for the hovered label.
            String shown = fitText(label, hovered, labelWidth - 96);
            int textOffsetY = 0;
            if (GameCanvas.gameState == 19) {
                textOffsetY = -5;
            }
            if (hovered) {
                if (GameCanvas.gameState == 30) {
                    selectedSlot = row;
                }
                if (GameCanvas.gameState == 19) {
                    labelFont.setPalette(1);
                    labelFont.drawString(screenGraphics, getText(0, codeValues[itemIndices[row]]), centerX - textShift, rowY + (rowHeight >> 1) + 15 + textOffsetY, 3, true);
                }
                GameCanvas.clipArea(screenGraphics, centerX - (labelWidth >> 1) + 48, rowY, labelWidth - 96, 360);
                bodyFont.drawString(screenGraphics, shown, centerX - textShift - (shown.length() >> 1), rowY + (rowHeight >> 1) + textOffsetY, 3, true);
                GameCanvas.clipArea(screenGraphics, 0, 0, 640, 360);
            } else {
                bodyFont.drawString(screenGraphics, shown, centerX - (shown.length() >> 1), rowY + (rowHeight >> 1) + textOffsetY, 3, true);
            }
            // A tap stores the row index in bufY. In state 30 it is mirrored into selectedSlot.
            if (isTapped(x, rowY, w, rowHeight)) {
                bufY = row;
                if (GameCanvas.gameState == 30) {
                    selectedSlot = bufY;
                }
                playEffect(32);
            }
            // two-column layout: after the middle row continue in the right column
            if (lastRow == 4 && GameCanvas.gameState != 14 || GameCanvas.gameState == 19) {
                int splitRow = rows / 2;
                if (rows % 2 == 0) {
                    splitRow--;
                }
                if (row == splitRow && row < rows - 1) {
                    GameCanvas.setBlendColor(805306368);
                    GameCanvas.fillBlended(GameCanvas.mainGraphics, x, rowY + rowHeight, w, 10);
                    x = 325;
                    // One row step above the first row, so the advance at the bottom of the loop
                    // puts the next row level with the top of the left column, at x=325.
                    rowY = firstRowY - (rowHeight + 3);
                    GameCanvas.setBlendColor(805306368);
                    GameCanvas.fillBlended(GameCanvas.mainGraphics, 325, rowY + rowHeight + 3 - 10, w, 10);
                }
            }
            rowY += rowHeight + 3;
            GameCanvas.clipArea(screenGraphics, 0, 0, 640, 360);
        }
        GameCanvas.setBlendColor(805306368);
        GameCanvas.fillBlended(GameCanvas.mainGraphics, x, rowY - 3, w, 10);
        if (hasHeader) {
            GameCanvas.setBlendColor(-2013265920);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x + 142, y + rows * 48 + 20 + footer, 20, 2);
        }
        if (GameCanvas.gameState == 2) {
            // Taps are handled before the hover look is drawn, so a state change takes effect on
            // this frame's button handling.
            if (isTapped(10, 259, 54, 41)) {
                bufY = 0;
                changeState(5);
            }
            if (isHovered(10, 259, 54, 41)) {
                drawButtonFrame(10, 299, 54, true);
                auxSprites[2].drawFrame(screenGraphics, 27, 0, 37, 279, 0, 0, 0);
            } else {
                drawButtonFrame(10, 299, 54, false);
                auxSprites[2].drawFrame(screenGraphics, 22, 0, 37, 279, 0, 0, 0);
            }
            if (isTapped(10, 310, 54, 41)) {
                changeState(3);
                initMenu(4);
            }
            if (isHovered(10, 310, 54, 41)) {
                drawButtonFrame(10, 350, 54, true);
                auxSprites[2].drawFrame(screenGraphics, 28, 0, 37, 330, 0, 0, 0);
            } else {
                drawButtonFrame(10, 350, 54, false);
                auxSprites[2].drawFrame(screenGraphics, 23, 0, 37, 330, 0, 0, 0);
            }
            if (isTapped(576, 310, 54, 41)) {
                closing = false;
                changeState(28);
                lastB = 13;
                initMenu(3);
                lastA = 8;
            }
            if (isHovered(576, 310, 54, 41)) {
                drawButtonFrame(576, 350, 54, true);
                auxSprites[2].drawFrame(screenGraphics, 31, 0, 603, 330, 0, 0, 0);
                // Returns early so the unhovered frame of this button is not drawn over the
                // hovered one.
                return;
            }
            drawButtonFrame(576, 350, 54, false);
            auxSprites[2].drawFrame(screenGraphics, 26, 0, 603, 330, 0, 0, 0);
        }
    }

    private static void drawBackground(boolean hidden) {
        if (!hidden && auxSprites[1] != null) {
            Sprite lc = auxSprites[1];
            Graphics g = screenGraphics;
            lc.drawFrame(g, 1, 0, 0, 0, 0, 0, 0);
        }

    }

    private static void drawScreen() {
        drawBackground(false);
        if (lastB == 121) {
            short[] ss = wrapText(bodyFont, getText(0, lastB), 600);
            Sprite font = bodyFont;
            Graphics graphics = screenGraphics;
            String text = getText(0, lastB);
            font.drawWrapped(graphics, text, ss, 320, 180, 0, 100, 3, -1);
            // Key 131072 closes the message and opens menu 4 in state 3 with no selection.
            if (isPressed(131072)) {
                overlayAlpha = 255;
                fadeFrames = 3;
                initMenu(4);
                bufY = -1;
                changeState(3);
                int delay = 30;
                playSound(delay, 1);
            }

            drawDialogButtons("", getText(0, 17));
        } else {
            if (lastA > 0 && GameCanvas.gameState != 23) {
                getText(0, lastA);
            }

            drawOptionEntry(101, 150, 438);
            bodyFont.setPalette(1);
            short[] ss = wrapText(bodyFont, getText(0, lastB), 600);
            Sprite font = bodyFont;
            Graphics graphics = screenGraphics;
            String text = getText(0, lastB);
            font.drawWrapped(graphics, text, ss, 320, 110, 0, 100, 3, -1);

            // The second button is blank on row 0 and in states 23 and 13.
            drawDialogButtons(getText(0, 79), lastRow != 0 && GameCanvas.gameState != 23 && GameCanvas.gameState != 13 ? getText(0, 17) : "");
            handleMenuInput(availableCount);
            drawMenuOverlay();
        }

    }
}
