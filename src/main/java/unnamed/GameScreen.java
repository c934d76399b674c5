package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's canvas. It builds every part, runs the one loop thread and hands each frame to the
 * boot screens, the menus or the race, as stateFlags says.
 */
public final class GameScreen extends ScreenController implements Runnable
{
	// ---- parts ----
	Profile profile;
	RewardTracker rewards;
	PopupQueue popups;
	TextLoader strings;
	MenuScreen menus;
	ScoreSync scoreSync;
	SceneRenderer renderer;
	RaceSelector race;
	GameStateMachine startup;
	Hud hud;
	GameScreen owner;
	// MenuScreen resets the garage preview when the previewed car changes; no other code reads it.
	Tracker preview = new Tracker();
	MeshTerrain terrain;
	Car[] cars;
	BitmapFont textFont;
	BitmapFont bodyFont;
	BitmapFont messageFont;
	BitmapFont titleFont;
	BitmapFont hintFont;
	BitmapFont boldFont;
	BitmapFont menuFont;
	BitmapFont labelFont;
	BitmapFont textRenderer;
	BitmapFont languageBodyFont;
	BitmapFont languageMessageFont;
	ListMenu[] lists;
	int listCount;
	ScrollWindow messageView;
	Transform cameraTransform;
	static Graphics graphics;
	static MIDlet midlet;
	static int screenWidth;
	static int screenHeight;

	// ---- resources ----
	int[] data;
	byte[][] chunks;

	// ---- track ----
	short[] mainPath;
	short[] shortcutPath;
	int[] sceneryPlacement;
	short[] sceneryMesh;
	short[] sceneryVariant;
	int sceneryCount;
	int[][] visibleLists;
	int visibleListIndex;
	int visibleMask;
	int maxDrawn;
	int drawnCount;
	int stageObjectCount;
	int[] stageObjects;
	int nearObjectCount;
	int[] nearObjects;
	int uvScrollCount;
	short[] uvScrollParams;
	int[] uvScrollSpeed;
	int[] uvScrollStep;
	int[] uvScrollScale;
	int[] uvScrollPeriod;
	int[] uvScrollDirection;
	int[] uvScrollMode;
	VertexBuffer[] uvScrollBuffers;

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
	int bonusesTaken;
	int collectiblesTaken;
	int bonusGoal;
	int bonusMarkerX;
	int bonusMarkerY;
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
	int trailLastTime;
	int trailBaseX;
	int trailBaseY;
	int trailBaseZ;
	int trailLastX;
	int trailLastY;
	int trailLastZ;
	byte[] trailDT = new byte[900];
	byte[] trailDX = new byte[900];
	byte[] trailDY = new byte[900];
	byte[] trailDZ = new byte[900];
	byte[] trailPitch = new byte[900];
	byte[] trailRoll = new byte[900];
	byte[] trailYaw = new byte[900];
	int rank;
	int gear;
	int needleAngle;
	int needleOffset;

	// ---- menus, boot and input ----
	int stateFlags;
	int keyStates;
	int screenTime;
	String statusText = "";
	int cursorBarFrame;
	int animStep;
	int animFrame;
	int altTimer;
	boolean needsRefresh;
	boolean overlayActive;
	boolean menusUnloaded;
	int angleReset;
	int textLineCount;
	int textScroll;
	int textVisibleLines;
	int uploadFlags;
	byte[] ghostBytes;
	boolean storageFull;
	int languageIndex;
	String catalogUrl;
	boolean catalogAvailable;
	boolean accessible;
	boolean exitRequested;
	boolean paused;
	boolean interrupted;
	int dialog;
	int currSel;
	int volumeLevel;
	int confirmState;
	int bootLayout;
	boolean fontUnderline;
	boolean shiftDue;
	boolean shiftRequested;
	boolean awaitingInput2;
	boolean soundOn;
	boolean vibration;
	int sound;

	private final Random random = new Random();

	private Image buffer;
	private Thread loop;
	private boolean running;
	private boolean hidden;
	private int pressedKeys;

	/**
	 * How each reward slot is earned, as RewardTracker.checkSlot compares: compare mode (1 equal,
	 * 2 at most, 3 at least; 0 for slots that RewardTracker triggers directly) and threshold.
	 * Slots 0-1 drift score, 2-3 cars owned, 5 race rank, 6-7 race time in ms, 10, 18, 19 event
	 * counts, 14-15 hit score, 20 collectibles.
	 */
	private static final int[] REWARD_RULES = { 3, 2000, 3, 10000, 3, 5, 3, 36, 0, 0, 1, 1, 2, 94000, 2, 124000, 0, 0,
			0, 0, 3, 10, 0, 0, 0, 0, 0, 0, 3, 500, 3, 2000, 0, 0, 0, 0, 3, 10, 3, 10, 3, 5, 0, 0, 0, 0, 0, 0 };

	public GameScreen(MIDlet app)
	{
		midlet = app;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
		graphics = buffer.getGraphics();
		owner = this;
		rewards = new RewardTracker(this);
		rewards.slots = new RewardSlot[24];
		for (int i = 0; i < 24; i++)
		{
			RewardSlot slot = rewards.slots[i] = new RewardSlot();
			slot.compareMode = REWARD_RULES[i << 1];
			slot.threshold = REWARD_RULES[(i << 1) + 1];
			slot.spriteId = 388;
			slot.nameId = 275 + i;
		}
		rewards.counts = new int[13];
		rewards.ready = true;
		popups = new PopupQueue(this);
		popups.queues = new NodeList[] { new NodeList(), new NodeList() };
		strings = new TextLoader(this);
		profile = new Profile(this);
		textFont = new BitmapFont(this);
		bodyFont = new BitmapFont(this);
		messageFont = new BitmapFont(this);
		titleFont = new BitmapFont(this);
		hintFont = new BitmapFont(this);
		boldFont = new BitmapFont(this);
		textRenderer = new BitmapFont(this);
		menuFont = labelFont = languageBodyFont = languageMessageFont = bodyFont;
		renderer = new SceneRenderer(this);
		scoreSync = new ScoreSync(this);
		scoreSync.readAppProperties();
		race = new RaceSelector(this);
		menus = new MenuScreen(this);
		startup = new GameStateMachine(this);
		cameraTransform = new Transform();
	}

	/** Shows the canvas, reads the data table and the language list, and starts the loop. */
	public void startGame()
	{
		Display.getDisplay(midlet).setCurrent(this);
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
		loadSettings();
		stateFlags = 0x4000;
		layoutForScene(this, startup);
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
				// while hidden the clock stands still
				if (!hidden)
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
				midlet.notifyDestroyed();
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
		screenTime += dt;
		handleInput(this);
		int keys = pressedKeys;
		pressedKeys = 0;
		if ((stateFlags & 0x4000) != 0)
		{
			if (keys != 0)
				bootKey(keys);
			startup.update(dt);
			startup.render();
		}
		else if ((stateFlags & 0x1000) != 0)
		{
			if (keys != 0 && !popupKey(keys))
				menus.handleInput(keys);
			menus.update(dt);
			menus.paint();
			drawPopup(dt);
		}
		else if ((stateFlags & 0x2000) != 0)
			raceFrame(keys, dt);
	}

	/** Keys of the boot screens that wait for the player. */
	private void bootKey(int keys)
	{
		GameStateMachine boot = startup;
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
				scoreSync.setLanguage(boot.selectedIndex);
				paused = true;
				boot.state++;
				layoutForScene(this, boot);
			}
		}
		else if (boot.state == 4 && confirm)
			boot.stateTime = 3001;
		else if (boot.state == 5 && (keys & 0xc0) != 0)
		{
			sound = (keys & 0x80) != 0 ? 1 : 0;
			soundOn = sound == 1;
			applySound(sound);
			boot.stateTime = 3001;
		}
		else if (boot.state == 7)
			nameEntryKey(keys);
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

	/** Ends the loop, frees the music and saves the profile and the settings. */
	public void releaseResources()
	{
		running = false;
		if (loop != null && loop != Thread.currentThread())
		{
			try
			{
				loop.join(2000);
			}
			catch (InterruptedException e)
			{
				System.out.println("loop: " + e);
			}
		}
		releaseMusic(608);
		profile.erase();
		saveSettings();
	}

	/** Back on screen: redraws, and the music comes back in the menus while sound is on. */
	public void showNotify()
	{
		hidden = false;
		repaint();
		if (interrupted && (stateFlags & 0x1000) != 0 && sound != 0)
		{
			playOnce(608);
			interrupted = false;
		}
	}

	/** Off screen: the clock and the music stop, and a race goes to its pause screen. */
	public void hideNotify()
	{
		hidden = true;
		interrupted = true;
		stopTrack(608);
		if ((stateFlags & 0x2000) != 0)
			pauseRace();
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

	static int stepToward(int cur, int target, float f)
	{
		int step = (int) ((target - cur) * f);
		if (step == 0 && target != cur)
			step = target > cur ? 1 : -1;
		return step;
	}

	/** As stepToward, the short way round a 24-bit angle. */
	static int stepTowardAngle(int cur, int target, float f)
	{
		int d = (target - cur) & 0xffffff;
		if (d >= 0x800000)
			d -= 0x1000000;
		return stepToward(0, d, f);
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
			// The whole chunk: every resource in it is read from this one buffer.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] block = new byte[4096];
			int k;
			while ((k = in.read(block)) > 0)
				buf.write(block, 0, k);
			in.close();
			chunks[chunk] = buf.toByteArray();
		}
		catch (Exception e)
		{
			System.out.println("chunk " + chunk + ": " + e);
		}
	}

	/** Opens resource r for reading; the handle is r itself, with its own cursor. */
	int openResource(int r)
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

	int readInt(int h)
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

	void loadMenuImage(int id, boolean keep)
	{
		loadImage(id, keep);
	}

	void loadFontImage(int font)
	{
		loadImage(fontImage(font), true);
	}

	void releaseFontImage(int font)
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

	void drawSprite(int id, int x, int y)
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

	/** Boot's one-shot load of the frame table: images here are whole files, so it has nothing to read. */
	void loadFrameTable()
	{
	}

	/** Loads the fonts: every one reads glyph stream 691 and font 918. */
	void loadFonts()
	{
		BitmapFont[] fonts = { textFont, bodyFont, messageFont, titleFont, hintFont, boldFont, textRenderer };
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

	/** Puts ms as MM:SS.hh into statusText. */
	void formatTime(int ms)
	{
		int s = ms / 1000;
		int h = ms % 1000 / 10;
		statusText = (s / 60 < 10 ? "0" : "") + s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60 + (h < 10 ? ".0" : ".") + h;
	}

	/** Draws title text id and wraps the server's reply text below it into textLineCount lines. */
	void prepareText(int id)
	{
		titleFont.drawText(strings.texts[id], 0, strings.texts[id].length(), screenWidth >> 1, 0, 1);
		String reply = scoreSync.responseText;
		textLineCount = messageFont.countWrappedLines(reply, 0, reply.length(), screenWidth - 5, screenWidth >> 1, 1, 0);
		textVisibleLines = 6;
	}

	// ---- screen pieces ----

	int getBarHeight()
	{
		return 16;
	}

	int getArrowHeight()
	{
		return 6;
	}

	/** The cursor bar, one row high. */
	void drawCursorBar(int x, int y, int w, int frame)
	{
		fillRect(x, y, w, getBarHeight(), 0x80a08c);
	}

	/** The "more below" arrow, centred on x. */
	void drawMoreBelow(int x, int y)
	{
		graphics.setColor(0xffffff);
		graphics.fillTriangle(x - 6, y, x + 6, y, x, y + getArrowHeight());
	}

	/** The "more above" arrow, centred on x. */
	void drawMoreAbove(int x, int y)
	{
		graphics.setColor(0xffffff);
		graphics.fillTriangle(x - 6, y + getArrowHeight(), x + 6, y + getArrowHeight(), x, y);
	}

	void drawLeftArrow(int x, int y)
	{
		graphics.setColor(0xffffff);
		graphics.fillTriangle(x + 4, y - 4, x + 4, y + 4, x, y);
	}

	void drawRightArrow(int x, int y)
	{
		graphics.setColor(0xffffff);
		graphics.fillTriangle(x, y - 4, x, y + 4, x + 4, y);
	}

	/** Shows the frame drawn so far, before a long load. */
	void redraw()
	{
		repaint();
		serviceRepaints();
	}

	// ---- popups: the head of the current queue slides in, waits for a key, slides out ----

	/** Keys go to a shown popup: scrolling to its items, confirm or back closes it. */
	private boolean popupKey(int keys)
	{
		WidgetContainer popup = popups.peekHead();
		if (popup == null)
			return false;
		if (popup.state == 2)
		{
			for (int i = 0; i < popup.count; i++)
				keys = popup.items[i].handleKeys(keys);
			if ((keys & 0x2003c0) != 0)
			{
				// a key closes it as a tap on its OK box would, so the touch layer leaves the drag
				popup.setState(3);
				dragActive = false;
			}
		}
		return true;
	}

	private void drawPopup(int dt)
	{
		WidgetContainer popup = popups.peekHead();
		if (popup == null)
			return;
		if (popup.delay > 0 && (popup.delay -= dt) <= 0)
		{
			if (popup.nextState == 0)
			{
				NodeList queue = popups.queues[popups.currentQueue];
				queue.head = popup.next;
				if (queue.head == null)
					queue.tail = null;
				popup.next = null;
				NodeList one = new NodeList();
				one.head = popup;
				one.clear();
				return;
			}
			popup.setState(popup.nextState);
		}
		int y = popup.delay > 0 ? popup.targetTop + (popup.top - popup.targetTop) * popup.delay / 300 : popup.top;
		setClip(0, 0, screenWidth, screenHeight);
		fillRect(popup.left, y, popup.width - 1, popup.contentHeight, 0x202830);
		drawRect(popup.left, y, popup.width - 1, popup.contentHeight, 0x80a08c);
		if (popup.iconId != -1)
			drawSprite(popup.iconId, popup.left + 2, y + 1);
		int itemY = y + 1;
		for (int i = 0; i < popup.count; i++)
		{
			Widget item = popup.items[i];
			item.draw(popup.left + (popup.width - item.getWidth() >> 1), itemY);
			itemY += item.getHeight();
		}
		int barY = y + popup.contentHeight - 2 - getBarHeight();
		drawCursorBar(popup.left + 15, barY, popup.width - 30, 0);
		messageFont.drawText(strings.texts[17], 0, strings.texts[17].length(), screenWidth >> 1, barY + 2, 1);
	}

	// ---- state ----

	void setState(int flags)
	{
		stateFlags = flags;
		if ((flags & 0x2000) != 0)
			raceLoading = true;
	}

	/** The race's sub-state; 6 ends it: the outcome is taken then, and the player's car stops. */
	void changeState(int s)
	{
		if (s == 6 && state != 6)
		{
			endTime = worldTime;
			Car player = cars[0];
			finishedRank = player.finishPosition != 0 && !race.busted ? (racers > 0 ? player.getRank() : 1) : 0;
			won = race.entryType == 5 ? pendingTarget > 0 : finishedRank == 1;
			player.isPlayer = false;
			player.aiState = 4;
		}
		state = s;
	}

	/** A race message for 3 s: text, or the race text of id (0 finished, 1 time up, 2 busted, 3 target down). */
	void showMessage(int id, String text, int n)
	{
		message = text != null ? text : strings.texts[132 + id];
		messageTime = worldTime;
	}

	/** The end camera looks at the race's end from beside this segment. */
	void setEndSegment(int segment)
	{
		endSeg = segment;
	}

	/** Car calls it on every grounded step of the player; no mode here changes anything then. */
	void applyModePreset()
	{
	}

	/** A demo build (app property UNITYDEMOMODE=Y) starts a random race after the splash. */
	boolean isDemoMode()
	{
		return "Y".equals(midlet.getAppProperty("UNITYDEMOMODE"));
	}

	// ---- race: track, cars, the race loop and its screens (phase 1 racing, 2 results, 3 pause) ----

	/** setState(0x2000) asked for a race; the next frame loads it. */
	private boolean raceLoading;
	/** How many opponents race; the cars in play are cars[0 .. race.carCount - 1]. */
	private int racers;
	/** The sub-state the pause returns to. */
	private int pausedState;
	/** When the race ended (state 6), the segment the end camera looks at (-1: it follows the player). */
	private int endTime;
	private int endSeg = -1;
	/** The outcome, taken when the race ends: the player's place (0 unplaced) and whether it is won. */
	private int finishedRank;
	private boolean won;
	private String message;
	private int messageTime;
	/** The player's top speed, six gear bands of it; the shift races (types 2 and 4) shift by hand. */
	private int topSpeed;
	private boolean manualGears;
	/** The race points of the results screen. */
	private ListMenu results;

	/** One race frame: the phase's keys, the world in steps of at most 50 ms, then the picture. */
	private void raceFrame(int keys, int dt)
	{
		if (raceLoading)
		{
			raceLoading = false;
			menus.unload();
			menus.subState = 0;
			startRace();
			return;
		}
		if (phase == 1 && (keys & 0x10240) != 0)
			pauseRace();
		else if (phase == 1 && manualGears && shiftDue && (keys & 0x40001) != 0)
			shiftRequested = true;
		else if (phase == 2 && (keys & 0x200180) != 0 && worldTime - endTime > 3500)
			leaveRace();
		else if (phase == 3 && keys != 0)
			pauseKey(keys);
		for (int left = Math.min(dt, 200); left > 0 && state != 3 && (stateFlags & 0x2000) != 0; left -= 50)
			raceStep(Math.min(left, 50));
		if ((stateFlags & 0x2000) != 0)
			drawRace();
	}

	/** Loads the track, builds the cars, and starts the countdown: the race runs from worldTime 4000. */
	private void startRace()
	{
		loadTrack();
		worldTime = elapsed = lapTime = finishCounter = 0;
		state = 0;
		flags = 0;
		pendingTarget = 0;
		introProgress = 100;
		spectateIndex = -1;
		cameraMode = 0;
		trailCount = trailTime = trailLastTime = 0;
		buildCars();
		rewards.reset();
		rewards.paused = true;
		endSeg = -1;
		message = null;
		results = null;
		shiftDue = shiftRequested = false;
		cameraYaw = cars[0].yaw & 0xffffff;
		if (hud == null)
			hud = new Hud(this);
		hud.reset();
		renderer.updateProjection();
		renderer.setFov(70f);
		resetInputState();
		phase = 1;
		layoutForPhase(this, 1);
	}

	/**
	 * The race's track: the terrain of its tier (race.terrain) and its route (race.route), as
	 * tools/make_resources.py writes them. mainPath serves as the shortcut path; no scenery.
	 */
	private void loadTrack()
	{
		int h = openResource(race.terrain);
		MeshTerrain t = new MeshTerrain();
		t.shift = readShort(h);
		t.originX = readInt(h);
		t.originY = readInt(h);
		t.originZ = readInt(h);
		t.flagMask = readShort(h);
		t.vertices = new ShortTriple[readShort(h)];
		for (int i = 0; i < t.vertices.length; i++)
		{
			ShortTriple v = t.vertices[i] = new ShortTriple(t);
			v.x = (short) readShort(h);
			v.y = (short) readShort(h);
			v.z = (short) readShort(h);
		}
		t.triangleCount = readShort(h);
		t.triangles = new FrameData[t.triangleCount];
		for (int i = 0; i < t.triangleCount; i++)
		{
			FrameData f = t.triangles[i] = new FrameData(t);
			for (int k = 0; k < 3; k++)
				f.vertexIndices[k] = (short) readShort(h);
			for (int k = 0; k < 3; k++)
				f.neighbors[k] = (short) readShort(h);
			f.flags = (short) readShort(h);
		}
		terrain = t;
		h = openResource(race.route);
		short[] path = new short[readShort(h) * 5];
		for (int i = 0; i < path.length; i++)
			path[i] = (short) readShort(h);
		mainPath = shortcutPath = path;
		visibleLists = new int[1][0];
		visibleListIndex = maxDrawn = stageObjectCount = nearObjectCount = uvScrollCount = 0;
		sceneryCount = 1;
	}

	/**
	 * The cars the race type needs: [0] the player in race.playerCar, then the racers (types 0, 1 and
	 * 2 three, Duel one), the targets of a takedown (damageable), the chaser of a checkpoint race
	 * (steeringActive). Every other slot is disabled.
	 */
	private void buildCars()
	{
		int type = race.entryType;
		if (cars == null)
		{
			cars = new Car[11];
			for (int i = 0; i < 11; i++)
				cars[i] = new Car(this);
		}
		// a slot out of the race is disabled, and crashed so that the Hud leaves it out
		for (int i = 0; i < 11; i++)
			cars[i].disabled = cars[i].crashed = true;
		racers = type == 6 ? 1 : type < 3 ? 3 : 0;
		int row = LookupTables.raceTable[race.getCurrentEntry()][8];
		int targets = type != 5 ? 0 : row < 0 ? 1 : Math.min(3, LookupTables.raceSettings[row][0][0]);
		int count = 1 + racers + targets + (type == 3 ? 1 : 0);
		int length = mainPath.length / 5;
		boolean drift = race.comboStepInterval > 0;
		for (int i = 0; i < count; i++)
		{
			Car car = cars[i];
			car.reserveBuffers(i);
			car.isPlayer = i == 0;
			car.damageable = i > racers && i <= racers + targets;
			car.steeringActive = i > racers + targets;
			car.highSpeed = i == 0 && type == 1;
			car.model.setModel(i == 0 ? race.playerCar : car.steeringActive ? 5 : Math.abs(nextRandom()) % 35);
			car.setPath(mainPath, length, 0, length - 1);
			// the racers two abreast, the player last; the targets ahead, the chaser behind
			int k = i == 0 ? racers : i - 1;
			int seg = i <= racers ? 6 - (k >> 1) : car.damageable ? 10 + 2 * (i - racers) : 2;
			int side = i <= racers ? ((k & 1) == 0 ? -600 : 600) : 0;
			int heading = mainPath[seg * 5 + 2];
			car.posX = (mainPath[seg * 5] << 4) + (sin(heading) * side >> 14);
			car.posY = (mainPath[seg * 5 + 1] << 4) + (cos(heading) * side >> 14);
			car.refreshWheels();
			car.placeWheelsAt(car.currentSeg);
			car.updateSpeedLimit();
			car.setScaleFactor(10);
			car.boostLimit = 3000;
			car.boostDuration = 6000;
			car.comboStepInterval = drift ? race.comboStepInterval : 1000;
			car.comboMaxMultiplier = drift ? race.comboMaxMultiplier : 5;
			car.comboTimeout = drift ? race.comboTimeout : 900;
			car.hitCooldown = drift ? race.hitCooldown : 500;
			car.aiState = i == 0 ? 0 : 9;
		}
		ghostCar = null;
		if (ghostCount > 0 && count < 11)
		{
			// the downloaded ghost drives in the next free slot, as its recording says
			ghostCar = cars[count];
			ghostCar.reserveBuffers(count);
			ghostCar.isPlayer = false;
			ghostCar.isReplay = true;
			ghostCar.model.setModel(race.playerCar);
			ghostCar.setPath(mainPath, length, 0, length - 1);
			ghostStep = ghostClock = ghostTime = 0;
			ghostX = ghostBaseX;
			ghostY = ghostBaseY;
			ghostZ = ghostBaseZ;
			moveGhost(0);
		}
		for (int g = 0; g < 6; g++)
		{
			cars[0].gearMinRpm[g] = 2000;
			cars[0].gearMaxRpm[g] = 6000;
		}
		topSpeed = cars[0].maxSpeed;
		manualGears = type == 2 || type == 4;
		gear = 0;
		catchUpDistance = 4;
		catchUpBoost = 6;
		fallBackDistance = 8;
		fallBackPenalty = 10;
		maxAiSteer = 3000;
		race.carCount = count;
		race.racers = racers;
		race.isDuel = type == 6;
		race.busted = false;
		race.timeLimit = type == 3 ? race.timeLimitSeconds * 1000 : 0;
	}

	/** The world moves dt ms: clocks, the start, each car's physics, contacts, the endings, the camera. */
	private void raceStep(int dt)
	{
		Car player = cars[0];
		worldTime += dt;
		lapTime += dt;
		if (state == 0 && worldTime > 4000)
		{
			state = 1;
			showMessage(0, strings.texts[138], 0);
			for (int i = 1; i < race.carCount; i++)
				cars[i].aiState = cars[i].steeringActive ? 1 : 0;
		}
		if (state <= 1)
			elapsed = worldTime;
		shift(player);
		for (int i = 0; i < 11; i++)
		{
			Car car = cars[i];
			if (!car.disabled && !car.isReplay)
			{
				car.updatePhysics(dt, 655);
				// Car keeps the turn rates (24-bit angle a ms); the angles move here
				car.yaw += car.yawRate * dt;
				car.pitch += car.pitchRate * dt;
				car.roll += car.rollRate * dt;
				car.simulatePhysics(dt, 655);
			}
		}
		if (state <= 1)
		{
			player.recordTrail(dt);
			if (ghostCar != null)
				moveGhost(dt);
		}
		for (int i = 0; i < 11; i++)
			for (int j = i + 1; j < 11; j++)
				if (!cars[i].disabled && !cars[j].disabled && !cars[i].isReplay && !cars[j].isReplay)
					contact(cars[i], cars[j]);
		if (state <= 1)
			rank = racers > 0 ? player.getRank() : 1;
		if (state == 1 && player.finishPosition != 0)
		{
			showMessage(0, null, 0);
			changeState(6);
		}
		else if (state == 1 && race.timeLimit > 0 && elapsed - 4000 > race.timeLimit)
		{
			showMessage(1, null, 0);
			changeState(6);
		}
		else if (state == 6 && phase == 1 && worldTime - endTime > 3000)
			showResults();
		camera(dt);
	}

	/** The ghost car and where it is in its recording: the row, the clock, and the rows' time and position. */
	private Car ghostCar;
	private int ghostStep;
	private int ghostClock;
	private int ghostTime;
	private int ghostX;
	private int ghostY;
	private int ghostZ;

	/** The ghost car follows its recording (as Car.recordTrail writes it) up to the race clock. */
	private void moveGhost(int dt)
	{
		ghostClock += dt;
		while (ghostStep < ghostCount && ghostTime + (ghostTrail[0][ghostStep] & 0xff) <= ghostClock)
		{
			ghostTime += ghostTrail[0][ghostStep] & 0xff;
			ghostX += ghostTrail[1][ghostStep];
			ghostY += ghostTrail[2][ghostStep];
			ghostZ += ghostTrail[3][ghostStep];
			ghostStep++;
		}
		int row = Math.max(0, ghostStep - 1);
		ghostCar.posX = ghostX << 5;
		ghostCar.posY = ghostY << 5;
		ghostCar.posZ = ghostZ << 5;
		ghostCar.pitch = ghostTrail[4][row] << 16;
		ghostCar.roll = ghostTrail[5][row] << 16;
		ghostCar.yaw = (ghostTrail[6][row] & 0xff) << 16;
	}

	/** The player's gear, rpm and needle; by hand in the shift races, when shiftDue. */
	private void shift(Car p)
	{
		int band = topSpeed / 6;
		int speed = Math.max(0, p.forwardSpeed);
		if (!manualGears)
			gear = Math.min(5, speed / band);
		else if (shiftRequested)
			gear = Math.min(5, gear + 1);
		shiftRequested = false;
		p.rpm = 2000 + 4000 * (speed - gear * band) / band;
		if (manualGears)
		{
			p.maxSpeed = (gear + 1) * band + (band >> 2);
			shiftDue = gear < 5 && p.rpm >= 5000;
		}
		needleAngle = Math.max(0, Math.min(180, p.rpm * 180 / 8000));
		needleOffset = 0;
	}

	/**
	 * Contact of two cars, as boxes of the model's half length and width tested on their four axes.
	 * Overlapping cars are pushed apart along the shallowest axis; closing cars get Car's impulse
	 * and each its damage (applyHitDamage, the impact as a wall's: speed squared >> 13).
	 */
	private void contact(Car a, Car b)
	{
		int dx = b.posX - a.posX;
		int dy = b.posY - a.posY;
		if (Math.abs(dx) > 4000 || Math.abs(dy) > 4000)
			return;
		int depth = Integer.MAX_VALUE;
		int nx = 0;
		int ny = 0;
		for (int k = 0; k < 4; k++)
		{
			Car c = k < 2 ? a : b;
			int fx = -sin(c.yaw >> 8);
			int fy = -cos(c.yaw >> 8);
			int ux = (k & 1) == 0 ? fx : fy;
			int uy = (k & 1) == 0 ? fy : -fx;
			int d = dx * ux + dy * uy >> 14;
			int overlap = extent(a, ux, uy) + extent(b, ux, uy) - Math.abs(d);
			if (overlap <= 0)
				return;
			if (overlap < depth)
			{
				depth = overlap;
				nx = d < 0 ? -ux : ux;
				ny = d < 0 ? -uy : uy;
			}
		}
		int push = depth + 1 >> 1;
		a.posX -= nx * push >> 14;
		a.posY -= ny * push >> 14;
		b.posX += nx * push >> 14;
		b.posY += ny * push >> 14;
		int closing = Math.min(40000, (a.velX - b.velX) * (nx >> 2) + (a.velY - b.velY) * (ny >> 2) >> 12);
		if (closing <= 0)
			return;
		a.contactNormalX = nx << 1;
		a.contactNormalY = ny << 1;
		a.contactDepth = b.contactDepth = depth;
		a.collisionOther = b.carIndex;
		b.collisionOther = a.carIndex;
		a.collisionTick = b.collisionTick = worldTime;
		a.applyImpulse(a, b, closing * 3 >> 1);
		if (a.isPlayer || b.isPlayer)
			vibrate(100);
		int impact = closing * closing >> 13;
		a.applyHitDamage(impact, b);
		b.applyHitDamage(impact, a);
	}

	/** Half the size of car c along the axis (ux, uy), 16384 long. */
	private int extent(Car c, int ux, int uy)
	{
		int fx = -sin(c.yaw >> 8);
		int fy = -cos(c.yaw >> 8);
		return c.model.getLength() * Math.abs(fx * ux + fy * uy >> 14) + c.model.getWidth() * Math.abs(fy * ux - fx * uy >> 14) >> 14;
	}

	/** The chase camera behind the player; after setEndSegment, a still one beside that segment. */
	private void camera(int dt)
	{
		Car p = cars[0];
		centerX = p.posX;
		centerY = p.posY;
		if (state == 6 && endSeg >= 0)
		{
			viewX = (mainPath[endSeg * 5] << 4) + 3000;
			viewY = mainPath[endSeg * 5 + 1] << 4;
			cameraYaw = fixedAtan2(viewX - p.posX, viewY - p.posY) & 0xffffff;
		}
		else
		{
			cameraYaw = cameraYaw + stepTowardAngle(cameraYaw, p.yaw & 0xffffff, dt / 200f) & 0xffffff;
			viewX = p.posX + (sin(cameraYaw >> 8) * 1536 >> 14);
			viewY = p.posY + (cos(cameraYaw >> 8) * 1536 >> 14);
		}
		cameraTransform.setIdentity();
		cameraTransform.postTranslate(viewX / 256f, (p.posZ + 640) / 256f, viewY / 256f);
		cameraTransform.postRotate(cameraYaw * 2.1457672e-05f, 0f, 1f, 0f);
		cameraTransform.postRotate(-10f, 1f, 0f, 0f);
		for (int i = 0; i < 11; i++)
			cars[i].cameraDistance = Math.abs(cars[i].posX - viewX) + Math.abs(cars[i].posY - viewY) >> 4;
	}

	/** The race is over: the reward event, the progress saved, then the results screen (phase 2). */
	private void showResults()
	{
		int time = elapsed - 4000;
		rank = won ? 1 : finishedRank > 1 ? finishedRank : 0;
		rewards.applyEvent((short) 4, time);
		rewards.stopAll();
		recordRace(time);
		results = new ListMenu(this);
		results.setPosition(0, 80);
		results.setSize(screenWidth, screenHeight - 108);
		results.show(12);
		rewards.report(results);
		phase = 2;
		animStep = 0;
		layoutForPhase(this, 2);
	}

	/**
	 * Writes the race to the profile and saves it: best time and place; a won career race gets its
	 * medal, its prize car and the tier's goals (stars; winning enough races opens the next tier).
	 */
	private void recordRace(int time)
	{
		Profile p = profile;
		int entry = race.getCurrentEntry();
		// the place showResults has just set: a lost race has none
		int place = rank;
		if (place > 0)
		{
			if (p.times[entry] == 0 || time < p.times[entry])
				p.times[entry] = time;
			if (p.bestScores[entry] == 0 || place < p.bestScores[entry])
				p.bestScores[entry] = place;
		}
		if (won && !race.randomized)
		{
			p.medals[entry] = 1;
			int prizes = race.getEntryCount(1);
			if (race.prizePicked && prizes > 0)
			{
				int car = race.getEntryValue(1, Math.max(0, Math.min(race.pendingChoice - 1, prizes - 1)));
				car = car == 60 ? 33 : car;
				if (!p.isUnlocked(car))
				{
					p.unlock(car);
					WidgetContainer box = new WidgetContainer(this);
					box.addItem(new ScrollWindow(this, new TextItem(this, textFont, strings.texts[152])));
					popups.enqueue(box, -1);
				}
			}
			int tier = race.tier;
			int[] goal = LookupTables.tierGoals[tier];
			int wins = 0;
			for (int j = 0; j < RaceSelector.countEntries(tier); j++)
				if (p.isMedalEarned(tier, j))
					wins++;
			if (goal[0] > 0 && wins >= goal[0])
			{
				p.stars[tier] |= 4;
				if (tier < 8)
					p.stars[tier + 1] |= 0x80000000;
			}
			if (goal[1] > 0 && p.isUnlocked(goal[1]))
				p.stars[tier] |= 1;
			if (goal[2] > 0 && rewards.total >= goal[2])
				p.stars[tier] |= 2;
		}
		p.credits += rewards.total;
		p.erase();
	}

	/** Opens the pause (phase 3) of a running race; the MIDlet's hideNotify may call it. */
	public void pauseRace()
	{
		if ((stateFlags & 0x2000) == 0 || raceLoading || phase != 1)
			return;
		pausedState = state;
		state = 3;
		phase = 3;
		dialog = 0;
		currSel = 0;
		resetInputState();
		layoutForPhase(this, 3);
	}

	/**
	 * Pause rows: 0 resume, 1 restart, 2 sound volume (volumeLevel, 0 is off), 3 vibration, 4 quit
	 * to the menus, which asks first (dialog 1: 0 yes, 1 no). Up/down choose, left/right change, fire
	 * acts, back resumes.
	 */
	private void pauseKey(int keys)
	{
		int rows = dialog == 1 ? 2 : 5;
		boolean change = dialog == 0 && (keys & 0x50000c) != 0;
		if ((keys & 0x40001) != 0)
			currSel = (currSel + rows - 1) % rows;
		else if ((keys & 0x1000002) != 0)
			currSel = (currSel + 1) % rows;
		else if (change && currSel == 2)
		{
			volumeLevel = Math.max(0, Math.min(5, volumeLevel + ((keys & 0x400008) != 0 ? 1 : -1)));
			sound = volumeLevel > 0 ? 1 : 0;
			soundOn = sound == 1;
			applySound(sound);
			saveSettings();
		}
		else if (change && currSel == 3)
		{
			vibration = !vibration;
			saveSettings();
		}
		else if ((keys & 0x200180) != 0 && dialog == 1 && currSel == 0)
		{
			leaveRace();
			return;
		}
		else if ((keys & 0x200180) != 0 && dialog == 0 && currSel == 1)
		{
			startRace();
			return;
		}
		else if ((keys & 0x200180) != 0 && dialog == 0 && currSel == 4)
		{
			dialog = 1;
			currSel = 1;
		}
		else if ((keys & 0x200180) != 0 && dialog == 1 || (keys & 0x10240) != 0 && dialog == 1)
		{
			dialog = 0;
			currSel = 4;
		}
		else if ((keys & 0x200180) != 0 && currSel == 0 || (keys & 0x10240) != 0)
		{
			state = pausedState;
			phase = 1;
			resetInputState();
		}
		layoutForPhase(this, phase);
	}

	/** Back to the menus, which menus.reset() reloads; the race's data goes. */
	private void leaveRace()
	{
		menus.pendingUpload = false;
		// after an online race, its ghost goes up
		if (phase == 2 && finishedRank > 0)
			uploadGhost(elapsed - 4000);
		rewards.stopAll();
		for (int i = 0; i < 11; i++)
			cars[i].disabled = true;
		terrain = null;
		mainPath = shortcutPath = null;
		results = null;
		phase = 0;
		setState(0x1000);
		// the race's popups wait until the menus have loaded again (their stage 10 lets them show)
		popups.selectQueue(0);
		menus.reset();
		resetInputState();
	}

	/** The picture: sky, the 3D scene between beginFrame and endFrame, the Hud, then the phase's screen. */
	private void drawRace()
	{
		setClip(0, 0, screenWidth, screenHeight);
		fillRect(0, 0, screenWidth, screenHeight, 0x3c3c3c);
		renderer.drawFloor();
		CarData carData = menus.carData;
		Object[] hurt = { carData.pursuitDamage0, carData.pursuitDamage1, carData.pursuitDamage2, carData.pursuitDamage3 };
		renderer.beginFrame();
		try
		{
			renderer.setViewport(0, 0, screenWidth, screenHeight);
			renderer.animateTexCoords();
			renderer.drawVisible();
			renderer.drawNearby();
			renderer.drawNearbyList();
			for (int i = 0; i < 11; i++)
			{
				cars[i].render();
				Object sprite = hurt[Math.min(3, cars[i].damage * 4 / 89600)];
				if (cars[i].damageable && !cars[i].disabled && sprite != null)
					renderer.drawSprite((javax.microedition.m3g.Sprite3D) sprite, i);
			}
			if (race.prizePicked && race.getEntryCount(1) > 0 && racers > 0 && carData.pinkSlipSprite != null)
				renderer.drawSprite(carData.pinkSlipSprite, 1);
		}
		finally
		{
			renderer.endFrame();
		}
		Hud h = hud;
		if (worldTime < 5000)
		{
			int lit = worldTime / 1000;
			int on = lit >= 4 ? 168 : 164;
			h.drawStartLights(lit >= 1 ? on : 160, lit >= 2 ? on : 160, lit >= 3 ? on : 160);
		}
		h.drawLapText(gear, 3);
		h.drawRaceTime(race.timeLimit > 0, 1, screenWidth - 3, 3, 2);
		h.drawPositions();
		h.drawSpeedBar();
		h.drawGauge();
		h.drawMinimap(146);
		setClip(0, 0, screenWidth, screenHeight);
		h.drawBonuses();
		if (message != null && worldTime - messageTime < 3000)
			titleFont.drawText(message, 0, message.length(), screenWidth >> 1, screenHeight / 3, 5);
		strings.drawFooter();
		if (phase == 1)
		{
			drawSprite(200, 4, screenHeight - getSpriteHeight(200) - 68);
			drawSprite(220, screenWidth - getSpriteWidth(220) >> 1, screenHeight - 18 - getSpriteHeight(220));
		}
		else if (phase == 2)
			drawResults();
		else if (phase == 3)
			drawPause();
	}

	/** Phase 2: how it ended, the place and the time, the race points; confirm goes on. */
	private void drawResults()
	{
		fillRect(0, 29, screenWidth, screenHeight - 57, 0x202020);
		int end = race.busted ? 2 : pendingTarget > 0 ? 3 : finishedRank > 0 ? 0 : 1;
		int line = textFont.getLineHeight() + 4;
		String s = strings.texts[132 + end];
		titleFont.drawText(s, 0, s.length(), screenWidth >> 1, 34, 1);
		if (rank > 0)
		{
			s = strings.texts[136] + " " + rank + "/" + (racers + 1);
			textFont.drawText(s, 0, s.length(), screenWidth >> 1, 34 + line * 2, 1);
		}
		formatTime(elapsed - 4000);
		s = strings.texts[137] + " " + statusText;
		textFont.drawText(s, 0, s.length(), screenWidth >> 1, 34 + line * 3, 1);
		results.draw();
		setClip(0, 0, screenWidth, screenHeight);
		strings.drawLabel(0, 0);
	}

	/** Phase 3: the pause rows where ScreenController lays their taps out, or the quit question. */
	private void drawPause()
	{
		fillRect(0, 0, screenWidth, screenHeight - 28, 0x202020);
		int step = getBarHeight() + 4;
		int y = (step >> 1) + step + (step >> 1) + (menuFont.getLineHeight() >> 1) - 9;
		String s = strings.texts[dialog == 1 ? 131 : 127];
		titleFont.drawWrappedText(s, 0, s.length(), screenWidth - 16, screenWidth >> 1, 4, 1, 0, -1, -1);
		for (int row = 0; row < (dialog == 1 ? 2 : 5); row++, y += step)
		{
			if (row == currSel)
				fillRect(0, y, screenWidth, step, 0xf9820c);
			if (dialog == 1)
				s = strings.texts[1 + row];
			else if (row == 2)
				s = strings.texts[66] + " " + volumeLevel;
			else if (row == 3)
				s = strings.texts[62] + " " + strings.texts[vibration ? 64 : 63];
			else
				s = strings.texts[row == 0 ? 128 : row == 1 ? 129 : 130];
			menuFont.drawText(s, 0, s.length(), screenWidth >> 1, y + (step >> 1), 5);
		}
		strings.drawLabel(0, 0);
	}

	/** Drops every queued popup and the message view. */
	void releaseMenus()
	{
		popups.queues[0].clear();
		popups.queues[1].clear();
		messageView = null;
	}

	// ---- online: boot name entry, server dialogs, ghost transfer ----

	/** The characters of a name, chosen with up and down. */
	private static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
	/** The name being entered at boot (state 7); its last character is the one being chosen. */
	private StringBuffer entryName;
	/** 0 editing, 1 waiting for the server, 2 refused or unreachable, 3 done. */
	private int entryStage;
	/**
	 * The downloaded ghost (applyDownload), in the recorder's rows: [0] dt, [1] dx, [2] dy, [3] dz,
	 * [4] pitch, [5] roll, [6] yaw (as trailDT, trailDX, trailDY, trailDZ, trailPitch, trailRoll,
	 * trailYaw), ghostCount steps from ghostBaseX/Y/Z (as trailBaseX/Y/Z).
	 */
	byte[][] ghostTrail = new byte[7][];
	int ghostCount;
	int ghostBaseX;
	int ghostBaseY;
	int ghostBaseZ;

	/**
	 * Boot state 7 begins: the name entry, unless this user already has a name on the server. Its
	 * taps use bootLayout 2 (rows that choose the letter, corners that send or go on) until it ends.
	 */
	void beginTextEntry()
	{
		scoreSync.loadNickname();
		entryName = new StringBuffer("A");
		entryStage = scoreSync.isNameReady() ? 3 : 0;
		bootLayout = 2;
		layoutForScene(this, startup);
	}

	/** Boot state 7, each frame: waits for the registration; state 8 follows once it is done. */
	void updateNameEntry()
	{
		ScoreSync online = scoreSync;
		if (entryName == null)
			return;
		if (entryStage == 1 && online.isNameReady())
		{
			online.saveNickname();
			entryStage = 3;
		}
		else if (entryStage == 1 && (online.failed || online.isTimedOut()))
			entryStage = 2;
		if (entryStage == 3)
		{
			bootLayout = 0;
			startup.stateTime = 3001;
		}
	}

	/**
	 * Keys of the name entry: up/down (2/8) choose the last character, right or fire (6/5) add
	 * one, left (4) removes it, the left soft key sends the name, the right soft key goes on
	 * without one.
	 */
	private void nameEntryKey(int keys)
	{
		if (entryName == null || entryStage == 1 || entryStage == 3)
			return;
		int last = entryName.length() - 1;
		int c = NAME_CHARS.indexOf(entryName.charAt(last));
		int n = NAME_CHARS.length();
		if ((keys & 0x40001) != 0)
			entryName.setCharAt(last, NAME_CHARS.charAt((c + 1) % n));
		else if ((keys & 0x1000002) != 0)
			entryName.setCharAt(last, NAME_CHARS.charAt((c + n - 1) % n));
		else if ((keys & 0x600108) != 0 && last < 14)
			entryName.append('A');
		else if ((keys & 0x100004) != 0 && last > 0)
			entryName.setLength(last);
		else if ((keys & 0x40) != 0)
			entryStage = 3;
		else if ((keys & 0x80) != 0 && entryName.toString().trim().length() > 0)
		{
			scoreSync.responseText = "";
			screenTime = 0;
			entryStage = scoreSync.startRegisterName(entryName.toString().trim(), null) ? 1 : 2;
			return;
		}
		else
			return;
		if (entryStage == 2)
			entryStage = 0;
	}

	/** Boot state 7: the name, its chosen character underlined, and the server's answer. */
	void paintNameEntry()
	{
		fillRect(0, 0, screenWidth, screenHeight, 0);
		if (entryName == null)
			return;
		String s = strings.texts[365];
		bodyFont.drawWrappedText(s, 0, s.length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 2, 1, 0, -1, -1);
		s = entryName.toString();
		int w = bodyFont.measureWidth(s, 0, s.length());
		int x = (screenWidth - w) >> 1;
		bodyFont.drawText(s, 0, s.length(), x, screenHeight >> 1, 4);
		int at = bodyFont.measureWidth(s, 0, s.length() - 1);
		fillRect(x + at, (screenHeight >> 1) + bodyFont.getLineHeight(), Math.max(4, w - at), 2, 0xffffff);
		if (entryStage == 1)
			s = strings.texts[335];
		else if (entryStage == 2)
			s = scoreSync.responseText.length() > 0 ? scoreSync.responseText : strings.texts[334];
		else
			s = "";
		bodyFont.drawWrappedText(s, 0, s.length(), screenWidth - 16, screenWidth >> 1, screenHeight - (screenHeight >> 2), 1, 0, -1, -1);
		strings.drawLabel(0, 0);
		strings.drawLabel(1, 1);
	}

	/**
	 * The server's answer to a name registration (ScoreSync case 0). Its text is the kind-45 box
	 * text (as a submit's answer) and the name entry's message; it ends their wait.
	 */
	void setServerReply(String text, boolean isError)
	{
		ScoreSync online = scoreSync;
		online.responseText = toGameChars(text);
		textLineCount = bodyFont.countWrappedLines(online.responseText, 0, online.responseText.length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
		textScroll = 0;
		textVisibleLines = 6;
		online.failed = isError;
		online.dataRequestReady = !isError;
	}

	/** Starts an online race afresh: no ghost, an empty trail, no transfer screen after it. */
	void clearGhost()
	{
		ghostCount = 0;
		trailCount = 0;
		trailTime = 0;
		trailLastTime = 0;
		menus.pendingUpload = false;
	}

	/** Takes the downloaded ghost from ghostBytes, as trailBytes() wrote it; none if unreadable. */
	void applyDownload()
	{
		ghostCount = 0;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ghostBytes));
			int n = in.readInt();
			if (n < 0 || n > 900)
				return;
			ghostBaseX = in.readInt();
			ghostBaseY = in.readInt();
			ghostBaseZ = in.readInt();
			for (int i = 0; i < 7; i++)
			{
				ghostTrail[i] = new byte[n];
				in.readFully(ghostTrail[i]);
			}
			ghostCount = n;
		}
		catch (Exception e)
		{
			System.out.println("ghost: " + e);
		}
	}

	/** The recorded trail: int count, int trailBaseX/Y/Z, then count bytes of each of its 7 rows. */
	byte[] trailBytes()
	{
		int n = Math.min(trailCount, 900);
		byte[][] rows = { trailDT, trailDX, trailDY, trailDZ, trailPitch, trailRoll, trailYaw };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(n);
			out.writeInt(trailBaseX);
			out.writeInt(trailBaseY);
			out.writeInt(trailBaseZ);
			for (int i = 0; i < 7; i++)
				out.write(rows[i], 0, n);
		}
		catch (Exception e)
		{
		}
		return bytes.toByteArray();
	}

	/**
	 * For the race end, with the race time in ms: after an online race (uploadFlags bit 1) it
	 * uploads the recorded trail as the tier's ghost, and the menus' transfer screen (transferMenu)
	 * then submits the time with the car and the new ghost's id. Otherwise it does nothing.
	 */
	void uploadGhost(int time)
	{
		menus.pendingUpload = (uploadFlags & 2) != 0;
		if (!menus.pendingUpload)
			return;
		scoreSync.raceTime = time;
		scoreSync.raceCar = race.playerCar;
		scoreSync.startUpload(scoreSync.ghostDataKeys[menus.focusedTier], trailBytes(), "time", String.valueOf(time));
	}

	// ---- sound and settings ----

	private PlayerEntry music;

	/** Makes the player of track id (/m<id>.wav) ready, once. */
	void loadMusic(int id)
	{
		if (music != null && music.id == id)
			return;
		try
		{
			Player p = Manager.createPlayer(getClass().getResourceAsStream("/m" + id + ".wav"), "audio/x-wav");
			p.realize();
			p.prefetch();
			music = new PlayerEntry(id, p);
			applySound(sound);
		}
		catch (Exception e)
		{
			System.out.println("music " + id + ": " + e);
		}
	}

	/** Starts the track from its start, while sound is on. */
	void playOnce(int id)
	{
		loadMusic(id);
		if (sound == 0 || music == null)
			return;
		try
		{
			music.player.stop();
			music.player.setMediaTime(0);
			music.player.setLoopCount(1);
			music.player.start();
		}
		catch (Exception e)
		{
			System.out.println("music: " + e);
		}
	}

	/** Restarts the track, looping, while sound is on. */
	void playLooping(int id)
	{
		playOnce(id);
		if (sound != 0 && music != null)
		{
			try
			{
				music.player.stop();
				music.player.setLoopCount(-1);
				music.player.start();
			}
			catch (Exception e)
			{
				System.out.println("music: " + e);
			}
		}
	}

	void stopTrack(int id)
	{
		try
		{
			if (music != null)
				music.player.stop();
		}
		catch (Exception e)
		{
			System.out.println("music: " + e);
		}
	}

	/** Frees the track's player. */
	void releaseMusic(int id)
	{
		if (music != null)
			music.player.close();
		music = null;
	}

	/**
	 * Keeps volumeLevel (0..5) in step with the sound setting: off is 0, on keeps the level
	 * or, from off, 5. Sound off stops the music; on sets the music's volume to the level.
	 */
	void applySound(int on)
	{
		volumeLevel = on == 0 ? 0 : volumeLevel == 0 ? 5 : volumeLevel;
		if (on == 0)
			stopTrack(608);
		else if (music != null)
		{
			VolumeControl volume = (VolumeControl) music.player.getControl("VolumeControl");
			if (volume != null)
				volume.setLevel(volumeLevel * 20);
		}
	}

	/** A short buzz, while vibration is on. */
	void vibrate(int ms)
	{
		if (vibration)
			Display.getDisplay(midlet).vibrate(ms);
	}

	/** Keeps sound and vibration in their own record store. */
	void saveSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			byte[] record = { (byte) sound, (byte) (vibration ? 1 : 0) };
			if (store.getNumRecords() == 0)
				store.addRecord(record, 0, 2);
			else
				store.setRecord(1, record, 0, 2);
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			storageFull = true;
		}
	}

	/** Applies the saved sound and vibration settings, where there are any. */
	private void loadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() == 1)
			{
				byte[] record = store.getRecord(1);
				sound = record[0];
				soundOn = sound == 1;
				applySound(sound);
				vibration = record[1] == 1;
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			System.out.println("settings: " + e);
		}
	}
}
