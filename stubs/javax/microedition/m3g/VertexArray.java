/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.VertexArray, written for this game.
 * It draws nothing. Only 16-bit (short) components are stored.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
	/**
	 * This stub exposes the vertex and component counts as package fields, which VertexBuffer
	 * reads, whereas JSR-184 offers getVertexCount and getComponentCount methods.
	 */
	int vertexCount;
	int componentCount;
	private int componentSize;
	private short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize)
	{
		if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
			|| componentSize < 1 || componentSize > 2)
		{
			throw new IllegalArgumentException();
		}
		this.vertexCount = numVertices;
		this.componentCount = numComponents;
		this.componentSize = componentSize;
		this.values = new short[numVertices * numComponents];
	}

	public void set(int firstVertex, int numVertices, short[] values)
	{
		copy(firstVertex, numVertices, values, true);
	}

	public void get(int firstVertex, int numVertices, short[] values)
	{
		copy(firstVertex, numVertices, values, false);
	}

	private void copy(int firstVertex, int numVertices, short[] array, boolean store)
	{
		if (array == null)
		{
			throw new NullPointerException();
		}
		if (componentSize != 2)
		{
			throw new IllegalStateException();
		}
		if (numVertices < 0 || array.length < numVertices * componentCount)
		{
			throw new IllegalArgumentException();
		}
		if (firstVertex < 0 || firstVertex + numVertices > vertexCount)
		{
			throw new IndexOutOfBoundsException();
		}
		int offset = firstVertex * componentCount;
		int length = numVertices * componentCount;
		if (store)
		{
			System.arraycopy(array, 0, values, offset, length);
		}
		else
		{
			System.arraycopy(values, offset, array, 0, length);
		}
	}
}
