/*
 * Plays the game end to end through Phone. Each test calls newPhone to empty the record stores,
 * starts the MIDlet with launch or start, then drives FlightCanvas with key presses and commands.
 * It checks the painted frame, the playing track, private fields and the saved records. Taps and
 * holds wait on the game's tick counter, so every check after them sees a frame the game loop has
 * already updated. Where play would take too long or vary, a test shortens frameDelay or fixes the
 * random source, and start and newPhone undo both before the next run.
 */
package moe;

import static moe.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pellevel.logo.LogoCanvas;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** One test a job of the game, played through the MIDlet as moe.Moe starts it. */
public class GameTest {

    @Test
    public void launchShowsTheLogoThenTheTitleWithMusicUntilTheTrialIsUsedUp() throws Exception {
        // newPhone deletes every record store first, including any launch count kept there, so the
        // starts in this test are launches one to six.
        newPhone();
        start();
        // start nulled Moe.display, so a non-null display holding a LogoCanvas shows that startApp
        // has reached the splash.
        waitFor("the logo", () -> Moe.display != null && Moe.display.getCurrent() instanceof LogoCanvas);
        // The window is iconified and restored while the logo plays.
        Thread.sleep(500);
        // pauseApp then startApp through the emulator's MIDlet access are the calls an iconify and
        // restore make; LogoCanvas.run sleeps two seconds, so 500 ms in lands well inside it.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        // Checked right after the resume: the game must still wait for the logo even though
        // startApp has run a second time.
        assertNull("no game before the logo is done", Moe.game);
        waitFor("the game", () -> Moe.game != null);
        game = Moe.game;
        waitFor("the title", () -> at(88, 60) == TITLE_PANEL);
        Thread.sleep(1000);
        // A second later the game first created must still be the current one; a resume that built
        // another would have replaced Moe.game.
        assertSame("one game after a resume during the logo", game, Moe.game);
        // Track 6 is the title music in every test here.
        assertEquals(6, playing());
        // Each launch() restarts the MIDlet through start and waits for the title, so this loop
        // makes launches two to five.
        for (int launch = 2; launch <= 5; launch++) {
            launch();
        }
        start();
        // start nulls Moe.display and Moe.game before startApp, so both still being null means the
        // sixth launch set up neither.
        assertNull("the sixth launch starts nothing", Moe.display);
        assertNull(Moe.game);
    }

    @Test
    public void mainMenuOpensFromTheTitleWrapsAndOpensEachEntry() throws Exception {
        newPhone();
        launch();
        // SELECT on the title opens the main menu with its first entry highlighted; the band
        // colour at (88, 74) marks the first entry, and at (88, 134) the last.
        tap(SELECT);
        assertEquals("start", MENU_BAND, at(88, 74));
        // UP from the first entry wraps to the last, the quit entry, and DOWN from there wraps
        // back.
        tap(UP);
        assertEquals("up wraps to quit", MENU_BAND, at(88, 134));
        tap(DOWN);
        assertEquals("down wraps to start", MENU_BAND, at(88, 74));
        // One step down selects the second entry, the settings.
        tap(DOWN);
        tap(SELECT);
        assertEquals("settings", BACKDROP, at(10, 60));
        // SOFT_LEFT leaves the settings for the title, so the next SELECT reopens the menu on its
        // first entry.
        tap(SOFT_LEFT);
        tap(SELECT);
        tap(DOWN);
        tap(DOWN);
        // Two steps down reach the third entry, and SOFT_LEFT opens it just as SELECT would.
        tap(SOFT_LEFT);
        assertEquals("rules", RULES, at(172, 100));
        tap(SOFT_LEFT);
        tap(SELECT);
        // On the first entry SOFT_LEFT starts a game, which goes through the character picker
        // first.
        tap(SOFT_LEFT);
        waitFor("the character picker", () -> at(88, 20) == portrait(0));
    }

    @Test
    public void characterPickerMovesWithinTheUnlockedCharactersAndStartsPlay() throws Exception {
        newPhone();
        // Store 34 holds the best hit count; ten of them unlock the first three characters,
        // indices 0 to 2.
        save(34, 10);
        launch();
        tap(SELECT);
        tap(SELECT);
        waitFor("the first character", () -> at(88, 20) == portrait(0));
        // The picker stops at either end rather than wrapping.
        tap(LEFT);
        assertEquals("none left of the first", portrait(0), at(88, 20));
        // Three steps right from the first character reach only the third, as the picker stops at
        // the last unlocked one.
        tap(RIGHT);
        tap(RIGHT);
        tap(RIGHT);
        waitFor("the third, the last that ten hits unlock", () -> at(88, 20) == portrait(2));
        // keyPressed without a release keeps '0' down across the tick, and the bottom of the
        // portrait shows its second layer only while the key is held.
        game.keyPressed('0');
        tick();
        assertEquals("0 shows the second layer", secondLayer(2), at(88, 205));
        game.keyReleased('0');
        tick();
        assertEquals(portrait(2), at(88, 205));
        // SOFT_LEFT confirms the pick; the batter's colour at (140, 10) shows which character
        // plays.
        tap(SOFT_LEFT);
        waitFor("play with the third character", () -> at(140, 10) == batter(2));
    }

    @Test
    public void settingsFlipTheSoundShowTheRecordsAndSaveOnLeaving() throws Exception {
        newPhone();
        launch();
        // The settings frame with empty stores, kept to compare against once records exist.
        int[] noRecords = openSettings();
        assertTrue(FlightCanvas.soundOn);
        // LEFT turns the sound off and RIGHT turns it on again, each taking effect at once in
        // FlightCanvas.soundOn.
        tap(LEFT);
        assertFalse(FlightCanvas.soundOn);
        tap(RIGHT);
        assertTrue(FlightCanvas.soundOn);
        // Left off, the setting is written to store 36 as 1 when SOFT_LEFT leaves the settings.
        tap(LEFT);
        tap(SOFT_LEFT);
        assertEquals(TITLE_PANEL, at(88, 60));
        assertEquals("sound off saved", 1, saved(36));
        // Stores 34 and 35 hold the best hits and best distance; they are written between
        // launches, as an earlier game would have left them, and read by the next launch.
        save(34, 12);
        save(35, 345);
        launch();
        int[] records = openSettings();
        assertFalse(FlightCanvas.soundOn);
        // The bands of rows where the records are drawn differ from the empty-store frame once
        // numbers are shown.
        assertTrue("best hits shown", rowsDiffer(noRecords, records, 84, 101));
        assertTrue("best distance shown", rowsDiffer(noRecords, records, 124, 141));
    }

    /**
     * From the title: the menu, one step down to the settings, then open them; returns their
     * frame.
     */
    private static int[] openSettings() throws Exception {
        tap(SELECT);
        tap(DOWN);
        tap(SELECT);
        assertEquals("settings", BACKDROP, at(10, 60));
        return frame();
    }

    private static boolean rowsDiffer(int[] a, int[] b, int top, int bottom) {
        // Frames are 176 pixels wide and stored row after row, so indexes top*176 up to bottom*176
        // cover rows top to bottom-1; rows 84 to 101 give indexes 14784 to 17775.
        for (int i = top * 176; i < bottom * 176; i++) {
            if (a[i] != b[i]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rulesScrollAndStopAtEitherEnd() throws Exception {
        newPhone();
        launch();
        tap(SELECT);
        tap(DOWN);
        tap(DOWN);
        tap(SELECT);
        // The rules open at their first line; the rules colour at (172, 100) marks this screen.
        int[] top = frame();
        assertEquals(RULES, top[100 * 176 + 172]);
        // Holding UP at the top must leave the frame unchanged pixel for pixel.
        hold(UP, 3);
        assertArrayEquals("stays at the top", top, frame());
        // 33 ticks of DOWN go past the end; listIndex then stands ten lines before the end of
        // GameText.rulesText, the last page.
        hold(DOWN, 33);
        assertEquals("the last ten lines", GameText.rulesText.length - 10, num("listIndex"));
        int[] end = frame();
        hold(DOWN, 3);
        assertArrayEquals("stays at the end", end, frame());
        // 33 ticks of UP bring back exactly the first frame.
        hold(UP, 33);
        assertArrayEquals(top, frame());
        tap(SOFT_LEFT);
        assertEquals(TITLE_PANEL, at(88, 60));
    }

    @Test
    public void battingTakesALifeEachPitchAimsAndEndsWithNoLivesLeft() throws Exception {
        newPhone();
        launch();
        startGame();
        // A game starts with ten lives.
        assertEquals(10, num("lives"));
        // Keypad digits swing at their cell of the 3x3 grid: '9' at the bottom right, column 2 and
        // row 2.
        tap('9');
        assertEquals("a swing low right", 2, num("aimCol"));
        assertEquals(2, num("aimRow"));
        // Six ticks let that swing end before the next one.
        ticks(6);
        tap(SELECT);
        assertEquals("a swing at the centre", 1, num("aimCol"));
        assertEquals(1, num("aimRow"));
        // STAR switches to aiming, where the directions move the aim instead of swinging.
        tap(STAR);
        assertTrue(flag("aiming"));
        // From the centre, two steps left stop at column 0 and three steps down stop at row 2; the
        // aim is clamped to the grid.
        tap(LEFT);
        tap(LEFT);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        assertEquals("the aim stays in the grid", 0, num("aimCol"));
        assertEquals(2, num("aimRow"));
        tap(STAR);
        assertFalse(flag("aiming"));
        // Each pitch takes a life as it leaves the pitcher.
        waitFor("the pitch", () -> num("lives") == 9);
        // A swing at once is over before the ball reaches the plate; shotKind becomes non-negative
        // when the ball arrives, and it is 0 for a miss.
        tap(SELECT);
        waitFor("the ball at the plate", () -> num("shotKind") >= 0);
        assertEquals("a swing over before the ball comes misses", 0, num("shotKind"));
        assertEquals(HUD, at(75, 140));
        set("frameDelay", 5);
        // With frameDelay at 5, the remaining pitches go by quickly with no swing until no lives
        // are left.
        waitFor("the game over", () -> at(10, 120) == TEXT_PANEL);
        assertEquals(0, num("lives"));
    }

    @Test
    public void pauseStopsTheMusicResumesAndQuitsToTheTitleSaving() throws Exception {
        newPhone();
        launch();
        startGame();
        // Track 3 plays during batting.
        assertEquals(3, playing());
        // SOFT_RIGHT pauses, so both soft-key labels show and no track plays; SOFT_RIGHT again
        // continues, back to one label and the batting track.
        tap(SOFT_RIGHT);
        assertEquals("the pause menu", 3, labels());
        assertEquals(-1, playing());
        tap(SOFT_RIGHT);
        assertEquals(2, labels());
        assertEquals(3, playing());
        tap(SOFT_RIGHT);
        // The best-hits store is deleted while paused, so any value in it afterwards can only come
        // from quitting.
        RecordStore.deleteRecordStore("pos34");
        // SOFT_LEFT in the pause menu quits to the title and writes the hit count, 0 here.
        tap(SOFT_LEFT);
        assertEquals(TITLE_PANEL, at(88, 60));
        assertEquals("saved", 0, saved(34));
    }

    @Test
    public void aHomeRunFliesLandsShowsItsDistanceAndScores() throws Exception {
        newPhone();
        launch();
        startGame();
        set("random", FIXED_CHANCE);
        // With FIXED_CHANCE set, this pitch and the swing with UP give the same home run on every
        // run.
        swingAtPitch(UP);
        // The field colour at (5, 5) shows the ball in flight.
        waitFor("the flight", () -> at(5, 5) == FIELD);
        assertEquals(9, num("lives"));
        landing();
        // The fixed chance gives a 211 m hit, the figure later tests rely on for hard mode.
        assertEquals(211, num("lastDistance"));
        assertEquals("the distance panel", HUD, at(15, 85));
        assertEquals(1, FlightCanvas.hitCount);
        assertEquals(1, FlightCanvas.streak);
        // The home run gives back the life its pitch took.
        assertEquals("the life given back", 10, num("lives"));
        // SELECT skips the wait after the landing.
        tap(SELECT);
        assertEquals("select skips the wait", HOME_RUN, at(5, 5));
    }

    @Test
    public void homeRunScreenWaitsForSelectThenTheNextPitch() throws Exception {
        newPhone();
        launch();
        homeRun();
        // Track 4 is the home-run music.
        assertEquals(4, playing());
        // Ten ticks pass without leaving the home-run screen, so only SELECT moves on.
        ticks(10);
        assertEquals(HOME_RUN, at(5, 5));
        tap(SELECT);
        waitFor("the next pitch", () -> at(75, 140) == HUD);
        // The music is back to the batting track, and the given-back life still stands.
        assertEquals(3, playing());
        assertEquals(10, num("lives"));
    }

    @Test
    public void gameOverShowsTheResultsThenEachMessageThatAppliesAndSaves() throws Exception {
        newPhone();
        launch();
        homeRun();
        set("frameDelay", 5);
        // With frameDelay at 5, SELECT leaves the home-run screen and the pitches that follow,
        // none of them swung at, use up the lives.
        tap(SELECT);
        waitFor("the game over", () -> at(10, 120) == TEXT_PANEL);
        // Track 5 plays on the game-over screen.
        assertEquals(5, playing());
        // listIndex -1 stands for the results page; each SELECT goes on to the next message that
        // applies.
        assertEquals("the results", -1, num("listIndex"));
        tap(SELECT);
        // 211 m is at least 200, so the hard-mode message, listIndex 3, follows the results.
        assertEquals("hard mode from 200 m", 3, num("listIndex"));
        tap(SELECT);
        assertEquals(TITLE_PANEL, at(88, 60));
        // Best hits 1 and best distance 211 are saved when the last message is left.
        assertEquals(1, saved(34));
        assertEquals(211, saved(35));

        // A second game, now with 211 m saved, plays on to five home runs.
        launch();
        startGame();
        set("frameDelay", 5);
        set("random", FIXED_CHANCE);
        // Each pass checks the frame: SELECT leaves the home-run screen, and at the batting screen
        // STAR then UP meets the next pitch. The aiming check keeps a second STAR from switching
        // aiming off.
        while (FlightCanvas.hitCount < 5) {
            if (at(5, 5) == HOME_RUN) {
                tap(SELECT);
            } else if (at(75, 140) == HUD && !flag("aiming")) {
                tap(STAR);
                tap(UP);
            }
        }
        // hitCount reaches 5 at the landing, before the home-run screen shows; waiting for that
        // screen makes the next SELECT leave the fifth home run.
        waitFor("the fifth home run", () -> at(5, 5) == HOME_RUN);
        tap(SELECT);
        // From five hits on, the batting screen plays track 8 instead of 3.
        assertEquals("the track from five hits on", 8, playing());
        waitFor("the game over", () -> at(10, 120) == TEXT_PANEL);
        tap(SELECT);
        // After the results, the new-character message comes first, at listIndex 0.
        assertEquals("a new character at 5 hits", 0, num("listIndex"));
        tap(SELECT);
        assertEquals(TITLE_PANEL, at(88, 60));
        assertEquals(5, saved(34));
        // unlockedLevels is 1 at five best hits and 2 at ten, as the next test shows.
        assertEquals(1, num("unlockedLevels"));
    }

    @Test
    public void recordsSurviveARestartAndSetTheUnlocksAndHardMode() throws Exception {
        newPhone();
        // Ten best hits and exactly 200 m are saved before the first launch.
        save(34, 10);
        save(35, 200);
        launch();
        openSettings();
        // The sound is turned off here and saved on leaving the settings.
        tap(LEFT);
        tap(SOFT_LEFT);
        launch();
        assertEquals(10, FlightCanvas.bestHits);
        assertFalse(FlightCanvas.soundOn);
        assertEquals("no music with the sound off", -1, playing());
        // Ten hits give unlockedLevels 2, and 200 m is already enough for hard mode; both are read
        // from the stores at launch.
        assertEquals(2, num("unlockedLevels"));
        assertTrue(flag("hardMode"));
    }

    @Test
    public void musicLoopsOneTrackPerScreenAndFollowsNotifiesAndTheSoundSetting() throws Exception {
        newPhone();
        launch();
        // The title track starts with the title.
        assertEquals(6, playing());
        // 2.5 s later the same track still plays, with its media time past zero.
        Thread.sleep(2500);
        assertEquals("the title track loops", 6, playing());
        assertTrue(SoundManager.players[6].getMediaTime() > 0);
        tap(SELECT);
        assertEquals("the menu keeps it", 6, playing());
        // hideNotify stops the music, and showNotify a second later starts the screen's track
        // again.
        game.hideNotify();
        assertEquals(-1, playing());
        Thread.sleep(1000);
        game.showNotify();
        assertEquals(6, playing());
        tap(DOWN);
        tap(SELECT);
        // The settings play no track, and a hide and show there does not start one.
        assertEquals("settings are quiet", -1, playing());
        game.hideNotify();
        game.showNotify();
        assertEquals(-1, playing());
        // After the sound is turned off and the settings are left for the title, the title stays
        // silent even through another hide and show.
        tap(LEFT);
        tap(SOFT_LEFT);
        assertEquals("sound off", -1, playing());
        game.hideNotify();
        game.showNotify();
        assertEquals(-1, playing());
    }

    @Test
    public void quitFromTheMainMenuEndsTheMIDlet() throws Exception {
        newPhone();
        launch();
        // The emulator's launcher is kept to tell when the MIDlet has ended; a different one shows
        // that it has.
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        Object launcher = emulator.getLauncher();
        tap(SELECT);
        // UP from the first entry wraps to quit.
        tap(UP);
        // The key goes in without tap(), so nothing waits on more ticks once the MIDlet has ended.
        game.keyPressed(SELECT);
        game.keyReleased(SELECT);
        waitFor("the emulator's launcher after the MIDlet", () -> emulator.getLauncher() != launcher);
        // No track plays after quitting.
        assertEquals(-1, playing());
    }

    @Test
    public void softKeysAndCommandsDoWhatTheLabelsOfEachScreenSay() throws Exception {
        newPhone();
        launch();
        // The title paints no soft-key labels, and the main menu paints only the left one.
        assertEquals("no labels on the title", 0, labels());
        tap(SELECT);
        assertEquals(1, labels());
        // The right soft key does nothing in the menu: the first entry stays highlighted.
        tap(SOFT_RIGHT);
        assertEquals("no use here", MENU_BAND, at(88, 74));
        tap(DOWN);
        // okCommand does what SELECT does; commands, like keys, are taken on the next tick.
        game.commandAction(SoundManager.okCommand, game);
        tick();
        assertEquals("settings", BACKDROP, at(10, 60));
        assertEquals(1, labels());
        tap(SOFT_RIGHT);
        assertEquals(BACKDROP, at(10, 60));
        assertTrue(FlightCanvas.soundOn);
        // In the settings, menuCommand returns to the title as SOFT_LEFT does.
        game.commandAction(SoundManager.menuCommand, game);
        tick();
        assertEquals(TITLE_PANEL, at(88, 60));
        tap(SELECT);
        tap(DOWN);
        tap(DOWN);
        tap(SOFT_LEFT);
        assertEquals(1, labels());
        // In the rules, backCommand acts as the right soft key, which does nothing there.
        game.commandAction(SoundManager.backCommand, game);
        tick();
        assertEquals("back acts as the right soft key, of no use here", RULES, at(172, 100));
        tap(SOFT_LEFT);
        startGame();
        // The batting screen labels only the right soft key, for pause.
        assertEquals(2, labels());
        tap(SOFT_RIGHT);
        assertEquals(3, labels());
        // continueCommand resumes from the pause menu with the batting track.
        game.commandAction(SoundManager.continueCommand, game);
        tick();
        assertEquals(2, labels());
        assertEquals(3, playing());
        // okCommand on the batting screen does not start aiming, unlike STAR.
        game.commandAction(SoundManager.okCommand, game);
        tick();
        assertEquals(2, labels());
        assertFalse("the left soft key is no '*' here", flag("aiming"));
        // pauseCommand followed at once by continueCommand works as one round.
        game.commandAction(SoundManager.pauseCommand, game);
        tick();
        assertEquals(3, labels());
        game.commandAction(SoundManager.continueCommand, game);
        tick();
        assertEquals("continue right after pause", 2, labels());
        game.commandAction(SoundManager.pauseCommand, game);
        tick();
        // menuCommand in the pause menu quits to the title.
        game.commandAction(SoundManager.menuCommand, game);
        tick();
        assertEquals("quit to the title", TITLE_PANEL, at(88, 60));
    }

    @Test
    public void keysReachTheGameAsTheCodeMapsThemAndAQuickTapCounts() throws Exception {
        newPhone();
        launch();
        startGame();
        tap(STAR);
        assertTrue(flag("aiming"));
        // Held across a tick, each key rolling onto the next, which shares no direction with it.
        int[][] moves = {{'1', 0, 0}, {'9', 1, 1}, {'4', 0, 1}, {'3', 1, 0}, {'7', 0, 1},
            {'6', 1, 1}, {'2', 1, 0}, {'8', 1, 1}, {LEFT, 0, 1}, {RIGHT, 1, 1}, {UP, 1, 0},
            {DOWN, 1, 1}};
        // Each key moves the aim one cell: after '1' at (0, 0), '9' goes to (1, 1), '4' to (0, 1)
        // and '3' to (1, 0), so each step checks that key's own directions. The key is released
        // only after the tick has read it.
        for (int[] move : moves) {
            game.keyPressed(move[0]);
            tick();
            assertEquals("column after key " + move[0], move[1], num("aimCol"));
            assertEquals("row after key " + move[0], move[2], num("aimRow"));
            game.keyReleased(move[0]);
        }
        tap(STAR);
        // '5' swings like SELECT; charging is true while the swing lasts and false after eight
        // ticks.
        tap('5');
        assertTrue("5 swings", flag("charging"));
        ticks(8);
        assertFalse(flag("charging"));
        // A tap pressed and released before any tick still swings.
        tap(SELECT);
        assertTrue("select swings", flag("charging"));
    }
}
