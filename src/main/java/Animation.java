/*
 * Loads one packed, mostly little-endian binary resource into parallel arrays: leaf image frames
 * with sizes, optional solid-fill markers, palettes and indexed pixel data, plus composite frames
 * built from part records, bounding rectangles and animation sequences. Drawing runs from an
 * animation's 5-byte frame record to drawParts, which walks that composite frame's part records
 * and recurses into nested composites or hands leaf frames to drawSprite. drawSprite draws a fill
 * rectangle, a cached Image, or pixels that decodePixels expands through the current palette into
 * one static buffer. The same data serves as a bitmap font: characters go through a static
 * bucketed code map to composite frame indices, and glyph widths and line height come from the
 * rectangle tables. parseData must run first, buildImageCache before releaseData, and loadCodeMap
 * before any text call. Text routines also share static clip and measurement fields across all
 * instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Sprite rendering engine and bitmap font system

final class Animation {

    /**
     * Shared by every instance. decodePixels returns this same array, so a decoded frame must be
     * drawn or turned into an Image before the next decode overwrites it. It is created with 18432
     * ints on first use, and larger frames are not decoded.
     */
    static int pixelBuffer[];                        // reused pixel decode buffer

    /**
     * Allocated only when some frame record starts with the 0xFE marker. A frame whose mark is
     * 0xFE (254) is drawn as a solid rectangle in fillColors at that index instead of from pixels.
     * Unmarked frames keep mark 0.
     */
    private byte[] fillMarks;
    private int[] fillColors;

    // Sprite rectangle data

    private int frameCount;

    /**
     * Present only when flag bit 2 is set; one signed byte per frame and axis, read before the
     * frame size.
     */
    private byte[] offsetX;
    private byte[] offsetY;
    /**
     * Stored as bytes and always read with & 255, so each frame is 0 to 255 pixels per side. A
     * zero side makes the frame blank.
     */
    private byte[] frameWidth;
    private byte[] frameHeight;

    /**
     * Indexed by composite frame: the number of part records and the index of the first one in
     * partOffsets. Starts are read from the stream or summed from the counts, depending on flag
     * bit 0x200.
     */
    private byte[] partCounts;
    private short[] partStart;
    /**
     * Four bytes per rectangle: signed x and y, unsigned width and height. frameBoxes with
     * rectStart is filled only when flag bit 0x8000 is set; frameBoxesAlt holds one box per
     * composite frame only in the other layout with flag bit 8192.
     */
    private byte[] frameBoxes;
    private byte[] frameBoxesAlt;
    private short[] rectStart;

    /**
     * Part records of 4 bytes (frame, signed x, signed y, flags) or 6 bytes (frame, 16-bit x,
     * 16-bit y, flags). Flag bits 0xC0 become bits 8 and 9 of the frame index. Bit 16 marks a
     * nested composite frame. The low four bits are XORed into the flip flags.
     */
    private byte[] partOffsets;
    private byte[] animFrameCounts;
    private short[] animStart;
    /**
     * Five bytes per animation frame: low byte of the composite frame index, delay in ticks,
     * signed x offset, signed y offset, then a flags byte laid out like the part-record flags.
     * animStart[a] is the index of sequence a's first record, and animFrameCounts[a] is its
     * length.
     */
    private byte[] frameData;

    /**
     * Up to 16 tables, each mapping every leaf frame index to a replacement. activeRemap -1 means
     * none is applied; only drawSprite consults it.
     */
    private int[][] frameRemap;
    private int remapCount;
    private int activeRemap;

    /**
     * Sixteen slots of which the first paletteCount are filled. paletteIndex picks the palette for
     * decoding and the cache row for drawing. The '{' and '}' text markup switches it between 0
     * and 1.
     */
    private int[][] palettes;
    private int paletteCount;
    private int paletteIndex;
    boolean altColor;
    /**
     * Set while parsing if any entry of any palette is not fully opaque. drawSprite uses it for
     * every frame it draws without the cache.
     */
    private boolean hasAlpha;

    /**
     * Format code that picks the decodePixels branch. indexMask and indexShift are set only for
     * format 25840.
     */
    private short pixelFormat;
    private int indexMask;
    private int indexShift;

    /**
     * Every frame's bytes concatenated, with dataOffsets[i] the start of frame i; releaseData
     * drops both.
     */
    private byte[] pixelData;
    private int[] dataOffsets;

    /**
     * Indexed by palette, then leaf frame, and sized to paletteCount rows when first built.
     */
    private Image[][] imageCache;

    /**
     * Flags word from the header; its bits choose the optional sections and layouts read by
     * parseData and the box methods.
     */
    private int flags;
    private boolean wideRecords;

    // Text layout state (primarily transient)

    private int lineSpacing = 0;
    /**
     * Per-instance spacing in pixels, added after every line and every character during layout and
     * drawing.
     */
    private int charSpacing = 0;

    /**
     * Static scratch results of drawTextLine's measuring pass, overwritten on each anchored call.
     */
    private static int maxLineWidth;
    private static int totalHeight;

    /**
     * fixedAdvance -1 means glyphs use their own widths; otherwise each glyph takes that many
     * pixels. clipStart and clipEnd -1 mean the whole string. layoutText sets them per line and
     * resets them to -1.
     */
    private static int fixedAdvance = -1;
    private static int clipStart = -1;
    private static int clipEnd = -1;

    /**
     * Current frame and tick counter per animation sequence, allocated on the first drawAnimated
     * call.
     */
    int[] animFrame;
    private int[] animTicks;

    /**
     * Bucket table for character lookup. Bucket b holds pairs [code, frame, code, frame, ...] for
     * codes with code % codeMapSize == b, with the primary pair first.
     */
    private static int[][] codeMap;
    private static int codeMapSize;


    /**
     * Parses the whole of src from offset 0, using src.length as the end.
     */
    final void loadFrom(byte[] src, int length) {
        parseData(src, 0, src.length);
    }


    // Data parser

    final void parseData(byte[] src, int p, int len) {
        // Reads the sections in a fixed order: header and flags, frame sizes and fill markers,
        // part records, rectangles, animation frames, sequences, then palettes, pixel format,
        // pixel data and remap tables. The last four are read only when frames exist. Any
        // Throwable, such as an index read past the array, is rethrown as a RuntimeException that
        // keeps only the message.
        try {
             System.gc();
            // The two leading header bytes are passed over without being read.
            p++;                                // skip header byte

            p++;                                // skip header byte

            // Little-endian 32-bit flags: bytes 00 04 00 00 give 0x400, which selects wide part
            // records.
            int flags = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)
                        + ((src[p++] & 0xFF) << 16)
                        + ((src[p++] & 0xFF) << 24);
            this.flags = flags;

            // Bit 0x400 selects wide per-part records (6 bytes vs 4 bytes).
            wideRecords = (flags & 0x400) != 0;

            // 16-bit little-endian frame count. Zero skips all frame arrays and, further down,
            // every pixel-related section.
            frameCount = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8);

            if (frameCount > 0) {
                // With flag bit 2, each frame record starts with an x and a y offset byte.
                if ((flags & 2) != 0) {
                    offsetX = new byte[frameCount];
                    offsetY = new byte[frameCount];
                }

                frameWidth = new byte[frameCount];
                this.frameHeight = new byte[frameCount];

                for (int i = 0; i < frameCount; i++) {
                    if ((flags & 2) != 0) {
                        offsetX[i] = src[p++];
                        offsetY[i] = src[p++];
                    }

                    // A 0xFE marker means 4 colour bytes follow it. The marker and colour are
                    // stored, then p is moved back onto the marker.
                    if (src[p] == (byte) 0xFE) {
                        // Both arrays are created on the first marked frame, sized for all frames.
                        if (fillMarks == null) {
                            fillMarks = new byte[frameCount];
                        }
                        if (fillColors == null) {
                            fillColors = new int[frameCount];
                        }

                        fillMarks[i] = src[p++];
                        fillColors[i] = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)
                                        + ((src[p++] & 0xFF) << 16)
                                        + ((src[p++] & 0xFF) << 24);
                        p -= 5;                 // rewind; skipped again below
                    }

                    // After the block above, p is back on the marker, so the five marker and
                    // colour bytes are stepped over exactly once before the width and height.
                    if (src[p] == (byte) 0xFE) {
                        p += 5;
                    }

                    frameWidth[i] = src[p++];
                    this.frameHeight[i] = src[p++];
                }
            }

            // Part offset records

            int n;
            // 16-bit record count, then the records copied raw: 10 wide records take 60 bytes and
            // 10 narrow records take 40.
            if ((n = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)) > 0) {
                int recordSize = wideRecords ? 6 : 4;
                partOffsets = new byte[n * recordSize];
                System.arraycopy(src, p, partOffsets, 0, partOffsets.length);
                p += partOffsets.length;
            }

            // Frame bounding boxes

            if ((flags & 0x8000) != 0) {
                // Rect list with a rect start index per frame
                short count = (short) ((src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8));
                // Each rectangle is 4 bytes, so a count of 3 copies 12 bytes into frameBoxes.
                int rectBytes = count << 2;
                frameBoxes = new byte[rectBytes];
                for (int i = 0; i < rectBytes; i++) {
                    frameBoxes[i] = src[p++];
                }

                // Per composite frame: part count, one ignored byte, a 2-byte part start unless
                // flag 0x200 is set, and a 1-byte rectangle count.
                if ((n = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)) > 0) {
                    partCounts = new byte[n];
                    partStart = new short[n];
                    rectStart = new short[n];

                    short rectCursor = 0;
                    short partCursor = 0;

                    for (int i = 0; i < n; i++) {
                        partCounts[i] = src[p++];
                        // Byte read past without use.
                        p++;

                        // With flag 0x200 the start is a running sum. Part counts 2, 3, 1 give
                        // starts 0, 2, 5, so each frame's parts follow the previous frame's in
                        // partOffsets.
                        if ((flags & 0x200) == 0) {
                            partStart[i] = (short) ((src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8));
                        } else {
                            partStart[i] = partCursor;
                            partCursor += partCounts[i] & 0xFF;
                        }

                        // Running sum of rectangle counts, so frame i owns rectangles rectStart[i]
                        // up to rectStart[i+1]-1. getRectCount relies on this.
                        rectStart[i] = rectCursor;
                        rectCursor += src[p++] & 0xFF;
                    }

                    // A further 4 bytes per composite frame follow the table and are passed over.
                    p += n << 2;
                }
            } else {
                // Frame parts with at most one box per frame
                if ((n = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)) > 0) {
                    // Same record layout as above but without the rectangle count byte.
                    partCounts = new byte[n];
                    partStart = new short[n];

                    short partCursor = 0;

                    for (int i = 0; i < n; i++) {
                        partCounts[i] = src[p++];
                        p++;

                        if ((flags & 0x200) == 0) {
                            partStart[i] = (short) ((src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8));
                        } else {
                            partStart[i] = partCursor;
                            partCursor += partCounts[i] & 0xFF;
                        }
                    }

                    // Optional second bounding box array

                    if ((flags & 8192) != 0) {
                        // One 4-byte box per composite frame, so n frames give 4n bytes.
                        n <<= 2;

                        frameBoxesAlt = new byte[n];
                        for (int i = 0; i < n; i++) {
                            frameBoxesAlt[i] = src[p++];
                        }
                    }
                }
            }

            // Animation frame data

            if ((n = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)) > 0) {
                // 16-bit record count, then 5 bytes per animation frame copied raw.
                frameData = new byte[n * 5];

                System.arraycopy(src, p, frameData, 0, frameData.length);
                p += frameData.length;
            }

            // Animation sequence table

            if ((n = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)) > 0) {
                // Per sequence: frame count, one ignored byte, and a 2-byte start unless flag
                // 0x20000 is set, in which case starts are running sums as with part starts.
                animFrameCounts = new byte[n];
                animStart = new short[n];

                short pos = 0;

                for (int i = 0; i < n; i++) {
                    animFrameCounts[i] = src[p++];
                    p++;

                    if ((flags & 0x20000) == 0) {
                        // Animation start index stored as two bytes.
                        animStart[i] = (short) ((src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8));
                    } else {
                        // Animation start index derived from accumulated frame counts.
                        animStart[i] = pos;
                        pos += animFrameCounts[i] & 0xFF;
                    }
                }
            }

            // Without leaf frames the parse ends here: palettes, pixelData and dataOffsets stay
            // null, so decodePixels returns null and drawSprite draws nothing.
            if (frameCount <= 0) {
                 System.gc();
                return;
            }

            // Palette data (up to 16 palettes)

            short paletteFormat = (short) ((src[p++] & 0xFF)
                                           + ((src[p++] & 0xFF) << 8));

            // Palettes fill the first paletteCount of 16 slots, so a count above 16 fails with an
            // index error that the catch rethrows.
            paletteCount = src[p++] & 0xFF;

            // An entry count byte of 0 stands for 256 entries.
            int entryCount = src[p++] & 0xFF;
            if (entryCount == 0) {
                entryCount = 256;
            }

            palettes = new int[16][];

            for (int pi = 0; pi < paletteCount; pi++) {
                palettes[pi] = new int[entryCount];

                // Each known format expands its entries to 0xAARRGGBB. For any other format code
                // the entries stay 0, which is fully transparent.
                if (paletteFormat == -30584) { // ARGB32
                    for (int i = 0; i < entryCount; i++) {
                        palettes[pi][i] = (src[p++] & 0xFF)
                                       + ((src[p++] & 0xFF) << 8)
                                       + ((src[p++] & 0xFF) << 16)
                                       + ((src[p++] & 0xFF) << 24);

                        // Any entry without full alpha marks the whole resource as having alpha.
                        if ((palettes[pi][i] & 0xFF000000) != 0xFF000000) {
                            hasAlpha = true;
                        }
                    }
                } else if (paletteFormat == 17476) { // ARGB4444
                    for (int i = 0; i < entryCount; i++) {
                        int rgba4 = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8);

                        if ((rgba4 & 0xF000) != 0xF000) {
                            hasAlpha = true;
                        }

                        // Each 4-bit channel is written into both nibbles of its byte, so 0xF80C
                        // becomes 0xFF8800CC.
                        palettes[pi][i] = ((rgba4 & 0xF000) << 16) | ((rgba4 & 0xF000) << 12)
                                          | ((rgba4 & 0x0F00) << 12) | ((rgba4 & 0x0F00) << 8)
                                          | ((rgba4 & 0x00F0) << 8) | ((rgba4 & 0x00F0) << 4)
                                          | ((rgba4 & 0x000F) << 4) | (rgba4 & 0x000F);
                    }
                } else if (paletteFormat == 21781) { // ARGB1555
                    for (int i = 0; i < entryCount; i++) {
                        int val = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8);
                        // The top bit gives opaque or fully transparent. Each 5-bit channel goes
                        // to the top of its byte, so 0xFC00 becomes 0xFFF80000.
                        int alpha = 255 << 24;

                        if ((val & 0x8000) != 0x8000) {
                            alpha = 0;
                            hasAlpha = true;
                        }

                        palettes[pi][i] = alpha
                                          | ((val & 0x7C00) << 9)
                                          | ((val & 0x03E0) << 6)
                                          | ((val & 0x001F) << 3);
                    }
                } else if (paletteFormat == 25861) { // RGB565
                    for (int i = 0; i < entryCount; i++) {
                        int val = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8);
                        int alpha = 255 << 24;

                        // Only the one value 63519 is keyed as transparent; every other entry is
                        // opaque. 0xFFFF expands to 0xFFF8FCF8.
                        if (val == 63519) {
                            alpha = 0;
                            hasAlpha = true;
                        }

                        palettes[pi][i] = alpha
                                          | ((val & 0xF800) << 8)
                                          | ((val & 0x07E0) << 5)
                                          | ((val & 0x001F) << 3);
                    }
                }
            }

            // Two-byte pixel format code, matched against the constants in decodePixels.
            pixelFormat = (short) ((src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8));

            if (pixelFormat == 25840) {
                // RLE: bits per palette index
                int highestIndex = entryCount - 1;
                indexMask = 1;
                indexShift = 1;

                for (; highestIndex != 0; highestIndex >>= 1) {
                    indexMask <<= 1;
                    indexShift++;
                }
                indexMask--;
            }

            if (frameCount > 0) {
                dataOffsets = new int[frameCount];
            }

            // Frame pixel data (indexed; palette applied later)

            if (frameCount > 0) {
                // Two passes over the same 2-byte length prefixes: the first sums the lengths into
                // offsets, then one array is allocated and the second pass copies. Lengths 10 and
                // 6 give offsets 0 and 10 and a total of 16.
                int total = 0;
                int pos = p;

                for (int i = 0; i < frameCount; i++) {
                    int frameLength = (src[pos++] & 0xFF) + ((src[pos++] & 0xFF) << 8);
                    dataOffsets[i] = total;
                    pos += frameLength;
                    total += frameLength;
                }

                pixelData = new byte[total];

                for (int i = 0; i < frameCount; i++) {
                    int frameLength = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8);
                    System.arraycopy(src, p, pixelData, dataOffsets[i], frameLength);
                    p += frameLength;
                }
            }

            // Optional re-mapping tables

            activeRemap = -1;
            // Remap tables exist only if bytes remain before len; otherwise no table exists and
            // activeRemap stays -1.
            remapCount = 0;

            if (p < len) {
                frameRemap = new int[16][];

                remapCount = src[p++] & 0xFF;

                for (int remap = 0; remap < remapCount; remap++) {
                    // The byte count is read high byte first, unlike the rest of the stream. It
                    // covers 4-byte pairs of little-endian frame index and replacement that are
                    // written over an identity table.
                    short count = (short) (((src[p++] & 0xFF) << 8) + (src[p++] & 0xFF));

                    frameRemap[remap] = new int[frameCount];

                    for (int i = 0; i < frameCount; i++) {
                        frameRemap[remap][i] = i;
                    }

                    int end = p + count;
                    while (p < end) {
                        int idx = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8);
                        int mapped = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8);
                        frameRemap[remap][idx] = mapped;
                    }
                }
            }
            return;
        } catch (Throwable t) {
            // Also catches errors such as OutOfMemoryError. Only the message survives, not the
            // cause or stack.
            throw new RuntimeException(t.getMessage());
        }
    }

    /**
     * After this, decodePixels returns null, so only cached Images and fill frames still draw.
     * buildImageCache must run first for frames that need pixels.
     */
    final void releaseData() {
        pixelData = null;
        dataOffsets = null;
         System.gc();
    }


    // Image cache

    final void cachePalettes(int mask) {
        // Bit n of the low 8 bits of mask caches palette n; mask 5 caches palettes 0 and 2.
        // Palettes 8 and up are never selected here.
        for (int pal = 0; pal < paletteCount; pal++) {
            if ((1 << pal & (mask & 255)) != 0) {
                buildImageCache(pal, 0, -1, -1);
            }
        }
    }

    /**
     * Decodes every leaf frame with the given palette and keeps one Image per frame. Frames
     * already cached, fill frames and zero-sized frames are skipped. The palette must be below
     * paletteCount, the size of the cache's outer array.
     */
    final void buildImageCache(int palette, int _0, int __, int ___) {
        if (frameCount == 0) {
            return;
        }

        final int frameStart = 0;
        final int frameEnd = frameCount - 1;

        if (imageCache == null) {
            // The outer array is created once, sized by paletteCount.
            imageCache = new Image[paletteCount][];
        }

        if (imageCache[palette] == null) {
            imageCache[palette] = new Image[frameCount];
        }

        final int savedPalette = paletteIndex;
        // decodePixels reads paletteIndex, so it is switched for the loop and restored afterwards.
        paletteIndex = palette;

        for (int frameIdx = frameStart; frameIdx <= frameEnd; frameIdx++) {
            if (fillMarks == null || fillMarks[frameIdx] != (byte) 254) {
                if (imageCache[palette][frameIdx] == null) {
                    final int w = frameWidth[frameIdx] & 255;
                    final int h = frameHeight[frameIdx] & 255;

                    if (w > 0 && h > 0) {
                        int[] pixels = decodePixels(frameIdx);

                        if (pixels != null) {
                            // Alpha is decided per frame from its own decoded pixels, not from the
                            // resource-wide hasAlpha.
                            boolean alpha = false;

                            for (int i = 0, n = w * h; i < n; i++) {
                                if ((pixels[i] & 0xFF000000) != 0xFF000000) {
                                    alpha = true;
                                    break;
                                }
                            }

                            // The Image is built before the next decodePixels call overwrites the
                            // shared buffer.
                            imageCache[palette][frameIdx] = Image.createRGBImage(pixels, w, h, alpha);
                        }
                    }
                }
            }
        }

        paletteIndex = savedPalette;
         System.gc();
    }

    /**
     * Drops every cached Image so the next drawSprite decodes again. This needs pixelData, which
     * releaseData may already have dropped.
     */
    final void clearImageCache() {
        if (frameCount == 0) {
            return;
        }

        if (imageCache == null) {
            return;
        }

        for (int i = 0; i < paletteCount; i++) {
            if (imageCache[i] != null) {
                for (int j = 0; j < frameCount; j++) {
                    if (imageCache[i][j] != null) {
                        imageCache[i][j] = null;
                    }
                }

                imageCache[i] = null;
            }
        }

        imageCache = null;
         System.gc();
    }

    /**
     * Drops layout, pixel, palette, remap and cache arrays. Most methods index these arrays, so
     * the instance needs parseData again before further use.
     */
    final void releaseBuffers() {
        frameWidth = null;
        frameHeight = null;
        partCounts = null;
        partStart = null;
        frameBoxes = null;
        frameBoxesAlt = null;
        rectStart = null;
        partOffsets = null;
        animFrameCounts = null;
        animStart = null;
        frameData = null;
        pixelData = null;
        dataOffsets = null;

        if (frameRemap != null) {
            for (int i = 0; i < frameRemap.length; i++) {
                frameRemap[i] = null;
            }

            frameRemap = null;
        }

        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }

            palettes = null;
        }

        if (imageCache != null) {
            for (int i = 0; i < imageCache.length; i++) {
                imageCache[i] = null;
            }

            imageCache = null;
        }
    }


    // Frame accessors

    final void setActiveRemap(int index) {
        // Index into frameRemap, or -1 for none; it affects only leaf frames drawn by drawSprite.
        activeRemap = index;
    }

    final int getFrameDelay(int anim, int frame) {
        // Byte 1 of the sequence's frame record, read unsigned as a tick count.
        return frameData[(animStart[anim] + frame) * 5 + 1] & 255;
    }

    final int getFrameCount(int anim) {
        return animFrameCounts[anim] & 255;
    }

    final int getPartCount(int frame) {
        return partCounts[frame] & 255;
    }

    /**
     * Sum of the delays: delays 3, 3, 4 give 10.
     */
    final int getTotalDuration(int anim) {
        int time = 0;
        for (int i = 0; i < getFrameCount(anim); i++) {
            time += getFrameDelay(anim, i);
        }
        return time;
    }

    /**
     * Returns the first frame whose cumulative end passes time. With delays 3, 3, 4, time 5 gives
     * frame 1, and any time of 10 or more gives the last frame.
     */
    final int getFrameAtTime(int anim, int time) {
        int elapsed = 0;
        for (int i = 0; i < getFrameCount(anim); i++) {
            if ((elapsed += getFrameDelay(anim, i)) > time) {
                return i;
            }
        }

        return getFrameCount(anim) - 1;
    }

    /**
     * The last frame's rectangles run to the end of frameBoxes. With rectStart 0, 2, 3 and 16
     * bytes, frame 0 has 2 rectangles and frame 2 has 4 - 3 = 1.
     */
    private int getRectCount(int frame) {
        if (frame == rectStart.length - 1) {
            return frameBoxes.length / 4 - rectStart[frame];
        }

        return rectStart[frame + 1] - rectStart[frame];
    }

    /**
     * Signed x of the frame's first rectangle. Text layout adds it to every glyph's advance.
     */
    private int getRectX(int idx) {
        idx = rectStart[idx] << 2;
        return frameBoxes[idx];
    }

    /**
     * Width of the first rectangle of frame i, used as the glyph advance.
     */
    final int getGlyphWidth(int i) {
        int offset = rectStart[i] << 2;
        return frameBoxes[offset + 2] & 255;
    }

    /**
     * Height of frame 0's first rectangle, whatever i is; all text layout uses this as the line
     * height.
     */
    private int getLineHeight(int i) {
        int offset = rectStart[0] << 2;
        return frameBoxes[offset + 3] & 255;
    }

    /**
     * Wide records store x as a 16-bit value with an unsigned low byte and a signed high byte, so
     * bytes 0x38, 0xFF give -200. Narrow records store one signed byte.
     */
    final int getAnchorX(int frame, int partIdx) {
        if (wideRecords) {
            int idx = (partStart[frame] + partIdx) * 6;
            return (partOffsets[idx + 1] & 0xFF) + (partOffsets[idx + 2] << 8);
        }

        int idx = (partStart[frame] + partIdx) << 2;
        return partOffsets[idx + 1];
    }

    /**
     * Ten-bit composite frame index: byte 0 plus the top two bits of byte 4 as bits 8 and 9. Bytes
     * 0x05 and 0x40 give 261.
     */
    final int getFrameIndex(int anim, int frame) {
        int idx = (animStart[anim] + frame) * 5;
        return (frameData[idx] & 255) | ((frameData[idx + 4] & 0xC0) << 2);
    }

    /**
     * Same ten-bit index as getFrameIndex, taken from a part record; the flags byte is byte 5 in
     * wide records and byte 3 in narrow ones.
     */
    final int getPartFrame(int frame, int part) {
        int idx;
        int flags;
        if (wideRecords) {
            idx = (partStart[frame] + part) * 6;
            flags = partOffsets[idx + 5] & 0xFF;
        } else {
            idx = (partStart[frame] + part) << 2;
            flags = partOffsets[idx + 3] & 0xFF;
        }

        return (partOffsets[idx] & 0xFF) | ((flags & 0xC0) << 2);
    }

    /**
     * Writes the box as left, top, right, bottom: x -4, y -10, w 8, h 10 give -4, -10, 4, 0. Under
     * flag 0x8000 it reads the frame's first rectangle, otherwise its single alt box. Returns
     * false when the box array is absent, an index is out of range, or the box is 0 by 0.
     */
    final boolean fillFrameRect(int[] rect, int anim, int frame, boolean flip) {
        int idx = (animStart[anim] + frame) * 5;
        frame = (frameData[idx] & 255) | ((frameData[idx + 4] & 0xC0) << 2);

        final boolean newFormat = (flags & 0x8000) != 0;
        if (newFormat && frameBoxes == null) {
            return false;
        }

        if (!newFormat && frameBoxesAlt == null) {
            return false;
        }

        byte x;
        byte y;
        int w;
        int h;

        try {
            if (newFormat) {
                idx = rectStart[frame] << 2;

                x = frameBoxes[idx++];
                y = frameBoxes[idx++];
                w = frameBoxes[idx++] & 255;
                h = frameBoxes[idx] & 255;
            } else {
                idx = frame << 2;

                x = frameBoxesAlt[idx++];
                y = frameBoxesAlt[idx++];
                w = frameBoxesAlt[idx++] & 255;
                h = frameBoxesAlt[idx] & 255;
            }

            rect[0] = x;
            rect[2] = x + w;
            rect[1] = y;
            rect[3] = y + h;
        } catch (Exception e) {
            return false;
        }

        if (w == 0 && h == 0) {
            return false;
        }

        return true;
    }

    /**
     * Reads rectangle number part of the resolved frame, only under flag 0x8000. When the frame
     * has no such rectangle it writes all zeros and returns false.
     */
    final boolean fillRectForPart(int part, int[] rect, int anim, int frame, boolean flip) {
        int idx = (animStart[anim] + frame) * 5;
        frame = (frameData[idx] & 255) | ((frameData[idx + 4] & 0xC0) << 2);

        final boolean newFormat = (flags & 0x8000) != 0;

        if (!newFormat) {
            return false;
        }

        if (frameBoxes == null) {
            return false;
        }

        if (getRectCount(frame) > part) {
            idx = (rectStart[frame] << 2) + (part << 2);

            byte x = frameBoxes[idx++];
            byte y = frameBoxes[idx++];
            int w = frameBoxes[idx++] & 255;
            int h = frameBoxes[idx] & 255;

            rect[0] = x;
            rect[2] = x + w;
            rect[1] = y;
            rect[3] = y + h;

            if (w == 0 && h == 0) {
                return false;
            }

            return true;
        }

        rect[0] = 0;
        rect[2] = 0;
        rect[1] = 0;
        rect[3] = 0;

        return false;
    }

    /**
     * Reads the frame's second rectangle, 4 bytes past its first. Frames with fewer than two
     * rectangles get zeros and false.
     */
    final boolean fillRectAlt(int[] rect, int anim, int frame, boolean flip) {
        int idx = (animStart[anim] + frame) * 5;
        frame = (frameData[idx] & 255) | ((frameData[idx + 4] & 0xC0) << 2);

        final boolean newFormat = (flags & 0x8000) != 0;

        if (!newFormat) {
            return false;
        }

        if (frameBoxes == null) {
            return false;
        }

        if (getRectCount(frame) >= 2) {
            idx = (rectStart[frame] << 2) + 4;

            byte x = frameBoxes[idx++];
            byte y = frameBoxes[idx++];
            int w = frameBoxes[idx++] & 255;
            int h = frameBoxes[idx] & 255;

            rect[0] = x;
            rect[2] = x + w;
            rect[1] = y;
            rect[3] = y + h;

            if (w == 0 && h == 0) {
                return false;
            }

            return true;
        }

        rect[0] = 0;
        rect[2] = 0;
        rect[1] = 0;
        rect[3] = 0;

        return false;
    }

    /**
     * Horizontal offset change from the previous frame record in the sequence. Offsets 2 then 5
     * give 3, or -3 with flag bit 1. Frame 0 returns its own offset, and any i above 0 returns 0.
     */
    final int getFrameXAdvance(int anim, int frame, int i, int flags) {
        if (i > 0) {
            return 0;
        }

        int prev = 0;
        if (frame != 0) {
            prev = frameData[(animStart[anim] + frame - 1) * 5 + 2];
        }

        int curr = frameData[(animStart[anim] + frame) * 5 + 2];
        int dx = curr - prev;

        if ((flags & 1) != 0) {
            return -dx;
        }

        return dx;
    }

    /**
     * Vertical counterpart of getFrameXAdvance, without any flip handling.
     */
    final int getFrameYAdvance(int anim, int frame, int i, int flags) {
        if (i > 0) {
            return 0;
        }

        int prev = 0;
        if (frame != 0) {
            prev = frameData[(animStart[anim] + frame - 1) * 5 + 3];
        }

        int curr = frameData[(animStart[anim] + frame) * 5 + 3];
        return curr - prev;
    }


    // Sprite and box rendering

    final void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags,
                         int _0, int __) {
        // Draws the record's composite frame at x, y without its x and y offsets. Because & binds
        // tighter than ^, the record's low four flag bits are XORed into flags.
        int idx = (animStart[anim] + frame) * 5;
        drawParts(g, (frameData[idx] & 255) | ((frameData[idx + 4] & 0xC0) << 2), x, y,
                  flags ^ frameData[idx + 4] & 15, 0, 0);
    }

    /**
     * Flag bit 1 mirrors horizontally and bit 2 mirrors vertically: each part's offset is
     * subtracted instead of added. Nested composite parts recurse with flips combined by XOR, so
     * two mirrors cancel out.
     */
    final void drawParts(Graphics g, int frame, int x, int y, int flags,
                         int _0, int __) {
        int partLength = getPartCount(frame);

        for (int part = 0; part < partLength; part++) {
            int idx;
            int frameIdx;
            final int partFrameFlags;

            if (wideRecords) {
                idx = (partStart[frame] + part) * 6;
                partFrameFlags = partOffsets[idx + 5] & 255;
            } else {
                idx = (partStart[frame] + part) << 2;
                partFrameFlags = partOffsets[idx + 3] & 255;
            }
            // Part target index, ten bits as in getPartFrame.
            frameIdx = (partOffsets[idx] & 255) | ((partFrameFlags & 0xC0) << 2);

            // Compute relative offset based on standard or wide record layout
            int xOff;
            int yOff;
            if (wideRecords) {
                // Wide offsets are 16-bit values whose high byte is signed, the same decoding as
                // getAnchorX.
                if ((flags & 1) != 0) {
                    xOff = x - ((partOffsets[idx + 1] & 0xFF) + (partOffsets[idx + 2] << 8));
                } else {
                    xOff = x + ((partOffsets[idx + 1] & 0xFF) + (partOffsets[idx + 2] << 8));
                }
                if ((flags & 2) != 0) {
                    yOff = y - ((partOffsets[idx + 3] & 0xFF) + (partOffsets[idx + 4] << 8));
                } else {
                    yOff = y + ((partOffsets[idx + 3] & 0xFF) + (partOffsets[idx + 4] << 8));
                }
            } else {
                if ((flags & 1) != 0) {
                    xOff = x - partOffsets[idx + 1];
                } else {
                    xOff = x + partOffsets[idx + 1];
                }
                if ((flags & 2) != 0) {
                    yOff = y - partOffsets[idx + 2];
                } else {
                    yOff = y + partOffsets[idx + 2];
                }
            }

            if ((partFrameFlags & 16) != 0) {
                drawParts(g, frameIdx, xOff, yOff, flags ^ partFrameFlags & 15,
                          _0, __);
            } else {
                // When mirrored, the offset gives the sprite's far edge, so it is moved back by
                // the leaf width. x 100, offset 10 and width 16 give a left edge of 74.
                if ((flags & 1) != 0) {
                    xOff -= frameWidth[frameIdx] & 255;
                }

                if ((flags & 2) != 0) {
                    yOff -= frameHeight[frameIdx] & 255;
                }

                drawSprite(g, frameIdx, xOff, yOff, flags ^ partFrameFlags & 15);
            }
        }
    }

    /**
     * Resolves the remap, rejects blank and fully clipped frames, then draws a fill, a cached
     * Image, or freshly decoded pixels.
     */
    final void drawSprite(Graphics g, int frame, int x, int y, int flags) {
        if (activeRemap >= 0) {                 // apply active re-mapping, if any active
            frame = frameRemap[activeRemap][frame];
        }

        int w = frameWidth[frame] & 255;                // get width and height of frame
        int h = frameHeight[frame] & 255;

        if (w <= 0 || h <= 0) {                   // check the frame isn't blank
            return;
        }

        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();

        // Rejects the frame only when its rectangle lies wholly outside the clip, so a partly
        // visible frame is still drawn.
        if (x + w < cX || y + h < cY || x >= cX + cW || y >= cY + cH) {
            return;                             // skip frames outside the clip rectangle
        }

        int[] pixels;

        Image img = null;

        if (fillMarks != null && fillMarks[frame] == (byte) 254) {
            g.setColor(fillColors[frame]);      // check for and draw any fill rectangle

            if ((flags & 4) != 0) {
                // With flag bit 4 the fill rectangle is drawn with width and height exchanged.
                g.fillRect(x, y, h, w);
            } else {
                g.fillRect(x, y, w, h);
            }

            return;
        }

        // Cache lookup uses the current paletteIndex, so a palette that was never cached falls
        // through to decoding.
        if (imageCache != null) {
            if (imageCache[paletteIndex] != null) {
                img = imageCache[paletteIndex][frame];
            }
        }

        if (img == null) {
            if ((pixels = decodePixels(frame)) == null) {
                return;
            }

            // Unflipped frames are drawn straight from the pixel buffer;
            // flipped ones need an image for the transform.
            if ((flags & 1) != 0 || (flags & 2) != 0) {
                // A new Image is made on every flipped draw, with alpha taken from the
                // resource-wide hasAlpha.
                img = Image.createRGBImage(pixels, w, h, hasAlpha);
            } else {
                // Draws the pixel buffer with a scan length of w.
                GameCanvas.drawClippedRgb(g, pixels, 0, w, x, y, w, h, hasAlpha);
                return;
            }
        }

        // Draw the image with the transform matching the flip flags
        int iw = img.getWidth();
        int ih = img.getHeight();

        // Bit 1 alone mirrors (TRANS_MIRROR), bit 2 alone flips vertically (TRANS_MIRROR_ROT180),
        // and both give TRANS_ROT180. Anchor 0 places the top-left corner at x, y.
        if ((flags & 1) != 0) {
            if ((flags & 2) != 0) {
                g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_ROT180, x, y, 0);
            } else {
                g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_MIRROR, x, y, 0);
            }
        } else {
            if ((flags & 2) != 0) {
                g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
            } else {
                g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_NONE, x, y, 0);
            }
        }
    }

    /**
     * Expands frame pixels through palettes[paletteIndex] into the shared pixelBuffer and returns
     * that buffer. Returns null when pixel data has been released, the frame exceeds the buffer,
     * or the palette slot is empty.
     */
    private int[] decodePixels(int frame) {
        int w;
        int h;
        int[] palette;
        int[] imgPixels;

        if (pixelData == null) {
            return null;
        }

        if (dataOffsets == null) {
            return null;
        }

        w = frameWidth[frame] & 255;
        h = frameHeight[frame] & 255;

        if (pixelBuffer == null) {
            pixelBuffer = new int[18432];
        }

        if (w * h > pixelBuffer.length) {
            return null;
        }

        imgPixels = pixelBuffer;
        if ((palette = palettes[paletteIndex]) == null) {
            return null;
        }

        int p = dataOffsets[frame];
        int pc = 0;
        byte[] d = pixelData;

        // Writes run + 1 pixels per byte. With mask 15 and shift 5, byte 0x43 gives palette index
        // 3 repeated 3 times.
        if (pixelFormat == 25840) {
            // Run-length: low bits index the palette, high bits give the repeat count
            for (int i = 0, n = w * h; i < n; ) {
                int code = d[p++] & 0xFF;
                int px = palette[code & indexMask];

                for (int run = code >> indexShift; run-- >= 0; i++) {
                    imgPixels[pc++] = px;
                }
            }
        } else if (pixelFormat == 10225) {
        	// RLE compressed
            for (int i = 0, n = w * h; i < n; ) {
                // 0x83 0x07 gives three pixels of colour 7, while a byte below 128 is one pixel of
                // that index. A repeat of 0x80 produces no pixels and moves on.
                int code = d[p++] & 255;

                if (code > 127) {
                	// Repeat the next byte's value.
                    int px = palette[d[p++] & 255];
                    int run = code - 128;

                    while (run-- > 0) {
                        imgPixels[pc++] = px;
                        i++;
                    }
                } else {
                	// Single raw palette index.
                    imgPixels[pc++] = palette[code];
                    i++;
                }
            }
        } else if (pixelFormat == 22258) {
        	// RLE compressed
            for (int i = 0, n = w * h; i < n; ) {
                // 0x82 a b gives two literal pixels a, b, and 0x05 c gives five pixels of colour
                // c.
                int code = d[p++] & 255;
                int px;
                int run;

                if (code > 127) {
                	// A literal block of code - 128 raw palette indices.
                    run = code - 128;

                    while (run-- > 0) {
                        imgPixels[pc++] = palette[d[p++] & 255];
                        i++;
                    }
                } else {
                	// A run of code pixels of one palette colour.
                    px = palette[d[p++] & 255];
                    run = code;

                    while (run-- > 0) {
                        imgPixels[pc++] = px;
                        i++;
                    }
                }
            }
        } else if (pixelFormat == 5632) {
        	// 4 bits per pixel packed
            for (int i = 0, n = w * h; i < n; i += 2) {
                // Two pixels per byte, high nibble first, so 0x3A gives indices 3 then 10.
                imgPixels[pc++] = palette[(d[p] >> 4) & 15];
                imgPixels[pc++] = palette[d[p] & 15];
                p++;
            }
        } else if (pixelFormat == 1024) {
        	// 2 bits per pixel packed
            for (int i = 0, n = w * h; i < n; i += 4) {
                // Four pixels per byte, most significant pair first, so 0xE4 gives indices 3, 2,
                // 1, 0.
                imgPixels[pc++] = palette[(d[p] >> 6) & 3];
                imgPixels[pc++] = palette[(d[p] >> 4) & 3];
                imgPixels[pc++] = palette[(d[p] >> 2) & 3];
                imgPixels[pc++] = palette[(d[p]) & 3];
                p++;
            }
        } else if (pixelFormat == 512) {
        	// 1 bit per pixel packed
            for (int i = 0, n = w * h; i < n; i += 8) {
                // Eight pixels per byte, most significant bit first, using palette entries 0 and
                // 1.
                imgPixels[pc++] = palette[(d[p] >> 7) & 1];
                imgPixels[pc++] = palette[(d[p] >> 6) & 1];
                imgPixels[pc++] = palette[(d[p] >> 5) & 1];
                imgPixels[pc++] = palette[(d[p] >> 4) & 1];
                imgPixels[pc++] = palette[(d[p] >> 3) & 1];
                imgPixels[pc++] = palette[(d[p] >> 2) & 1];
                imgPixels[pc++] = palette[(d[p] >> 1) & 1];
                imgPixels[pc++] = palette[(d[p]) & 1];
                p++;
            }
        } else if (pixelFormat == 22018) {
        	// Uncompressed 8-bit indices
            for (int i = 0, n = w * h; i < n; i++) {
                imgPixels[pc++] = palette[d[p++] & 255];
            }
        }

        return imgPixels;
    }


    // Text rendering

    final void setPaletteIndex(int index) {
        // Chooses the palette for decoding and for the cache row; drawTextLine's '{' and '}'
        // markup overwrites it.
        paletteIndex = index;
    }

    final void setLineSpacing(int i) {
        lineSpacing = i;
    }

    final void setCharSpacing(int i) {
        charSpacing = i;
    }

    /**
     * Splits at the first "~": the left part is drawn left-aligned at x 25, and the right part is
     * wrapped to width 93 and centred at x 167. Strings without "~" draw nothing.
     */
    final void drawSplitText(Graphics g, String s, int y) {
        final int i;

        if ((i = s.indexOf("~")) <= -1 || i >= s.length()) {
            return;
        }

        drawText(g, s.substring(0, i), 25, y, Graphics.LEFT | Graphics.VCENTER);
        drawTextBlock(g, s.substring(i + 1), 167, y, 93, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws characters clipStart to clipEnd, or the whole string, as glyph frames. A space
     * advances by glyph 0's width, '|' starts a new line, '{' switches to palette 1 and '}' to
     * palette 0. Any other char is mapped through mapCode to a frame index.
     */
    private void drawTextLine(Graphics g, String s, int x, int y,
                              int charLimit, int anchor) {
        // shift by the first part's y offset
        y -= partOffsets[2];

        // RIGHT and HCENTER align on the widest line, BOTTOM and VCENTER on the total height. A
        // width of 60 with HCENTER moves x left by 30.
        if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            // The measuring pass treats characters as the drawing pass does, except that a space
            // uses fixedAdvance when it is set.
            maxLineWidth = 0;
            totalHeight = getLineHeight(0);

            int lineWidth = 0;

            final int startChar = clipStart >= 0 ? clipStart : 0;
            final int endChar = clipEnd >= 0 ? clipEnd : s.length();

            for (int i = startChar; i < endChar; i++) {
                final int chr;

                if ((chr = s.charAt(i)) == 32) {
                    lineWidth += charSpacing
                                 + (fixedAdvance != -1 ? fixedAdvance : getGlyphWidth(0));
                } else if (chr == 124) {
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }

                    lineWidth = 0;
                    totalHeight += lineSpacing + getLineHeight(0);
                } else if (chr == 123 || chr == 125) {
                    // nothing
                } else {
                    final int index = mapCode(chr);

                    lineWidth += charSpacing
                                 + (fixedAdvance != -1 ? fixedAdvance : getGlyphWidth(index))
                                 + getRectX(index);
                }
            }

            if (lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }

            if ((anchor & Graphics.RIGHT) != 0) {
                x -= maxLineWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= maxLineWidth >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= totalHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= totalHeight >> 1;
            }
        }

        int pX = x;
        int pY = y;

        // The limit applies only when a clip end is set. clipEnd 40 with charLimit 25 stops at
        // index 25, and this change to the static clipEnd stays until layoutText resets it.
        if (charLimit > 0 && clipEnd > charLimit) {
            clipEnd = charLimit;
        }

        final int startChar = clipStart >= 0 ? clipStart : 0;
        final int endChar = clipEnd >= 0 ? clipEnd : s.length();

        for (int i = startChar; i < endChar; i++) {
            final int chr;

            if ((chr = s.charAt(i)) == 32) {
                pX += charSpacing + getGlyphWidth(0);
            } else if (chr == 124) {
                pX = x;
                pY += lineSpacing + getLineHeight(0);
            } else if (chr == 123) {
                // The palette switch lasts past this call; only layoutText restores the saved
                // palette afterwards.
                paletteIndex = 1;
                altColor = true;
            } else if (chr == 125) {
                paletteIndex = 0;
                altColor = false;
            } else {
                int index = mapCode(chr);

                if (fixedAdvance != -1) {
                    // Because - binds tighter than >>, this centres the glyph in its fixed cell.
                    // Advance 10 with width 6 shifts it right by 2; the step after drawing then
                    // adds 10 - 2 = 8, plus spacing and the rectangle x.
                    pX += fixedAdvance - getGlyphWidth(index) >> 1;
                }

                // The glyph is the composite frame numbered by the mapped index, drawn unflipped.
                drawParts(g, index, pX, pY, 0, 0, 0);

                pX += charSpacing
                      + (fixedAdvance != -1 ? fixedAdvance - (fixedAdvance - getGlyphWidth(index) >> 1)
                         : getGlyphWidth(index)) + getRectX(index);
            }
        }
    }

    /**
     * No character limit; it honours whatever static clip range is current.
     */
    final void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawTextLine(g, s, x, y, -1, anchor);
    }

    /**
     * Full-parameter form with no character limit; mode picks drawing or which measurement to
     * return.
     */
    final int drawTextBlock(Graphics g, String s, int x, int y,
                            int maxWidth, int firstLine, int lineCount,
                            int anchor, int mode) {
        return layoutText(g, s, x, y, maxWidth, firstLine, lineCount, -1,
                          anchor, mode);
    }

    // Wraps the text to maxWidth; mode 0/2 draw it, the others only measure.
    private int layoutText(Graphics g, String s, int x, int y,
                           int maxWidth, int firstLine, int lineCount,
                           int charLimit, int anchor, int mode) {
        // Each space stores its index as the current line's candidate end, and each '|' fixes a
        // line end. wordBoundaries holds at most 200 line ends.
        int chr;
        int lineCursor = 0;

        final int paragraphLength = s.length();

        final int[] wordBoundaries = new int[200];
        int lineWidth = 0;
        int wordWidth = 0;
        int maxLineWidth = 0;
        boolean forcedSplit = false;

        for (int i = 0; i < paragraphLength; i++) {
            try {
                if ((chr = s.charAt(i)) == 32) {
                    forcedSplit = false;
                    wordWidth = lineWidth;
                    wordBoundaries[lineCursor] = i;

                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }

                    lineWidth += charSpacing
                                 + (fixedAdvance != -1 ? fixedAdvance : getGlyphWidth(0));
                } else if (chr == 124) {
                    forcedSplit = false;

                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }

                    lineWidth = 0;
                    wordWidth = 0;
                    wordBoundaries[lineCursor++] = i;
                } else if (chr == 123 || chr == 125) {
                    // nothing
                } else {
                    final int index = mapCode(chr);

                    // When a glyph pushes the width past maxWidth, the line breaks at the last
                    // space, and the new line starts with the width after that space. maxWidth 50,
                    // width 40 at the space and 56 after the glyph give 56 - 40 - charSpacing.
                    if ((lineWidth += charSpacing
                                      + (fixedAdvance != -1 ? fixedAdvance
                                         : getGlyphWidth(index)) + getRectX(index)) > maxWidth) {
                        lineWidth = lineWidth - wordWidth - charSpacing;
                        wordWidth = 0;
                        lineCursor++;

                        if (lineWidth > maxLineWidth) {
                            maxLineWidth = lineWidth;
                            forcedSplit = true;
                        }
                    }
                }
            } catch (Throwable t) {
                // skip characters that cannot be measured
            }
        }

        // If the widest line came from the last wrap, with no later space or bar, and there is
        // more than one line, one line is removed from the count.
        if (forcedSplit && lineCursor > 1) {
            lineCursor--;
        }

        // The string length closes the last line, and lineCursor becomes the line count.
        wordBoundaries[lineCursor++] = paragraphLength;

        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }

        int total;
        // Lines times line height plus spacing, minus one spacing: 3 lines of height 12 with
        // spacing 2 give 40. Modes 2 and 3 use the requested lineCount instead of the wrapped
        // count.
        final int lineHeight = lineSpacing + getLineHeight(0);

        if (mode == 2 || mode == 3) {
            total = lineHeight * lineCount - lineSpacing;
        } else {
            total = lineHeight * lineCursor - lineSpacing;
        }

        if (mode == 0 || mode == 2) {
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= total >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= total;
            }

            // Mode 0 draws every wrapped line; mode 2 draws only the requested window.
            if (mode == 0) {
                firstLine = 0;
                lineCount = lineCursor;
            }

            final int savedPalette = paletteIndex;

            for (int line = firstLine; line < (firstLine + lineCount > lineCursor ? lineCursor : firstLine + lineCount); line++) {
                // Each line starts just after the previous boundary character (a space or bar), so
                // that character is never drawn.
                clipStart = line > 0 ? wordBoundaries[line - 1] + 1 : 0;
                clipEnd = wordBoundaries[line];

                int split;
                // A "~" inside the line splits it: the left text is left-aligned at x 25 and the
                // rest right-aligned at x 213, both ignoring x.
                if ((split = s.indexOf("~", clipStart)) > -1 && split < clipEnd) {
                    int end = clipEnd;
                    clipEnd = split;
                    drawText(g, s, 25, y + (line - firstLine) * lineHeight,
                             Graphics.TOP | Graphics.LEFT);
                    clipStart = split + 1;
                    clipEnd = end;
                    drawText(g, s, 213, y + (line - firstLine) * lineHeight,
                             Graphics.TOP | Graphics.RIGHT);
                } else {
                    // y already holds the vertical anchor, so each line keeps only the horizontal
                    // anchor bits plus TOP. A limit inside this line truncates it, and lines
                    // starting past the limit draw nothing.
                    drawTextLine(g, s, x, y + (line - firstLine) * lineHeight,
                                 charLimit > clipEnd ? -1 : charLimit,
                                 anchor & (Graphics.RIGHT | Graphics.LEFT | Graphics.HCENTER)
                                 | Graphics.TOP);
                }
            }

            // Restoring the palette and clearing the clip range keeps later drawText calls drawing
            // whole strings in the caller's palette.
            paletteIndex = savedPalette;
            clipStart = -1;
            clipEnd = -1;
        }

        // Modes 2 and 3 return the wrapped line count, mode 4 the widest line, mode 5 the end
        // index of the window's last line, and modes 0 and 1 the block height.
        if (mode == 2 || mode == 3) {
            return lineCursor;
        }

        if (mode == 4) {
            return maxLineWidth;
        }

        if (mode == 5) {
            return wordBoundaries[(firstLine + lineCount > lineCursor ? lineCursor : firstLine
                                                                                     + lineCount) - 1];
        }

        return total;
    }

    /**
     * Wraps with the same rules as layoutText and returns the widest line and the block height,
     * each plus 4.
     */
    private int[] measureWrapped(String content, int maxWidth) {

        int chr;
        int lineCount = 0;

        int length = content.length();

        int[] wordBoundaries = new int[200];
        int pixelCursor = 0;
        int wordWidth = 0;
        int boxWidth = 0;
        boolean forcedNewline = false;

        for (int i = 0; i < length; i++) {
            try {
                if ((chr = content.charAt(i)) == 32) {
                    forcedNewline = false;
                    wordWidth = pixelCursor;
                    wordBoundaries[lineCount] = i;

                    if (pixelCursor > boxWidth) {
                        boxWidth = pixelCursor;
                    }

                    pixelCursor += charSpacing
                                   + (fixedAdvance != -1 ? fixedAdvance : getGlyphWidth(0));
                } else if (chr == 124) {
                    forcedNewline = false;


                    if (pixelCursor > boxWidth) {
                        boxWidth = pixelCursor;
                    }

                    pixelCursor = 0;
                    wordWidth = 0;
                    wordBoundaries[lineCount++] = i;
                } else if (chr == 123 || chr == 125) {
                    // nothing
                } else {
                    final int index = mapCode(chr);

                    if ((pixelCursor += charSpacing
                                        + (fixedAdvance != -1 ? fixedAdvance
                                           : getGlyphWidth(index))
                                        + getRectX(index)) > maxWidth) {
                        pixelCursor = pixelCursor - wordWidth - charSpacing;
                        wordWidth = 0;
                        lineCount++;

                        if (pixelCursor > boxWidth) {
                            boxWidth = pixelCursor;
                            forcedNewline = true;
                        }
                    }
                }
            } catch (Throwable t) {
                // skip characters that cannot be measured
            }
        }

        if (forcedNewline && lineCount > 1) {
            lineCount--;
        }

        wordBoundaries[lineCount++] = length;

        if (pixelCursor > boxWidth) {
            boxWidth = pixelCursor;
        }

        int height = (lineSpacing + getLineHeight(0)) * lineCount - lineSpacing;

        return new int[] {boxWidth + 4, height + 4};
    }

    final int[] measureText(String content, int maxWidth) {
        return measureWrapped(content, maxWidth);
    }

    /**
     * Draws every wrapped line, anchored to x and y as a block.
     */
    final void drawTextBlock(Graphics g, String s, int x, int y,
                             int maxWidth, int anchor) {
        drawTextBlock(g, s, x, y, maxWidth, -1, -1, anchor, 0);
    }

    /**
     * Mode 1 draws nothing, so g may be null.
     */
    final int getTextHeight(String s, int maxWidth) {
        return drawTextBlock(null, s, 0, 0, maxWidth, -1, -1, Graphics.TOP | Graphics.LEFT, 1);
    }

    /**
     * Draws lines firstLine onward, at most lineCount of them, centred or bottom-aligned on the
     * height of lineCount lines rather than of the whole text.
     */
    final void drawWrappedText(Graphics g, String s, int x, int y,
                               int maxWidth, int firstLine, int lineCount,
                               int charLimit, int anchor) {
        layoutText(g, s, x, y, maxWidth, firstLine, lineCount, charLimit,
                   anchor, 2);
    }

    final int getLineCount(String s, int maxWidth) {
        return drawTextBlock(null, s, 0, 0, maxWidth, -1, -1, Graphics.TOP | Graphics.LEFT, 3);
    }

    final int getTextWidth(String s, int maxWidth) {
        return drawTextBlock(null, s, 0, 0, maxWidth, -1, -1, Graphics.TOP | Graphics.LEFT, 4);
    }

    /**
     * Width 180 with 3 lines per page. The result is the string index that ends the page, and the
     * next page's text starts after it.
     */
    final int getPageEnd(String s, int _0, int firstLine, int __) {
        return drawTextBlock(null, s, 0, 0, 180, firstLine, 3, Graphics.TOP | Graphics.LEFT, 5);
    }


    // Animated frame rendering

    final void resetAnimations() {
        // Both arrays are created together in drawAnimated, so checking one covers both.
        if (animFrame != null) {
            for (int i = 0; i < animFrame.length; i++) {
                animFrame[i] = 0;
                animTicks[i] = 0;
            }
        }
    }

    final void resetAnimation(int index) {
        if (animFrame != null) {
            animFrame[index] = 0;
            animTicks[index] = 0;
        }
    }

    /**
     * Draws one sequence frame and, when advanceFrames is set, first steps the per-sequence
     * counters. A negative tick count or a zero delay suppresses drawing. With delay 3 each frame
     * is drawn on three consecutive calls, and a non-looping sequence stays on its last frame.
     */
    final void drawAnimated(Graphics g, int anim, boolean loop, int x,
                            int y, int flip,
                            boolean advanceFrames) {
        int frame;
        int delay;
        int offsetX;
        int offsetY;

        if (animFrame == null) {
            animFrame = new int[animFrameCounts.length];
            animTicks = new int[animFrameCounts.length];
        }

        if (animTicks[anim] < 0) {
            return;
        }

        if ((delay = getFrameDelay(anim, animFrame[anim])) == 0) {
            return;
        }

        // The counter is checked before incrementing and reset to 1, so after the first frame each
        // frame takes exactly delay calls.
        if (advanceFrames && animTicks[anim]++ >= delay) {
            animTicks[anim] = 1;
            animFrame[anim]++;

            if (animFrame[anim] >= getFrameCount(anim)) {
                if (loop) {
                    animFrame[anim] = 0;
                } else {
                    animFrame[anim]--;
                }
            }
        }

        final int idx = (animStart[anim] + animFrame[anim]) * 5;

        frame = getFrameIndex(anim, animFrame[anim]);

        // Frame offsets are mirrored along with the sprite
        if ((flip & 1) != 0) {
            // Relative to drawParts' x - offsetX, an offset of 5 at x 100 draws at 105 normally
            // and at 95 when mirrored.
            offsetX = frameData[idx + 2];
        } else {
            offsetX = -frameData[idx + 2];
        }

        if ((flip & 2) != 0) {
            offsetY = frameData[idx + 3];
        } else {
            offsetY = -frameData[idx + 3];
        }

        // The record's low four flag bits are XORed into the caller's flip before the composite
        // frame is drawn.
        drawParts(g, frame, x - offsetX, y - offsetY,
                  flip ^ frameData[idx + 4] & 15, 0, 0);
    }

    final void drawAnimatedDefault(Graphics g, int anim, boolean loop,
                                   int x, int y, int flip, int _0, int __) {
        // Frames advance on every call except while GameCanvas.gameMode is 8.
        drawAnimated(g, anim, loop, x, y, flip, GameCanvas.gameMode != 8);
    }


    // Character code mapping

    static void loadCodeMap(int[] codes) {
        // codes[0] is the bucket count N, then N primary (code, frame) pairs, then overflow
        // records of bucket index, pair count and pairs. {2, 66,4, 65,3, 0,1, 70,9} makes bucket 0
        // [66,4,70,9] and bucket 1 [65,3].
        int pos = 1;
        codeMapSize = codes[0];
        codeMap = new int[codeMapSize][];

        for (int i = 0; i < codeMapSize; i++) {
            codeMap[i] = new int[2];
            codeMap[i][0] = codes[pos++];
            codeMap[i][1] = codes[pos++];
        }

        for (int i = pos; i < codes.length;) {
            int index = codes[i++];
            int[] entry = new int[(codes[i++] << 1) + 2];
            entry[0] = codeMap[index][0];
            entry[1] = codeMap[index][1];

            for (int j = 0; j < entry.length - 2; j += 2) {
                entry[j + 2] = codes[i++];
                entry[j + 3] = codes[i++];
            }

            codeMap[index] = entry;
        }
    }

    /**
     * Looks in bucket code % codeMapSize: the primary pair first, then the overflow pairs. With
     * the map above, 70 gives frame 9 and 68 finds nothing.
     */
    private static int mapCode(int code) {
        int bucket = code % codeMapSize;

        if (codeMap[bucket][0] == code) {
            return codeMap[bucket][1];
        }

        int i = 2;
        int n = codeMap[bucket].length;

        for (; i < n; i += 2) {
            if (codeMap[bucket][i] == code) {
                break;
            }
        }

        if (i >= n) {
            // A code not in the map draws frame 1.
            return 1;
        }

        return codeMap[bucket][i + 1];
    }
}
