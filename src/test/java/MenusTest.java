import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The jobs before the race, run by keys through the MIDlet's GameScreen as a new user would (in the
 * order of the names: the MIDlet starts once, exit ends it), then the rules they rest on.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    static GameScreen game() throws Exception {
        return (GameScreen) get(Asphalt3D.class, null, "game");
    }

    static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int state() throws Exception {
        return ((Short) get(GameScreen.class, game(), "state")).intValue();
    }

    static boolean[] flags(String name) throws Exception {
        return (boolean[]) get(GameScreen.class, game(), name);
    }

    static int selection() throws Exception {
        return ((Short) get(GameScreen.class, game(), "selection")).intValue();
    }

    static void loaded() throws Exception {
        for (int i = 0; i < 300 && GameScreen.loadProgress < 100; i++) {
            Thread.sleep(50);
        }
    }

    static void waitState(int s) throws Exception {
        for (int i = 0; i < 300 && state() != s; i++) {
            Thread.sleep(50);
        }
        assertEquals(s, state());
    }

    // a key pressed and released, once GameScreen takes keys again, then a few frames
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            for (int i = 0; i < 50 && ((Integer) get(GameScreen.class, null, "keyBlockFrames")).intValue() > 0; i++) {
                Thread.sleep(20);
            }
            game().keyPressed(key);
            Thread.sleep(100);
            game().keyReleased(key);
            Thread.sleep(250);
        }
    }

    // what the next start does: it loads everything again and reads the record store
    static void restart() throws Exception {
        GameScreen.runState = 1;
        Thread.sleep(200);
        game().loadAssets();
        GameScreen.runState = 2;
        waitState(1);
    }

    // pixels of the colour in the rows y0..y1 of what GameScreen painted last
    static int count(int rgb, int y0, int y1) throws Exception {
        int[] px = new int[176 * (y1 - y0)];
        ((Image) get(GameScreen.class, game(), "backBuffer")).getRGB(px, 0, 176, 0, y0, 176, y1 - y0);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            n += (px[i] & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    // the race in the contract's place: its pause menu's "main menu"
    static void leaveRace() throws Exception {
        waitState(67);
        press(FIRE);
        waitState(7);
        game().raceScene.pauseChoice = 4;
        game().raceScene.exitRequested = true;
        waitState(1);
    }

    @Test
    public void step1StartAsksForSoundThenShowsTheTitleAndTheMainMenu() throws Exception {
        waitState(69);
        assertEquals(100, GameScreen.loadProgress);
        Thread.sleep(200);
        assertTrue(count(0xffffff, 100, 124) > 50); // the question, in the large font
        assertEquals(0, count(0x000000, 100, 124) + count(0x202020, 100, 124)); // on a translucent panel
        press(SOFT_LEFT);
        assertEquals(1, GameScreen.soundOn);
        waitState(56);
        press(FIRE);
        waitState(1);
    }

    @Test
    public void step2ArcadeQuickRaceAndRaceThroughCarAndTrackSelection() throws Exception {
        press(FIRE);
        waitState(20);
        press(DOWN, DOWN, DOWN);
        assertEquals(0, selection()); // cop chase is locked: skipped
        press(FIRE); // quick race: a random unlocked car and track
        waitState(67);
        assertEquals(1, RaceScreen.carIndex);
        assertEquals(1, game().raceScene.trackNumber);
        leaveRace();
        press(FIRE, DOWN, FIRE);
        waitState(2);
        CarShowcase cars = (CarShowcase) get(GameScreen.class, game(), "carSelector");
        assertEquals(1, cars.selected); // the first unlocked car
        press(RIGHT, FIRE);
        assertEquals(2, cars.selected);
        assertEquals(2, state()); // locked: not selectable
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        waitState(4);
        press(RIGHT);
        assertEquals(0, selection()); // the locked tracks are skipped
        press(FIRE);
        waitState(67); // after the stage intro
        assertEquals(1, RaceScreen.carIndex);
        assertEquals(1, game().raceScene.trackNumber);
        assertEquals(25, game().raceScene.raceMode);
        leaveRace();
    }

    @Test
    public void step3CareerShowsItsIntroOnceThenTheStagesAndAnEvent() throws Exception {
        press(DOWN, FIRE);
        waitState(21);
        press(SOFT_LEFT);
        assertEquals(21, state()); // the intro is read first
        press(FIRE, DOWN);
        assertEquals(0, selection()); // the next stages are locked: skipped
        press(FIRE);
        waitState(67); // the first stage's only event, after its screen
        assertTrue(count(0xffc020, 81, 93) > 20); // "Event 1/1" in the large font's second palette
        assertEquals(25, game().raceScene.raceMode);
        leaveRace();
        press(DOWN, FIRE);
        waitState(21);
        press(SOFT_LEFT); // no intro again
        waitState(1);
    }

    @Test
    public void step4CheatKeysUnlockEverythingForGood() throws Exception {
        for (int key : new int[] {50, 51, 49, 57}) {
            game().keyPressed(key);
            game().keyReleased(key);
            Thread.sleep(300);
        }
        restart();
        assertTrue(flags("modesUnlocked")[3]);
        assertTrue(flags("carsUnlocked")[0]);
        assertTrue(flags("tracksUnlocked")[2]);
        assertTrue(flags("stagesDone")[4]);
    }

    @Test
    public void step5OptionsSoundControlsResetAboutCredits() throws Exception {
        press(DOWN, DOWN, FIRE);
        waitState(22);
        press(FIRE);
        assertEquals(0, GameScreen.soundOn);
        press(DOWN, DOWN, FIRE);
        waitState(30);
        press(FIRE);
        waitState(22);
        assertFalse(flags("modesUnlocked")[3]);
        press(DOWN, DOWN, DOWN, FIRE);
        waitState(54);
        String version = Asphalt3D.instance.getAppProperty("MIDlet-Version");
        assertTrue(((String) get(GameScreen.class, game(), "aboutText")).indexOf("Version " + version) > 0);
        assertTrue(game().scrollOffset > 10); // scrolls
        press(SOFT_LEFT, DOWN, FIRE);
        waitState(55);
        assertTrue(game().scrollOffset > 10);
        press(SOFT_LEFT, UP, UP, UP, FIRE);
        waitState(29);
        press(UP, SOFT_LEFT);
        assertEquals(1, GameScreen.controlMode);
        press(SOFT_LEFT);
        restart();
        assertEquals(0, GameScreen.soundOn);
        assertEquals(1, GameScreen.controlMode);
        assertFalse(flags("carsUnlocked")[0]);
    }

    @Test
    public void step6ExitAfterItsQuestionEndsTheMidlet() throws Exception {
        // the emulator's own MIDletBridge (this class loader has a copy of its own)
        Method current = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet");
        assertSame(Asphalt3D.instance, current.invoke(null));
        press(UP, FIRE);
        waitState(23);
        press(FIRE);
        for (int i = 0; i < 100 && current.invoke(null) == Asphalt3D.instance; i++) {
            Thread.sleep(50);
        }
        assertNotSame(Asphalt3D.instance, current.invoke(null));
    }

    @Test
    public void rule1StringTableEndOffsetsAndPackedStrings() throws Exception {
        loaded();
        byte[] text = "EN\0\0Yes\0".getBytes("ISO8859-1");
        assertTrue(StringTable.loadStrings(1, text, new byte[] {3, 0, 3, 0, 4, 0, 8, 0}));
        assertEquals("EN", StringTable.getString(1, 0));
        assertEquals("", StringTable.getString(1, 1));
        assertEquals("Yes", StringTable.getString(1, 2));
        assertEquals(StringTable.defaultString, StringTable.getString(1, 3));
        assertFalse(StringTable.loadStrings(1, text, null)); // loaded once
        StringTable.loadStrings(2, text, null);
        assertEquals("Yes", StringTable.getString(2, 2));
        assertEquals(StringTable.defaultString, StringTable.getString(4, 0));
        // the shipped table: every id the menus read
        int[][] ids = {{0, 1}, {4, 5}, {11, 20}, {26, 41}, {54, 57}, {60, 60}, {62, 71}, {86, 86}, {88, 102}, {105, 115},
                {118, 118}, {122, 122}, {125, 138}, {142, 142}, {144, 149}};
        for (int i = 0; i < ids.length; i++) {
            for (int id = ids[i][0]; id <= ids[i][1]; id++) {
                assertFalse("" + id, StringTable.getString(0, id).length() == 0);
            }
        }
        assertEquals(150, StringTable.tables[0].length);
    }

    @Test
    public void rule2BitmapFontMeasuresLinesSpacesAndControlCodes() throws Exception {
        loaded();
        GameScreen.runState = 1; // the game's drawing measures too
        Thread.sleep(200);
        try {
            BitmapFont font = GameScreen.fontSmall; // 6 px a char, 10 high
            font.computeLineGap();
            font.measureText("AB CD");
            assertEquals(30, BitmapFont.textWidth);
            assertEquals(10, BitmapFont.textHeight);
            font.measureText("ABC\nD\u00e9");
            assertEquals(18, BitmapFont.textWidth);
            assertEquals(25, BitmapFont.textHeight);
            font.measureText("\u0001\u0001AB\u0002\u0003");
            assertEquals(18, BitmapFont.textWidth); // a palette switch takes no room, a glyph by number does
            BitmapFont.clipStart = 4;
            BitmapFont.clipEnd = 5;
            font.measureText("ABC\nD");
            assertEquals(6, BitmapFont.textWidth);
        } finally {
            BitmapFont.clipStart = BitmapFont.clipEnd = -1;
            GameScreen.runState = 2;
        }
    }

    @Test
    public void rule3RecordStoreRoundTripOfFlagsAndInts() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MENUSTEST", true);
        int[] values = {0, -1, 190000, Integer.MIN_VALUE, 0x7f80ff01};
        assertTrue(game().writeInts(store, 3, values)); // records 1 and 2 are added empty
        assertTrue(game().writeFlags(store, 1, new boolean[] {true, false, true}));
        assertEquals(3, store.getNumRecords());
        int[] ints = game().readInts(store, 3);
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], ints[i]);
        }
        boolean[] read = game().readFlags(store, 1);
        assertTrue(read[0] && !read[1] && read[2] && read.length == 3);
        assertEquals(null, game().readFlags(store, 9));
        store.closeRecordStore();
    }
}
