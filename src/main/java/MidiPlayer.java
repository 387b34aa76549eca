import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one music resource. Sound is never needed to play, so every failure is swallowed and
 * leaves the game silent.
 */
final class MidiPlayer {
    /** Null when the resource or the device gives no player. */
    Player player;

    MidiPlayer(String name, String type) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), type);
        } catch (Throwable e) {}
    }

    /** Readies the player. loops is the loop count; 0 or less loops for ever. */
    final void prepare(int loops) {
        try {
            player.realize();
            player.prefetch();
            player.setLoopCount(loops > 0 ? loops : -1);
        } catch (Throwable e) {}
    }

    /** Sound level 0..5 to volume 0..100; level 0 also stops the music. */
    final void setVolume(int level) {
        try {
            if (level <= 0) player.stop();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level * 20);
        } catch (Throwable e) {}
    }

    final void play() {
        try {
            player.start();
        } catch (Throwable e) {}
    }
}
