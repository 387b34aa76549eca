import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

/** Runs the game in a headless MicroEmulator in this JVM and presses its keys. */
final class Emulator {
    static GameMIDlet midlet;

    /** Starts the game once and waits for the main menu. */
    static GameState start() throws Exception {
        if (midlet == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"-d", "./device.xml", "--appclassloader", "system",
                            "--propertiesjad", "src/main/resources/game.jad", "GameMIDlet"});
                }
            });
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 200 && (midlet == null || midlet.game == null); i++) {
                Thread.sleep(50);
                midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            }
        }
        final GameState game = midlet.game;
        waitFor(new Condition() {
            public boolean met() {
                return game.menuMode == 1 && game.engine.screen == 0 && game.engine.itemCount == 4 && !game.interrupted;
            }
        });
        Thread.sleep(300);
        return game;
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition c) throws InterruptedException {
        if (!await(c)) {
            throw new AssertionError("timed out");
        }
    }

    /** Waits up to 8 seconds for the condition and tells whether it holds. */
    static boolean await(Condition c) throws InterruptedException {
        for (int i = 0; i < 400 && !c.met(); i++) {
            Thread.sleep(20);
        }
        return c.met();
    }

    /**
     * Presses a key, waits until the game's thread has taken it, then releases it. In play the key
     * goes down while that thread sleeps between frames, so a frame reads it whole.
     */
    static void press(final GameState game, int keyCode) throws InterruptedException {
        waitForFrameEnd(game);
        game.keyPressed(keyCode);
        for (int i = 0; i < 1000 && pending(game, keyCode); i++) {
            Thread.sleep(10);
        }
        waitForFrameEnd(game);
        for (int i = 0; i < 1000 && game.menuMode == 1 && game.menuDirty && game.engine.screen != 7; i++) {
            Thread.sleep(10);
        }
        game.keyReleased(keyCode);
        Thread.sleep(80);
    }

    static void waitForFrameEnd(GameState game) throws InterruptedException {
        for (int i = 0; i < 10000 && game.menuMode == 0 && game.refresher.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(0, 100000);
        }
    }

    /** Answers yes to the question on screen 7 and waits until the game has acted on it. */
    static void answerYes(final GameState game, int question) throws InterruptedException {
        expect(7, () -> game.engine.screen);
        org.junit.Assert.assertEquals(question, game.engine.questionLabel);
        press(game, UP);
        press(game, LEFT_SOFT);
        waitFor(() -> game.engine.screen != 7 || !game.running);
    }

    /** Waits until the value is the expected one, then asserts it. */
    static void expect(int expected, java.util.function.IntSupplier actual) throws InterruptedException {
        await(() -> actual.getAsInt() == expected);
        org.junit.Assert.assertEquals(expected, actual.getAsInt());
    }

    /** Lets the stage run until the condition holds, closing the opponent's pages on the way. */
    static void playUntil(GameState game, Condition c) throws InterruptedException {
        for (int i = 0; i < 600 && !c.met(); i++) {
            if (game.menuMode == 1 && game.engine.screen == 6) {
                press(game, LEFT_SOFT);
            }
            Thread.sleep(50);
        }
        if (!c.met()) {
            throw new AssertionError("timed out");
        }
    }

    /** Starts stage 0 from the main menu: its intro page, its campaign map, then play. */
    static void newGame(final GameState game) throws InterruptedException {
        press(game, FIRE);
        press(game, FIRE);
        press(game, FIRE);
        waitFor(new Condition() {
            public boolean met() {
                return game.showGame && game.clock > 0;
            }
        });
    }

    /** The first structure slot in from..to of the given type, or -1. */
    static int firstOfType(GameState game, int type, int from, int to) {
        for (int s = from; s <= to; s++) {
            if (game.buildingHp[s] != 0 && game.buildingType[s] == type) {
                return s;
            }
        }
        return -1;
    }

    static int count(byte[] values, int from, int to) {
        int n = 0;
        for (int i = from; i <= to; i++) {
            if (values[i] != 0) {
                n++;
            }
        }
        return n;
    }

    static boolean pending(GameState game, int keyCode) {
        switch (keyCode) {
            case UP: return game.keyUp;
            case DOWN: return game.keyDown;
            case LEFT: return game.keyLeft;
            case RIGHT: return game.keyRight;
            case FIRE: return game.keySelect;
            case LEFT_SOFT: return game.keyFire;
            default: return game.keyBack;
        }
    }

    static void press(GameState game, int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(game, keyCode);
        }
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
