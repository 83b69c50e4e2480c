/*
 * Clips a polygon to a rectangle in the x–z plane, keeping points with -range < x < range and -1 <
 * z < 1, and writes the result into a caller's array. clip resets per-edge state and pushes each
 * input vertex through clipEdge, which tests it against edges 0 to 3 in turn and recurses into the
 * next edge with the vertex or a crossing point, so all four stages run as one pipeline without
 * intermediate lists. closePolygon then gives each stage the segment back to its first vertex.
 */
package se.pridatra.lp.gui.m3d;

/**
 * This class implements a Sutherland-Hodgman polygon clipping
 * algorithm.
 */
public final class PolygonClipper {
    private Vec3[] outBuffer;
    private int outCount;
    /**
     * Per edge, the first vertex that reached that stage, used to close the polygon; null means
     * the stage has seen nothing yet.
     */
    private Vec3[] entryVertices = new Vec3[4];
    /**
     * Per edge, the previous vertex that reached that stage, paired with the next one to form a
     * segment.
     */
    private Vec3[] lastVertices = new Vec3[4];
    private float bound;

    /**
     * Comparisons are strict, so a vertex exactly on an edge counts as outside; an edge number
     * other than 0 to 3 also gives false.
     */
    private final boolean isInside(Vec3 v, int edge) {
        switch (edge) {
            case 0: // xmin
                return v.x > -bound;

            case 1: // xmax
                return v.x < +bound;

            case 2: // zmin
                return v.z > -1.0f;

            case 3: // zmax
                return v.z < 1.0f;
        }

        return false;
    }

    private final boolean crossesEdge(Vec3 v, int edge, Vec3 v2) {
        return isInside(v, edge) != isInside(v2, edge);
    }

    /**
     * Slope is dz/dx; the default of 1 is never used for edges 0 and 1, since a segment with
     * constant x cannot cross an x edge. Example for edge 1 with bound 1, v1=(2,2), v2=(0,0):
     * slope 1, result (1,1).
     */
    private final void intersectPlane(Vec3 v1, int edge, Vec3 v2, Vec3 result) {
        float slope = 1.0f;

        // Calculate slope for the line connecting v1 to v2.
        if (v1.x != v2.x)
            slope = (v1.z - v2.z) / (v1.x - v2.x);

        switch (edge) {
            case 0: // xmin
                result.x = -bound;
                result.z = v2.z + (-bound - v2.x) * slope;
                break;

            case 1: // xmax
                result.x = bound;
                result.z = v2.z + (bound - v2.x) * slope;
                break;

            case 2: // zmin
                result.z = -1.0f;
                
                if (v1.x != v2.x)
                    result.x = v2.x + (-1.0f - v2.z) / slope;
                else
                    result.x = v2.x;
                
                break;

            case 3: // zmax
                result.z = 1.0f;

                if (v1.x != v2.x)
                    result.x = v2.x + (1.0f - v2.z) / slope;
                else
                    result.x = v2.x;
                
                break;
        }
    }

    private final void clipEdge(Vec3 v1, int edge) {
        // A new point per call keeps a crossing point, stored by a later stage as its last vertex,
        // from being overwritten.
        Vec3 tmp = new Vec3();

        if (entryVertices[edge] == null) {
            entryVertices[edge] = v1;
        } else {
            if (crossesEdge(v1, edge, lastVertices[edge])) {
                intersectPlane(v1, edge, lastVertices[edge], tmp);
                // The crossing point goes on before the vertex itself, keeping output in order
                // along the boundary.
                if (edge < 3) {
                    clipEdge(tmp, edge + 1);
                } else {
                    // Only x and z are written, so every output slot must already hold a Vec3, and
                    // its y is left as it was.
                    outBuffer[outCount].x = tmp.x;
                    outBuffer[outCount].z = tmp.z;
                    outCount++;
                }
            }
        }

        lastVertices[edge] = v1;

        if (isInside(v1, edge)) {
            if (edge < 3) {
                clipEdge(v1, edge + 1);
            } else {
                outBuffer[outCount].x = v1.x;
                outBuffer[outCount].z = v1.z;
                outCount++;
            }
        }
    }

    private final void closePolygon() {
        for (int i = 0; i < 4; i++) {
            // Stages close in order 0 to 3, so points sent onward while closing stage i reach
            // later stages before those close. Every stage has an entry here, since output only
            // exists if a vertex passed all four.
            if (crossesEdge(lastVertices[i], i, entryVertices[i])) {
                Vec3 tmp = new Vec3();
                intersectPlane(lastVertices[i], i, entryVertices[i], tmp);
                if (i < 3) {
                    clipEdge(tmp, i + 1);
                } else {
                    outBuffer[outCount].x = tmp.x;
                    outBuffer[outCount].z = tmp.z;
                    outCount++;
                }
            }
        }
    }

    /**
     * Returns the number of vertices written; range sets the x bound, while z is always clipped to
     * -1..1.
     */
    public int clip(Vec3[] input, int verticeCount, float range, Vec3[] output) {
        bound = range;
        outBuffer = output;
        outCount = 0;

        // Reset intermediate clip results.
        for (int i = 0; i < 4; i++) {
            entryVertices[i] = lastVertices[i] = null;
        }

        // Clip all edges of the polygon.
        for (int i = 0; i < verticeCount; i++) {
            clipEdge(input[i], 0);
        }

        // Ensure polygon is closed.
        if (outCount != 0)
            closePolygon();

        return outCount;
    }
}
