package unnamed;

final class BitmapFont
{
	private int fontIndex;
	private int colorVariant;
	private char[] glyphData;
	private int glyphDataLength;
	private int colorR;
	private int colorG;
	private int colorB;
	private int charSpacing;
	GameScreen game;

	public BitmapFont(GameScreen g)
	{
		this.game = g;
		
		}

	final void reset()
	{
		fontIndex = -1;
		colorVariant = -1;
		colorR = 0;
		colorG = 0;
		colorB = 0;
		charSpacing = 0;
	}

	final void load(int fontId, int format)
	{
		if(fontIndex >= 0)
			game.releaseFontImage(fontIndex);
		
		fontIndex = 918;
		game.loadFontImage(fontIndex);
			
		selectColorVariant();
		
		int glyphResource = 691;
		int stream = game.openResource(glyphResource);
		
		char glyphs[] = new char[(short) (game.data[glyphResource+1] >> 16)];
		glyphData = glyphs;

		for(int i = 0; i < glyphs.length; i ++)
		{
			glyphs[i] = game.readByteAsChar(stream);
			
		}
		

		int magic = (glyphs[1] & 0xff) << 8 | glyphs[0] & 0xff;
		if(magic != 117)
			GameScreen.assertFail(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 119, game);
		
		charSpacing = (short) (game.data[fontIndex] >> 16);
		glyphDataLength = glyphs.length;
		game.seek(glyphResource);
	}

	final void unload()
	{
		if(glyphData != null)
			glyphData = null;
		if(fontIndex >= 0)
			game.releaseFontImage(fontIndex);
		fontIndex = -1;
	}

	final void setColor(int color)
	{
		colorR = color >> 16 & 0xff;
		colorG = color >> 8 & 0xff;
		colorB = color & 0xff;
		if(fontIndex >= 0)
			selectColorVariant();
	}

	// picks the palette entry closest to the current colour
	private void selectColorVariant()
	{
		int best = -1;
		

		int bestDistance = Integer.MAX_VALUE;
		short variantList = (short) (game.data[fontIndex+1] & 0xffff);
		short entryCount = (short) (this.game.data[variantList]>> 16);
		
		for(int i = 0; i < entryCount; i++)
		{
			int variant = game.readPacked(variantList, i);
			short red = (short) (game.data[variant] >> 16);
			short green = (short) (game.data[variant] & 0xffff);
			short blue = (short) (game.data[variant+1] >> 16);
			if(red > 0xff)
			{
				if(best == -1)
					best = variant;
				continue;
			}
			int distance = (red - colorR) * (red - colorR) + (green - colorG) * (green - colorG) + (blue - colorB) * (blue - colorB);
			if(distance < bestDistance)
			{
				bestDistance = distance;
				best = variant;
			}
		}

		colorVariant = best;
	}

	final int getLineHeight()
	{
		GameScreen.assertCondition(fontIndex >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 262, game);
		return (short) (game.data[fontIndex] & 0xffff)+ 2;
	}

	final int measureWrappedHeight(String s, int start, int length, int maxWidth, int lineGap)
	{
		int pos = start;
		int end = start + length;
		int height = 0;
		int lineEnd = -1;
		int breakPos = -1;
		do
		{
			// a single line break is consumed per line
			if(pos < end && (s.charAt(pos) == '\001' || s.charAt(pos) == '\n'))
				pos++;

			while(pos < end && s.charAt(pos) == ' ')
				pos++;
			if(pos >= end)
				break;
			breakPos = findLineBreak(s, pos, end);
			if(breakPos + 1 < end && (s.charAt(breakPos + 1) == '!' || s.charAt(breakPos + 1) == '.' || s.charAt(breakPos + 1) == '?'))
				breakPos = findLineBreak(s, breakPos + 1, end);
			for(lineEnd = breakPos; lineEnd < end - 1 && (s.charAt(lineEnd) != '\001' && s.charAt(lineEnd) != '\n'); lineEnd = breakPos)
			{
				breakPos = findLineBreak(s, lineEnd + 1, end);
				if(breakPos + 1 < end && (s.charAt(breakPos + 1) == '!' || s.charAt(breakPos + 1) == '.' || s.charAt(breakPos + 1) == '?'))
					breakPos = findLineBreak(s, breakPos + 1, end);
				if(measureWidth(s, pos, breakPos - pos) > maxWidth)
					break;
				lineEnd = breakPos;
			}

			while(measureWidth(s, pos, lineEnd - pos) > maxWidth)
				GameScreen.assertCondition(--lineEnd > pos, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 418, game);

			int trimEnd = lineEnd;
			for(; trimEnd >= pos && s.charAt(trimEnd - 1) == ' '; trimEnd--);
			height += getLineHeight() + lineGap;
			pos = lineEnd;
		} while(true);
		return height;
	}

	final int countWrappedLines(String s, int start, int length, int maxWidth, int y, int anchor, int lineGap)
	{
		int pos = 0;
		int end = 0 + length;
		int lineCount = 0;
		int lineEnd = -1;
		int breakPos = -1;
		if((anchor & 0xc) != 0)
			measureWrappedHeight(s, 0, length, maxWidth, lineGap);
		do
		{
			if(pos < end && (s.charAt(pos) == '\001' || s.charAt(pos) == '\n'))
				pos++;

			while(pos < end && s.charAt(pos) == ' ')
				pos++;
			if(pos >= end)
				break;
			breakPos = findLineBreak(s, pos, end);
			if(breakPos + 1 < end && (s.charAt(breakPos + 1) == '!' || s.charAt(breakPos + 1) == '.' || s.charAt(breakPos + 1) == '?'))
				breakPos = findLineBreak(s, breakPos + 1, end);
			for(lineEnd = breakPos; lineEnd < end - 1 && (s.charAt(lineEnd) != '\001' && s.charAt(lineEnd) != '\n'); lineEnd = breakPos)
			{
				breakPos = findLineBreak(s, lineEnd + 1, end);
				if(breakPos + 1 < end && (s.charAt(breakPos + 1) == '!' || s.charAt(breakPos + 1) == '.' || s.charAt(breakPos + 1) == '?'))
					breakPos = findLineBreak(s, breakPos + 1, end);
				if(measureWidth(s, pos, breakPos - pos) > maxWidth)
					break;
				lineEnd = breakPos;
			}

			while(measureWidth(s, pos, lineEnd - pos) > maxWidth)
				GameScreen.assertCondition(--lineEnd > pos, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 536, game);

			int trimEnd = lineEnd;
			for(; trimEnd >= pos && s.charAt(trimEnd - 1) == ' '; trimEnd--);
			getLineHeight();
			
			lineCount++;
			pos = lineEnd;
		} while(true);
		
		return lineCount;
	}

	final int findLineBreak(String s, int from, int to)
	{
		int first;
		
		int spacePos = GameScreen.findChar(s, from, to, ' ');
		
		int markPos = GameScreen.findChar(s, from, to, '\u0001');
		
		int newlinePos = GameScreen.findChar(s, from, to, '\n');

		if(spacePos < (markPos < newlinePos ? markPos : newlinePos))
			first = spacePos;
		else
		if(markPos < newlinePos)
			first = markPos;
		else
			first = newlinePos;
		return first;
	}

	final int drawWrappedText(String s, int start, int length, int maxWidth, int x, int y, int anchor, int lineGap, 
			int firstLine, int lastLine)
	{
		int pos = 0;
		int end = 0 + length;
		int lineIndex = 0;
		int lineEnd = -1;
		int breakPos = -1;
		if((anchor & 0xc) != 0)
		{
			int height = measureWrappedHeight(s, 0, length, maxWidth, 0);
			if((anchor & 4) != 0)
				y -= height >> 1;
			else
			if((anchor & 8) != 0)
				y -= height;
			anchor &= 3;
		}
		do
		{
			if(pos < end && (s.charAt(pos) == '\001' || s.charAt(pos) == '\n'))
				pos++;

			while(pos < end && s.charAt(pos) == ' ')
				pos++;
			if(pos >= end)
				break;
			breakPos = findLineBreak(s, pos, end);
			if(breakPos + 1 < end && (s.charAt(breakPos + 1) == '!' || s.charAt(breakPos + 1) == '.' || s.charAt(breakPos + 1) == '?'))
				breakPos = findLineBreak(s, breakPos + 1, end);
			for(lineEnd = breakPos; lineEnd < end - 1 && (s.charAt(lineEnd) != '\001' && s.charAt(lineEnd) != '\n'); lineEnd = breakPos)
			{
				breakPos = findLineBreak(s, lineEnd + 1, end);
				if(breakPos + 1 < end && (s.charAt(breakPos + 1) == '!' || s.charAt(breakPos + 1) == '.' || s.charAt(breakPos + 1) == '?'))
					breakPos = findLineBreak(s, breakPos + 1, end);
				if(measureWidth(s, pos, breakPos - pos) > maxWidth)
					break;
				lineEnd = breakPos;
			}

			while(measureWidth(s, pos, lineEnd - pos) > maxWidth)
				GameScreen.assertCondition(--lineEnd > pos, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 763, game);

			int trimEnd = lineEnd;
			for(; trimEnd >= pos && s.charAt(trimEnd - 1) == ' '; trimEnd--);
			if(firstLine != -1 && lastLine != -1)
			{
				if(lineIndex >= firstLine && lineIndex <= lastLine)
				{
					drawText(s, pos, trimEnd - pos, x, y, anchor);
					y += getLineHeight();
				}
			} else
			{
				drawText(s, pos, trimEnd - pos, x, y, anchor);
				y += getLineHeight();
			}
			lineIndex++;
			if(lineIndex > lastLine && lastLine != -1)
				break;
			pos = lineEnd;
		} while(true);
		return y;
	}

	final int measureWidth(String s, int start, int length)
	{
		GameScreen.assertCondition(fontIndex >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 876, game);
		int width = 0;
		int end = start + length;
		for(int pos = start; pos < end; pos++)
		{
			int glyphOffset = 6 + (s.charAt(pos) - 31 << 3);
			int widthIndex = glyphOffset + 4;
			if(widthIndex >= 0 && widthIndex < glyphDataLength)
				width += glyphData[widthIndex] + charSpacing;
		}

		return width;
	}

	final void drawText(String s, int start, int length, int x, int y, int anchor)
	{
		int width = measureWidth(s, start, length);
		int height = getLineHeight();
		if((anchor & 1) != 0)
			x -= width >> 1;
		else
		if((anchor & 2) != 0)
			x -= width;
		if((anchor & 4) != 0)
			y -= height >> 1;
		else
		if((anchor & 8) != 0)
			y -= height;
		GameScreen.assertCondition(fontIndex >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 975, game);
		GameScreen.assertCondition(colorVariant >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 976 , game);
		
		short imageId = (short) (game.data[colorVariant + 1] & 0xffff);
		
		imageId = (short) (game.data[imageId + 2] >> 16);
		
		imageId = (short) (game.data[imageId] >> 16);
		
		int end = start + length;
		for(int pos = start; pos < end; pos++)
		{
			int glyphOffset = 6 + (s.charAt(pos) - 31 << 3);
			int originX = (glyphData[glyphOffset + 1] & 0xff) << 8 | glyphData[glyphOffset] & 0xff;
			int originY = (glyphData[glyphOffset + 2 + 1] & 0xff) << 8 | glyphData[glyphOffset + 2] & 0xff;
			int glyphW = glyphData[glyphOffset + 4];
			int glyphH = glyphData[glyphOffset + 5];
			int baseline = (glyphData[glyphOffset + 6 + 1] & 0xff) << 8 | glyphData[glyphOffset + 6] & 0xff;
			game.drawClipped(imageId, x - originX ,y- originY + baseline , x , y  + baseline, glyphW, glyphH, false);
			
			
			
			x += glyphW + charSpacing;
		}
	}

	

}
