/*
 * Checks that saved progress outlives the running game, using record stores kept as files under a
 * temporary home folder. Most tests change game.profile, save or clear it, then run a new
 * GameStateMachine from state 1 for one update and check what that step read back. The static game
 * field is shared by all tests, and one test replaces it with a restarted game.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Progress, language and settings survive a restart of the MIDlet, with file-backed stores. */
public class SaveTest
{
	static GameScreen game;

	@BeforeClass
	public static void boot() throws Exception
	{
		// Set before the boot so the stores' files land in an empty temporary folder, which the
		// last test searches for the profile file.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Emulator.rms = "file";
		StartTest.boot();
		game = StartTest.game;
	}

	@Test
	public void progressLanguageAndSettingsSurviveARestart() throws Exception
	{
		game.profile.medals[3] = 1;
		game.profile.unlock(7);
		game.profile.erase();
		game.vibration = true;
		game.saveSettings();
		// A restart keeps only what was stored, so each assertion after it checks a saved value,
		// not one left in memory.
		GameScreen again = Emulator.restart();
		// the saved language skips the picker and the notice, straight to the sound question
		Emulator.waitFor("the sound question", () -> again.startup.state == 5);
		assertEquals(0, again.strings.languageIndex);
		assertEquals(1, again.sound);
		assertTrue(again.vibration);
		assertEquals(1, again.profile.medals[3]);
		assertTrue(again.profile.isUnlocked(7));
		// Later tests then act on the restarted game.
		game = again;
	}

	@Test
	public void aRecordOfTheWrongLengthOrVersionFallsBackToDefaults() throws Exception
	{
		byte[][] bad = { new byte[10], new byte[647] };
		for (byte[] record : bad)
		{
			game.profile.clearProfile();
			// Set in memory first: if the bad record were neither rejected nor followed by a reset
			// to defaults, this medal would stay at 1.
			game.profile.medals[2] = 1;
			RecordStore store = RecordStore.openRecordStore("FFL_profile", true);
			store.addRecord(record, 0, record.length);
			store.closeRecordStore();
			GameStateMachine boot = new GameStateMachine(game);
			boot.state = 1;
			boot.update(0);
			assertEquals(0, game.profile.medals[2]);
			assertTrue(game.profile.isUnlocked(0));
		}
	}

	@Test
	public void resetProgressDeletesTheSavedProfile() throws Exception
	{
		game.profile.medals[4] = 1;
		game.profile.erase();
		game.profile.clearProfile();
		assertEquals(0, game.profile.medals[4]);
		GameStateMachine boot = new GameStateMachine(game);
		boot.state = 1;
		boot.update(0);
		assertEquals(0, game.profile.medals[4]);
	}

	@Test
	public void saveUpdatesAnExistingRecordButBootKeepsIt() throws Exception
	{
		game.profile.erase();
		game.profile.medals[6] = 1;
		game.profile.save(false);
		GameStateMachine boot = new GameStateMachine(game);
		boot.state = 1;
		boot.update(0);
		assertEquals(1, game.profile.medals[6]);
	}

	@Test
	public void aFailedSaveKeepsTheProgressForTheNextSave() throws Exception
	{
		game.profile.erase();
		Path file;
		try (java.util.stream.Stream<Path> files = Files.walk(new File(System.getProperty("user.home")).toPath()))
		{
			file = files.filter(p -> p.getFileName().toString().startsWith("FFL_profile")).findFirst().get();
		}
		// a directory where the store's file goes: the store cannot be written
		Files.delete(file);
		Files.createDirectories(file.resolve("x"));
		game.profile.medals[5] = 1;
		game.profile.save(false);
		// The failed write must not escape from save, and the progress it could not store stays in
		// memory.
		assertEquals(1, game.profile.medals[5]);
		Files.delete(file.resolve("x"));
		Files.delete(file);
		// Once the file can be written again, a plain save stores the medal that the failed save
		// could not.
		game.profile.save(false);
		GameStateMachine boot = new GameStateMachine(game);
		boot.state = 1;
		boot.update(0);
		assertEquals(1, game.profile.medals[5]);
	}
}
