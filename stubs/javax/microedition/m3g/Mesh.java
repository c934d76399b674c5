/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Mesh, written for this game.
 * It draws nothing. A Mesh built here has one submesh.
 */
package javax.microedition.m3g;

public class Mesh extends Node
{
	private VertexBuffer vertexBuffer;
	private IndexBuffer[] submeshes;
	private Appearance[] appearances;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
	{
		if (vertices == null || submesh == null)
		{
			throw new NullPointerException();
		}
		this.vertexBuffer = vertices;
		this.submeshes = new IndexBuffer[] { submesh };
		this.appearances = new Appearance[] { appearance };
	}

	public VertexBuffer getVertexBuffer()
	{
		return vertexBuffer;
	}

	public void setAppearance(int index, Appearance appearance)
	{
		appearances[index] = appearance;
	}

	public Appearance getAppearance(int index)
	{
		return appearances[index];
	}
}
