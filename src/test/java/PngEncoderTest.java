/*
 * Checks the image service against shipped data and against small hand-built inputs: the shirt
 * colours of the kit images, the PNG bytes built from a packed template, overlay drawing with
 * flips, sprite-sheet frames with flips, tile lookups and colour-table reading. A match is started
 * once for the class, since some tests read images that exist only after match setup. Tests that
 * swap static fields (Game.backBuffer, Game.screen, Game.overlayImage, frameImages, colorTable,
 * flipSprite) restore them in finally blocks, because these fields are shared with the other test
 * classes running in the same JVM.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sprite and kit service on the shipped data: kits, the PNG builder, flips, tile lookups. */
public class PngEncoderTest {
    @BeforeClass
    public static void match() throws Exception {
        MatchHarness.newMatch();
    }

    /**
     * Returns ARGB pixels in row-major order, so pixel (x,y) sits at y*width+x.
     */
    static int[] px(Image im) {
        int w = im.getWidth(), h = im.getHeight();
        int[] p = new int[w * h];
        im.getRGB(p, 0, w, 0, 0, w, h);
        return p;
    }

    /**
     * Fills the image with 0x123456, so untouched pixels read 0xFF123456 and can be told apart
     * from drawn ones.
     */
    static Image canvas(int w, int h) {
        Image im = Image.createImage(w, h);
        Graphics g = im.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, w, h);
        return im;
    }

    // Side A wears red (0xD22 -> D0 20 20), side B blue (0x23D), in both kit sizes
    @Test
    public void kitImagesTakeEachSidesShirtColour() {
        Image[][] sets = {PngEncoder.kitImages, Game.kitImages};
        for (Image[] kits : sets) {
            // The same pixel index is compared in both kit sets, one at each kit size.
            assertEquals(0xFFD02020, px(kits[0])[8 * 10 + 5]);
            assertEquals(0xFF2030D0, px(kits[1])[8 * 10 + 5]);
        }
    }

    // One kit image from the player template, in palette set 1
    @Test
    public void createKitImageBuildsOneKit() throws Exception {
        // Skips a leading int, then reads the length-prefixed template bytes.
        DataInputStream in = new DataInputStream(PngEncoderTest.class.getResourceAsStream("/player.bin"));
        in.readInt();
        byte[] template = new byte[in.readInt()];
        in.readFully(template);
        Image[] target = new Image[2];
        // Palette set 1 fills only slot 1 of the target, so slot 0 must stay null.
        PngEncoder.createKitImage(target, template, 1);
        assertNull(target[0]);
        assertEquals(0xFF2030D0, px(target[1])[8 * 10 + 5]);
        // The border is palette entry 0, transparent with the tRNS bit
        assertEquals(0, px(target[1])[0] >>> 24);
    }

    // 3x2 at 4 bits: rows 0,1,2 / 2,1,0; palette 0 = 102030, 1 = F00000, 2 = 00F000
    @Test
    public void builtPngDecodesWithPaletteAndTransparency() throws Exception {
        // Runs the same image twice, first without and then with the transparency bit (bit 30).
        for (int trns = 0; trns < 2; trns++) {
            byte[] t = new byte[4 + 48 + 6];
            ByteBuffer.wrap(t).putInt(trns << 30 | 4 << 26 | 3 << 17 | 2 << 8 | 15);
            // Palette entries 0, 1 and 2 start at bytes 4, 7 and 10, three bytes each, with unset
            // bytes left at zero.
            t[4] = 0x10; t[5] = 0x20; t[6] = 0x30; t[7] = (byte) 0xF0; t[11] = (byte) 0xF0;
            t[53] = 0x01; t[54] = 0x20; t[56] = 0x21;
            int[] me = px(PngEncoder.createPngImage(t.clone(), 0));
            // With tRNS set, palette entry 0 decodes with alpha 0.
            int zero = trns == 1 ? 0x00102030 : 0xFF102030;
            int[] want = {zero, 0xFFF00000, 0xFF00F000, 0xFF00F000, 0xFFF00000, zero};
            // buildPng is private and is reached through reflection; it leaves its bytes in the
            // static outputBuffer, which the test takes and then clears.
            Method build = PngEncoder.class.getDeclaredMethod("buildPng", byte[].class, int.class);
            build.setAccessible(true);
            build.invoke(null, t, 0);
            byte[] png = PngEncoder.outputBuffer;
            PngEncoder.outputBuffer = null;
            // Decoding with ImageIO checks the bytes against a separate PNG reader, not only the
            // device's one.
            java.awt.image.BufferedImage bi = ImageIO.read(new ByteArrayInputStream(png));
            for (int i = 0; i < 6; i++) {
                // Fully transparent pixels may carry any RGB
                assertEquals("pixel " + i, norm(want[i]), norm(me[i]));
                // x is i%3 and y is i/3, matching the row-major order of want.
                assertEquals("ImageIO pixel " + i, norm(want[i]), norm(bi.getRGB(i % 3, i / 3)));
            }
            checkChunks(png);
        }
    }

    /**
     * Maps every fully transparent pixel to 0, so that its undefined RGB does not affect the
     * comparison.
     */
    static int norm(int argb) {
        return argb >>> 24 == 0 ? 0 : argb;
    }

    // Every chunk CRC must hold and the stored zlib stream must inflate with a good Adler-32
    static void checkChunks(byte[] png) throws Exception {
        // Skips the 8-byte PNG signature and walks the chunks as length, type, data and CRC.
        ByteBuffer b = ByteBuffer.wrap(png, 8, png.length - 8);
        while (b.hasRemaining()) {
            int len = b.getInt(), at = b.position();
            CRC32 crc = new CRC32();
            // The CRC covers the 4-byte type and the data, 4+len bytes starting at the type.
            crc.update(png, at, 4 + len);
            // 0x49444154 is the IDAT chunk type; finished() is true only once the whole zlib
            // stream, Adler-32 included, has been read.
            if (b.getInt() == 0x49444154) {
                Inflater inf = new Inflater();
                inf.setInput(png, at + 4, len);
                inf.inflate(new byte[64]);
                assertTrue("IDAT inflates", inf.finished());
            }
            // Jumps past the data to the stored CRC.
            b.position(at + 4 + len);
            assertEquals("CRC at " + at, (int) crc.getValue(), b.getInt());
        }
    }

    // Pixel (i,j) of a 4x3 overlay with pivot (1,2) at (20,30) reflects about x=20 / y=30
    @Test
    public void drawFlippedMirrorsAboutTheAnchor() {
        int[] rgb = new int[12];
        // i*0x140A05 never carries from one channel into the next for i up to 11 (11*0x14 is
        // 0xDC), so all twelve pixels are distinct.
        for (int i = 0; i < 12; i++) rgb[i] = 0xFF000000 | i * 0x140A05;
        Graphics saveBack = Game.backBuffer;
        Image saveOverlay = Game.overlayImage;
        try {
            Game.overlayImage = Image.createRGBImage(rgb, 4, 3, true);
            Game.baseX = Game.baseY = 0;
            for (int mode = 0; mode < 4; mode++) {
                // flipSprite keeps the first overlay it was made from
                PngEncoder.flipSprite = null;
                Image buf = canvas(40, 40);
                Game.backBuffer = buf.getGraphics();
                PngEncoder.drawFlipped(1, 2, mode, 20, 30);
                int[] p = px(buf);
                // In the expectations, bit 2 of mode mirrors horizontally and bit 1 vertically.
                boolean h = (mode & 2) != 0, v = (mode & 1) != 0;
                // Plain: x - pivotX + i; mirrored: x + pivotX - 1 - i (likewise y)
                for (int j = 0; j < 3; j++)
                    for (int i = 0; i < 4; i++) {
                        // For i=0: plain gives x=19, pivotX columns left of the anchor; mirrored
                        // gives x=20, so the mirrored overlay runs leftwards from the anchor, over
                        // x 20 to 17.
                        int x = h ? 20 + 1 - 1 - i : 20 - 1 + i;
                        int y = v ? 30 + 2 - 1 - j : 30 - 2 + j;
                        assertEquals("mode " + mode + " pixel " + i + "," + j, rgb[j * 4 + i], p[y * 40 + x]);
                    }
            }
            // drawImageAt puts the overlay's top left corner at the point
            Image buf = canvas(40, 40);
            Game.backBuffer = buf.getGraphics();
            PngEncoder.drawImageAt(20, 30);
            // rgb[11] is pixel (3,2) of the overlay, so it lands at (23,32).
            assertEquals(rgb[11], px(buf)[32 * 40 + 23]);
        } finally {
            PngEncoder.flipSprite = null;
            Game.backBuffer = saveBack;
            Game.overlayImage = saveOverlay;
        }
    }

    // An off-centre part of the sheet (rect 4,0 7x2, half opaque) at offset (3,5) from (50,50)
    @Test
    public void paintFrameFlipMirrorsAboutTheAnchor() {
        PngEncoder e = new PngEncoder();
        e.imageIndex = 0;
        // The sheet region is the rect at (4,0), 7 by 2, and the frame's single part puts it at
        // offset (3,5).
        e.rects = new short[] {4, 0, 7, 2};
        e.frameParts = new short[][] {{0, 0, 3, 5}};
        Graphics save = Game.screen;
        try {
            int[][] p = new int[4][];
            for (int f = 0; f < 4; f++) {
                Image buf = canvas(100, 100);
                Game.screen = buf.getGraphics();
                // f is 0 plain, 1 flipped horizontally, 2 flipped vertically, 3 both.
                e.paintFrame(Game.screen, 50, 50, f == 1 || f == 3, f == 2 || f == 3, 0, 0);
                p[f] = px(buf);
            }
            int drawn = 0;
            for (int y = 0; y < 100; y++)
                for (int x = 0; x < 100; x++) {
                    int a = p[0][y * 100 + x];
                    if (a != 0xFF123456) drawn++;
                    // Anchored at (50,50) on a 100 by 100 buffer, every flipped frame must be the
                    // plain one reflected about the buffer's middle, x going to 99-x and y to
                    // 99-y.
                    assertEquals("flipH " + x + "," + y, a, p[1][y * 100 + 99 - x]);
                    assertEquals("flipV " + x + "," + y, a, p[2][(99 - y) * 100 + x]);
                    assertEquals("flipHV " + x + "," + y, a, p[3][(99 - y) * 100 + 99 - x]);
                }
            // Row 0 of the region is 7 opaque pixels, row 1 four
            assertEquals(11, drawn);
        } finally {
            Game.screen = save;
        }
    }

    @Test
    public void tileLookupsUnpackAndRejectOutOfRange() {
        PngEncoder e = new PngEncoder();
        e.tileCounts = new int[] {1};
        // One tile of two bytes: the low byte 0x34, then 0x0B.
        e.tileData = new byte[][] {{0x34, 0x0B}};
        // The second byte's low bit is bit 8 of the index, the rest the flag
        assertEquals(0x134, e.getTileIndex(0, 0));
        assertEquals(5, e.getTileFlag(0, 0));
        // Each of these coordinates lies one step off the single tile, and both lookups must
        // answer -1.
        int[][] bad = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] b : bad) {
            assertEquals(-1, e.getTileIndex(b[0], b[1]));
            assertEquals(-1, e.getTileFlag(b[0], b[1]));
        }
    }

    @Test
    public void clearFrameImagesKeepsSlotZero() {
        Image[] saved = PngEncoder.frameImages.clone();
        try {
            Image dummy = Image.createImage(1, 1);
            // Every slot is filled, so each null afterwards shows clearFrameImages cleared it;
            // slot 0 must keep its image.
            java.util.Arrays.fill(PngEncoder.frameImages, dummy);
            PngEncoder.clearFrameImages();
            assertSame(dummy, PngEncoder.frameImages[0]);
            for (int i = 1; i < 7; i++) assertNull(PngEncoder.frameImages[i]);
        } finally {
            // Restores the seven slots that the test checks.
            System.arraycopy(saved, 0, PngEncoder.frameImages, 0, 7);
        }
    }

    @Test
    public void readColorTableZeroesColoursWithoutTopNibble() {
        short[][] saved = PngEncoder.colorTable;
        try {
            byte[] d = {0, 0, 0, 7, 1, 3, 0x0F, (byte) 0xFF, (byte) 0xF1, 0x23, 0x10, 0};
            PngEncoder.readColorTable(new DataInputStream(new ByteArrayInputStream(d)));
            // The expected table shows the rule: a colour whose top nibble is 0 reads as 0, the
            // others are kept as read.
            assertArrayEquals(new short[] {0, (short) 0xF123, 0x1000}, PngEncoder.colorTable[0]);
        } finally {
            PngEncoder.colorTable = saved;
        }
    }

    @Test
    public void emptyFramePaintsNothing() {
        PngEncoder e = new PngEncoder();
        e.imageIndex = 0;
        e.rects = new short[] {0, 0, 4, 4};
        // A frame whose part list is empty must leave the canvas colour everywhere.
        e.frameParts = new short[][] {new short[0]};
        Graphics save = Game.screen;
        try {
            Image buf = canvas(20, 20);
            Game.screen = buf.getGraphics();
            e.paintFrame(Game.screen, 10, 10, false, false, 0, 0);
            for (int p : px(buf)) assertEquals(0xFF123456, p);
        } finally {
            Game.screen = save;
        }
    }
}
