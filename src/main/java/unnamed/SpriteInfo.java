package unnamed;

/**
 * One row of the handling table read by CarData.loadModel. Car reads x1 slip angle, y1 turn rate,
 * x2 slip speed loss, y2 steer bias rate, x3 counter-steer, y3 speed cap, x4 speed response; u is the menu rating.
 */
final class SpriteInfo {
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public int x3;
	public int y3;
	public int x4;
	public int y4;
	public int u;
	public int v;
	public int flags;
}
