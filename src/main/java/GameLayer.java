import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The club: a floor of tiles from a small map (club.map: '#' wall, '.' floor, '*' dance floor),
// scrolled so the focus (the player) stays in view, with the actors on it.
public class GameLayer {

    // The visible window on the screen; its height shrinks while the text box is up
    public static class View {
        public int x = 0;
        public int y = 0;
        public int width = PowerBabe.screenWidth;
        public int height = PowerBabe.screenHeight;
    }

    public View view = new View();
    public Sprite tiles;
    public int focusX;
    public int focusY;

    private String[] map;
    private int tileSize = 16;
    private int mapWidth;
    private int mapHeight;
    private int scrollX;
    private int scrollY;
    private int danceFrame = 2;

    public void load() {
        Vector rows = Strings.readLines("/res/club.map");
        map = new String[rows.size()];
        rows.copyInto(map);
        initSize();
    }

    // The tiles are loaded: the club's size follows from their size
    public void initTiles() {
        tileSize = tiles.width;
        initSize();
    }

    private void initSize() {
        mapWidth = map[0].length() * tileSize;
        mapHeight = map.length * tileSize;
    }

    private char tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return '#';
        }
        return map[y / tileSize].charAt(x / tileSize);
    }

    // Whether one can walk at the world point
    public boolean isFloor(int x, int y) {
        return tileAt(x, y) != '#';
    }

    public void update(int frame) {
        if (frame % 4 == 0) {
            danceFrame = 5 - danceFrame;
        }
        updatePaused();
    }

    // Moves the view halfway to the focus, kept inside the club
    public void updatePaused() {
        scrollX += (Math.max(0, Math.min(focusX - view.width / 2, mapWidth - view.width)) - scrollX) / 2;
        scrollY += (Math.max(0, Math.min(focusY - view.height / 2, mapHeight - view.height)) - scrollY) / 2;
    }

    public void paint(Graphics g) {
        g.setClip(view.x, view.y, view.width, view.height);
        g.setColor(0);
        g.fillRect(view.x, view.y, view.width, view.height);
        for (int row = scrollY / tileSize; row < map.length && row * tileSize < scrollY + view.height; row++) {
            for (int col = scrollX / tileSize; col < map[row].length()
                    && col * tileSize < scrollX + view.width; col++) {
                char tile = map[row].charAt(col);
                tiles.setFrame(tile == '#' ? 0 : tile == '*' ? danceFrame : 1);
                tiles.setPosition(view.x + col * tileSize - scrollX, view.y + row * tileSize - scrollY);
                tiles.paint(g);
            }
        }
        // The actors come sorted front first: paint from the back
        Vector actors = PowerBabe.world.actors;
        for (int i = actors.size() - 1; i >= 0; i--) {
            Character actor = (Character) actors.elementAt(i);
            actor.screenX = view.x + actor.posX - scrollX;
            actor.screenY = view.y + actor.posY - scrollY;
            actor.paintAt(g, actor.screenX, actor.screenY);
        }
        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    }
}
