/*
 * init loads the logos and runs PowerBabe.initGame with PowerBabe.loading set, so any paint in
 * that span adds the wait text under the logo. show then blocks until the screen has started and
 * shows two logos in turn. Between the two, paint draws whichever logo the logo field holds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The start-up scene: loads the game, then shows the splash logos before the main menu.
public class GameScene {

    public static final long logoTime = 1500L;

    private Image logo;

    public void init() {
        PowerBabe.loadLogos();
        logo = PowerBabe.logoImage2;
        // loading is true only while initGame runs, which is the one span when paint draws the
        // wait line.
        PowerBabe.loading = true;
        PowerBabe.initGame();
        PowerBabe.loading = false;
    }

    public void show() {
        // Polls every 50 ms until PowerBabe.started is set, which MenuScreen.start does, so the
        // logos are not shown before the screen is up.
        while (!PowerBabe.started) {
            sleep(50L);
        }
        showLogo(PowerBabe.logoImage2);
        showLogo(PowerBabe.logoImage3);
    }

    private void showLogo(Image image) {
        logo = image;
        PowerBabe.mainScreen.repaint();
        // Two logos at logoTime each hold show for 3000 ms in all.
        sleep(logoTime);
    }

    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        if (logo != null) {
            g.drawImage(logo, PowerBabe.screenWidth / 2, PowerBabe.screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        if (PowerBabe.loading) {
            g.setColor(10127976);
            g.setFont(PowerBabe.getPlainSmallFont());
            g.drawString(Strings.get("PleaseWait"), PowerBabe.screenWidth / 2, PowerBabe.screenHeight - 4,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
