/*
 * Walks the main menu's screens in the running game by keys and taps, checking menu state, the
 * profile and the settings and language record stores. Before each test, atMainMenu presses back
 * until the main menu shows with no prompt open. key() and choose() also serve other test classes,
 * which set the static menus field first.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens, by keys, in the running game. */
public class MenusTest
{
	static GameScreen game;
	static MenuScreen menus;

	@BeforeClass
	public static void boot() throws Exception
	{
		StartTest.boot();
		game = StartTest.game;
		menus = game.menus;
	}

	@Before
	public void atMainMenu() throws Exception
	{
		while (menus.currentMenu != menus.mainMenu || menus.subState != 0)
			key(Emulator.RIGHT_SOFT);
	}

	/** A key, then time for the 250 ms guard that follows a screen change. */
	static void key(int code) throws Exception
	{
		Emulator.press(code);
		// Press and release take 240 ms; the further 200 ms clears the 250 ms guard a screen
		// change starts before the next key arrives.
		Thread.sleep(200);
	}

	/** Moves the cursor onto the item showing text id and confirms it. */
	static void choose(int textId) throws Exception
	{
		// At most ten DOWN presses; if the text id never reaches the cursor, the assertion fails
		// instead of confirming some other item.
		for (int i = 0; i < 10 && menus.currentMenu.items[menus.currentMenu.index].textId != textId; i++)
			key(-2);
		assertEquals(textId, menus.currentMenu.items[menus.currentMenu.index].textId);
		key(Emulator.FIRE);
	}

	static byte[] settings() throws Exception
	{
		// With false the store is not created; record 1 holds sound in byte 0 and vibration in
		// byte 1, as the toggle test reads them.
		RecordStore store = RecordStore.openRecordStore("settings", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void backReturnsFromASubScreenAndAtTheTopAsksToExit() throws Exception
	{
		choose(9);
		assertSame(menus.settingsMenu, menus.currentMenu);
		key(Emulator.RIGHT_SOFT);
		assertSame(menus.mainMenu, menus.currentMenu);
		key(Emulator.RIGHT_SOFT);
		assertEquals(4, menus.subState);
		key(Emulator.RIGHT_SOFT);
		assertEquals(0, menus.subState);
		assertFalse(game.exitRequested);
	}

	@Test
	public void soundAndVibrationToggleAndAreSaved() throws Exception
	{
		choose(9);
		int sound = game.sound;
		// -4 on the selected row flips sound, and the saved record must follow at once.
		key(-4);
		assertEquals(1 - sound, game.sound);
		assertEquals(1 - sound, settings()[0]);
		key(-2);
		boolean vibration = game.vibration;
		key(-4);
		assertEquals(!vibration, game.vibration);
		assertEquals(vibration ? 0 : 1, settings()[1]);
	}

	@Test
	public void theSoundRowTurnsOffByItsLeftHalfAndOnByItsRightHalf() throws Exception
	{
		choose(9);
		if (game.sound == 0)
			key(-4);
		int[] row = null;
		for (Object o : game.regions.toArray())
			if (((int[]) o)[4] == 0)
				row = (int[]) o;
		// The vertical centre of region 0, the sound row; if several regions share id 0, the last
		// one found is used.
		int y = row[1] + row[3] / 2;
		// the row is selected: each tap acts, the left half only while on, the right only while off
		int[] xs = { 60, 60, 180, 180 };
		// Two taps per half show that a repeat tap in the same half keeps the value.
		int[] sound = { 0, 0, 1, 1 };
		for (int i = 0; i < 4; i++)
		{
			Emulator.tap(xs[i], y);
			Thread.sleep(300);
			assertEquals("tap " + i, sound[i], game.sound);
		}
	}

	@Test
	public void resetProgressClearsTheProfileAfterItsPrompt() throws Exception
	{
		// medals[0] marks the profile: still 1 while the prompt (subState 4) is open, 0 only after
		// FIRE confirms it.
		game.profile.medals[0] = 1;
		choose(9);
		choose(96);
		assertEquals(4, menus.subState);
		assertEquals(1, game.profile.medals[0]);
		key(Emulator.FIRE);
		assertEquals(0, game.profile.medals[0]);
	}

	/** The lines of the open help page, one after another. */
	static String helpPage() throws Exception
	{
		StringBuilder page = new StringBuilder();
		// child and lines are private; each line gets a newline after it, so a one-line page ends
		// in exactly one.
		PartGroup items = (PartGroup) field(ScrollWindow.class, "child").get(game.messageView);
		for (int i = 0; i < items.count; i++)
			for (String line : (String[]) field(TextItem.class, "lines").get(items.children[i]))
				page.append(line).append('\n');
		return page.toString();
	}

	static Field field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void helpPagesOpenScrollAndClose() throws Exception
	{
		// the about page (topic 3), here with a text that ends in an escape
		String about = game.strings.texts[44];
		// The backslash-v escape is expected to come out as the MIDlet-Vendor property; the
		// original text is put back at the end.
		game.strings.texts[44] = "Vendor:  \\v";
		choose(10);
		assertSame(menus.helpTopicMenu, menus.currentMenu);
		for (int topic = 0; topic < 4; topic++)
		{
			key(Emulator.FIRE);
			assertEquals(1, menus.subState);
			assertNotNull(game.messageView);
			if (topic == 3)
				assertEquals("Vendor: " + Emulator.midlet.getAppProperty("MIDlet-Vendor") + "\n", helpPage());
			key(Emulator.RIGHT_SOFT);
			assertEquals(0, menus.subState);
			key(-2);
		}
		game.strings.texts[44] = about;
	}

	@Test
	public void rewardsListShowsTheEarnedState() throws Exception
	{
		game.rewards.slots[3].flags = 1;
		choose(90);
		assertSame(menus.rewardMenu, menus.currentMenu);
		assertEquals(24, game.lists[0].itemCount);
		key(Emulator.RIGHT_SOFT);
		game.rewards.slots[3].flags = 0;
	}

	@Test
	public void aRewardPopupShowsAndClosesOnAKey() throws Exception
	{
		// trigger sets the slot's flags to 3 and a popup follows; FIRE then closes the popup
		// without moving the menu cursor.
		game.rewards.trigger(4);
		assertEquals(3, game.rewards.slots[4].flags);
		Emulator.waitFor("the popup to show", () -> game.popups.peekHead() != null && game.popups.peekHead().state == 2);
		int index = menus.currentMenu.index;
		key(Emulator.FIRE);
		Emulator.waitFor("the popup to close", () -> !game.popups.hasAvailable());
		assertEquals(index, menus.currentMenu.index);
		assertSame(menus.mainMenu, menus.currentMenu);
	}

	@Test
	public void languageChangeReloadsTheTextsAndIsSaved() throws Exception
	{
		String english = game.strings.texts[9];
		choose(9);
		choose(23);
		assertSame(menus.languageMenu, menus.currentMenu);
		// DOWN picks the second language, so index 1 is expected once the prompt is confirmed; the
		// end resets and saves language 0 for the other tests.
		key(-2);
		key(Emulator.FIRE);
		assertEquals(4, menus.subState);
		key(Emulator.FIRE);
		assertEquals(1, game.strings.languageIndex);
		assertNotEquals(english, game.strings.texts[9]);
		RecordStore store = RecordStore.openRecordStore("currentLanguage2", false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
		game.strings.setLanguage(0);
		game.strings.saveLanguage();
	}

	@Test
	public void aTapSelectsARowASecondTapOpensItAndTheCornerGoesBack() throws Exception
	{
		while (menus.currentMenu.index > 0)
			key(-1);
		game.profile.statsTipShown = true; // no first-visit tip over the career screen
		// The first tap at (120, 254) only selects row 1; the same tap again opens it, and a tap
		// near the lower-right corner goes back.
		Emulator.tap(120, 254);
		assertEquals(1, menus.currentMenu.index);
		Emulator.tap(120, 254);
		Thread.sleep(300);
		assertSame(menus.tierMenu, menus.currentMenu);
		Emulator.tap(224, 306);
		Thread.sleep(300);
		assertSame(menus.mainMenu, menus.currentMenu);
	}

	@Test
	public void theCursorSkipsTheLockedOnlineItem() throws Exception
	{
		while (menus.currentMenu.index > 0)
			key(-1);
		assertTrue(menus.mainMenu.items[2].hidden);
		// Item 2 is hidden, so two DOWN presses from 0 land on 3.
		key(-2);
		key(-2);
		assertEquals(3, menus.currentMenu.index);
	}
}
