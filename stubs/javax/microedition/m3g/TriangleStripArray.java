/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.TriangleStripArray, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
	private int firstIndex;
	private int[] stripLengths;

	public TriangleStripArray(int firstIndex, int[] stripLengths)
	{
		if (stripLengths == null)
		{
			throw new NullPointerException();
		}
		// Unlike JSR-184, the sum of firstIndex and the strip lengths is not bounded here.
		if (firstIndex < 0 || stripLengths.length == 0)
		{
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < stripLengths.length; i++)
		{
			if (stripLengths[i] < 3)
			{
				throw new IllegalArgumentException();
			}
		}
		this.firstIndex = firstIndex;
		this.stripLengths = new int[stripLengths.length];
		System.arraycopy(stripLengths, 0, this.stripLengths, 0, stripLengths.length);
	}
}
