package unnamed;

/**
 * One row of the engine table read by CarData.loadModel. Car reads x1 steer damping, y1 steer shift,
 * x2 max steer, y2 grip factor, x3 yaw damping, y3 reverse bias, x4 top speed; u and v are the menu ratings.
 */
final class EffectInfo {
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
}
