package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause, resume and destroy, through the MIDlet's own pauseApp, startApp and destroyApp. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
	static GameScreen game;
	static MIDletAccess midlet;

	@BeforeClass
	public static void boot() throws Exception
	{
		StartTest.boot();
		game = StartTest.game;
		midlet = MIDletBridge.getMIDletAccess(Emulator.midlet);
	}

	@Test
	public void a_pauseHoldsTheClockAndStartResumesTheMenus() throws Exception
	{
		midlet.pauseApp();
		assertTrue(game.aborted);
		int clock = game.elapsed2;
		Thread.sleep(300);
		assertEquals(clock, game.elapsed2);
		midlet.startApp();
		Thread.sleep(300);
		assertTrue(game.elapsed2 > clock);
		// sound is on, so the music came back and the abort is over
		assertFalse(game.aborted);
		assertSame(game.input.mainMenu, game.input.currentMenu);
	}

	@Test
	public void b_destroyEndsTheLoopAndSavesTheProfile() throws Exception
	{
		game.audio.medals[1] = 1;
		midlet.destroyApp(true);
		java.lang.reflect.Field loop = GameScreen.class.getDeclaredField("loop");
		loop.setAccessible(true);
		assertFalse(((Thread) loop.get(game)).isAlive());
		game.audio.medals[1] = 0;
		GameStateMachine boot = new GameStateMachine(game);
		boot.state = 1;
		boot.update(0);
		assertEquals(1, game.audio.medals[1]);
	}
}
