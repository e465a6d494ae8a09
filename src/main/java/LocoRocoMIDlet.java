import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet lifecycle wrapper. The first startApp creates a MainCanvas and shows it, and later starts
 * resume it through showNotify. Pausing calls hideNotify, and destroying sets the canvas to state
 * 3.
 */
public class LocoRocoMIDlet extends MIDlet
{
	private volatile BaseCanvas canvas;
	
    public void startApp()
    {
        if(canvas == null)
        {
            canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
        else
            canvas.showNotify();
    }

    public void destroyApp(boolean unconditional)
    {
        canvas.setState(3);
    }

    public void pauseApp()
    {
        canvas.hideNotify();
    }
}
