package unnamed;

/**
 * Holds two popup queues. Each is a list linked through parent from head to tail.
 */
final class PopupQueue
{
	public GameScreen game;
	NodeList[] slots;
	int currentIndex;
	boolean dirty;
	boolean busy;

	public PopupQueue(GameScreen g)
	{
		game = g;
		currentIndex = 0;
		dirty = false;
		busy = false;
	}


	public final boolean hasAvailable()
	{
		if(peekHead() != null)
			return true;
		return false;
	}
	
	public final void setCurrentIndex(int i)
	{
		currentIndex = i;
		dirty = false;
	}

	public final void enqueue(WidgetContainer node, int queueIndex)
	{
		// -1 means the current queue; otherwise only 0 and 1 are valid.
		GameScreen.assertCondition(queueIndex >= -1 && queueIndex < 2, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\popups.hpp", 704, game);
		if(queueIndex == -1)
			queueIndex = currentIndex;
		
		NodeList slot;
		
		slot = slots[queueIndex];
		if(slot.tail != null)
		{
			// The old tail links to the new node, and a null parent marks the end of the list.
			slot.tail.parent = node;
			node.parent = null;
			slot.tail = node;
		} else
		{
			slot.head = node;
			slot.tail = node;
			slot.head.parent = null;
		}
		node.setState(1);
	}

	WidgetContainer peekHead()
	{
		NodeList slot;
		int i = 0;
		

		if(game.input != null)
		{
			i |= game.input.subState != 4 ? 0 : 1 ;
			i |= game.input.currentMenu != game.input.statsMenu ? 0 : 1 ;
		}
		// Returns null unless dirty is set. It also returns null while busy, in input subState 4,
		// or on statsMenu.
		if((i | (dirty ? 0 : 1)) != 0 || busy)
			return null;
			
		slot = slots[currentIndex];
		return slot.head;
	}
	
}
