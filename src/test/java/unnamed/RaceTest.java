package unnamed;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races from the start lights to the results, started as the menus start them and run frame by
 * frame through GameScreen's loop (tick), with keys and taps as a player gives them.
 */
public class RaceTest
{
	static GameScreen game;

	@BeforeClass
	public static void boot() throws Exception
	{
		StartTest.boot();
		game = StartTest.game;
		// from here the test runs the frames itself
		game.releaseResources();
	}

	/** The first open race of the type, chosen as the career menus do; the countdown starts. */
	static int start(int type)
	{
		for (int tier = 0; tier < 9; tier++)
			for (int j = 0; j < LookupTables.tierRaces[tier][0]; j++)
			{
				int row = LookupTables.tierRaces[tier][j + 1];
				if (LookupTables.raceTable[row][1] == type && LookupTables.raceTable[row][7] == 0)
				{
					game.race.select(tier, j);
					game.race.playerCar = 3;
					game.setState(8192);
					game.tick(40);
					return row;
				}
			}
		throw new AssertionError("no race of type " + type);
	}

	/** Frames of 40 ms until c holds; the player shifts up whenever the gauge asks. */
	static void until(String what, BooleanSupplier c)
	{
		for (int i = 0; !c.getAsBoolean(); i++)
		{
			assertTrue("timed out waiting for " + what, i < 3000);
			if (game.shiftDue)
				game.keyPressed(-1);
			game.tick(40);
			game.keyReleased(-1);
		}
	}

	static void press(int code)
	{
		game.keyPressed(code);
		game.tick(40);
		game.keyReleased(code);
		game.tick(40);
	}

	/** A key in the menus, once their 250 ms guard has passed. */
	static void menuKey(int code)
	{
		game.tick(260);
		press(code);
	}

	/** Goes on from the results into the menus, which load again. */
	static void leaveResults()
	{
		int end = game.worldTime + 3600;
		until("the results to take keys", () -> game.worldTime > end);
		press(Emulator.FIRE);
		assertEquals(0x1000, game.stateFlags);
		until("the menus", () -> game.menus.stage == 11);
		// award popups: a tap on their OK bar closes each, as a player does
		until("no popup", () ->
		{
			WidgetContainer popup = game.popups.peekHead();
			if (popup != null && popup.state == 2)
			{
				int bar = popup.top + popup.contentHeight - 2 - game.getBarHeight() / 2;
				game.pointerPressed(120, bar);
				game.pointerReleased(120, bar);
			}
			return popup == null;
		});
	}

	/** A takedown running: the player rams a stopped target from behind, and the last hit wrecks it. */
	static void wreckATarget()
	{
		until("the start", () -> game.state == 1);
		Car player = game.cars[0];
		Car target = game.cars[1];
		target.posX = player.posX;
		target.posY = player.posY + 6000;
		target.aiState = 4;
		until("the contact", () -> target.damage > 0);
		assertTrue(target.velY > 0 && player.damage == 0);
		target.damage = 89000;
		until("the results", () -> game.phase == 2);
	}

	@Test
	public void everyRaceTypeRunsToItsResults()
	{
		// the player, and three racers, a chaser, three targets (tier 0's takedown) or one rival
		int[] cars = { 4, 4, 4, 2, 1, 4, 2 };
		for (int type = 0; type < 7; type++)
		{
			int row = start(type);
			game.profile.bestScores[row] = 0;
			Car player = game.cars[0];
			assertEquals("cars of type " + type, cars[type], game.race.carCount);
			assertTrue(game.cars[game.race.carCount].disabled);
			until("the results of type " + type, () -> game.phase == 2);
			assertTrue("type " + type, player.finishPosition > 0 || game.race.busted);
			if (type == 4)
			{
				// alone, shifting by hand: won, and the medal and time are in the profile
				assertEquals(1, game.rank);
				assertEquals(1, game.profile.medals[row]);
				assertEquals(game.elapsed - 4000, game.profile.times[row]);
			}
			if (type == 5)
			{
				// the end reached with no target down: lost, and no place is recorded
				assertTrue(player.finishPosition > 0 && game.pendingTarget == 0);
				assertEquals(0, game.rank);
				assertEquals(0, game.profile.bestScores[row]);
			}
			if (type == 0)
			{
				// finish order: the finishers hold places 1 to n, once each; the player's place is its rank
				int finished = 0;
				int places = 0;
				for (int i = 0; i < 4; i++)
					if (game.cars[i].finishPosition > 0)
					{
						finished++;
						places |= 1 << game.cars[i].finishPosition;
					}
				assertEquals((1 << finished + 1) - 2, places);
				assertEquals(player.getRank(), player.finishPosition);
			}
			leaveResults();
		}
	}

	@Test
	public void theRacersKeepTheTopSpeedTheirRaceGivesThem()
	{
		start(0);
		until("the start", () -> game.state == 1);
		game.tick(40);
		// elsewhere than in a takedown, a racer runs at 5/4 of its car's top speed
		Car racer = game.cars[1];
		assertEquals(racer.model.carData.engineStats[racer.model.carState.engineIndex].topSpeed * 5 / 4, racer.maxSpeed);
	}

	@Test
	public void aTakedownRewardsAHitThatLeavesATargetNearlyWrecked()
	{
		start(5);
		until("the start", () -> game.state == 1);
		Car player = game.cars[0];
		Car target = game.cars[1];
		player.model.carIndex = 18;
		game.rewards.slots[17].flags = 0;
		target.posX = player.posX;
		target.posY = player.posY + 6000;
		target.aiState = 4;
		target.damage = 74599;
		until("the contact", () -> target.damage > 74599);
		assertTrue(target.damage < 89600);
		assertEquals(1, game.rewards.slots[17].flags & 1);
		target.damage = 89000;
		until("the results", () -> game.phase == 2);
		leaveResults();
		game.rewards.slots[17].flags = 0;
	}

	@Test
	public void theLastRegularCarBringsTheBonusCar()
	{
		int[] owned = game.profile.unlocked.clone();
		for (int i = 0; i <= 32; i++)
			game.profile.unlocked[i] = 1;
		game.profile.bonusCarAwarded = false;
		start(4);
		until("the results", () -> game.phase == 2);
		leaveResults();
		assertTrue(game.profile.bonusCarAwarded);
		assertTrue(game.profile.isUnlocked(33));
		game.profile.unlocked = owned;
	}

	@Test
	public void theCountdownHoldsTheCarsAndTheBoostThenTheRaceGoes()
	{
		start(0);
		game.keyPressed(Emulator.FIRE);
		int aiY = game.cars[1].posY;
		int playerY = game.cars[0].posY;
		until("the last countdown frame", () -> game.worldTime >= 3960);
		assertEquals(0, game.state);
		assertEquals(0, game.cars[0].boostState);
		assertTrue(Math.abs(game.cars[1].posY - aiY) < 64 && Math.abs(game.cars[0].posY - playerY) < 64);
		until("the start", () -> game.worldTime >= 4200);
		game.keyReleased(Emulator.FIRE);
		assertEquals(1, game.state);
		assertEquals(1, game.cars[0].boostState);
		until("the racers to move", () -> game.cars[1].posY > aiY + 500);
		// touch: the left pad steers while held
		int yaw = game.cars[0].yaw;
		game.pointerPressed(30, 100);
		until("a turn", () -> game.worldTime > 5500);
		game.pointerReleased(30, 100);
		assertNotEquals(yaw, game.cars[0].yaw);
	}

	@Test
	public void contactsPushAndDamageOnlyWhereTheRulesSay()
	{
		// a takedown: the wrecked target wins it
		start(5);
		wreckATarget();
		Car player = game.cars[0];
		assertEquals(1, game.pendingTarget);
		assertEquals(1, game.rank);
		leaveResults();

		// a checkpoint race: the chaser's hits count on the player; at the limit it is busted
		start(3);
		until("the start", () -> game.state == 1);
		Car chaser = game.cars[1];
		assertTrue(chaser.steeringActive);
		chaser.posX = player.posX;
		chaser.posY = player.posY + 5000;
		chaser.aiState = 4;
		player.damage = 89000;
		until("the results", () -> game.phase == 2);
		assertTrue(game.race.busted);
		assertEquals(4, chaser.aiState);
		assertEquals(0, game.rank);
		leaveResults();

		// a circuit: racers push each other but take no damage
		start(0);
		until("the start", () -> game.state == 1);
		Car racer = game.cars[1];
		racer.posX = player.posX;
		racer.posY = player.posY + 5000;
		racer.aiState = 4;
		until("the contact", () -> racer.velY > 2000);
		assertEquals(0, racer.damage + player.damage);
		// time runs out in a timed race when the player does not finish
		start(3);
		game.race.timeLimit = 500;
		until("the results", () -> game.phase == 2);
		assertEquals(0, game.rank);
		assertEquals(0, game.cars[0].finishPosition);
		leaveResults();
	}

	@Test
	public void aTimeTrialShiftsByTouchOnTheShiftPad()
	{
		start(4);
		until("the start", () -> game.state == 1);
		for (int i = 0; i < 750 && game.gear < 5; i++)
		{
			if (game.shiftDue)
			{
				game.pointerPressed(120, 100);
				game.pointerReleased(120, 100);
			}
			game.tick(40);
		}
		assertEquals(5, game.gear);
	}

	@Test
	public void aChosenPrizeCarIsPaidOnlyByItsOwnRace()
	{
		MenuScreen m = game.menus;
		// from wherever the last test left the game: a race to its results, then the menus
		start(4);
		until("the results", () -> game.phase == 2);
		leaveResults();
		game.profile.statsTipShown = true;
		game.profile.unlock(0);
		while (m.currentMenu != m.mainMenu)
			menuKey(Emulator.RIGHT_SOFT);
		while (m.currentMenu.index > 0)
			menuKey(-1);
		menuKey(-2);
		menuKey(Emulator.FIRE);
		menuKey(Emulator.FIRE);
		// tier 0's race 1 races for a prize car: one is chosen, then the player's own car
		menuKey(-2);
		menuKey(Emulator.FIRE);
		menuKey(Emulator.FIRE);
		assertSame(m.carMenu, m.currentMenu);
		// back twice to the races, and the takedown in set cars is won
		menuKey(Emulator.RIGHT_SOFT);
		menuKey(Emulator.RIGHT_SOFT);
		menuKey(-1);
		menuKey(Emulator.FIRE);
		int[] owned = game.profile.unlocked.clone();
		menuKey(Emulator.FIRE);
		assertEquals(0x2000, game.stateFlags);
		wreckATarget();
		assertEquals(1, game.rank);
		assertArrayEquals(owned, game.profile.unlocked);
		leaveResults();
	}

	@Test
	public void thePauseOpensByTouchAndItsRowsAct()
	{
		int row = start(0);
		int best = game.profile.times[row];
		until("the start", () -> game.state == 1);
		// the pause button (sprite 220, bottom centre)
		game.pointerPressed(120, 282);
		game.pointerReleased(120, 282);
		game.tick(40);
		assertEquals(3, game.phase);
		assertEquals(3, game.state);
		int time = game.worldTime;
		press(-2);
		press(-2);
		int volume = game.volumeLevel;
		press(-3);
		assertEquals(Math.max(0, volume - 1), game.volumeLevel);
		press(-2);
		boolean vibration = game.vibration;
		press(-4);
		assertEquals(!vibration, game.vibration);
		assertEquals(time, game.worldTime);
		press(-7);
		assertEquals(1, game.phase);
		assertEquals(1, game.state);
		press(48);
		assertEquals(3, game.phase);
		press(-1);
		press(Emulator.FIRE);
		assertEquals(1, game.dialog);
		// "no" is chosen first
		press(Emulator.FIRE);
		assertEquals(0, game.dialog);
		assertEquals(0x2000, game.stateFlags);
		press(-7);
		assertEquals(1, game.state);
		// quit: yes leaves for the menus, and the race counts for nothing
		game.pauseRace();
		press(-1);
		press(Emulator.FIRE);
		press(-1);
		press(Emulator.FIRE);
		assertEquals(0x1000, game.stateFlags);
		assertEquals(best, game.profile.times[row]);
		until("the menus", () -> game.menus.stage == 11);
	}
}
