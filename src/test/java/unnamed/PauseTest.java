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
		assertTrue(game.interrupted);
		int clock = game.screenTime;
		Thread.sleep(300);
		assertEquals(clock, game.screenTime);
		midlet.startApp();
		Thread.sleep(300);
		assertTrue(game.screenTime > clock);
		// sound is on, so the music came back and the abort is over
		assertFalse(game.interrupted);
		assertSame(game.menus.mainMenu, game.menus.currentMenu);
	}

	@Test
	public void b_pauseInARaceOpensItsPauseScreenAndHoldsTheRaceClock() throws Exception
	{
		game.race.select(0, 0);
		game.race.playerCar = 3;
		game.setState(0x2000);
		Emulator.waitFor("the race under way", () -> game.phase == 1 && game.worldTime > 4500);
		midlet.pauseApp();
		assertEquals(3, game.phase);
		int clock = game.worldTime;
		midlet.startApp();
		Thread.sleep(300);
		// back on screen, the race waits in its pause screen for the player
		assertEquals(3, game.phase);
		assertEquals(clock, game.worldTime);
	}

	@Test
	public void c_destroyEndsTheLoopAndSavesTheProfile() throws Exception
	{
		game.profile.medals[1] = 1;
		midlet.destroyApp(true);
		java.lang.reflect.Field loop = GameScreen.class.getDeclaredField("loop");
		loop.setAccessible(true);
		assertFalse(((Thread) loop.get(game)).isAlive());
		game.profile.medals[1] = 0;
		GameStateMachine boot = new GameStateMachine(game);
		boot.state = 1;
		boot.update(0);
		assertEquals(1, game.profile.medals[1]);
	}
}
