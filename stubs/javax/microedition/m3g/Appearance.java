/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Appearance, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	private static final int TEXTURE_UNITS = 4;

	private CompositingMode compositingMode;
	private PolygonMode polygonMode;
	private Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

	public void setCompositingMode(CompositingMode compositingMode)
	{
		this.compositingMode = compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode)
	{
		this.polygonMode = polygonMode;
	}

	public void setTexture(int index, Texture2D texture)
	{
		textures[index] = texture;
	}

	public Texture2D getTexture(int index)
	{
		return textures[index];
	}
}
