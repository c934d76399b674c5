/*
 * Holds one displayable item, either text for one of the game's two fonts or a sprite id, chosen
 * by type. While type keeps its initial -1, draw renders nothing and measure returns 0.
 */
package unnamed;

final class TextOrImage
{
	public short type;
	public String text;
	public int imageId;
	public GameScreen game;
	
	public TextOrImage(GameScreen g)
	{ 
		game = g;
		type = -1;
		text = null;
		imageId = -1;
	}

	/**
	 * Type 1 uses the text font, 2 the body font and 3 a sprite. Other types draw nothing.
	 */
	public final void draw(int x, int y, int anchor)
	{
		switch(type)
		{
		case 2:
			game.bodyFont.drawText(text, 0, text.length(), x, y, anchor);
			break;

		case 3:
			// Sprites use only the centering bits 1 and 4, while the text types pass anchor on to
			// drawText.
			if((anchor & 1) != 0)
				x -= game.getSpriteWidth(imageId) >> 1;
			if((anchor & 4) != 0)
				y -= game.getSpriteHeight(imageId) >> 1;
			game.drawSprite(imageId, x, y);
			break;

		case 1:
			game.textFont.drawText(text, 0, text.length(), x, y, anchor);
			break;
		}
	}

	public final int measure()
	{
		switch(type)
		{
		case 2:
			return game.bodyFont.measureWidth(text, 0, text.length());

		case 3:
			return game.getSpriteHeight(imageId);

		case 1:
			return game.textFont.measureWidth(text, 0, text.length());
		}
		return 0;
	}


}
