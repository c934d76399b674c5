/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Texture2D, written for this game.
 * It draws nothing. Power-of-two sizes are not enforced.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
	private Image2D image;
	// JSR-184 defaults: FILTER_BASE_LEVEL, FILTER_NEAREST, WRAP_REPEAT, FUNC_MODULATE.
	private int levelFilter = 208;
	private int imageFilter = 210;
	private int wrapS = 241;
	private int wrapT = 241;
	private int blending = 227;

	public Texture2D(Image2D image)
	{
		if (image == null)
		{
			throw new NullPointerException();
		}
		this.image = image;
	}

	public void setFiltering(int levelFilter, int imageFilter)
	{
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setWrapping(int wrapS, int wrapT)
	{
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	public void setBlending(int func)
	{
		this.blending = func;
	}
}
