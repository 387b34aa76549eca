import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import midlettocoreletlib.rms.RecordStore;

/**
 * Menu screens of the game: handling of the chosen menu actions and drawing
 * of the menu panels, rows and confirmation boxes.
 */
public final class GameEngine {

    /** Shared game state back-reference. */
    GameState game;
    byte code = 102;
    boolean promptOpen;
    final byte[] rowOffset = DataTables.layoutOffsets;
    final byte[] itemYs = DataTables.cellTops;
    final byte[] itemFonts = DataTables.cellFlags;

    boolean routeFlag = true;
    boolean pageFlag;

    /** Menu typeface. */
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /** Reusable buffer for the text of one menu row. */
    final StringBuffer textBuffer = new StringBuffer(300);
    /** Runtime string pool. */
    String[] labels = new String[98];

    /** Label index of the question shown in the confirmation box. */
    byte scrollY;
    /** Label ids of the entries of each menu screen. */
    byte[][] itemList = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28},
            {7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};
    /** Entry kind per screen: 2 = on/off switch, above 2 = numeric value, else plain label. */
    final byte[][] actionType = {{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {5, 3, 0, 2}, {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0}, {0, 0}, {0, 0}};
    /** On/off state of switch entries per screen. */
    final boolean[][] selected = new boolean[10][7];
    /** Numeric value of value entries per screen. */
    final int[][] linkauto = new int[10][7];

    /** Image index (minus 80) of each menu part. */
    final short[] startRow = GameTables.offsetX;
    /** X offset of each menu part inside the panel. */
    final short[] colX = GameTables.colOffsetX;
    /** Y offset of each menu part inside the panel. */
    final short[] colMetricA = GameTables.colOffsetY;
    /** Width of each menu part. */
    final short[] colMetricB = GameTables.widths;
    /** Height of each menu part. */
    final short[] colMetricC = GameTables.cellWidths3;
    /** Source x of each menu part. */
    final short[] colMetricD = GameTables.cellHeights;
    /** Source y of each menu part. */
    final short[] posZ = GameTables.padY;
    /** Repeat count of each menu part. */
    final byte[] posX = GameTables.costTable;
    /** Vertical step between repeats of each menu part. */
    final byte[] posY = GameTables.altCostTable;

    /** Menu screen being drawn. */
    byte screen;
    /** Highlighted row of the current screen. */
    byte itemCursor;
    /** Number of rows of the current screen. */
    short itemCount;
    /** Menu palette. */
    final int[] color = {7830905, 12830400, 10198933, 4606268, 2566181, 9144401, 14933918, 13092251, 5854509, 3485720,
            5791324, 3685434};
    /** Start x of the button outline lines (values of 50 and above are shifted by 50). */
    final byte[] xx = {0, 0, 2, 2, 2, 93, 94, 94, 1, 1, 92, 92, 3, 3, 4, 91};
    /** Start y of the button outline lines. */
    final byte[] yy = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    /** End x of the button outline lines (values above 50 are shifted by 50). */
    final byte[] endX = {93, 0, 92, 2, 93, 93, 94, 1, 1, 92, 92, 3, 3, 90, 91, 91};
    /** End y of the button outline lines. */
    final byte[] endY = {0, 20, 2, 19, 19, 19, 20, 20, 1, 1, 18, 18, 3, 3, 17, 3};
    /** Palette index of the button outline lines. */
    final byte[] cc = {1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};
    final byte[] optionOffsets = {0, 1, 0, 0, 126, 2, 125};
    final byte[] optionFlags = {0, 1, 0, 0, 0, 0, 0};
    final byte[] optionWidths = {2, 1, 1, 1, 1, 0, 0};
    final byte[] optionLimits = {2, 1, 1, 127, 127, 127, 127};
    final byte[] stageData = DataTables.stageData;
    int textX;
    int textY;
    int tempValue;
    /** Top of the area left free below the preview sprite. */
    short contentTop;
    /** Height of the area left free below the preview sprite. */
    short contentHeight;
    /** Text page to show. */
    short pageId;
    /** Number of lines of the loaded text page. */
    short pageLines;
    boolean textReady = false;
    byte returnPage;
    byte pageCursor;
    byte pageOffset;
    /** Panel bounds. */
    short clipX;
    short clipY;
    short clipW;
    short clipH;
    /** Screen to switch to. */
    byte selStage;
    /** Screen to return to. */
    byte safeOverlayOn;
    /** Chosen menu action. */
    byte selPos = 0;
    /** Cursor to restore when returning. */
    byte savedCursor = 0;
    byte rowIndex = 0;
    byte partIndex = 0;
    short ornX;
    short ornY;
    short layoutLeft;
    short layoutTop;
    short layoutWidth;
    int partX = 0;
    int partY = 0;
    /** Part drawn for the current row (the next part when highlighted). */
    byte drawPart;
    int workX = 0;
    int workY = 0;
    int workEndX = 0;
    int workEndY = 0;
    int sliceInset = 0;
    int sliceIndex = 0;
    int regionX;
    int regionY;
    int regionW;
    int regionH;
    short layoutHeight;
    byte spriteMode;
    byte spriteId = 0;
    byte spriteFrame = 7;
    byte spriteRepeat = 0;
    byte repeatIndex;
    int spriteX;
    int spriteY;
    int baseX;
    int baseY;
    int noteTimer;

    /** Runs the chosen main menu action; false when the menu closes. */
    final boolean advanceState() {
        if (selPos == 20) {
            try {
                // Continuing needs at least three record stores; a null list counts as none. With
                // fewer, the action becomes 23, the same value startNote handles by starting level
                // 0 with text page 0.
                if (RecordStore.listRecordStores() != null && RecordStore.listRecordStores().length >= 3) {
                    safeOverlayOn = selStage;
                    selStage = 1;
                    savedCursor = itemCursor;
                    itemCursor = 0;
                } else {
                    selPos = 23;
                }
            } catch (Exception e) {}
        } else if (selPos == 3) {
            // Every screen switch keeps the current screen and cursor in safeOverlayOn and
            // savedCursor so action 17 can restore them.
            safeOverlayOn = selStage;
            selStage = 2;
            savedCursor = itemCursor;
            itemCursor = 0;
            pageId = 1;
            noteTimer = 0;
            // seedTextCache loads the page set in pageId, so pageId must be set first; its line
            // count becomes the row count.
            seedTextCache();
            itemCount = pageLines;
        } else if (selPos == 1) {
            safeOverlayOn = selStage;
            selStage = 2;
            savedCursor = itemCursor;
            itemCursor = 0;
            pageId = 33;
            noteTimer = 0;
            seedTextCache();
            itemCount = pageLines;
        } else if (selPos == 4) {
            safeOverlayOn = selStage;
            selStage = 3;
            savedCursor = itemCursor;
            itemCursor = 0;
        } else if (selPos == 6) {
            // Errors from the property lookup or the platform request are ignored and the menu
            // stays open.
            try {
                String url = game.midlet.getAppProperty("SiteURL");
                game.midlet.platformRequest(url);
            } catch (Exception e) {}
        } else if (selPos == 0) {
            // The saved-games screen opens only when at least one save exists; otherwise this
            // falls back to action 23 like the record store check.
            if (game.saveCount > 0) {
                safeOverlayOn = selStage;
                selStage = 4;
                savedCursor = itemCursor;
                itemCursor = 0;
            } else {
                selPos = 23;
            }
        } else if (selPos == 2) {
            // The menu closes only when the restore succeeds; otherwise it stays open on the same
            // screen.
            if (restoreSave(true)) {
                game.showGame = true;
                return false;
            }
        } else if (selPos == 21) {
            return false;
        } else if (selPos == 22) {
            return false;
        }
        return true;
    }

    /** Runs the chosen level or in-game menu action; false when the menu closes. */
    final boolean startNote() {
        // Actions 23 to 28 start levels 0 to 5. Only level 0 opens text page 0 first; the others
        // go straight to screen 9. Both return to screen 9.
        if (selPos == 23) {
            startLevel((byte) 0);
            safeOverlayOn = 9;
            selStage = 2;
            pageId = 0;
            noteTimer = 0;
            seedTextCache();
        } else if (selPos == 24) {
            startLevel((byte) 1);
            safeOverlayOn = 9;
            selStage = 9;
        } else if (selPos == 25) {
            startLevel((byte) 2);
            safeOverlayOn = 9;
            selStage = 9;
        } else if (selPos == 26) {
            startLevel((byte) 3);
            safeOverlayOn = 9;
            selStage = 9;
        } else if (selPos == 27) {
            startLevel((byte) 4);
            safeOverlayOn = 9;
            selStage = 9;
        } else if (selPos == 28) {
            startLevel((byte) 5);
            safeOverlayOn = 9;
            selStage = 9;
        } else if (selPos == 7) {
            return false;
        } else if (selPos == 12) {
            // scrollY selects the question label that the confirmation box shows.
            scrollY = 81;
            if (rePlayGame(selStage, itemCursor)) {
                startLevel(game.stage);
                return false;
            }
        } else if (selPos == 8) {
            scrollY = 78;
            if (rePlayGame(selStage, itemCursor)) {
                saveState(true);
                return false;
            }
        } else if (selPos == 9) {
            scrollY = 79;
            if (rePlayGame(selStage, itemCursor) && restoreSave(true)) {
                return false;
            }
        } else if (selPos == 10) {
            // The return screen is set to -1 here, not to the current screen.
            safeOverlayOn = -1;
            selStage = 2;
            savedCursor = itemCursor;
            itemCursor = 0;
            textReady = false;
            // pageId is read from returnPage only after prepareTextPage has run.
            prepareTextPage();
            pageId = returnPage;
            noteTimer = 0;
            seedTextCache();
            itemCount = pageLines;
        } else if (selPos == 13) {
            scrollY = 80;
            if (rePlayGame(selStage, itemCursor)) {
                game.showGame = false;
                return false;
            }
        } else if (selPos == 14) {
            game.requestExit = true;
        } else if (selPos == 16) {
            game.requestExit = true;
        } else if (selPos == 18) {
            game.requestExit = true;
        } else if (selPos == 17) {
            // Restores the screen and cursor saved when this screen was opened, then saves with
            // false.
            selStage = safeOverlayOn;
            itemCursor = savedCursor;
            saveState(false);
        }
        return true;
    }

    /**
     * Yes/no confirmation loop: any direction key toggles the choice and
     * redraws; a confirm key ends the loop. Returns true when "yes" was chosen.
     */
    final boolean rePlayGame(byte stage, byte cursor) {
        boolean confirmed = false;
        int choice = 0;
        // Forces the first pass into the toggle branch so the box is drawn at once. That toggle
        // moves the choice from 0 to 1, so the box opens on row 1 and only row 0 returns true.
        this.game.requestOption = true;
        while (true) {
            // Option, exit, load and reset all act as the toggle key; a pending exit request is
            // therefore used up here and does not exit.
            if (!this.game.requestOption && !this.game.requestExit && !this.game.requestLoad && !this.game.requestReset) {
                // Save or quit confirms the current choice; both flags are cleared so the key does
                // not act again after returning.
                if (this.game.requestSave || this.game.requestQuit) {
                    this.game.requestSave = false;
                    this.game.requestQuit = false;
                    if (choice == 0) {
                        confirmed = true;
                    }
                    // The caller gets cursor 0 back whatever row was chosen.
                    itemCursor = 0;
                    System.gc();
                    return confirmed;
                }
            } else {
                this.game.requestOption = false;
                this.game.requestExit = false;
                this.game.requestLoad = false;
                this.game.requestReset = false;
                if (choice == 0) {
                    choice = 1;
                } else {
                    choice = 0;
                }
                screen = 7;
                itemCursor = (byte) choice;
                this.game.redraw();
            }
            // Pointer input is discarded on every pass, so only keys drive this box.
            this.game.pointerPressed = false;
            this.game.pointerDragged = false;
            // After an interruption, all pending key requests are dropped and the choice is kept;
            // the loop goes on waiting.
            if (this.game.interrupted) {
                this.game.interrupted = false;
                this.game.fadeMode = 5;
                this.game.requestCountDown = false;
                this.game.requestSelect = false;
                this.game.requestLoad = false;
                this.game.requestReset = false;
                this.game.requestOption = false;
                this.game.requestExit = false;
            }
        }
    }

    /** Renders the current menu screen and returns its row count. */
    final short drawScreen(Graphics c) {
        // All drawing scratch fields start from the same values every frame, so nothing carries
        // over from the last screen drawn.
        rowIndex = 0;
        partIndex = 0;
        ornX = 0;
        ornY = 0;
        layoutLeft = 0;
        layoutTop = 0;
        layoutWidth = 0;
        partX = 0;
        partY = 0;
        drawPart = 0;
        workX = 0;
        workY = 0;
        workEndX = 0;
        workEndY = 0;
        sliceInset = 0;
        sliceIndex = 0;
        regionX = 0;
        regionY = 0;
        regionW = 0;
        regionH = 0;
        layoutHeight = 0;
        spriteMode = 0;
        spriteId = 0;
        spriteFrame = 7;
        spriteRepeat = 0;
        repeatIndex = 0;
        spriteX = 0;
        spriteY = 0;
        baseX = 0;
        baseY = 0;

        // Any exception ends drawing for this frame; the row count is still returned.
        try {
            // While a game is shown, every screen except 2 draws its in-game form instead of the
            // panel; screen 8 only raises the quit and back requests.
            if (game.showGame && screen != 2) {
                if (screen == 3 || screen == 5 || screen == 7) {
                    drawTitleBar(c);
                    drawFooterText(c);
                } else if (screen == 6) {
                    drawPreview(c);
                } else if (screen == 9) {
                    c.setFont(font);
                    paintPanel(c);
                } else if (screen == 8) {
                    game.requestQuit = true;
                    game.requestBack = true;
                }
            } else {
                drawContent(c);
            }
        } catch (Exception e) {
        }
        return itemCount;
    }

    /** Draws the panel background, decorations and the body of the current screen. */
    final void drawContent(Graphics c) {
        if (screen == 4) {
            // The saved-games screen has one row per save plus one. The byte cast wraps above 127
            // rows.
            itemCount = (byte) (game.saveCount + 1);
        } else if (itemList.length > screen) {
            itemCount = (byte) itemList[screen].length;
        }
        c.setColor(color[0]);
        c.fillRect(clipX, clipY, clipW, clipH);
        drawHeader(c);

        c.setColor(0);
        ornX = (short) (clipX + (clipW >> 1));
        // The shift applies to the whole sum, clipY included: clipY 20, clipH 200 and 4 rows give
        // (20 + 200 - 60) >> 1 = 80.
        ornY = (short) (clipY + (clipH - itemCount * 15) >> 1);
        drawActions(c);

        if (screen == 5 || screen == 3 || screen == 0 || screen == 4 || screen == 1) {
            drawItems(c);
        } else if (screen == 7) {
            drawConfirm(c);
        } else if (screen == 2) {
            drawSlot(c);
            drawSubPage(c);
        } else if (screen == 8) {
            drawModalTitle(c);
            drawModalBody(c);
            c.setClip(clipX, clipY, clipW, clipH);
            drawBoxGrid(c);
            drawBoxFooter(c);
        } else if (screen == 9) {
            c.setFont(font);
            paintPanel(c);
        }
    }

    /** Draws nothing in this configuration. */
    final void drawHeader(Graphics c) {
    }

    /** Draws the repeated decoration parts of the panel. */
    final void drawActions(Graphics c) {
        for (partIndex = 0; partIndex <= 2; partIndex++) {
            // Part 2 is left out on screens 2, 8 and 9; all parts are left out when image 85 is
            // missing.
            if ((screen == 2 || screen == 8 || screen == 9) && partIndex == 2 || game.images[85] == null) {
                continue;
            }
            if (partIndex == 1) {
                if (screen == 4 || screen == 8 || screen == 9) {
                    continue;
                }
                // Part 1 is also left out while phase is 1 or 2.
                if (game.phase == 1 || game.phase == 2) {
                    continue;
                }
            }

            // On panels 128 or shorter, these parts give way to text space instead: clipY 10 and
            // clipH 120 give a top of 14 and a height of 104.
            if (clipH <= 128 && (screen == 2 && partIndex == 1 || screen == 0 && partIndex == 2)) {
                contentTop = (short) (clipY + 4);
                contentHeight = (short) (clipH - 16);
            } else {
                // Each part is drawn posX times, moving down posY per repeat.
                for (rowIndex = 0; rowIndex < posX[partIndex]; rowIndex++) {
                    partX = clipX + colX[partIndex];
                    partY = clipY + colMetricA[partIndex] + posY[partIndex] * rowIndex;
                    if (game.images[startRow[partIndex] + 80] != null) {
                        if (partIndex == 2) {
                            // Part 2 is anchored 5 pixels above the panel bottom whatever its row,
                            // and is never drawn on the saved-games screen.
                            if (screen != 4) {
                                c.drawImage(game.images[startRow[partIndex] + 80], partX - colMetricD[partIndex],
                                        clipY + clipH - 5, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        } else {
                            c.drawImage(game.images[startRow[partIndex] + 80], partX - colMetricD[partIndex],
                                    partY - posZ[partIndex], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    /** Draws the rows of a list screen with their texts. */
    final void drawItems(Graphics c) {
        int index = 0;
        // The loop stops at the first row prepareRow rejects, so rows past the saves are never
        // drawn.
        for (rowIndex = 0; rowIndex < itemList[screen].length && prepareRow(); rowIndex++) {
            workX = 0;
            sliceInset = 0;
            drawUserIcon(c);
            drawItem(index);
            c.setFont(font);
            textX = partX - colMetricD[partIndex] + 67;
            // Centres the font vertically in the part height.
            textY = partY - posZ[partIndex] + (colMetricC[partIndex] >> 1) - (c.getFont().getHeight() >> 1);
            drawTextFrame(c, textBuffer.toString(), textX, textY, Graphics.TOP | Graphics.HCENTER);
            index++;
        }
        drawCloseMark(c, 0);
    }

    /** Positions the current row; false when it lies past the saved games. */
    final boolean prepareRow() {
        partIndex = 3;
        // Centres a 135 pixel button: clipW 176 gives an inset of 20.
        partX = clipX + (clipW - 135) / 2;
        partY = clipY + colMetricA[partIndex] + posY[partIndex] * rowIndex;
        if (screen == 4) {
            // Row saveCount is still drawn, giving saveCount + 1 rows to match itemCount.
            if (rowIndex > game.saveCount) {
                return false;
            }
            partY -= 44;
        }
        drawPart = partIndex;
        // With part 3 on image 88, the highlighted row draws with the next part.
        if (startRow[partIndex] + 80 == 88 && rowIndex == itemCursor) {
            drawPart++;
        }
        return true;
    }

    /** Draws the button of the current row from stretched slices. */
    final void drawUserIcon(Graphics c) {
        // Draws posX + 1 slices. Slice 0 is full width; later slices skip the first 5 source
        // columns. With width 30, slices start at 0, 25 and 45, so the third overlaps the second
        // by 5.
        for (sliceIndex = 0; sliceIndex <= posX[partIndex]; sliceIndex++) {
            if (sliceIndex >= 1) {
                workX = (sliceIndex - 1) * 5;
                sliceInset = 5;
            }
            game.drawSprite(c, game.images[startRow[drawPart] + 80], colMetricD[drawPart] + sliceInset, posZ[drawPart],
                    colMetricB[drawPart] - sliceInset, colMetricC[drawPart], 0,
                    partX + (colMetricB[drawPart] - 5) * sliceIndex - workX, partY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Builds the text of entry {@code index} of the current screen into the text buffer. */
    final void drawItem(int index) {
        // Clears the whole 300-character buffer before each row is built.
        textBuffer.delete(0, 300);
        // Main menu entry 3 always shows label 97, not its label id.
        if (screen == 0 && index == 3) {
            textBuffer.append(labels[97]);
            return;
        }
        if (actionType[screen][index] == 2) {
            textBuffer.append(labels[itemList[screen][index]]);
            if (selected[screen][index]) {
                // Label 34 joins the name to label 36 when on or label 37 when off.
                textBuffer.append(labels[34]).append(labels[36]);
                return;
            }
            textBuffer.append(labels[34]).append(labels[37]);
            return;
        }
        if (actionType[screen][index] > 2) {
            if (screen == 3 && index == 1) {
                // This value picks label 74 plus the value rather than printing a number.
                textBuffer.append(labels[linkauto[screen][index] + 74]);
                return;
            }
            textBuffer.append(labels[itemList[screen][index]]).append(labels[34]).append(linkauto[screen][index]);
            return;
        }
        textBuffer.append(labels[itemList[screen][index]]);
    }

    /** Draws a small cross in the lower right corner of the main menu. */
    final void drawCloseMark(Graphics c, int markColor) {
        if (screen == 0) {
            c.setColor(markColor);
            workX = clipX + clipW - 10;
            workY = clipY + clipH - 10;
            // Each stroke is drawn twice, one pixel apart vertically, for a 2 pixel thick cross 10
            // pixels in from the corner.
            c.drawLine(workX, workY, workX + 6, workY + 6);
            c.drawLine(workX, workY + 1, workX + 6, workY + 7);

            c.drawLine(workX + 6, workY, workX, workY + 6);
            c.drawLine(workX + 6, workY + 1, workX, workY + 7);
        }
    }

    /** Draws the yes/no confirmation box with its question. */
    final void drawConfirm(Graphics c) {
        for (rowIndex = 0; rowIndex < itemList[screen].length; rowIndex++) {
            partIndex = 3;
            drawItemLabel(c);
            c.setFont(font);
            textX = partX - colMetricD[partIndex] + 27 + 3;
            textY = partY - posZ[partIndex] + (colMetricC[partIndex] >> 1) - (c.getFont().getHeight() >> 1);
            c.setFont(font);
            drawTextFrame(c, labels[itemList[screen][rowIndex]], textX, textY, Graphics.TOP | Graphics.HCENTER);
            // The question is drawn after row 0's text, since it reuses partX and partY;
            // drawItemLabel recomputes them for row 1.
            if (rowIndex == 0) {
                partX = clipX + clipW / 2;
                partY = clipY + colMetricA[partIndex] + posY[partIndex] * 1;
                textX = partX;
                textY = partY - posZ[partIndex] + (colMetricC[partIndex] >> 1) - (c.getFont().getHeight() >> 1);
                c.setFont(font);
                drawTextFrame(c, labels[scrollY], textX, textY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** Draws the yes or no button; falls back to outlined boxes when the image is missing. */
    final void drawItemLabel(Graphics c) {
        if (rowIndex == 0) {
            // Buttons sit either side of the centre with a 10 pixel gap: clipX 0 and clipW 176
            // give x 23 and 98.
            partX = clipX + clipW / 2 - 55 - 10;
        } else {
            partX = clipX + clipW / 2 + 10;
        }
        partY = clipY + colMetricA[partIndex] + posY[partIndex] * 2;
        drawPart = partIndex;
        if (startRow[partIndex] + 80 == 88 && rowIndex == itemCursor) {
            drawPart++;
        }

        workX = 0;
        sliceInset = 0;
        if (game.images[startRow[drawPart] + 80] != null) {
            for (sliceIndex = 0; sliceIndex <= 1; sliceIndex++) {
                if (sliceIndex >= 1) {
                    workX = (sliceIndex - 1) * 5;
                    sliceInset = 5;
                }
                game.drawSprite(c, game.images[startRow[drawPart] + 80], colMetricD[drawPart] + sliceInset,
                        posZ[drawPart], colMetricB[drawPart] - sliceInset, colMetricC[drawPart], 0,
                        partX + (colMetricB[drawPart] - 5) * sliceIndex - workX, partY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            workX = partX + (colMetricB[drawPart] - 5) * sliceIndex - workX;
            workY = partY;
            // Part 3 is the plain button; the highlighted one uses the palette entries 5 higher.
            if (drawPart == 3) {
                c.setColor(color[0]);
            } else {
                c.setColor(color[5]);
            }

            // Fills 43 by 20 pixels: 0 + 93 - 50 wide and 0 + 20 high.
            c.fillRect(workX + xx[1], workY + yy[1], xx[0] + endX[0] - 50, yy[1] + endY[1]);

            for (int i = 0; i < xx.length; i++) {
                if (drawPart == 3) {
                    c.setColor(color[cc[i]]);
                } else {
                    c.setColor(color[cc[i] + 5]);
                }

                workEndX = endX[i];
                // End x values above 50 mean 50 less, so 93 and 94 become 43 and 44.
                if (workEndX > 50) {
                    workEndX -= 50;
                }
                if (xx[i] < 50) {
                    c.drawLine(workX + xx[i], workY + yy[i], workX + workEndX, workY + endY[i]);
                } else {
                    c.drawLine(workX + xx[i] - 50, workY + yy[i], workX + workEndX, workY + endY[i]);
                }
            }
        }
    }

    /** Draws the preview sprite of the selected unit or item and sets the free area below it. */
    final void drawSlot(Graphics c) {
        if (game.phase == 1) {
            // Kind 2 units draw three copies shifted by the group offsets; others draw one.
            if (game.unitKinds[game.selectedUnit] == 2) {
                spriteId = game.bigSpriteIds[game.unitSlots[game.selectedUnit]];
                spriteRepeat = 3;
            } else {
                spriteId = game.smallSpriteIds[game.unitSlots[game.selectedUnit]];
                spriteRepeat = 1;
            }
            contentTop = (short) (clipY + clipH / 10);
            // Frame 7 is used here, since drawScreen resets spriteFrame to 7 each frame.
            spriteX = clipX + (clipW - game.frameWidths[spriteId][spriteFrame]) / 2;
            spriteY = contentTop;
            baseX = spriteX;
            baseY = spriteY;
            for (repeatIndex = 0; repeatIndex < spriteRepeat; repeatIndex++) {
                if (spriteRepeat == 3) {
                    spriteX = baseX + game.groupOffsetsX[repeatIndex];
                    spriteY = baseY + game.groupOffsetsY[repeatIndex];
                }
                game.drawSprite(c, game.images[game.frameImages[spriteId][0]], game.frameXs[spriteId][spriteFrame], 0,
                        game.frameWidths[spriteId][spriteFrame], game.frameHeights[spriteId][spriteFrame], 0,
                        spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
            }
            // Leaves a tenth of clipH above and below the sprite: clipH 200 and a 40 pixel frame
            // give top clipY + 80 and height 200 - 40 - 60 = 100.
            contentTop += game.frameHeights[spriteId][spriteFrame] + clipH / 10;
            contentHeight = (short) (clipH - game.frameHeights[spriteId][spriteFrame] - clipH / 10 - clipH / 10
                    - clipH / 10);
            return;
        }
        if (game.phase == 2) {
            spriteId = game.itemSpriteIds[game.unitSlots[game.selectedUnit]];
            contentTop = (short) (clipY + clipH / 10);
            spriteX = clipX + (clipW - game.itemWidths[spriteId]) / 2;
            spriteY = contentTop;
            // Item 7 is drawn one item height lower with frame 1 of sprite 4 laid over it, so its
            // text space is reduced by the item height twice.
            if (spriteId == 7) {
                game.drawSprite(c, game.images[spriteId], game.itemSrcX[spriteId], game.itemSrcY[spriteId],
                        game.itemWidths[spriteId], game.itemHeights[spriteId], 0, spriteX,
                        spriteY + game.itemHeights[spriteId], Graphics.TOP | Graphics.LEFT);
                game.drawSprite(c, game.images[spriteId], game.frameXs[4][1], 0, game.frameWidths[4][1],
                        game.frameHeights[4][1], 0, spriteX + game.frameAnchorX[4][1],
                        spriteY - game.frameAnchorY[4][1] + game.itemHeights[spriteId], Graphics.TOP | Graphics.LEFT);
                contentTop += game.itemHeights[spriteId] + clipH / 10 + game.itemHeights[spriteId];
                contentHeight = (short) (clipH - game.itemHeights[spriteId] - clipH / 10 - clipH / 10 - clipH / 10
                        - game.itemHeights[spriteId]);
                return;
            }
            game.drawSprite(c, game.images[spriteId], 0, 0, game.itemWidths[spriteId], game.itemHeights[spriteId], 0,
                    spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
            contentTop += game.itemHeights[spriteId] + clipH / 10;
            contentHeight = (short) (clipH - game.itemHeights[spriteId] - clipH / 10 - clipH / 10 - clipH / 10);
        }
    }
}
