/*
 * Runs the MIDlet lifecycle around one game screen. The constructor publishes the instance in a
 * static field and builds the screen, startApp shows that screen, and pauseApp clears the display
 * before notifying the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Asphalt3D extends MIDlet {
   
    private static GameScreen game;
    public static Asphalt3D instance;

    public Asphalt3D() {
        instance=this;
        game=new GameScreen();
    }

    protected final void pauseApp() {
        Display.getDisplay(this).setCurrent(null);
        game.hideNotify();

    }

    protected final void startApp() {
        if(game!=null){
            Display.getDisplay(this).setCurrent(game);
            game.waitBriefly();            
        }
    }

    protected final void destroyApp(boolean unconditional) {
          this.notifyDestroyed();
    }
}
