// A stand-in for the porting library's Display, handing on to MicroEmulator's javax.microedition.lcdui.Display.
package midlettocoreletlib.lcdui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Display {
    MIDlet midlet;

    public static Display getDisplay(MIDlet midlet) {
        Display display = new Display();
        display.midlet = midlet;
        return display;
    }

    public final void setCurrent(Displayable displayable) {
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(displayable);
    }
}
