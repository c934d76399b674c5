package unnamed;

/**
 * One row of the engine table read by CarData.loadModel, fields in stream order. Car reads all but
 * y4, which is unused; the two ratings are shown in the menus.
 */
final class EffectInfo {
	public int steerDamping;
	public int steerShift;
	public int maxSteer;
	public int gripDivisor;
	public int yawDamping;
	public int reverseBias;
	public int topSpeed;
	public int y4;
	public int powerRating;
	public int speedRating;
}
