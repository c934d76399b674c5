/*
 * Holds a triangle mesh used as ground and moves a Tracker (triangle index, x, y, height) across
 * it. World x and y become mesh units by subtracting an origin and shifting by shift, and one
 * vertex coordinate equals 256 mesh units; vertex x and y lie in the ground plane and vertex z is
 * the height. traceTo walks from the tracker's triangle through neighbours towards a target,
 * sliding along edges it may not cross, then writes back the world position and the plane height
 * there; sampleHeight only refreshes the height for the current triangle.
 */
package unnamed;

final class MeshTerrain {
    /**
     * A positive shift divides world offsets by 2^shift on the way into mesh units and a negative
     * one multiplies: with shift 2 and originX 1000, x 1400 maps to 100 and back to 1400, while
     * 1401 also maps to 100.
     */
    int shift;

    int originX;
    int originY;
    int originZ;

    int triangleCount;
    int reserved;

    ShortTriple[] vertices;
    /**
     * Each face keeps three vertex indices whose sign bit marks a reversed edge, three neighbour
     * indices, and flags tested against flagMask.
     */
    FrameData[] triangles;

    /**
     * With a mask of 0 the walk enters no neighbour, so each crossed edge is slid along.
     */
    int flagMask;
    public boolean visible;

    /**
     * The three mesh-to-world conversions share shift and differ only in origin; the world-to-mesh
     * ones truncate, so low bits of the offset are lost when shift is positive.
     */
    private int gridToX(int grid) {
        int scaled;
        if (this.shift >= 0) {
            scaled = grid << this.shift;
        } else {
            scaled = grid >> -this.shift;
        }
        return scaled + this.originX;
    }

    private int xToGrid(int x) {
        int delta = x - this.originX;
        int grid;
        if (this.shift >= 0) {
            grid = delta >> this.shift;
        } else {
            grid = delta << -this.shift;
        }
        return grid;
    }

    private int gridToY(int grid) {
        int scaled;
        if (this.shift >= 0) {
            scaled = grid << this.shift;
        } else {
            scaled = grid >> -this.shift;
        }
        return scaled + this.originY;
    }

    private int yToGrid(int y) {
        int delta = y - this.originY;
        int grid;
        if (this.shift >= 0) {
            grid = delta >> this.shift;
        } else {
            grid = delta << -this.shift;
        }
        return grid;
    }

    private int gridToZ(int grid) {
        int scaled;
        if (this.shift >= 0) {
            scaled = grid << this.shift;
        } else {
            scaled = grid >> -this.shift;
        }
        return scaled + this.originZ;
    }

    // Height of the triangle's plane at (x, z); vertex coordinates are scaled by 256.
    private int interpolateHeight(int triangle, int x, int z) {
        FrameData face = this.triangles[triangle];
        // The mask drops the sign bit that traceTo reads as a reversed edge, leaving the vertex
        // index.
        ShortTriple v0 = this.vertices[face.vertexIndices[0] & 0x7fff];
        ShortTriple v1 = this.vertices[face.vertexIndices[1] & 0x7fff];
        ShortTriple v2 = this.vertices[face.vertexIndices[2] & 0x7fff];

        long dx = x - ((long) v0.x << 8);
        long dz = z - ((long) v0.y << 8);

        long e1x = (long) (v2.x - v1.x) << 8;
        long e1z = (long) (v2.y - v1.y) << 8;
        long e0x = (long) (v1.x - v0.x) << 8;
        long e0z = (long) (v1.y - v0.y) << 8;

        // det is the cross product of the two edges; the sum below writes the offset (dx, dz) from
        // v0 in terms of those edges to get the plane height there.
        long det = e1x * e0z - e1z * e0x;
        long height = (long) v0.z << 8;
        // A degenerate triangle (det 0) yields v0's height, still scaled by 256.
        if (det != 0) {
            height += (long) (int)
                    ((((long) (v2.z - v1.z) << 8)
                            * (dx * e0z - dz * e0x)
                            + ((long) (v1.z - v0.z) << 8)
                            * (dz * e1x - dx * e1z)) / det);
        }
        return (int) height;
    }

    final void sampleHeight(Tracker hit) {
        // Triangle -1 means there is no current triangle, and height is then left unchanged.
        if (hit.triangle != -1) {
            hit.height = gridToZ(interpolateHeight(hit.triangle,
                    xToGrid(hit.x), yToGrid(hit.y)));
        }
    }

    // Walks from the current triangle across neighbours towards the target;
    // if that fails, searches all triangles for the one containing the target.
    final void traceTo(int x, int z, Tracker hit) {
        // hit.x and hit.y are turned into mesh units in place; both paths that find a triangle
        // turn them back into world units.
        hit.x = xToGrid(hit.x);
        hit.y = yToGrid(hit.y);
        int targetX = xToGrid(x);
        int targetZ = yToGrid(z);
        short start = hit.triangle;
        int lastEdge = -1;
        // At most seven walk steps; entering a neighbour or sliding uses one step, and running out
        // leads to the full scan.
        for (int step = 0; step <= 6 && hit.triangle != -1; step++) {
            FrameData face = this.triangles[hit.triangle];
            int edge;
            for (edge = 0; edge < 3; edge++) {
                int nextEdge = edge < 2 ? edge + 1 : 0;
                int flipped;
                ShortTriple v1;
                ShortTriple v2;
                // A negative index marks the edge as reversed: its ends are swapped and the
                // outside test flips from cross > 0 to cross <= 0.
                if (face.vertexIndices[edge] < 0) {
                    v1 = this.vertices[face.vertexIndices[nextEdge] & 0x7fff];
                    v2 = this.vertices[face.vertexIndices[edge] & 0x7fff];
                    flipped = 1;
                } else {
                    v1 = this.vertices[face.vertexIndices[edge] & 0x7fff];
                    v2 = this.vertices[face.vertexIndices[nextEdge] & 0x7fff];
                    flipped = 0;
                }
                // The sign of this 2D cross product tells which side of the edge line the target
                // is on; before flipping, a positive value puts it outside this edge.
                long cross = (targetX - ((long) v1.x << 8))
                        * ((long) (v2.y - v1.y) << 8)
                        + (targetZ - ((long) v1.y << 8))
                        * ((long) (v1.x - v2.x) << 8);
                if (flipped != 0 && cross <= 0L
                        || flipped == 0 && cross > 0L) {
                    // side1 and side2 place the edge's ends against the line from the current
                    // position to the target, and side3 tests whether the current position is
                    // itself outside the edge; either case means the path leaves through this
                    // edge.
                    int rayZ = targetZ - hit.y;
                    int backX = hit.x - targetX;
                    long side1 = (long) ((v1.x << 8) - hit.x) * rayZ
                            + (long) ((v1.y << 8) - hit.y) * backX;
                    long side2 = (long) ((v2.x << 8) - hit.x) * rayZ
                            + (long) ((v2.y << 8) - hit.y) * backX;
                    long side3 = (hit.x - ((long) v1.x << 8))
                            * ((long) (v2.y - v1.y) << 8)
                            + (hit.y - ((long) v1.y << 8))
                            * ((long) (v1.x - v2.x) << 8);
                    int crossed;
                    if (flipped != 0) {
                        crossed = side1 <= 0L && side2 > 0L
                                || side3 <= 0L ? 1 : 0;
                    } else {
                        crossed = side1 > 0L && side2 <= 0L
                                || side3 > 0L ? 1 : 0;
                    }
                    if (crossed != 0) {
                        short neighbor;
                        // neighbors holds the neighbour across each edge, negative for none. A
                        // neighbour is entered only if its flags share a bit with flagMask.
                        if ((neighbor = face.neighbors[edge]) >= 0
                                && (this.triangles[neighbor].flags
                                & this.flagMask) != 0) {
                            start = hit.triangle;
                            hit.triangle = neighbor;
                            lastEdge = -1;
                            break;
                        }
                        // In the starting triangle, a repeat outside hit on the edge already slid
                        // along is passed over, while an outside hit on a different edge after a
                        // slide stops the move at the current position.
                        if (lastEdge == edge && start == hit.triangle) {
                            lastEdge = edge;
                        } else {
                            if (lastEdge != -1 && start == hit.triangle) {
                                targetX = hit.x;
                                targetZ = hit.y;
                                edge = 3;
                                break;
                            }
                            // Slide: the target is pushed along the edge normal by five quarters
                            // of its distance outside the line, ending a quarter of that distance
                            // inside; both terms are shifted down 16 bits before dividing to keep
                            // the products in range.
                            long edgeX = (long) (v2.x - v1.x) << 8;
                            long edgeZ;
                            long num = ((edgeZ = (long) (v2.y - v1.y) << 8)
                                    * (targetX - (v1.x << 8))
                                    - edgeX * (targetZ - (v1.y << 8)))
                                    * 5L;
                            long den = edgeZ * edgeZ + edgeX * edgeX << 2;
                            long q = num >> 16;
                            long r = den >> 16;
                            targetX -= (int) (edgeZ * q / r);
                            targetZ += (int) (edgeX * q / r);
                            lastEdge = edge;
                            break;
                        }
                    }
                }
            }
            // No edge sent the walk elsewhere, so the target lies in this triangle or was reset to
            // the current position; the world position and plane height are written back.
            if (edge == 3) {
                if (hit.triangle >= 0) {
                    hit.x = gridToX(targetX);
                    hit.y = gridToY(targetZ);
                    hit.height = gridToZ(interpolateHeight(hit.triangle,
                            targetX, targetZ));
                }
                return;
            }
        }
        // Fallback: a linear scan for the first triangle containing the target, regardless of
        // flagMask. If no triangle contains it, triangle stays -1.
        hit.triangle = -1;
        int finalX = targetX;
        int finalZ = targetZ;
        int triangle = 0;
        while (triangle < this.triangleCount) {
            FrameData face = this.triangles[triangle];
            int edge = 0;
            while (edge < 3) {
                int nextEdge = edge < 2 ? edge + 1 : 0;
                int flip;
                ShortTriple v1;
                ShortTriple v2;
                if (face.vertexIndices[edge] < 0) {
                    v1 = this.vertices[face.vertexIndices[nextEdge] & 0x7fff];
                    v2 = this.vertices[face.vertexIndices[edge] & 0x7fff];
                    flip = 1;
                } else {
                    v1 = this.vertices[face.vertexIndices[edge] & 0x7fff];
                    v2 = this.vertices[face.vertexIndices[nextEdge] & 0x7fff];
                    flip = 0;
                }
                long cross = (finalX - ((long) v1.x << 8))
                        * ((long) (v2.y - v1.y) << 8)
                        + (finalZ - ((long) v1.y << 8))
                        * ((long) (v1.x - v2.x) << 8);
                // Same inside test as the walk: a face matches only when none of its edges has the
                // point outside.
                if (flip != 0 ? cross <= 0L : cross > 0L) {
                    break;
                }
                edge++;
            }
            if (edge == 3) {
                hit.triangle = (short) triangle;
                hit.x = this.gridToX(finalX);
                hit.y = this.gridToY(finalZ);
                hit.height = this.gridToZ(this.interpolateHeight(triangle, finalX, finalZ));
                return;
            }
            triangle++;
        }
    }
}
