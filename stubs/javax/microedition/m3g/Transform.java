/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Transform, written for this game.
 * It draws nothing. The maths is real: a 4x4 matrix, row-major as in JSR-184, where
 * element (row, col) is m[row * 4 + col] and a point p is transformed as M * p.
 * Every post* call multiplies on the right: M = M * X.
 */
package javax.microedition.m3g;

public class Transform
{
	private float[] m = new float[16];

	/** Creates an identity transform. */
	public Transform()
	{
		setIdentity();
	}

	public void setIdentity()
	{
		for (int i = 0; i < 16; i++)
		{
			m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		}
	}

	public void set(Transform transform)
	{
		if (transform == null)
		{
			throw new NullPointerException();
		}
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	/** Copies the 16 elements into matrix, row by row. */
	public void get(float[] matrix)
	{
		if (matrix == null)
		{
			throw new NullPointerException();
		}
		if (matrix.length < 16)
		{
			throw new IllegalArgumentException();
		}
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postTranslate(float tx, float ty, float tz)
	{
		for (int row = 0; row < 4; row++)
		{
			int r = row * 4;
			m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
		}
	}

	public void postScale(float sx, float sy, float sz)
	{
		for (int row = 0; row < 4; row++)
		{
			int r = row * 4;
			m[r] *= sx;
			m[r + 1] *= sy;
			m[r + 2] *= sz;
		}
	}

	/**
	 * Rotates by angle degrees about the axis (ax, ay, az), counter-clockwise when looking
	 * from the tip of the axis toward the origin. The axis is normalised here; a zero axis is
	 * allowed only with a zero angle.
	 */
	public void postRotate(float angle, float ax, float ay, float az)
	{
		if (angle == 0.0f)
		{
			return;
		}
		float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (length == 0.0f)
		{
			throw new IllegalArgumentException("zero rotation axis");
		}
		float x = ax / length;
		float y = ay / length;
		float z = az / length;
		double radians = angle * Math.PI / 180.0;
		float c = (float) Math.cos(radians);
		float s = (float) Math.sin(radians);
		float t = 1.0f - c;
		// Rotation matrix, rows 0..2 and columns 0..2.
		float r00 = x * x * t + c;
		float r01 = x * y * t - z * s;
		float r02 = x * z * t + y * s;
		float r10 = y * x * t + z * s;
		float r11 = y * y * t + c;
		float r12 = y * z * t - x * s;
		float r20 = z * x * t - y * s;
		float r21 = z * y * t + x * s;
		float r22 = z * z * t + c;
		for (int row = 0; row < 4; row++)
		{
			int r = row * 4;
			float m0 = m[r];
			float m1 = m[r + 1];
			float m2 = m[r + 2];
			m[r] = m0 * r00 + m1 * r10 + m2 * r20;
			m[r + 1] = m0 * r01 + m1 * r11 + m2 * r21;
			m[r + 2] = m0 * r02 + m1 * r12 + m2 * r22;
		}
	}
}
