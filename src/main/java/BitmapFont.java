/*
 * Loads a packed sprite bank from a byte array and draws it either as composed frames or as a
 * bitmap font. loadData fills the size, frame-entry, glyph and palette tables and the per-sprite
 * pixel blocks. buildImages can then decode sprites into cached images for one palette. drawFrames
 * and drawFrame walk a frame's 4-byte entries, recursing into nested frames, and end in
 * drawSprite, which uses a cached image or decodes pixels on the fly through decodePixels. Text
 * drawing treats the entries of frame 0 as glyphs, and measureText, drawText and drawTextLines
 * share the static clip range and measured size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    /**
     * Two bytes per sprite, width then height, both read unsigned; sprite 0's width also serves as
     * the width of a space, and its height as the line height.
     */
    byte[] sizes;
    byte[] glyphCounts;
    /**
     * Per frame, the index of its first 4-byte entry in frameData; glyphCounts holds how many
     * entries the frame has.
     */
    short[] glyphIndex;
    byte[] glyphPositions;
    /**
     * Four bytes per entry: sprite number low byte, signed x offset, signed y offset, and a flag
     * byte holding the flip bits, the nested-frame bit and two high sprite-number bits.
     */
    byte[] frameData;
    byte[] extraIds;
    short[] extraIndex;
    byte[] frameInfo;
    /**
     * Per-set sprite number tables; drawSprite applies the set chosen by remapSet, and -1 turns
     * remapping off.
     */
    int[][] remaps;
    private int remapSet;
    int[][] palettes;
    int paletteCount;
    private int currentPalette;
    boolean hasAlpha;
    /**
     * Chooses how decodePixels unpacks pixelData: 1, 2, 4 or 8 bits per palette index, or
     * run-length coded.
     */
    short pixelFormat;
    byte[] pixelData;
    /**
     * Start of each sprite's pixel block in pixelData, stored as short and read back masked to
     * 0..65535.
     */
    short[] rowOffsets;
    /**
     * Cached images indexed by palette, then sprite, filled by buildImages; a null slot makes
     * drawSprite decode the sprite on each draw.
     */
    Sprite[][] frameImages;
    /**
     * Results of the last measureText call, shared by all fonts because they are static.
     */
    public static int textWidth;
    public static int textHeight;
    private int lineGap = 0;
    /**
     * When not -1, measureText and drawText only use the characters from clipStart up to but not
     * including clipEnd; drawTextLines sets both per line and resets them to -1.
     */
    static int clipStart = -1;
    static int clipEnd = -1;
    /**
     * Maps character codes 32 and above to glyph entry indices.
     */
    static byte[] charMap;
    /**
     * Shared output buffer of decodePixels, so a sprite must fit in 4500 pixels and each decode
     * overwrites the previous result.
     */
    static int[] scratchPixels = new int[4500];

    public BitmapFont() {
    }

    /**
     * Reads the bank starting at pos. Every count and length is a 16-bit little-endian value, and
     * a section whose count is zero is absent and leaves its array null. Any exception ends
     * loading silently and keeps whatever was filled so far.
     */
    final void loadData(byte[] data, int pos) {
        try {
            System.gc();
            // skip header bytes
            ++pos;
            ++pos;
            ++pos;
            ++pos;
            ++pos;
            ++pos;
            short maxSprite;
            // Sprite count; two size bytes follow for each sprite.
            if ((maxSprite = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
                this.sizes = new byte[maxSprite << 1];
                System.arraycopy(data, pos, this.sizes, 0, this.sizes.length);
                pos += this.sizes.length;
            }
            short maxFrame;
            // Number of 4-byte frame entries.
            if ((maxFrame = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
                this.frameData = new byte[maxFrame << 2];
                System.arraycopy(data, pos, this.frameData, 0, this.frameData.length);
                pos += this.frameData.length;
            }
            short maxGlyph;
            // Each frame record is a count byte, an unused byte and a 16-bit first-entry index;
            // four glyphPositions bytes per frame follow after all the records.
            if ((maxGlyph = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
                this.glyphCounts = new byte[maxGlyph];
                this.glyphIndex = new short[maxGlyph];
                for (int glyph = 0; glyph < maxGlyph; ++glyph) {
                    this.glyphCounts[glyph] = (byte) (data[pos++] & 0xFF);
                    ++pos;
                    this.glyphIndex[glyph] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
                int maxMapping = maxGlyph << 2;
                this.glyphPositions = new byte[maxMapping];
                for (int k = 0; k < maxMapping; ++k) {
                	this.glyphPositions[k] = (byte) (data[pos++] & 0xFF);
                }
            }
            short maxMappingA;
            if ((maxMappingA = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
                // Five bytes per entry.
                this.frameInfo = new byte[maxMappingA * 5];
                System.arraycopy(data, pos, this.frameInfo, 0, this.frameInfo.length);
                pos += this.frameInfo.length;
            }
            short extraCount;
            // Records with the same shape as the frame records: an id byte, an unused byte and a
            // 16-bit index.
            if ((extraCount = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
                this.extraIds = new byte[extraCount];
                this.extraIndex = new short[extraCount];
                for (int extra = 0; extra < extraCount; ++extra) {
                	this.extraIds[extra] = (byte) (data[pos++] & 0xFF);
                    ++pos;
                    this.extraIndex[extra] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }
            // Palettes and pixels are only stored when the bank has sprites.
            if (maxSprite <= 0) {
                System.gc();
            } else {
                short format = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                // Up to 16 palettes, each with the same number of entries, all in the format read
                // just before.
                this.paletteCount = data[pos++] & 255;
                int totalEntries = data[pos++] & 255;
                this.palettes = new int[16][];
                for (int pal = 0; pal < this.paletteCount; ++pal) {
                    this.palettes[pal] = new int[totalEntries];
                    switch (format) {
                        case -30584:
                            // 32-bit ARGB entries
                            for (int e = 0; e < totalEntries; ++e) {
                                int color = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
                                        + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                                // Any entry whose alpha byte is not 0xFF marks the whole bank as
                                // needing alpha.
                                if ((color & -16777216) != -16777216) {
                                	this.hasAlpha = true;
                                }
                                this.palettes[pal][e] = color;
                            }
                            break;
                        case 17476:
                            // 16-bit ARGB entries, each nibble expanded to a byte
                            for (int e = 0; e < totalEntries; ++e) {
                                int color = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                                if ((color & 0xf000) != 61440) {
                                    this.hasAlpha = true;
                                }
                                // Each 4-bit channel is repeated into both nibbles of its byte, so
                                // 0xF84C becomes 0xFF8844CC.
                                this.palettes[pal][e] = (color & 0xf000) << 16 | (color & 0xf000) << 12
                                        | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8
                                        | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf;
                            }
                            break;
                        default:
                            break;
                    }
                }
                this.pixelFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                if (maxSprite > 0) {
                    this.rowOffsets = new short[maxSprite];
                    int total = 0;
                    // The first pass only walks the length prefixes to record offsets and the
                    // total, so pixelData is allocated once at its exact size; the second pass
                    // copies the blocks.
                    int scan = pos;
                    for (int sprite = 0; sprite < maxSprite; ++sprite) {
                        short length = (short) ((data[scan++] & 255) + ((data[scan++] & 255) << 8));
                        this.rowOffsets[sprite] = (short) total;
                        scan += length;
                        total += length;
                    }
                    this.pixelData = new byte[total];
                    for (int sprite = 0; sprite < maxSprite; ++sprite) {
                        short length = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        System.arraycopy(data, pos, this.pixelData, this.rowOffsets[sprite] & '\uffff', length);
                        pos += length;
                    }
                }
                // Remapping starts switched off.
                this.remaps = new int[16][];
                this.remapSet = -1;
                System.gc();
            }
        } catch (Exception ex) {
             // Empty catch
        }
    }

    /**
     * Decodes sprites first..last with the given palette and caches them in frameImages[palette];
     * a last of -1 means up to the final sprite. With source >= 0 it instead shares the image
     * references already built for palette source, which must exist. The outer frameImages array
     * is sized by paletteCount on first use.
     */
    final void buildImages(int palette, int first, int last, int source) {
        if (this.sizes != null) {
            if (last == -1) {
                last = (this.sizes.length >> 1) - 1;
            }
            if (this.frameImages == null) {
                this.frameImages = new Sprite[this.paletteCount][];
            }
            if (this.frameImages[palette] == null) {
                this.frameImages[palette] = new Sprite[this.sizes.length >> 1];
            }
            if (source >= 0) {
                for (int sprite = first; sprite <= last; ++sprite) {
                    this.frameImages[palette][sprite] = this.frameImages[source][sprite];
                }
            } else {
                // decodePixels reads currentPalette, so it is switched for the loop and restored
                // afterwards.
                int savedPalette = this.currentPalette;
                this.currentPalette = palette;
                System.gc();
                for (int sprite = first; sprite <= last; ++sprite) {
                    int idx = sprite << 1;
                    int w = this.sizes[idx] & 255;
                    int h = this.sizes[idx + 1] & 255;
                    int[] pixels;
                    // Sprites of zero width or height get no image and keep a null slot.
                    if (w > 0 && h > 0 && (pixels = this.decodePixels(sprite, 0)) != null) {
                        boolean alpha = false;
                        int count = w * h;
                        // Each image gets alpha only if one of its own pixels is not fully opaque,
                        // independent of hasAlpha.
                        for (int k = 0; k < count; ++k) {
                            if ((pixels[k] & -16777216) != -16777216) {
                                alpha = true;
                                break;
                            }
                        }
                        Image image = Image.createRGBImage(pixels, w, h, alpha);
                        this.frameImages[palette][sprite] = new Sprite(image);
                    }
                }
                System.gc();
                this.currentPalette = savedPalette;
            }
            System.gc();
        }
    }

    /**
     * Draws every entry of the frame at x, y. Mod bit 1 flips along x and bit 2 along y; reserved1
     * and reserved2 are only passed along.
     */
    final void drawFrames(Graphics g, int frame, int x, int y, int mod, int reserved1, int reserved2) {
        byte count = this.glyphCounts[frame];
        for (int module = 0; module < count; ++module) {
            this.drawFrame(g, frame, module, x, y, mod, reserved1, reserved2);
        }
    }

    final void drawFrame(Graphics g, int frame, int module, int x, int y, int mod, int reserved1, int reserved2) {
        int idx = (this.glyphIndex[frame] + module) << 2;
        int cm = (this.frameData[idx + 3] & 255);   // flip bits, nested-frame bit and high sprite bits
        int sprNum = (this.frameData[idx] & 255);
        // The two top flag bits become bits 8 and 9 of the sprite number, so byte 5 with flags
        // 0x40 gives sprite 261.
        sprNum |= (cm & 192) << 2;

        // A flipped frame mirrors its entry offsets, so the offset is subtracted instead of added.
        if ((mod & 1) != 0) {
        	x -= this.frameData[idx + 1];
        } else {
        	x += this.frameData[idx + 1];
        }

        if ( (mod & 2) != 0) {
        	y -= this.frameData[idx + 2];
        } else {
        	y += this.frameData[idx + 2];
        }
        
        // Bit 16 marks a nested frame: sprNum is then a frame index, drawn recursively at the
        // offset position.
        if ( (cm & 16) != 0) { //16 -> 10000
        	// & binds tighter than ^, so the entry's own flip bits are toggled onto mod, and two
        	// flips cancel.
        	this.drawFrames(g, sprNum, x, y, mod ^ cm & 15, reserved1, reserved2); // 15 -> 1111
        } else {
        	// When flipped, the sprite's width is also subtracted so the mirrored sprite ends
        	// where the unflipped one would start: offset 3 and width 10 put it at x - 13.
        	if ( (mod & 1) != 0) {
        		x -= this.sizes[sprNum << 1] & 255;
        	}
        	if ( (mod & 2) != 0) {
        		y -= this.sizes[(sprNum << 1) + 1] & 255;
        	}
        	this.drawSprite(g, sprNum, x, y, mod ^ cm & 15);
        }
    }
    final void drawSprite(Graphics g, int sprNum, int x, int y, int mod) {
        // Remapping happens before sizes are read, so the size and image used are those of the
        // remapped sprite.
        if (this.remapSet >= 0) {
            sprNum = this.remaps[this.remapSet][sprNum];  //sprite remapping
        }

        int idx = sprNum << 1;
        int w = this.sizes[idx] & 255;
        int h = this.sizes[idx + 1] & 255;
        if (w <= 0) return; //empty sprite
        if (h <= 0) return;

        Sprite img = null;
        // Uses the image cached by buildImages for the current palette when there is one.
        if (this.frameImages != null) {
            if (this.currentPalette < this.frameImages.length
                    && this.frameImages[this.currentPalette] != null) {
                img = this.frameImages[this.currentPalette][sprNum];
            }
        }
        if (img == null) {
            int[] pixels; //rgb source data array
            if ((pixels = this.decodePixels(sprNum, mod)) == null) {
                return; //if null no draw; return
            }

            // Without a cached image, the pixels are decoded and wrapped in a new Sprite on every
            // call, using the bank-wide hasAlpha flag.
            img = Sprite.create(pixels, w, h, this.hasAlpha); // create sprite to flip/mirror

        }
        
        int srcx = 0;
        int srcy = 0;

        // Mod bit 1 selects transform 2 and bit 2 selects transform 1; both together give 3, and
        // neither gives 0.
        if ((mod & 1) != 0) {
        	if ((mod & 2) != 0) {
        		img.drawRegion(g, srcx, srcy, w, h, 3, x, y, 0);
        	} else {
        		img.drawRegion(g, srcx, srcy, w, h, 2, x, y, 0);
        	}
        } else {
        	if ((mod & 2) != 0) {
        		img.drawRegion(g, srcx, srcy, w, h, 1, x, y, 0);
        	} else {
        		img.drawRegion(g, srcx, srcy, w, h, 0, x, y, 0);
        	}
        }
    }

    /**
     * Unpacks sprite n's indices through the current palette into scratchPixels, row-major, w*h
     * values, and returns that shared buffer. Returns null when there is no pixel data, no offsets
     * or no palette.
     */
    private int[] decodePixels(int n, int m) {
        if (this.pixelData != null) {
            if (this.rowOffsets == null) {
                return null;
            }
            else {
                int idx = n << 1;
                int w = this.sizes[idx] & 255;
                int h = this.sizes[idx + 1] & 255;

                int[] pixels = scratchPixels;
                int[] palette;
                if ((palette = this.palettes[this.currentPalette]) == null) {
                    return null;
                }

                int src;
                int i;
                int dst;
                int p;
                // One bit per pixel, most significant bit first, eight pixels per byte.
                if (this.pixelFormat == 512) {
                    byte[] data = this.pixelData;
                    src = this.rowOffsets[n] & '\uffff';
                    i = 0;
                    dst = w * h;

                    for(; i < dst; ++src) {
                        pixels[i++] = palette[(data[src] >> 7) & 1];
                        pixels[i++] = palette[(data[src] >> 6) & 1];
                        pixels[i++] = palette[(data[src] >> 5) & 1];
                        pixels[i++] = palette[(data[src] >> 4) & 1];
                        pixels[i++] = palette[(data[src] >> 3) & 1];
                        pixels[i++] = palette[(data[src] >> 2) & 1];
                        pixels[i++] = palette[(data[src] >> 1) & 1];
                        pixels[i++] = palette[data[src] & 1];
                    }
                } else if (this.pixelFormat == 1024) {
                    byte[] data = this.pixelData;
                    src = this.rowOffsets[n] & '\uffff';
                    i = 0;
                    dst = w * h;

                    // Two bits per pixel, high pair first.
                    for(; i < dst; ++src) {
                        pixels[i++] = palette[(data[src] >> 6) & 3];
                        pixels[i++] = palette[(data[src] >> 4) & 3];
                        pixels[i++] = palette[(data[src] >> 2) & 3];
                        pixels[i++] = palette[data[src] & 3];
                    }
                } else if (this.pixelFormat == 5632) {
                    byte[] data = this.pixelData;
                    src = this.rowOffsets[n] & '\uffff';
                    i = 0;
                    dst = w * h;

                    // Four bits per pixel, high nibble first.
                    for(; i < dst; ++src) {
                        pixels[i++] = palette[(data[src] >> 4) & 15];
                        pixels[i++] = palette[data[src] & 15];
                    }
                } else if (this.pixelFormat == 22018) {
                    byte[] data = this.pixelData;
                    src = this.rowOffsets[n] & '\uffff';
                    dst = 0;
                    i = w * h;

                    // One byte per pixel, used directly as the palette index.
                    for(; dst < i; pixels[dst++] = palette[data[src++] & 255]) {
                    }
                } else if (this.pixelFormat == 10225) {
                    byte[] data = this.pixelData;
                    src = this.rowOffsets[n] & '\uffff';
                    dst = 0;

                    for(i = w * h; dst < i; ++src) {
                        p = data[src] & 255; //values above 127 start a run

                        // A byte p above 127 is followed by a palette index repeated p-128 times,
                        // so 0x83 0x05 writes palette[5] three times; smaller bytes are single
                        // indices.
                        if (p > 127) {
                            int color = palette[data[++src] & 255];

                            for(int count = p - 128; count > 0; --count) {
                                pixels[dst++] = color;
                            }
                        } else {
                            pixels[dst++] = palette[p];
                        }
                    }
                }

                return pixels;
            }
        } else {
            return null;
        }
    }

    final void setPalette(int n) {
    	this.currentPalette = n;
    }

    final void setLineGap(int n) {
    	this.lineGap = n;
    }

    /**
     * Sets the extra line spacing to half the height of sprite 0, so a height of 14 gives a gap of
     * 7.
     */
    final void computeLineGap() {
    	this.lineGap = ((this.sizes[1] & 255) >> 1);
    }

    final void measureText(String text) {   //find width size of a string
        // Stores the widest line in textWidth and the total height in textHeight. For null text,
        // or a bank without frame entries or sizes, it returns early and leaves both unchanged.
        if (text == null) {
            return;
        }

        if (this.frameData == null) {
            return;
        }
        if (this.sizes == null) {
            return;
        }

        textWidth = 0;
        // Height starts at one line, and each newline adds lineGap plus another line.
        textHeight = this.sizes[1] & 255;

        int i = 0;
        int start = clipStart >= 0 ? clipStart : 0;
        int end = clipEnd >= 0 ? clipEnd : text.length();

        int c;
        for (int j = start; j < end; ++j) {
            if ((c = text.charAt(j)) == ' ') { //space char
                // A space advances by sprite 0's width plus the letter spacing held in the first
                // entry's x offset.
                i += (this.sizes[0] & 255) + this.frameData[1];
             } else if (c == '\n') { //new line
                 if (i > textWidth) { //new max
                     textWidth = i;
                 }

                 i = 0;
                 textHeight += this.lineGap + (this.sizes[1] & 255); //new height b/c new line

             } else {
                 int row;
                 if (c < 32) {  // control codes
                     if (c != 1) {  //palette switch, skipped when measuring
                         // Code 2 takes the next character as a raw glyph entry index, bypassing
                         // charMap; other codes below 32 are skipped.
                         if (c == 2) {
                             ++j;
                             row = text.charAt(j);
                         } else {
                             continue;
                         }
                     } else {
                         ++j;
                         continue;
                     }
                 } else {
                     row = mapChar(c); //get index
                 }

                 // Out-of-range glyphs fall back to entry 0, checked both against the glyph count
                 // of frame 0 and against the sprite table size.
                 if (row >= this.glyphCounts[0]) {
                     row = 0;
                 }

                 int idx = (this.frameData[row << 2] & 255) << 1;
                 if (idx >= this.sizes.length) {
                     idx = 0;
                     row = 0;
                 }

                 // The advance is the glyph sprite's width minus its own x offset plus the
                 // spacing: width 5, offset 0 and spacing 1 give 6.
                 i += (this.sizes[idx] & 255) - this.frameData[(row << 2) + 1] + this.frameData[1];
            }
        }

        if (i > textWidth) {
            textWidth = i;
        }

        // The spacing after the last glyph is removed, so "AB" with widths 5 and 6 and spacing 1
        // measures 6 + 7 - 1 = 12.
        if (textWidth > 0) {
            textWidth -= this.frameData[1];
        }
    }

    /**
     * Draws string n of string table 0.
     */
    final void drawLocalized(Graphics g, int n, int x, int y, int fontMode) {
        drawText(g, StringTable.getString(0, n), x, y, fontMode);
    }

    /**
     * In fontMode, bit 8 right-aligns and bit 1 centres on x, while bit 32 bottom-aligns and bit 2
     * centres on y. 0x2b is the union of these four, so the text is only measured when alignment
     * needs it.
     */
    final void drawText(Graphics g, String text, int x, int y, int fontMode) {
        int top;
        if (text == null) {
            return;
        }
        if (this.frameData == null) {
            System.out.println("fmodules is null");
        }

        if (this.sizes == null) {
            System.out.println("_modules is null");
        }

        top = y - this.frameData[2];
        if ((fontMode & 0x2b) != 0) {
            this.measureText(text);
            if ((fontMode & 8) != 0) {
                x -= textWidth;
            } else if ((fontMode & 1) != 0) {
                x -= textWidth >> 1;
            }

            // With mode 3 and a measure of 40 by 14, x 100 becomes 80 and top moves up by 7.
            if ((fontMode & 32) != 0) {
                top -= textHeight;
            } else if ((fontMode & 2) != 0) {
                top -= textHeight >> 1;
            }
        }

        int xpos = x;
        int ypos = top;
        // Palette switches made by code 1 last only for this string; the palette is restored after
        // the loop.
        int savedPalette = this.currentPalette;
        int start = clipStart >= 0 ? clipStart : 0;
        int end = clipEnd >= 0 ? clipEnd : text.length();

        int n;
        for (int i = start; i < end; ++i) {
            n = text.charAt(i);
            if (n == ' ') {  //space
                xpos += (this.sizes[0] & 255) + this.frameData[1];
            } else if (n == '\n') { //new line
                xpos = x;
                ypos += this.lineGap + (this.sizes[1] & 255);
            } else {
                if (n < 32) {
                    if (n != 1) {
                        if (n == 2) {
                            ++i;
                            n = text.charAt(i);
                        } else {
                            continue;
                        }
                    } else {
                        ++i;
                        // Code 1 sets the palette to the next character's code.
                        this.currentPalette = text.charAt(i);
                        continue;
                    }
                } else {
                    n = mapChar(n);
                }

                if (n >= this.glyphCounts[0]) {
                    n = 0;
                }

                int idx = (this.frameData[n << 2] & 255) << 1;
                if (idx >= this.sizes.length) {
                    idx = 0;
                    n = 0;
                }

                // Each glyph is entry n of frame 0, drawn unflipped; the advance below matches
                // measureText.
                this.drawFrame(g, 0, n, xpos, ypos, 0, 0, 0);
                xpos += this.sizes[idx] & 255;
                xpos -= this.frameData[(n << 2) + 1];
                xpos += this.frameData[1];
            }
        }

        this.currentPalette = savedPalette;
    }
    private static int mapChar(int ch) {
        return charMap[ch];
    }

    final void drawLocalizedLines(Graphics g, int n, int x, int y, int fontMode) {
        drawTextLines(g, StringTable.getString(0, n), x, y, fontMode);
    }

    /**
     * Splits the text at newlines and draws each line through drawText with the static clip range,
     * so each line keeps the alignment of fontMode. lineEnds holds at most 100 ends, so the text
     * may contain at most 99 newlines.
     */
    final void drawTextLines(Graphics g, String text, int x, int y, int fontMode) {
        if (text == null) {
            return;
        }
        int lineCount = 0;
        int length = text.length();
        int[] lineEnds = new int[100];

        for(int i = 0; i < length; ++i) {
            if (text.charAt(i) == '\n') {
                lineEnds[lineCount++] = i;
            }
        }

        // The text length closes the last line, so text without newlines is one line.
        lineEnds[lineCount++] = length;
        int lineHeight = this.lineGap + (this.sizes[1] & 255);
        // Bottom and centre anchoring move the first line up by all or half of the extra lines: 3
        // lines of height 12 move it up 24 in bottom mode.
        if ((fontMode & 32) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((fontMode  & 2) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }

        int i = 0;
        if (y < 0) {
            i = -y / lineHeight;
        }

        while(i < lineCount) {
            // Stops once the line before this one starts below the bottom of the screen.
            if (y + (i - 1) * lineHeight > GameScreen.screenHeight) {
                break;
            }

            // Each line starts after the previous newline and ends before its own.
            clipStart = i > 0 ? lineEnds[i - 1] + 1 : 0;
            clipEnd = lineEnds[i];
            this.drawText(g, text, x, y + i * lineHeight, fontMode);
            ++i;
        }

        // The clip range is reset so later drawText calls cover whole strings.
        clipStart = -1;
        clipEnd = -1;
    }
}
