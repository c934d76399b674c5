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
	private int scoreMeter;
	public int position[];
	public int matrix[];
	public Car car;
	public Transform transform;
	public Tracker wheels[];
	public CarModel carModel;
	public GameScreen game;
	
	/**
	 * Position has 3 entries and matrix 16. All four wheel Trackers are created up front, so none
	 * is null.
	 */
	public SceneContext(GameScreen owner, GameScreen gameScreen)
	{
		game = gameScreen;
		scoreMeter = 0;
		position = new int[3];
		matrix = new int[16];
		wheels = new Tracker[4];
		for(int i = 0; i < 4; i++)
			wheels[i] = new Tracker();

		transform = new Transform();
		carModel = null;
		dirty = false;
		visible = false;
		car = null;
	}

	public final void setCarModel(CarModel model, boolean d)
	{
		carModel = model;
		// d becomes the dirty flag.
		dirty = d;
	}

	/**
	 * The car must not be null; its scoreMeter is copied.
	 */
	public final void setCar(Car vehicle)
	{
		car = vehicle;
		scoreMeter = car.scoreMeter;
	}
}
