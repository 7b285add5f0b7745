/*
 * Runs one race, from loading to the result menu. The constructor builds the textures, TrackData,
 * Course, road, player car and physics, camera and traffic in that order, reporting 0 to 100 to
 * GameScreen, and publishes the track data and course through RaceData. Key events only set or
 * clear flags. update() reads those flags once a frame, steps the player, traffic, opponents and
 * camera, then ranks the cars and checks the finish. render() draws the 3D view into an offscreen
 * image, then the HUD and any menu on top. Static fields hold the race time, laps, car and
 * textures outside any one instance.
 */
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the race itself: GameScreen builds it, then calls update() and render() every frame
final class RaceScreen {
    /**
     * Index into CarShowcase's per-car arrays (names, params, bounds), set by the constructor.
     */
    static int carIndex;
    // ms, counted by frames of 62 ms (GameScreen's frame)
    static int raceTime;
    // laps done and laps to do
    static int progress;
    /**
     * Equal to the lap count given to the constructor.
     */
    static int progressLimit;
    static String statusText = "";
    static String debugText = "";
    static Texture trackTexture;
    static Texture fxTexture;
    /**
     * Counts from 1: records and best times are indexed by trackNumber - 1.
     */
    int trackNumber;
    /**
     * 25 is a race and 27 a cop chase. Any other value gets no opponents and the time-attack
     * finish rule. Records use bestTimes only for 26.
     */
    int raceMode;
    /**
     * Set by the soft keys. update() and keyDown() both branch on it first, so while it is set the
     * race time and the physics stand still.
     */
    boolean paused;
    boolean pauseMenuOpen;
    // 0 resume, 1 restart, 4 main menu, 5 quit
    int pauseChoice;
    /**
     * Set when a result row or the restart item is chosen, right after game.prepareReturn has been
     * given the action.
     */
    boolean done;
    /**
     * Set by pause items 4 and 5 alike; pauseChoice still tells them apart.
     */
    boolean exitRequested;
    private GameScreen game;
    /**
     * Scratch pixels for fillArgbRect, grown to the largest rectangle asked for and reused, never
     * shrunk.
     */
    private static int[] rgbBuffer = new int[0];
    /**
     * Parallel with pauseTextIds: the pause item values and the string ids of their labels, in
     * menu order.
     */
    private static final int[] pauseItems = {0, 1, 4, 5};
    private static final int[] pauseTextIds = {77, 78, 89, 79};
    /**
     * Frames before the start, 16 per shown number. From 64 the display shows nothing for 16
     * frames, then 3, 2 and 1.
     */
    private static int COUNTDOWN_FRAMES = 64;
    private TrackData trackData;
    private Course course;
    private RoadRenderer road;
    private Car playerCar;
    private CarPhysics player;
    private Camera camera;
    private TrafficManager traffic;
    private PrimitiveBuffer scene;
    private int laps;
    private int opponentCount;
    /**
     * Counts down from COUNTDOWN_FRAMES to 0 at the start, then on to -16 while GO is shown, and
     * stays at -16 for the rest of the race.
     */
    private int countdown;
    private boolean accelerating;
    private boolean braking;
    private boolean steerLeft;
    private boolean steerRight;
    private boolean handbrake;
    /**
     * One-shot: cleared after each player update, so a press fires nitro in one frame only, even
     * while the key is held.
     */
    private boolean nitroPressed;
    /**
     * Cleared after each camera update, so each press steps the camera once.
     */
    private boolean cameraPressed;
    // the results: set once when the race ends
    private boolean finished;
    private boolean success;
    private boolean newRecord;
    private int bestTime;
    private int place;
    /**
     * Parallel with resultTextIds: the action handed to game.prepareReturn for each row of the
     * result menu.
     */
    private int[] resultActions;
    private int[] resultTextIds;
    /**
     * The selected row of the result menu, an index into resultActions.
     */
    private int resultChoice;

    /**
     * The order matters. new TrackData(trackNumber) comes before new Course(), which takes its
     * file path from TrackData. placePlayer needs the course and the physics, and Camera needs the
     * placed player. The player starts last of opponentCount + 1, with startPending set until the
     * countdown ends.
     */
    RaceScreen(GameScreen game, int trackNumber, int carIndex, int raceMode, int laps) {
        this.game = game;
        this.trackNumber = trackNumber;
        this.raceMode = raceMode;
        this.laps = laps;
        RaceScreen.carIndex = carIndex;
        raceTime = 0;
        progress = 0;
        progressLimit = laps;
        statusText = "";
        debugText = "";
        // the side keys steer in the rotated displays
        GameScreen.leftSideKey = 52;
        GameScreen.rightSideKey = 54;
        // Loading progress is reported in steps of 20, up to 100.
        game.setProgress(0);
        trackTexture = new Texture(TrackData.pathFor((byte) 4), true);
        fxTexture = new Texture("/Res/fx.bmp", true);
        this.trackData = new TrackData(trackNumber);
        RaceData.trackData = this.trackData;
        game.setProgress(20);
        this.course = new Course();
        RaceData.sceneData = this.course;
        game.setProgress(40);
        this.road = new RoadRenderer(this.course.segmentCount);
        game.setProgress(60);
        this.playerCar = new Car(CarShowcase.carNames[carIndex], "player", CarShowcase.carParams[carIndex], true, CarShowcase.carBounds[carIndex]);
        this.player = new CarPhysics();
        this.placePlayer();
        this.camera = new Camera(this.course, this.player);
        game.setProgress(80);
        // race: the track's cars; time attack: alone; cop chase: one target car
        if (raceMode == 25) {
            this.opponentCount = this.trackData.carCount;
        } else if (raceMode == 27) {
            this.opponentCount = 1;
        } else {
            this.opponentCount = 0;
        }
        this.traffic = new TrafficManager(this.course, this.player, this.trackData, this.playerCar, raceMode != 26, this.opponentCount, laps, false);
        this.scene = new PrimitiveBuffer();
        // Near and far clipping distances of 8 and 30000 for the 3D view.
        this.scene.layout.setPerspective(8, 30000, 682);
        // The 3D view fills only the status area above the HUD, so its centre is the middle of
        // that area.
        this.scene.layout.setCenter(GameScreen.statusWidth >> 1, GameScreen.statusHeight >> 1);
        this.countdown = COUNTDOWN_FRAMES;
        this.player.startPending = true;
        // The player counts as last until the first updatePlaces.
        this.place = this.opponentCount + 1;
        this.player.place = this.place;
        // Computing the camera and view now gives render() a view before the first update().
        this.camera.update(0);
        this.camera.updateView(0);
        System.gc();
        game.setProgress(100);
    }

    // puts the car in the middle of segment 0, facing along the track
    private void placePlayer() {
        // Row 1 of segment 0 starts at offset 12, with p1 at 15..17 and p2 at 18..20. The start is
        // the mid-point of their x and z, at p1's height. The heading gets a quarter turn added
        // (512 of 2048) for the car's y rotation, e.g. a heading of 1800 gives (1800 + 512) & 2047
        // = 264.
        int[] points = this.course.trackPoints;
        Vector3D start = new Vector3D((points[15] + points[18]) / 2, points[16], (points[17] + points[20]) / 2);
        this.player.placeCar(this.course, CarShowcase.carNames[carIndex], start, new Vector3D(0, (this.course.zCoords[0] + 512) & 2047, 0));
    }

    /**
     * One frame of 62 ms. Nothing moves while paused or after the finish. During the countdown
     * only the opponents' speeds and the camera are updated, and the race time starts with the
     * first frame after it.
     */
    final void update() {
        if (this.paused) {
            if (!this.pauseMenuOpen) {
                this.pauseMenuOpen = true;
                // Opening the menu this way also stops the sound, as the soft-key pause does.
                GameScreen.stopSound(32767);
            }
            return;
        }
        if (this.finished) {
            return;
        }
        if (this.countdown > 0) {
            // the opponents are held until the start
            --this.countdown;
            if (this.countdown == 0) {
                // Clearing startPending lets the player move. Sound 8, started here, is the one
                // choosePause restarts on resume.
                this.player.startPending = false;
                GameScreen.playSound(8, -1);
            }
            this.moveOpponents(false);
            this.camera.update(0);
            this.camera.updateView(0);
            return;
        }
        if (this.countdown > -16) {
            // "GO!" stays for a second
            --this.countdown;
        }
        // Counted only in driven frames, so the countdown, pauses and the time after the finish
        // never add to it.
        raceTime += 62;
        // Left adds 1 and right subtracts 1, so holding both gives 0.
        int steer = 0;
        if (this.steerLeft) {
            ++steer;
        }
        if (this.steerRight) {
            --steer;
        }
        int throttle = 0;
        boolean reverse = false;
        // Control mode 1 keeps the throttle on without the key.
        if (this.accelerating || GameScreen.controlMode == 1) {
            throttle = 1;
        }
        // Braking while moving forward sets throttle -1, overriding the accelerator. At speed 0 or
        // going backward it asks for reverse instead and leaves the throttle as it was.
        if (this.braking) {
            if (this.player.speed > 0) {
                throttle = -1;
            } else {
                reverse = true;
            }
        }
        // With traffic disabled the player gets no pool: null, with a count of 0.
        Kart[] pool = this.traffic.enabled ? this.traffic.pool : null;
        // The handbrake passes the steering direction through its own argument, or 0 when the key
        // is not held.
        this.player.update(steer, throttle, this.nitroPressed, this.handbrake ? steer : 0, reverse, this.traffic.opponents, pool, pool == null ? 0 : pool.length);
        this.nitroPressed = false;
        this.traffic.update();
        this.moveOpponents(true);
        this.player.updateSmoke();
        this.player.updateDust();
        this.player.updateRenderFlags(this.camera);
        this.camera.update(this.cameraPressed ? Camera.STEP_NEXT : 0);
        this.cameraPressed = false;
        this.camera.updateView(0);
        // Places are worked out before checkFinish, because in race mode it reads this.place.
        this.updatePlaces();
        progress = this.player.laps;
        this.checkFinish();
    }

    /**
     * adjustSpeed runs every time; computeVelocity and update run only when move is true. So
     * during the countdown the opponents stay where they are while their speed is adjusted.
     */
    private void moveOpponents(boolean move) {
        for (int i = 0; i < this.opponentCount; ++i) {
            Kart kart = this.traffic.opponents[i];
            kart.adjustSpeed(true);
            if (move) {
                kart.computeVelocity();
                kart.update();
            }
        }
    }

    // the player's progress in segments, comparable with Kart.lapPosition
    private int playerPosition() {
        // e.g. 40 segments a lap, one lap done and 5 segments passed gives 45.
        return this.player.segmentsPassed + this.player.laps * this.course.segmentCount;
    }

    /**
     * Whether kart ranks before a car with the given position and finish time, where 0 means not
     * finished. A finished kart beats any unfinished car and a finished one with a later time. An
     * unfinished kart beats only an unfinished car it is strictly ahead of, so a tie counts as not
     * ahead.
     */
    private boolean isAhead(Kart kart, int position, int finishTime) {
        if (kart.finishTime != 0) {
            return finishTime == 0 || kart.finishTime < finishTime;
        }
        return finishTime == 0 && kart.lapPosition > position;
    }

    // places: the player's in CarPhysics.place, each opponent's in its rank
    private void updatePlaces() {
        int position = this.playerPosition();
        // The player's finish time, or 0 until all laps are done, in the same form as a kart's
        // finishTime.
        int playerTime = this.player.laps >= this.laps ? raceTime : 0;
        // Starts at 1 and grows by one for each opponent ahead of the player.
        this.place = 1;
        for (int i = 0; i < this.opponentCount; ++i) {
            Kart kart = this.traffic.opponents[i];
            // the player counts before the kart, or the kart before the player
            if (this.isAhead(kart, position, playerTime)) {
                ++this.place;
                kart.rank = 1;
            } else {
                kart.rank = 2;
            }
            // Each other kart ahead of this one moves its rank down one, so rank ends as its place
            // counting the player. e.g. a kart behind the player with one kart ahead of it gets 2
            // + 1 = 3.
            for (int k = 0; k < this.opponentCount; ++k) {
                Kart other = this.traffic.opponents[k];
                if (other != kart && this.isAhead(other, kart.lapPosition, kart.finishTime)) {
                    ++kart.rank;
                }
            }
        }
        this.player.place = this.place;
    }

    // race: first place wins; time attack: under the best time; cop chase: the target caught before it ends its laps
    private void checkFinish() {
        if (this.raceMode == 27) {
            // The target is the single opponent this mode creates.
            Kart target = this.traffic.opponents[0];
            // The catch is tested before the target's finish, so reaching it on the frame the
            // target finishes still wins.
            if (this.playerPosition() >= target.lapPosition) {
                this.endRace(true);
            } else if (target.finishTime != 0) {
                this.endRace(false);
            }
        } else if (this.player.laps >= this.laps) {
            if (this.raceMode == 25) {
                this.endRace(this.place == 1);
            } else {
                // Time attack succeeds only strictly under the stored best; an equal time fails.
                this.endRace(raceTime < this.game.bestTimes[this.trackNumber - 1]);
            }
        }
    }

    /**
     * Records the result once. before is read ahead of onRaceFinished, so newRecord is true only
     * when that call lowered the stored record. The result menu depends on career mode, success
     * and whether this race ends a stage.
     */
    private void endRace(boolean success) {
        this.finished = true;
        this.success = success;
        GameScreen.stopSound(32767);
        int track = this.trackNumber - 1;
        int[] records = this.raceMode == 25 ? this.game.bestRaceTimes : (this.raceMode == 26 ? this.game.bestTimes : this.game.bestScores);
        int before = records[track];
        // Taken before onRaceFinished is given the race.
        boolean stageEnd = this.game.careerMode && this.game.isStageEnd();
        this.game.onRaceFinished(track, this.raceMode, raceTime, success);
        this.bestTime = records[track];
        this.newRecord = this.bestTime < before;
        // Action 0 is the value the pause menu's restart also passes to prepareReturn. A stage end
        // offers a single row.
        if (!this.game.careerMode) {
            this.resultActions = new int[]{0, 4};
            this.resultTextIds = new int[]{85, 86};
        } else if (!success) {
            this.resultActions = new int[]{0, 4};
            this.resultTextIds = new int[]{85, 89};
        } else if (stageEnd) {
            this.resultActions = new int[]{2};
            this.resultTextIds = new int[]{86};
        } else {
            this.resultActions = new int[]{3, 1};
            this.resultTextIds = new int[]{86, 89};
        }
        this.resultChoice = 0;
    }

    /**
     * Draws the 3D view into buffer, clipped to the status area, then copies it to the screen. The
     * HUD, the countdown or GO, and the pause menu or results go on top. The scene's renderer is
     * bound to the buffer's Graphics and released after the flush.
     */
    final void render(Graphics g, Image buffer) {
        int w = GameScreen.statusWidth;
        int h = GameScreen.statusHeight;
        Graphics view = buffer.getGraphics();
        view.setClip(0, 0, w, h);
        // The car's y rotation goes from 2048 units a turn to 360, e.g. 512 gives 90.
        this.road.drawHorizon(view, this.camera.lookPos.x, CarPhysics.rotation.y * 360 / 2048);
        this.scene.layout.setAffineTrans(this.camera.view);
        this.scene.renderer.bind(view);
        this.road.render(this.scene, this.player, -1);
        this.road.render(this.scene, this.player, 0);
        this.traffic.render(this.scene);
        // From the cockpit and hood cameras the player's car and its shadow are not drawn; smoke
        // and dust always are.
        if (this.camera.mode != Camera.MODE_COCKPIT && this.camera.mode != Camera.MODE_HOOD) {
            this.player.drawShadow(this.scene);
            // front lights when the camera looks at the front, brake lights when braking
            this.playerCar.flags = (byte) ((this.player.isVisible ? 1 : 0) | (this.player.isSliding ? 2 : 0));
            this.playerCar.render(this.scene, this.player.bodyTransform, this.player.wheelTurn, this.player.roadScroll);
        }
        this.player.drawSmoke(this.scene);
        this.player.drawDust(this.scene);
        this.scene.flush();
        this.scene.renderer.release(view);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(buffer, 0, 0, 20);
        this.drawHud(g, h);
        BitmapFont large = GameScreen.fontLarge;
        large.setPalette(0);
        if (this.countdown > 0) {
            // Rounds up by sixteenths: 48 gives 3, 17 gives 2 and 16 gives 1. Values over 48 give
            // 4, which shows as nothing.
            int second = (this.countdown + 15) / 16;
            large.drawText(g, second > 3 ? "" : "" + second, w >> 1, h >> 1, 3);
        } else if (this.countdown > -16 && !this.finished) {
            large.drawLocalized(g, 75, w >> 1, h >> 1, 3);
        }
        if (this.pauseMenuOpen) {
            this.drawMenu(g, StringTable.getString(0, 76), pauseTextIds, this.indexOf(pauseItems, this.pauseChoice));
        } else if (this.finished) {
            this.drawResults(g);
        }
    }

    /**
     * Fills the strip from top to the bottom of the screen. The speed and lap go on the left, the
     * place in race mode in the middle, and the gear, power and time on the right.
     */
    private void drawHud(Graphics g, int top) {
        int w = GameScreen.screenWidth;
        g.setColor(0);
        g.fillRect(0, top, w, GameScreen.screenHeight - top);
        g.setColor(12045259);
        g.drawLine(0, top, w, top);
        BitmapFont large = GameScreen.fontLarge;
        BitmapFont small = GameScreen.fontSmall;
        large.setPalette(0);
        small.setPalette(0);
        // Speed times 36000 / 50000, i.e. 0.72, so a speed of 250 shows 180. Reversing shows as a
        // positive number.
        int kmh = Math.abs(this.player.speed) * 36000 / 50000;
        large.drawText(g, "" + kmh, 36, top + 4, 24);
        small.drawLocalized(g, 74, 38, top + 6, 20);
        // The lap in progress, capped at the lap count once the last lap is done.
        int lap = this.player.laps + 1 > this.laps ? this.laps : this.player.laps + 1;
        small.drawText(g, StringTable.getString(0, 72) + " " + lap + "/" + this.laps, 4, top + 26, 20);
        if (this.raceMode == 25) {
            small.drawText(g, this.placeText(), w >> 1, top + 26, 17);
        }
        // powerLevel is shown in whole units of 256.
        small.drawText(g, "G" + this.player.gear + " N" + this.player.powerLevel / 256, w - 4, top + 26, 24);
        large.drawText(g, formatTime(raceTime), w - 4, top + 4, 24);
    }

    private String placeText() {
        return StringTable.getString(0, 73) + " " + this.place + "/" + (this.opponentCount + 1);
    }

    // a time as m'ss"cc
    static final String formatTime(int ms) {
        // e.g. 83450 ms gives cs 45, s 23 and 1 minute, shown as 1'23"45. Minutes are not padded.
        int cs = ms / 10 % 100;
        int s = ms / 1000 % 60;
        return ms / 60000 + "'" + (s < 10 ? "0" : "") + s + "\"" + (cs < 10 ? "0" : "") + cs;
    }

    /**
     * The results panel: won or lost, the race time, the place in race mode, and this mode's
     * record as stored after onRaceFinished. A new-record line follows when the record dropped,
     * then the menu rows from y 96.
     */
    private void drawResults(Graphics g) {
        int w = GameScreen.screenWidth;
        int h = GameScreen.statusHeight;
        drawBorderedPanel(g, -1608507360, 4, 8, w - 8, h - 16);
        BitmapFont large = GameScreen.fontLarge;
        BitmapFont small = GameScreen.fontSmall;
        large.setPalette(0);
        small.setPalette(0);
        large.drawLocalized(g, this.success ? 83 : 84, w >> 1, 14, 17);
        small.drawText(g, StringTable.getString(0, 80) + " " + formatTime(raceTime), w >> 1, 36, 17);
        if (this.raceMode == 25) {
            small.drawText(g, this.placeText(), w >> 1, 50, 17);
        }
        small.drawText(g, StringTable.getString(0, 81) + " " + formatTime(this.bestTime), w >> 1, 64, 17);
        if (this.newRecord) {
            small.drawLocalized(g, 82, w >> 1, 78, 17);
        }
        this.drawItems(g, this.resultTextIds, this.resultChoice, 96);
    }

    private void drawMenu(Graphics g, String title, int[] textIds, int selected) {
        int w = GameScreen.screenWidth;
        drawBorderedPanel(g, -1608507360, 4, 8, w - 8, GameScreen.statusHeight - 16);
        GameScreen.fontLarge.setPalette(0);
        GameScreen.fontLarge.drawText(g, title, w >> 1, 14, 17);
        this.drawItems(g, textIds, selected, 40);
    }

    /**
     * Rows 20 pixels apart, starting at y. The selected row gets a translucent bar behind it and
     * palette 1. The font is left at palette 0 for later text.
     */
    private void drawItems(Graphics g, int[] textIds, int selected, int y) {
        int w = GameScreen.screenWidth;
        BitmapFont medium = GameScreen.fontMedium;
        for (int i = 0; i < textIds.length; ++i) {
            if (i == selected) {
                fillArgbRect(g, 1895825407, 8, y - 2, w - 16, 18);
            }
            medium.setPalette(i == selected ? 1 : 0);
            medium.drawText(g, StringTable.getString(0, textIds[i]).toUpperCase(), w >> 1, y, 17);
            y += 20;
        }
        medium.setPalette(0);
    }

    /**
     * Position of item in items, or 0 when it is absent, so an unknown choice is treated as the
     * first row.
     */
    private int indexOf(int[] items, int item) {
        for (int i = 0; i < items.length; ++i) {
            if (items[i] == item) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Stops the sound, releases the traffic models and both textures, and drops the references
     * before a collection. Because the fields are nulled and checked, a second call skips what was
     * already released.
     */
    final void dispose() {
        GameScreen.stopSound(32767);
        if (this.traffic != null) {
            this.traffic.clearModels();
        }
        if (trackTexture != null) {
            trackTexture.dispose();
        }
        if (fxTexture != null) {
            fxTexture.dispose();
        }
        trackTexture = null;
        fxTexture = null;
        this.traffic = null;
        this.road = null;
        this.course = null;
        this.trackData = null;
        this.playerCar = null;
        this.scene = null;
        System.gc();
    }

    /**
     * Routes a press to the pause menu, the result menu or, while racing, to the pause or the
     * held-key flags. Up and down wrap around: up from the first pause row gives (0 + 4 - 1) % 4 =
     * 3, item 5.
     */
    final void keyDown(int key) {
        if (this.paused) {
            int index = this.indexOf(pauseItems, this.pauseChoice);
            if (key == -1 || key == 50) {
                this.pauseChoice = pauseItems[(index + pauseItems.length - 1) % pauseItems.length];
            } else if (key == -2 || key == 56) {
                this.pauseChoice = pauseItems[(index + 1) % pauseItems.length];
            } else if (key == -5 || key == 53 || key == -6) {
                this.choosePause();
            } else if (key == -7) {
                this.pauseChoice = 0;
                this.choosePause();
            }
            return;
        }
        // On the result menu any of the select keys, including both soft-key codes, confirms the
        // highlighted row.
        if (this.finished) {
            if (key == 50 || key == -1) {
                this.resultChoice = (this.resultChoice + this.resultActions.length - 1) % this.resultActions.length;
            } else if (key == 56 || key == -2) {
                this.resultChoice = (this.resultChoice + 1) % this.resultActions.length;
            } else if (key == 53 || key == -5 || key == -6 || key == -7) {
                this.game.prepareReturn(this.resultActions[this.resultChoice]);
                this.done = true;
            }
            return;
        }
        // -6 and -7 pause instead of reaching setKey, and the held-key flags stay as they were.
        if (key == -6 || key == -7) {
            this.paused = true;
            this.pauseMenuOpen = true;
            this.pauseChoice = 0;
            GameScreen.stopSound(32767);
            return;
        }
        this.setKey(key, true);
    }

    /**
     * Not gated by pause or finish, so a key let go while a menu is up still clears its flag.
     */
    final void keyUp(int key) {
        this.setKey(key, false);
    }

    // 2 accelerate, 8 brake and reverse, 4 and 6 steer, 5 nitro, 1 (GAME_A) handbrake, 3 (GAME_B) camera
    private void setKey(int key, boolean down) {
        switch (key) {
            case 50:
                this.accelerating = down;
                break;
            case 56:
                this.braking = down;
                break;
            case 52:
                this.steerLeft = down;
                break;
            case 54:
                this.steerRight = down;
                break;
            case 53:
                this.nitroPressed = down;
                break;
            case -13:
                this.handbrake = down;
                break;
            case -14:
                this.cameraPressed = down;
                break;
            default:
                break;
        }
    }

    /**
     * Resume restarts sound 8 only once the countdown is over, since that sound starts at GO.
     * Restart hands action 0 to the game and ends this screen. Items 4 and 5 only set
     * exitRequested, leaving pauseChoice to tell them apart.
     */
    private void choosePause() {
        if (this.pauseChoice == 0) {
            this.paused = false;
            this.pauseMenuOpen = false;
            if (this.countdown <= 0) {
                GameScreen.playSound(8, -1);
            }
        } else if (this.pauseChoice == 1) {
            this.game.prepareReturn(0);
            this.done = true;
        } else {
            this.exitRequested = true;
        }
    }

    // a translucent rectangle
    static final void fillArgbRect(Graphics g, int argb, int x, int y, int w, int h) {
        // Empty or negative sizes draw nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The buffer only grows; a w by h image reads just its first w*h entries.
        if (rgbBuffer.length < w * h) {
            rgbBuffer = new int[w * h];
        }
        for (int i = w * h - 1; i >= 0; --i) {
            rgbBuffer[i] = argb;
        }
        // through an image: MicroEmulator's drawRGB does not blend
        g.drawImage(Image.createRGBImage(rgbBuffer, w, h, true), x, y, 20);
    }

    /**
     * The outline is w-1 by h-1, so it stays inside the filled w by h area.
     */
    static final void drawBorderedPanel(Graphics g, int argb, int x, int y, int w, int h) {
        fillArgbRect(g, argb, x, y, w, h);
        g.setColor(12045259);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // the question in a panel, the answers of the left and right soft keys below
    static final void drawQuestion(Graphics g, String question, String a, String b) {
        // An 80-pixel panel centred on the screen holds the question. A 17-pixel black bar at the
        // bottom holds a, left-aligned, and b, right-aligned.
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        drawBorderedPanel(g, -1608507360, 2, h / 2 - 40, w - 4, 80);
        GameScreen.fontLarge.setPalette(0);
        GameScreen.fontLarge.drawTextLines(g, question, w >> 1, h / 2, 3);
        g.setColor(0);
        g.fillRect(0, h - 17, w, 17);
        g.setColor(12045259);
        g.drawLine(0, h - 17, w, h - 17);
        GameScreen.fontMedium.setPalette(0);
        GameScreen.fontMedium.drawText(g, a, 2, h - 15, 20);
        GameScreen.fontMedium.drawText(g, b, w - 2, h - 15, 24);
    }

    /**
     * Draws exactly as drawQuestion.
     */
    static final void drawChoice(Graphics g, String question, String a, String b) {
        drawQuestion(g, question, a, b);
    }
}
