package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads a downloaded content header and its metadata table, and leaves the stream positioned just
 * after the dataLength field, at the content bytes.
 */
public final class SaveDataReader
{
    public int dataLength;
    private Hashtable metadata;

    public SaveDataReader() {
        this.metadata = null;
    }

    public final DataInputStream readHeader(final DataInputStream stream) {
        try {
            // A leading -1 means there is no such content. The stream is closed and null returned.
            if (stream.readInt() != -1) {
                // header fields that are not kept
                stream.readUTF();
                stream.readUTF();
                stream.readUTF();
                stream.readInt();
                stream.readLong();
                stream.readInt();
                stream.readLong();
                final int n = stream.readInt();
                // The table is reused across calls and cleared so keys from an earlier save do not
                // remain. For a duplicate key, the later value wins.
                if (this.metadata == null) {
                    this.metadata = new Hashtable(n);
                }
                else {
                    this.metadata.clear();
                }
                for (int i = 0; i < n; ++i) {
                    final String key = stream.readUTF();
                    final String value = stream.readUTF();
                    this.metadata.put(key, value);
                }
                this.dataLength = stream.readInt();
            }
            else {
                stream.close();
                return null;
            }
        }
        catch (Exception ex) {
            // Any failure, including truncated data, closes the stream and returns null. The table
            // may be left partly filled.
            try {
                stream.close();
            }
            catch (IOException ex2) {}
            return null;
        }
        // The caller owns the returned stream and must close it.
        return stream;
    }
}
