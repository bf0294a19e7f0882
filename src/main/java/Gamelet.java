/*
 * Runs the application lifecycle. The first startApp hands this MIDlet to a GameModel and starts
 * it, and each later start only reshows the game. showGame builds the GameCanvas once, publishes
 * this MIDlet in instance, displays the canvas and runs it on its own thread. Later calls forward
 * show and hide notifications to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet {

	public static int launchCount = 0;
	public GameCanvas gameView;
	public static Gamelet instance;

	public final void startApp() {
		Light.light();
		if (launchCount == 0) {
			GameModel task = new GameModel(this, 0);
			task.start();
			launchCount++;
		} else {
			showGame();
		}
	}

	public final void pauseApp() {
		if (gameView != null) {
			gameView.hideNotify();
		}
	}

	public final void destroyApp(boolean forceDestroy) {
	}

	public void onPauseGame() {
	}

	public void showGame() {
		if (gameView != null) {
			gameView.showNotify();
		} else {
			instance = this;
			gameView = new GameCanvas();
			Display.getDisplay(this).setCurrent(gameView);
			new Thread(gameView).start();
		}
	}

	public void pauseGame() {
		onPauseGame();
	}

	public void resumeGame() {
		showGame();
	}
}
