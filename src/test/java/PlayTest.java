/*
 * Plays the first stage through Emulator key presses and checks the map cursor, the build and unit
 * panels, the overview map, and the in-game menu's save, load, quit, mission and restart entries.
 * start puts the game in play with opponent events off and waits until menuMode is 0. All tests
 * then share that game and run in name order: ba_ follows b_ and uses the barracks it built, and
 * e_ relies on the save made in d_. The cursor's map cell is read as pan plus offset, the sum that
 * moveTo steers to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing stage 0: the cursor, the build panel, the map overview, the in-game menu, save and load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameState game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
        Emulator.newGame(game);
        // No opponent's page may take the keys these tests press.
        game.engine.suppressEvents = true;
        Emulator.playUntil(game, new Emulator.Condition() {
            public boolean met() {
                return game.menuMode == 0;
            }
        });
    }

    /**
     * Holds key 0 until the game reports the map open and only then releases it, so the game sees
     * the key down before it goes up.
     */
    static void openMap() throws Exception {
        game.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM0);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return game.mapOpen;
            }
        });
        game.keyReleased(javax.microedition.lcdui.Canvas.KEY_NUM0);
    }

    /**
     * Steers the cursor with single presses, first across and then down. Each axis stops after 80
     * presses, so a cell that cannot be reached fails the asserts instead of looping.
     */
    static void moveTo(int x, int y) throws Exception {
        for (int i = 0; i < 80 && game.panX + game.offX != x; i++) {
            Emulator.press(game, game.panX + game.offX < x ? Emulator.RIGHT : Emulator.LEFT);
        }
        for (int i = 0; i < 80 && game.panY + game.offY != y; i++) {
            Emulator.press(game, game.panY + game.offY < y ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(x, game.panX + game.offX);
        assertEquals(y, game.panY + game.offY);
    }

    @Test
    public void a_cursorScrollsTheViewAtItsEdge() throws Exception {
        int panX = game.panX;
        // Enough presses to pass the last column by one: with tileCols 10 and offX 4, five presses
        // reach column 9 and the sixth scrolls panX instead.
        int steps = game.tileCols - game.offX;
        Emulator.press(game, Emulator.RIGHT, steps);
        assertEquals(game.tileCols - 1, game.offX);
        assertEquals(panX + 1, game.panX);
        // In the last column and row the cursor's whole outline lies inside the view.
        Emulator.press(game, Emulator.DOWN, game.tileRows - game.offY);
        assertEquals(game.tileRows - 1, game.offY);
        // Waiting for the frame to end makes screenImage hold a whole drawn frame before its
        // pixels are read.
        Emulator.waitForFrameEnd(game);
        int[] view = new int[game.viewWidth * game.viewHeight];
        game.screenImage.getRGB(view, 0, game.viewWidth, game.viewX, game.viewY, game.viewWidth, game.viewHeight);
        // Counts pure white pixels, ignoring alpha. Every white pixel in the view is counted, so
        // the total of 62 fails if the outline is cut at the edge or anything else in the view is
        // white.
        int outline = 0;
        for (int i = 0; i < view.length; i++) {
            if ((view[i] & 0xFFFFFF) == 0xFFFFFF) {
                outline++;
            }
        }
        assertEquals(2 * 22 + 2 * 9, outline);
    }

    @Test
    public void b_buildPanelPlacesAStructure() throws Exception {
        // Asks for type 1 among indexes 1 to 50, the range these tests search for the player's
        // buildings.
        int castle = Emulator.firstOfType(game, 1, 1, 50);
        moveTo(game.buildingX[castle], game.buildingY[castle]);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(2, game.mode);
        assertEquals(castle, game.current);
        // The first press falls in a frame that the panel skips, as the second after it opens, and
        // must still count.
        Emulator.waitForFrameEnd(game);
        game.busy = 1;
        Emulator.press(game, Emulator.RIGHT, 3);
        // After three RIGHT presses the highlighted action is id 2, and FIRE enters placement mode
        // 4 with structure type 2.
        assertEquals(2, game.actionIds[game.unitValue[castle]]);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(4, game.mode);
        assertEquals(2, game.current);

        // A cell that is free while the footprint is not: nothing is built and nothing is paid.
        int wood = game.stocks[0];
        moveTo(game.buildingX[castle] - 2, game.buildingY[castle] - 1);
        // The cursor cell itself is empty, so the refusal (placeResult 4) comes from the footprint
        // reaching an occupied cell.
        assertEquals(0, game.occupancy[game.panY + game.offY][game.panX + game.offX]);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(4, game.placeResult);
        assertEquals(wood, game.stocks[0]);

        int x = game.buildingX[castle] + 4;
        int y = game.buildingY[castle];
        // The footprint is two by two, reaching right of and above the cursor, so all four cells
        // are checked. The scan starts four columns right of the castle and steps right until all
        // four are free.
        while (game.occupancy[y][x] != 0 || game.occupancy[y][x + 1] != 0 || game.occupancy[y - 1][x] != 0 || game.occupancy[y - 1][x + 1] != 0) {
            x++;
        }
        moveTo(x, y);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(0, game.mode);
        assertEquals(wood - game.costPrimary[2], game.stocks[0]);
        // occupancy keeps the negated building index in each covered cell: a value of -7 means
        // building 7, and the opposite corner must hold the same value.
        int barracks = -game.occupancy[y][x];
        assertEquals(2, game.buildingType[barracks]);
        assertEquals(-barracks, game.occupancy[y - 1][x + 1]);
    }

    @Test
    public void ba_unitPanelChoosesProductionAndShowsHelp() throws Exception {
        // Uses the barracks that b_ placed; FIRE on it opens the unit panel, mode 1.
        int barracks = Emulator.firstOfType(game, 2, 1, 50);
        moveTo(game.buildingX[barracks], game.buildingY[barracks]);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(1, game.mode);
        Emulator.press(game, Emulator.RIGHT);
        Emulator.press(game, Emulator.DOWN, 4);
        Emulator.press(game, Emulator.FIRE);
        // The help entry opens text page 29, and RIGHT_SOFT returns to the panel rather than to
        // the map.
        assertEquals(2, game.engine.screen);
        assertEquals(29, game.engine.pageId);
        Emulator.press(game, Emulator.RIGHT_SOFT);
        assertEquals(1, game.mode);
        Emulator.press(game, Emulator.UP, 2);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(0, game.mode);
        // The row reached by UP 2 picks the second of type2Choices for this barracks and closes
        // the panel.
        assertEquals(game.type2Choices[1], game.unitChoice[barracks]);
    }

    @Test
    public void c_mapOverviewRecentresOrLeavesTheView() throws Exception {
        int panX = game.panX;
        openMap();
        Emulator.press(game, Emulator.LEFT, 3);
        Emulator.press(game, Emulator.RIGHT_SOFT);
        // Moving and then leaving with RIGHT_SOFT puts the view back where it was.
        assertEquals(panX, game.panX);
        assertFalse(game.mapOpen);

        openMap();
        int cursor = game.panX + game.offX;
        Emulator.press(game, Emulator.LEFT, 8);
        // FIRE recentres instead: the cursor cell moves by the 8 steps and offX lands on anchorX.
        // With the cursor at 20, the cell becomes 12 and panX becomes 12 minus anchorX.
        Emulator.press(game, Emulator.FIRE);
        assertEquals(cursor - 8, game.panX + game.offX);
        assertEquals(game.anchorX, game.offX);
    }

    @Test
    public void d_saveThenLoadBringsTheSavedStateBack() throws Exception {
        // In the in-game menu the presses count from the first row: DOWN once is save, twice is
        // load, three times is the mission page. UP wraps to 6 for quit, and twice to 5 for
        // restart.
        Emulator.press(game, Emulator.RIGHT_SOFT);
        assertEquals(5, game.engine.screen);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        Emulator.answerYes(game, 78);
        // The save, confirmed through question 78, leaves three record stores.
        assertEquals(3, RecordStore.listRecordStores().length);

        Emulator.press(game, Emulator.RIGHT_SOFT);
        short wood = game.stocks[0];
        int barracks = Emulator.firstOfType(game, 2, 1, 50);
        // Wood is changed after saving, so loading must put the saved amount back.
        game.stocks[0] = 1;
        Emulator.press(game, Emulator.DOWN, 2);
        Emulator.press(game, Emulator.FIRE);
        Emulator.answerYes(game, 79);
        assertEquals(wood, game.stocks[0]);
        assertEquals(2, game.buildingType[barracks]);
        assertTrue(game.showGame);
    }

    @Test
    public void e_quitThenContinueFromTheMainMenu() throws Exception {
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.press(game, Emulator.UP);
        assertEquals(6, game.engine.itemCursor);
        Emulator.press(game, Emulator.FIRE);
        Emulator.answerYes(game, 80);
        Emulator.expect(0, () -> game.engine.screen);
        assertFalse(game.showGame);

        // Main menu item 0 leads to screen 1, whose first entry continues from the save made in
        // d_, with the barracks still standing.
        Emulator.press(game, Emulator.FIRE);
        assertEquals(1, game.engine.screen);
        Emulator.press(game, Emulator.FIRE);
        assertTrue(game.showGame);
        assertEquals(0, game.stage);
        assertEquals(2, game.buildingType[Emulator.firstOfType(game, 2, 1, 50)]);
    }

    @Test
    public void f_missionPageThenRestart() throws Exception {
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.press(game, Emulator.DOWN, 3);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(2, game.engine.screen);
        // The mission entry opens the page that returnPage names.
        assertEquals(game.engine.returnPage, game.engine.pageId);
        Emulator.press(game, Emulator.RIGHT_SOFT);
        assertTrue(game.showGame);
        assertEquals(0, game.menuMode);

        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.press(game, Emulator.UP, 2);
        Emulator.press(game, Emulator.FIRE);
        Emulator.answerYes(game, 81);
        // Restart rebuilds the stage: the player's barracks is gone and stocks[5] is back to 1,
        // the value StageTest finds at stage start.
        assertEquals(-1, Emulator.firstOfType(game, 2, 1, 50));
        assertEquals(1, game.stocks[5]);
    }
}
