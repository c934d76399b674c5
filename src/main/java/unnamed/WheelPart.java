package unnamed;

import javax.microedition.m3g.Mesh;

/**
 * One car part (bonnet, police lights, wheels or wing): its meshes and the layout slots it is drawn at.
 */
final class WheelPart {
	public GameScreen owner = null;
	public int typeIndex = 0;
	public int compositing = 0;
	public int meshCount = 0;
	public int[] slotIndices = null;
	public Mesh[] meshes = null;

	public WheelPart(GameScreen owner, int typeIndex, int compositing, int meshCount, int slotCount) {
		this.owner = owner;
		this.typeIndex = typeIndex;
		this.compositing = compositing;
		this.meshCount = meshCount;
		slotIndices = new int[slotCount];
	}
}
