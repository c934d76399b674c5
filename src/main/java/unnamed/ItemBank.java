package unnamed;

final class ItemBank
{
	public BezChannel[] channels = null;
	public int objectId;
	
	ItemBank()
	{
		 // All seven channels are filled here, so none is ever null.
		 channels = new BezChannel[7];
		 for(int i = 0; i < 7; i++)
			 channels[i] = new BezChannel();
	}
}
