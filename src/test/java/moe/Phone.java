package moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Runs the game inside MicroEmulator's headless emulator and plays it the way a player does:
 * through the canvas's key handlers, looking at the frame it paints, the music and the record
 * stores.
 */
final class Phone {

    /** Key codes of MicroEmulator's default device. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = '*';

    /** Colours of the placeholder art, and where each screen shows its own. */
    static final int BACKDROP = 0x40A040, TITLE_PANEL = 0x3060C0, MENU_BAND = 0xD03060,
            RULES = 0xFF99E7, HUD = 0xE08020, FIELD = 0x60C060, HOME_RUN = 0x802080,
            TEXT_PANEL = 0x202060;

    static int portrait(int character) {
        return 0xF0A0B0 - character * 0x2000;
    }

    static int secondLayer(int character) {
        return 0xF0F080 - character * 0x2000;
    }

    static int batter(int character) {
        return 0x3030A0 + character * 0x300000;
    }

    /** Chance fixed so that a pitch always comes the same way and each swing has one result. */
    static final Random FIXED_CHANCE = new Random() {
        public int nextInt() {
            return 0xFFFF0005;
        }
    };

    static FlightCanvas game;

    /** A phone with empty record stores; the first call starts the emulator. */
    static void newPhone() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "moe.Moe"});
            waitFor("the emulator's game", () -> Moe.game != null);
            game = Moe.game;
            tick();
        }
        stopGame();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    /** Starts the MIDlet again as the phone does, and waits for the title screen. */
    static void launch() throws Exception {
        start();
        waitFor("the title", () -> Moe.game != null);
        game = Moe.game;
        waitFor("the title", () -> at(88, 60) == TITLE_PANEL);
    }

    /** Ends the running game and calls startApp on a new MIDlet, as a fresh start of the phone. */
    static void start() throws Exception {
        stopGame();
        // A new VM would start these afresh; a finished game leaves its numbers in them.
        FlightCanvas.hitCount = 0;
        FlightCanvas.streak = 0;
        set("sessionBest", 0);
        set("lastDistance", 0);
        set(Moe.class, "isMasTrialStarted", false);
        Moe.game = null;
        Moe.display = null;
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        Moe moe = new Moe();
        MIDletBridge.setCurrentMIDlet(moe);
        MIDletBridge.getMIDletAccess(moe).startApp();
    }

    /** Ends the game loop, which a phone would end with its VM, and undoes clock and chance. */
    private static void stopGame() throws Exception {
        if (Moe.game != null) {
            set("exiting", true);
            Thread.sleep(300);
            set("exiting", false);
            set("frameDelay", 100);
            set("random", new Random());
        }
    }

    /** From the title to the first pitch with the first character. */
    static void startGame() throws Exception {
        tap(SELECT);
        tap(SELECT);
        tap(SELECT);
        waitFor("the batting screen", () -> at(75, 140) == HUD);
    }

    /** Presses and releases a key between two ticks, then lets the game take it. */
    static void tap(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        tick();
    }

    /** Holds a key down across the given number of ticks. */
    static void hold(int keyCode, int ticks) throws Exception {
        game.keyPressed(keyCode);
        ticks(ticks);
        game.keyReleased(keyCode);
        tick();
    }

    /** Waits until the game has taken a whole tick that began after this call. */
    static void tick() throws Exception {
        ticks(2);
    }

    static void ticks(int count) throws Exception {
        int from = num("tickCount");
        waitFor("a tick", () -> num("tickCount") >= from + count);
    }

    /**
     * Waits for the next pitch to leave the pitcher, then swings with the key as the ball comes
     * to the plate: three ticks before it, so the swing is in phase 2 to 4 when they meet.
     */
    static void swingAtPitch(int keyCode) throws Exception {
        int lives = num("lives");
        waitFor("the pitch", () -> num("lives") < lives);
        waitFor("the ball near the plate", () -> num("posZ") <= 900);
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    /** Waits for the ball to be hit, which clears the last distance, and to land. */
    static void landing() throws Exception {
        waitFor("the hit", () -> num("lastDistance") < 0);
        waitFor("the landing", () -> num("lastDistance") > 0);
        tick();
    }

    /** From the title: a home run on the first pitch, and the home-run screen. */
    static void homeRun() throws Exception {
        startGame();
        set("random", FIXED_CHANCE);
        swingAtPitch(UP);
        landing();
        tap(SELECT);
        waitFor("the home-run screen", () -> at(5, 5) == HOME_RUN);
    }

    /** The painted frame, 176x208 pixels of the play area. */
    static int[] frame() {
        int width = game.getWidth();
        int height = game.getHeight();
        Image image = Image.createImage(width, height);
        game.paint(image.getGraphics());
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, (width - 176) / 2, (height - 208) / 2, 176, 208);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int at(int x, int y) {
        return frame()[y * 176 + x];
    }

    /** Which soft-key labels are painted, dark: 1 the left one, 2 the right one, 3 both. */
    static int labels() {
        int[] rgb = frame();
        int labels = 0;
        for (int y = 190; y < 208; y++) {
            for (int x = 0; x < 176; x++) {
                if ((rgb[y * 176 + x] & 0x808080) == 0) {
                    labels |= x < 88 ? 1 : 2;
                }
            }
        }
        return labels;
    }

    /** The track that plays, or -1; fails when more than one plays. */
    static int playing() {
        int track = -1;
        for (int i = 0; i < SoundManager.players.length; i++) {
            Player player = SoundManager.players[i];
            if (player != null && player.getState() == Player.STARTED) {
                assertEquals("one track at a time", -1, track);
                track = i;
            }
        }
        return track;
    }

    /** The number the game keeps in store "pos" + id, little-endian in record 1, or -1. */
    static int saved(int id) throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore("pos" + id, false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return -1;
        }
    }

    /** Puts a number where the game keeps it, as an earlier game would have left it. */
    static void save(int id, int value) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("pos" + id, true);
        byte[] b = {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
        if (rs.getNumRecords() == 0) {
            rs.addRecord(b, 0, 4);
        } else {
            rs.setRecord(1, b, 0, 4);
        }
        rs.closeRecordStore();
    }

    /** A private field of the game that nothing on screen shows. */
    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    private static Object get(String name) {
        try {
            Field field = FlightCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the clock (frameDelay) or chance (random) where a job is out of reach otherwise. */
    static void set(String name, Object value) throws Exception {
        set(FlightCanvas.class, name, value);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("never came: " + what);
            }
            Thread.sleep(2);
        }
    }
}
