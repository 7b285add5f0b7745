/*
 * Loads track geometry as segments of textured triangles, groups them by a circular sort key, and
 * each frame submits those near the car's track position to a PrimitiveBuffer. The constructor
 * runs loadSegments, buildBuckets and loadTexture in that order. Bucketing sorts the loaded
 * segments, and render depends on that sorted order. drawHorizon separately scrolls a sky sprite
 * with the view angle and fills the area below it. Segments whose key modulo period is negative
 * are drawn by distance rather than by key.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class RoadRenderer {

    /**
     * Number of distinct track keys; keys wrap modulo this value.
     */
    private int period;
    private int segmentCount;
    /**
     * Number of segments at the front of the sorted array whose key modulo period is negative.
     */
    private int wrapCount;
    private Segment[] segments;
    private Texture texture;
    private short[][] buckets;
    private Sprite sky;
    private int fillColor;

    public RoadRenderer(int period) {
        try {
            this.period = period;
            this.loadSegments();
            this.buildBuckets();
            this.loadTexture();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Reads a 4-byte header with the segment count. Each segment then has a 20-byte header, its
     * points as three shorts each, and 10 bytes per triangle. Any failure, including a missing
     * resource, is rethrown as a RuntimeException naming the path, and the stream is closed in
     * finally.
     */
    private void loadSegments() {
        String path = TrackData.pathFor((byte) 2);
        byte[] buffer = new byte[20];
        // 768 shorts hold 256 points of three coordinates each, matching the 0..255 range of the
        // unsigned byte indices.
        short[] points = new short[768];

        InputStream in = null;
        try {
            in = path.getClass().getResourceAsStream(path);
            in.read(buffer, 0, 4);
            this.segmentCount = TrackData.readShort(buffer, 0, (byte) 1);
            this.segments = new Segment[this.segmentCount];

            for (int seg = 0; seg < this.segmentCount; ++seg) {
                in.read(buffer, 0, 20);
                this.segments[seg] = new Segment();
                short pointCount = TrackData.readShort(buffer, 0, (byte) 1);
                this.segments[seg].polyCount = TrackData.readShort(buffer, 2, (byte) 1);
                this.segments[seg].offsetX = TrackData.readShort(buffer, 4, (byte) 1);
                this.segments[seg].offsetY = TrackData.readShort(buffer, 6, (byte) 1);
                this.segments[seg].offsetZ = TrackData.readShort(buffer, 8, (byte) 1);
                this.segments[seg].flags = buffer[12];
                this.segments[seg].sortKey = TrackData.readShort(buffer, 16, (byte) 1);

                // The points array is reused across segments; only its first pointCount * 3
                // entries belong to the current one.
                for (int p = 0; p < pointCount * 3; ++p) {
                    in.read(buffer, 0, 2);
                    points[p] = TrackData.readShort(buffer, 0, (byte) 1);
                }

                int polyCount = this.segments[seg].polyCount;
                this.segments[seg].texCoords = new int[polyCount * 6];
                this.segments[seg].vertices = new int[polyCount * 9];

                for (int poly = 0; poly < polyCount; ++poly) {
                    in.read(buffer, 0, 10);

                    for (int corner = 0; corner < 3; ++corner) {
                        // point index is stored as an unsigned byte
                        int index;
                        if (buffer[corner] < 0) {
                            index = buffer[corner] + 256;
                        } else {
                            index = buffer[corner];
                        }

                        // Vertices are (point + segment offset) * 4, so point x 10 with offsetX
                        // 100 becomes 440.
                        this.segments[seg].vertices[poly * 9 + corner * 3 + 0] = (points[index * 3 + 0] + this.segments[seg].offsetX) * 4;
                        this.segments[seg].vertices[poly * 9 + corner * 3 + 1] = (points[index * 3 + 1] + this.segments[seg].offsetY) * 4;
                        this.segments[seg].vertices[poly * 9 + corner * 3 + 2] = (points[index * 3 + 2] + this.segments[seg].offsetZ) * 4;
                    }

                    // Each unit of tileBits shifts a coordinate by 32. For example, tileBits 6
                    // adds 64 to u and 32 to v, so a raw u byte of 40 becomes 20 + 64 = 84.
                    byte tileBits = buffer[3];

                    for (int k = 0; k < 6; ++k) {
                        byte raw = buffer[4 + k];
                        int coord;
                        // Halving and capping at 31 keeps each coordinate inside one 32-wide tile.
                        if ((coord = raw >> 1) > 31) {
                            coord = 31;
                        }

                        // even entries take the low tile bits, odd entries the high ones
                        if (k % 2 == 0) {
                            coord += (tileBits % 4 << 5);
                        } else {
                            coord += (tileBits / 4 << 5);
                        }
                        this.segments[seg].texCoords[poly * 6 + k] = coord;
                    }
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(path + ": " + e);
        } finally {
            TrackData.close(in);
        }

        System.gc();
    }

    /**
     * Sorts segments ascending by sortKey with pairwise exchanges, which puts negative keys first.
     * A segment with key k in 0..period-1 then joins buckets k-10 to k, starting from 0 when k <
     * 10. So bucket b covers keys b to b+10, and key 25 goes to buckets 15..25.
     */
    private void buildBuckets() {
        for (int i = 0; i < this.segmentCount; ++i) {
            for (int k = i + 1; k < this.segmentCount; ++k) {
                if (this.segments[i].sortKey > this.segments[k].sortKey) {
                    Segment swap = this.segments[i];
                    this.segments[i] = this.segments[k];
                    this.segments[k] = swap;
                }
            }
        }

        // per bucket: [0] first segment index, [1] segment count, [2] polygon count
        this.buckets = new short[this.period][3];
        // Counts keys below 10, whose window is cut off at bucket 0 and completed at the end of
        // the table.
        int lowCount = 0;

        for (int b = 0; b < this.period; ++b) {
            this.buckets[b][0] = -1;
        }

        this.wrapCount = 0;

        for (int s = 0; s < this.segmentCount; ++s) {
            int key;
            if ((key = this.segments[s].sortKey % this.period) < 0) {
                ++this.wrapCount;
            } else {
                int first;
                if (key < 10) {
                    first = 0;
                    ++lowCount;
                } else {
                    first = key - 10;
                }

                for (int b = first; b <= key; ++b) {
                    if (this.buckets[b][0] < 0) {
                        this.buckets[b][0] = (short) s;
                    }

                    short[] row = this.buckets[b];
                    row[1] = (short) (row[1] + 1);
                    row = this.buckets[b];
                    row[2] = (short) (row[2] + this.segments[s].polyCount);
                }
            }
        }

        int end = lowCount + this.wrapCount;

        // Relies on the sort: the low-key segments follow the wrapCount negative ones. Their
        // window continues from key - 10 + period to the last bucket, so with period 100, key 3
        // also fills buckets 93..99.
        for (int s = this.wrapCount; s < end; ++s) {
            int first = this.segments[s].sortKey - 10 + this.period;

            for (int b = first; b < this.period; ++b) {
                if (this.buckets[b][0] < 0) {
                    this.buckets[b][0] = (short) s;
                }

                short[] row = this.buckets[b];
                row[1] = (short) (row[1] + 1);
                row = this.buckets[b];
                row[2] = (short) (row[2] + this.segments[s].polyCount);
            }
        }

    }

    /**
     * Fails with the sky path as its message when the sprite cannot be loaded. The triangle
     * texture is shared from RaceScreen.
     */
    private void loadTexture() {
        try {
            String skyPath = TrackData.pathFor((byte) 6);
            this.sky = Sprite.load(skyPath);
            if (this.sky == null) {
                throw new RuntimeException(skyPath);
            }
            this.texture=RaceScreen.trackTexture;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * The angle is reduced modulo 360 and tripled, so the sky repeats three times per turn. With
     * an image width of 240 and angle 50, 150 / 360 of 240 gives srcX 100. A 140-pixel chunk is
     * drawn first, then the rest of the screen is filled from the start of the image.
     */
    public final void drawHorizon( Graphics g, int verticalOffset, int angle) {
        angle %= 360;
        int top = -20 + verticalOffset / 2 + GameScreen.margin;
        int imageWidth = this.sky.getWidth();
        int imageHeight = this.sky.getHeight();
        int srcX = this.sky.getWidth() * (3 * angle % 360) / 360;
        int destX = 0;
        int chunk = imageWidth - srcX;

        // tile the image across the screen, starting at the scrolled offset
        while (destX < GameScreen.screenWidth && chunk > 0) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            this.sky.drawRegion(g, srcX, 0, chunk, imageHeight, 0, destX, top, 20);
            srcX = 0;
            destX += chunk;
            // After the first chunk, each piece is the remaining screen width, capped at one image
            // width.
            if ((chunk = GameScreen.screenWidth - destX) > imageWidth) {
                chunk = imageWidth;
            }
        }

        // From 91 pixels below the sky's top edge down to the screen bottom, the area is filled
        // with fillColor.
        top += 91;
        g.setColor(fillColor);
        g.fillRect(0, top, GameScreen.width, GameScreen.screenHeight - top);
    }

    /**
     * The window reaches ten key steps toward prevSegment and ten toward nextSegment. segmentIndex
     * 50 with neighbours 49 and 51 gives 40 to 60. Both ends are folded into 0..period-1, because
     * Java's % keeps the sign.
     */
    public final void render( PrimitiveBuffer buffer,  CarPhysics car, int pass) {
        int start;
        int end;

        if (!car.isReversed) {
            start = car.segmentIndex + (car.prevSegment - car.segmentIndex) * 10;
            end = car.segmentIndex + (car.nextSegment - car.segmentIndex) * 10;
        } else {
            start = car.segmentIndex + (car.prevSegment - car.segmentIndex) * 10;
            end = car.segmentIndex + (car.nextSegment - car.segmentIndex) * 10;
        }

        int endKey;
        if ((endKey = end % this.period) < 0) {
            endKey += this.period;
        }

        int startKey;
        if ((startKey = start % this.period) < 0) {
            startKey += this.period;
        }

        buffer.setTexture(this.texture);
        buffer.begin(50331648, 12304);

        for (int s = this.wrapCount; s < this.segmentCount; ++s) {
            // When the window crosses zero, startKey exceeds endKey, and a key passes if it is at
            // least startKey or at most endKey. With period 100, segment 2 and neighbours 1 and 3,
            // keys 92..99 and 0..12 pass. Equal keys select nothing.
            if (startKey < endKey && this.segments[s].sortKey >= startKey && this.segments[s].sortKey <= endKey || startKey > endKey && (this.segments[s].sortKey >= startKey || this.segments[s].sortKey <= endKey)) {
                // Pass -1 takes segments whose flags are not 88, and any other pass takes only
                // those equal to 88, so the key loop splits segments between passes.
                if (pass == -1 && this.segments[s].flags != 88 || pass != -1 && this.segments[s].flags == 88) {
                    buffer.addArrays(this.segments[s].vertices, this.segments[s].texCoords);
                }
            }
        }

        // segments without a track position are drawn when near the car
        for (int s = 0; s < this.wrapCount; ++s) {
            // Shifting by 2 undoes the * 4 on vertices, so the car compares with offsets in file
            // units. The limit 100000000 is a radius of 10000, applied in every pass.
            int dx = (car.position.x >> 2) - this.segments[s].offsetX;
            int dz = (car.position.z >> 2) - this.segments[s].offsetZ;
            if (dx * dx + dz * dz <= 100000000) {
                buffer.addArrays(this.segments[s].vertices, this.segments[s].texCoords);
            }
        }

        buffer.render();
    }
}
