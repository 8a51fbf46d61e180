/*
 * MIDlet entry point that builds a RaceCanvas on this MIDlet's Display and starts its thread when
 * constructed, so startApp does nothing; pause goes to hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Race18 extends MIDlet {

	private RaceCanvas controller;
	Display display = Display.getDisplay(this);


	public Race18() {
		controller = new RaceCanvas(this, display );
		controller.startThread();
	}


	protected void pauseApp() {
		controller.hideNotify();
	}

	protected void startApp() {
	}

	public void exitGame() {
		Display.getDisplay(this).setCurrent(null);
		destroyApp(true);
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
