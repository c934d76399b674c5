/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Background, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Background extends Object3D
{
	private int color;
	private boolean colorClear = true;
	private boolean depthClear = true;

	public void setColor(int argb)
	{
		this.color = argb;
	}

	public void setColorClearEnable(boolean enable)
	{
		this.colorClear = enable;
	}

	public void setDepthClearEnable(boolean enable)
	{
		this.depthClear = enable;
	}
}
