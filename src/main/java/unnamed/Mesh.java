/*
 * Plain holder of a frame count, two sizes and a PathData array.
 */
package unnamed;

public final class Mesh
{
    public short    frameCount;
    public short    sizeY;
    public short    sizeZ;
    public PathData[] parts;
}
