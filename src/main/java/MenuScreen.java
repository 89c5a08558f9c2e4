import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The MIDlet's one screen: shows the start-up scene, then the game, and hands the keys to the game.
public class MenuScreen extends Canvas {

    public void start() {
        setFullScreenMode(true);
        PowerBabe.started = true;
    }

    protected void paint(Graphics g) {
        GameScene scene = PowerBabe.scene;
        if (scene != null) {
            scene.paint(g);
        } else if (PowerBabe.world != null) {
            PowerBabe.world.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        if (PowerBabe.scene == null && PowerBabe.world != null) {
            PowerBabe.world.handleKeyPress(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (PowerBabe.world != null) {
            PowerBabe.world.releaseKey(keyCode);
        }
    }

    // Held keys repeat: the name strip keeps scrolling
    protected void keyRepeated(int keyCode) {
        if (PowerBabe.scene == null && PowerBabe.world != null) {
            PowerBabe.world.handleNavigation(keyCode);
        }
    }
}
