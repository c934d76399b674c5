package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The ways out of the main menu: the catalog link (shown only with its app property) and exit. */
public class ExitTest
{
	static GameScreen game;

	@BeforeClass
	public static void boot() throws Exception
	{
		Emulator.extraProperties = "UNITYGAMECATALOGURL: http://127.0.0.1/catalog\n";
		StartTest.boot();
		game = StartTest.game;
	}

	@Test
	public void catalogLinkThenExitEndTheMidletCleanly() throws Exception
	{
		assertTrue(game.catalogAvailable);
		MenusTest.menus = game.menus;
		MenusTest.choose(238);
		assertEquals(4, game.menus.subState);
		MenusTest.key(Emulator.FIRE);
		// MicroEmulator serves the request without asking the MIDlet to exit first
		assertFalse(game.exitRequested);
		assertEquals(0, game.menus.subState);
		MenusTest.choose(12);
		assertEquals(4, game.menus.subState);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
		assertTrue(game.exitRequested);
	}
}
