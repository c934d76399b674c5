/*
 * Holds three public short values x, y and z, which start at zero.
 */
package unnamed;

final class ShortTriple {

    public short x;
    public short y;
    public short z;

    ShortTriple(MeshTerrain terrain) {
    }
}
