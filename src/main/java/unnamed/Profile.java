/*
 * Holds the player's progress in memory and writes it as one record of the RMS store
 * "FFL_profile". save serializes fields big-endian into a fixed 647-byte buffer through the shared
 * cursor field. The buffer ends with 24 reward slot flag bytes held by game.rewards. reset
 * restores defaults, unlocking only the first chapter and the first entry. readInt and readShort
 * decode the same big-endian form and advance the same cursor. The query methods read the stars
 * bitmasks and the medal and unlock flags.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Saved record layout is fixed: 1 version byte, 3 ints (12), 5 shorts (10), 35×3 ints (420), 9
 * star ints (36) and 36 unlock ints (144), giving 623 bytes, then 24 reward slot bytes for 647.
 */
final class Profile
{
	/**
	 * Written as the first byte of every saved record.
	 */
	public final static int PROFILE_VERSION = 52;
	public final static String RMS_RECORD_NAME = "FFL_profile";
	
    public GameScreen game;
    
	/**
	 * Zeroed by reset; save does not write it.
	 */
	public char name[] = new char[15];
	
    /**
     * Byte offset of the next field for the read and write helpers; each pass must set it to 0
     * first.
     */
    public int cursor;
    public int lastCar;
    public int credits;
    public int cachedHighscore;
    
    public boolean shareTipShown;
    public boolean statsTipShown;
    public boolean extrasUnlocked;
    public boolean cheatUsed;
    public boolean bonusCarAwarded;
    
    public int times[];
    public int bestScores[];
    public int medals[];
    public int stars[];
    public int unlocked[];
    
    public int dataCount;    
    public int loadedCount;
    
    public Profile(GameScreen g)
    {
    	game = g;   	    	
    	reset();
    }
    
    /**
     * Allocates fresh arrays rather than clearing the old ones, so references taken to the
     * previous arrays no longer track the profile.
     */
    private void reset()
    {  
    	game.storageFull = false;
    	
        lastCar = 0;
        credits = 0;
        cachedHighscore = 0;
        shareTipShown = false;
        statsTipShown = false;
        extrasUnlocked = false;
        cheatUsed = false;
        bonusCarAwarded = false;
    	times = new int[35];
    	bestScores = new int[35];
    	medals = new int[35];
    	stars = new int[9];
    	unlocked = new int[36];
    	dataCount = 0;
    	loadedCount = 0;
    	
    	for (int i = 0; i < 15; i++)
        {
            name[i] = 0;
        }    	       
    	    	
        for (int i = 0; i < 35; i++)
        {
            bestScores[i] = 0;
            times[i] = 0;
        }
        
        for (int i = 0; i < 35; i++)
        {
            medals[i] = 0;
        }
        
        for (int i = 0; i < 9; i++)
        {
            stars[i] = 0;
        }
        
        // Bit 31 of a chapter's stars word is the flag isStageComplete reads, so chapter 0 counts
        // as complete after reset; bits 1, 2 and 4 are the stars hasStar reads.
        stars[0] |= 0x80000000; // unlock first chapter
        
        for (int i = 0; i < 36; i++)
        {
            unlocked[i] = 0;
        }
        
        // unlock first
        unlocked[0] = 1;
        
        // Reward slots are reset only when the reward tracker is ready.
        if (game.rewards != null && (game.rewards.ready) == true)
        {
        	for (int i = 0; i < 24; i++)
            {
                game.rewards.slots[i].flags = 0;
            }
        }        
    }
        
    /**
     * Big-endian at cursor: 0x01020304 becomes bytes 01 02 03 04.
     */
    private void writeInt(byte buffer[], int value)
    {
        buffer[cursor]     = (byte)(value >> 24);
        buffer[cursor + 1] = (byte)(value >> 16);
        buffer[cursor + 2] = (byte)(value >> 8);
        buffer[cursor + 3] = (byte)value;
        cursor += 4;
    }
    
    public final int readInt(byte buffer[])
    {
        // The first byte is left unmasked because its sign extension is shifted out by the 24-bit
        // shift; the other three are masked to 0..255.
        int value = (buffer[cursor] << 24) | ((buffer[cursor + 1] & 0xFF) << 16) | ((buffer[cursor + 2] & 0xFF) << 8) | (buffer[cursor + 3] & 0xFF);
        cursor += 4;
        return value;
    }
        
    private void writeShort(byte buffer[], int value)
    {
    	buffer[cursor]     = (byte)(value >> 8);
        buffer[cursor + 1] = (byte)value;
        cursor += 2;
    }
    
    public final int readShort(byte buffer[])
    {
        // The high byte keeps its sign, so bytes FF FE read as -2, not 65534.
        int value = (buffer[cursor] << 8) | (buffer[cursor + 1] & 0xFF);
        cursor += 2;
        
        return value;
    }
        
    /**
     * With defaults true, an existing single record is left as is; otherwise defaults are restored
     * and written. With defaults false, the current values are always written.
     */
    public final void save(boolean defaults)
    {        
        RecordStore rs = null;
    	try
        {
            rs = RecordStore.openRecordStore(RMS_RECORD_NAME, true);
            
            // save(true) leaves a store holding exactly one record untouched; a missing or empty
            // store, one with several records, or any save(false) is rebuilt as a single record.
            if (rs.getNumRecords() != 1 || !defaults)
            {
                // Old records go by deleting the whole store; it is closed first because MIDP
                // refuses to delete an open store.
                if (rs.getNumRecords() > 0)
                {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(RMS_RECORD_NAME);

                    rs = RecordStore.openRecordStore(RMS_RECORD_NAME, true);
                }
                
                // When defaults is true, the default values are written instead of the current ones.
                if (defaults)
                {
                	reset();
                }
                                
                // 647 = 1 + 12 + 10 + 420 + 36 + 144 + 24; any field added here must also grow
                // this size and keep the read order in step.
                byte buffer[] = new byte[647];
                
                cursor = 0;
                
                // the version is stored as a single byte
                buffer[cursor++] = PROFILE_VERSION;
                writeInt(buffer, lastCar);
                writeInt(buffer, credits);
                writeInt(buffer, cachedHighscore);
                writeShort(buffer, shareTipShown ? 1 : 0);
                writeShort(buffer, statsTipShown ? 1 : 0);
                writeShort(buffer, extrasUnlocked ? 1 : 0);
                writeShort(buffer, cheatUsed ? 1 : 0);
                writeShort(buffer, bonusCarAwarded ? 1 : 0);
                
                for (int i = 0; i < 35; i++)
                {
                    writeInt(buffer, bestScores[i]);
                }
                
                for (int i = 0; i < 35; i++)
                {
                    writeInt(buffer, times[i]);
                }
                
                for (int i = 0; i < 35; i++)
                {
                    writeInt(buffer, medals[i]);
                }
                
                for (int i = 0; i < 9; i++)
                {
                    writeInt(buffer, stars[i]);
                }
                
                for (int i = 0; i < 36; i++)
                {
                    writeInt(buffer, unlocked[i]);
                }
                
                if (game.rewards.ready)
                {
                    for (int i = 0; i < 24; i++)
                    {
                        // Indexes through game.rewards.app.profile.cursor; the check below passes
                        // only if that is this object's cursor.
                        buffer[game.rewards.app.profile.cursor++] = game.rewards.slots[i].flags;
                    }
                }              
                
                // Only when the 24 reward slot bytes were written does cursor reach 647.
                GameScreen.assertCondition(cursor == buffer.length, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 351, game);
				                
                rs.addRecord(buffer, 0, buffer.length);
            }
            
            rs.closeRecordStore();
            
            // Also cleared when the single existing record was left untouched.
            game.storageFull = false;
        }
        // A failed save keeps the progress in memory, so that the next save writes it.
        catch (RecordStoreFullException e)
        {
        	// A full store sets storageFull for callers to read.
        	game.storageFull = true;
        	closeStore(rs);
        }
        catch (InvalidRecordIDException e)
        {            
        	closeStore(rs);
        }    
        catch (RecordStoreException e)
        {            
        	closeStore(rs);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	closeStore(rs);
        }
    }

    /** Closes a store left open by a failed step; one that is closed already is let be. */
    static void closeStore(RecordStore store)
    {
        try
        {
            if (store != null)
                store.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }
    
    /**
     * A store that does not exist is not an error here; the current values are then written as a
     * fresh record.
     */
    public final void erase()
    {
    	try
        {
            RecordStore.deleteRecordStore(RMS_RECORD_NAME);
        }  
    	catch (RecordStoreNotFoundException e)
        {
    		
        }
        catch (RecordStoreException e)
        {
        	// save(false) below rebuilds the store; the progress in memory is kept.
        }
    	
    	  save(false);
    }
    
    /**
     * Deletes the store and restores defaults in memory but writes nothing, so the store stays
     * absent until the next save.
     */
    public final void clearProfile()
    {
    	try
        {
            RecordStore.deleteRecordStore(RMS_RECORD_NAME);
        }  
    	catch (RecordStoreNotFoundException e)
        {
    		
        }
        catch (RecordStoreException e)
        {
        
        }        
    	
    	reset();
    	
    	 System.err.println("Profile Cleared");
    }
    
    /**
     * Only the value 1 counts as unlocked; race must be 0..35.
     */
    public final boolean isUnlocked(int race)
    {
        if (unlocked[race] == 1)
        {
            return true;
        }

        return false;
    }

    /**
     * Reports event 12 to the rewards tracker; nothing reaches storage until save is called.
     */
    public final void unlock(int race)
    {
        unlocked[race] = 1;
        game.rewards.applyEvent((short)12, -1);
    }
    
    public final int countUnlocked()
    {
        int count = 0;

        for (int i = 0; i < 36; i++)
        {
        	if (isUnlocked(i) == true)
        	{
        		count++;
        	}        	
        }

        return count;
    }
        
    /**
     * The medal slot comes from LookupTables.tierRaces[chapter][medal + 1], so medal 0 reads
     * column 1; only the value 1 counts as earned.
     */
    public final boolean isMedalEarned(int chapter, int medal)
    {
    	GameScreen.assertCondition(chapter >= 0 && chapter < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 1424, game);

        int index = LookupTables.tierRaces[chapter][medal + 1];

        if (medals[index] == 1)
        {
            return true;
        }

        return false;
    }
    
    /**
     * Stops at the first missing medal; RaceSelector.countEntries gives the number of entries in
     * each of the 9 chapters.
     */
    public final boolean allMedalsEarned()
    {
        boolean value = true;

        for (int i = 0; value && i < 9; i++)
        {
            int count = RaceSelector.countEntries(i);

            for (int j = 0; j < count; j++)
            {
            	if (game.profile.isMedalEarned(i, j) == false)
                {
                    value = false;
                    break;
                }
            }
        }

        return value;
    }
    
    /**
     * Returns the chapter before the first incomplete one among 1..7: 0 if chapter 1 is
     * incomplete, 3 if chapters 1 to 3 are done but not 4. It also returns 0 when all seven are
     * complete, and chapter 8 is never checked.
     */
    public final int firstIncompleteStage()
    {
        for (int i = 1; i < 8; i++)
        {
        	if (isStageComplete(i) == false)
            {
                return i - 1;
            }
        }

        return 0;
    }
    
    public final boolean hasStar(int chapter, int star)
    {
    	GameScreen.assertCondition(chapter >= 0 && chapter < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 1469, game);

        boolean value = false;

        // star is a bit value (1, 2 or 4), not an index; any other value, such as 3, returns
        // false.
        switch (star)
        {
        case 1:
            if ((stars[chapter] & 0x00000001) != 0)
            {
                value = true;
            }
            break;
        case 2:
            if ((stars[chapter] & 0x00000002) != 0)
            {
                value = true;
            }
            break;
        case 4:
            if ((stars[chapter] & 0x00000004) != 0)
            {
                value = true;
            }
            break;
        }

        return value;
    }
    
    public final boolean isStageComplete(int chapter)
    {
    	GameScreen.assertCondition(chapter >= 0 && chapter < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 1488, game);

        if ((stars[chapter] & 0x80000000) == 0x80000000)
        {
            return true;
        }

        return false;
    }
}
