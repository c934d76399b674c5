package unnamed;

final class ItemBank
{
	public BezChannel[] slots = null;
	public int count;
	
	ItemBank()
	{
		 // All seven slots are filled here, so none is ever null.
		 slots = new BezChannel[7];
		 for(int i = 0; i < 7; i++)
			 slots[i] = new BezChannel();
	}
}
