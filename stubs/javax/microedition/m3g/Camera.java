/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Camera, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
	private float fovy;
	private float aspectRatio;
	private float near;
	private float far;

	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
