import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The race: its rules on RaceScreens of their own, then the jobs by keys through the MIDlet's
 * GameScreen (in the order of the names: the MIDlet starts once, quitting ends it). A driver plays
 * the race's frames quickly, with the game loop held, pressing 4 and 6 as a player steers.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * The emulator's codes for the arrows and soft key. The race also reads the digits 50 ('2',
     * throttle), 52 and 54 ('4' and '6', steering).
     */
    static final int DOWN = -2, FIRE = -5, SOFT_LEFT = -6;

    static Object field(RaceScreen race, String name) throws Exception {
        return MenusTest.get(RaceScreen.class, race, name);
    }

    static boolean finished(RaceScreen race) throws Exception {
        return ((Boolean) field(race, "finished")).booleanValue();
    }

    static CarPhysics player(RaceScreen race) throws Exception {
        return (CarPhysics) field(race, "player");
    }

    static TrafficManager traffic(RaceScreen race) throws Exception {
        return (TrafficManager) field(race, "traffic");
    }

    // frames of the race, throttle held (or not), steering towards the centre line, until it ends
    static void drive(RaceScreen race, boolean throttle, int maxFrames) throws Exception {
        CarPhysics car = player(race);
        Course course = (Course) field(race, "course");
        int steer = 0;
        if (throttle) {
            race.keyDown(50);
        }
        for (int frame = 0; frame < maxFrames && !finished(race); frame++) {
            int dir = throttle ? RaceRig.steer(course, car) : 0;
            // A steering key changes only when the wanted direction does, and the old key is let
            // go first, so 52 and 54 are never held together.
            if (dir != steer) {
                if (steer != 0) {
                    race.keyUp(steer > 0 ? 52 : 54);
                }
                if (dir != 0) {
                    race.keyDown(dir > 0 ? 52 : 54);
                }
                steer = dir;
            }
            // One frame of the race, run here rather than by the game loop.
            race.update();
        }
        // All three keys are let go, so the next drive starts with none held.
        race.keyUp(50);
        race.keyUp(52);
        race.keyUp(54);
    }

    // the game loop held while the driver plays the race to its end, the traffic off
    static void driveHeld(RaceScreen race) throws Exception {
        // runState 1 holds the game loop, and the pause gives it time to stop, so only the driver
        // updates the race; 2 lets the loop run again.
        GameScreen.runState = 1;
        Thread.sleep(200);
        traffic(race).enabled = false;
        drive(race, true, 6000);
        GameScreen.runState = 2;
    }

    static void setInt(String name, int value) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(MenusTest.game(), value);
    }

    // a key pressed on the keypad (the race reads the keypad's state), then a few frames
    static void tap(int key) throws Exception {
        // Goes through the emulator's display, unlike game().keyPressed, so the keypad state that
        // the race reads changes. 300 ms spans several frames.
        InEmulator.key(key, true);
        Thread.sleep(300);
        InEmulator.key(key, false);
        Thread.sleep(300);
    }

    static RaceScreen newRace(int track, int car, int mode, int laps) throws Exception {
        MenusTest.loaded();
        // A race of its own, not the one GameScreen runs; the assets must be loaded first.
        RaceScreen race = new RaceScreen(MenusTest.game(), track, car, mode, laps);
        // the driver does not dodge the traffic: off (the jobs check that it is there first)
        traffic(race).enabled = false;
        return race;
    }

    @Test
    public void rule1PlacesLapsAndTheFinishOfARace() throws Exception {
        RaceScreen race = newRace(1, 0, 25, 2);
        CarPhysics car = player(race);
        Kart[] opponents = traffic(race).opponents;
        assertEquals(3, opponents.length);
        assertEquals(4, car.place); // the opponents start ahead
        drive(race, true, 2000);
        assertTrue(finished(race));
        assertEquals(2, RaceScreen.progress);
        assertEquals(RaceScreen.progressLimit, RaceScreen.progress);
        int ahead = 0;
        for (int i = 0; i < opponents.length; i++) {
            // An opponent counts as ahead only if it finished (finishTime 0 means it has not) and
            // did so before the player's time.
            ahead += opponents[i].finishTime != 0 && opponents[i].finishTime < RaceScreen.raceTime ? 1 : 0;
            assertTrue(opponents[i].rank > car.place || opponents[i].finishTime != 0);
        }
        assertEquals(1 + ahead, car.place);
        // In mode 25, success is first place and nothing else.
        assertEquals(Boolean.valueOf(car.place == 1), field(race, "success"));
        race.dispose();
    }

    @Test
    public void rule2SuccessPerModeAndTheRecordsKept() throws Exception {
        GameScreen game = MenusTest.game();
        // time attack: alone, a success under the track's best time, which it then becomes
        RaceScreen race = newRace(1, 0, 26, 1);
        assertNull(traffic(race).opponents);
        // Track 1's best time is bestTimes[0], and 999999 makes any finish a record.
        game.bestTimes[0] = 999999;
        drive(race, true, 1000);
        assertEquals(Boolean.TRUE, field(race, "success"));
        assertEquals(Boolean.TRUE, field(race, "newRecord"));
        assertEquals(RaceScreen.raceTime, game.bestTimes[0]);
        // Opened without create, so the race must already have written the store, with the best
        // times in record 6.
        RecordStore store = RecordStore.openRecordStore("AUGT3D", false);
        assertEquals(RaceScreen.raceTime, game.readInts(store, 6)[0]); // kept for the next start
        store.closeRecordStore();
        // A second drive that is no faster than the record just set is neither a success nor a
        // record.
        race = newRace(1, 0, 26, 1);
        drive(race, true, 1000);
        assertEquals(Boolean.FALSE, field(race, "success")); // no faster than the record
        assertEquals(Boolean.FALSE, field(race, "newRecord"));
        // cop chase: one target car, caught when the player reaches it
        race = newRace(1, 0, 27, 3);
        Kart target = traffic(race).opponents[0];
        drive(race, true, 3000);
        assertEquals(Boolean.TRUE, field(race, "success"));
        assertEquals(0, target.finishTime);
        // Positions compare as segments, 120 to a lap: lap 1 and segment 30 is 150.
        assertTrue(player(race).segmentsPassed + player(race).laps * 120 >= target.lapPosition);
        // a failure when it ends its laps first
        race = newRace(1, 0, 27, 1);
        // Without throttle the player never catches the target, which ends its one lap first.
        drive(race, false, 3000);
        assertTrue(finished(race));
        assertEquals(Boolean.FALSE, field(race, "success"));
        assertTrue(traffic(race).opponents[0].finishTime != 0);
        race.dispose();
        // the career's last event won: the completed game is kept for the next start
        RecordStore.deleteRecordStore("AUGT3D");
        game.careerMode = true;
        setInt("currentStage", 4);
        setInt("currentEvent", 12);
        game.onRaceFinished(1, 25, 60000, true);
        store = RecordStore.openRecordStore("AUGT3D", false);
        assertEquals(1, game.readInts(store, 5)[0]);
        store.closeRecordStore();
        game.careerMode = false;
        // Back to no stage chosen, as at the start, for the tests that follow.
        setInt("currentStage", 255);
        setInt("currentEvent", -1);
    }

    // the choices after a time attack of one lap, and the action the first one hands on
    static int[] choices(boolean career, int stage, int event, boolean success) throws Exception {
        GameScreen game = MenusTest.game();
        game.careerMode = career;
        setInt("currentStage", stage);
        setInt("currentEvent", event);
        // A best time of 1 cannot be beaten, so the race fails; 999999 always can be.
        game.bestTimes[0] = success ? 999999 : 1;
        RaceScreen race = newRace(1, 0, 26, 1);
        drive(race, true, 1000);
        // 8 moves to the second choice and 5 takes it. With a single choice, 1 % 1 = 0 picks the
        // one that is there.
        race.keyDown(56); // the second choice, where there are two
        race.keyDown(53);
        // done is set once a choice is taken.
        assertTrue(race.done);
        int[] actions = (int[]) field(race, "resultActions");
        assertEquals(actions[1 % actions.length], game.afterRaceAction);
        game.careerMode = false;
        return actions;
    }

    @Test
    public void rule3TheActionHandedToPrepareReturnPerModeAndCareerStep() throws Exception {
        assertEquals("[0, 4]", java.util.Arrays.toString(choices(false, 255, -1, true))); // again, menus
        assertEquals("[0, 4]", java.util.Arrays.toString(choices(true, 1, 1, false)));
        assertEquals("[3, 1]", java.util.Arrays.toString(choices(true, 1, 1, true))); // next event, or by the main menu
        assertEquals("[2]", java.util.Arrays.toString(choices(true, 1, 2, true))); // the stage is over
        setInt("currentStage", 255); // no stage chosen yet, as at the start
        setInt("currentEvent", -1);
    }

    @Test
    public void step1AQuickRaceRunsFromPressAnyKeyToTheResults() throws Exception {
        MenusTest.waitState(69);
        MenusTest.press(SOFT_LEFT); // sound on
        MenusTest.waitState(56);
        MenusTest.press(FIRE);
        MenusTest.waitState(1);
        MenusTest.press(FIRE, FIRE); // arcade, quick race
        MenusTest.waitState(67);
        MenusTest.press(FIRE); // press any key
        MenusTest.waitState(7);
        RaceScreen race = MenusTest.game().raceScene;
        CarPhysics car = player(race);
        // The countdown must be over before the throttle has any effect.
        Thread.sleep(4500); // the countdown
        InEmulator.key(-1, true); // UP accelerates
        Thread.sleep(1500);
        InEmulator.key(-1, false);
        assertTrue(car.speed > 0 && RaceScreen.raceTime > 0);
        // The real race has traffic and 3 opponents; driveHeld turns the traffic off only after
        // this check.
        assertTrue(traffic(race).enabled && traffic(race).opponentCount == 3);
        driveHeld(race); // the rest
        assertTrue(finished(race));
        // The results show the game's best time for this track, indexed from track 1.
        assertEquals(new Integer(MenusTest.game().bestRaceTimes[race.trackNumber - 1]), field(race, "bestTime"));
        tap(DOWN);
        tap(FIRE);
        MenusTest.waitState(20); // continue: back to the arcade menu
        assertNull(MenusTest.game().raceScene);
    }

    @Test
    public void step2ThePauseMenuResumesRestartsAndLeaves() throws Exception {
        GameScreen game = MenusTest.game();
        MenusTest.press(FIRE); // quick race
        MenusTest.waitState(67);
        MenusTest.press(FIRE);
        MenusTest.waitState(7);
        RaceScreen race = game.raceScene;
        MenusTest.press(SOFT_LEFT);
        assertTrue(race.paused && race.pauseMenuOpen);
        MenusTest.press(FIRE); // resume
        assertFalse(race.paused || race.pauseMenuOpen);
        game.hideNotify(); // a call comes in: paused, and the menu opens on return
        game.showNotify();
        Thread.sleep(300);
        // The menu opens again on its first entry, resume.
        assertTrue(race.paused && race.pauseMenuOpen && race.pauseChoice == 0);
        MenusTest.press(DOWN, FIRE); // restart: the same race again
        MenusTest.waitState(67);
        // Restart builds a new RaceScreen rather than reusing this one.
        assertNotSame(race, game.raceScene);
        MenusTest.press(FIRE);
        MenusTest.waitState(7);
        MenusTest.press(SOFT_LEFT, DOWN, DOWN, FIRE); // main menu
        MenusTest.waitState(1);
        assertNull(game.raceScene);
    }

    @Test
    public void step3CareerWinningTheStageOffersItsRewardThenTheNextEvent() throws Exception {
        GameScreen game = MenusTest.game();
        MenusTest.press(DOWN, FIRE); // career
        MenusTest.waitState(21);
        MenusTest.press(FIRE, FIRE); // past the intro, the first stage
        MenusTest.waitState(67);
        MenusTest.press(FIRE);
        MenusTest.waitState(7);
        RaceScreen race = game.raceScene;
        driveHeld(race);
        assertEquals(Boolean.TRUE, field(race, "success"));
        tap(FIRE); // continue: the stage is over
        MenusTest.waitState(68); // its reward: a track and a car, now selectable
        assertTrue(MenusTest.flags("tracksUnlocked")[1] && MenusTest.flags("carsUnlocked")[3]);
        assertEquals(1, ((Integer) MenusTest.get(GameScreen.class, game, "currentEvent")).intValue());
        MenusTest.press(FIRE);
        MenusTest.waitState(1);
    }

    @Test
    public void step4QuitFromThePauseMenuEndsTheMidlet() throws Exception {
        MenusTest.press(FIRE, FIRE); // arcade, quick race
        MenusTest.waitState(67);
        MenusTest.press(FIRE);
        MenusTest.waitState(7);
        // the emulator's own MIDletBridge (this class loader has a copy of its own)
        java.lang.reflect.Method current = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet");
        // Quit sits three below resume in the pause menu.
        MenusTest.press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE);
        // Waits at most 100 × 50 ms = 5 s for the MIDlet to end.
        for (int i = 0; i < 100 && current.invoke(null) == Asphalt3D.instance; i++) {
            Thread.sleep(50);
        }
        assertNotSame(Asphalt3D.instance, current.invoke(null));
    }
}
