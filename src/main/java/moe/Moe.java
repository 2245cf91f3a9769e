package moe;

import com.fourthpass.billing.midp.TrialOnLaunches;
import com.pellevel.logo.LogoCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Moe extends MIDlet implements Runnable {

	/**
	 * Static, so the launch-limit check runs only once per VM even though startApp is called again
	 * on every resume from pause.
	 */
	private static boolean isMasTrialStarted = false;
	
	/**
	 * 游戏画布
	 */
	public static FlightCanvas game;
	/**
	 * 游戏显示
	 */
	public static Display display;

	/**
	 * 重写MIDlet，创建游戏
	 * 
	 * @throws MIDletStateChangeException 如果状态改变有错则抛出异常
	 * 
	 * Creates game
	 */
	 protected void startApp() throws MIDletStateChangeException {
		if (!isMasTrialStarted) {
			// When this returns true the game is not started at all.
			if (TrialOnLaunches.expirationOnLaunches(this)) {
				return;
				}
			isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}
		mas_startApp();
	}
	 
	 public final void mas_startApp() {
		// Once the first call has taken the display, later startApp calls start no second thread,
		// also while the logo still plays.
		if (display == null) {
			display = Display.getDisplay(this);
			Thread moe = new Thread(this);
			moe.start();
		}
	}

	/**
	 * 执行线程的逻辑
	 * 
	 * Runs thread
	 * do-游戏开始的花絮动画看这个方法-a
	 */
	public final void run() {
		// Splash Screen Logo
		//do-logo 开始播放图画-a
		LogoCanvas logo = new LogoCanvas();
		display.setCurrent(logo);
		// Called on this thread, so the game canvas is built only after the logo's run returns.
		logo.run();
		//do-清理无用sprite等-a
		System.gc();

		// Game
		game = new FlightCanvas(this);
		//do-设置屏幕显示的内容为game画面-a
		display.setCurrent(game);
		// The game loop runs on its own thread and this thread ends here.
		Thread flightCanvas = new Thread(game);
		//do-启动线程flightCanvas-a
		flightCanvas.start();
	}

	/**
	 * Pauses current
	 */
	public final void pauseApp() {
	}

	/**
	 * Destroys current
	 */
	 public final void destroyApp(boolean unconditional) {
	}
	
	
}
