/**
 * Keeps up to five tables of Latin-1 strings, each loaded once from a byte array and read by index
 * through getString. A table comes either with a separate offset list or as zero-terminated
 * strings in one block. getString returns defaultString for an unknown table or an index past the
 * end.
 */
final class StringTable {
    static String defaultString = "no string";
    static String[][] tables = new String[5][];

    static final boolean loadStrings(int tableIndex, byte[] data, byte[] offsets) {
        // Returns false without loading when the index is outside 0..4, data is null or the table
        // is already loaded.
        if (tableIndex >= 0 && tableIndex < 5 && data != null && tables[tableIndex] == null) {
            if (offsets != null) {
                int count = offsets[0] & 255 | (offsets[1] & 255) << 8;
                tables[tableIndex] = new String[count];

                for(int index = 0; index < count; ++index) {
                    // offsets starts with the count, followed by one 16-bit end offset per string
                    // pointing just past its terminator; ends 4 and 9 give bytes 0..2 and 4..7.
                    int start = index == 0 ? 0 : (offsets[(index - 1) * 2 + 2] & 255) + ((offsets[(index - 1) * 2 + 3] & 255) << 8);
                    int length = (offsets[index * 2 + 2] & 255) + ((offsets[index * 2 + 3] & 255) << 8) - start - 1;

                    try {
                        // A string that fails to decode leaves a null slot.
                        tables[tableIndex][index] = new String(data, start, length, "ISO8859-1");
                    } catch (Exception e) {
                        // Empty catch
                    }
                }
            } else {
                loadPackedStrings(tableIndex, data);
            }

            return true;
        } else {
           return false;
        }
    }

    // strings separated by zero bytes
    static final void loadPackedStrings(int tableIndex, byte[] data) {
        // Bytes after the last zero byte form no string.
        int count = 0;

        int pos;
        for(pos = 0; pos < data.length; ++pos) {
            if (data[pos] == 0) {
                ++count;
            }
        }

        tables[tableIndex] = new String[count];
        pos = 0;
        int index = 0;

        for(int end = 0; end < data.length; ++end) {
            if (data[end] == 0) {
                int length = end - pos;

                try {
                    tables[tableIndex][index++] = new String(data, pos, length, "ISO8859-1");
                } catch (Exception e) {
                    // Empty catch
                }

                pos = end + 1;
            }
        }

    }

    static final String getString(int tableIndex, int index) {
        return tableIndex >= 0 && tableIndex < 5 && tables[tableIndex] != null ? (index >= tables[tableIndex].length ? defaultString : tables[tableIndex][index]) : defaultString;
    }
}
