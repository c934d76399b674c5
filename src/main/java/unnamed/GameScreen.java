package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas. It builds every part, runs the one loop thread and hands each frame to the
 * boot screens, the menus or the race, as stateFlags says.
 */
public final class GameScreen extends ScreenController implements Runnable
{
	// ---- parts ----
	Profile audio;
	RewardTracker soundPlayer;
	PopupQueue audioMixer;
	TextLoader strings;
	MenuScreen input;
	ScoreSync cameraController;
	SceneRenderer renderer;
	RaceSelector level;
	GameStateMachine actorState;
	Hud hud;
	GameScreen owner;
	// MenuScreen resets the garage preview as world.preview when the previewed car changes; no
	// other code reads it.
	GameScreen world = this;
	Tracker preview = new Tracker();
	MeshTerrain terrain;
	Car[] players;
	Car[] enemies;
	Car[] opponents;
	Car[] cars;
	Car[] blocks;
	Car[] ghosts;
	BitmapFont display;
	BitmapFont bodyFont;
	BitmapFont fontHud;
	BitmapFont titleFont;
	BitmapFont hintFont;
	BitmapFont boldFont;
	BitmapFont menuFont;
	BitmapFont labelFont;
	BitmapFont textRenderer;
	BitmapFont helpScreen;
	BitmapFont coinSprite;
	BitmapFont flagSprite;
	ListMenu[] entries;
	int itemCount;
	ScrollWindow messageView;
	Transform cameraTransform;
	Transform projMatrix;
	static Graphics graphics;
	static MIDlet engine2;
	static int screenWidth;
	static int screenHeight;

	// ---- resources ----
	int[] data;
	byte[][] chunks;

	// ---- track ----
	short[] mainPath;
	short[] shortcutPath;
	int[] spriteOrder;
	short[] spriteRows;
	short[] spriteCols;
	int menuDepth;
	int[][] layers;
	int menuOffset;
	int lineHeight;
	int hitCounter;
	int fpsCounter;
	int vertexCount;
	int[] lengthsA;
	int texCount;
	int[] colorsArr;
	int spinSpeed;
	short[] faceIndices;
	int[] indicesA;
	int[] indicesB;
	int[] colorsA;
	int[] colorsB;
	int[] normalsA;
	int[] normalsB;
	VertexBuffer[] vertexBuffers;

	// ---- race state ----
	int worldTime;
	int elapsed;
	int lapTime;
	int finishCounter;
	int state;
	int phase;
	int flags;
	int options;
	boolean frozen;
	int flipTimer;
	int wallTimer;
	boolean autoSteer;
	int bonus;
	int bonusCount;
	int boneCount;
	int boneDepth;
	int bonusGoal;
	int cursorX;
	int cursorY;
	int introProgress;
	int pendingTarget;
	int activeCheckpoint = -1;
	int catchUpBoost;
	int catchUpDistance;
	int fallBackDistance;
	int fallBackPenalty;
	int maxAiSteer;
	int cameraMode;
	int cameraYaw;
	int centerX;
	int centerY;
	int viewX;
	int viewY;
	int spectateIndex = -1;
	int trailCount;
	int trailTime;
	int trailAccum;
	int trailBaseX;
	int trailBaseY;
	int trailBaseZ;
	int trailLastX;
	int trailLastY;
	int trailLastZ;
	byte[] trailDX = new byte[900];
	byte[] trailDY = new byte[900];
	byte[] trailDZ = new byte[900];
	byte[] trailDW = new byte[900];
	byte[] sampleR = new byte[900];
	byte[] sampleG = new byte[900];
	byte[] sampleB = new byte[900];
	int mode;
	int fontFace;
	int fontSize;
	int fontStyle;

	// ---- menus, boot and input ----
	int stateFlags;
	int keyStates;
	int elapsed2;
	String statusText = "";
	int focusIndex;
	int animStep;
	int animFrame;
	int altTimer;
	boolean needsRefresh;
	boolean overlayActive;
	boolean isBusy2;
	int angleReset;
	int textLineCount;
	int textScroll;
	int textVisibleLines;
	int uploadFlags;
	byte[] checksumBytes;
	boolean active2;
	int itemIndex;
	String title;
	String downloadUrl;
	boolean catalogAvailable;
	boolean extraEnabled;
	boolean accessible;
	int airTime;
	boolean exitRequested;
	boolean paused;
	boolean aborted;
	int dialog;
	int currSel;
	int level2;
	int confirmState;
	int debugLevel;
	int hoverIndex;
	boolean fontUnderline;
	boolean awaitingInput;
	boolean advance;
	boolean awaitingInput2;
	boolean soundOn;
	boolean vibration;
	int angle;

	private final Random random = new Random();

	private Image buffer;
	private Thread loop;
	private boolean running;
	private int pressedKeys;

	public GameScreen(MIDlet midlet)
	{
		engine2 = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
		graphics = buffer.getGraphics();
		owner = this;
		soundPlayer = new RewardTracker(this);
		soundPlayer.slots = new RewardSlot[24];
		for (int i = 0; i < 24; i++)
			soundPlayer.slots[i] = new RewardSlot();
		soundPlayer.counts = new int[13];
		soundPlayer.ready = true;
		audioMixer = new PopupQueue(this);
		audioMixer.slots = new NodeList[] { new NodeList(), new NodeList() };
		strings = new TextLoader(this);
		audio = new Profile(this);
		display = new BitmapFont(this);
		bodyFont = new BitmapFont(this);
		fontHud = new BitmapFont(this);
		titleFont = new BitmapFont(this);
		hintFont = new BitmapFont(this);
		boldFont = new BitmapFont(this);
		textRenderer = new BitmapFont(this);
		menuFont = labelFont = coinSprite = flagSprite = bodyFont;
		helpScreen = display;
		renderer = new SceneRenderer(this);
		cameraController = new ScoreSync(this);
		cameraController.readAppProperties();
		level = new RaceSelector(this);
		input = new MenuScreen(this);
		actorState = new GameStateMachine(this);
		cameraTransform = projMatrix = new Transform();
	}

	/** Shows the canvas, reads the data table and the language list, and starts the loop. */
	public void startGame()
	{
		Display.getDisplay(engine2).setCurrent(this);
		loadData();
		try
		{
			strings.parseEntries("languages.txt");
		}
		catch (Exception e)
		{
			System.out.println("languages: " + e);
		}
		loadImage(512, true);
		stateFlags = 0x4000;
		layoutForScene(this, actorState);
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (running)
		{
			long now = System.currentTimeMillis();
			try
			{
				tick((int) (now - last));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			last = now;
			repaint();
			serviceRepaints();
			if (exitRequested)
			{
				releaseResources();
				engine2.notifyDestroyed();
				return;
			}
			long spent = System.currentTimeMillis() - now;
			try
			{
				Thread.sleep(Math.max(5, 40 - spent));
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/** One frame: touches, then keys, then the part that stateFlags names updates and draws. */
	void tick(int dt)
	{
		elapsed2 += dt;
		handleInput(this);
		int keys = pressedKeys;
		pressedKeys = 0;
		if ((stateFlags & 0x4000) != 0)
		{
			if (keys != 0)
				bootKey(keys);
			actorState.update(dt);
			actorState.render();
		}
		else if ((stateFlags & 0x1000) != 0)
		{
			if (keys != 0)
				input.handleInput(keys);
			input.update(dt);
			input.paint();
		}
	}

	/** Keys of the boot screens that wait for the player. */
	private void bootKey(int keys)
	{
		GameStateMachine boot = actorState;
		boolean confirm = (keys & 0x380180) != 0;
		if (boot.state == 3)
		{
			if ((keys & 0x40001) != 0 && boot.selectedIndex > 0)
				boot.selectedIndex--;
			else if ((keys & 0x1000002) != 0 && boot.selectedIndex < strings.entryCount - 1)
				boot.selectedIndex++;
			else if (confirm)
			{
				strings.setLanguage(boot.selectedIndex);
				strings.saveLanguage();
				cameraController.setLanguage(boot.selectedIndex);
				paused = true;
				boot.state++;
				layoutForScene(this, boot);
			}
		}
		else if (boot.state == 4 && confirm)
			boot.stateTime = 3001;
		else if (boot.state == 5 && (keys & 0xc0) != 0)
		{
			angle = (keys & 0x80) != 0 ? 1 : 0;
			soundOn = angle == 1;
			boot.stateTime = 3001;
		}
	}

	protected void keyPressed(int code)
	{
		int bit = keyBit(code);
		if (bit != 0)
		{
			try
			{
				processKey(bit);
			}
			catch (Exception e)
			{
				System.out.println("key: " + e);
			}
		}
	}

	protected void keyReleased(int code)
	{
		clearFlag(keyBit(code));
	}

	/** The input bit of a key: digits 1 << (16 + d), soft keys 0x80 and 0x40, clear 0x200. */
	private int keyBit(int code)
	{
		if (code >= KEY_NUM0 && code <= KEY_NUM9)
			return 1 << (16 + code - KEY_NUM0);
		if (code == -6)
			return 0x80;
		if (code == -7)
			return 0x40;
		if (code == -8)
			return 0x200;
		switch (getGameAction(code))
		{
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 0x100;
		}
		return 0;
	}

	public void releaseResources()
	{
		running = false;
	}

	public void showNotify()
	{
	}

	public void hideNotify()
	{
	}

	public void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// ---- asserts: they log and never throw ----

	static void assertCondition(boolean ok, String file, int line, GameScreen game)
	{
		if (!ok)
			System.out.println("assert failed: " + file + ":" + line);
	}

	static void Assert(boolean ok, String file, int line, GameScreen game)
	{
		assertCondition(ok, file, line, game);
	}

	static void assertFail(int code, String file, int line, GameScreen game)
	{
		System.out.println("assert " + code + ": " + file + ":" + line);
	}

	// ---- input bits ----

	/** A press: the bit is held, and handed to the current screen in the next frame. */
	void processKey(int bit) throws Exception
	{
		keyStates |= bit;
		pressedKeys |= bit;
	}

	void clearFlag(int bit)
	{
		keyStates &= ~bit;
	}

	void resetInputState()
	{
		keyStates = 0;
		pressedKeys = 0;
		released = false;
		dragging = false;
	}

	// ---- drawing helpers ----

	void fillRect(int x, int y, int w, int h, int rgb)
	{
		graphics.setColor(rgb);
		graphics.fillRect(x, y, w, h);
	}

	void drawRect(int x, int y, int w, int h, int rgb)
	{
		graphics.setColor(rgb);
		graphics.drawRect(x, y, w, h);
	}

	void drawLine(int x1, int y1, int x2, int y2, int rgb)
	{
		graphics.setColor(rgb);
		graphics.drawLine(x1, y1, x2, y2);
	}

	void fillArc(int x, int y, int w, int h, int start, int end, int rgb)
	{
		graphics.setColor(rgb);
		graphics.fillArc(x, y, w, h, start, end - start);
	}

	void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	// ---- maths ----

	/** Index of c in s between from and to, or to when it is absent. */
	static int findChar(String s, int from, int to, char c)
	{
		int i = s.indexOf(c, from);
		return (i < 0 || i > to) ? to : i;
	}

	static int compareStep(int cur, int target, float f)
	{
		int step = (int) ((target - cur) * f);
		if (step == 0 && target != cur)
			step = target > cur ? 1 : -1;
		return step;
	}

	/** As compareStep, the short way round a 24-bit angle. */
	static int compareStepWrap(int cur, int target, float f)
	{
		int d = (target - cur) & 0xffffff;
		if (d >= 0x800000)
			d -= 0x1000000;
		return compareStep(0, d, f);
	}

	static int scaleBy117(int v)
	{
		return v * 117;
	}

	/** 16-bit angle in, sine times 2^14 out. */
	int sin(int a)
	{
		return (int) (Math.sin((a & 0xffff) * Math.PI / 32768.0) * 16384.0);
	}

	int cos(int a)
	{
		return (int) (Math.cos((a & 0xffff) * Math.PI / 32768.0) * 16384.0);
	}

	/** 8-bit angle in, sine times 2^14 out. */
	int sinByte(int a)
	{
		return sin((a & 0xff) << 8);
	}

	int cosByte(int a)
	{
		return cos((a & 0xff) << 8);
	}

	/** Angle whose sine goes with a and cosine with b, 2^24 per turn. */
	int fixedAtan2(int a, int b)
	{
		return (int) (Math.atan2(a, b) * 16777216.0 / (2 * Math.PI));
	}

	/** 65536 * e^(x / 65536), for x up to 0. */
	int fastExp(int x)
	{
		if (x < -1040384)
			x = -1040384;
		return (int) (Math.exp(x / 65536.0) * 65536.0);
	}

	/** 65536 * e^(x / 1024), for x up to 0. */
	int decay(int x)
	{
		return fastExp(x << 6);
	}

	int cubicInterp(int p0, int p1, int p2, int p3, int t)
	{
		long u = 16384 - t;
		long v = (u * u >> 14) * u >> 14;
		long w = (3 * u * u >> 14) * t >> 14;
		long x = (3 * u * t >> 14) * t >> 14;
		long y = ((long) t * t >> 14) * t >> 14;
		return (int) ((p0 * v + p1 * w + p2 * x + p3 * y) >> 14);
	}

	int nextRandom()
	{
		return random.nextInt();
	}

	int getRandom()
	{
		return random.nextInt();
	}

	int isLeftHalf()
	{
		return random.nextInt();
	}

	// ---- resources: the int table, its chunks, images ----

	private Image[] images = new Image[1024];
	private int[] imageRefs = new int[1024];
	private int[] readPos;

	/** Reads the int table /data.bin (big-endian ints). */
	void loadData()
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
			int[] table = new int[in.readInt()];
			for (int i = 0; i < table.length; i++)
				table[i] = in.readInt();
			in.close();
			data = table;
			readPos = new int[table.length];
			chunks = new byte[64][];
		}
		catch (Exception e)
		{
			System.out.println("data: " + e);
		}
	}

	/** Loads the chunk file that holds resource r. */
	void acquireData(int r)
	{
		int chunk = data[data[r + 1] & 0xffff] >> 16;
		if (chunks[chunk] != null)
			return;
		try
		{
			InputStream in = getClass().getResourceAsStream("/c" + chunk + ".bin");
			byte[] buf = new byte[data[r] + (data[r + 1] >>> 16)];
			int n = 0;
			int k;
			while ((k = in.read(buf, n, buf.length - n)) > 0)
				n += k;
			in.close();
			chunks[chunk] = buf;
		}
		catch (Exception e)
		{
			System.out.println("chunk " + chunk + ": " + e);
		}
	}

	/** Opens resource r for reading; the handle is r itself, with its own cursor. */
	int readShortAt(int r)
	{
		acquireData(r);
		readPos[r] = data[r];
		return r;
	}

	void seek(int r)
	{
		readPos[r] = data[r];
	}

	private int readByte(int h)
	{
		return chunks[data[data[h + 1] & 0xffff] >> 16][readPos[h]++] & 0xff;
	}

	char readByteAsChar(int h)
	{
		return (char) readByte(h);
	}

	int readShort(int h)
	{
		return (short) (readByte(h) | readByte(h) << 8);
	}

	int readInt2(int h)
	{
		return readByte(h) | readByte(h) << 8 | readByte(h) << 16 | readByte(h) << 24;
	}

	/** Entry k of the halfword list whose count is data[base] >> 16. */
	int readPacked(short base, int k)
	{
		int h = (base << 1) + 1 + k;
		return (h & 1) == 0 ? data[h >> 1] >> 16 : data[h >> 1] & 0xffff;
	}

	/** Image id, one PNG each; counted so that releaseImage frees it at the last release. */
	Image loadImage(int id, boolean keep)
	{
		imageRefs[id]++;
		return image(id);
	}

	private Image image(int id)
	{
		if (images[id] == null)
		{
			try
			{
				images[id] = Image.createImage("/s" + id + ".png");
			}
			catch (Exception e)
			{
				System.out.println("image " + id + ": " + e);
			}
		}
		return images[id];
	}

	void releaseImage(int id)
	{
		if (imageRefs[id] > 0 && --imageRefs[id] == 0)
			images[id] = null;
	}

	void setSound(int id, boolean keep)
	{
		releaseImage(id);
	}

	void release(int id)
	{
		releaseImage(id);
	}

	void drawAll(int font)
	{
		loadImage(fontImage(font), true);
	}

	void releaseAll(int font)
	{
		releaseImage(fontImage(font));
	}

	private int fontImage(int font)
	{
		int variant = readPacked((short) (data[font + 1] & 0xffff), 0);
		int q = data[variant + 1] & 0xffff;
		return data[data[q + 2] >> 16] >> 16;
	}

	int getSpriteWidth(int id)
	{
		Image img = image(id);
		return img == null ? 0 : img.getWidth();
	}

	int getSpriteHeight(int id)
	{
		Image img = image(id);
		return img == null ? 0 : img.getHeight();
	}

	void moveSprite(int id, int x, int y)
	{
		Image img = image(id);
		if (img != null)
			graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws image img at x,y, showing only the rectangle cx,cy,w,h. */
	void drawClipped(short img, int x, int y, int cx, int cy, int w, int h, boolean flip)
	{
		Image i = image(img);
		if (i == null)
			return;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		graphics.clipRect(cx, cy, w, h);
		graphics.drawImage(i, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	void loadLoadFrameTable()
	{
	}

	/** Loads the fonts: every one reads glyph stream 691 and font 918. */
	void loadPaletteData()
	{
		BitmapFont[] fonts = { display, bodyFont, fontHud, titleFont, hintFont, boldFont, textRenderer };
		for (int i = 0; i < fonts.length; i++)
		{
			fonts[i].reset();
			fonts[i].load(918, 0);
		}
	}

	// ---- texts ----

	int mapChar(char c)
	{
		return (c == '\n' || c == 1 || (c >= 32 && c <= 255)) ? c : '?';
	}

	String toGameChars(String s)
	{
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++)
			c[i] = (char) mapChar(c[i]);
		return new String(c);
	}

	/**
	 * Reads /file, UTF-8, one text a line, into texts; a backslash followed by n becomes a line
	 * break. Returns how many were read, at most max.
	 */
	int loadStrings(String[] texts, String file, int max) throws java.io.IOException
	{
		InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/" + file), "UTF-8");
		StringBuffer line = new StringBuffer();
		int count = 0;
		int c;
		while (count < max && (c = in.read()) >= 0)
		{
			if (c == '\r')
				continue;
			if (c != '\n')
			{
				line.append((char) mapChar((char) c));
				continue;
			}
			texts[count++] = lineBreaks(line.toString());
			line.setLength(0);
		}
		if (count < max && line.length() > 0)
			texts[count++] = lineBreaks(line.toString());
		in.close();
		return count;
	}

	private static String lineBreaks(String s)
	{
		int i;
		while ((i = s.indexOf("\\n")) >= 0)
			s = s.substring(0, i) + '\n' + s.substring(i + 2);
		return s;
	}

	void formatTime(int ms)
	{
		setStatus(ms);
	}

	/** Puts ms as MM:SS.hh into statusText. */
	void setStatus(int ms)
	{
		int s = ms / 1000;
		int h = ms % 1000 / 10;
		statusText = (s / 60 < 10 ? "0" : "") + s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60 + (h < 10 ? ".0" : ".") + h;
	}

	void prepareText(int id)
	{
	}

	// ---- screen pieces ----

	int getBarHeight()
	{
		return 16;
	}

	int getButtonHeight()
	{
		return 6;
	}

	void layoutBar(int x, int y, int w, int frame)
	{
	}

	void drawCenteredB(int x, int y)
	{
	}

	void drawCenteredC(int x, int y)
	{
	}

	void drawLeftArrow(int x, int y)
	{
	}

	void drawRightArrow(int x, int y)
	{
	}

	void redraw()
	{
	}

	void drawSceneSelect()
	{
	}

	void paintScreen()
	{
	}

	void updateState()
	{
	}

	void beginTextEntry()
	{
	}

	// ---- state ----

	void setState(int flags)
	{
		stateFlags = flags;
	}

	void changeState(int s)
	{
		state = s;
	}

	void showMessage(int id, String text, int n)
	{
	}

	void setFrame(int segment)
	{
	}

	void applyModePreset()
	{
	}

	boolean isDemoMode()
	{
		return false;
	}

	void releaseMenus()
	{
	}

	void openDialog(String text, boolean isError)
	{
	}

	void applyDownload()
	{
	}

	void closeSession()
	{
	}

	// ---- sound and settings ----

	void playMusic(int id)
	{
	}

	void playOnce(int id)
	{
	}

	void playLooping(int id)
	{
	}

	void stopTrack(int id)
	{
	}

	void playChannel(int id)
	{
	}

	void setLevel(int on)
	{
	}

	void saveSettings()
	{
	}

	void saveConfig()
	{
	}
}
