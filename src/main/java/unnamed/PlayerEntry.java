/*
 * Pairs an integer id with a media Player set at construction.
 */
package unnamed;

import javax.microedition.media.Player;

final class PlayerEntry
{
	int id;
	Player player;
	
	PlayerEntry(int entryId, Player mediaPlayer)
	{
		player = null;
		id = 0;
		
		player = mediaPlayer;
		id = entryId;
	}
}
