/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Graphics3D, written for this game.
 * It draws nothing. Every call only records its arguments.
 */
package javax.microedition.m3g;

public class Graphics3D
{
	private static Graphics3D instance;

	private Object target;
	private Camera camera;
	private Transform cameraTransform = new Transform();
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;

	private Graphics3D()
	{
	}

	public static Graphics3D getInstance()
	{
		if (instance == null)
		{
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints)
	{
		if (target == null)
		{
			throw new NullPointerException();
		}
		if (this.target != null)
		{
			throw new IllegalStateException("target already bound");
		}
		this.target = target;
	}

	public void releaseTarget()
	{
		target = null;
	}

	public void clear(Background background)
	{
	}

	public void setCamera(Camera camera, Transform transform)
	{
		this.camera = camera;
		if (transform == null)
		{
			cameraTransform.setIdentity();
		}
		else
		{
			cameraTransform.set(transform);
		}
	}

	public void setViewport(int x, int y, int width, int height)
	{
		if (width <= 0 || height <= 0)
		{
			throw new IllegalArgumentException();
		}
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	/**
	 * Unlike JSR-184, which throws IllegalStateException when no target is bound or no camera is
	 * set, this stub checks only for a null node.
	 */
	public void render(Node node, Transform transform)
	{
		if (node == null)
		{
			throw new NullPointerException();
		}
	}
}
