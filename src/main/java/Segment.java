final class Segment {
     public short offsetX;
     public short offsetY;
     public short offsetZ;
     public short sortKey;
     public short polyCount;
     public int[] colors;
     public int[] vertices;
     public byte flags;
}
