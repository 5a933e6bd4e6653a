/*
 * Turns binary part definitions into drawable animation frames, and builds indexed PNG images in
 * memory from a packed resource format. readPart fills per-instance rectangle, frame and tile
 * tables and loads the shared sheet image for its part type when needed. paintFrame then clips
 * each part's rectangle out of that sheet, applying frame and per-part flips through Sprite
 * transforms. readColorTable and setPaletteSet assemble two 16-colour palettes, which
 * createKitImages writes into a player resource before createPngImage wraps the packed scanlines
 * in PNG chunks. PNG output goes into the static outputBuffer and outputPos, so sizes are computed
 * and the header written before the scanlines and trailer, one image at a time.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PngEncoder {
    /**
     * Shared sheet images, one slot per part type, indexed by partType minus 171; frameSprites
     * holds a Sprite over the same image for transformed drawing.
     */
    public static Image[] frameImages = new Image[7];

    public static Sprite[] frameSprites = new Sprite[7];

    /**
     * Two colour variants of one sheet, chosen by paintFrame's variant argument in place of
     * frameImages when imageIndex is 4.
     */
    public static Image[] kitImages = new Image[2];

    public static Sprite[] kitSprites = new Sprite[2];

    public int partType = -1;

    /**
     * partType minus 171, the slot in frameImages and frameSprites that paintFrame draws from.
     */
    public int imageIndex = -1;

    /**
     * Four values per rectangle: x, y, width and height within the sheet, read as unsigned bytes
     * so each lies in 0 to 255.
     */
    public short[] rects;

    public byte[] spareBytes;

    /**
     * One array per frame, four shorts per part: rectangle index, flip flags (bit 0 horizontal,
     * bit 1 vertical), and x and y offsets from the frame origin.
     */
    public short[][] frameParts;

    /**
     * Two bytes per entry in each row: the low byte plus bit 0 of the high byte form a 9-bit
     * index, the other 7 bits a flag; tileCounts holds each row's entry count.
     */
    public byte[][] tileData;

    public int[] tileCounts;

    /**
     * Colour groups read by readColorTable; createKitImages decodes each short's low 12 bits as
     * 4-bit red, green and blue.
     */
    public static short[][] colorTable;

    public static long fileId;

    public static int fileMagic;

    /**
     * Two 16-entry palettes built by setPaletteSet, slot 0 from teamIndexA's kit and slot 1 from
     * teamIndexB's.
     */
    public static short[][] paletteSets = new short[2][16];

    public static Sprite flipSprite = null;

    public static boolean crcReady;

    /**
     * Lookup table for the reflected CRC-32, filled by initCrcTable on first use while crcReady is
     * false.
     */
    public static int[] crcTable = new int[256];

    /**
     * PNG being assembled; writeHeader allocates it at outputSize and createPngImage drops it
     * after decoding, so only one image can be built at a time.
     */
    public static byte[] outputBuffer;

    /**
     * Width, height, bit depth, palette byte count and tRNS flag are decoded from the packed
     * 32-bit header by readHeaderFields.
     */
    public static int pngWidth;

    public static int pngHeight;

    public static int pngBitDepth;

    public static int paletteSize;

    public static int pngTrnsFlag;

    /**
     * Next write position in outputBuffer, advanced by writeBytes.
     */
    public static int outputPos;

    /**
     * Scanline bytes including one filter byte per row; trnsChunkLen is 13 when a tRNS chunk is
     * written and 0 otherwise.
     */
    public static int rawDataLength;

    public static int trnsChunkLen;

    public static int outputSize;

    /**
     * Index of the IDAT type bytes, where the IDAT chunk's CRC starts.
     */
    public static int idatTypeOffset;

    /**
     * Maps each PNG palette slot to an entry of a paletteSets palette; slot 0 takes entry 15, slot
     * 1 takes entry 3.
     */
    public static int[] paletteOrder = new int[] {
        15, 3, 4, 5, 7, 9, 6, 10, 11, 1, 
        0, 13, 12, 8, 14, 2
    };

    public static final String[] resourceNames = new String[] {
        "/shadow.bin", "/pitch_other.bin", "/goal.bin", "/radar.bin", "/football.bin", "/goalkeeper.bin", "/player.bin", "/pitch_2.bin"
    };


    /**
     * Starts at 1, so slot 0, the sheet for part type 171, stays loaded.
     */
    public static void clearFrameImages() {
        for (int index = 1; index < PngEncoder.frameImages.length; ++index)
            PngEncoder.frameImages[index] = null;
    }

    /**
     * Reads one part definition and returns the bytes consumed, counted read by read so a caller
     * can step through a larger stream. Part types 171 to 177 map to frameImages slots 0 to 6; any
     * other value fails with an index exception. Example: type 173 gives imageIndex 2, whose sheet
     * is loaded once and shared by later parts of that type.
     */
    public int readPart(DataInputStream in) throws Exception {
        int bytesRead = 0;
        partType = in.readUnsignedShort();
        bytesRead += 2;

        imageIndex = partType - 171;
        // Types 172, 174, 175 and 176 never load a sheet here; paintFrame draws slot 4 (type 175)
        // from kitImages instead.
        if (null == frameImages[imageIndex] && partType != 175 && partType != 174 && partType != 176 && partType != 172) {
            frameImages[imageIndex] = loadImage(imageIndex);
            frameSprites[imageIndex] = new Sprite(frameImages[imageIndex]);
        }

        if (partType == 175) {
            // Registers the type-175 part as the game's shared encoder instance.
            Game.encoder = this;
        }

        int rectCount = in.readUnsignedByte();
        ++bytesRead;

        // The rectangle count is one unsigned byte, so there are at most 255 rectangles.
        this.rects = new short[rectCount * 4];
        for (int i = 0; i < rectCount; ++i) {
            this.rects[i * 4] = (short) in.readUnsignedByte();
            ++bytesRead;
            this.rects[i * 4 + 1] = (short) in.readUnsignedByte();
            ++bytesRead;
            this.rects[i * 4 + 2] = (short) in.readUnsignedByte();
            ++bytesRead;
            this.rects[i * 4 + 3] = (short) in.readUnsignedByte();
            ++bytesRead;
        }

        int frameCount = in.readUnsignedShort();
        bytesRead += 2;

        this.spareBytes = new byte[frameCount * 8];
        this.frameParts = new short[frameCount][];

        // Each frame starts with two bytes that are read and discarded, then a part count byte.
        for (int i = 0; i < frameCount; ++i) {
            in.readUnsignedByte();
            ++bytesRead;

            in.readUnsignedByte();
            ++bytesRead;

            int partCount = in.readUnsignedByte();
            ++bytesRead;

            this.frameParts[i] = new short[partCount * 4];
            for (int j = 0; j < this.frameParts[i].length; ++j) {
                // Unsigned values above 32767 become negative in a short; paintFrame masks the
                // index and flag fields with 0xFFFF but uses the offsets as signed.
                this.frameParts[i][j] = (short) in.readUnsignedShort();
                bytesRead += 2;
            }
        }

        int entryCount = in.readUnsignedShort();
        bytesRead += 2;

        this.tileCounts = new int[entryCount];
        this.tileData = new byte[entryCount][];

        for (int i = 0; i < entryCount; ++i) {
            // The leading byte of each row is skipped; the next byte counts the 2-byte entries
            // that follow.
            in.readUnsignedByte();
            ++bytesRead;

            int len = in.readUnsignedByte();
            ++bytesRead;

            this.tileCounts[i] = len;
            this.tileData[i] = new byte[len * 2];

            in.readFully(this.tileData[i], 0, len * 2);
            bytesRead += len * 2;
        }

        return bytesRead;
    }

    /**
     * Returns the upper 7 bits of an entry's second byte, or -1 when the row or entry index is out
     * of range. Example: bytes 0x34, 0x05 give 0x05 >> 1 = 2.
     */
    public int getTileFlag(int frame, int index) {
        if (frame < 0 || frame >= this.tileCounts.length) {
            return -1;
        }
        if (index < 0 || index >= this.tileCounts[frame]) {
            return -1;
        }

        return (this.tileData[frame][(index << 1) + 1] & 0xFF) >> 1;
    }

    /**
     * Returns the 9-bit value built from an entry's first byte plus bit 0 of its second, or -1
     * when out of range. Example: bytes 0x34, 0x05 give 0x34 + 256 = 308.
     */
    public int getTileIndex(int frame, int index) {
        if (frame < 0 || frame >= this.tileCounts.length) {
            return -1;
        }
        if (index < 0 || index >= this.tileCounts[frame]) {
            return -1;
        }

        return (this.tileData[frame][index << 1] & 0xFF) + ((this.tileData[frame][(index << 1) + 1] & 1) << 8);
    }

    /**
     * Draws one frame onto Game.screen with its origin at offsetX, offsetY. flipH and flipV mirror
     * the whole frame about that origin, and each part's own flag bits are combined with them by
     * XOR. Every part draws the whole sheet, cut down by g.setClip to the part's rectangle.
     */
    public void paintFrame(Graphics g, int offsetX, int offsetY, boolean flipH, boolean flipV, int frameIndex, int variant) {
        Image image;
        Sprite sprite;
        // Slot 4 draws from the team-coloured kitImages entry picked by variant rather than the
        // shared sheet.
        if (imageIndex == 4) {
            image = PngEncoder.kitImages[variant];
            sprite = PngEncoder.kitSprites[variant];
        } else {
            image = frameImages[imageIndex];
            sprite = frameSprites[imageIndex];
        }

        short[] partList = null;
        try {
            partList = frameParts[frameIndex];
        } catch (Exception ex) {
            System.out.println("frame Index:" + frameIndex);
            ex.printStackTrace();
        }

        int imgW = image.getWidth();
        int imgH = image.getHeight();

        for (int k = 0; k < partList.length; k += 4) {
            // Rectangle index times 4 gives the base of its x, y, width and height in rects.
            int rectBase = (partList[k] & 0xFFFF) << 2;
            int renderFlags = partList[k + 1] & 0xFFFF;

            int regionX = rects[rectBase] & 0xFFFF;
            int regionY = rects[rectBase + 1] & 0xFFFF;
            int regionW = rects[rectBase + 2] & 0xFFFF;
            int regionH = rects[rectBase + 3] & 0xFFFF;

            // Width is trimmed to the sheet's right edge only when the frame is not mirrored;
            // height is always trimmed to the bottom edge.
            if (regionX + regionW > imgW && !flipH) {
                regionW = imgW - regionX;
            }
            if (regionY + regionH > imgH) {
                regionH = imgH - regionY;
            }
            if (regionW <= 0 || regionH <= 0) {
                continue;
            }

            // A part's own flag flips it relative to the frame, so a flipped part inside a flipped
            // frame draws unflipped.
            boolean partFlipH = flipH ^ (renderFlags & 1) != 0;
            boolean partFlipV = flipV ^ (renderFlags & 2) != 0;

            int partX = offsetX;
            int partY = offsetY;
            // Mirroring the frame negates each part's offset about the origin; offset 10 with
            // offsetX 50 gives 40 when flipH is set.
            if (flipH) {
                partX -= partList[k + 2];
            } else {
                partX += partList[k + 2];
            }
            if (flipV) {
                partY -= partList[k + 3];
            } else {
                partY += partList[k + 3];
            }

            // A flipped part extends left or up from its anchor, so its top-left corner moves back
            // by its width or height.
            int drawX = partX - (partFlipH ? regionW : 0);
            int drawY = partY - (partFlipV ? regionH : 0);

            int mode = getFlipMode(partFlipH, partFlipV);
            // Skip parts lying entirely outside the 176x208 screen
            if (drawY + regionH < 0 || drawY >= 208 || drawX + regionW < 0 || drawX >= 176) {
                continue;
            }

            // The clip is trimmed to the 208-pixel screen height; drawY -5 with regionH 20 clips
            // rows 0 to 14, a height of 15.
            if (drawY < 0) {
                g.setClip(drawX, 0, regionW, regionH + drawY);
            } else if (drawY + regionH > 208) {
                g.setClip(drawX, drawY, regionW, 208 - drawY);
            } else {
                g.setClip(drawX, drawY, regionW, regionH);
            }

            if (mode == Sprite.TRANS_NONE) {
                // Offsetting by the region origin together with the clip shows just that region of
                // the sheet.
                Game.screen.drawImage(image, drawX - regionX, drawY - regionY, Graphics.TOP | Graphics.LEFT);
            } else {
                // A transformed sprite paints the whole transformed sheet, so the position shifts
                // by where the region lands after the transform. For TRANS_MIRROR with sheet width
                // 100, regionX 10 and regionW 20, the region lands at x 70, so the sprite goes to
                // drawX - 70.
                switch (mode) {
                // Vertical flip alone: the region's row moves to height - regionY - regionH while
                // its column stays at regionX.
                case Sprite.TRANS_MIRROR_ROT180:
                    drawY -= image.getHeight() - regionY - regionH;
                    drawX -= regionX;
                    break;
                case Sprite.TRANS_MIRROR:
                    drawX -= image.getWidth() - regionX - regionW;
                    drawY -= regionY;
                    break;
                // Both flips: both coordinates are mirrored.
                case Sprite.TRANS_ROT180:
                    drawX -= (image.getWidth() - regionX - regionW);
                    drawY -= (image.getHeight() - regionY - regionH);
                    break;
                }
                sprite.setTransform(mode);
                sprite.setPosition(drawX, drawY);
                sprite.paint(Game.screen);
            }
        }
    }

    /**
     * Reads a resource holding a 32-bit id followed by a colour table, looked up through
     * String.class with the given absolute name. Any error is swallowed, leaving fileId and
     * colorTable unchanged or partly filled.
     */
    public static void loadData(String resourceName) {
        DataInputStream in;
        try {
            in = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));

            fileId = in.readInt();
            readColorTable(in);

            in.close();
            in = null;
        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * Reads a 32-bit magic value, a group count byte and a per-group colour count byte, then that
     * many big-endian shorts per group. Errors are swallowed, so a short stream leaves later
     * groups null or zero-filled.
     */
    public static void readColorTable(DataInputStream in) {
        try {
            fileMagic = in.readInt();
            colorTable = new short[in.read() & 0xFF][];
            int colorsPerGroup = in.read() & 0xFF;

            for (int i = 0; i < colorTable.length; ++i) {
                colorTable[i] = new short[colorsPerGroup];
                for (int j = 0; j < colorsPerGroup; ++j) {
                    short color = (short) in.readUnsignedShort();
                    // Any entry whose top 4 bits are zero is stored as 0, whatever its low 12 bits
                    // hold.
                    if ((color & 0xF000) == 0) {
                        color = 0;
                    }
                    colorTable[i][j] = color;
                }
            }
        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * Builds a 16-entry palette by copying fixed slot ranges from several colour groups: entries
     * 0-1 from sourceD, 2-5 from sourceA, 6-8 from sourceB, 9-11 from sourceE, 12-13 from sourceC,
     * and 14-15 from group 0. Sources are signed bytes, so values above 127 become negative
     * indices and throw; each group used needs enough colours to cover its range.
     */
    public static void setPaletteSet(int paletteIndex, byte sourceA, byte sourceB, byte sourceC, byte sourceD, byte sourceE) {
        System.arraycopy(colorTable[sourceD], 0, paletteSets[paletteIndex], 0, 2);
        System.arraycopy(colorTable[sourceA], 2, paletteSets[paletteIndex], 2, 4);
        System.arraycopy(colorTable[sourceB], 6, paletteSets[paletteIndex], 6, 3);
        System.arraycopy(colorTable[sourceE], 9, paletteSets[paletteIndex], 9, 3);
        System.arraycopy(colorTable[sourceC], 12, paletteSets[paletteIndex], 12, 2);
        paletteSets[paletteIndex][14] = colorTable[0][14];
        paletteSets[paletteIndex][15] = colorTable[0][15];
    }

    /**
     * Maps two flip flags to a MIDP transform: a vertical flip alone is TRANS_MIRROR_ROT180
     * (mirror plus half turn), and both flips together equal TRANS_ROT180.
     */
    public static int getFlipMode(boolean flipH, boolean flipV) {
        if (!flipH && !flipV) {
            return Sprite.TRANS_NONE;
        }
        if (flipH && !flipV) {
            return Sprite.TRANS_MIRROR;
        }
        if (!flipH && flipV) {
            return Sprite.TRANS_MIRROR_ROT180;
        }
        return Sprite.TRANS_ROT180;
    }

    public static void drawImageAt(int x, int y) {
        Game.backBuffer.drawImage(Game.overlayImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws Game.overlayImage onto Game.backBuffer so the pivot lands at x, y, using paintFrame's
     * shift rules with Game.baseX and Game.baseY in place of the region width and height. The
     * sprite over overlayImage is created on the first transformed draw and reused afterwards.
     */
    public static void drawFlipped(int pivotX, int pivotY, int mode, int x, int y) {
        if (mode == Sprite.TRANS_NONE) {
            Game.backBuffer.drawImage(Game.overlayImage, x - pivotX, y - pivotY, Graphics.TOP | Graphics.LEFT);
        } else {
            if (flipSprite == null) {
                flipSprite = new Sprite(Game.overlayImage);
            }
            switch (mode) {
            case Sprite.TRANS_MIRROR_ROT180:
                y -= flipSprite.getHeight() - pivotY - Game.baseY;
                x -= pivotX;
                break;
            case Sprite.TRANS_MIRROR:
                x -= flipSprite.getWidth() - pivotX - Game.baseX;
                y -= pivotY;
                break;
            case Sprite.TRANS_ROT180:
                x -= (flipSprite.getWidth() - pivotX - Game.baseX);
                y -= (flipSprite.getHeight() - pivotY - Game.baseY);
                break;
            }
            flipSprite.setTransform(mode);
            flipSprite.setPosition(x, y);
            flipSprite.paint(Game.backBuffer);
        }
    }

    /**
     * Takes three colour group indices per team from Lap.tables at 1 + teamIndex * 3; teamIndexA 2
     * reads entries 7, 8 and 9 of table 0. Groups D and E are fixed at 0.
     */
    public static void setPalettesFromTables() {
        short[] homeKits = Lap.tables[0];
        short[] awayKits = Lap.tables[1];

        byte a1 = (byte) homeKits[1 + Game.teamIndexA * 3];
        byte a2 = (byte) homeKits[2 + Game.teamIndexA * 3];
        byte a3 = (byte) homeKits[3 + Game.teamIndexA * 3];
        byte b1 = (byte) awayKits[1 + Game.teamIndexB * 3];
        byte b2 = (byte) awayKits[2 + Game.teamIndexB * 3];
        byte b3 = (byte) awayKits[3 + Game.teamIndexB * 3];

        setPaletteSet(0, a1, a2, a3, (byte) 0, (byte) 0);
        setPaletteSet(1, b1, b2, b3, (byte) 0, (byte) 0);
    }

    /**
     * Same palette setup as setPalettesFromTables, then rebuilds Game.kitImages from the menu
     * player resource through mode 1.
     */
    public static void setPalettesAndRefresh() {
        short[] homeKits = Lap.tables[0];
        short[] awayKits = Lap.tables[1];

        byte a1 = (byte) homeKits[1 + Game.teamIndexA * 3];
        byte a2 = (byte) homeKits[2 + Game.teamIndexA * 3];
        byte a3 = (byte) homeKits[3 + Game.teamIndexA * 3];
        byte b1 = (byte) awayKits[1 + Game.teamIndexB * 3];
        byte b2 = (byte) awayKits[2 + Game.teamIndexB * 3];
        byte b3 = (byte) awayKits[3 + Game.teamIndexB * 3];

        setPaletteSet(0, a1, a2, a3, (byte) 0, (byte) 0);
        setPaletteSet(1, b1, b2, b3, (byte) 0, (byte) 0);
        createKitImages(Game.kitImages, 1);
    }

    /**
     * Collects garbage first to free memory, then loads the image named in Game.imagePaths; on
     * failure it prints the path and returns null.
     */
    public static Image loadImage(int resourceIndex) {
        System.gc();
        Image img = null;
        String path = "/" + Game.imagePaths[resourceIndex];
        try {
            img = Image.createImage(path);
        } catch (Exception ex) {
            System.out.println(path);
        }
        return img;
    }

    /**
     * Builds both team-coloured versions of one packed player resource: mode 0 reads /player.bin,
     * any other value /menuplayer.bin. One data buffer serves both images, since createPngImage
     * copies palette and scanlines into a fresh outputBuffer and leaves imageData unchanged.
     */
    public static void createKitImages(Image[] target, int mode) {
        try {
            // Old images are dropped first so they can be collected before the new ones are
            // decoded.
            target[1] = null;
            target[0] = null;

            InputStream in;
            if (mode == 0) {
                in = CMIDlet.midlet.getClass().getResourceAsStream("/player.bin");
            } else {
                in = CMIDlet.midlet.getClass().getResourceAsStream("/menuplayer.bin");
            }

            // After 4 skipped bytes, a big-endian length precedes the packed image data.
            in.skip(4L);

            int size = (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + in.read();
            byte[] imageData = new byte[size];
            new DataInputStream(in).readFully(imageData);

            in.close();
            in = null;
            System.gc();

            // Palette entries start after the 4-byte header; 12-bit colours expand to RGB bytes
            int dataOffset = 4;
            // Each 4-bit channel lands in the high nibble of its byte: 0x0F84 becomes red 0xF0,
            // green 0x80, blue 0x40. 48 bytes are written, so the packed palette must hold at
            // least 16 entries.
            for (int i = 0; i < 16; ++i) {
                short color = paletteSets[0][PngEncoder.paletteOrder[i]];
                imageData[dataOffset + i * 3] = (byte) ((color & 0x0F00) >> 4);
                imageData[dataOffset + i * 3 + 1] = (byte) (color & 0xF0);
                imageData[dataOffset + i * 3 + 2] = (byte) ((color & 0x0F) << 4);
            }

            try {
                System.out.println("Pre Create Image 0");
                target[0] = createPngImage(imageData, 0);
            } catch (Exception ex) {
                System.out.println("Create Image 0 Error");
            }

            // The first image's palette is overwritten in place with the second team's colours.
            for (int i = 0; i < 16; ++i) {
                short color = paletteSets[1][PngEncoder.paletteOrder[i]];
                imageData[dataOffset + i * 3] = (byte) ((color & 0x0F00) >> 4);
                imageData[dataOffset + i * 3 + 1] = (byte) (color & 0xF0);
                imageData[dataOffset + i * 3 + 2] = (byte) ((color & 0x0F) << 4);
            }

            try {
                System.out.println("Pre Create Image 1");
                target[1] = createPngImage(imageData, 0);
            } catch (Exception ex) {
                System.out.println("Create Image 1 Error");
            }

            imageData = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("can't create flip image ");
            ex.printStackTrace();
        }
    }

    /**
     * Recolours caller-supplied packed data with paletteSets[index] and stores the result in
     * target[index]; passing index on to createPngImage means index 1 also triggers a garbage
     * collection there.
     */
    public static void createKitImage(Image[] target, byte[] imageData, int index) {
        try {
            target[index] = null;
            int dataOffset = 4;

            for (int i = 0; i < 16; ++i) {
                short color = paletteSets[index][PngEncoder.paletteOrder[i]];
                imageData[dataOffset + i * 3] = (byte) ((color & 0x0F00) >> 4);
                imageData[dataOffset + i * 3 + 1] = (byte) (color & 0xF0);
                imageData[dataOffset + i * 3 + 2] = (byte) ((color & 0x0F) << 4);
            }

            try {
                System.out.println("Pre Create Image 0");
                target[index] = createPngImage(imageData, index);
            } catch (Exception ex) {
                System.out.println("Create Image 0 Error");
            }

            System.gc();
        } catch (Exception ex) {
            System.out.println("can't create flip image ");
            ex.printStackTrace();
        }
    }

    /**
     * collectGarbage 1 runs System.gc() before decoding; the whole input array is converted, and
     * outputBuffer is released once the image is decoded.
     */
    public static Image createPngImage(byte[] imageData, int collectGarbage) {
        buildPng(imageData, 0);

        imageData = null;
        if (collectGarbage == 1) {
            System.gc();
        }

        System.out.println("FM:" + Runtime.getRuntime().freeMemory());
        Image img = Image.createImage(outputBuffer, 0, outputBuffer.length);
        outputBuffer = null;
        return img;
    }

    /**
     * Example: bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678.
     */
    public static int readBigEndianInt(byte[] buf, int offset) {
        int b0 = buf[offset++] & 0xFF;
        int b1 = buf[offset++] & 0xFF;
        int b2 = buf[offset++] & 0xFF;
        int b3 = buf[offset] & 0xFF;
        return b0 << 24 | b1 << 16 | b2 << 8 | b3;
    }

    /**
     * Packed header layout: bit 30 tRNS flag, bits 26-29 bit depth, bits 17-25 width, bits 8-16
     * height, bits 0-7 palette entries minus 1. Example: 0x5040300F gives tRNS 1, depth 4, width
     * 32, height 48 and 16 entries, so 48 palette bytes; width and height top out at 511.
     */
    private static void readHeaderFields(byte[] buf, int offset) {
        int header = readBigEndianInt(buf, offset);

        pngTrnsFlag = header >> 30 & 1;
        pngBitDepth = header >> 26 & 0xF;
        paletteSize = ((header & 0xFF) + 1) * 3;
        pngHeight = header >> 8 & 0x1FF;
        pngWidth = header >> 17 & 0x1FF;
    }

    /**
     * Each row gets one extra filter-type byte, already present in the packed data. 33 covers
     * signature and IHDR, each other chunk adds 12 for length, type and CRC, a one-entry tRNS
     * takes 13, and IDAT adds 11 for zlib header, stored-block header and Adler-32. Example: width
     * 32, depth 4, height 48, 48 palette bytes, tRNS on: 16 bytes per row, 816 raw bytes,
     * outputSize 957, idatTypeOffset 110.
     */
    private static int computeSizes(int width, int height, int bitsPerPixel, int paletteBytes, int trnsFlag) {
        int bytesPerRow = (width * bitsPerPixel + 7) / 8;

        trnsChunkLen = trnsFlag == 0 ? 0 : 13;
        rawDataLength = (bytesPerRow + 1) * height;

        outputSize = 33 + (paletteBytes + 12) + trnsChunkLen + (rawDataLength + 11 + 12) + 12;

        idatTypeOffset = 33 + paletteBytes + 12 + trnsChunkLen + 4;
        return bytesPerRow;
    }

    /**
     * Packed layout from offset: 4-byte header, palette bytes, then the raw scanlines. writeHeader
     * leaves outputPos at the IDAT payload, the scanlines are copied there without moving it, and
     * finishPng checksums them from that position before advancing.
     */
    private static void buildPng(byte[] imageData, int offset) {
        readHeaderFields(imageData, offset);
        int width = pngWidth;
        int height = pngHeight;
        computeSizes(width, height, pngBitDepth, paletteSize, pngTrnsFlag);

        offset += 4;
        writeHeader(imageData, width, height, pngBitDepth, paletteSize, offset, pngTrnsFlag, rawDataLength);

        System.arraycopy(imageData, offset + paletteSize, outputBuffer, outputPos, rawDataLength);

        finishPng(idatTypeOffset, rawDataLength);
    }

    /**
     * Signed bytes are turned into 0-255 before summing. Example: a single byte 1 gives s1 2, s2
     * 2, result 0x00020002.
     */
    public static int adler32(byte[] data, int offset, int length) {
        int s1 = 1;
        int s2 = 0;
        for (int i = 0; i < length; ++i) {
            int b = data[i + offset];
            if (b < 0) {
                b += 256;
            }
            s1 = (s1 + b) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    // Writes the zlib Adler-32 trailer, the IDAT CRC and the IEND chunk
    public static void finishPng(int chunkStart, int dataLength) {

        // Computed before outputPos moves past the scanlines, while it still marks their start.
        int checksum = adler32(outputBuffer, outputPos, dataLength);
        outputPos += dataLength;
        writeBytes(checksum, 4);
        // The IDAT CRC spans its type bytes, the zlib data and the Adler-32 just written.
        writeBytes(crc32(-1, outputBuffer, chunkStart, outputPos - chunkStart), 4);
        // IEND: zero length, type, then its fixed CRC.
        writeBytes(0, 4);
        writeBytes(0x49454E44, 4);
        writeBytes(0xAE426082, 4);
    }

    /**
     * Table-driven CRC-32; callers pass -1 as the start value and the result is inverted, as PNG
     * requires.
     */
    public static int crc32(int crc, byte[] data, int offset, int length) {
        if (!crcReady) {
            initCrcTable();
        }
        for (int i = 0; i < length; ++i) {
            int index = (crc ^ data[offset + i]) & 0xFF;
            crc = crc >>> 8 ^ crcTable[index];
        }
        return ~crc;
    }

    public static void initCrcTable() {
        crcReady = true;
        for (int n = 0; n < 256; ++n) {
            int value = n;
            for (int k = 0; k < 8; ++k) {
                if ((value & 1) != 0) {
                    // 0xEDB88320 is the reflected CRC-32 polynomial used by PNG.
                    value = 0xEDB88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[n] = value;
        }
    }

    /**
     * Writes the low byteCount bytes of value in big-endian order; counts other than 1 to 4 write
     * nothing. Example: (0x789C01, 3) writes 78 9C 01.
     */
    public static void writeBytes(int value, int byteCount) {
        switch (byteCount) {
        case 1:
            outputBuffer[outputPos++] = (byte) value;
            break;
        case 2:
            outputBuffer[outputPos++] = (byte) (value >> 8);
            outputBuffer[outputPos++] = (byte) value;
            break;
        case 3:
            outputBuffer[outputPos++] = (byte) (value >> 16);
            outputBuffer[outputPos++] = (byte) (value >> 8);
            outputBuffer[outputPos++] = (byte) value;
            break;
        case 4:
            outputBuffer[outputPos++] = (byte) (value >> 24);
            outputBuffer[outputPos++] = (byte) (value >> 16);
            outputBuffer[outputPos++] = (byte) (value >> 8);
            outputBuffer[outputPos++] = (byte) value;
            break;
        }
    }

    /**
     * Allocates outputBuffer and writes signature, IHDR, PLTE, the optional tRNS and the IDAT
     * headers, leaving outputPos at the first scanline byte.
     */
    private static void writeHeader(byte[] paletteData, int width, int height, int bitDepth, int paletteBytes, int paletteOffset, int trnsFlag, int rawDataLength) {
        outputBuffer = new byte[outputSize];
        outputPos = 0;

        // PNG signature followed by the IHDR chunk
        writeBytes(0x89504E47, 4);
        writeBytes(0x0D0A1A0A, 4);
        writeBytes(13, 4);
        writeBytes(0x49484452, 4);
        writeBytes(width, 4);
        writeBytes(height, 4);
        writeBytes(bitDepth, 1);
        // Colour type 3 (indexed), then compression, filter and interlace methods of 0.
        writeBytes(0x03000000, 4);

        // The CRC covers the IHDR type and its 13 data bytes, starting after the signature and
        // length at offset 12.
        int crc = crc32(-1, outputBuffer, 12, 17);
        writeBytes(crc, 4);

        // PLTE chunk
        writeBytes(paletteBytes, 4);
        writeBytes(0x504C5445, 4);

        System.arraycopy(paletteData, paletteOffset, outputBuffer, outputPos, paletteBytes);
        outputPos += paletteBytes;

        // Offset 37 is the PLTE type: 33 bytes of signature and IHDR plus its 4-byte length.
        crc = crc32(-1, outputBuffer, 37, 4 + paletteBytes);
        writeBytes(crc, 4);

        if (trnsFlag != 0) {
            writeTrnsChunk(1);
        }

        // IDAT chunk holding a single stored (uncompressed) zlib block
        writeBytes(11 + rawDataLength, 4);

        writeBytes(0x49444154, 4);
        // zlib header 78 9C, then 01 opens a final stored, uncompressed deflate block.
        writeBytes(0x789C01, 3);

        // Stored-block lengths are little-endian while writeBytes is big-endian, so the bytes are
        // swapped first: 816 = 0x0330 becomes 0x3003, written 30 03, and the complement follows
        // the same way. The 16-bit field limits the scanlines to 65535 bytes.
        int storedLen = (rawDataLength << 8 | (rawDataLength >> 8 & 0xFF)) & 0xFFFF;
        writeBytes(storedLen, 2);
        writeBytes(~storedLen, 2);
    }

    // Writes a tRNS chunk: all entries opaque except the last, which is transparent
    public static void writeTrnsChunk(int length) {
        writeBytes(length, 4);
        // The CRC starts at the type bytes, after the length.
        int offset = outputPos;
        writeBytes(0x74524E53, 4);

        for (int i = 0; i < length - 1; ++i) {
            writeBytes(255, 1);
        }
        // With length 1, as writeHeader passes, this single entry makes palette index 0 fully
        // transparent; PNG treats entries beyond tRNS as opaque.
        writeBytes(0, 1);

        writeBytes(crc32(-1, outputBuffer, offset, 4 + length), 4);
    }
}
