/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Loader, written for this game.
 * It draws nothing. It reads no file: load builds plain meshes from the name alone.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Loader
{
	private Loader()
	{
	}

	/**
	 * Returns the meshes the game expects from the named file, each with one submesh. The name
	 * may start with "/".
	 * car_*.m3g gives 2 meshes and nitro.m3g 1 mesh, without an appearance, because the game
	 * installs its own. wheels.m3g gives 7 meshes, each with its own Appearance. bonnet_part,
	 * police_lights, wing_part, reflection_plane and any other name give 1 mesh with an
	 * Appearance.
	 */
	public static Object3D[] load(String name) throws IOException
	{
		String file = name.startsWith("/") ? name.substring(1) : name;
		int count = 1;
		boolean withAppearance = true;
		if (file.startsWith("car_") && file.endsWith(".m3g"))
		{
			count = 2;
			withAppearance = false;
		}
		else if (file.equals("nitro.m3g"))
		{
			withAppearance = false;
		}
		else if (file.equals("wheels.m3g"))
		{
			count = 7;
		}
		Object3D[] objects = new Object3D[count];
		for (int i = 0; i < count; i++)
		{
			objects[i] = createMesh(withAppearance ? new Appearance() : null);
		}
		return objects;
	}

	/** A unit quad drawn as one strip of 4 vertices, with texture coordinates on unit 0. */
	private static Mesh createMesh(Appearance appearance)
	{
		VertexArray positions = new VertexArray(4, 3, 2);
		positions.set(0, 4, new short[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0 });
		VertexArray texCoords = new VertexArray(4, 2, 2);
		texCoords.set(0, 4, new short[] { 0, 0, 1, 0, 0, 1, 1, 1 });
		VertexBuffer vertices = new VertexBuffer();
		vertices.setPositions(positions, 1.0f, null);
		vertices.setTexCoords(0, texCoords, 1.0f, null);
		return new Mesh(vertices, new TriangleStripArray(0, new int[] { 4 }), appearance);
	}
}
