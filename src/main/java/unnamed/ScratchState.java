/*
 * Plain holder of three counters, four five-slot int arrays, a rating and one more value, with no
 * behaviour.
 */
package unnamed;

final class ScratchState {
	public int countA;
	public int countB;
	public int countC;
	public int[] bufferD = new int[5];
	public int[] bufferE = new int[5];
	public int[] bufferF = new int[5];
	public int[] bufferG = new int[5];
	public int rating;
	public int valueI;
}
