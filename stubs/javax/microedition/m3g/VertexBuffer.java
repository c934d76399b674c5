/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.VertexBuffer, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
	private static final int TEXTURE_UNITS = 4;

	private VertexArray positions;
	private float positionScale;
	private float[] positionBias = new float[3];
	private VertexArray[] texCoords = new VertexArray[TEXTURE_UNITS];
	private float[] texCoordScale = new float[TEXTURE_UNITS];
	private float[][] texCoordBias = new float[TEXTURE_UNITS][3];
	private int defaultColor = 0xFFFFFFFF;

	/** bias may be null, meaning no bias. */
	public void setPositions(VertexArray positions, float scale, float[] bias)
	{
		if (positions != null && positions.componentCount != 3)
		{
			throw new IllegalArgumentException();
		}
		this.positions = positions;
		this.positionScale = scale;
		storeBias(positionBias, bias, 3);
	}

	/** bias may be null, meaning no bias. */
	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
	{
		if (index < 0 || index >= TEXTURE_UNITS)
		{
			throw new IndexOutOfBoundsException();
		}
		if (texCoords != null && texCoords.componentCount == 4)
		{
			throw new IllegalArgumentException();
		}
		this.texCoords[index] = texCoords;
		this.texCoordScale[index] = scale;
		storeBias(texCoordBias[index], bias, texCoords == null ? 0 : texCoords.componentCount);
	}

	/**
	 * Returns the texture coordinates of unit index, or null. When both scaleBias and the
	 * coordinates are set, the scale goes to scaleBias[0] and the bias to the next entries, one
	 * per component.
	 */
	public VertexArray getTexCoords(int index, float[] scaleBias)
	{
		if (index < 0 || index >= TEXTURE_UNITS)
		{
			throw new IndexOutOfBoundsException();
		}
		VertexArray array = texCoords[index];
		if (array != null && scaleBias != null)
		{
			if (scaleBias.length < array.componentCount + 1)
			{
				throw new IllegalArgumentException();
			}
			scaleBias[0] = texCoordScale[index];
			for (int i = 0; i < array.componentCount; i++)
			{
				scaleBias[i + 1] = texCoordBias[index][i];
			}
		}
		return array;
	}

	public void setDefaultColor(int argb)
	{
		this.defaultColor = argb;
	}

	private static void storeBias(float[] target, float[] bias, int components)
	{
		if (bias != null && bias.length < components)
		{
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < target.length; i++)
		{
			target[i] = (bias != null && i < components) ? bias[i] : 0.0f;
		}
	}
}
