import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sequence of frames of one size, drawn at (x, y) with one of MIDP's
// game.Sprite.TRANS_* transforms (0 none, 2 mirror, 4 and 7 the arrows turned up/down).
public class Sprite {

    public Image[] frames;
    public int frameCount;
    public int currentFrame = 0;
    public int width;
    public int height;
    public int x;
    public int y;
    public int transform = 0;

    public Sprite(Image[] frames) {
        this.frames = frames;
        frameCount = frames.length;
        width = frames[0].getWidth();
        height = frames[0].getHeight();
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFrame(int frame) {
        currentFrame = frame;
    }

    public void paint(Graphics g) {
        Image image = frames[currentFrame];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
