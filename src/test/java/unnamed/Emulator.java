package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game as a player would, in MicroEmulator's headless host, once per test JVM. */
final class Emulator
{
	static GameScreen game;
	static MIDlet midlet;

	static synchronized GameScreen start() throws Exception
	{
		return start(null);
	}

	/**
	 * With game.jad's app properties, but the online ones (UNITY*, OPERATORCOMMUNITY) left out, so
	 * the online client is off; unless entryPoint is given: then UNITYENTRYPOINT is set to it.
	 */
	static synchronized GameScreen start(String entryPoint) throws Exception
	{
		if (game == null)
		{
			StringBuilder props = new StringBuilder();
			for (String line : Files.readAllLines(Paths.get("game.jad")))
				if (!line.startsWith("UNITY") && !line.startsWith("OPERATORCOMMUNITY") || entryPoint != null)
					props.append(line.startsWith("UNITYENTRYPOINT:") ? "UNITYENTRYPOINT: " + entryPoint : line).append('\n');
			props.append(extraProperties);
			Path jad = Files.createTempFile("game", ".jad");
			jad.toFile().deleteOnExit();
			Files.write(jad, props.toString().getBytes("UTF-8"));
			System.setProperty("java.awt.headless", "true");
			args = new String[] { "--propertiesjad", jad.toString(), "--appclassloader", "system", "--rms", rms,
					"--resizableDevice", "240", "320", "com.ixtatec.fastfurious63d.FastFurious63D" };
			launch();
		}
		return game;
	}

	/** Lines added to the app properties. */
	static String extraProperties = "";
	/** "memory", or "file" for record stores that outlive a restart (under a fresh user.home). */
	static String rms = "memory";
	private static String[] args;

	private static void launch() throws Exception
	{
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor("the game on the display", () -> Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
		game = (GameScreen) Display.getDisplay(midlet).getCurrent();
	}

	/** Closes the game as its exit does, then starts the MIDlet again. */
	static GameScreen restart() throws Exception
	{
		MIDlet old = midlet;
		game.exitRequested = true;
		waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != old);
		args[5] = rms; // "memory" set now gives fresh stores
		launch();
		return game;
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key, a few frames apart. */
	static void press(int keyCode) throws Exception
	{
		game.keyPressed(keyCode);
		Thread.sleep(120);
		game.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** A tap: press and release at one point. */
	static void tap(int x, int y) throws Exception
	{
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
		Thread.sleep(150);
	}

	static final int FIRE = Canvas.KEY_NUM5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
}
