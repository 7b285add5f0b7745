import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the race itself
final class RaceScreen {
    static int carIndex;
    static int raceTime;
    static int progress;
    static int progressLimit;
    static String statusText = "";
    static String debugText = "";
    static Texture trackTexture;
    static Texture fxTexture;
    int trackNumber;
    int raceMode;
    boolean paused;
    boolean pauseMenuOpen;
    int pauseChoice;
    boolean done;
    boolean exitRequested;
    private GameScreen game;

    RaceScreen(GameScreen game, int trackNumber, int carIndex, int raceMode, int laps) {
        this.game = game;
        this.trackNumber = trackNumber;
        this.raceMode = raceMode;
        RaceScreen.carIndex = carIndex;
    }

    final void update() {
    }

    final void render(Graphics g, Image buffer) {
    }

    final void dispose() {
    }

    final void keyDown(int key) {
    }

    final void keyUp(int key) {
    }

    static final void fillArgbRect(Graphics g, int argb, int x, int y, int w, int h) {
    }

    static final void drawBorderedPanel(Graphics g, int argb, int x, int y, int w, int h) {
    }

    static final void drawQuestion(Graphics g, String question, String a, String b) {
    }

    static final void drawChoice(Graphics g, String question, String a, String b) {
    }
}
