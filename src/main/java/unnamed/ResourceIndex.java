/*
 * Reads a ranked table from a stream: a skipped string and int, the player's rank, a row count,
 * then for each entry a rank, name, score and extra string. The stream is closed on every path,
 * including after an error.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceIndex {
    public int playerRank;
    public int boardRows;
    public int count;

    public String[] names;
    public int[] scores;
    public int[] ranks;
    public String[] extras;

    // Returns the number of entries read, or -1 on a read error.
    public final int load(DataInputStream stream) {
        int newCount;
        try {
            stream.readUTF();
            stream.readInt();
            this.playerRank = stream.readInt();
            this.boardRows = stream.readInt();
            // Arrays are reallocated only when the new count is larger, so after a smaller count
            // they keep stale entries past count.
            if ((newCount = stream.readInt()) > this.count) {
                this.ranks = new int[newCount];
                this.names = new String[newCount];
                this.scores = new int[newCount];
                this.extras = new String[newCount];
            }
            this.count = newCount;
            for (int index = 0; index < this.count; index++) {
                this.ranks[index] = stream.readInt();
                this.names[index] = stream.readUTF();
                this.scores[index] = stream.readInt();
                this.extras[index] = null;
                this.extras[index] = stream.readUTF();
            }
        } catch (IOException e) {
            // If the error comes after the count was read, count already holds the new value and
            // only part of the entries are filled.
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
