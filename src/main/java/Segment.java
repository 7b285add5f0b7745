/**
 * Holds one track piece's triangle vertices, texture coordinates, offsets, sort key and flags.
 */
final class Segment {
     public short offsetX;
     public short offsetY;
     public short offsetZ;
     public short sortKey;
     public short polyCount;
     public int[] texCoords;
     public int[] vertices;
     public byte flags;
}
