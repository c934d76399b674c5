/*
 * Holds the rendering data of one car type: loadMeshes loads the type's model, which must yield
 * exactly two meshes, and gives both one shared Appearance using the renderer's opaque compositing
 * mode, while loadWheelData reads sixteen three-component points from the type's resource into
 * transforms.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;

final class CarMeshData {
	public GameScreen owner = null;
	public int typeIndex = 0;
	public int halfLength = 0;
	public int halfWidth = 0;
	public int[] indices = null;
	public Mesh[] meshes = null;
	public short[][] transforms = new short[16][3];

	public CarMeshData(GameScreen owner, int typeIndex, int halfLength, int halfWidth) {
		this.owner = owner;
		this.typeIndex = typeIndex;
		this.halfLength = halfLength;
		this.halfWidth = halfWidth;
		indices = null;
		meshes = null;
	}

	void loadMeshes() {
		if (meshes != null) {
			meshes = null;
		}

		meshes = FixedMath.loadMeshes(CarData.modelFiles[typeIndex]);

		GameScreen.assertCondition(meshes.length == 2, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 98, owner);

		Appearance appearance = new Appearance();
		appearance.setCompositingMode(owner.renderer.opaqueMode);

		for (int i = 0; i < meshes.length; ++i) {
			// Each loaded mesh must arrive without an appearance in slot 0, so the shared one
			// replaces nothing.
			GameScreen.assertCondition(meshes[i].getAppearance(0) == null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 110, owner);

			meshes[i].setAppearance(0, appearance);
		}

		System.gc();
	}

	void loadWheelData() {
		int resource = CarData.modelCodes[typeIndex];
		int handle = owner.openResource(resource);

		GameScreen.assertCondition(owner.readShort(handle) == 16, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 166, owner);

		for (int i = 0; i < 16; ++i) {
			// Raw values are shifted right by two, so 100 becomes 25 and -5 becomes -2; the second
			// value is negated and stored in slot 2, and the third goes in slot 1.
			transforms[i][0] = (short) (owner.readShort(handle) >> 2);
			transforms[i][2] = (short) -(owner.readShort(handle) >> 2);
			transforms[i][1] = (short) (owner.readShort(handle) >> 2);
		}

		owner.seek(resource);
	}
}
