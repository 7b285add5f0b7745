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
    private static int[] rgbBuffer = new int[0];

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

    // a translucent rectangle
    static final void fillArgbRect(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (rgbBuffer.length < w * h) {
            rgbBuffer = new int[w * h];
        }
        for (int i = w * h - 1; i >= 0; --i) {
            rgbBuffer[i] = argb;
        }
        // through an image: MicroEmulator's drawRGB does not blend
        g.drawImage(Image.createRGBImage(rgbBuffer, w, h, true), x, y, 20);
    }

    static final void drawBorderedPanel(Graphics g, int argb, int x, int y, int w, int h) {
        fillArgbRect(g, argb, x, y, w, h);
        g.setColor(12045259);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // the question in a panel, the answers of the left and right soft keys below
    static final void drawQuestion(Graphics g, String question, String a, String b) {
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

    static final void drawChoice(Graphics g, String question, String a, String b) {
        drawQuestion(g, question, a, b);
    }
}
