package unnamed;

import javax.microedition.m3g.Transform;

final class SceneContext
{
	public int originX;
	public int originY;
	public int width;
	public int height;
	public boolean visible;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int offsetX;
	public int offsetY;
	public int alpha;
	public int depth;
	public int scaleX;
	public int scaleY;
	public int rotation;
	public boolean dirty;
	public int frame;
	private int sourceId;
	public int position[];
	public int matrix[];
	public Car model;
	public Transform transform;
	public Tracker nodes[];
	public CarModel scene;
	public GameScreen game;
	
	/**
	 * Position has 3 entries and matrix 16. All four Tracker nodes are created up front, so none
	 * is null.
	 */
	public SceneContext(GameScreen g, GameScreen g1)
	{
		game = g1;
		sourceId = 0;
		position = new int[3];
		matrix = new int[16];
		nodes = new Tracker[4];
		for(int i = 0; i < 4; i++)
			nodes[i] = new Tracker();

		transform = new Transform();
		scene = null;
		dirty = false;
		visible = false;
		model = null;
	}

	public final void setScene(CarModel m3gScene, boolean d)
	{
		scene = m3gScene;
		// d becomes the dirty flag.
		dirty = d;
	}

	/**
	 * The model must not be null; its scoreMeter is copied into sourceId.
	 */
	public final void setModel(Car vehicleModel)
	{
		model = vehicleModel;
		sourceId = model.scoreMeter;
	}
}
