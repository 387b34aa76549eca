/*
 * Drives the game's front end through Emulator key presses and checks GameEngine fields after each
 * step: menu cursor wrap, the text page's line layout and scrolling, options that survive a new
 * GameState, the site link and the exit question. All tests share one game, started once, and
 * NAME_ASCENDING runs them in name order. Each test therefore starts where the previous one left
 * the cursor: a_ leaves it at 0, b_ ends on 1, c_ on 2, and d_ moves it to 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the main menu, its text page, the options and the exit question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Shared by every test; created once in start and not reset between tests.
     */
    static GameState game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    @Test
    public void a_mainMenuWrapsBothWays() throws Exception {
        assertEquals("Играть", game.engine.labels[20]);
        Emulator.press(game, Emulator.UP);
        // From the first item UP wraps to index 3, and DOWN from there wraps back to 0.
        assertEquals(3, game.engine.itemCursor);
        Emulator.press(game, Emulator.DOWN);
        assertEquals(0, game.engine.itemCursor);
    }

    @Test
    public void b_textPageOpensScrollsAndCloses() throws Exception {
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(2, game.engine.screen);
        assertEquals(33, game.engine.pageId);
        assertTrue(game.engine.pageCount > 1);
        GameEngine e = game.engine;
        // Line i spans bigBuffer from lineOffsets[i] up to lineOffsets[i + 1]. Each byte is masked
        // to 0..255 before mapping, and trim drops spaces at the wrap, so only the visible text
        // must fit areaWidth.
        for (int i = 0; i + 1 < e.lineCount; i++) {
            String line = "";
            for (int p = e.lineOffsets[i]; p < e.lineOffsets[i + 1]; p++) {
                line += e.mapLatinChar((char) (e.bigBuffer[p] & 0xFF));
            }
            assertTrue(line, e.textFont.stringWidth(line.trim()) <= e.areaWidth);
        }
        Emulator.press(game, Emulator.DOWN);
        assertEquals(1, game.engine.moveDelta);
        // RIGHT_SOFT closes the page back to the menu, keeping the cursor on the item that opened
        // it.
        Emulator.press(game, Emulator.RIGHT_SOFT);
        assertEquals(0, game.engine.screen);
        assertEquals(1, game.engine.itemCursor);
    }

    @Test
    public void c_optionsAreSavedAndRestored() throws Exception {
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(3, game.engine.screen);
        int level = game.soundLevel;
        Emulator.press(game, Emulator.RIGHT);
        assertEquals(level + 1, game.soundLevel);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.RIGHT);
        assertEquals(1, game.difficulty);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(0, game.engine.screen);

        // A second GameState on the same midlet reads the stored save, so the raised sound level
        // and difficulty must have been written when FIRE left the options screen.
        GameState restarted = new GameState(game.midlet);
        assertTrue(restarted.engine.restoreSave(false));
        assertEquals(level + 1, restarted.soundLevel);
        assertEquals(1, restarted.difficulty);
    }

    @Test
    public void d_siteLinkOpensTheSiteUrl() throws Exception {
        // The site link is checked through what it prints, so System.out is captured and put back
        // in finally, even if a press throws.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(seen, true));
        try {
            Emulator.press(game, Emulator.DOWN);
            assertEquals(3, game.engine.itemCursor);
            Emulator.press(game, Emulator.FIRE);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString().indexOf("http://localhost/") >= 0);
        assertEquals(0, game.engine.screen);
    }

    @Test
    public void z_backAsksTheExitQuestionAndYesEnds() throws Exception {
        // Named z_ so it runs last, because the yes answer stops the game the other tests share.
        // LEFT_SOFT first answers no and keeps the game running.
        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.expect(7, () -> game.engine.screen);
        assertEquals(77, game.engine.questionLabel);
        Emulator.press(game, Emulator.LEFT_SOFT);
        Emulator.expect(0, () -> game.engine.screen);
        assertTrue(game.running);

        Emulator.press(game, Emulator.RIGHT_SOFT);
        Emulator.answerYes(game, 77);
        assertFalse(game.running);
    }
}
