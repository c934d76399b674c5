package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceIndex {
    public int formatVersion;
    public int flags;
    public int count;

    public String[] names;
    public int[] sizes;
    public int[] ids;
    public String[] paths;

    // Returns the number of entries read, or -1 on a read error.
    public final int load(DataInputStream stream) {
        int newCount;
        try {
            // The leading string and int are read and discarded.
            stream.readUTF();
            stream.readInt();
            this.formatVersion = stream.readInt();
            this.flags = stream.readInt();
            if ((newCount = stream.readInt()) > this.count) {
                this.ids = new int[newCount];
                this.names = new String[newCount];
                this.sizes = new int[newCount];
                this.paths = new String[newCount];
            }
            this.count = newCount;
            for (int index = 0; index < this.count; index++) {
                this.ids[index] = stream.readInt();
                this.names[index] = stream.readUTF();
                this.sizes[index] = stream.readInt();
                this.paths[index] = null;
                this.paths[index] = stream.readUTF();
            }
        } catch (IOException e) {
            newCount = -1;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return newCount;
    }
}
