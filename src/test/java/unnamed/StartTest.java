package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game boots from the logo through the boot screens to the main menu, by keys, and past the language picker by taps. */
public class StartTest
{
	static GameScreen game;

	@BeforeClass
	public static void boot() throws Exception
	{
		game = Emulator.start();
		Emulator.waitFor("the language picker", () -> game.startup.state == 3);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor("the notice", () -> game.startup.state == 4);
		Emulator.press(Emulator.LEFT_SOFT);
		toMainMenu();
	}

	/** From the sound question on. */
	static void toMainMenu() throws Exception
	{
		Emulator.waitFor("the sound question", () -> game.startup.state == 5);
		Emulator.press(Emulator.LEFT_SOFT);
		// the splash screens are timed
		Emulator.waitFor("the menus", () -> (game.stateFlags & 0x1000) != 0 && game.menus.stage == 10);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the main menu", () -> game.menus.stage == 11);
		Thread.sleep(300); // keys are ignored for 250 ms after a screen change
	}

	@Test
	public void mainMenuShowsAndKeysMoveItsCursor() throws Exception
	{
		MenuScreen menus = game.menus;
		assertSame(menus.mainMenu, menus.currentMenu);
		assertTrue(menus.mainMenu.count >= 6);
		assertEquals(1, game.sound);
		assertEquals("English", game.strings.entries[0].label);
		int before = menus.currentMenu.index;
		Emulator.press(-2);
		assertEquals(before + 1, menus.currentMenu.index);
		Emulator.press(-1);
		assertEquals(before, menus.currentMenu.index);
	}

	@Test
	public void tapsUnderTheLanguagesSelectNothing() throws Exception
	{
		game = Emulator.restart(); // fresh memory stores: the picker shows again
		Emulator.waitFor("the language picker", () -> game.startup.state == 3);
		Emulator.tap(120, 130); // row 3, under the two languages
		Emulator.tap(120, 130);
		Emulator.tap(120, 30); // the first language: confirms it, then the notice
		Emulator.tap(120, 30);
		Emulator.waitFor("the boot past the picker", () -> game.startup.state > 3);
		assertNotNull(game.strings.texts[75]);
		toMainMenu();
	}

	@Test
	public void savedLanguageSkipsThePicker() throws Exception
	{
		GameStateMachine boot = new GameStateMachine(game);
		java.lang.reflect.Field loaded = GameStateMachine.class.getDeclaredField("initialized");
		loaded.setAccessible(true);
		loaded.setBoolean(boot, true);
		boot.state = 2;
		boot.stateTime = 3001;
		boot.update(0);
		// the notice shows only after a choice, so a saved language skips it too
		assertEquals(5, boot.state);
	}
}
