import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and the state the engine shares: the world arrays of both sides, the keys,
 * the screen layout, the images and the options. Its thread starts the engine, runs the menus and
 * plays the frames of a stage.
 */
public final class GameState extends Canvas implements Runnable {
    // Kinds per side: side-1 structure types ([0] is the base), side-1 unit kinds ([5] and [6]
    // never fight), side-0 structure types ([0] is the base) and side-0 unit kinds.
    static final byte[] typeCodes = {11, 15, 16, 12, 13, 14, 17};
    static final byte[] kindCodes = {10, 11, 12, 13, 14, 15, 18};
    static final byte[] typeCodesLow = {1, 5, 6, 2, 3, 4, 7};
    static final byte[] kindCodesLow = {0, 1, 2, 3, 4, 5, 8};
    // Block-neighbour table of each stage's map.
    static final byte[] stageMapIndex = {0, 1, 4, 3, 4, 5};

    MIDlet midlet;
    GameEngine engine;
    Thread refresher;
    boolean running = true;
    Image screenImage = Image.createImage(176, 204);
    Graphics screenGraphics = screenImage.getGraphics();
    final Random random = new Random();
    MidiPlayer music;
    int musicOption;
    ResourceLoader resources;
    byte[] resourceData;

    // Keys as the engine's loops read them: a press sets a flag and the loop that acts on it clears
    // it. They are volatile: the event thread sets them while the loops spin on them. heldKeys,
    // heldFrames and seenKeys pace the direction keys of the play and map loops.
    volatile boolean keyUp, keyDown, keyLeft, keyRight, keySelect, keyFire, keyBack, keyAux, keyAux2, keyAux3, keyAux4, keyHeld;
    volatile boolean pointerPressed, pointerDragged, interrupted;
    int heldKeys, heldFrames, seenKeys;

    // Screen, view and menu state.
    int viewX, viewWidth, mapCols = 120, mapRows = 120, viewSize;
    short screenWidth, screenHeight, screenX, screenY, viewY, viewHeight, anchorX, anchorY, offX, offY, panX, panY, overflowX, overflowY, mapWidth, mapHeight;
    byte tileCols, tileRows, tilesWide, tilesHigh, screenState, menuMode, phase, cmdCode, mapIndex;
    boolean menuDirty, menuDone, showGame, mapOpen, image26Loaded, image66Loaded;
    byte[][][] tileCache;
    Image[] images;
    Image[] layerImages = new Image[2];
    Graphics[] layerGraphics = new Graphics[2];
    byte[] drawModes = {1, 1, 1};
    byte[][] layerMap, occupancy, tiles;

    // Options (record store aow0).
    byte soundLevel = 3, maxLevel, difficulty;
    boolean optionFlag;

    // Stage state.
    byte stage, placeResult, nextId, nextSlotId, savedPhase, progressByte2, progressByte3;
    int teamMode = 1;
    int clock, progressInt2, timer, clickCount, selectedItem, pointsA, pointsB, pointsC, shakeX;
    boolean freeMode, inEditor, saveLoaded, mapReady, tilesReady;
    short[] stocks = new short[6];
    short[] altStocks = new short[6];
    int[][] tallies = new int[2][6];
    byte[] stationX = new byte[40];
    byte[] stationY = new byte[40];
    byte[] targetX;
    byte[][] stageTargets = {{0}, {0}, {0}, {0}, {0}, {0}};

    // Structure slots 1..50 (side 0) and 51..100 (side 1).
    byte[] buildingSerial, slotSide, buildingType, buildingX, buildingY, buildingHp, slotCell, slotTarget, buildingActive,
            buildingQueuedType, buildingOwner, buildingOwnerSlot, slotColumn, slotRow, buildingQueuedKind;
    // Unit slots 1..50 (side 0) and 51..100 (side 1).
    byte[] unitHp, unitKind, unitX, unitY, cellGridX, cellGridY, unitSerial, unitSquadSlot, cellRange, cellDisplay,
            cellProgress, cellLevel, cellBonus, cellTimer, cellSeed, cellAge, cellMove, cellSpeed, cellTagA, cellTagB,
            cellTagC, cellTagD, cellCountA, cellCountB, cellDirX, cellPhase, linkNext, linkPrev, entryIds;
    short[] unitStats, unitLevels, unitFlags, cellHealth;
    byte[][] unitList0, unitList1;
    byte[] unitSide = new byte[102];
    byte[] unitOrder = new byte[102];
    byte[] unitOrderChanged = new byte[102];
    byte[] unitTargetId = new byte[102];
    byte[] unitDestX = new byte[102];
    byte[] unitDestY = new byte[102];
    int[] palette = new int[102];
    byte[] cellBytes = new byte[102], counterD8 = new byte[102], counterE = new byte[102], counterE6 = new byte[102],
            counterF7 = new byte[102], counterG = new byte[102], counterG6 = new byte[102], counterH = new byte[102],
            counterI = new byte[102], counterJ = new byte[102], counterK = new byte[102], counterL = new byte[102],
            counterM = new byte[102], counterN = new byte[102], counterO = new byte[102], counterP = new byte[102],
            counterQ = new byte[102], counterR = new byte[102], counterS = new byte[102], counterT = new byte[102],
            counterU = new byte[102], counterV = new byte[102];
    // The other byte arrays of the aow1 record.
    byte[] progressData1 = new byte[102], progressData3 = new byte[102], progressData6 = new byte[102],
            progressData7 = new byte[102], progressData8 = new byte[102], progressData9 = new byte[102],
            progressData10 = new byte[102], progressData11 = new byte[102], progressData12 = new byte[102],
            progressData13 = new byte[102], progressData14 = new byte[102], progressData15 = new byte[102],
            progressData17 = new byte[102], progressData20 = new byte[102], progressData21 = new byte[102],
            progressData22 = new byte[102], progressData23 = new byte[102], progressData24 = new byte[102],
            progressData25 = new byte[102], progressData26 = new byte[102], progressData27 = new byte[102],
            progressData28 = new byte[102], progressData30 = new byte[102], progressData32 = new byte[102],
            progressData33 = new byte[102], progressData34 = new byte[102], progressData35 = new byte[102],
            progressData36 = new byte[102], progressData37 = new byte[102], progressData38 = new byte[102],
            progressData39 = new byte[102], progressData40 = new byte[102], progressData41 = new byte[102],
            progressData42 = new byte[102], progressData43 = new byte[102], progressData44 = new byte[102],
            progressData45 = new byte[102], progressData46 = new byte[102];
    // Per-block lists of structure and unit slots, [block row][block column].
    byte[][][] cellBuildings, cellUnits;

    // Control groups and the player's panels.
    byte[][] queue = new byte[10][20];
    byte[] slots = {1, 2, 3};
    byte activeEntry, selected, current, mode, prevMode, pending, bonus, reserve, selectedTab;
    int busy, repeatDelayA, repeatDelayB;
    byte[] unitValue = new byte[102];
    byte[] unitChoice = new byte[102];
    byte[] unitRank = new byte[102];
    byte[] unitScore = new byte[102];

    // Tables read from /array_obj.dat.
    byte[] objColumn0, objColumn1, objColumn2, objColumn3, objColumn4, objColumn6;
    short[] objColumn5;
    byte[] groupColumn0, groupColumn1, groupColumn2, groupColumn3, groupColumn4;

    // Structure types 1..7 (side 0) and 11..17 (side 1), and the map pieces 19, 20, 35 and 36:
    // footprint, anchor, cost in wood and stone, hit points and the unit kind that comes with it.
    byte[] footprintRows = {0, 3, 2, 2, 1, 1, 2, 1, 0, 0, 0, 3, 2, 2, 1, 1, 2, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
    byte[] footprintCols = {0, 3, 2, 3, 1, 2, 2, 1, 0, 0, 0, 3, 2, 3, 1, 2, 2, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
    byte[] footprintDx = {0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] footprintDy = {0, 2, 1, 1, 0, 0, 1, 0, 0, 0, 0, 2, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] costPrimary = {0, 120, 60, 80, 30, 40, 30, 40, 0, 0, 0, 120, 60, 80, 30, 40, 30, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] costSecondary = {0, 100, 20, 40, 50, 0, 20, 30, 0, 0, 0, 100, 20, 40, 50, 0, 20, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] buildingStartHp = {0, 120, 80, 80, 70, 50, 50, 40, 0, 0, 0, 120, 80, 80, 70, 50, 50, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] attachKind = {0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[][][] footprints = new byte[37][][];
    byte[] addsUnit = {0, 0, 0, 0, 0, 0, 0, 1};
    // Unit kinds 0..9 (side 0) and 10..19 (side 1): hit points at creation, cost, seed and move delay.
    byte[] startStatus = {40, 25, 30, 45, 70, 15, 20, 30, 30, 40, 40, 25, 30, 45, 70, 15, 20, 30, 30, 40};
    byte[] woodCost = {30, 35, 40, 60, 90, 20, 40, 20, 0, 50, 30, 35, 40, 60, 90, 20, 40, 20, 0, 50};
    byte[] stoneCost = {10, 5, 10, 20, 40, 0, 10, 0, 0, 20, 10, 5, 10, 20, 40, 0, 10, 0, 0, 20};
    byte[] seedRange = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    byte seedBase;
    byte[] announceKind = {1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1};
    byte[] kindMoveDelay = {3, 3, 1, 2, 3, 3, 4, 3, 3, 3, 3, 3, 1, 2, 3, 3, 4, 3, 3, 3};
    byte[] occupiesCell = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    byte[] sideUnitBase = {0, 50};
    // The build list and the unit kinds of structure types 2 and 3, with their last rows.
    byte[] actionIds, type3Choices;
    byte[] type2Choices = {0, 1};
    byte type2Limit = 1, type3Limit, maxValue;

    // Image regions: the arrow tables place the arrows in image 64; the frame and
    // item tables place the previews of the help pages.
    byte[] arrowHeights = {7, 7, 4, 4};
    byte[] arrowSrcX = {0, 0, 0, 0};
    byte[] arrowSrcY = {0, 0, 0, 4};
    byte[] arrowWidths = {7, 7, 7, 7};
    byte[][] frameImages = new byte[8][1];
    byte[][] frameXs = new byte[8][8];
    byte[][] frameWidths = new byte[8][8];
    byte[][] frameHeights = new byte[8][8];
    byte[][] frameAnchorX = new byte[8][8];
    byte[][] frameAnchorY = new byte[8][8];
    byte[] itemSrcX = new byte[127];
    byte[] itemSrcY = new byte[127];
    byte[] itemWidths = new byte[127];
    byte[] itemHeights = new byte[127];
    byte[] itemSpriteIds = new byte[8];
    byte[] bigSpriteIds = new byte[8];
    byte[] smallSpriteIds = new byte[8];
    byte[] groupOffsetsX = {-12, 0, 12};
    byte[] groupOffsetsY = {0, 0, 0};

    GameState(MIDlet midlet) {
        this.midlet = midlet;
        for (int t = 0; t < footprints.length; t++) {
            footprints[t] = new byte[footprintRows[t]][footprintCols[t]];
            for (int r = 0; r < footprintRows[t]; r++) {
                for (int c = 0; c < footprintCols[t]; c++) {
                    footprints[t][r][c] = 1;
                }
            }
        }
        engine = new GameEngine(this);
    }

    public void run() {
        engine.initGame();
        engine.restoreSave(false);
        while (running) {
            if (!showGame) {
                engine.runLoop((byte) 0, (byte) 0);
            } else {
                playFrame();
            }
        }
    }

    /**
     * One frame of play: the keys, the clock, the opponent, the stage-end check and the picture of
     * the view with the top and bottom bars.
     */
    final void playFrame() {
        if (screenState == 5) {
            engine.topBarDirty = true;
            engine.sidebarDirty = true;
            screenState = 0;
        }
        // A panel's updateState skips the keys when busy is 1; they stay for the next frame.
        seenKeys = (mode == 1 || mode == 2) && busy == 1 ? 0 : directions();
        if (mode == 1 || mode == 2) {
            engine.updateState();
        } else {
            playInput();
        }
        if (!showGame) {
            return;
        }
        clock++;
        mapIndex = stageMapIndex[stage];
        engine.update();
        if (engine.stageWon || engine.stageLost) {
            endStage();
            return;
        }
        if (engine.topBarDirty) {
            engine.drawTopBar();
        }
        if (engine.sidebarDirty || mode != prevMode) {
            engine.drawSidebar((byte) -1);
        }
        screenGraphics.setColor(0x2F4F1F);
        screenGraphics.fillRect(viewX, viewY, viewWidth, viewHeight);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawRect(viewX + offX * (viewWidth / tileCols), viewY + offY * (viewHeight / tileRows), 21, 10);
        screenGraphics.drawImage(engine.frameImage, 0, 0, 20);
        screenGraphics.drawImage(engine.bufferImage, viewX, viewY + viewHeight, 20);
        redraw();
        paceKeys();
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {}
    }

    /** Keys outside the panels: the cursor, select at the cursor, the map overview and the menu. */
    final void playInput() {
        if (keyBack) {
            keyBack = false;
            if (mode == 4) {
                leavePlacement();
            } else {
                engine.runLoop((byte) 5, (byte) 5);
            }
        } else if (keyAux) {
            engine.prepareBoard();
            mapOpen = false;
            current = 0;
        } else if (keySelect || keyFire) {
            keySelect = false;
            keyFire = false;
            selectAtCursor();
        } else if (keyUp || keyDown || keyLeft || keyRight) {
            moveCursor(keyLeft ? -1 : keyRight ? 1 : 0, keyUp ? -1 : keyDown ? 1 : 0);
        }
    }

    /** Moves the cursor inside the view, scrolling the view at its edges within the map. */
    final void moveCursor(int dx, int dy) {
        offX += dx;
        offY += dy;
        if (offX < 0 || offX >= tileCols) {
            offX -= dx;
            panX = (short) Math.max(0, Math.min(panX + dx, mapWidth - tileCols));
        }
        if (offY < 0 || offY >= tileRows) {
            offY -= dy;
            panY = (short) Math.max(0, Math.min(panY + dy, mapHeight - tileRows));
        }
    }

    /**
     * Select at the cursor cell: in placement the chosen structure is built there; otherwise one
     * of the player's structures opens its panel (types 2 and 3 produce units, the base builds)
     * and one of the player's units is picked.
     */
    final void selectAtCursor() {
        int x = panX + offX;
        int y = panY + offY;
        if (x >= mapWidth || y >= mapHeight) {
            return;
        }
        if (mode == 4) {
            engine.placeBuilding((byte) 0, current, x, y);
            if (placeResult == 1) {
                leavePlacement();
            } else if (placeResult == 2 || placeResult == 3) {
                if (placeResult == 3) {
                    engine.message = engine.labels[70];
                }
                engine.warningHighlight = true;
                engine.sidebarDirty = true;
            }
            return;
        }
        int o = occupancy[y][x];
        if (o <= -1 && o >= -50) {
            byte slot = (byte) -o;
            if (buildingType[slot] == 2 || buildingType[slot] == 3) {
                mode = 1;
                engine.maxSub = 4;
            } else if (buildingType[slot] == typeCodesLow[0]) {
                mode = 2;
                engine.maxSub = 3;
            } else {
                return;
            }
            current = slot;
            engine.subMode = 0;
            engine.minSub = 0;
            busy = 0;
            engine.sidebarDirty = true;
        } else if (o >= 1 && o <= 50) {
            pending = (byte) o;
            mode = 3;
        }
    }

    final void leavePlacement() {
        mode = (byte) (activeEntry != 0 ? 3 : 0);
        current = 0;
        engine.sidebarDirty = true;
    }

    /**
     * The results of a stage that was won or lost; a won stage below the last starts the next one
     * on its campaign map, otherwise the main menu follows.
     */
    final void endStage() {
        boolean won = engine.stageWon;
        showGame = false;
        engine.runLoop((byte) 8, (byte) -1);
        if (won && stage < 5) {
            engine.startLevel((byte) (stage + 1));
            engine.runLoop((byte) 9, (byte) 9);
        }
    }

    /**
     * Draws the open menu screen into the off-screen image and shows it at once; the menu loops
     * block this thread until they are left.
     */
    final void redraw() {
        if (menuMode == 1) {
            engine.drawScreen(screenGraphics);
        }
        repaint();
        serviceRepaints();
    }

    /** One frame of the map overview loop. */
    final void tick() {
        seenKeys = directions();
        paceKeys();
        engine.drawBoard(screenGraphics);
        redraw();
    }

    /**
     * Ends a pass of a loop that does not clear the direction keys: those it has seen are cleared,
     * a key pressed meanwhile stays for the next pass, and a held key acts again every few passes.
     */
    final void paceKeys() {
        heldFrames = heldKeys == 0 ? 0 : heldFrames + 1;
        int keys = directions() & ~seenKeys;
        if (heldFrames > 8 && heldFrames % 3 == 0) {
            keys |= heldKeys;
        }
        keyUp = (keys & 1) != 0;
        keyDown = (keys & 2) != 0;
        keyLeft = (keys & 4) != 0;
        keyRight = (keys & 8) != 0;
        seenKeys = keys;
    }

    final int directions() {
        return (keyUp ? 1 : 0) | (keyDown ? 2 : 0) | (keyLeft ? 4 : 0) | (keyRight ? 8 : 0);
    }

    final void finish(boolean exit) {
        running = false;
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, 20);
    }

    protected void keyPressed(int keyCode) {
        key(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        key(keyCode, false);
    }

    /** Left soft key: keyFire; right soft key: keyBack; 0: the map overview (keyAux). */
    final void key(int keyCode, boolean down) {
        int bit = 0;
        if (keyCode == -6) {
            keyFire |= down;
        } else if (keyCode == -7) {
            keyBack |= down;
        } else if (keyCode == KEY_NUM0) {
            keyAux |= down;
        } else {
            try {
                switch (getGameAction(keyCode)) {
                    case UP: keyUp |= down; bit = 1; break;
                    case DOWN: keyDown |= down; bit = 2; break;
                    case LEFT: keyLeft |= down; bit = 4; break;
                    case RIGHT: keyRight |= down; bit = 8; break;
                    case FIRE: keySelect |= down; break;
                }
            } catch (Exception e) {}
        }
        heldKeys = down ? heldKeys | bit : heldKeys & ~bit;
    }

    protected void hideNotify() {
        interrupted = true;
    }

    protected void showNotify() {
        interrupted = true;
    }

    /** Graphics.drawRegion of a source region; draws nothing for a missing image or an empty region. */
    final void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        if (sx < 0) { w += sx; sx = 0; }
        if (sy < 0) { h += sy; sy = 0; }
        w = Math.min(w, image.getWidth() - sx);
        h = Math.min(h, image.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    /** Files a unit slot into the list of its 20x20 block: side 0 from index 0, side 1 from 50. */
    final void placeCell(byte slot, byte gridX, byte gridY) {
        byte[] list = cellUnits[gridY][gridX];
        int i = slot > 50 ? 50 : 0;
        while (list[i] != 0 && list[i] != slot) {
            i++;
        }
        list[i] = slot;
    }

    /** Takes a unit slot out of the list of its block, closing the gap. */
    final void releaseCell(byte slot, byte gridX, byte gridY) {
        byte[] list = cellUnits[gridY][gridX];
        int i = slot > 50 ? 50 : 0;
        int end = i + 50;
        while (i < end && list[i] != slot) {
            i++;
        }
        for (; i < end; i++) {
            list[i] = i + 1 < end ? list[i + 1] : 0;
        }
    }

    /**
     * Tells whether the footprint of a structure of type structType with its origin at (x, y) lies
     * on the map over cells that are free or hold rubble (35, 36); with commit it clears them.
     */
    final boolean claimTile(byte structType, short x, short y, boolean commit) {
        for (int r = 0; r < footprintRows[structType]; r++) {
            for (int c = 0; c < footprintCols[structType]; c++) {
                if (footprints[structType][r][c] != 1) {
                    continue;
                }
                int ty = y - footprintDy[structType] + r;
                int tx = x - footprintDx[structType] + c;
                if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight) {
                    return false;
                }
                if (tiles[ty][tx] == 35 || tiles[ty][tx] == 36) {
                    if (commit) {
                        tiles[ty][tx] = 0;
                        occupancy[ty][tx] = 0;
                    }
                } else if (occupancy[ty][tx] != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
