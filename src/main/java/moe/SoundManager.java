/*
 * Plays looping MIDI background music one track at a time, and holds the shared font, commands and
 * soft-key labels for the game canvas. playMusic closes every player before it opens a new one in
 * the array that the constructor creates. drawCommandBar picks labels by screen state and draws
 * them through drawSoftKeys.
 */
package moe;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 游戏中的声音，确切说背景音乐的管理器
 * 另外保存菜单命令并绘制软键提示
 * Manages sound
 */
public final class SoundManager{
	
	/**
	 * 字体
	 * Font
	 */
	public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * MIDI音频输入流
	 * MIDI Input Stream
	 */
	public static InputStream midiStream;

	/**
	 * 播放器
	 * Player
	 */
	public static Player[] players;

	/**
	 * 字符宽度和菜单命令
	 * Character Width and Menu Command
	 */
	public static int charWidth = font.stringWidth("W");
	
	public static final Command menuCommand = new Command("菜单", Command.OK, 1);
    public static final Command pauseCommand = new Command("暂停", Command.BACK, 1);
    public static final Command continueCommand = new Command("继续", Command.BACK, 1);
    public static final Command backCommand = new Command("返回", Command.OK, 1);    
    public static final Command okCommand = new Command("确认", Command.OK, 1);
    


	/**
	 * 构造函数
	 * 
	 * Constructor
	 */
	public SoundManager() {
		// Each construction replaces the shared array, so players from an earlier instance are no
		// longer referenced here.
		players = new Player[14];
	}
	
	private static void drawSoftKeys(Graphics g, String left, String right) {
		// Resets the clip to the full 176 by 208 screen so the labels draw whatever clip the
		// caller left.
		g.setClip(0, 0, 176, 208);
		if (left != null) {
			g.drawString(left, 5, 206, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			g.drawString(right, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * 按画面状态绘制软键提示
	 * Draws the soft key labels for the given state
	 */
	public static void drawCommandBar(Graphics g, int state, int subState) {
		g.setColor(0x000000);
		switch (state) {
		case 1:
			// From ten best hits on, the labels turn white: bestHits 10 gives white, while 9 stays
			// black.
			if (FlightCanvas.bestHits >= 10) {
				g.setColor(0xFFFFFF);
			}
			drawSoftKeys(g, "返回", null);
			return;
		case 2:
			drawSoftKeys(g, "返回", null);
			return;
		case 3:
			switch (subState) {
			case 0:
				drawSoftKeys(g, null, "暂停");
				return;				
			case 1:
				drawSoftKeys(g, null, "暂停");
				return;
			case 2:
				drawSoftKeys(g, "菜单", "继续");
				return;
			default:
				return;
			}
		case 7:
			if (FlightCanvas.bestHits >= 10) {
				g.setColor(0xFFFFFF);
			}
		// State 7 falls through, so states 7 and 8 show the same left label.
		case 8:
			drawSoftKeys(g, "确认", null);
			return;
		default:
			break;
		}
	}

	/**
	 * 移除游戏画布上的所有命令
	 * 
	 * Removes all commands from the game canvas
	 */
	public static void removeCommands() {
		Moe.game.removeCommand(menuCommand);
		Moe.game.removeCommand(pauseCommand);
		Moe.game.removeCommand(continueCommand);
		Moe.game.removeCommand(backCommand);
		Moe.game.removeCommand(okCommand);
	}

	/**
	 * 播放音乐
	 * 
	 * @param trackNumber 音轨号码
	 * 
	 * Plays music
	 */
	public final void playMusic(int trackNumber) {
		stopAllMusic();
		try {
			if (FlightCanvas.soundOn) {
				// Track 3 loads "/snd/3.mid". The number must be 0 to 13 to index players.
				midiStream = getClass().getResourceAsStream("/snd/" + trackNumber + ".mid");
				players[trackNumber] = Manager.createPlayer(midiStream, "audio/midi");
				// A loop count of -1 repeats the track until it is stopped.
				players[trackNumber].setLoopCount(-1);
				players[trackNumber].start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 停止所有音乐
	 * 
	 * Stops all music
	 */
	public static void stopAllMusic() {
		try {
			for (int i = 0; i < 14; i++) {
				if (players[i] != null) {
					// Closed players stay in the array. An exception from any close ends the loop
					// and skips the rest.
					players[i].close();
				}
			}
		} catch (Exception e) {
		}
	}
}
