/*
 * Entry point that, on the first start, builds the game canvas and starts its thread; after a
 * pause, startApp only shows the existing canvas again, since paused is never cleared.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet
{
    public Display display;
    private GameCanvas gameScreen;
    private boolean paused;

    public Midlet()
    {
        paused = false;
    }

    public final void startApp()
    {
        if (!paused)
        {
            display = Display.getDisplay(this);
            gameScreen = new GameCanvas(this);
            gameScreen.startThread();
        }
        display.setCurrent(gameScreen);
    }

    public final void pauseApp()
    {
        paused = true;
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
