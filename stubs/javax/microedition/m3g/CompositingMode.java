/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.CompositingMode, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
	// JSR-184 defaults: REPLACE blending, threshold 0, depth test and write on, alpha write on.
	private int blending = 68;
	private float alphaThreshold;
	private boolean depthTest = true;
	private boolean depthWrite = true;
	private boolean alphaWrite = true;

	public void setBlending(int mode)
	{
		this.blending = mode;
	}

	public void setAlphaThreshold(float threshold)
	{
		if (threshold < 0.0f || threshold > 1.0f)
		{
			throw new IllegalArgumentException();
		}
		this.alphaThreshold = threshold;
	}

	public void setDepthTestEnable(boolean enable)
	{
		this.depthTest = enable;
	}

	public void setDepthWriteEnable(boolean enable)
	{
		this.depthWrite = enable;
	}

	public void setAlphaWriteEnable(boolean enable)
	{
		this.alphaWrite = enable;
	}
}
