import javax.microedition.lcdui.Graphics;

/**
 * Main game screen — renders all UI, playfield, menus, HUD, and handles input.
 */
final class GameScreen extends GameCanvas implements Runnable {

    public static int mode;
    private static Sprite bodyFont;
    static Sprite titleFont;
    public static Sprite[] sprites;
    public static Sprite[] auxSprites;
    private static boolean initDone;
    private static Graphics screenGraphics;

    public static Actor bannerSprite;
    public static Actor bossActor;
    public static Actor buttonSprite;
    public static Actor dialogObject;
    public static int currentLevel;

    private static int layoutWidth;
    private static int layoutHeight;
    static int jumpX;
    static int jumpY;
    static int keyC;
    static int focusIndex;
    public static Actor hero;

    private static int frameCount;
    public static int cameraX;
    public static int score;
    private static int checkpointScore;
    private static int delayB;
    public static int lives;

    private static int cameraX2;
    private static int lastIndexA;
    private static int lastIndexB;
    private static int cursorIndex2;
    private static String[] labels;
    private static int labelCount;
    private static int[] labelValues;
    private static int cursorStep;
    private static int cursorBase;
    public static int levelIndex;
    public static int activeGroup;
    public static boolean musicEnabled;
    private static boolean backgroundDrawn;
    private static boolean flashActive;
    private static int flashColor;
    private static Graphics backGraphics;
    private static int lastKillGroup;
    private static int bonusScore;
    private static int itemC;
    public static Hero hero2;
    public static Actor hudActor;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] actorQueue;
    public static int queueCount;
    static final int[] levelTypes;
    public static int bufY;
    public static int currentState;
    private static int menuHeight;
    private static int countC;
    static byte[] saveData;
    private static int elapsedTicks2;
    public static int bannerTimer2;
    private static int alpha;
    private static int fadeRed;
    private static int fadeGreen;
    private static int fadeBlue;

    // Draws a bar from an end cap, repeated middle segments and a mirrored end cap.
    private static void drawTiledBar(int x, int y, int width, boolean isActive) {
        // Active and inactive bars use different frame pairs: 41/40 when active, 43/42 otherwise.
        int leftFrame = isActive ? 41 : 43;
        int rightFrame = isActive ? 40 : 42;
        
        // Segment widths are measured once, on the first call, and cached in
        // lastIndexA/lastIndexB, with -1 meaning not yet measured. Later calls reuse these widths
        // whichever frame pair they draw.
        if (lastIndexA == -1)
            lastIndexA = auxSprites[2].getModuleWidth(auxSprites[2].getFrameModule(rightFrame, 0));
        if (lastIndexB == -1)
            lastIndexB = auxSprites[2].getModuleWidth(auxSprites[2].getFrameModule(leftFrame, 0));
            
        auxSprites[2].drawFrame(screenGraphics, rightFrame, 0, x, y, 0, 0, 0);
        
        int currentX = x + lastIndexA;
        // A do-while always draws at least one middle segment, even for a width narrower than the
        // caps. With x=0, width=54, cap=10 and segment=8, segments land at 10, 18, 26, 34 and 42.
        do {
            auxSprites[2].drawFrame(screenGraphics, leftFrame, 0, currentX, y, 0, 0, 0);
        } while ((currentX += lastIndexB) + lastIndexB < x + width);
        
        // A last segment is placed flush against the right cap to fill whatever gap the loop left;
        // in the example it lands at 36 and overlaps the one at 42.
        auxSprites[2].drawFrame(screenGraphics, leftFrame, 0, x + width - lastIndexA - lastIndexB, y, 0, 0, 0);
        auxSprites[2].drawFrame(screenGraphics, rightFrame, 0, x + width, y, 1, 0, 0);
    }

    /**
     * layoutWidth and layoutHeight end up holding the left and right bar widths, or -1 when that
     * side is not drawn.
     */
    private static void drawDialogButtons(String leftMsg, String rightMsg) {
        boolean isDisabled = false;
        layoutWidth = -1;
        layoutHeight = -1;
        
        if (leftMsg != null && leftMsg != "" && leftMsg != getText(0, 79)) {
            // In game states 21 and 8 the left bar is not drawn, but its tap area is still tested.
            // With layoutWidth at -1 that area is only 29 pixels wide.
            if (GameCanvas.gameState != 21 && GameCanvas.gameState != 8) {
                if (leftMsg.equals(getText(0, 16)) || leftMsg.equals(getText(0, 14))) {
                    titleFont.measure(leftMsg, null);
                    layoutWidth = Sprite.measuredWidth + 30;
                } else {
                    layoutWidth = 54;
                }
                    
                // The hit box reaches 15 pixels past each end of the bar and runs from y 303 down
                // to 374.
                drawTiledBar(0, 359, layoutWidth, isHovered(-15, 303, layoutWidth + 30, 71));
                
                if (leftMsg.equals(getText(0, 16)) || leftMsg.equals(getText(0, 14))) {
                    titleFont.setPalette(0);
                    titleFont.drawString(screenGraphics, leftMsg, 0 + (layoutWidth >> 1), 339, 3, true);
                }
            }
            // A tap queues key code 131072 or 262144, so on-screen buttons go through the same
            // isPressed checks as keys.
            if (isTapped(-15, 303, layoutWidth + 30, 71)) {
                queueInput(262144);
            }
        }
        
        if (rightMsg != null && rightMsg != "") {
            if (rightMsg.equals(getText(0, 18)) || rightMsg.equals(getText(0, 15))) {
                titleFont.measure(rightMsg, null);
                layoutHeight = Sprite.measuredWidth + 30;
            } else {
                layoutHeight = 54;
            }
                
            // Right-side bars are laid out from x 639 leftwards. Frame 29 is the hovered icon and
            // frame 24 the normal one.
            isDisabled = isHovered(639 - layoutHeight - 15, 303, layoutHeight + 30, 71);
            drawTiledBar(639 - layoutHeight, 359, layoutHeight, isDisabled);
            
            if (rightMsg.equals(getText(0, 18)) || rightMsg.equals(getText(0, 15))) {
                titleFont.setPalette(0);
                titleFont.drawString(screenGraphics, rightMsg, 639 - (layoutHeight >> 1), 339, 3, true);
            } else if (isDisabled) {
                auxSprites[2].drawFrame(screenGraphics, 29, 0, 639 - (layoutHeight >> 1), 339, 0, 0, 0);
            } else {
                auxSprites[2].drawFrame(screenGraphics, 24, 0, 639 - (layoutHeight >> 1), 339, 0, 0, 0);
            }
            if (isTapped(639 - layoutHeight - 15, 303, layoutHeight + 30, 71)) {
                queueInput(131072);
            }
        }
    }

    private static void drawTitleBackground() {
        try {
            // The sprite is loaded from pack "/2" only once. If loading throws, the slot stays
            // null and the next call tries again; the exception is swallowed, so nothing is drawn
            // that frame.
            if (auxSprites[1] == null) {
                GameCanvas.openPack("/2");
                auxSprites[1] = loadSprite(1);
                auxSprites[1].buildModules(0, 0, -1, -1);
                auxSprites[1].setCached(true);
                GameCanvas.closePack();
            }
            ensureMapBuffer();
            auxSprites[1].drawFrame(backGraphics, 1, 0, 0, 0, 0, 0, 0);
        } catch (Exception e1) {}
    }

    private static void drawSubtitlePanel(int y, String title) {
        drawBackground(false);
        auxSprites[3].drawFrame(screenGraphics, 19, 0, 320, y, 0, 0, 0);
        auxSprites[3].drawFrame(screenGraphics, 20, 0, 188, y, 0, 0, 0);
        
        // The fill spans x 100 to 540 and starts 14 pixels below the title's centre line.
        GameCanvas.mainGraphics.setColor(-14274509);
        GameCanvas.fillRect(GameCanvas.mainGraphics, 100, y + 14, 440, 276);
        
        bodyFont.setPalette(0);
        bodyFont.drawString(screenGraphics, title, 320, y, 3, true);
    }

    private static void drawScoreboard() {
        initDone = true;
        drawSubtitlePanel(50, getText(0, 5));
        
        bodyFont.setPalette(0);
        bodyFont.drawString(screenGraphics, getText(0, 35 + cursorIndex2), 320, 85, 3, true);
        
        if (isHovered(210, 45, 50, 80))
            auxSprites[2].drawFrame(screenGraphics, 39, 0, 260, 85, 0, 0, 0);
        else
            auxSprites[2].drawFrame(screenGraphics, 35, 0, 260, 85, 0, 0, 0);
            
        if (isHovered(380, 45, 50, 80))
            auxSprites[2].drawFrame(screenGraphics, 38, 0, 380, 85, 0, 0, 0);
        else
            auxSprites[2].drawFrame(screenGraphics, 34, 0, 380, 85, 0, 0, 0);
            
        int totalScore = 0;
        
        for (int i = 0; i < 8; i++) {
            bodyFont.drawString(screenGraphics, new StringBuffer()
                .append(getText(0, 10))
                .append(" ")
                .append(bufY + i + 1)
                .toString(), 120, 95 + i * 24, 20, true);
                
            short entryScore;
            // saveData holds three tables of eight shorts starting at byte 83, indexed by 83 +
            // table*16 + entry*2. Table 2, entry 5 reads byte 125. Zero or negative entries show
            // as "-".
            if ((entryScore = readShort(saveData, 83 + (cursorIndex2 << 4) + (bufY + i << 1))) <= 0) {
                bodyFont.drawString(screenGraphics, "-", 520, 95 + i * 24, 24, true);
            } else {
                bodyFont.drawString(screenGraphics, GameCanvas.formatNumber(entryScore, 8), 520, 95 + i * 24, 24, true);
            }
        }
        
        // The total always sums all eight entries of the table, independent of bufY. It is kept in
        // an int, so the sum of shorts cannot wrap.
        for (int i = 0; i < 8; i++) {
            totalScore += readShort(saveData, 83 + (cursorIndex2 << 4) + (i << 1));
        }
        
        bodyFont.drawString(screenGraphics, getText(0, 23), 120, 297, 20, true);
        
        if (totalScore <= 0) {
            bodyFont.drawString(screenGraphics, "-", 520, 297, 24, true);
        } else {
            bodyFont.drawString(screenGraphics, GameCanvas.formatNumber(totalScore, 8), 520, 297, 24, true);
        }
        
        drawDialogButtons("", getText(0, 17));
        
        if (isPressed(16388)) {
            if (bufY > 0) {
                --bufY;
                playSound(23, 1);
            }
        } else if (isPressed(33024)) {
            if (bufY < 0) {
                ++bufY;
                playSound(23, 1);
            }
        } else if (isPressed(8256) || isTapped(380, 25, 70, 120)) {
            // The table index wraps in both directions over 0..2.
            cursorIndex2 = ++cursorIndex2 % 3;
            playSound(23, 1);
        } else if (isPressed(4112) || isTapped(190, 25, 70, 120)) {
            if (--cursorIndex2 < 0)
                cursorIndex2 = 2;
            playSound(23, 1);
        } else if (isPressed(131072)) {
            enterState(3);
            initMenu(4);
            playSound(30, 1);
        }
    }

    private static void drawLevelSelect() {
        initDone = true;
        
        int startY = 10;
        // frameCount 14 draws the list as a translucent overlay over the rendered game frame,
        // pushing content down by 10 pixels.
        if (frameCount == 14) {
            renderFrame(true);
            startY = 20;
            GameCanvas.setArgb(-856756498);
            GameCanvas.fillArgbRect(screenGraphics, 20, 30, 600, countC - 10 - 10);
            GameCanvas.mainGraphics.setColor(-16777216);
            GameCanvas.fillRect(GameCanvas.mainGraphics, 20, 38, 600, 27);
            GameCanvas.setArgb(-2013265920);
            GameCanvas.fillArgbRect(screenGraphics, 20, 28, 600, 2);
            GameCanvas.fillArgbRect(screenGraphics, 20, 30 + countC - 10 - 10, 600, 2);
            GameCanvas.fillArgbRect(screenGraphics, 18, 28, 2, countC - 10 + 4);
            GameCanvas.fillArgbRect(screenGraphics, 620, 28, 2, countC - 10 + 4);
            bodyFont.setPalette(0);
            bodyFont.drawString(screenGraphics, getText(0, 6), 320, 40, 17, true);
            drawBackground(true);
        } else {
            drawBackground(false);
            getText(0, 6);
        }
        
        int yOffset = startY + 37 + 2 + (menuHeight - titleFont.getTextHeight(1)) / 2;
        
        GameCanvas.setClip(screenGraphics, 0, 0, 640, 360);
        
        // Arrow hit boxes are 70x70 and centred on the arrows at x 20 and 620.
        if (isHovered(-15, yOffset - 35, 70, 70))
            auxSprites[2].drawFrame(screenGraphics, 39, 0, 20, yOffset, 0, 0, 0);
        else
            auxSprites[2].drawFrame(screenGraphics, 35, 0, 20, yOffset, 0, 0, 0);
            
        if (isHovered(585, yOffset - 35, 70, 70))
            auxSprites[2].drawFrame(screenGraphics, 38, 0, 620, yOffset, 0, 0, 0);
        else
            auxSprites[2].drawFrame(screenGraphics, 34, 0, 620, yOffset, 0, 0, 0);
            
        // Tapped arrows queue the same codes the key checks below test, so touch and keys page
        // identically.
        if (isTapped(-15, yOffset - 35, 70, 70)) {
            queueInput(4112);
        }
        if (isTapped(585, yOffset - 35, 70, 70)) {
            queueInput(8256);
        }
        
        int textHeight = drawText(titleFont, 1, labels[bufY], 320, yOffset, 588, 360, 0, 3);
        
        if (bufY == 3) {
            int textTop = yOffset - titleFont.getTextHeight(textHeight) / 2;
            sprites[11].drawFrame(screenGraphics, 17, 0, 317, textTop + 20, 0, 0, 0);
            
            if (frameCount == 14) {
                sprites[53].drawFrame(screenGraphics, 0, 0, 320, textTop + titleFont.getTextHeight(3) + labelCount, 0, 0, 0);
            } else {
                sprites[53].drawFrame(screenGraphics, 0, 0, 320, textTop + titleFont.getTextHeight(3) + labelCount, 0, 0, 0);
            }
        }
        
        // The counter shows the overall position across all six groups. With labelValues
        // {2,3,...}, bufY=1 and cursorStep=2, it reads 4/cursorBase.
        int pageOffset = 0;
        for (int i = 0; i < bufY; i++) {
            pageOffset += labelValues[i];
        }
        
        titleFont.drawString(screenGraphics, new StringBuffer()
            .append(pageOffset + cursorStep)
            .append("/")
            .append(cursorBase)
            .toString(), 320, 310, 33, true);
            
        drawDialogButtons("", getText(0, 17));
        
        if (isPressed(4112)) {
            if (cursorStep > 1) {
                --cursorStep;
            } else {
                // Adding 6 keeps the result non-negative, since Java's % keeps the sign of the
                // dividend; bufY 0 steps back to 5. Stepping back from step 1 lands on the
                // previous group's last step. labels and labelValues need at least six entries.
                bufY = (bufY - 1 + 6) % 6;
                cursorStep = labelValues[bufY];
            }
            playSound(23, 1);
        } else if (isPressed(8256)) {
            if (labelValues[bufY] > cursorStep) {
                ++cursorStep;
            } else {
                // Stepping past a group's last step moves to step 1 of the next group, wrapping
                // after group 5.
                cursorStep = 1;
                bufY = ++bufY % 6;
            }
            playSound(23, 1);
        }
        
        if (isPressed(131072)) {
            cursorStep = 1;
            enterState(frameCount);
            playSound(30, 1);
        }
    }

    // Inserts the actor keeping the queue ordered by depth, then by sort key.
    private static void insertActorSorted(Actor actor) {
        // The queue must already be sorted and have room for one more element; no bounds check is
        // made. An actor whose depth and sortKey equal existing ones is placed before them.
        int pos;
        for (pos = 0; pos < queueCount && 
             actorQueue[pos].depth < actor.depth; ++pos) {
        }
        
        while (pos < queueCount && 
               actorQueue[pos].depth == actor.depth && 
               actor.sortKey > actorQueue[pos].sortKey) {
            ++pos;
        }
        
        // The shift runs from the end backwards so no element is overwritten before it moves.
        for (int slot = queueCount; slot > pos; --slot) {
            actorQueue[slot] = actorQueue[slot - 1];
        }
        
        actorQueue[pos] = actor;
        ++queueCount;
    }

    private static void updateSpecialActors() {
        for (int i = 0; i < actorCount; ++i) {
            Actor actor;
            if ((actor = actors[i]) != null && 
                actor.type == 24 && 
                (actor.state == 9 || 
                 actor.state == 10 || 
                 actor.state == 8)) {
                actor.update();
            }
        }
    }

    private static void updateGame() {
        int colorR;
        int colorG;
        int colorB;
        int argb;
        
        // A collection is forced when less than 10 KB of heap is free.
        if (Runtime.getRuntime().freeMemory() < 10240L)
            System.gc();
            
        elapsedTicks2 += GameCanvas.frameTicks;
        
        if (flashActive || musicEnabled)
            GameCanvas.advanceEffects(GameCanvas.frameTicks);
            
        if (bannerTimer2 > 0) {
            --bannerTimer2;
            // The flash fades linearly with the timer; a timer starting at 8 begins at full
            // colour. fadeRed 200 at timer 4 gives 100. The masks keep each channel inside its own
            // byte.
            colorR = fadeRed * bannerTimer2 / 8;
            colorG = fadeGreen * bannerTimer2 / 8;
            colorB = fadeBlue * bannerTimer2 / 8;
            argb = alpha << 24 & -16777216 | colorR << 16 & 16711680 | colorG << 8 & '\uff00' | colorB & 255;
            flashActive = true;
            flashColor = argb;
        }
        
        Actor.changed = false;
        int counter;
        
        // In type-3 levels, actors run in groups. The first eligible actor in phase 0 with a group
        // above 0 activates its whole group. Members are then marked -1, and only -1 actors
        // update.
        if (levelTypes[levelIndex] == 3) {
            counter = 0;
            
            for (int index = 0; index < actorCount; ++index) {
                if (actors[index] != null)
                    actors[index].preUpdate();
                    
                // An actor is eligible only with flag 256 clear, and either phase below 2 with
                // flag 32 clear, or flag 16 set.
                if (actors[index] != null && 
                    (actors[index].flags & 256) == 0 && 
                    ((actors[index].phase < 2 && (actors[index].flags & 32) == 0) || 
                    (actors[index].flags & 16) != 0)) {
                    
                    if (activeGroup == 0 && actors[index].phase < 1 && 
                        actors[index].group > 0) {
                        activeGroup = actors[index].group;
                        for (int other = 0; other < actorCount; ++other) {
                            if (actors[other] != null && 
                                actors[other].group == activeGroup) {
                                lastKillGroup = actors[other].groupTag;
                                actors[other].activate();
                            }
                        }
                    }
                    
                    if (actors[index].group == activeGroup)
                        actors[index].group = -1;
                        
                    if (actors[index].group == -1) {
                        ++counter;
                        actors[index].update();
                        // Slots are re-checked after each update because an update can clear
                        // actors[index].
                        if (actors[index] != null && 
                            actors[index].partner != null && 
                            actors[index].partner.type != 10) {
                            actors[index].partner.update();
                        }
                        if (actors[index] != null && 
                            actors[index].effect != null) {
                            actors[index].effect.update();
                        }
                    }
                }
            }
            
            // Once no active actor remains, pending items are paid out: itemC 3 adds 1800 to score
            // and hero2.sortKey, and 60 to bonusScore. score is rebuilt from the checkpoint value
            // in delayB. Resetting activeGroup lets the next group activate.
            if (counter == 0 && itemC != 0) {
                colorR = itemC * 600;
                score = delayB += colorR;
                hero2.sortKey += colorR;
                hero2.refresh(true);
                bonusScore += itemC * 20;
                itemC = 0;
                lastKillGroup = -1;
                activeGroup = 0;
            }
        } else {
            // Outside type-3 levels, every eligible actor except type 71 updates each tick, with
            // any pending action run first.
            for (counter = 0; counter < actorCount; ++counter) {
                if (actors[counter] != null)
                    actors[counter].preUpdate();
                    
                if (actors[counter] != null && 
                    (actors[counter].flags & 256) == 0 && 
                    ((actors[counter].phase < 2 && (actors[counter].flags & 32) == 0) || 
                    (actors[counter].flags & 16) != 0) && 
                    actors[counter].type != 71) {
                    
                    if (actors[counter] != null && 
                        actors[counter].hasPendingAction()) {
                        actors[counter].runPendingAction();
                    }
                    actors[counter].update();
                    if (actors[counter] != null && 
                        actors[counter].partner != null) {
                        actors[counter].partner.update();
                    }
                    if (actors[counter] != null && 
                        actors[counter].effect != null) {
                        actors[counter].effect.update();
                    }
                }
            }
        }
        
        hero2.update();
        
        if (hero2.partner != null) {
            hero2.partner.update();
        }
        
        if (hero2.effect != null) {
            hero2.effect.update();
        }
        
        if (hero2.attachment != null && 
            hero2.attachment.type == -999) {
            hero2.attachment.update();
        }
        
        if (hero != null) {
            hero.animate();
            // In state 54, a tap on (jumpX, jumpY) or key 32 starts state 55. The tap is also
            // queued as key 32.
            if (hero.state == 54 && 
                (isAreaTapped(jumpX, jumpY) || 
                isPressed(32))) {
                hero.setState(55);
                hero.flags &= -65;
                if (isAreaTapped(jumpX, jumpY)) {
                    queueInput(32);
                }
            } else if (hero.state == 55 && 
                       hero.frame == hero.animation.getFrameCount(55) - 2) {
                setNextState(-1);
            } else if (isAreaTapped(keyC, focusIndex)) {
                hero.flags |= 64;
                hero.hold();
            } else if (hero.state != 55) {
                hero.setState(54);
                hero.flags &= -65;
            }
        }
        
        if (levelTypes[levelIndex] == 3) {
            if (Actor.spawnPending)
                Actor.spawnQueued();
            updatePlayfield();
        } else {
            updateCamera(cameraX2);
        }
        
        if (hudActor != null && 
            hudActor.status[0] == 1 && 
            GameCanvas.gameState != 13 && 
            GameCanvas.gameState != 31 && 
            hudActor.state != 4 && 
            hudActor.state != 5) {
            
            // Alert 1 blinks an icon on even ticks. Alert 2 switches to state 13 with currentState
            // 56 and resets bufY.
            switch (hudActor.checkAlert()) {
                case 1:
                    if (GameCanvas.frameTicks % 2 == 0) {
                        sprites[9].drawFrame(screenGraphics, 38, 0, 600, 180, 0, 0, 0);
                    }
                    break;
                case 2:
                    currentState = 56;
                    enterState(13);
                    bufY = 0;
                    break;
                default:
                    break;
            }
        }
        
        if (bannerSprite != null && 
            bannerSprite.readyFlags[2] && 
            bannerSprite.readyFlags[1]) {
            // bannerSprite is re-checked on every pass because a queued step can clear it.
            while (bannerSprite != null && bannerSprite.hasQueuedStep()) {
                bannerSprite.runQueuedStep();
            }
            if (levelTypes[levelIndex] == 3) {
                // Records the values that the type-3 payout above rebuilds score from.
                checkpointScore = cameraX;
                delayB = score;
            }
        }
    }

    private static boolean isNotCutscene() {
        return GameCanvas.gameState == 12 || 
               GameCanvas.gameState == 13 ? false : true;
    }

    public static void pauseGame() {
        // musicEnabled acts as the paused flag: while set, effects keep advancing, and resumeGame
        // acts only when it is set.
        musicEnabled = true;
        backgroundDrawn = false;
    }

    public static void resumeGame() {
        if (musicEnabled) {
            musicEnabled = false;
            backgroundDrawn = false;
            // Resuming restarts music track 0, clears keys and forces the background to be
            // redrawn.
            GameCanvas.playMusic(0, false);
            GameCanvas.clearKeys(0);
        }
    }

    private static void resetClip() {
        GameCanvas.setViewport(0, 0, 640, 360);
        // A 1x1 clip at (-1, -1) keeps later drawing on screenGraphics off screen until the clip
        // is set again.
        GameCanvas.setClip(screenGraphics, -1, -1, 1, 1);
        GameCanvas.setRenderMode(4, false);
    }
}
