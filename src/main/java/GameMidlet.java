/*
 * Shows a new GameCanvas on the first start; after a pause, it shows the screen that was current
 * when the game was paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public Displayable savedScreen;

    public final void startApp() {
        if (savedScreen != null) {
            Display.getDisplay(this).setCurrent(savedScreen);
            return;
        }
        instance = this;
        Display.getDisplay(this).setCurrent(new GameCanvas());
    }

    public final void pauseApp() {
        savedScreen = Display.getDisplay(this).getCurrent();
    }

    public final void destroyApp(boolean unconditional) {
        // Ends the app through the static instance, then clears it.
        instance.notifyDestroyed();
        instance = null;
    }

    public GameMidlet() {
        savedScreen = null;
        instance = this;
    }
}
