/*
 * Reads a track's track.cfg into tables of car records, lane offsets, names, zones and markers.
 * The constructor sets the static trackIndex, which selects the folder pathFor builds paths in;
 * pathFor therefore follows the most recently constructed track. load walks the file in a fixed
 * order and skips fields it does not keep. Counts come from single bytes and multi-byte values are
 * little-endian.
 */
import java.io.InputStream;

final class TrackData {
	public static int trackIndex = 0;
	public byte carCount;
	public byte[][] carData;
	public short[] laneOffsets;
	public String[] names;
	public short[][] zones;
	public short[] markers;
	public short zoneCount;

	public TrackData(int track) {
		trackIndex = track;
		load();
	}

	//options 00: track.cfg, 01: track.tr, 02: track.bg
	public static final String pathFor(byte whichFile) {
		// Track 3 gives "/Track03/track.cfg" for option 0; options above 8 give null.
		String trackPrefix = "/Track0" + trackIndex;
		switch (whichFile) {
		case 0: 
			return trackPrefix + "/track.cfg";
		case 1: 
			return trackPrefix + "/track.tr";
		case 2:
			return trackPrefix + "/track.bg";
		case 3:	
			return trackPrefix + "/bg.bmp";
		case 4:	
			return trackPrefix + "/road.bmp";
		case 5:	
			return trackPrefix + "/fence.bmp";
		case 6:	
			return trackPrefix + "/sky.png";
		case 7:	
			return trackPrefix + "/billboard.bmp";
		case 8:	
			return trackPrefix + "/sky_l.png";					
		default: 
			return null;
		}
	}


	/**
	 * Any read error is rethrown with the path, and the stream is closed in every case.
	 */
	private void load() {
		String path = pathFor((byte)0);
		byte[] scratch = new byte[1024];
		InputStream in = null;
		try {
			in = path.getClass().getResourceAsStream(path);
			in.skip(1L);
			readString(in, scratch);
			in.skip(3L);
			readString(in, scratch);
			readString(in, scratch);
			in.read(scratch, 0, 1); //labelStringCount
			byte labelStrings = scratch[0];
			for (int i = 0; i < labelStrings; i++)
				readString(in, scratch);
			in.skip(2 * labelStrings);
			in.read(scratch, 0, 1); //carCount;
			carCount = scratch[0];
			// Each car record is 34 bytes in the file, of which 28 are kept: bytes 0–2, 8–15 and
			// 16–32. Bytes 3–7 and 33 are dropped.
			carData = new byte[carCount][28];
			for (int i = 0; i < carCount; i++) {
				in.read(scratch, 0, 34);
				System.arraycopy(scratch, 0, carData[i], 0, 3);
				System.arraycopy(scratch, 8, carData[i], 3, 8);             
				System.arraycopy(scratch, 16, carData[i], 11, 17);
			}
			in.read(scratch, 0, 1);
			byte someCount = scratch[0];
			for (int i = 0; i < someCount; i++)
				readString(in, scratch);

			in.read(scratch, 0, 4);
			laneOffsets = new short[2];
			// Bytes 0 and 2 of the four-byte field are kept as signed single bytes.
			laneOffsets[0] = scratch[0];
			laneOffsets[1] = scratch[2];
			in.read(scratch, 0, 1);
			byte nameCount = scratch[0];
			names = new String[nameCount];
			for (int i = 0; i < nameCount; i++)
				names[i] = readString(in, scratch);
			in.read(scratch, 0, 1);

			zoneCount = scratch[0];
			zones = new short[zoneCount][5];
			for (int i = 0; i < zoneCount; i++) {
				// Each zone is ten bytes read as five little-endian shorts; TrafficManager uses
				// entries 0 and 1 as its first and last segment.
				in.read(scratch, 0, 10);
				for (int j = 0; j < 5; j++)
					zones[i][j] = readShort(scratch, j * 2, (byte)1);
			}
			in.read(scratch, 0, 1);
			byte markerCount = scratch[0];
			markers = new short[markerCount];
			for (int i = 0; i < markerCount; i++) {
				in.read(scratch, 0, 2);
				markers[i] = readShort(scratch, 0, (byte)1);
			}
		} catch (Exception ex) {
			throw new RuntimeException(path + ": " + ex);
		} finally {
			close(in);
		}

		System.gc();
	}

	/**
	 * Reads a one-byte length followed by that many bytes, decoded with the platform default
	 * charset; it returns null on failure.
	 */
	private String readString(InputStream in, byte[] scratch) {
		try {
			in.read(scratch, 0, 1);
			byte stringLength = scratch[0];
			in.read(scratch, 0, stringLength);
			String s = new String(scratch, 0, stringLength);
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	// bit 1 of options selects little-endian order
	public static final short readShort(byte[] scratch, int offset, byte options) {
		// Returns zero for a null array; bytes 0x34, 0x12 read little-endian give 0x1234.
		short s = 0;

		if (scratch != null) {
			if ((options & 1) != 0)
				s = (short)(((scratch[offset + 1] & 0xFF) << 8) | (scratch[offset] & 0xFF));
			else
				s = (short)(((scratch[offset] & 0xFF) << 8) | (scratch[offset + 1] & 0xFF));
		}

		return s;
	}

	// closes a resource stream, if it was opened; a failure to close loses nothing
	public static final void close(InputStream in) {
		// A null stream throws inside the try and is swallowed as well.
		try {
			in.close();
		} catch (Exception e) {
		}
	}
	
}
