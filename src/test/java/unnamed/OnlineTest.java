package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServer;

/**
 * The online jobs from the running game's menus, against the stand-in server started here on a
 * free loopback port (game.jad's online properties, pointed at it). The tests run in name order:
 * the later ones use the name and the score the earlier ones left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
	static GameServer server;
	static GameScreen game;
	static ScoreSync online;
	static MenuScreen menus;
	static boolean askedForName;
	static String refusal;
	static final String BOARD = "LEADERBOARDS1";

	@BeforeClass
	public static void boot() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Emulator.rms = "file";
		server = GameServer.start(0);
		String[] msg = new String[1];
		server.register("other", "AB", msg);
		// twelve players on tier 1, each with a one-step ghost
		for (int i = 0; i < 12; i++)
		{
			server.register("u" + i, "P" + i, msg);
			server.upload("u" + i, "GHOSTDATAS1", "", "", 0, Collections.singletonMap("time", "1"), new byte[] { 0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 2, 3, 4, 5, 6 }, msg);
			server.submit("u" + i, BOARD, 60000 + i * 1000, "3," + msg[0], msg);
		}
		game = Emulator.start(server.entryPoint());
		online = game.scoreSync;
		for (int state = 3; state <= 5; state++)
		{
			int s = state;
			Emulator.waitFor("boot state " + s, () -> game.startup.state == s);
			Emulator.press(Emulator.LEFT_SOFT);
		}
		Emulator.waitFor("the name entry", () -> game.startup.state == 7);
		Thread.sleep(300);
		askedForName = !online.isNameReady() && !online.nameChecked;
		Emulator.press(-4); // "AA"
		Emulator.press(-1); // "AB": another player's name
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor("the refusal", () -> online.failed);
		refusal = online.responseText;
		Emulator.press(-4); // "ABA"
		Emulator.press(Emulator.LEFT_SOFT);
		toMainMenu();
	}

	/** From the end of the boot screens through the splash to the main menu. */
	static void toMainMenu() throws Exception
	{
		Emulator.waitFor("the menus", () -> (game.stateFlags & 0x1000) != 0 && game.menus.stage == 10);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the main menu", () -> game.menus.stage == 11);
		menus = game.menus;
		Thread.sleep(300);
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	/** From the main menu: the online menu, then its item. */
	static void openOnline(int item) throws Exception
	{
		for (int i = 0; i < 6 && menus.currentMenu != menus.mainMenu; i++)
		{
			Thread.sleep(300);
			Emulator.press(Emulator.RIGHT_SOFT);
		}
		choose(2);
		choose(item);
	}

	/** Moves to the item and selects it (a menu takes no keys for 250 ms after it opens). */
	static void choose(int item) throws Exception
	{
		Link menu = menus.currentMenu;
		Thread.sleep(300);
		while (menu.index != item)
			Emulator.press(menu.index < item ? -2 : -1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the next menu", () -> menus.currentMenu != menu);
	}

	static void waitForAnswer() throws Exception
	{
		Emulator.waitFor("the answer", () -> online.dataRequestReady || online.failed);
		while (game.popups.hasAvailable())
			Emulator.press(Emulator.FIRE);
	}

	@Test
	public void a_bootNameEntryRegistersTheName()
	{
		assertTrue(askedForName);
		assertEquals("The name AB is taken.", refusal);
		assertEquals("ABA", server.nameOf("player1"));
		assertTrue(online.isNameReady());
		assertEquals("ABA", new String(game.profile.name, 0, 3));
	}

	@Test
	public void b_tierBoardPagesThroughTheRanks() throws Exception
	{
		openOnline(0);
		waitForAnswer();
		assertEquals(46, menus.currentMenu.kind);
		assertEquals(10, online.loadedCount);
		assertEquals("P0", online.names[0]);
		assertEquals(61000, online.times[1]);
		for (int i = 0; i < 9; i++)
			Emulator.press(-2);
		assertEquals(9, menus.scoreRow);
		Emulator.press(-2);
		Emulator.waitFor("the next page", () -> online.dataRequestReady && online.ranks[0] == 10);
		assertEquals(3, online.loadedCount);
		assertEquals("P11", online.names[2]);
		Thread.sleep(300); // a load restarts the 250 ms without keys
		Emulator.press(-1);
		Emulator.waitFor("the first page", () -> online.dataRequestReady && online.ranks[0] == 1);
		assertEquals(9, menus.scoreRow);
	}

	@Test
	public void c_ghostRaceUploadsTheNewGhostAndSubmitsTheScore() throws Exception
	{
		// the highlighted row is rank 10: P9's ghost
		for (int i = 0; i < 4 && (game.stateFlags & 0x2000) == 0; i++)
		{
			Emulator.press(Emulator.FIRE);
			Thread.sleep(500);
		}
		Emulator.waitFor("the race", () -> (game.stateFlags & 0x2000) != 0);
		assertEquals(1, game.ghostCount);
		assertEquals(7, game.ghostBaseX);
		assertEquals(9, game.ghostTrail[0][0]);
		assertEquals(6, game.ghostTrail[6][0]);
		Emulator.waitFor("the countdown", () -> game.phase == 1 && game.worldTime > 0);
		// the ghost drives beside the player: its one recorded step, from its base position
		Car ghost = game.cars[game.race.carCount];
		assertTrue(ghost.isReplay && !ghost.disabled);
		assertEquals(7 + game.ghostTrail[1][0] << 5, ghost.posX);
		// the player drives the race to its end; the results go on into the transfer screen
		for (int i = 0; i < 1200 && game.phase != 2; i++)
			Thread.sleep(100);
		assertEquals(2, game.phase);
		Thread.sleep(3600);
		int time = game.elapsed - 4000;
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the main menu", () -> game.menus.stage == 11 && menus.currentMenu == menus.mainMenu);
		GameServer.Score best = server.rows(BOARD).get(0);
		assertEquals("player1", best.user);
		assertEquals(time, best.score);
		int uploaded = Integer.parseInt(best.extra.substring(best.extra.indexOf(',') + 1));
		assertArrayEquals(game.trailBytes(), server.content(uploaded).data);
		assertEquals(String.valueOf(time), server.content(uploaded).meta.get("time"));
	}

	@Test
	public void d_overallBoardShowsMyRank() throws Exception
	{
		openOnline(1);
		waitForAnswer();
		assertEquals(40, menus.currentMenu.kind);
		assertEquals(1, online.playerRank);
		assertEquals("ABA", online.names[0]);
		assertEquals(13, online.times[0]);
		assertEquals(12, online.times[1]);
	}

	@Test
	public void e_ratingVoteIsStored() throws Exception
	{
		openOnline(2);
		choose(2); // the third value from the top: 3
		waitForAnswer();
		assertEquals(42, menus.currentMenu.kind);
		assertEquals(game.strings.texts[318], online.statusMessage);
		assertEquals(3, server.rating(1, "player1"));
	}

	@Test
	public void f_recommendedGamesAreTheOtherGames() throws Exception
	{
		// IPC builds no menu item for it (SPR and CNG do): as that item's action does
		online.startRecommend();
		waitForAnswer();
		assertEquals(Arrays.asList("Rally Two", "Block Puzzle", "Space Courier", "Kart Night", "Word Grid"), Arrays.asList(online.serverMessage.split(",")));
	}

	@Test
	public void g_failedSubmitIsKeptAcrossARestartAndSentFirstNextTime() throws Exception
	{
		String extra = server.rows(BOARD).get(0).extra;
		int better = server.rows(BOARD).get(0).score - 1000;
		server.setHttpStatus(503);
		online.submitScore(better, BOARD, extra);
		waitForAnswer();
		assertTrue(online.failed);
		assertEquals(1, game.profile.cachedHighscore);
		server.setHttpStatus(200);
		game = Emulator.restart();
		// a new process: ServerApi's statics begin again at their defaults
		for (Field f : ServerApi.class.getDeclaredFields())
			if (f.getModifiers() == (Modifier.PRIVATE | Modifier.STATIC))
			{
				f.setAccessible(true);
				f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0 : null);
			}
		online = game.scoreSync;
		Emulator.waitFor("the sound question", () -> game.startup.state == 5);
		Emulator.press(Emulator.LEFT_SOFT);
		toMainMenu();
		online.startLoadNamed(true, BOARD);
		waitForAnswer();
		assertEquals(0, game.profile.cachedHighscore);
		assertEquals(better, online.times[0]);
		assertEquals(1, online.playerRank);
	}

	@Test
	public void h_badUploadFailsWithTheServersReason() throws Exception
	{
		online.startUpload("GHOSTDATAS0", new byte[] { 1 }, "time", "1");
		Emulator.waitFor("the answer", () -> online.dataRequestReady);
		assertTrue(online.failed);
		assertEquals("There is no category GHOSTDATAS0.", online.contentId);
	}

	@Test
	public void i_errorStatusShowsTheFailureScreen() throws Exception
	{
		server.setHttpStatus(500);
		openOnline(0);
		waitForAnswer();
		server.setHttpStatus(200);
		assertEquals(46, menus.currentMenu.kind);
		assertTrue(online.failed);
	}

	@Test
	public void j_slowAnswerTimesOut() throws Exception
	{
		server.setDelay(2000);
		openOnline(2);
		choose(0);
		assertEquals(42, menus.currentMenu.kind);
		assertTrue(online.isWaiting());
		game.screenTime += 20001; // the client's 20 s pass
		Emulator.waitFor("the timeout", () -> online.failed);
		server.setDelay(0);
	}

	@Test
	public void j_aTokenCommunityRefusesANullToken()
	{
		int community = online.communityType;
		online.communityType = 2;
		online.nameLoaded = false;
		assertFalse(online.startRegisterName("ABA", null));
		online.communityType = community;
		online.nameLoaded = true;
	}

	/** On fresh stores, against a new server: the boot's name entry by taps alone. */
	@Test
	public void j_tapsChooseAndSendTheBootName() throws Exception
	{
		int port = server.port();
		server.stop();
		server = GameServer.start(port); // a server that has no name for this user yet
		Emulator.rms = "memory";
		game = Emulator.restart();
		online = game.scoreSync;
		Emulator.waitFor("the language picker", () -> game.startup.state == 3);
		Emulator.tap(120, 30); // the first language: confirms it, then the notice
		Emulator.tap(120, 30);
		Emulator.waitFor("the sound question", () -> game.startup.state == 5);
		Emulator.tap(10, 310); // left corner: sound on
		Emulator.waitFor("the name entry", () -> game.startup.state == 7);
		Thread.sleep(300);
		Emulator.tap(120, 200); // the upper row under the name: "A" becomes "B"
		Emulator.tap(10, 310); // left corner: sends it
		Emulator.waitFor("the boot past the entry", () -> game.startup.state > 7);
		assertEquals("B", server.nameOf("player1"));
		toMainMenu();
	}

	@Test
	public void k_serverDownShowsTheFailureScreen() throws Exception
	{
		server.stop();
		openOnline(1);
		waitForAnswer();
		assertEquals(40, menus.currentMenu.kind);
		assertTrue(online.failed);
	}
}
