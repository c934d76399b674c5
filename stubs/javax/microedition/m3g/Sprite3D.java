/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Sprite3D, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Sprite3D extends Node
{
	private boolean scaled;
	private Image2D image;
	private Appearance appearance;

	public Sprite3D(boolean scaled, Image2D image, Appearance appearance)
	{
		if (image == null)
		{
			throw new NullPointerException();
		}
		this.scaled = scaled;
		this.image = image;
		this.appearance = appearance;
	}
}
