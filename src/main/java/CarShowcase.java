/*
 * Holds the static data tables for the playable and traffic cars and shows the selected car
 * turning in a 3D view. The static initializer scales carParams once, at class load, by
 * GameScreen.initialScale. The constructor builds a Car for each of the first five names and sets
 * up a PrimitiveBuffer whose layout has a perspective centred on the screen. cycleSelection and
 * rotateView change which car render draws and at what angle, and render restores the layout
 * transform it modifies.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;

import javax.microedition.lcdui.Graphics;

final class CarShowcase {
    /**
     * Passed to each Car as its bounds row.
     */
    public static final int[][] carBounds = new int[][]{{26, 42, 8, 7}, {100, 24, 6, 6}, {146, 18, 6, 8}, {38, 35, 4, 6}, {146, 0, 6, 8}, {54, 12, 0, 0}, {24, 14, 0, 0}, {102, 8, 0, 0}, {49, 27, 0, 0}};
    // the cars' indices in carNames
    public static int carRgt = 0;
    public static int carExige = 1;
    public static int carSaleen = 2;
    public static int carSkyline = 3;
    public static int carFordGt = 4;
    public static final int[][] carStats = new int[][]{{12, 650, 357, 310, 1100},
	    	{4, 192, 237, 520, 875},
	    	{8, 558, 330, 390, 1250},
	    	{6, 280, 269, 540, 1666},
	    	{8, 500, 320, 390, 1545}};
    // string ids of the country names
    public static final int[] countryNames = new int[]{68, 69, 70, 71};
    // per car: its country, and the frame of /Res/flag_car.png
    public static final int[] carCountry = new int[]{0, 1, 2, 3, 2};
    public static final int[] carTiers = new int[]{0, 2, 3, 1, 3};
    public static final int[] carTextures = new int[]{139, 140, 141, 136};
    public static final String[] carNames = new String[]{"rgt", "exige", "saleen", "skyline", "fordgt", "classic", "van", "police", "truck"};
    public static final int[][] carParams =
	    	new int[][] {
	    	{39, 8, 71, -28, 23, 112, -33, 28, -91, 0, 0, 0, 115, 100, 50},
	    	{38, 10, 62, -25, 35, 107, -29, 38, -100, 0, 0, 0, 107, 107, 50},
	    	{36, 13, 58, -27, 24, 90, -35, 33, -103, 0, 0, 0, 112, 110, 50},
	    	{36, 13, 68, -31, 30, 102, -32, 40, -108, 0, 0, 0, 110, 112, 50},
	    	{42, 18, 62, -30, 31, 105, -33, 38, -114, 0, 0, 0, 110, 112, 50},
	    	{0, 0, 0, -25, 30, 95, -36, 32, -92, 0, 0, 0, 135, 120, 55},
	    	{0, 0, 0, -28, 23, 112, -36, 32, -92, 0, 0, 0, 135, 148, 65},
	    	{0, 0, 0, -28, 23, 112, -36, 32, -92, 0, 0, 0, 130, 115, 50},
	    	{0, 0, 0, -28, 23, 112, -36, 32, -92, 0, 0, 0, 480, 470, 110}};
    public PrimitiveBuffer renderer;
    private Car[] cars;
    public int selected;
    private int carCount;
    private int angle;
    private boolean needsInit;
    private boolean[] unlocked;
    AffineTrans modelMatrix;
    AffineTrans tiltMatrix;
    AffineTrans savedMatrix;

    static {
        // scale all parameters, then shrink the first one further
        for(int car = 0; car < carParams.length; ++car) {
            for(int param = 0; param < carParams[car].length; ++param) {
                // Integer scaling truncates, and then the first value is cut to 80%: 39 at scale
                // 100 stays 39 and then becomes 31.
                carParams[car][param] = carParams[car][param] * GameScreen.initialScale / 100;
            }

            carParams[car][0] = carParams[car][0] * 80 / 100;
        }
    }

    /**
     * Exact name match against carNames; returns -1 when the name is not found.
     */
    public static final int indexOfCar(String name) {
        int index = -1;

        for(int i = 0; i < carNames.length; ++i) {
            if (name.compareTo(carNames[i]) == 0) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Returns the scaled row itself, or null for an unknown name.
     */
    public static final int[] getCarParams(String name) {
        int index;
        return (index = indexOfCar(name)) < 0? null : carParams[index];
    }

    public CarShowcase(boolean[] unlocked) {
        String[] labels = new String[]{"Front Wheels", "Front Lights", "Break Lights", "Collision Size"};
        int[] maxima = new int[]{255, 255, 255, 255};
        int[] offsets = new int[]{0, 0, 0, 0};
        int[] adjustments = new int[]{0, 0, 0, 0};
        int[] corners = new int[]{50, 0, 120, -50, 0, 120, -50, 0, -120, 50, 0, -120};
        this.modelMatrix = new AffineTrans();
        this.tiltMatrix = new AffineTrans();
        this.savedMatrix = new AffineTrans();
        this.unlocked = unlocked;
        this.carCount = 5;
        this.renderer = new PrimitiveBuffer();
        this.renderer.layout.setPerspective(8, 30000, 682);
        this.renderer.layout.setCenter(GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1);
        this.selectFirstUnlocked();
        this.angle = 90;
        this.needsInit = true;
        this.cars = new Car[this.carCount];

        for(int i = 0; i < this.carCount; ++i) {
            // Car i uses the name, scaled parameters and bounds of row i.
            this.cars[i] = new Car(carNames[i], "no driver", carParams[i], i < 5, carBounds[i]);
        }
    }
    //find first owned car
    public final void selectFirstUnlocked() {
        // If no car is unlocked, selected keeps its previous value, which is 0 for a new instance.
        for(int i = 0; i < this.carCount; ++i) {
            if (this.unlocked[i]) {
                this.selected = i;
                break;
            }
        }
    }

    public final void setUnlocked(boolean[] unlocked) {
        this.unlocked = unlocked;
    }

    public final boolean isUnlocked(int index) {
        return index >= 0 && index < this.carCount ? this.unlocked[index] : false;
    }

    public final void cycleSelection(boolean forward) {
        int step = forward ? 1 : -1;
        int current = this.selected;
        // Adding carCount before % keeps the result non-negative, so going back from 0 with 5 cars
        // gives 4.
        int next = (current + step + this.carCount) % this.carCount;
        if (next != this.selected) {
            this.angle = 1024;
            this.selected = next;
        }
    }

    public final String getSelectedName() {
        return StringTable.getString(0, 16 + this.selected);
    }

    public final int getCarCount() {
        return this.carCount;
    }

    public final void rotateView(boolean forward) {
        if (forward) {
            // Angles use 4096 units per turn, so 60 is about 5.3 degrees.
            this.angle = (this.angle + 60) % 4096;
        } else {
            this.angle = (this.angle - 60) % 4096;
        }

    }

    public final void render(Graphics g) {
        try {
            // The layout transform is saved because it is replaced below and must be put back
            // after drawing.
            this.savedMatrix.set(this.renderer.layout.getAffineTrans());
            this.tiltMatrix.setIdentity();
            this.tiltMatrix.rotationX(2035);
            this.modelMatrix.setIdentity(); // Y rotation
            
            // While needsInit is set, every render first turns the car back by 60 units, so it
            // spins without input.
            if (this.needsInit) {
                rotateView(false);
            }

            this.modelMatrix.rotationY(this.angle);
            // The model is rotated about Y by angle and then tilted about X, and its translation
            // is set from the screen offsets.
            this.modelMatrix.mul(this.tiltMatrix);
            this.modelMatrix.m03 = 0;
            this.modelMatrix.m13 = 20 + GameScreen.yShift;
            this.modelMatrix.m23 = -50 + 300 * GameScreen.initialScale / 100 + GameScreen.yOffset;

            this.tiltMatrix.setIdentity();
            this.tiltMatrix.rotationX(165);  // camera tilt
            // The camera tilt is composed with the saved layout transform and moved slightly
            // before use.
            this.tiltMatrix.mul(this.renderer.layout.getAffineTrans());
            this.renderer.layout.setAffineTrans(this.tiltMatrix);
            this.renderer.layout.getAffineTrans().m13 += 300 / 10;
            this.renderer.layout.getAffineTrans().m23 += 20 / 2;

            // Drawing happens between bind and release on the Graphics.
            this.renderer.renderer.bind(g);

            this.cars[this.selected].render(this.renderer, this.modelMatrix, 0, 0);

            this.renderer.renderer.flush(); //render it all
            this.renderer.renderer.release(g);
            this.renderer.layout.setAffineTrans(this.savedMatrix); //back to saved transform
        } catch (Exception e) {}

    }

    public final void release() {
        // Drops the Car references so their data can be collected; render must not be called
        // afterwards.
        for(int i = 0; i < this.carCount; ++i) {
            this.cars[i] = null;
        }

        System.gc();
    }
}
