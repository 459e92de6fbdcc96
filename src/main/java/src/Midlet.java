/*
 * Acts as the MIDlet entry point: it shows a GameCanvas at construction, leaves startApp and
 * pauseApp empty, and ends the application on destroyApp.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class Midlet extends MIDlet {

    public Midlet() {
        Display.getDisplay(this).setCurrent(new GameCanvas(this)); // jump straight to game
    }


    public final void startApp() throws MIDletStateChangeException {}

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Reports the destroyed state to the platform whatever the unconditional flag says.
        notifyDestroyed();
    }

}
