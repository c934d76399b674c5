/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Image2D, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D
{
	private int format;
	private Object image;

	/** The image may be null here: the game passes images that failed to load. */
	public Image2D(int format, Object image)
	{
		this.format = format;
		this.image = image;
	}
}
