package unnamed;

/**
 * One row of the handling table read by CarData.loadModel. Car reads the first seven values; rating
 * is the menu rating.
 */
final class SpriteInfo {
	public int slipLimit;
	public int turnRate;
	public int slipSpeedLoss;
	public int steerBiasRate;
	public int counterSteer;
	public int speedCap;
	public int speedResponse;
	public int y4;
	public int rating;
	public int v;
	public int flags;
}
