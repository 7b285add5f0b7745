import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator (headless), loaded by the MIDlet's own class loader, so that
 * the game's classes read their resources from the MIDlet's class path as they do on the phone. The
 * MIDlet (Asphalt3D) is started once per test JVM, with the JAD's properties.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    /**
     * Loaded by the test JVM's class loader, not the MIDlet's, so JUnit's annotations and Assert
     * stay the runner's own classes. InEmulator is listed too, so key() reaches the emulator's
     * MIDletBridge.
     */
    private static final String[] SHARED = {"InEmulator", "org.junit.Test", "org.junit.Test$None",
            "org.junit.runner.RunWith", "org.junit.Before", "org.junit.After", "org.junit.BeforeClass",
            "org.junit.AfterClass", "org.junit.Assert", "org.junit.ComparisonFailure", "org.junit.FixMethodOrder",
            "org.junit.runners.MethodSorters"};
    private static ClassLoader midletLoader;

    public InEmulator(Class<?> test) throws Exception {
        // The test class is loaded and initialised by the MIDlet's loader, so its references to
        // game classes resolve there.
        super(Class.forName(test.getName(), true, loader()));
    }

    /** Presses or releases a key as the phone's keypad does (GameCanvas key states included). */
    public static void key(int keyCode, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        }
    }

    /**
     * Synchronized so that runners built on several threads start the emulator only once.
     */
    static synchronized ClassLoader loader() throws Exception {
        if (midletLoader == null) {
            Headless.main(new String[] {"--appclasspath",
                    "target/classes" + File.pathSeparator + "target/test-classes",
                    "--propertiesjad", "target/Asphalt3D.jad", "Asphalt3D"});
            // Waits at most 200 × 50 ms = 10 s for the MIDlet to start.
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
            // the test framework stays with the test JVM's class loader
            for (int i = 0; i < SHARED.length; i++) {
                loader.disableClassPreporcessing(SHARED[i]);
            }
            midletLoader = loader;
        }
        return midletLoader;
    }
}
