/*
 * The MIDlet entry point loads text resources and restores persistent settings, or seeds them with
 * a ten-entry high score table on first run. It then starts a worker thread and shows the menu
 * screen. Other classes read shared state from static fields: sound flags, screen size, key-code
 * tables, the current scene, the game canvas and the stage loader. The worker thread builds and
 * initialises a GameScene and shows it once, then loops forever calling world.run(). Since world
 * is only created in initGame, initGame must run before that loop reaches it.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PowerBabe extends MIDlet implements Runnable
{
   
    public static int playerId = -1;
    /**
     * Index 0 mirrors the "sound" setting, 1 "vibra" and 2 "popup"; each is true only when the
     * stored int is 1.
     */
    public static boolean[] soundFlags = new boolean[3];
    public static PowerBabe instance;
    public static int screenWidth = 132;
    public static int screenHeight = 176;
    public static Random random = new Random();
    public static GameScene scene;
    public static GameCanvas world;
    public Thread thread;
    
    public static Image logoImage;
    public static Image logoImage2;
    public static Image logoImage3;
    public static boolean loading;
    public static boolean started;
    
    public static MenuScreen mainScreen;
    
    public static StageLoader stage;
    
    /**
     * Each table lists every raw key code accepted for one action and is tested through contains,
     * so a code may appear in several tables.
     */
    public static int[] keyLeft = new int[]{52, -3, -61};
    public static int[] keyRight = new int[]{54, -62};
    public static int[] keyUp = new int[]{50, -1, -59};
    public static int[] keyDown = new int[]{56, -2, -60};
    public static int[] keyFire = new int[]{53, 8, -5, -26};
    public static int[] keySoftLeft = new int[]{21, -20, -1};
    public static int[] keySoftRight = new int[]{22, -21, -4};    
    
    /**
     * scale() treats any other scaleMode value like SCALE_NONE and returns its input unchanged.
     */
    public static int SCALE_QUARTER = 1, SCALE_HALF = 2, SCALE_NONE = 0;
    public static int scaleMode = SCALE_QUARTER;
    
    public static Font getBoldMediumFont()
    {
       return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
    public static Font getPlainMediumFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
    public static Font getPlainSmallFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    public static Font getBoldSmallFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    
    /**
     * Linear scan that returns false for an empty array; a null array throws NullPointerException.
     */
    public static boolean contains(int val, int[] arr)
    {
        for(int i=0;i<arr.length;i++)
            if(arr[i]==val)
                return true;
        return false;
    }
    
    public void destroyApp(boolean unconditional)
    {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }
    
    public void pauseApp()
    {
        this.notifyPaused();
    }
    
    /**
     * The running total is kept as a decimal string, so it is parsed, summed, written back and
     * persisted under the same key. A stored value that is not a valid long makes parseLong throw
     * NumberFormatException, and a negative argument lowers the total.
     */
    public static void addScore(long score)
    {
        long oldscore = Long.parseLong(SaveStore.getString("score"));
        long newscore = oldscore+score;
        SaveStore.put("score", ""+newscore);
        SaveStore.persist("score");
    }
    
    public PowerBabe()
    {
        instance = this;
        Strings.load("/res/language.txt");
        Strings.load("/res/rose.txt");
        Strings.load("/res/anna.txt");
        Strings.load("/res/milla.txt");
        Strings.load("/res/kitty.txt");
        Strings.load("/res/joe.txt");
        Strings.load("/res/robert.txt");
        Strings.load("/res/peter.txt");
        Strings.load("/res/tbear.txt");
        // On first run, defaults are written and saved at once, and high-score rows 0 to 9 get
        // scores 10000 down to 1000 in steps of 1000.
        if(!SaveStore.hasData())
        {
            soundFlags[0] = true;
            soundFlags[1] = true;
            soundFlags[2] = true;
            SaveStore.put("sound", 1);
            SaveStore.put("vibra", 1);
            SaveStore.put("popup", 1);
            SaveStore.put("id", -1);
            SaveStore.put("lockpoint", 1);
            SaveStore.put("score", "0");
            SaveStore.put("name", "PLAYER");
            SaveStore.put("lastupdate", " ");
            SaveStore.put("lastrank", 0);
            for(int i=0;i<10;i++)
            {
                SaveStore.put("hs-name"+i, "Girl");
                SaveStore.put("hs-score"+i, ""+(10000-i*1000));
            }
            SaveStore.save();
        }
        else
        {
            if(SaveStore.getInt("sound")==1) soundFlags[0] = true;
            else soundFlags[0] = false;
            if(SaveStore.getInt("vibra")==1) soundFlags[1] = true;
            else soundFlags[1] = false;
            if(SaveStore.getInt("popup")==1) soundFlags[2] = true;
            else soundFlags[2] = false;
            // On first run this is skipped, and playerId keeps its initial -1, which matches the
            // seeded "id".
            playerId = SaveStore.getInt("id");
        }
        
        mainScreen = new MenuScreen();
        
        // The thread starts before startApp shows the menu, so building the scene runs alongside
        // the menu.
        thread = new Thread(this);
        thread.start();
    }

    public void startApp()
    {
        Display.getDisplay(this).setCurrent(PowerBabe.mainScreen);
        mainScreen.start();
    }
    
    public void run()
    {
        System.gc();
        System.out.println("mem used 0.1: "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        scene = new GameScene();
        System.gc();
        System.out.println("mem used 0.2: "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        if(scene!=null)
            scene.init();
        System.gc();
        System.out.println("mem used 0.3: "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        while(true)
        {
            // Nulling scene after the first show means it is shown only once and can then be
            // collected; later passes only run the world.
            if(scene!=null)
            {
                scene.show();
                scene = null;
            }
            System.gc();
            System.out.println("mem used 0.4: "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
            // This call needs initGame to have created world already; each return from world.run()
            // triggers a collection and another run.
            world.run();
            System.gc();
        }
        
    }
    
    public static void initGame()
    {
        stage = new StageLoader();
        stage.load();
        
        ScreenHelper.init(0);
        System.gc();
        System.out.println("mem used 0 loaded: "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        // The canvas, faces and scene layer are built only once, while each call still reloads the
        // stage and re-inits ScreenHelper.
        if(world==null)
        {
            world = new GameCanvas();
            System.gc();
            System.out.println("before faces: "+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
            ScreenHelper.loadFaces();
            world.sceneLayer.load();
        }
    }
    
    public static void loadLogos()
    {
        // If one image fails, the ones after it are skipped and keep their earlier values.
        try
        {
            logoImage = Image.createImage("/res/logo.png");
            logoImage2 = Image.createImage("/res/logo2.png");
            logoImage3 = Image.createImage("/res/logo3.png");
        }
        catch(Exception err)
        {
        }
        
    }
    
    // scales a value by 3/4 or 1/2 (8-bit fixed point) depending on scaleMode
    public static int scale(int val)
    {
        // The shift adds eight fraction bits so truncation happens only once at the end. For
        // example, with SCALE_QUARTER, 100 becomes 25600 - 6400 = 19200, which gives 75; with
        // SCALE_HALF, 100 becomes 12800, which gives 50. Inputs above about 2^23 overflow the
        // shift.
        val <<= 8;
        if(scaleMode==SCALE_QUARTER)
            val = val-(val>>2);
        else if(scaleMode==SCALE_HALF)
            val = val >> 1;
        return val >> 8;
    }
}
