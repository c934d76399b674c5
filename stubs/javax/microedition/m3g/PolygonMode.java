/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.PolygonMode, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
	// JSR-184 defaults: CULL_BACK, SHADE_SMOOTH, perspective correction off.
	private int culling = 160;
	private int shading = 165;
	private boolean perspectiveCorrection;

	public void setCulling(int mode)
	{
		this.culling = mode;
	}

	public void setShading(int mode)
	{
		this.shading = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable)
	{
		this.perspectiveCorrection = enable;
	}
}
