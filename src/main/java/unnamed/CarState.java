/*
 * Record of one car filled by CarData.loadModel: a name, four byte values, one byte per mesh part
 * and optional link bytes.
 */
package unnamed;

final class CarState {
    public String name;
    public int bodyIndex;
    public int engineIndex;
    public int gripIndex;
    public int handlingIndex;
    public int[] partIndices;
    public int linkCount;
    public int[] links;

    public CarState() {
        this.name = null;
        this.bodyIndex = 0;
        this.partIndices = null;
        this.linkCount = 0;
        this.links = null;
    }
}
