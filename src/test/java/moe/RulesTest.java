/*
 * Checks the helpers and one play rule that the game rests on, reaching the private static methods
 * of FlightCanvas by reflection. The helper tests call those methods directly with fixed inputs.
 * The last test plays through Phone with fixed chance to show how the aim of a swing decides
 * between a foul and a plain flight.
 */
package moe;

import static moe.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules that the jobs of the game rest on. */
public class RulesTest {

    /**
     * Matches by name alone and invokes with a null receiver, so the name must be unique among the
     * methods FlightCanvas declares and the method must be static; invoke unboxes the boxed
     * arguments.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method method : FlightCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static String format(int value, int width, boolean padLeft, int style) throws Exception {
        return (String) call("formatNumber", value, width, padLeft, style);
    }

    @Test
    public void formatNumberPadsSignsAndClamps() throws Exception {
        // With padLeft, spaces fill in before the sign; without it, zeros follow the sign: -5 in
        // width 3 is " -5" or "-05".
        assertEquals("  7", format(7, 3, true, 0));
        assertEquals("007", format(7, 3, false, 0));
        assertEquals(" -5", format(-5, 3, true, 0));
        assertEquals("-05", format(-5, 3, false, 0));
        // Values too wide are clamped to the largest that fits, with the sign taking a column: 150
        // in width 2 gives 99, and -150 in width 3 gives -99.
        assertEquals("99", format(150, 2, true, 0));
        assertEquals("-99", format(-150, 3, true, 0));
        // Style 1 writes the same layout in other characters.
        assertEquals("@|PQ", format(-12, 4, true, 1));
    }

    @Test
    public void sqrtRoundsToTheNearestAndGivesZeroForNoPositiveInput() throws Exception {
        // The root is rounded to the nearest: the root of 30 is about 5.48, giving 5, and of 31
        // about 5.57, giving 6; 46340 squared is 2147395600, close to Integer.MAX_VALUE.
        int[][] roots = {{0, 0}, {-4, 0}, {2, 1}, {30, 5}, {31, 6}, {100, 10}, {26500, 163},
            {1000000, 1000}, {2147395600, 46340}};
        for (int[] root : roots) {
            assertEquals("sqrt " + root[0], root[1], call("sqrt", root[0]));
        }
    }

    @Test
    public void savedNumbersAreLittleEndianBothWays() throws Exception {
        // Little-endian: 0x2C plus 0x01 times 256 is 300; at offset 1 the four bytes 0xFE, 0xFF,
        // 0xFF, 0xFF read as -2.
        assertEquals(300, call("readInt", new byte[] {0x2C, 0x01, 0, 0}, 0));
        assertEquals(-2, call("readInt", new byte[] {9, (byte) 0xFE, -1, -1, -1}, 1));
        // newPhone first empties the record stores, so record 1 of pos35 can only be the one
        // writeSavedInt wrote.
        newPhone();
        call("writeSavedInt", 35, 300);
        RecordStore rs = RecordStore.openRecordStore("pos35", false);
        assertArrayEquals(new byte[] {0x2C, 0x01, 0, 0}, rs.getRecord(1));
        rs.closeRecordStore();
    }

    @Test
    public void contactFarFromTheAimFoulsAndAimingWithoutHardModeOnlyFlies() throws Exception {
        newPhone();
        launch();
        startGame();
        set("random", FIXED_CHANCE);
        // '9' aims low right, and with the fixed chance the contact is a foul: no hit is counted
        // and no life is given back.
        swingAtPitch('9');
        landing();
        assertEquals("the foul panel", HUD, at(55, 65));
        assertEquals(0, FlightCanvas.hitCount);
        assertEquals(9, num("lives"));
        tap(SELECT);
        waitFor("the next pitch", () -> at(75, 140) == HUD);
        set("frameDelay", 5);
        // With aiming on, STAR then UP leads to a plain flight. Without hard mode it does not
        // count as a home run, and lives fall to 8 with nothing given back.
        tap(STAR);
        tap(UP);
        landing();
        assertEquals("no foul", FIELD, at(55, 65));
        assertEquals("the distance panel", HUD, at(15, 85));
        assertEquals("no home run without hard mode", 0, FlightCanvas.hitCount);
        assertEquals(8, num("lives"));
    }
}
