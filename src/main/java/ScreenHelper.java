import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

// Loads the game's pictures from /res/ and swaps the palettes of the babes' outfits.
// File formats (integers big-endian):
//   .psp  int length, PNG bytes; an outfit .psp (<babe>Top.psp, <babe>Pants.psp) goes on with
//         a byte count and that many palettes of 48 bytes (16 entries R,G,B), PLTE's layout.
//   .kspr a byte frame count, then each frame as a .psp picture.
// Tops are drawn in palette entry 9 and pants in entry 11 of indexed PNGs, so a palette swap
// (PLTE rewritten with its CRC) recolours them.
public class ScreenHelper {

    public static int loadIndex = 0;
    /**
     * Indexed by babe type 0..3, then colour variant, then 48 palette bytes.
     */
    public static int[][][] topPalettes = new int[4][][];
    public static int[][][] pantsPalettes = new int[4][][];
    // The types in the order their portraits load
    public static int[] characterOrder = { 3, 1, 0, 2, 7, 5, 6, 4 };

    // The PNG of the last picture read with keepPng
    private static byte[] lastPng;
    private static int topColor = 0;
    private static int pantsColor = 0;
    private static int[] crcTable;

    /**
     * Sets the slot loadOutfitImages fills. applyColors reads the slot of the babe's type, so the
     * two must match.
     */
    public static void init(int index) {
        loadIndex = index;
    }

    public static DataInputStream openResource(String name) {
        return new DataInputStream(ScreenHelper.class.getResourceAsStream("/res/" + name));
    }

    public static Image readImage(DataInputStream stream, boolean keepPng) throws Exception {
        byte[] png = new byte[stream.readInt()];
        stream.readFully(png);
        if (keepPng) {
            // The raw PNG is kept only when asked, so recolor can patch its bytes.
            lastPng = png;
        }
        return Image.createImage(png, 0, png.length);
    }

    public static Sprite loadSprite(String name) {
        return loadSprite(name, null);
    }

    // A sprite whose frames are drawn with the given palette (null: their own)
    private static Sprite loadSprite(String name, int[] palette) {
        try {
            DataInputStream stream = openResource(name);
            Image[] frames = new Image[stream.readUnsignedByte()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = readImage(stream, palette != null);
                if (palette != null) {
                    frames[i] = recolor(lastPng, palette);
                }
            }
            stream.close();
            return new Sprite(frames);
        } catch (Exception e) {
            System.out.println("cannot load " + name);
            e.printStackTrace();
            return null;
        }
    }

    // The five colour variants of a babe's top (0) or pants (1); their palettes go to
    // topPalettes / pantsPalettes [loadIndex]
    public static Image[] loadOutfitImages(String name, int part) {
        try {
            DataInputStream stream = openResource(name + (part == 0 ? "Top.psp" : "Pants.psp"));
            readImage(stream, true);
            // Each palette is 48 bytes: 16 entries of R, G, B.
            int[][] palettes = new int[stream.readUnsignedByte()][48];
            Image[] images = new Image[palettes.length];
            for (int i = 0; i < palettes.length; i++) {
                for (int j = 0; j < 48; j++) {
                    palettes[i][j] = stream.readUnsignedByte();
                }
                images[i] = recolor(lastPng, palettes[i]);
            }
            stream.close();
            if (part == 0) {
                topPalettes[loadIndex] = palettes;
            } else {
                pantsPalettes[loadIndex] = palettes;
            }
            return images;
        } catch (Exception e) {
            System.out.println("cannot load outfit " + name);
            e.printStackTrace();
            return null;
        }
    }

    // A copy of the PNG with its PLTE chunk replaced by the palette
    private static Image recolor(byte[] png, int[] palette) {
        // recolor works on a copy, so lastPng stays unchanged for the next colour variant.
        byte[] copy = new byte[png.length];
        System.arraycopy(png, 0, copy, 0, png.length);
        // Chunks start after the 8-byte PNG signature.
        int pos = 8;
        while (pos < copy.length) {
            int length = readInt(copy, pos);
            if (copy[pos + 4] == 'P' && copy[pos + 5] == 'L' && copy[pos + 6] == 'T' && copy[pos + 7] == 'E') {
                // Only the first 48 bytes are replaced. A longer PLTE keeps its later entries.
                for (int i = 0; i < length && i < palette.length; i++) {
                    copy[pos + 8 + i] = (byte) palette[i];
                }
                // The CRC covers the chunk type and data, length + 4 bytes, and is written
                // big-endian right after the data.
                int crc = crc(copy, pos + 4, length + 4);
                copy[pos + 8 + length] = (byte) (crc >> 24);
                copy[pos + 9 + length] = (byte) (crc >> 16);
                copy[pos + 10 + length] = (byte) (crc >> 8);
                copy[pos + 11 + length] = (byte) crc;
                // Only the first PLTE changes. A PNG without one comes back as an unchanged copy.
                break;
            }
            // A chunk is its length plus 12 bytes: length, type and CRC. A 48-byte PLTE spans 60.
            pos += length + 12;
        }
        return Image.createImage(copy, 0, copy.length);
    }

    private static int readInt(byte[] data, int pos) {
        return ((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8)
                | (data[pos + 3] & 255);
    }

    // PNG's CRC-32 of data[offset .. offset + length)
    private static int crc(byte[] data, int offset, int length) {
        // The table is built once, on first use.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++) {
            // Only the low 8 bits of c ^ data[i] index the table, so the sign of the byte does not
            // matter.
            c = crcTable[(c ^ data[i]) & 255] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }

    // The portrait sprites of all eight types
    public static void loadFaces() {
        for (int i = 0; i < characterOrder.length; i++) {
            loadFace(characterOrder[i]);
        }
    }

    private static void loadFace(int type) {
        String name = Character.typeNames[type];
        PowerBabe.world.bodySprites[type] = loadSprite(name + "Face.kspr");
        PowerBabe.world.topSprites[type] = loadSprite(name + "Top.kspr");
        PowerBabe.world.pantsSprites[type] = loadSprite(name + "Pants.kspr");
    }

    // Back in the menu: the portraits that setupGame freed
    public static void finishLoading() {
        // Only the portraits that were freed get loaded again.
        for (int type = 0; type < PowerBabe.world.bodySprites.length; type++) {
            if (PowerBabe.world.bodySprites[type] == null) {
                loadFace(type);
            }
        }
    }

    // Rebuilds the babe's portrait top and pants with the chosen colours; her figure in the
    // game gets them too (loadCharacter)
    public static void applyColors(int babe, int top, int pants) {
        topColor = top;
        pantsColor = pants;
        String name = Character.typeNames[babe];
        PowerBabe.world.topSprites[babe] = loadSprite(name + "Top.kspr", topPalettes[babe][top]);
        PowerBabe.world.pantsSprites[babe] = loadSprite(name + "Pants.kspr", pantsPalettes[babe][pants]);
    }

    // A character's figure in the club; each one moves the loading bar on
    public static void loadCharacter(Character character, String name) {
        int[] top = null;
        int[] pants = null;
        // Only the player's figure takes the colours last chosen in applyColors. The others keep
        // their own palettes.
        if (character.player) {
            top = topPalettes[character.type][topColor];
            pants = pantsPalettes[character.type][pantsColor];
        }
        character.parts = new Sprite[] { loadSprite(name + "Body.kspr"), loadSprite(name + "GameTop.kspr", top),
                loadSprite(name + "GamePants.kspr", pants) };
        character.faceSprite = loadSprite(name + "Head.kspr");
        character.hairSprite = loadSprite(name + "Hair.kspr");
        character.handSprite = loadSprite(name + "Hand.kspr");
        // The repaint is serviced at once, so the loading bar moves during a long load.
        PowerBabe.world.loadFlag++;
        PowerBabe.mainScreen.repaint();
        PowerBabe.mainScreen.serviceRepaints();
    }

    // Before the game: the club's level data (one club in this version, read from club.map)
    public static void prepareLevel(int level) {
        PowerBabe.world.sceneLayer.load();
    }

    public static void vibrate(int ms) {
        // Vibration only while soundFlags[1] is on.
        if (PowerBabe.soundFlags[1]) {
            Display.getDisplay(PowerBabe.instance).vibrate(ms);
        }
    }
}
