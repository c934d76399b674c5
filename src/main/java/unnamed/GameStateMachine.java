/*
 * Runs the startup sequence as a numbered state: update advances the logic and render draws the
 * current screen each frame. States 0 to 2 show a centred splash sprite while the saved profile is
 * read and assets are loaded. Later states cover language choice, notice screens, name entry and
 * timed splash screens, and state 10 onward calls setState(4096) on every update. Timed states
 * move on once stateTime passes 3000, while waiting states hold it at 1000 until something forces
 * it higher. render also moves the state forward in states 0, 6 and -99.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

final class GameStateMachine
{
	/**
	 * Step of the sequence. Each advance adds one, and several advances can chain inside a single
	 * update call.
	 */
	int state;
	int selectedIndex;
	int loading;
	private boolean initialized;
	private boolean pendingReset;
	/**
	 * Any value above 3000 triggers an advance at the end of update, so storing 3001 forces one.
	 */
	int stateTime;
	/**
	 * Holds the time spent in waiting states, where stateTime stays frozen.
	 */
	int stateTimeExtra;
	public GameScreen game;

	public GameStateMachine(GameScreen g)
	{
		game = g;
		state = 0;

		initialized = false;
	}

	/**
	 * elapsed is the elapsed time. Values above 10000 count as 100, so one long stall cannot skip
	 * a timed screen.
	 */
	final void update(int elapsed)
	{
		TextLoader strings;
		int start = 0;

		if(elapsed > 10000)
			elapsed = 100;
		strings = game.strings;
		// Waiting states pin stateTime at 1000, so elapsed time alone never advances them. Once
		// stateTime is above 3000 nothing is added, which keeps a forced 3001 intact.
		if(stateTime <= 3000)
			if((state == 5) || (state == -99) || (state == 7) || (state == 4) || (state == 3))
			{
				stateTime = 1000;
				stateTimeExtra += elapsed;
			} else
			{
				stateTime += elapsed;
			}
		switch(state)
		{
		// State 0 only clears pendingReset; render draws the splash and moves on to state 1.
		case 0:
			pendingReset = false;
			return;
			
		case 7:
			game.updateNameEntry();
			break;
		case 1:
			loading = 1;
			Profile profile = game.profile;
			profile.save(true);
			try
			{
				// Opening with create set to false throws when no store exists, which reaches the
				// RecordStoreException handler and loads defaults.
				RecordStore recordstore = RecordStore.openRecordStore("FFL_profile", false);
				if(recordstore.getNumRecords() == 1)
				{
					byte record[] = recordstore.getRecord(1);
					recordstore.closeRecordStore();
					// A missing record, a length other than 647 or a leading byte other than 52
					// all discard the stored data.
					if(record == null)
						profile.clearProfile();
					else
					if(record.length != 647)
						profile.clearProfile();
					else
					if(record[start] != 52)
					{
						profile.clearProfile();
					} else
					{
						
						Profile pf = profile;
						byte b[] = record;
						
						// Reading starts after the leading byte, with cursor as the read position.
						pf.cursor = start;
						pf.cursor++;
						
						pf.lastCar = pf.readInt(b);
						pf.credits = pf.readInt(b);
						
						pf.cachedHighscore = pf.readInt(b);
						pf.shareTipShown = pf.readShort(b) != 0 ? true : false;
						pf.statsTipShown = pf.readShort(b) != 0 ? true : false;
						boolean flag;
						if(pf.readShort(b) != 0)
							flag = true;
						else
							flag = false;
						pf.extrasUnlocked = flag;
						if(pf.readShort(b) != 0)
							flag = true;
						else
							flag = false;
						pf.cheatUsed = flag;
						if(pf.readShort(b) != 0)
							flag = true;
						else
							flag = false;
						pf.bonusCarAwarded = flag;
						// Fixed-length arrays follow in this order: 35 best scores, 35 times, 35
						// medals, 9 stars and 36 unlock values.
						for(int i = 0; i < 35; i++)
							pf.bestScores[i] = pf.readInt(b);

						for(int i = 0; i < 35; i++)
							pf.times[i] = pf.readInt(b);

						for(int i = 0; i < 35; i++)
							pf.medals[i] = pf.readInt(b);

						for(int i = 0; i < 9; i++)
							pf.stars[i] = pf.readInt(b);

						for(int i = 0; i < 36; i++)
							pf.unlocked[i] = pf.readInt(b);

						RewardTracker rewardtracker = pf.game.rewards;
			
						byte slotFlags;
						if(rewardtracker.ready )

								
								for(int i = 0; i < 24; i++)
								{
									
									RewardSlot slot = rewardtracker.slots[i];
									Profile pl = rewardtracker.app.profile;
					
									// Each of the 24 slots takes one raw byte, advancing the
									// cursor of game.profile.
									slotFlags = b[pl.cursor];
									pl.cursor++;
									slot.flags = slotFlags;

								}
						// With 4-byte ints and 2-byte shorts, the fields end at offset 623 (1 +
						// 153*4 + 5*2). The 24 slot bytes then bring cursor to 647.
						GameScreen.assertCondition(pf.cursor == 647, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 281, pf.game);
					}
				} else
				{
					
					recordstore.closeRecordStore();
					profile.clearProfile();
				}
			}
			catch(RecordStoreFullException recordstorefullexception)
			{
				// A full store also sets storageFull before defaults are loaded.
				profile.game.storageFull = true;
				profile.clearProfile();
			}
			catch(RecordStoreException recordstoreexception)
			{
				profile.clearProfile();
			}
			// catalogAvailable and catalogUrl come only from the app property. When it is absent they
			// stay false and null.
			game.catalogAvailable = false;
			game.catalogUrl = null;
			if(GameScreen.midlet.getAppProperty("UNITYGAMECATALOGURL") != null)
			{
				game.catalogAvailable = true;
				game.catalogUrl = new String(GameScreen.midlet.getAppProperty("UNITYGAMECATALOGURL"));
			}
			// Forces an advance at the end of this same call, so the profile is read once and
			// state 2 follows.
			stateTime = 3001;
			break;
		case 2:
			GameStateMachine gamestatemachine = this;
			// State 2 runs for many updates until stateTime passes 3000, so this flag keeps the
			// loads to a single run.
			if(!gamestatemachine.initialized)
			{
				gamestatemachine.game.loadImage(600, false);
				gamestatemachine.game.loadImage(596, false);
				gamestatemachine.game.loadImage(592, false);
				gamestatemachine.game.loadImage(588, false);
				gamestatemachine.game.loadImage(420, false);
				gamestatemachine.game.loadImage(416, false);
				gamestatemachine.game.loadImage(348, false);
				gamestatemachine.game.loadImage(344, false);
				gamestatemachine.game.loadImage(340, false);
				gamestatemachine.game.loadImage(104, false);
				gamestatemachine.game.loadImage(6, true);
				gamestatemachine.game.loadImage(2, true);
				gamestatemachine.game.loadImage(356, false);
				gamestatemachine.game.loadImage(388, false);
				gamestatemachine.game.loadImage(522, false);
				gamestatemachine.game.loadImage(518, false);
				gamestatemachine.game.loadFrameTable();
				gamestatemachine.game.loadFonts();
				gamestatemachine.game.renderer.init();
				gamestatemachine.game.menus.init();
				gamestatemachine.initialized = true;
			}
			break;
		}
		// A reset requested during an earlier advance restarts text entry here, one update later,
		// with both timers cleared.
		if(pendingReset)
		{
			pendingReset = false;
			state = 7;
			game.beginTextEntry();
			stateTime = 0;
			stateTimeExtra = 0;
		}
		if(stateTime > 3000)
		{
			// State -99 is never incremented here; it leaves only through render.
			if(state != -99)
			{
				state++;
				game.layoutForScene(game, this);
			}
			stateTime = 0;
			stateTimeExtra = 0;
			// These checks run in the same call as the advance, so a state can be passed without
			// being drawn. A saved language skips the picker. Otherwise a CNG or SPR community chooses
			// language 0 and saves it.
			if(state == 3)
				if(strings.loadSavedLanguage())
				{
					game.scoreSync.setLanguage(strings.languageIndex);
					state++;
					game.layoutForScene(game, this);
				} else
				if(game.scoreSync.isCngCommunity() || game.scoreSync.isSprCommunity())
				{
					strings.setLanguage(0);
					strings.saveLanguage();
					state++;
				}
			if(state == 4 && !game.paused)
			{
				state++;
				game.layoutForScene(game, this);
			}
			if(state == 6)
			{
				state++;
				game.layoutForScene(game, this);
			}
			// Without a ready scoreSync, name entry is skipped for state 8. Otherwise text entry
			// starts now, or after an input reset through pendingReset on the next update.
			if(state == 7)
				if(!game.scoreSync.ready)
				{
					state = 8;
				} else
				{
					
					if(!game.awaitingInput2)
					{
						game.resetInputState();
						pendingReset = true;
					} else
					{
						state = 7;
						game.beginTextEntry();
					}
				}
			stateTime = 0;
			stateTimeExtra = 0;
		}
		// Menu entry 2 is enabled only when the online client is ready.
		if(state >= 10)
		{
			game.setState(4096);
			if(game.scoreSync.ready)
				game.menus.mainItems[2].hidden = false;
		}
	}

	final void render()
	{
		TextLoader strings;
		strings = game.strings;
		// && binds before ||. Nothing is drawn once stateTime reaches 3000, or from state 2 upward
		// while stateTime is still 0 or less, as on the first frame after an advance.
		if( stateTime >= 3000 || stateTime <= 0 && state >= 2)
			return;
		game.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		game.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xffffff);
		switch(state)
		{
		// These states draw nothing. They add one to state and set stateTime to 3001, so the next
		// update advances once more.
		case -99: 
		case 6:
			stateTime = 3001;
			state++;
			return;

		case 0:
		case 1:
			// Subtraction binds before the shift. A 240-wide screen and a 100-wide sprite give x =
			// 70.
			game.drawSprite(512, GameScreen.screenWidth - game.getSpriteWidth(512) >> 1, GameScreen.screenHeight - game.getSpriteHeight(512) >> 1);
			if(state == 0)
			{
				// State 1 is entered from render, so the profile load starts only after the splash
				// has been drawn once.
				state++;
				return;
			}
			break;
		case 2:
			game.drawSprite(512, GameScreen.screenWidth - game.getSpriteWidth(512) >> 1, GameScreen.screenHeight - game.getSpriteHeight(512) >> 1);
			return;

		case 7:
			game.paintNameEntry();
			return;

		case 5:
			game.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
			// Text 0 is wrapped to the screen width minus 24 and centred on mid-screen with anchor
			// 1. The -1, -1 range draws every line.
			game.bodyFont.drawWrappedText(strings.texts[0], 0, strings.texts[0].length(), GameScreen.screenWidth - 24, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 1, 0, -1, -1);
			game.statusText = "";
			strings.drawFooter();
			strings.drawLabel(0, 0);
			strings.drawLabel(1, 1);
			return;

		case 8:
			game.drawSprite(518, GameScreen.screenWidth - game.getSpriteWidth(518) >> 1, GameScreen.screenHeight - game.getSpriteHeight(518) >> 1);
			game.bodyFont.drawWrappedText(strings.texts[68], 0, strings.texts[68].length(), GameScreen.screenWidth - 16, GameScreen.screenWidth >> 1, GameScreen.screenHeight - (GameScreen.screenHeight >> 2), 1, 0, -1, -1);
			return;

		case 4:
			// Clearing paused here is what lets update leave state 4.
			if(game.paused)
			{
				game.paused = false;
				game.saveSettings();
			}
			game.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
			game.bodyFont.drawWrappedText(strings.texts[75], 0, strings.texts[75].length(), GameScreen.screenWidth - 16, GameScreen.screenWidth / 2, GameScreen.screenHeight / 3, 1, 0, -1, -1);
			strings.drawFooter();
			strings.drawLabel(0, 0);
			return;

		case 3:
			game.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
			int centerX = GameScreen.screenWidth >> 1;
			int y = 17;
			int rowHeight = 34;
			// Rows are 34 pixels tall, and the bar starts 4 pixels above each label. With
			// selectedIndex 2, the bar is at y 81 and its label at 85.
			game.fillRect(4, 13 + selectedIndex * rowHeight, GameScreen.screenWidth - 4, rowHeight, 0x80a08c);
			for(int i = 0; i < game.strings.entryCount; i++)
			{
				game.bodyFont.drawText(game.strings.entries[i].label, 0, game.strings.entries[i].label.length(), centerX, y, 1);
				y += rowHeight;
			}

			game.drawSprite(340, 0, GameScreen.screenHeight - game.getSpriteHeight(340));
			return;

		case 9:
			game.drawSprite(522, GameScreen.screenWidth - game.getSpriteWidth(522) >> 1, GameScreen.screenHeight - game.getSpriteHeight(522) >> 1);
			game.bodyFont.drawWrappedText(strings.texts[68], 0, strings.texts[68].length(), GameScreen.screenWidth - 16, GameScreen.screenWidth >> 1, GameScreen.screenHeight - (GameScreen.screenHeight >> 2), 1, 0, -1, -1);
			return;
		}
	}
}
