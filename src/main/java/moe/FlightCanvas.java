/*
 * Runs a pitch-and-swing game on one MIDP canvas. The thread started on run loads images and saved
 * stats, then ticks in gameLoop about every frameDelay ms: it turns the key state left by the
 * event thread into held and edge button bits, then advances the state machine selected by screen.
 * changeState loads the sprites a screen draws and resets its fields; paint reads the same static
 * fields under the canvas lock and draws into a 176x208 area centred on the display. Screen 3
 * flies each pitch to the plate, screen 4 flies a hit until it lands, and endGame saves best hits,
 * best distance and the sound flag to record stores.
 */
package moe;

import java.util.Random;

import com.pellevel.ui.BaseCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Three threads share the static state: the thread running run ticks the game, the event thread
 * calls keyPressed, keyReleased, commandAction, showNotify and hideNotify, and paint draws.
 * keyPressed, changeState and paint share the instance lock; the rest of a tick runs unlocked.
 */
public final class FlightCanvas extends BaseCanvas implements CommandListener, Runnable {
    /**
     * Kept so the exit entry of the title menu can call notifyDestroyed from the game thread.
     */
    private static MIDlet midlet;

    /**
     * Used for music only; every other SoundManager use in this class goes through its static
     * members.
     */
    public SoundManager soundManager = new SoundManager();
    /**
     * Target milliseconds per tick that gameLoop sleeps toward.
     */
    private static int frameDelay = 100;
    /**
     * Extra logic ticks between repaints; the constructor sets 0, so every tick repaints and
     * sleeps.
     */
    private static int frameSkip = 1;
    /**
     * Counts from 0 up to frameSkip; repaint and sleep happen only on ticks where it is 0.
     */
    private static int frameTick = 0;
    private static int tickCount = 0;
    /**
     * Incremented on each repaint tick; paint tests its value-2 bit, so blinking items change
     * state every two frames.
     */
    private static byte blinkTick = 0;
    private static long lastTime;
    
    /**
     * Sprite slots loaded during startup, each followed by one loadProgress step and a repaint.
     */
    private static final int[] loadIndices = {10, 11};
    
    /**
     * Maps the four direction bits (1 right, 2 left, 4 down, 8 up) to an index in moveOffsets,
     * with -1 for no direction or opposite pairs. For example, mask 5 (right and down) gives 1,
     * whose offset is {1, 1}.
     */
    private static final int[] directionLookup;
    
    private static final byte[] rawData;
    
    /**
     * Column and row steps added to the centre cell (1, 1) of the 3x3 swing grid, in the order
     * directionLookup indexes them.
     */
    private static final int[][] moveOffsets;

    /**
     * Volatile because the event thread writes it in showNotify and hideNotify while gameLoop
     * polls it; no tick runs while it is true.
     */
    public static volatile boolean paused = false;
    /**
     * paint draws the loading text only while this is true and then clears it, so it shows on the
     * first frame only.
     */
    public static boolean loadingShown = true;
    /**
     * Ball motion is in fixed point: each tick adds velocity/100 to position and acceleration/100
     * to velocity. posY is height, and posZ is depth, reaching 0 at the plate.
     */
    private static int accX;
    private static int accY;
    private static int accZ;
    /**
     * 0 while a pitch flies, 1 after a missed swing, 2 while a hit flies, and -1 when no ball is
     * moving.
     */
    private static int phase;
    private static int velX;
    private static int velY;
    private static int velZ;
    private static int posX;
    private static int posY;
    private static int posZ;
    /**
     * Set by endGame once bestDistance reaches 200; it enables the scoring outcome in aiming mode
     * for character 0.
     */
    private static boolean hardMode;
    /**
     * When true, the player places the swing on the 3x3 grid without timing; when false, a press
     * starts an 8-tick timed swing.
     */
    private static boolean aiming;
    /**
     * Swing frame count from 0; contact counts only on steps 2 to 4, and step 3 gives the best
     * results.
     */
    private static int phaseStep;
    /**
     * True while a timed swing animation is running.
     */
    private static boolean charging;
    /**
     * aimCol and aimRow each run from 0 to 2, with 1 as the centre.
     */
    private static int aimCol;
    private static int aimRow;
    
    // never allocated: writing to it throws and ends the game loop
    private static int[] trapArray;
    
    /**
     * Index chosen in the picker, from 0 to unlockedLevels; it selects the image pair 2 +
     * character * 2 and offsets the batting sprite ids by character * 2.
     */
    private static int character;
    /**
     * 0 to 3, one level for each 5 of bestHits, worked out in endGame.
     */
    private static int unlockedLevels;
    /**
     * -1 while a hit is flying; set to the landing distance when the ball comes down, which paint
     * uses to show the result.
     */
    private static int lastDistance;
    private static int sessionBest;
    /**
     * Persisted in record store 35; sessionBest only covers the current game.
     */
    private static int bestDistance;
    private static boolean cheatMode;
    /**
     * Set by the exit menu entry; gameLoop returns on its next pass.
     */
    private static boolean exiting;
    /**
     * Pause menu on the batting screen; while it is open, only the two soft keys are read there.
     */
    private static boolean menuOpen;
    /**
     * Stored inverted in record store 36, where 0 means on, so a missing record leaves sound on.
     */
    public static boolean soundOn;
	/**
	 * The camera height camY falls under camAcc while a pitch flies; altitude is the ball height
	 * measured against it.
	 */
	private static int camAcc;
	private static int camVel;
    private static int camY;
    /**
     * One row per crowd figure on screen 5: {pixels moved per tick, ticks per animation frame}.
     */
    private static int[][] frameTiming;
    /**
     * Counts scoring hits (shotKind 3) in this game; bestHits keeps the highest count and is
     * persisted in record store 34.
     */
    public static int hitCount;
    public static int bestHits;
    /**
     * Consecutive scoring hits, cleared by any other outcome; screen 5 draws streak - 1 crowd
     * figures.
     */
    public static int streak;
    private static Image[] titleImages;
    
    private static int prevHeld;
    /**
     * Game button bits rebuilt on each tick from rawKeys; prevHeld holds the previous tick's bits
     * for edge detection.
     */
    private static int heldButtons;
    /**
     * rawKeys, pressedRaw and releasedRaw are copies taken once per tick of the pending fields
     * that keyPressed writes.
     */
    private static int rawKeys;
    private static int pendingKeys;
    /**
     * Buttons that went down or up since the last tick, including taps that were pressed and
     * released between two ticks.
     */
    private static int pressedEdge;
    private static int releasedEdge;
    private static int pressedRaw;
    private static int pendingPressed;
    private static int releasedRaw;
    private static int pendingReleased;
    /**
     * Index into moveOffsets for the held or just-pressed direction, or -1 when there is none.
     */
    private static int moveDir;
    private static int loadProgress;
    /**
     * Title menu entry from 0 to 3 on screen 7; on screen 0 it is the picked character, and -1
     * means the splash is showing.
     */
    private static int menuIndex;
    /**
     * Ball height relative to the falling camera, 50 + posY - camY, which paint converts to a
     * screen y on the batting screen.
     */
    private static int altitude;
    /**
     * First shown rules line on screen 2; on screen 6 it is the unlock message index, with -1 for
     * the score summary.
     */
    private static int listIndex;
    /**
     * Offsets that centre the 176x208 play area on the real display; paint translates by them.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Pitcher animation frame, used directly as a row of Layout.spriteFrames.
     */
    private static int spriteFrame;

    /**
     * Pitch sequence on screen 3: 0 and 1 wind up, 2 throws, 3 flies the ball, 4 and 5 wait after
     * a miss, and 6 starts the next pitch.
     */
    private static int subState;
    
    private static boolean cacheValid = false;
    private static int lastMusic = -1;
    /**
     * Pitches left: one is used when each ball is released and one is returned for each scoring
     * hit; changeState(3) ends the game at 0.
     */
    private static int lives;
    /**
     * Outcome of the last pitch: -1 none yet, 0 missed swing, 1 ball sent backwards, 2 forward hit
     * that does not score, 3 scoring hit.
     */
    private static int shotKind;

    private static Random random;
    /**
     * x position of the figure running across screen 5; it starts at 240, off the right edge, and
     * moves 4 px left per tick.
     */
    private static int scrollX;
    /**
     * -1 until the first changeState. Values run from 0 to 7: 0 splash and picker, 1 options, 2
     * rules, 3 batting, 4 hit flight, 5 celebration, 6 game over, 7 title menu.
     */
    private static int screen = -1;
    private static int stateTimer;
    /**
     * 28 image slots filled lazily by loadSprite, where a slot number is also the resource file
     * name.
     */
    private static Image[] sprites;
    /**
     * Digit keys and game actions share bits: UP, DOWN, LEFT, RIGHT and FIRE return the bits of
     * '2', '8', '4', '6' and '5'. '*' shares the left soft key's bit, and 0 means no key. Any
     * other code becomes 1 << (code - '0'), so '9' gives 0x200.
     */
    private int keyCodeToMask(int keyCode) {
        if (keyCode == -6)   return 0x20000;
        if (keyCode == -7)   return 0x40000;
        if (keyCode == 0)    return 0x00000;   

        if (getGameAction(keyCode) == UP)   return 0x00004;
        if (getGameAction(keyCode) == DOWN)   return 0x00100;
        if (getGameAction(keyCode) == LEFT)   return 0x00010;
        if (getGameAction(keyCode) == RIGHT)  return 0x00040;
        if (getGameAction(keyCode) == FIRE)  return 0x00020;
        if (keyCode == '*')  return 0x20000;

        return 1 << (keyCode - '0');
    }

    /**
     * Little-endian 32-bit read; masking each byte with 0xFF stops sign extension. For example,
     * bytes {0x10, 0, 0, 0} give 16.
     */
    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) |
               (b[off + 1] & 0xFF) << 8 |
               (b[off + 2] & 0xFF) << 16 |
               (b[off + 3] & 0xFF) << 24;
    }

    /**
     * The play area is 176x208. On a 240-wide display, offsetX is (240 - 176) / 2 = 32; on a
     * smaller one it stays 0 and the area is cut off.
     */
    public FlightCanvas(MIDlet midlet) {
        FlightCanvas.midlet = midlet;
        lastTime = System.currentTimeMillis();
        random = new Random();
        sprites = new Image[28];
        frameSkip = 0;
        offsetX = Math.max(0, (getWidth() - 176) / 2);
        offsetY = Math.max(0, (getHeight() - 208) / 2);
    }

    /**
     * Body of the game thread; gameLoop returns only once exiting is set.
     */
    public final void run() {
        if (loadAssets()) {
            gameLoop();
        }
    }

    /**
     * Shows load progress with a repaint after each startup sprite, loads title images m0 to m2 (a
     * missing one stays null), then reads the saved stats. It returns true in every case.
     */
    private boolean loadAssets() {
        loadProgress = 0;
        repaint();
        byte[] buf = new byte[16];
        readRecord(buf, 38, 16);
        loadProgress = 0;
        for (int i = 0; i < loadIndices.length; i++) {
            sprites[loadIndices[i]] = loadSprite(loadIndices[i]);
            loadProgress++;
            repaint();
        }
        titleImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            titleImages[i] = loadImage("m" + i);
        }
        // A missing record store reads as 0, so a first run starts with no best values.
        bestHits = readSavedInt(34);
        bestDistance = readSavedInt(35);
        soundOn = (readSavedInt(36) & 1) == 0;
        return true;
    }

    /**
     * Runs one tick per pass: throttle and repaint, take one copy of the input, derive button bits
     * and edges, then run the current screen's logic.
     */
    private void gameLoop() {
        // Enters screen 0 with the splash showing and its sprites loaded before the first tick. It
        // also writes the just-read stats back, which is harmless because hitCount and sessionBest
        // are still 0.
        endGame();
        while (true) {
            if (exiting) {
                return;
            }
            if (paused) {
                continue;
            }
            // Repaints only on ticks where frameTick is 0, so with a frameSkip above 0, logic runs
            // several ticks per drawn frame.
            if (frameTick == 0) {
                repaint();
                blinkTick++;
            }
            if (frameTick == 0) {
                long now = System.currentTimeMillis();
                try {
                    // Sleeps what remains of the frame budget. With frameDelay 100, frameSkip 0
                    // and 30 ms already spent, it sleeps 70 ms; past 100 ms it still sleeps 1 ms,
                    // so the event thread gets time.
                    Thread.sleep(Math.max(1L, frameDelay * (frameSkip + 1) - (now - lastTime)));
                }
                catch (Exception e) {
                }
                lastTime = System.currentTimeMillis();
            }
            // frameTick goes back to 0 after passing frameSkip; with frameSkip 0 it is 0 on every
            // tick.
            frameTick += 1;
            if (frameTick > frameSkip) {
                frameTick = 0;
            }
            ++tickCount;
            // Snapshot the key state set by the event thread once per tick, so every check below
            // sees one consistent set. The accumulated edges are then cleared for the next tick,
            // under keyPressed's lock, so no edge set in between is cleared unseen.
            synchronized (this) {
                rawKeys = pendingKeys;
                pressedRaw = pendingPressed;
                releasedRaw = pendingReleased;
                pendingPressed = 0;
                pendingReleased = 0;
            }
            // Each game button ORs several key bits: 1 right takes '3', '6' and '9', 2 left takes
            // '1', '4' and '7', 4 down takes '7', '8' and '9', 8 up takes '1', '2' and '3', and
            // 0x10 fire takes '5'. Corner digits set two directions, so '9' is right plus down.
            prevHeld = heldButtons;
            heldButtons = 0;
            if ((rawKeys & 0x4248) != 0) {
                heldButtons |= 1;
            }
            if ((rawKeys & 0x2092) != 0) {
                heldButtons |= 2;
            }
            if ((rawKeys & 0x8380) != 0) {
                heldButtons |= 4;
            }
            if ((rawKeys & 0x100E) != 0) {
                heldButtons |= 8;
            }
            if ((rawKeys & 0x10020) != 0) {
                heldButtons |= 0x10;
            }
            if ((rawKeys & 0x800) != 0) {
                heldButtons |= 0x20;
            }
            if ((rawKeys & 1) != 0) {
                heldButtons |= 0x40;
            }
            if ((rawKeys & 0x400) != 0) {
                heldButtons |= 0x80;
            }
            // Edges compare this tick's held bits with the previous tick's.
            pressedEdge = (heldButtons & ~prevHeld);
            releasedEdge = ~heldButtons & prevHeld;
            // A key pressed and released between two ticks is not held now, but has both raw edges
            // set. These checks turn it into a pressed and released edge so a quick tap is not
            // lost. Buttons 0x20 and 0x80 get no such handling.
            if ((heldButtons & 0x10) == 0 && (pressedRaw & releasedRaw & 0x10020) != 0) {
                pressedEdge |= 0x10;
                releasedEdge |= 0x10;
            }
            if ((heldButtons & 0x40) == 0 && (pressedRaw & releasedRaw & 1) != 0) {
                pressedEdge |= 0x40;
                releasedEdge |= 0x40;
            }
            if ((heldButtons & 1) == 0 && (pressedRaw & releasedRaw & 0x4248) != 0) {
                pressedEdge |= 1;
                releasedEdge |= 1;
            }
            if ((heldButtons & 2) == 0 && (pressedRaw & releasedRaw & 0x2092) != 0) {
                pressedEdge |= 2;
                releasedEdge |= 2;
            }
            if ((heldButtons & 4) == 0 && (pressedRaw & releasedRaw & 0x8380) != 0) {
                pressedEdge |= 4;
                releasedEdge |= 4;
            }
            if ((heldButtons & 8) == 0 && (pressedRaw & releasedRaw & 0x100E) != 0) {
                pressedEdge |= 8;
                releasedEdge |= 8;
            }
            // Combining held and pressed directions lets a tap shorter than a tick still give a
            // direction.
            moveDir = directionLookup[(heldButtons | pressedEdge) & 0xF];
            switch (screen) {
                case 0: {
                    // The splash waits for fire and then opens the title menu with its first entry
                    // selected.
                    if (menuIndex < 0) {
                        if ((pressedEdge & 0x10) != 0) {
                            menuIndex = 0;
                            stateTimer = 0;
                            changeState(7);
                        }
                    } else {
                        // Left and right step through the characters from 0 to unlockedLevels;
                        // stateTimer restarts so the new portrait slides in.
                        if ((pressedEdge & 2) != 0 && menuIndex > 0) {
                            --menuIndex;
                            stateTimer = 0;
                        }
                        if ((pressedEdge & 1) != 0 && menuIndex < unlockedLevels) {
                            ++menuIndex;
                            stateTimer = 0;
                        }
                        // Holding '0' pins stateTimer at 5, so the increment below makes it 6 on
                        // every tick. paint draws the overlay image when stateTimer is exactly 6.
                        if ((heldButtons & 0x40) != 0) {
                            stateTimer = 5;
                        }
                        // Fire or the left soft key picks the shown character and starts a new
                        // game, because changeState(3) coming from screen 0 resets lives and
                        // counters.
                        if ((pressedEdge & 0x10) != 0 || (pressedRaw & 0x20000) != 0) {
                            character = menuIndex;
                            changeState(3);
                        }
                        ++stateTimer;
                    }
                    if (cheatMode && (pressedEdge & 0x40) != 0) {
                        trapArray[-1] = -1;
                    }
                    break;
                }
                case 1: {
                    // The left soft key leaves through endGame, which also saves the sound
                    // setting.
                    if ((pressedRaw & 0x20000) != 0) {
                        endGame();
                        break;
                    }
                    // Entry 0 is sound; either left or right flips it.
                    switch (menuIndex) {
                        case 0: {
                            if ((pressedEdge & 3) == 0) break;
                            soundOn = !soundOn;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // remapKey turns the left soft key into -7 on this screen, so that key exits.
                    if ((pressedRaw & 0x40000) != 0) {
                        endGame();
                        break;
                    }
                    // Scrolling uses held bits, so it moves one line every tick while the key is
                    // down. The range 0 to rulesText.length - 10 keeps the ten lines that paint
                    // shows inside the array.
                    if ((heldButtons & 8) != 0 && listIndex > 0) {
                        --listIndex;
                    }
                    if ((heldButtons & 4) == 0 || listIndex >= GameText.rulesText.length - 10) break;
                    ++listIndex;
                    break;
                }
                case 3: {
                    // While the pause menu is open the pitch is frozen. The left soft key quits to
                    // the picker; the right soft key closes the menu and restarts the batting
                    // music, which is track 8 once hitCount reaches 5.
                    if (menuOpen) {
                        if ((pressedRaw & 0x20000) != 0) {
                            endGame();
                        }
                        if ((pressedRaw & 0x40000) != 0) {
                            menuOpen = false;
                            this.soundManager.playMusic(hitCount >= 5 ? 8 : 3);
                        }
                        break;
                    }
                    // Opening the menu ends the tick early, so neither the swing nor the pitch
                    // advances.
                    if ((pressedRaw & 0x40000) != 0) {
                        menuOpen = true;
                        SoundManager.stopAllMusic();
                        break;
                    }
                    // 0x20000 only arrives here from '*' while the menu is closed, because
                    // remapKey drops the left soft key then. Switching mode recentres the swing
                    // and cancels any swing in progress.
                    if ((pressedRaw & 0x20000) != 0) {
                        aiming = !aiming;
                        aimCol = 1;
                        aimRow = 1;
                        phaseStep = 0;
                        charging = false;
                    }
                    if (!aiming) {
                        // A new timed swing can start only when idle or after step 3. A direction
                        // picks the grid cell and fire alone picks the centre; for example, '9'
                        // gives moveDir 1, offset {1, 1}, so aimCol 2 and aimRow 2.
                        if ((pressedEdge & 0x1F) != 0 && (phaseStep == 0 || phaseStep >= 4)) {
                            if (moveDir < 0) {
                                aimCol = 1;
                                aimRow = 1;
                            } else {
                                aimCol = moveOffsets[moveDir][0] + 1;
                                aimRow = moveOffsets[moveDir][1] + 1;
                            }
                            phaseStep = 0;
                            charging = true;
                        }
                        // The press tick already makes phaseStep 1, and each later tick adds one.
                        // After step 7 it resets, so a swing covers 8 ticks and the contact window
                        // is its 2nd to 4th tick.
                        if (charging && ++phaseStep > 7) {
                            phaseStep = 0;
                            charging = false;
                        }
                    } else {
                        // In aiming mode each press moves the cell one step, kept within 0 to 2.
                        if ((pressedEdge & 2) != 0) {
                            aimCol = Math.max(0, aimCol - 1);
                        }
                        if ((pressedEdge & 1) != 0) {
                            aimCol = Math.min(2, aimCol + 1);
                        }
                        if ((pressedEdge & 8) != 0) {
                            aimRow = Math.max(0, aimRow - 1);
                        }
                        if ((pressedEdge & 4) != 0) {
                            aimRow = Math.min(2, aimRow + 1);
                        }
                    }
                    switch (subState) {
                        case 0: {
                            // Wind-up: subState 0 and 1 each last 11 ticks, because stateTimer
                            // counts from 1 until it passes 10. paint shifts the pitcher 2 px
                            // during subState 1.
                            if (++stateTimer > 10) {
                                subState = 1;
                                stateTimer = 0;
                            }
                            break;
                        }
                        case 1: {
                            if (++stateTimer > 10) {
                                subState = 2;
                                stateTimer = 0;
                            }
                            break;
                        }
                        case 2: {
                            // The throw takes 28 ticks: frame 0 until tick 11, frame 1 until tick
                            // 19, then (stateTimer - 16) / 2 gives frames 2 to 6. Frame 6 stays on
                            // once the ball is in flight.
                            if (++stateTimer > 28) {
                                spriteFrame = 6;
                                subState = 3;
                                stateTimer = 0;
                            } else {
                                spriteFrame = stateTimer < 12 ? 0 : (stateTimer < 20 ? 1 : (stateTimer - 16) / 2);
                            }
                            // The ball is released on tick 24. velZ is -30000, -35000 or -40000,
                            // so posZ drops 300 to 400 per tick from 3000, and accX picks a drift
                            // of -4000, 0 or 4000. This also uses up a life.
                            if (stateTimer != 24) break;
                            phase = 0;
                            posX = 0;
                            posY = 100;
                            posZ = 3000;
                            velX = 0;
                            velY = 0;
                            velZ = -30000 + randomBelow(3) * -5000;
                            accX = (randomBelow(3) - 1) * 4000;
                            accY = -1866 + randomBelow(3) * -5000;
                            accZ = 0;
                            camY = 100;
                            camVel = 0;
                            camAcc = -7000;
                            --lives;
                            break;
                        }
                        case 3: {
                            // Grid cell to target point: aimCol 0 to 2 gives x -25, 0 and 25;
                            // aimRow 0 to 2 gives y 100, 75 and 50.
                            int aimX = (aimCol - 1) * 25;
                            int aimY = 100 - aimRow * 25;
                            // The last step overshot the plate, so x and y are moved back along
                            // the velocity by the fraction posZ / velZ. For example, posZ -100,
                            // velZ -30000 and velX 3000 move posX back by 10.
                            if (posZ <= 0) {
                                posX -= velX * posZ / velZ;
                                posY -= velY * posZ / velZ;
                                posZ = 0;
                                // A timed swing outside steps 2 to 4 is a miss: phase 1 stops the
                                // ball, and subStates 4 and 5 wait before the next pitch. In
                                // aiming mode every pitch is met.
                                if (!(aiming || phaseStep >= 2 && phaseStep <= 4)) {
                                    shotKind = 0;
                                    subState = 4;
                                    phase = 1;
                                    break;
                                }
                                // Squared distance from the ball to the target; below 400 means
                                // closer than 20 units.
                                int dist2 = (posX - aimX) * (posX - aimX) + (posY - aimY) * (posY - aimY);
                                if (aiming) {
                                    if (dist2 < 400) {
                                        // shotKind 3 is the scoring result. Aiming mode reaches it
                                        // only for character 0 in hard mode, 3 times in 5.
                                        if (character == 0 && hardMode && randomBelow(5) < 3) {
                                            shotKind = 3;
                                            velZ = 100000 + randomScaled(40000);
                                        } else {
                                            shotKind = 2;
                                            velZ = 80000 - randomBelow(40000);
                                        }
                                        velX = randomBelow(120000) - 60000;
                                        velY = 55000;
                                    } else {
                                        // A far miss in aiming mode still hits, steered by the
                                        // offset. For example, posX 10 against aimX 0 gives velX
                                        // -12000, and a bigger height gap lowers velZ.
                                        shotKind = 2;
                                        velX = (aimX - posX) * 1200;
                                        velY = (posY - aimY) * 800 + 20000;
                                        velZ = 80000 - Math.abs(posY - aimY) * 800;
                                    }
                                } else {
                                    // Timed swing: a close ball on step 3 always scores and on
                                    // other steps scores 1 time in 3. A far ball on step 3 splits
                                    // evenly between outcomes 2 and 1; anything else is outcome 1.
                                    if (dist2 < 400) {
                                        if (phaseStep == 3) {
                                            shotKind = 3;
                                        } else {
                                            shotKind = randomBelow(3) == 0 ? 3 : 2;
                                        }
                                    } else if (phaseStep == 3) {
                                        shotKind = randomBelow(2) == 0 ? 2 : 1;
                                    } else {
                                        shotKind = 1;
                                    }
                                    // Outcome 1 heads backwards with velZ -30000; outcomes 2 and 3
                                    // head forward, and 3 adds a random boost.
                                    if (shotKind == 1) {
                                        velX = randomBelow(100000) - 50000;
                                        velY = 50000;
                                        velZ = -30000;
                                    } else {
                                        velX = randomBelow(120000) - 60000;
                                        velY = 55000;
                                        if (shotKind == 3) {
                                            velZ = 100000 + randomScaled(100000);
                                        } else {
                                            velZ = 80000 - randomBelow(40000);
                                        }
                                    }
                                }
                                // changeState(4) only resets stateTimer here, so the flight values
                                // set after it stand. Gravity of -1000000 takes 10000 off velY per
                                // tick, and lastDistance -1 marks the ball as in the air.
                                changeState(4);
                                phase = 2;
                                accX = 0;
                                accY = -1000000;
                                accZ = 0;
                                lastDistance = -1;
                            }
                            break;
                        }
                        case 4: {
                            // After a miss, subStates 4 and 5 each wait 11 ticks. Leaving 5 clears
                            // the streak, and 6 calls changeState(3), which sends the game to game
                            // over if no lives are left.
                            if (++stateTimer > 10) {
                                subState = 5;
                                stateTimer = 0;
                            }
                            break;
                        }
                        case 5: {
                            if (++stateTimer > 10) {
                                subState = 6;
                                streak = 0;
                                stateTimer = 0;
                            }
                            break;
                        }
                        case 6: {
                            changeState(3);
                        }
                    }
                    // Physics runs only while the pitch flies. The camera falls under camAcc at
                    // the same time, and altitude records the ball's height relative to it for
                    // paint.
                    if (phase != 0) break;
                    posX = posX + velX / 100;
                    posY = posY + velY / 100;
                    posZ = posZ + velZ / 100;
                    velX = velX + accX / 100;
                    velY = velY + accY / 100;
                    velZ = velZ + accZ / 100;
                    camY += camVel / 100;
                    camVel += camAcc / 100;
                    altitude = 50 + posY - camY;
                    break;
                }
                case 4: {
                    // Same integration as the pitch, run while the ball is above the ground.
                    if (posY > 0) {
                        posX = posX + velX / 100;
                        posY = posY + velY / 100;
                        posZ = posZ + velZ / 100;
                        velX = velX + accX / 100;
                        velY = velY + accY / 100;
                        velZ = velZ + accZ / 100;
                        if (posY > 0) break;
                        // On landing, x and z are moved back along the velocity to where posY
                        // crossed 0.
                        posX -= velX * posY / velY;
                        posZ -= velZ * posY / velY;
                        posY = 0;
                        // Distance is the length of the landing point with each square divided by
                        // 10000, that is, units/100. For example, posX 3000 and posZ 40000 give
                        // sqrt(900 + 160000) = 401; posY is 0 here, so its term adds nothing.
                        lastDistance = sqrt(posX * posX / 10000 + posY * posY / 10000 + posZ * posZ / 10000);
                        sessionBest = Math.max(lastDistance, sessionBest);
                        // A scoring hit loads the character's two portrait images for the slide-in
                        // that paint draws, plays track 4, counts the hit, extends the streak and
                        // gives back a life.
                        if (shotKind == 3) {
                            sprites[2 + character * 2] = loadSprite(2 + character * 2);
                            sprites[2 + character * 2 + 1] = loadSprite(2 + character * 2 + 1);
                            soundManager.playMusic(4);
                            ++hitCount;
                            ++streak;
                            ++lives;
                        } else {
                            streak = 0;
                        }
                        phase = -1;
                        break;
                    }
                    // After landing, the result stays for 41 ticks or until fire is pressed. A
                    // scoring hit then goes to the celebration; any other outcome goes to the next
                    // pitch.
                    if ((pressedEdge & 0x10) == 0) {
                        ++stateTimer;
                        if (stateTimer <= 40) break;
                    }
                    if (shotKind == 3) {
                        changeState(5);
                        break;
                    }
                    changeState(3);
                    break;
                }
                case 5: {
                    // Fire returns to batting without any wait.
                    if ((pressedEdge & 0x10) != 0) {
                        changeState(3);
                    }
                    ++stateTimer;
                    scrollX -= 4;
                    break;
                }
                case 6: {
                    // Each fire press shows the next message that applies, in order: index 0, 1
                    // and 2 when this game's hits reach 5, 10 and 15 above the saved level, then 3
                    // when sessionBest reaches 200 outside hard mode. When none is left, endGame
                    // saves and returns to the splash.
                    if ((pressedEdge & 0x10) == 0) break;
                    if (listIndex < 0 && unlockedLevels < 1 && hitCount >= 5) {
                        listIndex = 0;
                        break;
                    }
                    if (listIndex < 1 && unlockedLevels < 2 && hitCount >= 10) {
                        listIndex = 1;
                        break;
                    }
                    if (listIndex < 2 && unlockedLevels < 3 && hitCount >= 15) {
                        listIndex = 2;
                        break;
                    }
                    if (listIndex < 3 && !hardMode && sessionBest >= 200) {
                        listIndex = 3;
                        break;
                    }
                    endGame();
                    break;
                }
                case 7: {
                    // Fire or the left soft key opens the entry: 0 the picker through state 8, 1
                    // options, 2 rules, 3 exit.
                    if ((pressedRaw & 0x20000) != 0 || (pressedEdge & 0x10) != 0) {
                        switch (menuIndex) {
                            case 0: {
                                changeState(8);
                                break;
                            }
                            case 1: {
                                changeState(1);
                                break;
                            }
                            case 2: {
                                changeState(2);
                                break;
                            }
                            case 3: {
                                SoundManager.stopAllMusic();
                                exiting = true;
                                midlet.notifyDestroyed();
                            }
                        }
                    }
                    // Up and down wrap around: up from 0 goes to 3, and down from 3 goes to 0.
                    if ((pressedEdge & 8) != 0) {
                        if (menuIndex > 0) {
                            --menuIndex;
                            stateTimer = 0;
                        } else {
                            menuIndex = 3;
                        }
                    }
                    if ((pressedEdge & 4) == 0) break;
                    if (menuIndex < 3) {
                        ++menuIndex;
                        stateTimer = 0;
                        break;
                    }
                    menuIndex = 0;
                }
            }
        }
    }

    /**
     * Multiplies two random values (below 65536 and below 32768), so the product is non-negative
     * and skews low, then scales it by bound in fixed point. For a bound under 65536 only (product
     * >> 16) * bound >> 15 is left, in 0 to bound - 1; for example, 16384 and 40000 give 20000.
     */
    private static int randomScaled(int bound) {
        int next = random.nextInt();
        int product = (next >>> 16) * (next >>> 17);
        return (product >> 16) * (bound >> 16) + ((product >> 16) * (bound & 65535) >> 15) + ((product & 65535) * (bound >> 16) >> 15);
    }

    /**
     * Clearing the sign bit keeps the remainder in 0 to bound - 1; bound must be positive. For
     * example, randomBelow(3) - 1 gives -1, 0 or 1.
     */
    private static int randomBelow(int bound) {
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    /**
     * Integer square root rounded to the nearest value, with 0 for n <= 0. It makes a linear first
     * guess from n's size, applies two Newton steps, then adds 1 if n > g(g + 1). For example, n
     * 160900 gives s 1 and a guess of 391, then 401 and 401, so the result is 401.
     */
    private static int sqrt(int n) {
        int shift = 0;
        if (n <= 0) {
            return 0;
        }
        // Small inputs are scaled by 65536, so the root gains 8 bits of precision; those bits are
        // rounded away at the end.
        if (n < 32768) {
            n <<= 16;
            shift = 8;
        }
        int i = n >> 8;
        int s = 8;
        int t = 4194304;
        // Lowers s until i reaches 2^(6 + 2s), so the first guess follows n's magnitude.
        while (i < t) {
            --s;
            t >>= 2;
        }
        int g = (88 << s) + (i * 22 >> s + 5);
        g = n / g + g >> 1;
        g = n / g + g >> 1;
        if (n > g * (g + 1)) {
            ++g;
        }
        if (shift != 0) {
            g = (g + (1 << shift - 1)) >> shift;
        }
        return g;
    }

    /**
     * Right-aligned number of width characters. Values too large are clamped, so 150 at width 2
     * gives 99. padLeft turns leading zeros into the blank glyph, and a minus sign takes the place
     * just before the first digit. For example, -7 at width 3 gives " -7". Style picks the glyph
     * row.
     */
    private static String formatNumber(int value, int width, boolean padLeft, int style) {
        int[] divisors = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000, Integer.MAX_VALUE};
        String[][] glyphs = new String[][]{{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-", " "}, {"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "|", "@"}};
        StringBuffer sb = new StringBuffer(width * 2);
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
            // Reserves one place for the sign, which then replaces the blank nearest the first
            // digit.
            sb.append(glyphs[style][11]);
            --width;
        }
        if (value >= divisors[width]) {
            value = divisors[width] - 1;
        }
        boolean pad = padLeft;
        int i = width - 1;
        while (i > 0) {
            int digit = value / divisors[i];
            pad &= digit == 0;
            if (pad) {
                sb.append(glyphs[style][11]);
            } else {
                if (negative) {
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(glyphs[style][10]);
                    negative = false;
                }
                sb.append(glyphs[style][digit]);
            }
            value %= divisors[i];
            --i;
        }
        if (negative) {
            sb.deleteCharAt(sb.length() - 1);
            sb.append(glyphs[style][10]);
        }
        sb.append(glyphs[style][value]);
        return sb.toString();
    }

    /**
     * Only the splash, picker and title screens restart their music on return; other screens start
     * music only through their own changes.
     */
    public final void showNotify() {
        paused = false;
        switch (screen) {
            case 0:
            case 7: {
                this.soundManager.playMusic(6);
            }
        }
    }

    public final void hideNotify() {
        paused = true;
        SoundManager.stopAllMusic();
    }

    /**
     * Runs under the canvas lock, so paint never draws a screen whose sprites are still loading.
     * screen is set last; cases 3 (out of lives) and 8 return early because their nested call sets
     * screen itself, which the reentrant lock allows.
     */
    private void changeState(int newState) {
        synchronized (this) {
            SoundManager.removeCommands();
            switch (newState) {
                // Background 12, splash 0 and portrait pairs 2 to 9, two per character at 2 + c *
                // 2.
                case 0: {
                    sprites[0] = loadSprite(0);
                    sprites[12] = loadSprite(12);
                    sprites[2] = loadSprite(2);
                    sprites[3] = loadSprite(3);
                    sprites[4] = loadSprite(4);
                    sprites[5] = loadSprite(5);
                    sprites[6] = loadSprite(6);
                    sprites[7] = loadSprite(7);
                    sprites[8] = loadSprite(8);
                    sprites[9] = loadSprite(9);
                    this.soundManager.playMusic(6);
                    menuIndex = -1;
                    break;
                }
                case 1: {
                    SoundManager.stopAllMusic();
                    menuIndex = 0;
                    break;
                }
                case 2: {
                    SoundManager.stopAllMusic();
                    listIndex = 0;
                    break;
                }
                case 3: {
                    // Coming from the picker, this starts a new game with 10 lives. From anywhere
                    // else it starts the next pitch, or goes to game over once lives reach 0.
                    if (screen == 0) {
                        lives = 10;
                        hitCount = 0;
                        streak = 0;
                        sessionBest = 0;
                    } else if (lives <= 0) {
                        changeState(6);
                        return;
                    }
                    releaseUnusedSprites();
                    sprites[12] = loadSprite(12);
                    sprites[15] = loadSprite(15);
                    sprites[13] = loadSprite(13);
                    sprites[16] = loadSprite(16);
                    // Batting images are 18 + c * 2; paint adds character * 2 to each layout
                    // sprite id to reach them.
                    sprites[18 + character * 2] = loadSprite(18 + character * 2);
                    if (lastMusic != (hitCount >= 5 ? 8 : 3) || !cacheValid) {
                        this.soundManager.playMusic(hitCount >= 5 ? 8 : 3);
                    }
                    // Each pitch starts again from the wind-up, with the swing recentred and idle.
                    subState = 0;
                    spriteFrame = 0;
                    phase = -1;
                    shotKind = -1;
                    aiming = false;
                    aimCol = 1;
                    aimRow = 1;
                    charging = false;
                    phaseStep = 0;
                    stateTimer = 0;
                    break;
                }
                case 4: {
                    releaseUnusedSprites();
                    stateTimer = 0;
                    break;
                }
                case 5: {
                    releaseUnusedSprites();
                    sprites[14] = loadSprite(14);
                    sprites[17] = loadSprite(17);
                    // Only character 0 has a figure running across the celebration, so only that
                    // image is loaded.
                    if (character == 0) {
                        sprites[19] = loadSprite(19);
                    }
                    sprites[26] = loadSprite(26);
                    scrollX = 240;
                    stateTimer = 0;
                    break;
                }
                case 6: {
                    releaseUnusedSprites();
                    sprites[12] = loadSprite(12);
                    this.soundManager.playMusic(5);
                    // Game over opens on the score summary; fire presses on screen 6 then go
                    // through the unlock messages.
                    listIndex = -1;
                    stateTimer = 0;
                    break;
                }
                case 8: {
                    // Enters screen 0 with menuIndex 0, so the title menu goes straight to the
                    // picker instead of the splash.
                    changeState(0);
                    menuIndex = 0;
                    return;
                }
            }
            screen = newState;
        }
    }

    /**
     * Runs on the event thread and tracks only one key: the new mask replaces the held state.
     * Pressed bits build up against the last tick's snapshot, and released bits against the key
     * held since the last key event, until the game loop collects them.
     */
    public final synchronized void keyPressed(int keyCode) {
        int mask;
        // Soft keys are remapped by screen first. For example, the left soft key on the batting
        // screen passes only while the pause menu is open.
        if (keyCode == -6 || keyCode == -7) {
            keyCode = remapKey(keyCode);
        }
        mask = keyCodeToMask(keyCode);
        pendingPressed |= ~rawKeys & mask;
        pendingReleased |= pendingKeys & ~mask;
        // If '5' is pressed and released before the next tick, pendingPressed and pendingReleased
        // both hold 0x20 and pendingKeys is 0, which gameLoop turns into a fire tap.
        pendingKeys = mask;
    }

    /**
     * Any release clears the single tracked key, even if another key went down after it.
     */
    public final void keyReleased(int keyCode) {
        keyPressed(0);
    }

    /**
     * Returns the code to use for a soft key on the current screen, or 0 to drop it. On the rules
     * screen the left soft key becomes -7 and the right one is dropped. Screens 4 to 6 drop both.
     */
    private static int remapKey(int keyCode) {
        switch (screen) {
            case 0:
            case 7: {
                if (keyCode != -6) break;
                return -6;
            }
            case 1: {
                if (keyCode != -6) break;
                return -6;
            }
            case 2: {
                if (keyCode != -6) break;
                return -7;
            }
            case 3: {
                if (keyCode != -7) {
                    if (keyCode != -6 || !menuOpen) break;
                    return -6;
                }
                return -7;
            }
        }
        return 0;
    }

    public final void commandAction(Command cmd, Displayable d) {
        // Pause, continue and back act as a tap of the right soft key, and every other command as
        // one of the left. Both still pass through remapKey.
        if (cmd == SoundManager.pauseCommand || cmd == SoundManager.continueCommand || cmd == SoundManager.backCommand) {
            keyPressed(-7);
            keyReleased(-7);
            return;
        }
        // On the batting screen with the pause menu closed, remapKey turns -6 into 0, so these
        // commands do nothing there.
        keyPressed(-6);
        keyReleased(-6);
    }

    /**
     * Saves the sound flag, best hits and best distance, and derives the unlock level and hard
     * mode from them. For example, bestHits 12 gives unlockedLevels 2. The new values take effect
     * right away, and the game then returns to the splash.
     */
    private void endGame() {
        writeSavedInt(36, soundOn ? 0 : 1);
        bestHits = Math.max(bestHits, hitCount);
        writeSavedInt(34, bestHits);
        unlockedLevels = bestHits >= 15 ? 3 : (bestHits >= 10 ? 2 : (bestHits >= 5 ? 1 : 0));
        bestDistance = Math.max(bestDistance, sessionBest);
        writeSavedInt(35, bestDistance);
        hardMode = bestDistance >= 200;
        SoundManager.stopAllMusic();
        menuOpen = false;
        changeState(0);
    }

    /**
     * All drawing uses play-area coordinates after the translate. Because paint holds the same
     * lock as changeState, it never draws a screen in the middle of a change.
     */
    public final void paint(Graphics g) {

        synchronized (this) {
            // Any exception while drawing, such as from an image that failed to load, drops the
            // rest of this frame without a message.
            try {
                g.translate(offsetX, offsetY);
                g.setFont(SoundManager.font);
                if (loadingShown) {
                    g.drawString("游戏装载中......", 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
                    loadingShown = !loadingShown;
                }
                switch (screen) {
                    case 0: {
                        drawImageAt(g, sprites[12], 0, 0);
                        // Splash: two panels plus a prompt that blinks with blinkTick.
                        if (menuIndex < 0) {
                            drawImageClip(g, sprites[0], Layout.topPanelBounds[0], Layout.topPanelBounds[1], Layout.topPanelBounds[2], Layout.topPanelBounds[3], Layout.topPanelBounds[4], Layout.topPanelBounds[5]);
                            drawImageClip(g, sprites[0], Layout.bottomPanelBounds[0], Layout.bottomPanelBounds[1], Layout.bottomPanelBounds[2], Layout.bottomPanelBounds[3], Layout.bottomPanelBounds[4], Layout.bottomPanelBounds[5]);
                            if ((blinkTick & 2) != 0) {
                                drawImageClip(g, sprites[Layout.spriteFrames[30][0]], (176 - Layout.spriteFrames[30][3]) / 2, 156, Layout.spriteFrames[30][1], Layout.spriteFrames[30][2], Layout.spriteFrames[30][3], Layout.spriteFrames[30][4]);
                            }
                            break;
                        }
                        // Picker: black bars frame the portrait, which slides up 60 px per tick of
                        // stateTimer until fully shown. For example, a 150-px image at stateTimer
                        // 1 sits at y 148 and stops at y 58. At stateTimer 6 the second image is
                        // laid over it.
                        g.setColor(0);
                        g.setClip(0, 0, 176, 208);
                        g.fillRect(0, 0, (176 - sprites[2 + menuIndex * 2].getWidth()) / 2, 208);
                        g.fillRect((176 + sprites[2 + menuIndex * 2].getWidth()) / 2, 0, (176 - sprites[2 + menuIndex * 2].getWidth()) / 2 + 1, 208);
                        drawImageAt(g, sprites[2 + menuIndex * 2], (176 - sprites[2 + menuIndex * 2].getWidth()) / 2, Math.max(208 - sprites[2 + menuIndex * 2].getHeight(), 208 - stateTimer * 60));
                        if (stateTimer == 6) {
                            drawImageAt(g, sprites[2 + menuIndex * 2 + 1], (176 - sprites[2 + menuIndex * 2].getWidth()) / 2, 208 - sprites[2 + menuIndex * 2 + 1].getHeight());
                        }
                        drawImageAt(g, sprites[10], (176 - sprites[10].getWidth()) / 2, 208 - sprites[10].getHeight() - 5);
                        g.setColor(0xFFFFFF);
                        // With no level unlocked, a fixed message replaces the name. Otherwise,
                        // arrows blink only on the sides where menuIndex can still move.
                        if (unlockedLevels == 0) {
                        	drawText(g, "非常抱歉！", Layout.pickerPositions[0], Layout.pickerPositions[1]);
                        	drawText(g, "现在您只能", Layout.pickerPositions[0], Layout.pickerPositions[2]);
                        	drawText(g, "选择理绪", Layout.pickerPositions[0], Layout.pickerPositions[3]);
                        } else {
						drawText(g, "挑战选手", Layout.pickerPositions[0], Layout.pickerPositions[1]);
						drawText(g, GameText.characterNames[menuIndex], 88 - SoundManager.charWidth * GameText.characterNames[menuIndex].length(), Layout.pickerPositions[4]);
						if (menuIndex > 0 && (blinkTick & 2) != 0) {
							drawImageClip(g, sprites[Layout.spriteFrames[39][0]], Layout.pickerPositions[5], Layout.pickerPositions[7], Layout.spriteFrames[39][1], Layout.spriteFrames[39][2], Layout.spriteFrames[39][3], Layout.spriteFrames[39][4]);
						}
						if (menuIndex < unlockedLevels && (blinkTick & 2) != 0) {
							drawImageClip(g, sprites[Layout.spriteFrames[40][0]], Layout.pickerPositions[6], Layout.pickerPositions[7], Layout.spriteFrames[40][1], Layout.spriteFrames[40][2], Layout.spriteFrames[40][3], Layout.spriteFrames[40][4]);
						}
                        }
                        SoundManager.drawCommandBar(g, screen, 0);
						break;
                    }
                    case 1: {
                        g.setClip(0, 0, 176, 208);
                        drawImageAt(g, sprites[12], 0, 0);
                        drawOutlinedText(g, "模式选择", Layout.xPositions[0], Layout.yPositions[0], 0xFF00FF, 0xFFFFFF);
                        drawOutlinedText(g, "声音:", Layout.xPositions[1], Layout.yPositions[1], 0xFF00FF, 0xFFFF00);
                        drawOutlinedText(g, soundOn ? "开" : "关", Layout.xPositions[2], Layout.yPositions[2], 0x00FF00, 0xFFFF00);
                        drawOutlinedText(g, "(左右选择)", Layout.xPositions[3], Layout.yPositions[3], 0xFF00FF, 0xFFFFFF);
                        drawOutlinedText(g, "最高次数", Layout.xPositions[4], Layout.yPositions[4], 0xFF00FF, 0xFFFF00);
                        // Best hits formatted 9 wide with blank padding.
                        drawOutlinedText(g, formatNumber(bestHits, 9, true, 0) + "次", Layout.xPositions[5], Layout.yPositions[5], 0x00FF00, 0xFFFF00);
                        drawOutlinedText(g, "最远飞行距离", Layout.xPositions[6], Layout.yPositions[6], 0xFF00FF, 0xFFFF00);
                        drawOutlinedText(g, bestDistance + "米", Layout.xPositions[7], Layout.yPositions[7], 0x00FF00, 0xFFFF00);
                        SoundManager.drawCommandBar(g, screen, 0);
                        break;
                    }
                    case 2: {
                        g.setColor(0xFF99E7);
                        g.setClip(0, 0, 176, 208);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0);
                        // Ten lines from listIndex with baselines 24 px apart; lines below 208 are
                        // clipped, and the strip from 188 down is then refilled for the command
                        // bar.
                        for (int i = 0; i < 10; ++i) {
                            drawText(g, GameText.rulesText[listIndex + i], 0, 24 + i * 24);
                        }
                        g.setColor(0xFF99E7);
                        g.fillRect(0, 188, 176, 20);
                        SoundManager.drawCommandBar(g, screen, 0);
                        break;
                    }
                    case 4: {
                        drawImageAt(g, sprites[13], 0, 0);
                        // Top-down view: posX and posZ are scaled by 145/12000 from the bottom
                        // centre, so posZ 12000 sits at y 63. The ball sits posY * 4 / 100 px
                        // above its shadow.
                        if (phase == 2) {
                            int ballX = posX * 145 / 12000 + 88;
                            int ballY = -posZ * 145 / 12000 + 208;
                            drawImageClip(g, sprites[Layout.spriteFrames[28][0]], ballX, ballY, Layout.spriteFrames[28][1], Layout.spriteFrames[28][2], Layout.spriteFrames[28][3], Layout.spriteFrames[28][4]);
                            ballY += -posY * 4 / 100;
                            drawImageClip(g, sprites[Layout.spriteFrames[27][0]], ballX, ballY, Layout.spriteFrames[27][1], Layout.spriteFrames[27][2], Layout.spriteFrames[27][3], Layout.spriteFrames[27][4]);
                        }
                        // After landing, a scoring hit repeats the picker's portrait slide. A
                        // backwards ball shows a single frame; any forward hit shows the distance
                        // in 3 digits between two labels.
                        if (lastDistance > 0) {
                            if (shotKind == 3) {
                                g.setColor(0);
                                g.setClip(0, 0, 176, 208);
                                g.fillRect(0, 0, (176 - sprites[2 + character * 2].getWidth()) / 2, 208);
                                g.fillRect((176 + sprites[2 + character * 2].getWidth()) / 2, 0, (176 - sprites[2 + character * 2].getWidth()) / 2 + 1, 208);
                                drawImageAt(g, sprites[2 + character * 2], (176 - sprites[2 + character * 2].getWidth()) / 2, Math.max(208 - sprites[2 + character * 2].getHeight(), 208 - stateTimer * 60));
                                if (stateTimer == 6) {
                                    drawImageAt(g, sprites[2 + character * 2 + 1], (176 - sprites[2 + character * 2].getWidth()) / 2, 208 - sprites[2 + character * 2 + 1].getHeight());
                                }
                            }
                            if (shotKind == 1) {
                                drawImageClip(g, sprites[Layout.spriteFrames[38][0]], Layout.flightPositions[0], Layout.flightPositions[1], Layout.spriteFrames[38][1], Layout.spriteFrames[38][2], Layout.spriteFrames[38][3], Layout.spriteFrames[38][4]);
                                break;
                            }
                            drawImageClip(g, sprites[Layout.spriteFrames[36][0]], Layout.flightPositions[2], Layout.flightPositions[5], Layout.spriteFrames[36][1], Layout.spriteFrames[36][2], Layout.spriteFrames[36][3], Layout.spriteFrames[36][4]);
                            drawImageClip(g, sprites[Layout.spriteFrames[37][0]], Layout.flightPositions[4], Layout.flightPositions[5], Layout.spriteFrames[37][1], Layout.spriteFrames[37][2], Layout.spriteFrames[37][3], Layout.spriteFrames[37][4]);
                            drawNumber(g, lastDistance, 3, Layout.flightPositions[3], Layout.flightPositions[5]);
                        }
                        break;
                    }
                    case 5: {
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                        drawImageAt(g, sprites[14], 0, 0);
                        // Draws streak - 1 figures, at most 30. Each figure's type comes from
                        // (hitCount + i + lastDistance) % 9 and moves by its frameTiming row; type
                        // 1, for example, moves 6 px per tick and changes frame every tick.
                        for (int i = 0; i < Math.min(30, streak - 1); ++i) {
                            int figure = (hitCount + i + lastDistance) % 9;
                            int frameIdx = 58 + figure * 2 + (stateTimer / frameTiming[figure][1] & 1);
                            int x = 176 + Layout.spriteFrames[frameIdx][5] + i * 6 - stateTimer * frameTiming[figure][0];
                            int y = Layout.spriteFrames[frameIdx][6];
                            drawImageClip(g, sprites[Layout.spriteFrames[frameIdx][0]], x, y, Layout.spriteFrames[frameIdx][1], Layout.spriteFrames[frameIdx][2], Layout.spriteFrames[frameIdx][3], Layout.spriteFrames[frameIdx][4]);
                        }
                        if (character == 0) {
                            // The running figure cycles four frames, changing every 4 ticks of
                            // stateTimer.
                            drawImageClip(g, sprites[Layout.spriteFrames[20 + (stateTimer >> 2 & 3)][0]], scrollX + Layout.spriteFrames[20 + (stateTimer >> 2 & 3)][5], 0, Layout.spriteFrames[20 + (stateTimer >> 2 & 3)][1], Layout.spriteFrames[20 + (stateTimer >> 2 & 3)][2], Layout.spriteFrames[20 + (stateTimer >> 2 & 3)][3], Layout.spriteFrames[20 + (stateTimer >> 2 & 3)][4]);
                        }
                        // Frames 7, 8 and 9 play over stateTimer 0 to 3, 4 to 7, and 8 onwards,
                        // then stay on 9.
                        drawImageClip(g, sprites[Layout.spriteFrames[7 + Math.min(2, stateTimer / 4)][0]], Layout.spriteFrames[7 + Math.min(2, stateTimer / 4)][5], Layout.spriteFrames[7 + Math.min(2, stateTimer / 4)][6], Layout.spriteFrames[7 + Math.min(2, stateTimer / 4)][1], Layout.spriteFrames[7 + Math.min(2, stateTimer / 4)][2], Layout.spriteFrames[7 + Math.min(2, stateTimer / 4)][3], Layout.spriteFrames[7 + Math.min(2, stateTimer / 4)][4]);
						drawImageClip(g, sprites[Layout.spriteFrames[32][0]], (176 - Layout.spriteFrames[32][3]) / 2, 16, Layout.spriteFrames[32][1], Layout.spriteFrames[32][2], Layout.spriteFrames[32][3], Layout.spriteFrames[32][4]);
                        drawNumber(g, hitCount, 2, Layout.resultPositions[0], Layout.resultPositions[2]);
                        drawImageClip(g, sprites[Layout.spriteFrames[33][0]], Layout.resultPositions[1], Layout.resultPositions[2], Layout.spriteFrames[33][1], Layout.spriteFrames[33][2], Layout.spriteFrames[33][3], Layout.spriteFrames[33][4]);
                        drawImageClip(g, sprites[Layout.spriteFrames[30][0]], (176 - Layout.spriteFrames[30][3]) / 2, Layout.resultPositions[3], Layout.spriteFrames[30][1], Layout.spriteFrames[30][2], Layout.spriteFrames[30][3], Layout.spriteFrames[30][4]);
                        break;
                    }
                    case 6: {
                        drawImageAt(g, sprites[12], 0, 0);
                        drawImageAt(g, sprites[10], Layout.gameOverPositions[0], Layout.gameOverPositions[1]);
                        g.setColor(0xFFFFFF);
                        // listIndex -1 shows this game's hits and best distance; 0 to 3 show a row
                        // from GameText.messages.
                        if (listIndex < 0) {
                            drawText(g, "游戏结束", Layout.gameOverPositions[2], Layout.gameOverPositions[3]);
                            drawText(g, "本垒打" + hitCount + "次", Layout.gameOverPositions[2], Layout.gameOverPositions[4]);
                            drawText(g, "最高飞行距离" + sessionBest + "米", Layout.gameOverPositions[2], Layout.gameOverPositions[5]);
                        } else {
                            drawText(g, GameText.messages[listIndex][0], Layout.gameOverPositions[2], Layout.gameOverPositions[3]);
                            drawText(g, GameText.messages[listIndex][1], Layout.gameOverPositions[2], Layout.gameOverPositions[4]);
                            drawText(g, GameText.messages[listIndex][2], Layout.gameOverPositions[2], Layout.gameOverPositions[5]);
                        }
                        drawImageClip(g, sprites[Layout.spriteFrames[30][0]], (176 - Layout.spriteFrames[30][3]) / 2, Layout.gameOverPositions[6], Layout.spriteFrames[30][1], Layout.spriteFrames[30][2], Layout.spriteFrames[30][3], Layout.spriteFrames[30][4]);
                        break;
                    }
                    case 7: {
                        drawImageAt(g, sprites[12], 0, 0);
                        // Each image is centred on the play area.
                        g.drawImage(titleImages[0], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(titleImages[2], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                        // Image 1 is clipped to the quarter of its height that matches menuIndex,
                        // which highlights one entry. For example, at a height of 120 the clip
                        // starts at y 44 + 30 * menuIndex and is 30 high.
                        g.setClip(0, (208 - titleImages[1].getHeight()) / 2 + titleImages[1].getHeight() * menuIndex / 4, 176, titleImages[1].getHeight() / 4);
                        g.drawImage(titleImages[1], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                        SoundManager.drawCommandBar(g, screen, 0);
                        break;
                    }
                    case 3: {
                        drawImageAt(g, sprites[12], 0, 0);
                        if (shotKind == 0) {
                            drawImageClip(g, sprites[Layout.spriteFrames[25][0]], Layout.spriteFrames[25][5], Layout.spriteFrames[25][6], Layout.spriteFrames[25][1], Layout.spriteFrames[25][2], Layout.spriteFrames[25][3], Layout.spriteFrames[25][4]);
                        }
                        drawImageClip(g, sprites[Layout.spriteFrames[24][0]], Layout.spriteFrames[24][5], Layout.spriteFrames[24][6], Layout.spriteFrames[24][1], Layout.spriteFrames[24][2], Layout.spriteFrames[24][3], Layout.spriteFrames[24][4]);
                        // Between pitches the ball is drawn at a fixed spot; during a pitch or
                        // after a miss it follows posX and altitude, scaled by 94/140.
                        int ballX = 110;
                        int ballY = 65;
                        if (phase == 0 || phase == 1) {
                            ballX = posX * 94 / 140 + 170 - 60;
                            ballY = -altitude * 94 / 140 + 90;
                        }
                        drawImageClip(g, sprites[Layout.spriteFrames[26][0]], ballX, ballY, Layout.spriteFrames[26][1], Layout.spriteFrames[26][2], Layout.spriteFrames[26][3], Layout.spriteFrames[26][4]);
                        if (aiming) {
                            // The aiming pose row follows aimRow, and the pose moves 10 px per
                            // aimCol. Characters other than 0 use frames 31 rows further on and
                            // lay extra parts on top.
                            int frameIdx = 12 + ((character == 0) ? 0 : 31) + aimRow;
                            drawImageClip(g, sprites[Layout.spriteFrames[frameIdx][0] + character * 2], Layout.spriteFrames[frameIdx][5] + aimCol * 10, Layout.spriteFrames[frameIdx][6], Layout.spriteFrames[frameIdx][1], Layout.spriteFrames[frameIdx][2], Layout.spriteFrames[frameIdx][3], Layout.spriteFrames[frameIdx][4]);
                            if (character != 0) {
                                frameIdx += 8;
                                drawImageClip(g, sprites[Layout.spriteFrames[frameIdx][0] + character * 2], Layout.spriteFrames[frameIdx][5] + aimCol * 10, Layout.spriteFrames[frameIdx][6], Layout.spriteFrames[frameIdx][1], Layout.spriteFrames[frameIdx][2], Layout.spriteFrames[frameIdx][3], Layout.spriteFrames[frameIdx][4]);
                                frameIdx = 50;
                                drawImageClip(g, sprites[Layout.spriteFrames[frameIdx][0] + character * 2], Layout.spriteFrames[frameIdx][5] + aimCol * 10, Layout.spriteFrames[frameIdx][6], Layout.spriteFrames[frameIdx][1], Layout.spriteFrames[frameIdx][2], Layout.spriteFrames[frameIdx][3], Layout.spriteFrames[frameIdx][4]);
                            }
                        } else {
                            int frameIdx = (character == 0) ? 10 : 41;
                            // Steps 0 to 2 use their own frame and steps after 3 use frame 5. Step
                            // 3 picks by height: 3 + aimRow - 1, so aimRow 0 gives offset 2.
                            frameIdx += phaseStep < 3 ? phaseStep : (phaseStep == 3 ? phaseStep + aimRow - 1 : 5);
                            drawImageClip(g, sprites[Layout.spriteFrames[frameIdx][0] + character * 2], Layout.spriteFrames[frameIdx][5] + aimCol * 10, Layout.spriteFrames[frameIdx][6], Layout.spriteFrames[frameIdx][1], Layout.spriteFrames[frameIdx][2], Layout.spriteFrames[frameIdx][3], Layout.spriteFrames[frameIdx][4]);
                            if (character == 0) {
                                if (phaseStep > 3) {
                                    frameIdx = 16 + phaseStep - 4;
                                    drawImageClip(g, sprites[Layout.spriteFrames[frameIdx][0] + character * 2], Layout.spriteFrames[frameIdx][5] + aimCol * 10, Layout.spriteFrames[frameIdx][6], Layout.spriteFrames[frameIdx][1], Layout.spriteFrames[frameIdx][2], Layout.spriteFrames[frameIdx][3], Layout.spriteFrames[frameIdx][4]);
                                }
                            } else {
                                if (phaseStep == 3) {
                                    frameIdx += 8;
                                    drawImageClip(g, sprites[Layout.spriteFrames[frameIdx][0] + character * 2], Layout.spriteFrames[frameIdx][5] + aimCol * 10, Layout.spriteFrames[frameIdx][6], Layout.spriteFrames[frameIdx][1], Layout.spriteFrames[frameIdx][2], Layout.spriteFrames[frameIdx][3], Layout.spriteFrames[frameIdx][4]);
                                }
                                if (phaseStep == 2 || phaseStep == 3) {
                                    drawImageClip(g, sprites[Layout.spriteFrames[50][0] + character * 2], Layout.spriteFrames[50][5] + aimCol * 10, Layout.spriteFrames[50][6], Layout.spriteFrames[50][1], Layout.spriteFrames[50][2], Layout.spriteFrames[50][3], Layout.spriteFrames[50][4]);
                                } else if (phaseStep > 3) {
                                    frameIdx = 47 + Math.min(2, phaseStep - 4);
                                    drawImageClip(g, sprites[Layout.spriteFrames[frameIdx][0] + character * 2], Layout.spriteFrames[frameIdx][5] + aimCol * 10, Layout.spriteFrames[frameIdx][6], Layout.spriteFrames[frameIdx][1], Layout.spriteFrames[frameIdx][2], Layout.spriteFrames[frameIdx][3], Layout.spriteFrames[frameIdx][4]);
                                    frameIdx += 8;
                                    drawImageClip(g, sprites[Layout.spriteFrames[frameIdx][0] + character * 2], Layout.spriteFrames[frameIdx][5] + aimCol * 10, Layout.spriteFrames[frameIdx][6], Layout.spriteFrames[frameIdx][1], Layout.spriteFrames[frameIdx][2], Layout.spriteFrames[frameIdx][3], Layout.spriteFrames[frameIdx][4]);
                                }
                            }
                            if (menuOpen) {
                                SoundManager.drawCommandBar(g, screen, 2);
                            } else {
                                SoundManager.drawCommandBar(g, screen, 1);
                            }
                        }
                        // The pitcher moves 2 px during the second wind-up stage.
                        int pitcherShift = subState == 1 ? 2 : 0;
                        drawImageClip(g, sprites[Layout.spriteFrames[spriteFrame][0]], Layout.spriteFrames[spriteFrame][5] + pitcherShift, Layout.spriteFrames[spriteFrame][6], Layout.spriteFrames[spriteFrame][1], Layout.spriteFrames[spriteFrame][2], Layout.spriteFrames[spriteFrame][3], Layout.spriteFrames[spriteFrame][4]);
                        if (phase == 0) {
                            // The ground shadow moves with depth: posZ 3000 puts it at (16, 128)
                            // and posZ 0 at (116, 95), plus posX. The ball is drawn posY * 94 /
                            // 140 px above it.
                            int shadowX = posX * 94 / 140 + posZ * -100 / 3000 + 176 - 60;
                            int shadowY = posZ * 33 / 3000 + 95;
                            drawImageClip(g, sprites[Layout.spriteFrames[28][0]], shadowX, shadowY, Layout.spriteFrames[28][1], Layout.spriteFrames[28][2], Layout.spriteFrames[28][3], Layout.spriteFrames[28][4]);
                            shadowY += -posY * 94 / 140;
                            drawImageClip(g, sprites[Layout.spriteFrames[27][0]], shadowX, shadowY, Layout.spriteFrames[27][1], Layout.spriteFrames[27][2], Layout.spriteFrames[27][3], Layout.spriteFrames[27][4]);
                        }
                        drawImageClip(g, sprites[Layout.spriteFrames[34][0]], Layout.battingPositions[0], Layout.battingPositions[2], Layout.spriteFrames[34][1], Layout.spriteFrames[34][2], Layout.spriteFrames[34][3], Layout.spriteFrames[34][4]);
                        drawNumber(g, hitCount, 2, Layout.battingPositions[1], Layout.battingPositions[2]);
                        drawImageClip(g, sprites[Layout.spriteFrames[35][0]], Layout.battingPositions[0], Layout.battingPositions[3], Layout.spriteFrames[35][1], Layout.spriteFrames[35][2], Layout.spriteFrames[35][3], Layout.spriteFrames[35][4]);
                        drawNumber(g, lives, 2, Layout.battingPositions[1], Layout.battingPositions[3]);
                        if (menuOpen) {
                            SoundManager.drawCommandBar(g, screen, 2);
                        } else {
                            SoundManager.drawCommandBar(g, screen, 0);
                        }
                    }
                }
                // Paints the margins outside the 176x208 area white. After the translate, -offsetX
                // and -offsetY are the display's real left and top edges.
                g.setClip(-offsetX, -offsetY, getWidth(), getHeight());
                g.setColor(0xFFFFFF);
                g.fillRect(-offsetX, -offsetY, getWidth(), offsetY);
                g.fillRect(-offsetX, -offsetY, offsetX, getHeight());
                g.fillRect(-offsetX, 208, getWidth(), offsetY);
                g.fillRect(176, -offsetY, offsetX, getHeight());
            }
            catch (Exception e) {
            }
        }
    }
    
    /**
     * Each saved value has its own record store, "pos" followed by the id, holding a 4-byte
     * little-endian int in record 1. A missing store or any failure reads as 0.
     */
    private int readSavedInt(int recordId) {
        try {
            RecordStore rs = RecordStore.openRecordStore("pos" + recordId, false);
            byte[] buf = rs.getRecord(1);
            rs.closeRecordStore();
            return readInt(buf, 0);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Creates the store if needed; the first write adds record 1 and later writes overwrite it.
     * The byte order matches readInt, and failures are dropped.
     */
    private static void writeSavedInt(int recordId, int value) {
        try {
            byte[] buf = new byte[4];
            buf[0] = (byte)value;
            buf[1] = (byte)(value >>> 8);
            buf[2] = (byte)(value >>> 16);
            buf[3] = (byte)(value >>> 24);
            RecordStore rs = RecordStore.openRecordStore("pos" + recordId, true);
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(buf, 0, 4);
            } else {
                rs.setRecord(1, buf, 0, 4);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Resets the clip to the whole play area first, because drawImageClip leaves a small clip
     * behind.
     */
    private static void drawImageAt(Graphics g, Image img, int x, int y) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the sw x sh region at (sx, sy) of a sprite sheet at (x, y) by clipping to the target
     * and shifting the whole image. For example, a 10x12 frame at sheet (30, 0) drawn at (50, 60)
     * places the image at (20, 60). The clip stays set afterwards.
     */
    private static void drawImageClip(Graphics g, Image img, int x, int y, int sx, int sy, int sw, int sh) {
        g.setClip(x, y, sw, sh);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Fills buf from record 1 of the given store; on any failure the first expectedLen bytes are
     * zeroed instead.
     */
    private static void readRecord(byte[] buf, int recordId, int expectedLen) {
        try {
            RecordStore rs = RecordStore.openRecordStore("pos" + recordId, false);
            rs.getRecord(1, buf, 0);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            for (int i = 0; i < expectedLen; ++i) {
                buf[i] = 0;
            }
        }
    }

    /**
     * Returns the image already in the slot if there is one, otherwise loads /res/<id>.png. On
     * failure it returns the slot's current value, which is null. Callers store the result back
     * into the slot.
     */
    private static Image loadSprite(int id) {
        if (sprites[id] == null) {
            try {
                System.out.println("tip[" + id + "] created");
                return Image.createImage("/res/" + id + ".png");
            }
            catch (Exception e) {
            }
        }
        return sprites[id];
    }

    /**
     * Returns null when the resource cannot be loaded.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Logs each empty slot and asks the VM to collect garbage; slots that hold images keep them.
     */
    private static void releaseUnusedSprites() {
        for (int i = 0; i < 28; ++i) {
            if (sprites[i] == null) {
                System.out.println("tip[" + i + "] released");
            }
        }
        System.gc();
    }
    
    /**
     * Resets the clip so text is not cut by a previous drawImageClip.
     */
    private static void drawText(Graphics g, String text, int x, int y) {
        g.setClip(0, 0, 176, 208);
        // y is the bottom of the text.
        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    /**
     * Padding spaces are skipped, leaving gaps. Digit images sit side by side in one strip, so '3'
     * starts three frame battingPositions in.
     */
    private void drawNumber(Graphics g, int value, int digits, int x, int y) {
        // Padding is blank, so leading zeros draw nothing; values too wide are clamped, so 123 in
        // 2 digits shows 99.
        String str = formatNumber(value, digits, true, 0);
        for (int i = 0; i < digits; i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                drawImageClip(g, sprites[Layout.spriteFrames[31][0]], x + i * Layout.spriteFrames[31][3], y, Layout.spriteFrames[31][1] + ((c - '0') * Layout.spriteFrames[31][3]), Layout.spriteFrames[31][2], Layout.spriteFrames[31][3], Layout.spriteFrames[31][4]);
            }
        }
    }
	
	/**
	 * Draws the text four times, one pixel off in each direction, in the outline colour, then once
	 * on top in the text colour.
	 */
	private void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int textColor) {
		g.setClip(0, 0, 176, 208);
		g.setColor(outlineColor);
		drawText(g, str, x - 1, y);
		drawText(g, str, x + 1, y);
		drawText(g, str, x, y - 1);
		drawText(g, str, x, y + 1);
		g.setColor(textColor);
		drawText(g, str, x, y);
	}
    
    static {
        rawData = new byte[]{74, 65, 76, 69, 67, 79, 78, 65, 84, 83, 85, 66, 66, 4, 16, 40};
        directionLookup = new int[]{-1, 2, 6, -1, 0, 1, 7, -1, 4, 3, 5, -1, -1, -1, -1, -1};
        moveOffsets = new int[][]{{0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}};
        // Starts with no direction until the first tick computes one.
        moveDir = -1;
        frameTiming = new int[][]{{5, 3}, {6, 1}, {3, 4}, {2, 2}, {3, 4}, {5, 4}, {4, 2}, {3, 4}, {6, 3}};
    }
}
