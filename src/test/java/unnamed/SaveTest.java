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
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Emulator.rms = "file";
		StartTest.boot();
		game = StartTest.game;
	}

	@Test
	public void progressLanguageAndSettingsSurviveARestart() throws Exception
	{
		game.audio.medals[3] = 1;
		game.audio.unlock(7);
		game.audio.erase();
		game.vibration = true;
		game.saveSettings();
		GameScreen again = Emulator.restart();
		// the saved language skips the picker and the notice, straight to the sound question
		Emulator.waitFor("the sound question", () -> again.actorState.state == 5);
		assertEquals(0, again.strings.languageIndex);
		assertEquals(1, again.angle);
		assertTrue(again.vibration);
		assertEquals(1, again.audio.medals[3]);
		assertTrue(again.audio.isUnlocked(7));
		game = again;
	}

	@Test
	public void aRecordOfTheWrongLengthOrVersionFallsBackToDefaults() throws Exception
	{
		byte[][] bad = { new byte[10], new byte[647] };
		for (byte[] record : bad)
		{
			game.audio.clearProfile();
			game.audio.medals[2] = 1;
			RecordStore store = RecordStore.openRecordStore("FFL_profile", true);
			store.addRecord(record, 0, record.length);
			store.closeRecordStore();
			GameStateMachine boot = new GameStateMachine(game);
			boot.state = 1;
			boot.update(0);
			assertEquals(0, game.audio.medals[2]);
			assertTrue(game.audio.isUnlocked(0));
		}
	}

	@Test
	public void resetProgressDeletesTheSavedProfile() throws Exception
	{
		game.audio.medals[4] = 1;
		game.audio.erase();
		game.audio.clearProfile();
		assertEquals(0, game.audio.medals[4]);
		GameStateMachine boot = new GameStateMachine(game);
		boot.state = 1;
		boot.update(0);
		assertEquals(0, game.audio.medals[4]);
	}

	@Test
	public void saveUpdatesAnExistingRecordButBootKeepsIt() throws Exception
	{
		game.audio.erase();
		game.audio.medals[6] = 1;
		game.audio.save(false);
		GameStateMachine boot = new GameStateMachine(game);
		boot.state = 1;
		boot.update(0);
		assertEquals(1, game.audio.medals[6]);
	}

	@Test
	public void aFailedSaveKeepsTheProgressForTheNextSave() throws Exception
	{
		game.audio.erase();
		Path file;
		try (java.util.stream.Stream<Path> files = Files.walk(new File(System.getProperty("user.home")).toPath()))
		{
			file = files.filter(p -> p.getFileName().toString().startsWith("FFL_profile")).findFirst().get();
		}
		// a directory where the store's file goes: the store cannot be written
		Files.delete(file);
		Files.createDirectories(file.resolve("x"));
		game.audio.medals[5] = 1;
		game.audio.save(false);
		assertEquals(1, game.audio.medals[5]);
		Files.delete(file.resolve("x"));
		Files.delete(file);
		game.audio.save(false);
		GameStateMachine boot = new GameStateMachine(game);
		boot.state = 1;
		boot.update(0);
		assertEquals(1, game.audio.medals[5]);
	}
}
