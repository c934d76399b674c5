package unnamed;

/**
 * Holds two popup queues. Each is a list linked through next from head to tail.
 */
final class PopupQueue
{
	public GameScreen game;
	NodeList[] queues;
	int currentQueue;
	boolean enabled;
	boolean busy;

	public PopupQueue(GameScreen g)
	{
		game = g;
		currentQueue = 0;
		enabled = false;
		busy = false;
	}


	public final boolean hasAvailable()
	{
		if(peekHead() != null)
			return true;
		return false;
	}
	
	public final void selectQueue(int queueIndex)
	{
		currentQueue = queueIndex;
		enabled = false;
	}

	public final void enqueue(WidgetContainer node, int queueIndex)
	{
		// -1 means the current queue; otherwise only 0 and 1 are valid.
		GameScreen.assertCondition(queueIndex >= -1 && queueIndex < 2, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\popups.hpp", 704, game);
		if(queueIndex == -1)
			queueIndex = currentQueue;
		
		NodeList queue;
		
		queue = queues[queueIndex];
		if(queue.tail != null)
		{
			// The old tail links to the new node, and a null next marks the end of the list.
			queue.tail.next = node;
			node.next = null;
			queue.tail = node;
		} else
		{
			queue.head = node;
			queue.tail = node;
			queue.head.next = null;
		}
		node.setState(1);
	}

	WidgetContainer peekHead()
	{
		NodeList queue;
		int blocked = 0;
		

		if(game.menus != null)
		{
			blocked |= game.menus.subState != 4 ? 0 : 1 ;
			blocked |= game.menus.currentMenu != game.menus.transferMenu ? 0 : 1 ;
		}
		// Returns null unless enabled is set. It also returns null while busy, in input subState 4,
		// or on transferMenu.
		if((blocked | (enabled ? 0 : 1)) != 0 || busy)
			return null;
			
		queue = queues[currentQueue];
		return queue.head;
	}
	
}
