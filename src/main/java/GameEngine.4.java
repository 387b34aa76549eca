import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlettocoreletlib.lcdui.Display;

/**
 * Loads all game data and runs the blocking menu loop. Menu screens are indexed by inputAction and
 * their items by cursor2.
 */
public final class GameEngine {
    /** Owning screen whose state this class drives. */
    GameState game;

    /** Length of the first group of per-slot arrays allocated in initGame. */
    byte slotCount = 102;

    /** Length of the second group of per-slot arrays allocated in initGame. */
    byte defaultCode = 102;

    boolean busy;

    /** Bar heights; [0] is the top bar and [4] the bottom bar. */
    final byte[] rowOffsets = DataTables.barHeights;

    final byte[] cellFlags = DataTables.cellFlags;
    boolean active2 = true;
    boolean bonusFlag;
    Image frameImage;
    Graphics frameGraphics;
    Image bufferImage;
    Graphics graphics;
    byte nextAction;
    /**
     * Row is the menu screen (inputAction) and column the item (cursor2). The value chosen becomes
     * lastCode when the item is selected.
     */
    byte[][] actionTable = {
        {20, 1, 4, 6},
        {2, 0, 21},
        {21, 22},
        {14, 16, 17},
        {23, 24, 25, 26, 27, 28},
        {7, 8, 9, 10, 4, 12, 13},
        {0, 21},
        {30, 31}
    };
    /**
     * Per-item behaviour on left/right. 2 toggles itemSelected, above 2 steps a counter, and
     * anything else changes nothing.
     */
    final byte[][] cellKinds = {
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0},
        {0, 0},
        {5, 3, 0, 2},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0},
        {0, 0}
    };
    /**
     * Sized 10 by 7 so that every screen row and the longest row (7 items) can be indexed.
     */
    final boolean[][] itemSelected = new boolean[10][7];
    final int[][] counters = new int[10][7];
    /**
     * Upper bound for each counter. Stepping past either end wraps to the other end.
     */
    final byte[][] maxCounters = {
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0},
        {0, 0},
        {5, 2, 0, 0},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0}
    };
    final short[] cellWidths3 = GameTables.cellWidths;
    final short[] cellHeights = GameTables.cellHeights;
    byte stage;
    byte cursor2;
    short contentHeight;
    final byte[] charClasses = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    byte groupCount;
    final byte[] glyphTable = DataTables.glyphs;
    byte columns;
    byte rows = 5;
    int fileIndex;
    int imageIndex = 0;
    int resourceIndex = 0;
    byte[] bitmapData;
    final byte[] scratch = new byte[1];
    byte[] bigBuffer;
    short[] lineOffsets;
    short areaX;
    short areaY;
    short areaWidth;
    short areaHeight;
    byte lineGap;
    boolean dirty = false;
    boolean canMoveDown = false;
    boolean canMoveUp = false;
    byte[] baseValues = {0, 0, 0};
    byte[] lastDirX = {-1, -1, -1};
    byte[] lastDirY = {-1, -1, -1};
    byte[] extraValues = {0, 0, 0};
    byte[] extraDirs = {-1, -1, -1};
    byte buttonCount;
    byte colStart;
    byte countSixth;
    byte colEnd;
    short frameX;
    short frameY;
    short frameWidth;
    short frameHeight;
    byte inputAction;
    byte prevSubState;

    /** Code of the last chosen menu item. */
    byte lastCode = 0;

    /** Cursor index restored when returning to the previous menu. */
    byte defaultIndex = 0;

    /** Dialog box bounds and border width. */
    int tempX;
    int tempY;
    int tempWidth;
    int tempHeight;
    int tempStep;
    long lastTick;
    byte spareByte;
    int moveDelta;

    /*===========================================================================
    // initGame
    // Initializes the map layout, loads graphics sets and main game data.
    ===========================================================================*/
    public final void initGame() {
        try {
            loadTables();

            loadStrings();

            // Both sides are fixed literals.
            if ("mot220".equals("n208") || "mot220".equals("n208_jit")) {
                Display.getDisplay(game.midlet).setCurrent(game);
            }

            System.gc();

            game.getWidth();
            game.getHeight();

            game.screenWidth = 176;
            game.screenHeight = 204;
            game.screenX = 0;
            game.screenY = 0;

            frameX = game.screenX;
            frameY = game.screenY;
            frameWidth = game.screenWidth;
            frameHeight = game.screenHeight;

            game.viewX = frameX;
            // The view sits between the top and bottom bars, so its height is the frame minus both
            // bar heights.
            game.viewY = (short) (frameY + rowOffsets[0]);
            game.viewWidth = frameWidth;
            game.viewHeight = (short) (frameHeight - rowOffsets[0] - rowOffsets[4]);
            // tiles are 22 x 11 pixels
            game.tileCols = (byte) (game.viewWidth / 22 + 1);
            game.tileRows = (byte) (game.viewHeight / 11 + 1);
            game.halfCols = (short) (game.tileCols >> 1);
            game.halfRows = (short) (game.tileRows >> 1);
            game.cameraCol = game.halfCols;
            game.cameraRow = game.halfRows;
            game.overflowX = (short) (game.tileCols * 22 - game.viewWidth);
            game.overflowY = (short) (game.tileRows * 11 - game.viewHeight);
            // Five cached bytes per visible tile.
            game.tileCache = new byte[game.tileRows][game.tileCols][5];

            // Row 3 gets its own fresh array of three codes, separate from the initializer's row.
            actionTable[3] = new byte[3];
            actionTable[3][0] = 14;
            actionTable[3][1] = 16;
            actionTable[3][2] = 17;

            if (game.optionFlag) {
                game.optionValue = 5;
            }

        } catch (Exception e) {}

        bigBuffer = new byte[10000];
        lineOffsets = new short[300];
        game.objColumn0 = new byte[170];
        game.objColumn1 = new byte[170];
        game.objColumn2 = new byte[170];
        game.objColumn3 = new byte[170];
        game.objColumn4 = new byte[170];
        game.objColumn5 = new short[170];
        game.objColumn6 = new byte[170];
        game.groupColumn0 = new byte[37];
        game.groupColumn1 = new byte[37];
        game.groupColumn2 = new byte[37];
        game.groupColumn3 = new byte[37];
        game.groupColumn4 = new byte[37];

        try {
            // Read order must match the file: seven 170-byte columns, then five 37-byte columns,
            // 1375 bytes in all. If the file ends early, the remaining entries stay zero.
            DataInputStream d = new DataInputStream(this.getClass().getResourceAsStream("/array_obj.dat"));
            for (int a = 0; a < game.objColumn0.length; a++) game.objColumn0[a] = d.readByte();
            for (int a = 0; a < game.objColumn1.length; a++) game.objColumn1[a] = d.readByte();
            for (int a = 0; a < game.objColumn2.length; a++) game.objColumn2[a] = d.readByte();
            for (int a = 0; a < game.objColumn3.length; a++) game.objColumn3[a] = d.readByte();
            for (int a = 0; a < game.objColumn4.length; a++) game.objColumn4[a] = d.readByte();
            // Read as unsigned, so this column holds 0..255.
            for (int a = 0; a < game.objColumn5.length; a++) game.objColumn5[a] = (short)(d.readByte() & 0xFF);
            for (int a = 0; a < game.objColumn6.length; a++) game.objColumn6[a] = d.readByte();
            for (int a = 0; a < game.groupColumn0.length; a++) game.groupColumn0[a] = d.readByte();
            for (int a = 0; a < game.groupColumn1.length; a++) game.groupColumn1[a] = d.readByte();
            for (int a = 0; a < game.groupColumn2.length; a++) game.groupColumn2[a] = d.readByte();
            for (int a = 0; a < game.groupColumn3.length; a++) game.groupColumn3[a] = d.readByte();
            for (int a = 0; a < game.groupColumn4.length; a++) game.groupColumn4[a] = d.readByte();
            d.close();
        } catch (Exception e) {}

        System.gc();

        game.resources = new ResourceLoader();
        game.resourceData = game.resources.data;

        try {
            int curProgress = 0;
            // Every image id used below, from imageIds and the fixed UI indexes, must be below
            // 127.
            game.images = new Image[127];

            // each file holds length-prefixed images, ended by a 255 byte
            for (fileIndex = 0; fileIndex < game.resources.imageIds.length; fileIndex++) {
                try {
                    DataInputStream d = new DataInputStream(this.getClass().getResourceAsStream("/file" + fileIndex + ".dat"));
                    int tempInt;
                    imageIndex = 0;
                    // A first byte of 255 ends the file, so an image length can never start with
                    // 0xFF.
                    for (imageIndex = 0; imageIndex <= game.resources.imageIds[fileIndex].length && ((tempInt = (d.readByte() & 255)) != 255); imageIndex++) {
                        // Big-endian 16-bit length: bytes 0x01 0x2C give a 300-byte image.
                        short L = (short)((tempInt << 8) | (d.readByte() & 255));
                        byte[] b = new byte[L];
                        d.read(b, 0, L);
                        try {
                            game.images[game.resources.imageIds[fileIndex][imageIndex]] = Image.createImage(b, 0, L);
                        } catch (Exception e) {}
                        System.gc();
                        // loading progress bar
                        curProgress += 2;
                        game.screenGraphics.setColor(0x4F4F33);
                        game.screenGraphics.fillRect(2, frameHeight - 5, curProgress, 3);
                        game.repaint();
                    }
                    d.close();
                    System.gc();
                } catch (Exception e) {}
            }

            // UI graphics
            String[] TacticsGAmeGraphicsArr = {"icons", "font", "buttons", "menu_main_1", "menu_main_2", "copyright"};
            // Parallel to the name array. Both must keep the same length and order.
            byte[] TacticsGAmeIndexes = {63, 64, 88, 80, 81, 85};
            String TacticsGAmePath = "/graphics/";
            for (resourceIndex = 0; resourceIndex < TacticsGAmeGraphicsArr.length; resourceIndex++) {
                byte curIndex = TacticsGAmeIndexes[resourceIndex];
                try {
                    game.images[curIndex] = Image.createImage(TacticsGAmePath + TacticsGAmeGraphicsArr[resourceIndex] + ".png");
                } catch (Exception e) {}
                System.gc();
            }
        } catch (Exception e) {}

        try {
            game.music = new MidiPlayer("entry.mid", "audio/midi");
            game.music.prepare(game.musicOption);
            System.gc();

            loadText();
            lineGap = 0;

            System.gc();
            // Must run before layerMap and the map layers are sized from mapRows and mapCols
            // below.
            loadMapData();
            System.gc();

            // These flags decide whether the scrolling layer images are created further down.
            if (game.images[66] != null) game.image66Loaded = true;
            if (game.images[26] != null) game.image26Loaded = true;

            // without image 51, draw mode 2 falls back to mode 1
            if (game.images[51] == null) {
                for (int i = 0; i < game.drawModes.length; i++) {
                    if (game.drawModes[i] == 2) {
                        game.drawModes[i] = 1;
                    }
                }
            }

            game.unitAttr0 = new byte[slotCount];
            game.unitAttr1 = new byte[slotCount];
            game.unitAttr2 = new byte[slotCount];
            game.unitAttr3 = new byte[slotCount];
            game.unitAttr4 = new byte[slotCount];
            game.unitAttr5 = new byte[slotCount];
            game.unitAttr6 = new byte[slotCount];
            game.unitAttr7 = new byte[slotCount];
            game.unitAttr8 = new byte[slotCount];
            game.unitAttr9 = new byte[slotCount];
            game.unitAttr10 = new byte[slotCount];
            game.unitAttr11 = new byte[slotCount];
            game.unitAttr12 = new byte[slotCount];
            game.unitAttr13 = new byte[slotCount];
            game.unitAttr14 = new byte[slotCount];
            game.unitAttr15 = new byte[slotCount];
            game.unitAttr16 = new byte[slotCount];
            game.unitAttr17 = new byte[slotCount];
            game.unitAttr18 = new short[slotCount];
            game.unitAttr19 = new short[slotCount];
            game.unitAttr20 = new byte[slotCount];
            game.unitAttr21 = new byte[slotCount];
            game.unitAttr22 = new short[slotCount];
            game.unitAttr23 = new short[slotCount];
            game.unitAttr24 = new byte[slotCount];
            game.unitAttr25 = new byte[slotCount];
            game.unitAttr26 = new byte[slotCount];
            game.unitAttr27 = new byte[slotCount];
            game.unitAttr28 = new byte[slotCount];
            game.unitAttr29 = new byte[slotCount];
            game.unitList0 = new byte[slotCount][20];
            game.unitList1 = new byte[slotCount][20];
            game.unitAttr30 = new byte[slotCount];
            game.unitAttr31 = new byte[slotCount];
            game.unitAttr32 = new byte[slotCount];

            game.auxAttr0 = new byte[defaultCode];
            game.auxAttr1 = new byte[defaultCode];
            game.auxAttr2 = new byte[defaultCode];
            game.auxAttr3 = new byte[defaultCode];
            game.auxAttr4 = new byte[defaultCode];
            game.auxAttr5 = new byte[defaultCode];
            game.auxAttr6 = new byte[defaultCode];
            game.auxAttr7 = new byte[defaultCode];
            game.auxAttr8 = new byte[defaultCode];
            game.auxAttr9 = new byte[defaultCode];
            game.auxAttr10 = new byte[defaultCode];
            game.auxAttr11 = new byte[defaultCode];
            game.auxAttr12 = new byte[defaultCode];
            game.auxAttr13 = new byte[defaultCode];
            game.auxAttr14 = new byte[defaultCode];

            // Each matrix is 6*6*102 = 3672 bytes.
            game.unitMatrix0 = new byte[6][6][slotCount];
            game.unitMatrix1 = new byte[6][6][slotCount];

            // Off-screen buffers sized to the top bar and the bottom bar.
            frameImage = Image.createImage(frameWidth, rowOffsets[0]);
            frameGraphics = frameImage.getGraphics();
            bufferImage = Image.createImage(frameWidth, rowOffsets[4]);
            graphics = bufferImage.getGraphics();
            System.gc();

            if (game.image26Loaded || game.image66Loaded) {
                // Covers the visible tiles plus the overflow, for example 198 pixels wide for a
                // 176-pixel view.
                game.layerImages[0] = Image.createImage(game.tileCols * 22, game.tileRows * 11);
                game.layerImages[1] = Image.createImage(game.tileCols * 22, game.tileRows * 11);
                game.layerGraphics[0] = game.layerImages[0].getGraphics();
                game.layerGraphics[1] = game.layerImages[1].getGraphics();
                game.layerImages[0].getHeight();
                game.layerImages[0].getWidth();
                game.layerMap = new byte[game.mapRows][game.mapCols];
            }
            System.gc();

            game.mapLayer0 = new byte[game.mapRows][game.mapCols];
            game.mapLayer1 = new byte[game.mapRows][game.mapCols];

            // Fills the whole bar to show loading has finished.
            game.screenGraphics.fillRect(2, frameHeight - 5, frameWidth - 4, 3);
            game.repaint();
        } catch (Exception e) {}
    }

    /**
     * Primary loop handling key input and state transitions by delegating to helpers.
     */
    final void runLoop(byte action, byte previousSubState) {
        // Blocks until the menu is left. Each key handler clears its own flag first, so one press
        // acts once.
        inputAction = action;
        prevSubState = previousSubState;
        try {
            resetState();
            setupSelection();
            while (true) {
                Thread.yield();
                if (game.keyUp) {
                    moveUp();
                } else if (game.keyDown) {
                    moveDown();
                } else if (game.keyLeft) {
                    // Screens that ignore left/right skip this pass. menuDirty stays set, so the
                    // next pass still redraws.
                    if (!actionPrimary()) continue;
                } else if (game.keyRight) {
                    if (!actionSecondary()) continue;
                } else if (game.keyBack) {
                    game.keyBack = false;
                    if (stage == 6) continue;
                    // On screen 0, back asks for confirmation through waitUntilDone. A true result
                    // finishes the game and leaves the loop.
                    if (stage == 0) {
                        nextAction = 77;
                        if (waitUntilDone(inputAction, cursor2)) {
                            game.finish(true);
                            break;
                        }
                    }
                    // Back returns to the previous screen and restores its cursor. With no
                    // previous screen (-1), or when returning to screen 5, the menu closes.
                    inputAction = prevSubState;
                    cursor2 = defaultIndex;
                    game.menuDirty = true;
                    if (prevSubState == -1 || inputAction == 5) {
                        break;
                    }
                } else if (game.keySelect || game.keyFire) {
                    game.keySelect = false;
                    game.menuDirty = true;
                    // On screens 6 and 8 only the fire key advances; select alone is already
                    // cleared and ignored.
                    if ((inputAction == 6 || inputAction == 8) && !game.keyFire) continue;
                    game.keyFire = false;
                    if (prevSubState == -1) break;
                    // After this, item 1 of screen 3 is skipped by moveUp and moveDown.
                    if (inputAction == 9) {
                        game.optionLocked = true;
                        break;
                    }
                    // Select on screen 2 behaves like back.
                    if (inputAction == 2) {
                        inputAction = prevSubState;
                        cursor2 = defaultIndex;
                        continue;
                    }
                    // cursor2 must be inside this screen's row. The loop ends when either step
                    // returns false.
                    lastCode = actionTable[inputAction][cursor2];
                    if (!advanceState() || !handleTransition()) break;
                } else if (lastCode == 30) {
                    inputAction = 1;
                    cursor2 = 0;
                } else if (lastCode == 31) {
                    inputAction = prevSubState;
                    cursor2 = 0;
                }

                // apply the option values and redraw the menu
                if (game.menuDirty) {
                    game.menuDirty = false;
                    game.soundLevel = (byte) counters[3][0];
                    game.music.setVolume(game.soundLevel);
                    game.optionLevel = (byte) counters[3][1];
                    game.optionFlag = itemSelected[3][3];
                    stage = inputAction;
                    game.updateMenu();
                }
                game.eventPending = false;
                game.eventPending2 = false;
                // A reset drops all pending direction and aux keys so none carry into the next
                // pass.
                if (game.menuReset) {
                    game.menuReset = false;
                    game.screenState = 5;
                    game.keyAux3 = false;
                    game.keyAux4 = false;
                    game.keyUp = false;
                    game.keyDown = false;
                    game.keyLeft = false;
                    game.keyRight = false;
                }
            }
            // Music resumes only when the sound level is above zero.
            if (game.music != null && game.soundLevel > 0) {
                game.music.play();
            }
            game.menuDone = true;
            game.keyBack = false;
            game.keyFire = false;
            game.keySelect = false;
            game.keyAux = false;
            game.keyAux2 = false;
            game.screenState = 5;
            active2 = true;
            dirty = true;
            updateFontMetrics();
            game.menuMode = 0;
            // -1 marks that no menu screen is active.
            stage = -1;
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Reset input flags and the menu text area.
     */
    final void resetState() {
        lastCode = 0;
        defaultIndex = 0;
        tempX = 0;
        tempY = 0;
        tempWidth = 0;
        tempHeight = 0;
        tempStep = 0;
        game.keyHeld = false;
        game.keyLeft = false;
        game.keyRight = false;
        game.keyUp = false;
        game.keyDown = false;
        game.keySelect = false;
        game.keyFire = false;
        game.keyBack = false;
        game.menuMode = 1;
        game.menuDone = false;
        game.menuDirty = true;
        cursor2 = 0;
        dirty = false;
        // The text area is inset 18 pixels on each side: 176-36 = 140 wide.
        areaX = (short) (frameX + 18);
        areaY = (short) (frameY + cellWidths3[1] + 4);
        areaWidth = (short) (frameWidth - 36);
        areaHeight = (short) (frameHeight - cellWidths3[1] - 16);
        lineGap = 0;
        updateFontMetrics();
    }

    /**
     * Handle header loading and initial selection state.
     */
    final void setupSelection() {
        // -2 means the header is parsed once. It then becomes -1, so back or select on this screen
        // closes the menu.
        if (prevSubState == -2) {
            moveDelta = 0;
            parseHeader();
            prevSubState = -1;
        }
        // Screen 6 is a 60-pixel box at the bottom of the view with a 5-pixel border. For width
        // 176: box 166 wide, text area 156 by 50, and text inset 5 more from the box.
        if (inputAction == 6) {
            dirty = true;
            updateFontMetrics();
            tempStep = 5;
            tempWidth = (short) (frameWidth - tempStep * 2);
            tempHeight = 60;
            tempX = (game.viewX + tempStep);
            tempY = game.viewY + game.viewHeight - tempHeight;
            areaWidth = (short) (tempWidth - tempStep * 2);
            areaHeight = (short) (tempHeight - tempStep * 2);
            areaX = (short) (tempX + 5);
            areaY = (short) (tempY + 5);
            moveDelta = 0;
            lineGap = 0;
            parseHeader();
        }
        // Seeds the option items with current values so the menu shows them before any change.
        counters[3][0] = game.soundLevel;
        counters[3][1] = game.optionLevel;
        itemSelected[3][3] = game.optionFlag;
    }

    /**
     * Move selection up within item lists or adjust scroll.
     */
    final void moveUp() {
        game.keyUp = false;
        game.menuDirty = true;
        // Screens 2 and 6 scroll text instead of moving a cursor. Scrolling happens only while
        // canMoveUp allows it.
        if (inputAction == 2 || inputAction == 6) {
            if (canMoveUp) {
                moveDelta--;
                return;
            }
        } else {
            if (cursor2 > 0) {
                cursor2--;
            } else if (stage != 8) {
                cursor2 = (byte) (contentHeight - 1);
            }
            // A locked option skips item 1, landing on item 0.
            if (game.optionLocked && stage == 3 && cursor2 == 1) {
                cursor2--;
            }
        }
    }

    /**
     * Move selection down within item lists or adjust scroll.
     */
    final void moveDown() {
        game.keyDown = false;
        game.menuDirty = true;
        if (inputAction == 2 || inputAction == 6) {
            if (canMoveDown) {
                moveDelta++;
                return;
            }
        } else {
            // The cursor wraps from the last item to the first, except on stage 8 where it stops.
            if (cursor2 < contentHeight - 1) {
                cursor2++;
            } else if (stage != 8) {
                cursor2 = 0;
            }
            // A locked option skips item 1, landing on item 2.
            if (game.optionLocked && stage == 3 && cursor2 == 1) {
                cursor2++;
            }
        }
    }

    /**
     * Apply primary action such as toggling or decrementing values.
     */
    final boolean actionPrimary() {
        game.keyLeft = false;
        game.menuDirty = true;
        // Screens 2, 6, 8 and 9 ignore left. False makes runLoop skip the rest of the pass.
        if (inputAction == 2 || inputAction == 6 || inputAction == 8 || inputAction == 9) {
            return false;
        }
        if (cellKinds[inputAction][cursor2] == 2) {
            itemSelected[inputAction][cursor2] = !itemSelected[inputAction][cursor2];
        } else if (cellKinds[inputAction][cursor2] > 2) {
            // Decrements wrap from 0 to the maximum. Screen 3 item 0 (max 5) goes 0 to 5.
            if (counters[inputAction][cursor2] > 0) {
                counters[inputAction][cursor2]--;
            } else {
                counters[inputAction][cursor2] = maxCounters[inputAction][cursor2];
            }
        }
        return true;
    }

    /**
     * Apply secondary action such as toggling or incrementing values.
     */
    final boolean actionSecondary() {
        game.keyRight = false;
        game.menuDirty = true;
        if (inputAction == 2 || inputAction == 6 || inputAction == 8 || inputAction == 9) {
            return false;
        }
        if (cellKinds[inputAction][cursor2] == 2) {
            itemSelected[inputAction][cursor2] = !itemSelected[inputAction][cursor2];
        } else if (cellKinds[inputAction][cursor2] > 2) {
            // Increments wrap from the maximum to 0. Screen 3 item 1 (max 2) goes 2 to 0.
            if (counters[inputAction][cursor2] < maxCounters[inputAction][cursor2]) {
                counters[inputAction][cursor2]++;
            } else {
                counters[inputAction][cursor2] = 0;
            }
        }
        return true;
    }

}
