/*
 * Starts a new game on stage 0 with opponent events left on and checks the stage layout, the
 * opponent's growth, building removal, unit placement and orders, and then a lost and a won stage.
 * The tests share one game and run in name order; da_, db_ and dc_ fall after d_ and before e_,
 * since '_' sorts before letters. The middle tests call GameEngine methods directly and set its
 * fields by hand, putting back what later tests read. e_ loses the stage, and f_ starts a fresh
 * game to win it, which g_ then needs for the stage list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 0 played from the main menu: its start, the opponent, and both ends of a stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    static GameState game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
        Emulator.newGame(game);
    }

    @Test
    public void a_stageStartPlacesTheMapAndTheStocks() {
        assertEquals(0, game.stage);
        assertEquals(40, game.mapWidth);
        // The castle's own cell holds its negated index in occupancy, and Emulator.count over
        // buildingHp 51 to 100 must give 4 at the start.
        int castle = Emulator.firstOfType(game, 1, 1, 50);
        assertTrue(castle > 0);
        assertEquals(-castle, game.occupancy[game.buildingY[castle]][game.buildingX[castle]]);
        assertEquals(4, Emulator.count(game.buildingHp, 51, 100));
        assertTrue(game.stocks[0] > 0 && game.altStocks[0] > 0);
        assertEquals(1, game.stocks[5]);
    }

    @Test
    public void b_opponentBuildsAndQueuesProduction() throws Exception {
        // Runs the game until the count over 51 to 100 goes above the starting 4 and one of those
        // buildings has a queued production type.
        Emulator.playUntil(game, new Emulator.Condition() {
            public boolean met() {
                return Emulator.count(game.buildingHp, 51, 100) > 4 && Emulator.count(game.buildingQueuedType, 51, 100) > 0;
            }
        });
        assertFalse(game.engine.topBarDirty);
    }

    @Test
    public void c_removeBuildingLeavesRubbleAndCounts() throws Exception {
        // RIGHT_SOFT opens the in-game menu, screen 5, which stays open until e_ presses
        // RIGHT_SOFT again; the tests between work on the engine directly.
        Emulator.press(game, Emulator.RIGHT_SOFT);
        assertEquals(5, game.engine.screen);
        int barracks = Emulator.firstOfType(game, 12, 51, 100);
        int x = game.buildingX[barracks];
        int y = game.buildingY[barracks];
        int built = game.altStocks[5];
        // Removal zeroes hp, puts tile 35 where the building stood and marks the cell -101, an
        // index outside both building ranges. altStocks[5] drops by one, and tallies[0][3] counts
        // this first removal.
        game.engine.removeBuilding((byte) barracks);
        assertEquals(0, game.buildingHp[barracks]);
        assertEquals(35, game.tiles[y][x]);
        assertEquals(-101, game.occupancy[y][x]);
        assertEquals(built - 1, game.altStocks[5]);
        assertEquals(1, game.tallies[0][3]);
    }

    @Test
    public void d_alertUnitsNearOrdersOnlyUnitsInRange() throws Exception {
        // freeMode is on only for the two placements and off before the alert, so later placements
        // follow the normal rules.
        game.freeMode = true;
        byte near = game.engine.placeUnit((byte) 1, (byte) 10, (byte) 30, (byte) 30, (byte) 1, (byte) 0);
        byte far = game.engine.placeUnit((byte) 1, (byte) 10, (byte) 5, (byte) 5, (byte) 1, (byte) 0);
        game.freeMode = false;
        // Centred on 30,30: the unit there gets order 6 and target 7, while the one at 5,5, 25
        // cells away on each axis, keeps order 0.
        game.engine.alertUnitsNear(30, 30, (byte) 4, (byte) 1, (byte) 7);
        assertEquals(6, game.unitOrder[near]);
        assertEquals(7, game.unitTargetId[near]);
        assertEquals(0, game.unitOrder[far]);
    }

    @Test
    public void da_formingASquadLeavesTheOtherSquadsSlots() {
        GameEngine e = game.engine;
        // Filling slots 0 to 8 with 5 marks them; slots 0, 2 and 6 must still read 5 after squad 1
        // is formed.
        for (int i = 0; i < 9; i++) {
            e.slotX[i] = 5;
        }
        e.loopIndex = 1;
        e.formSquad();
        assertEquals(5, e.slotX[0]);
        assertEquals(5, e.slotX[2]);
        assertEquals(5, e.slotX[6]);
    }

    @Test
    public void db_approachTakesTheMirroredNorthEastCell() {
        GameEngine e = game.engine;
        byte[] table = e.directionTables[game.mapIndex];
        // A table full of -1 replaces this map's direction table for the call and is put back
        // before the asserts, so a failure cannot leave it for later tests.
        e.directionTables[game.mapIndex] = new byte[table.length];
        java.util.Arrays.fill(e.directionTables[game.mapIndex], (byte) -1);
        e.loopIndex = 0;
        e.patternSpan = 1;
        e.bestX[0] = 0;
        e.bestY[0] = 1;
        e.homeX = 1;
        e.homeY = 0;
        // With home at 1,0 and the best cell at 0,1, the approach cell chosen is 1,0.
        e.findApproachCell();
        e.directionTables[game.mapIndex] = table;
        assertEquals(1, e.approachX[0]);
        assertEquals(0, e.approachY[0]);
    }

    @Test
    public void dc_aFailedPlacementGivesBackItsCost() {
        GameEngine e = game.engine;
        game.altStocks[0] = 500;
        game.altStocks[1] = 500;
        byte[] hp = game.unitHp.clone();
        // Marking slots 51 to 101 alive leaves placeUnit no free slot, so it returns -1 and both
        // altStocks come back to 500. The saved copy is then put back.
        java.util.Arrays.fill(game.unitHp, 51, 102, (byte) 1);
        assertEquals(-1, e.placeUnit((byte) 1, (byte) 10, (byte) 30, (byte) 30, (byte) 1, (byte) 0));
        assertEquals(500, game.altStocks[0]);
        assertEquals(500, game.altStocks[1]);
        System.arraycopy(hp, 0, game.unitHp, 0, hp.length);

        // A type whose attached unit is refused is not placed and costs nothing.
        int x = 2;
        // claimTile is tried only on empty cells of row 20, stepping right from column 2 until one
        // accepts type 7.
        while (game.occupancy[20][x] != 0 || !game.claimTile((byte) 7, (short) x, (short) 20, false)) {
            x++;
        }
        game.altStocks[4] = 50;
        e.placeBuilding((byte) 1, (byte) 7, x, 20);
        assertEquals(3, game.placeResult);
        assertEquals(500, game.altStocks[0]);
        assertEquals(500, game.altStocks[1]);
        assertEquals(0, game.occupancy[20][x]);
    }

    @Test
    public void e_losingTheCastleEndsTheStage() throws Exception {
        int castle = Emulator.firstOfType(game, 1, 1, 50);
        // RIGHT_SOFT closes the menu opened in c_, so play resumes. The end page, screen 8, then
        // comes up with stageLost set, and LEFT_SOFT goes to the main menu.
        game.engine.removeBuilding((byte) castle);
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.playUntil(game, new Emulator.Condition() {
            public boolean met() {
                return game.menuMode == 1 && game.engine.screen == 8;
            }
        });
        assertFalse(game.showGame);
        assertTrue(game.engine.stageLost);
        Emulator.press(game, Emulator.LEFT_SOFT);
        Emulator.expect(0, () -> game.engine.screen);
    }

    @Test
    public void f_winningStartsTheNextStage() throws Exception {
        Emulator.newGame(game);
        Emulator.playUntil(game, new Emulator.Condition() {
            public boolean met() {
                // A fresh game is played until pendingPrimaryEffect is set. The menu is then
                // opened so every opponent building with nonzero hp can be removed while it is up,
                // and closed again.
                return game.engine.pendingPrimaryEffect;
            }
        });
        Emulator.press(game, Emulator.RIGHT_SOFT);
        for (int s = 51; s <= 100; s++) {
            if (game.buildingHp[s] != 0) {
                game.engine.removeBuilding((byte) s);
            }
        }
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.playUntil(game, new Emulator.Condition() {
            public boolean met() {
                return game.menuMode == 1 && game.engine.screen == 8;
            }
        });
        assertTrue(game.engine.stageWon);
        Emulator.press(game, Emulator.LEFT_SOFT);
        // A won stage ends on screen 9, with stage and maxLevel both raised to 1.
        Emulator.expect(9, () -> game.engine.screen);
        assertEquals(1, game.stage);
        assertEquals(1, game.maxLevel);
    }

    @Test
    public void g_stageSelectListsTheUnlockedStages() throws Exception {
        // Events are turned off so no opponent page takes these presses. The stage 1 game is then
        // saved (question 78) and quit (question 80) back to the main menu.
        game.engine.suppressEvents = true;
        Emulator.press(game, Emulator.FIRE);
        assertTrue(game.showGame);
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        Emulator.answerYes(game, 78);
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.press(game, Emulator.UP);
        Emulator.press(game, Emulator.FIRE);
        Emulator.answerYes(game, 80);
        Emulator.expect(0, () -> game.engine.screen);

        Emulator.press(game, Emulator.FIRE);
        assertEquals(1, game.engine.screen);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(4, game.engine.screen);
        // With maxLevel 1 the stage list shows two entries, and UP from the first wraps to stage
        // 1.
        assertEquals(2, game.engine.itemCount);
        Emulator.press(game, Emulator.UP);
        assertEquals(1, game.engine.itemCursor);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(9, game.engine.screen);
        assertEquals(1, game.stage);
    }
}
