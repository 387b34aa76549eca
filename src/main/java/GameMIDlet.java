/*
 * Starts the game once: the first startApp builds the canvas, shows it and starts its thread, and
 * destroyApp clears running so that the thread's loop ends.
 */
import javax.microedition.midlet.MIDlet;

import midlettocoreletlib.lcdui.Display;

/** The start: shows the game's canvas and runs its thread. */
public final class GameMIDlet extends MIDlet {
    GameState game;

    protected void startApp() {
        // The null check stops a later startApp call from building a second game and thread.
        if (game == null) {
            game = new GameState(this);
            Display.getDisplay(this).setCurrent(game);
            game.refresher = new Thread(game);
            game.refresher.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.running = false;
        }
    }
}
