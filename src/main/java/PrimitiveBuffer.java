/*
 * Builds one batch of primitives in static vertex, UV and attribute arrays and draws it with a
 * single renderPrimitives call. begin records the mode and flags and rewinds the write cursors.
 * The add methods append data, render derives the primitive count from the vertex ints written and
 * draws, and flush hands the renderer's output on only when no batch is being built. The arrays
 * are allocated by the first constructor and shared by every instance, so interleaved batches
 * overwrite each other. addSubdividedQuad turns one quad into a grid of quads using 8.8
 * fixed-point interpolation.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

final class PrimitiveBuffer {

    public Graphics3D renderer;
    public Effect3D effect;
    public FigureLayout layout;
    /**
     * 1200 vertices of 3 ints each; UVs get 2 ints per vertex.
     */
    private static int MAX_POLYGONS = 1200;
    private static int[] vertices;
    private static int[] texCoords;
    private static int[] polyAttributes;
    /**
     * Four zeros passed as the color argument of renderPrimitives.
     */
    private int[] colors;
    private int primitiveCount;
    private int vertexIndex;
    private int uvIndex;
    private int attrIndex;
    /**
     * Compared whole against the primitive types in computePrimitiveCount; renderFlags is ORed in
     * only when drawing.
     */
    private int renderMode;
    private int renderFlags;
    private int offsetX;
    private int offsetY;
    private Texture texture;
    /**
     * True from begin until render.
     */
    private boolean building;
    /**
     * Scratch UVs for the current row's four corners in addSubdividedQuad; they are overwritten on
     * every call.
     */
    int[] uv0;
    int[] uv1;
    int[] uv3;
    int[] uv2;

    public PrimitiveBuffer() {
        colors = new int[] {0, 0, 0, 0};
        offsetX = 0;
        offsetY = 0;
        uv0 = new int[2];
        uv1 = new int[2];
        uv3 = new int[2];
        uv2 = new int[2];
        renderer = new Graphics3D();
        effect = new Effect3D(null, 0, false, null);
        layout = new FigureLayout(null, 2048, 2048, 0, 0);
        // Only the first instance allocates, so every later buffer writes into the same arrays.
        if (vertices == null) {
            vertices = new int[MAX_POLYGONS * 3];
            texCoords = new int[MAX_POLYGONS * 2];
            polyAttributes = new int[32];
        }
        primitiveCount = 0;
        vertexIndex = 0;
        uvIndex = 0;
        texture = null;
    }

    public final void begin(final int mode, final int flags) {
        renderMode = mode;
        renderFlags = flags;
        primitiveCount = 0;
        vertexIndex = 0;
        uvIndex = 0;
        attrIndex = 0;
        // texture is not reset here, so it carries over from the previous batch.
        building = true;
        // Offsets set before begin are lost; setOffset must follow it.
        offsetX = 0;
        offsetY = 0;
    }

    public final void render() {
        // vertexIndex counts ints, not vertices.
        primitiveCount = computePrimitiveCount(vertexIndex);
        // Cleared before the empty check, so an empty batch still allows flush.
        building = false;
        if (primitiveCount == 0) {
            return;
        }
        // Batches larger than 255 primitives draw only the first 255.
        if (primitiveCount > 255) {
            primitiveCount = 255;
        }
        try {
            renderer.renderPrimitives(texture, offsetX, offsetY, layout, effect, renderMode | renderFlags, primitiveCount, vertices, colors, texCoords, polyAttributes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void flush() {
        // Skipped between begin and render.
        if (building) {
            return;
        }
        renderer.flush();
    }

    public final void addQuad(final int[] vertexData, final int vertexOffset, final int[] uvData, final int uvOffset) {
        // Copies one quad: four 3-int vertices and four 2-int UVs. Writing past the shared arrays
        // makes arraycopy throw.
        System.arraycopy(vertexData, vertexOffset, vertices, vertexIndex, 12);
        System.arraycopy(uvData, uvOffset, texCoords, uvIndex, 8);
        vertexIndex += 12;
        uvIndex += 8;
    }

    // Splits a quad into rows × cols smaller quads. Input: 4 corner vertices (3 ints each) at
    // vertexData[vertexOffset..+12] and their 4 UVs (2 ints each) at uvData[uvOffset..+8].
    // Each sub-quad is appended as 12 ints to vertices[vertexIndex...] and 8 ints to texCoords[uvIndex...].
    public final void addSubdividedQuad(final int[] vertexData, final int vertexOffset, final int[] uvData, final int uvOffset, final int rows, final int cols) {
        if (rows < 1 || cols < 1) {
            return;
        }
        // A 1×1 grid is the quad itself.
        if (rows == 1) {
            if (cols == 1) {
                addQuad(vertexData, vertexOffset, uvData, uvOffset);
                return;
            }
        }

        // Corner vertices v0..v3
        int v0_0 = vertexData[vertexOffset + 0 + 0];
        int v0_1 = vertexData[vertexOffset + 0 + 1];
        int v0_2 = vertexData[vertexOffset + 0 + 2];
        int v1_0 = vertexData[vertexOffset + 3 + 0];
        int v1_1 = vertexData[vertexOffset + 3 + 1];
        int v1_2 = vertexData[vertexOffset + 3 + 2];
        int v2_0 = vertexData[vertexOffset + 6 + 0];
        int v2_1 = vertexData[vertexOffset + 6 + 1];
        int v2_2 = vertexData[vertexOffset + 6 + 2];
        int v3_0 = vertexData[vertexOffset + 9 + 0];
        int v3_1 = vertexData[vertexOffset + 9 + 1];
        int v3_2 = vertexData[vertexOffset + 9 + 2];

        // Corner UVs
        int uv0_u = uvData[uvOffset + 0 + 0];
        int uv0_v = uvData[uvOffset + 0 + 1];
        int uv1_u = uvData[uvOffset + 2 + 0];
        int uv1_v = uvData[uvOffset + 2 + 1];
        int uv2_u = uvData[uvOffset + 4 + 0];
        int uv2_v = uvData[uvOffset + 4 + 1];
        int uv3_u = uvData[uvOffset + 6 + 0];
        int uv3_v = uvData[uvOffset + 6 + 1];

        // Per-row steps along the v0->v3 and v1->v2 edges, fixed point (256x scale)
        int dVertLeft_x  = (v3_0 - v0_0 << 8) / rows;
        int dVertLeft_y  = (v3_1 - v0_1 << 8) / rows;
        int dVertLeft_z  = (v3_2 - v0_2 << 8) / rows;
        int dVertRight_x = (v2_0 - v1_0 << 8) / rows;
        int dVertRight_y = (v2_1 - v1_1 << 8) / rows;
        int dVertRight_z = (v2_2 - v1_2 << 8) / rows;
        int dUvLeft_u   = (uv3_u - uv0_u << 8) / rows;
        int dUvLeft_v   = (uv3_v - uv0_v << 8) / rows;
        int dUvRight_u  = (uv2_u - uv1_u << 8) / rows;
        int dUvRight_v  = (uv2_v - uv1_v << 8) / rows;

        int accLeft_x  = 0;
        int accLeft_y  = 0;
        int accLeft_z  = 0;
        int accLeft_u  = 0;
        int accLeft_v  = 0;

        int accRight_x = 0;
        int accRight_y = 0;
        int accRight_z = 0;
        int accRight_u = 0;
        int accRight_v = 0;

        for (int row = 0; row < rows; row++) {
            int leftX = v0_0 + (accLeft_x >> 8);
            int leftY = v0_1 + (accLeft_y >> 8);
            int leftZ = v0_2 + (accLeft_z >> 8);
            uv0[0] = uv0_u + (accLeft_u >> 8);
            uv0[1] = uv0_v + (accLeft_v >> 8);

            int nextLeftX, nextLeftY, nextLeftZ;
            int nextRightX, nextRightY, nextRightZ;
            // The last row takes the bottom corners exactly, so truncation never leaves a gap at
            // the quad's edge.
            if (row == rows - 1) {
                nextLeftX = v3_0;
                nextLeftY = v3_1;
                nextLeftZ = v3_2;
                uv3[0] = uv3_u;
                uv3[1] = uv3_v;
                nextRightX = v2_0;
                nextRightY = v2_1;
                nextRightZ = v2_2;
                uv2[0] = uv2_u;
                uv2[1] = uv2_v;
            } else {
                nextLeftX = v0_0 + (accLeft_x + dVertLeft_x >> 8);
                nextLeftY = v0_1 + (accLeft_y + dVertLeft_y >> 8);
                nextLeftZ = v0_2 + (accLeft_z + dVertLeft_z >> 8);
                uv3[0] = uv0_u + (accLeft_u + dUvLeft_u >> 8);
                uv3[1] = uv0_v + (accLeft_v + dUvLeft_v >> 8);
                nextRightX = v1_0 + (accRight_x + dVertRight_x >> 8);
                nextRightY = v1_1 + (accRight_y + dVertRight_y >> 8);
                nextRightZ = v1_2 + (accRight_z + dVertRight_z >> 8);
                uv2[0] = uv1_u + (accRight_u + dUvRight_u >> 8);
                uv2[1] = uv1_v + (accRight_v + dUvRight_v >> 8);
            }

            int rightX = v1_0 + (accRight_x >> 8);
            int rightY = v1_1 + (accRight_y >> 8);
            int rightZ = v1_2 + (accRight_z >> 8);
            uv1[0] = uv1_u + (accRight_u >> 8);
            uv1[1] = uv1_v + (accRight_v >> 8);

            // Per-column steps along the top and bottom edges of this row
            int dTop_x = (rightX - leftX << 8) / cols;
            int dTop_y = (rightY - leftY << 8) / cols;
            int dTop_z = (rightZ - leftZ << 8) / cols;
            int dTop_u = (uv1[0] - uv0[0] << 8) / cols;
            int dTop_v = (uv1[1] - uv0[1] << 8) / cols;
            int dBottom_x = (nextRightX - nextLeftX << 8) / cols;
            int dBottom_y = (nextRightY - nextLeftY << 8) / cols;
            int dBottom_z = (nextRightZ - nextLeftZ << 8) / cols;
            int dBottom_u = (uv2[0] - uv3[0] << 8) / cols;
            int dBottom_v = (uv2[1] - uv3[1] << 8) / cols;

            int accTop_x = 0;
            int accTop_y = 0;
            int accTop_z = 0;
            int accTop_u = 0;
            int accTop_v = 0;
            int accBottom_x = 0;
            int accBottom_y = 0;
            int accBottom_z = 0;
            int accBottom_u = 0;
            int accBottom_v = 0;

            // Emits all but the last column. The corners follow the input order: top-left,
            // top-right, bottom-right, bottom-left.
            for (int col = 0; col < cols - 1; col++) {
                vertices[vertexIndex + 0] = leftX + (accTop_x >> 8);
                vertices[vertexIndex + 1] = leftY + (accTop_y >> 8);
                vertices[vertexIndex + 2] = leftZ + (accTop_z >> 8);
                texCoords[uvIndex + 0] = uv0[0] + (accTop_u >> 8);
                texCoords[uvIndex + 1] = uv0[1] + (accTop_v >> 8);

                vertices[vertexIndex + 3] = leftX + (accTop_x + dTop_x >> 8);
                vertices[vertexIndex + 4] = leftY + (accTop_y + dTop_y >> 8);
                vertices[vertexIndex + 5] = leftZ + (accTop_z + dTop_z >> 8);
                texCoords[uvIndex + 2] = uv0[0] + (accTop_u + dTop_u >> 8);
                texCoords[uvIndex + 3] = uv0[1] + (accTop_v + dTop_v >> 8);

                vertices[vertexIndex + 6] = nextLeftX + (accBottom_x + dBottom_x >> 8);
                vertices[vertexIndex + 7] = nextLeftY + (accBottom_y + dBottom_y >> 8);
                vertices[vertexIndex + 8] = nextLeftZ + (accBottom_z + dBottom_z >> 8);
                texCoords[uvIndex + 4] = uv3[0] + (accBottom_u + dBottom_u >> 8);
                texCoords[uvIndex + 5] = uv3[1] + (accBottom_v + dBottom_v >> 8);

                vertices[vertexIndex + 9]  = nextLeftX + (accBottom_x >> 8);
                vertices[vertexIndex + 10] = nextLeftY + (accBottom_y >> 8);
                vertices[vertexIndex + 11] = nextLeftZ + (accBottom_z >> 8);
                texCoords[uvIndex + 6] = uv3[0] + (accBottom_u >> 8);
                texCoords[uvIndex + 7] = uv3[1] + (accBottom_v >> 8);

                vertexIndex += 12;
                uvIndex += 8;
                accBottom_x += dBottom_x;
                accBottom_y += dBottom_y;
                accBottom_z += dBottom_z;
                accBottom_u += dBottom_u;
                accBottom_v += dBottom_v;
                accTop_x += dTop_x;
                accTop_y += dTop_y;
                accTop_z += dTop_z;
                accTop_u += dTop_u;
                accTop_v += dTop_v;
            }

            // Last column ends exactly on the right edge
            vertices[vertexIndex + 0] = leftX + (accTop_x >> 8);
            vertices[vertexIndex + 1] = leftY + (accTop_y >> 8);
            vertices[vertexIndex + 2] = leftZ + (accTop_z >> 8);
            texCoords[uvIndex + 0] = uv0[0] + (accTop_u >> 8);
            texCoords[uvIndex + 1] = uv0[1] + (accTop_v >> 8);

            // The right side uses the exact edge points instead of accumulated steps.
            vertices[vertexIndex + 3] = rightX;
            vertices[vertexIndex + 4] = rightY;
            vertices[vertexIndex + 5] = rightZ;
            texCoords[uvIndex + 2] = uv1[0];
            texCoords[uvIndex + 3] = uv1[1];

            // For the last row nextRight already holds v2; both branches store the same point.
            if (row == rows - 1) {
                vertices[vertexIndex + 6] = v2_0;
                vertices[vertexIndex + 7] = v2_1;
                vertices[vertexIndex + 8] = v2_2;
                texCoords[uvIndex + 4] = uv2_u;
                texCoords[uvIndex + 5] = uv2_v;
            } else {
                vertices[vertexIndex + 6] = nextRightX;
                vertices[vertexIndex + 7] = nextRightY;
                vertices[vertexIndex + 8] = nextRightZ;
                texCoords[uvIndex + 4] = uv2[0];
                texCoords[uvIndex + 5] = uv2[1];
            }

            vertices[vertexIndex + 9]  = nextLeftX + (accBottom_x >> 8);
            vertices[vertexIndex + 10] = nextLeftY + (accBottom_y >> 8);
            vertices[vertexIndex + 11] = nextLeftZ + (accBottom_z >> 8);
            texCoords[uvIndex + 6] = uv3[0] + (accBottom_u >> 8);
            texCoords[uvIndex + 7] = uv3[1] + (accBottom_v >> 8);

            // Each row appends cols quads, so the whole call adds rows*cols*12 vertex ints and
            // rows*cols*8 UV ints.
            vertexIndex += 12;
            uvIndex += 8;
            accLeft_x += dVertLeft_x;
            accLeft_y += dVertLeft_y;
            accLeft_z += dVertLeft_z;
            accLeft_u += dUvLeft_u;
            accLeft_v += dUvLeft_v;
            accRight_x += dVertRight_x;
            accRight_y += dVertRight_y;
            accRight_z += dVertRight_z;
            accRight_u += dUvRight_u;
            accRight_v += dUvRight_v;
        }
    }

    public final void addVertex(final int x, final int y, final int z) {
        vertices[vertexIndex] = x;
        vertices[vertexIndex + 1] = y;
        vertices[vertexIndex + 2] = z;
        vertexIndex += 3;
    }

    public final void addAttribute(final int attribute) {
        // Holds at most 32 entries; begin rewinds this cursor.
        polyAttributes[attrIndex++] = attribute;
    }

    /**
     * UVs for one quad, in the same corner order as its vertices.
     */
    public final void addUvs(final int u0, final int v0, final int u1, final int v1, final int u2, final int v2, final int u3, final int v3) {
        texCoords[uvIndex] = u0;
        texCoords[uvIndex + 1] = v0;
        texCoords[uvIndex + 2] = u1;
        texCoords[uvIndex + 3] = v1;
        texCoords[uvIndex + 4] = u2;
        texCoords[uvIndex + 5] = v2;
        texCoords[uvIndex + 6] = u3;
        texCoords[uvIndex + 7] = v3;
        uvIndex += 8;
    }

    public final void addArrays(final int[] vertexData, final int[] uvData) {
        // Appends whole arrays, so their lengths should be multiples of 3 and 2.
        System.arraycopy(vertexData, 0, vertices, vertexIndex, vertexData.length);
        System.arraycopy(uvData, 0, texCoords, uvIndex, uvData.length);
        vertexIndex += vertexData.length;
        uvIndex += uvData.length;
    }

    public final void setTexture(final Texture texture) {
        this.texture = texture;
    }

    public final void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    private int computePrimitiveCount(final int vertexCount) {
        int count = 0;
        switch (renderMode) {
            case 0x1000000:
            case 0x5000000:
                // Divides the ints by 3 per vertex, then by vertices per primitive: 1, 2, 3 or 4.
                // Example: 48 ints in mode 0x4000000 gives 4 primitives. Any other mode gives 0,
                // so render draws nothing.
                count = vertexCount / 3;
                break;
            case 0x2000000:
                count = vertexCount / 3 / 2;
                break;
            case 0x3000000:
                count = vertexCount / 3 / 3;
                break;
            case 0x4000000:
                count = vertexCount / 3 / 4;
                break;
        }
        return count;
    }
}
