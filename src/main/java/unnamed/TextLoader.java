/*
 * Loads the language list and the per-language strings, and keeps the chosen language. loadText
 * decodes a resource as UTF-8 and returns the length of its first line, optionally copying that
 * line out. parseEntries calls it twice, once to size a buffer and once to fill it, and turns
 * comma-separated label and code pairs into KeyValue entries. setLanguage needs those entries to
 * pick fonts and load 454 strings into texts, which drawLabel then draws. loadSavedLanguage and
 * saveLanguage keep the index as the first byte of the single record in the currentLanguage2
 * record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

final class TextLoader {
	GameScreen owner;
	int languageIndex;
	int[] offsets;
	int lastStatus;
	int entryCount;
	KeyValue[] entries;
	public String label = null;

	String[] texts = null;

	public TextLoader(GameScreen owner) {
		this.owner = owner;
		languageIndex = 0;
		lastStatus = 0;
		offsets = null;
		entryCount = 0;
		entries = null;
	}

	/**
	 * Returns the first line's length, counting its terminating '\n' if there is one; characters
	 * at position max and above are not stored, so max 0 only measures. A '\r' is counted but
	 * leaves its slot untouched. Empty or undecodable text makes charAt throw, which returns 0 and
	 * fails the count assertion.
	 */
	int loadText(String path, int[] charCodes, char[] gameChars, int max) throws IOException {
		int count = 0;
		DataInputStream stream = null;

		try {
			byte[] data = new byte[(stream = new DataInputStream(owner.getClass().getResourceAsStream(
				new StringBuffer().append("/").append(path).toString()))).available()];
			byte[] framed = new byte[data.length + 2];

			stream.readFully(data);

			// Prefix the raw bytes with their length so readUTF can decode them
			framed[0] = (byte) (data.length >> 8);
			framed[1] = (byte) data.length;

			for (int k = 0; k < data.length; k++) {
				framed[k + 2] = data[k];
			}

			ByteArrayInputStream framedStream = new ByteArrayInputStream(framed);

			stream.close();
			stream = null;
			stream = new DataInputStream(framedStream);

			String text = "";

			try {
				text = DataInputStream.readUTF(stream);
				System.out.println(new StringBuffer().append("\tUTF-8 LOADED: ").append(text).toString());
			} catch (Exception e) {
				;
			}

			// Copy the first line, skipping line breaks
			int pos = 0;
			boolean done = false;

			while (!done) {
				char ch;
				if ((ch = text.charAt(pos)) != '\n' && ch != '\r' && pos < max) {
					if (charCodes != null) {
						charCodes[pos] = ch;
					}

					if (gameChars != null) {
						gameChars[pos] = (char) owner.mapChar(ch);
					}
				}

				++pos;
				if (ch == '\n') {
					done = true;
				} else if (pos >= text.length()) {
					done = true;
				}
			}

			count = pos;
		} catch (Exception e) {
			if (stream != null) {
				stream.close();
				stream = null;
			}

			GameScreen.assertCondition(count > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 350, owner);
			return count;
		} finally {
			if (stream != null) {
				stream.close();
			}

		}

		GameScreen.assertCondition(count > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 350, owner);
		return count;
	}

	void parseEntries(String file) throws IOException {
		// Entries may be built only once per loader.
		if (entries != null) {
			GameScreen.assertCondition(false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 386, owner);
		}

		entryCount = 0;
		// The first call only measures the line; the one extra slot stays 0 and serves as the end
		// marker for the last field.
		int count = this.loadText(file, null, null, 0);
		++count;
		char[] chars = new char[count];
		chars[count - 1] = 0;

		this.loadText(file, null, chars, count - 1);

		int pos = 0;
		int fieldStart = 0;
		int fieldCount = 0;
		int idx = 0;

		// Fields are comma-separated; every two fields form one entry
		for (; idx < count; ++idx) {
			// Each comma ends a field and the final index ends the last one, so
			// "English,en,Deutsch,de" counts four fields and, after halving, two entries; an
			// unpaired trailing label is dropped by the shift.
			if (chars[idx] == ',' || idx == count - 1) {
				++entryCount;
			}
		}

		entryCount >>= 1;

		GameScreen.assertCondition(entryCount > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 420, owner);

		entries = new KeyValue[entryCount];

		for (idx = 0; idx < entryCount; ++idx) {
			entries[idx] = null;
		}

		String labelText = null;
		String valueText = null;
		int entryIndex = 0;

		while (pos < count) {
			// A field runs from fieldStart up to, but not including, the comma or end marker;
			// odd-numbered fields are labels and even-numbered ones are language codes.
			if (chars[pos] == ',' || pos == count - 1) {
				++fieldCount;
				StringBuffer buffer = new StringBuffer();

				System.out.println(new StringBuffer().append("String access ").append(fieldStart).append(" to ").append(pos - fieldStart).append(". ").append(chars.length).toString());

				buffer.append(chars, fieldStart, pos - fieldStart);

				if (fieldCount % 2 == 1) {
					labelText = buffer.toString();
				} else {
					valueText = buffer.toString();
				}

				fieldStart = pos + 1;
				if (fieldCount % 2 == 0) {
					// Code "en" gives "text_EN.txt"; trim also removes the zero char left where a
					// trailing newline was not copied.
					String fileName = new StringBuffer().append("text_").append(valueText.trim().toUpperCase()).append(".txt").toString();

					if (fileName != null) {
						entries[entryIndex++] = new KeyValue(fileName, valueText, labelText);
					}
				}
			}

			++pos;
		}

		GameScreen.assertCondition(entryIndex <= entryCount, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 500, owner);

		// entryCount is reset to the number of entries actually built, which loadSavedLanguage
		// uses as its upper bound.
		entryCount = entryIndex;
	}

	/**
	 * topic must be 0 to 3. Topic 0 gives 452 while the online service is not ready, otherwise 40.
	 */
	public final int getHelpTextId(int topic) {
		int base = !owner.scoreSync.ready ? 452 : 40;
		int[] values = new int[]{base, 42, 43, 44};
		return values[topic];
	}

	/**
	 * The two branches differ only in languageMessageFont and languageBodyFont. language must be a
	 * valid entries index.
	 */
	public final void setLanguage(int language) {
		this.languageIndex = language;
		owner.languageIndex = language;

		if (owner.languageIndex == 0) {
			owner.labelFont = owner.bodyFont;
			owner.menuFont = owner.bodyFont;
			owner.languageMessageFont = owner.messageFont;
			owner.languageBodyFont = owner.bodyFont;
		} else {
			owner.labelFont = owner.bodyFont;
			owner.menuFont = owner.bodyFont;
			owner.languageMessageFont = owner.bodyFont;
			owner.languageBodyFont = owner.textFont;
		}

		// The array is allocated once and refilled on later language changes.
		if (texts == null) {
			texts = new String[454];
		}

		try {
			// A count other than 454 fails an assertion, and any exception is ignored, after the
			// language index and fonts have already been switched.
			if (owner.loadStrings(texts, entries[languageIndex].fileName, 454) != 454) {
				GameScreen.assertFail(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 657, owner);
			}
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Labels 1 and 2 are hidden while the popup queue holds a popup. With side 1, sprites sit 31
	 * pixels in from the right edge, e.g. x 209 on a 240-wide screen, and text right-aligns 3
	 * pixels from it. Every index except 0, 1, 2 and 7 draws texts[index].
	 */
	public final void drawLabel(int index, int side) {
		if (owner.popups == null || !owner.popups.hasAvailable() || index != 1 && index != 2) {
			int x = 3;
			int y = GameScreen.screenHeight - 28;
			if (side == 1) {
				x = GameScreen.screenWidth - 3 - 14 - 14;
			}

			switch (index) {
				case 0:
					owner.drawSprite(340, x, y);
					return;
				case 1:
					owner.drawSprite(344, x, y);
					return;
				case 2:
					owner.drawSprite(348, x, y);
					return;
				case 3:
				case 4:
				case 5:
				case 6:
				// Text indices need texts to be loaded by setLanguage first; any non-zero side,
				// not only 1, right-anchors the text at the screen width minus 3.
				default:
					if (side == 0) {
						owner.bodyFont.drawText(texts[index], 0, texts[index].length(), 3, GameScreen.screenHeight - 28, 0);
					} else {
						owner.bodyFont.drawText(texts[index], 0, texts[index].length(), GameScreen.screenWidth - 3, GameScreen.screenHeight - 28, 2);
					}
					break;
				case 7:
					owner.drawSprite(188, x, y);
					break;
			}

		}
	}

	public final void drawFooter() {
		// Phases 1 and 6 use sprite 420 and all other phases use 416, each bottom-aligned by
		// subtracting its height from the screen height.
		if (owner.phase != 1 && owner.phase != 6) {
			int height = owner.getSpriteHeight(416);
			owner.drawSprite(416, 0, GameScreen.screenHeight - height);
		} else {
			int height = owner.getSpriteHeight(420);
			owner.drawSprite(420, 0, GameScreen.screenHeight - height);
		}

	}

	/**
	 * Failures, such as a store that does not exist, are ignored.
	 */
	private static void deleteLanguageStore() {
		try {
			RecordStore.deleteRecordStore("currentLanguage2");
		} catch (Exception e) {
			;
		}

	}

	public final boolean loadSavedLanguage() {
		RecordStore store = null;
		try {
			// The store is opened without being created, so a missing store throws and ends in the
			// general catch, returning false with index 0.
			if ((store = RecordStore.openRecordStore("currentLanguage2", false)).getNumRecords() == 1) {
				// The byte is signed, so values from 128 up read back negative and fail the range
				// check against owner.strings.entryCount.
				languageIndex = store.getRecord(1)[0];
				store.closeRecordStore();
				if (languageIndex > -1 && languageIndex < owner.strings.entryCount) {
					this.setLanguage(languageIndex);
					return true;
				}

				languageIndex = 0;
				return false;
			}

			store.closeRecordStore();
			languageIndex = 0;
		} catch (InvalidRecordIDException e) {
			// Either failure closes the store and deletes it, so the next save starts a fresh one.
			Profile.closeStore(store);
			deleteLanguageStore();
		} catch (Exception e) {
			Profile.closeStore(store);
			deleteLanguageStore();
		}

		languageIndex = 0;
		return false;
	}

	public final void saveLanguage() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("currentLanguage2", true);
			byte[] data;
			(data = new byte[1])[0] = (byte) languageIndex;

			byte[] record;
			// An existing single record keeps any bytes after its first; otherwise the store is
			// recreated so the lone new record gets ID 1, which loadSavedLanguage reads.
			if (store.getNumRecords() == 1) {
				(record = store.getRecord(1))[0] = (byte) languageIndex;
				store.setRecord(1, record, 0, 1);
			} else {
				store.closeRecordStore();
				RecordStore.deleteRecordStore("currentLanguage2");
				(store = RecordStore.openRecordStore("currentLanguage2", true)).addRecord(data, 0, 1);
			}

			store.closeRecordStore();
		} catch (RecordStoreFullException e) {
			// A full store only sets owner.storageFull and keeps the store; other failures delete
			// it.
			owner.storageFull = true;
			Profile.closeStore(store);
		} catch (Exception e) {
			Profile.closeStore(store);
			deleteLanguageStore();
		}
	}
}
