/*
 * Drives the career screens of one running game by keys and taps, and checks the menu state after
 * each step. Each test begins with career(), which clears messages, backs out to the main menu and
 * opens the tier screen. key() and tap() each wait until the game has taken the input before the
 * next step. Tests run in name order on a shared game and profile, so each test undoes the profile
 * changes it makes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career, driven in the running game from the main menu: tier, race, car, race start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest
{
	/**
	 * Raw codes for Emulator.press; FIRE here (-5) is a different code from Emulator.FIRE, the
	 * number-5 key, and the tests use both.
	 */
	static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static GameScreen g;
	static MenuScreen m;

	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		g = Emulator.start();
		m = g.menus;
		for (int boot = 3; boot <= 5; boot++)
		{
			int state = boot;
			// state copies the loop variable because the lambda can capture only an effectively
			// final local.
			Emulator.waitFor("boot screen " + state, () -> g.startup.state == state);
			Emulator.press(Emulator.LEFT_SOFT);
		}
		Emulator.waitFor("the splash", () -> m.stage == 10);
		key(FIRE);
		Emulator.waitFor("the main menu", () -> m.stage == 11 && m.currentMenu == m.mainMenu);
	}

	/** A key once the 250 ms input guard, which each menu switch restarts, has passed; then its frame. */
	static void key(int code) throws Exception
	{
		// 260 rather than 250 leaves a margin over the guard, so the press is not dropped by a
		// menu that still ignores keys.
		Emulator.waitFor("the input guard", () -> g.screenTime > 260);
		Emulator.press(code);
		java.lang.reflect.Field queued = GameScreen.class.getDeclaredField("pressedKeys");
		queued.setAccessible(true);
		// pressedKeys is private; its return to 0 shows the game loop has taken the press.
		Emulator.waitFor("the key handled", () -> queued.getInt(g) == 0);
		Thread.sleep(100);
	}

	/** A tap in the middle of touch region id, or at slot k of 9 in it. */
	static void tap(int id, int k) throws Exception
	{
		for (Object o : new ArrayList<Object>(g.regions))
		{
			int[] r = (int[]) o;
			if (r[4] == id)
			{
				// For slot k, x is the centre of the k-th ninth: a region 180 wide at x 0 with k =
				// 2 gives 180/9*2 + 180/18 = 40 + 10 = 50, inside 40..60; k < 0 gives the region's
				// centre.
				Emulator.tap(k < 0 ? r[0] + r[2] / 2 : r[0] + r[2] / 9 * k + r[2] / 18, r[1] + r[3] / 2);
				Emulator.waitFor("the tap handled", () -> !g.released);
				Thread.sleep(300);
				return;
			}
		}
		fail("no touch region " + id);
	}

	/** Confirms every queued message by touch. */
	static void closeMessages() throws Exception
	{
		WidgetContainer shown;
		while ((shown = g.popups.peekHead()) != null)
		{
			// shown is reassigned by the loop, so the lambdas get a final copy; the next message
			// is handled only after the head of the queue has changed.
			WidgetContainer popup = shown;
			Emulator.waitFor("the message in place", () -> popup.state == 2);
			tap(-19, -1);
			Emulator.waitFor("the message gone", () -> g.popups.peekHead() != popup);
		}
	}

	/** From wherever the menus are: back to the main menu, then the career item. */
	static void career() throws Exception
	{
		closeMessages();
		// At most four backs, so a screen that does not lead back fails the assertion instead of
		// looping forever.
		for (int i = 0; i < 4 && m.currentMenu != m.mainMenu; i++)
			key(Emulator.RIGHT_SOFT);
		assertSame("back at the main menu", m.mainMenu, m.currentMenu);
		key(DOWN);
		key(FIRE);
		closeMessages();
		assertSame(m.tierMenu, m.currentMenu);
	}

	/** The column where the tier screen marks a goal met. */
	static int[] goalMarks() throws Exception
	{
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("buffer");
		f.setAccessible(true);
		int[] px = new int[16 * GameScreen.screenHeight];
		((javax.microedition.lcdui.Image) f.get(g)).getRGB(px, 0, 16, 8, 0, 16, GameScreen.screenHeight);
		return px;
	}

	@Test
	public void a_theCareerOpensOnTheProfilesTierWithItsStars() throws Exception
	{
		career();
		assertEquals(g.profile.firstIncompleteStage(), m.focusedTier);
		int[] before = goalMarks();
		// Bit 4 of stars[0] must change the strip after a 200 ms redraw; the bit is cleared again
		// afterwards.
		g.profile.stars[0] |= 4;
		Thread.sleep(200);
		assertFalse("the met goal is marked", java.util.Arrays.equals(before, goalMarks()));
		g.profile.stars[0] &= ~4;
	}

	@Test
	public void b_lockedTiersRefuseEntryByKeyAndByTouch() throws Exception
	{
		career();
		key(RIGHT);
		tap(-17, 2);
		assertEquals("tiers 1 and 2 are locked", 0, m.focusedTier);
		// The top bit of stars[1] lets the focus reach tier 1; stars[1] = 0 at the end clears
		// every bit of it, not only that one.
		g.profile.stars[1] |= 0x80000000;
		key(RIGHT);
		assertEquals(1, m.focusedTier);
		tap(-17, 0);
		assertEquals(0, m.focusedTier);
		// The first tap on slot 1 focuses tier 1; the second, on the now focused tier, enters it.
		tap(-17, 1);
		tap(-17, 1);
		assertSame("a tap on the focused tier enters it", m.raceMenu, m.currentMenu);
		assertEquals("tier 1 lists 3 of its 4 races: the final one stays locked", 3, m.raceMenu.count);
		key(Emulator.RIGHT_SOFT);
		key(LEFT);
		g.profile.stars[1] = 0;
	}

	@Test
	public void c_aTiersRacesShowTheirTypes() throws Exception
	{
		career();
		key(FIRE);
		assertSame(m.raceMenu, m.currentMenu);
		// Tier 0: a takedown in set cars, a circuit, and the locked final race, not listed.
		assertEquals(2, m.raceMenu.count);
		assertEquals(77, m.raceMenu.items[0].textId);
		assertEquals(84, m.raceMenu.items[1].textId);
	}

	@Test
	public void d_theCarScreenShowsEachCarsStatsAndTurnsIt() throws Exception
	{
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out, err = System.err;
		// Output printed during the car screen is searched afterwards for an exception or assert;
		// the finally block restores both streams even after a timeout.
		System.setOut(new PrintStream(log, true));
		System.setErr(new PrintStream(log, true));
		try
		{
			career();
			key(FIRE);
			key(FIRE);
			assertSame("the race's set cars", m.fixedCarMenu, m.currentMenu);
			java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("carModels");
			f.setAccessible(true);
			CarModel preview = ((CarModel[]) f.get(m))[0];
			Emulator.waitFor("car 6 on the turntable", () -> preview.carIndex == 6);
			tap(-15, -1);
			Emulator.waitFor("car 1 on the turntable", () -> preview.carIndex == 1);
			Thread.sleep(300);
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		// (?s) lets the dot match line breaks, so the pattern covers the whole log rather than one
		// line.
		assertFalse(log.toString(), log.toString().matches("(?s).*(Exception|assert).*"));
		CarData cars = m.carData;
		CarState six = cars.getCar(6), one = cars.getCar(1);
		assertEquals("muscle", 2, six.bodyIndex);
		assertEquals("pickup", 5, one.bodyIndex);
		assertNotEquals(cars.engineStats[six.engineIndex].powerRating, cars.engineStats[one.engineIndex].powerRating);
		assertNotEquals(cars.handlingStats[six.handlingIndex].rating, cars.handlingStats[one.handlingIndex].rating);
		assertNotEquals(cars.gripStats[six.gripIndex].rating, cars.gripStats[one.gripIndex].rating);
	}

	@Test
	public void e_prizeAndOwnCarsFollowTheRacesRules() throws Exception
	{
		career();
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertSame("race 1 races for a prize car", m.prizeCarMenu, m.currentMenu);
		// Two RIGHT presses bring the prize cursor back round to index 0.
		key(RIGHT);
		key(RIGHT);
		assertEquals("the prize list wraps", 0, m.carIndex);
		key(FIRE);
		assertSame("then the player picks an own car", m.carMenu, m.currentMenu);
		g.profile.unlocked[5] = 1;
		key(RIGHT);
		assertEquals(5, m.selectedCar);
		// Car 5, now owned, is reached; the next RIGHT returns to 0, skipping the cars not owned.
		key(RIGHT);
		assertEquals("only own cars", 0, m.selectedCar);
		key(Emulator.RIGHT_SOFT);
		g.profile.unlocked[24] = 1;
		// With car 24 owned, FIRE on the prize at the cursor queues a refusal and stays on the
		// prize screen.
		key(FIRE);
		assertTrue("an owned prize is refused", g.popups.hasAvailable());
		assertSame(m.prizeCarMenu, m.currentMenu);
		closeMessages();
		g.profile.unlocked[11] = 1;
		key(Emulator.RIGHT_SOFT);
		key(DOWN);
		key(FIRE);
		assertTrue("every prize is owned", g.popups.hasAvailable());
		assertSame(m.carMenu, m.currentMenu);
		g.profile.unlocked[5] = g.profile.unlocked[11] = g.profile.unlocked[24] = 0;
	}

	@Test
	public void f_backStepsBackAndConfirmStartsTheRace() throws Exception
	{
		career();
		key(FIRE);
		key(FIRE);
		key(Emulator.RIGHT_SOFT);
		assertSame(m.raceMenu, m.currentMenu);
		tap(-10, -1);
		assertSame(m.tierMenu, m.currentMenu);
		key(Emulator.RIGHT_SOFT);
		assertSame(m.mainMenu, m.currentMenu);
		career();
		key(FIRE);
		key(FIRE);
		// RIGHT moves the set-car choice from car 6 to car 1 before FIRE starts the race with it.
		key(RIGHT);
		key(FIRE);
		assertEquals(0x2000, g.stateFlags);
		assertEquals("the chosen car", 1, g.race.playerCar);
	}
}
