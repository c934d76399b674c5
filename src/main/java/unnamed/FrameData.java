/*
 * Stores flags plus three vertex indices and three neighbor indices.
 */
package unnamed;

final class FrameData
{
	public short flags;
	public short []vertexIndices;
	public short []neighbors;
	
	public FrameData(MeshTerrain terrain)
	{
		vertexIndices = new short[3];
		neighbors = new short[3];
	}
}
