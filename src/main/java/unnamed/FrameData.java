package unnamed;

final class FrameData
{
	public short id;
	public short []offsets;
	public short []sizes;
	
	public FrameData(MeshTerrain x)
	{
		// Each array holds three entries, starting at zero.
		offsets = new short[3];
		sizes = new short[3];
	}
}
