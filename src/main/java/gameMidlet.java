/*
 * Shows the game by creating one GameCanvas the first time the app starts and making it current.
 * On destroy it clears the canvas running flag and stops its music player, then tells the platform
 * the app has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口
 */
public class gameMidlet extends MIDlet {

	GameCanvas canvas;

	protected void startApp() {
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.running = false;
			canvas.musicPlayer.stop();
		}
	}

	/**
	 * 退出游戏
	 */
	void destroy() {
		destroyApp(true);
		notifyDestroyed();
	}
}
