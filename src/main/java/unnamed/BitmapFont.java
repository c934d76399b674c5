package unnamed;

final class BitmapFont
{
	private int fontIndex;
	private int glyphIndex;
	private char[] glyphData;
	private int glyphCount;
	private int colorR;
	private int colorG;
	private int colorB;
	private int lineSpacing;
	GameScreen game;

	public BitmapFont(GameScreen g)
	{
		this.game = g;
		
		}

	final void reset()
	{
		fontIndex = -1;
		glyphIndex = -1;
		colorR = 0;
		colorG = 0;
		colorB = 0;
		lineSpacing = 0;
	}

	final void load(int paletteId, int format)
	{
		if(fontIndex >= 0)
			game.releaseAll(fontIndex);
		
		fontIndex = 918;
		game.drawAll(fontIndex);
			
		selectGlyph();
		
		int j1 = 691;
		int j = game.readShortAt(j1);
		
		char pal[] = new char[(short) (game.data[j1+1] >> 16)];
		glyphData = pal;

		for(int i = 0; i < pal.length; i ++)
		{
			pal[i] = game.readByteAsChar(j);
			
		}
		

		int k1 = (pal[1] & 0xff) << 8 | pal[0] & 0xff;
		if(k1 != 117)
			GameScreen.assertFail(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 119, game);
		
		lineSpacing = (short) (game.data[fontIndex] >> 16);
		glyphCount = pal.length;
		game.seek(j1);
	}

	final void unload()
	{
		if(glyphData != null)
			glyphData = null;
		if(fontIndex >= 0)
			game.releaseAll(fontIndex);
		fontIndex = -1;
	}

	final void setColor(int color)
	{
		colorR = color >> 16 & 0xff;
		colorG = color >> 8 & 0xff;
		colorB = color & 0xff;
		if(fontIndex >= 0)
			selectGlyph();
	}

	// picks the palette entry closest to the current colour
	private void selectGlyph()
	{
		int j = -1;
		

		int k = Integer.MAX_VALUE;
		short SHRT_MAX1 = (short) (game.data[fontIndex+1] & 0xffff);
		short entryCount = (short) (this.game.data[SHRT_MAX1]>> 16);
		
		for(int j1 = 0; j1 < entryCount; j1++)
		{
			int i1 = game.readPacked(SHRT_MAX1, j1);
			short j2 = (short) (game.data[i1] >> 16);
			short k2 = (short) (game.data[i1] & 0xffff);
			short l2 = (short) (game.data[i1+1] >> 16);
			if(j2 > 0xff)
			{
				if(j == -1)
					j = i1;
				continue;
			}
			int l = (j2 - colorR) * (j2 - colorR) + (k2 - colorG) * (k2 - colorG) + (l2 - colorB) * (l2 - colorB);
			if(l < k)
			{
				k = l;
				j = i1;
			}
		}

		glyphIndex = j;
	}

	final int getGlyphWidth()
	{
		GameScreen.assertCondition(fontIndex >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 262, game);
		return (short) (game.data[fontIndex] & 0xffff)+ 2;
	}

	final int measureWrappedHeight(String s, int i, int j, int k, int l)
	{
		int i1 = i;
		int j1 = i + j;
		int k1 = 0;
		int l1 = -1;
		int i2 = -1;
		do
		{
			// a single line break is consumed per line
			if(i1 < j1 && (s.charAt(i1) == '\001' || s.charAt(i1) == '\n'))
				i1++;

			while(i1 < j1 && s.charAt(i1) == ' ')
				i1++;
			if(i1 >= j1)
				break;
			i2 = findLineBreak(s, i1, j1);
			if(i2 + 1 < j1 && (s.charAt(i2 + 1) == '!' || s.charAt(i2 + 1) == '.' || s.charAt(i2 + 1) == '?'))
				i2 = findLineBreak(s, i2 + 1, j1);
			for(l1 = i2; l1 < j1 - 1 && (s.charAt(l1) != '\001' && s.charAt(l1) != '\n'); l1 = i2)
			{
				i2 = findLineBreak(s, l1 + 1, j1);
				if(i2 + 1 < j1 && (s.charAt(i2 + 1) == '!' || s.charAt(i2 + 1) == '.' || s.charAt(i2 + 1) == '?'))
					i2 = findLineBreak(s, i2 + 1, j1);
				if(measureWidth(s, i1, i2 - i1) > k)
					break;
				l1 = i2;
			}

			while(measureWidth(s, i1, l1 - i1) > k)
				GameScreen.assertCondition(--l1 > i1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 418, game);

			int k2 = l1;
			for(; k2 >= i1 && s.charAt(k2 - 1) == ' '; k2--);
			k1 += getGlyphWidth() + l;
			i1 = l1;
		} while(true);
		return k1;
	}

	final int countWrappedLines(String s, int i, int j, int k, int l, int i1, int j1)
	{
		int k1 = 0;
		int l1 = 0 + j;
		int i2 = 0;
		int j2 = -1;
		int k2 = -1;
		if((i1 & 0xc) != 0)
			measureWrappedHeight(s, 0, j, k, j1);
		do
		{
			if(k1 < l1 && (s.charAt(k1) == '\001' || s.charAt(k1) == '\n'))
				k1++;

			while(k1 < l1 && s.charAt(k1) == ' ')
				k1++;
			if(k1 >= l1)
				break;
			k2 = findLineBreak(s, k1, l1);
			if(k2 + 1 < l1 && (s.charAt(k2 + 1) == '!' || s.charAt(k2 + 1) == '.' || s.charAt(k2 + 1) == '?'))
				k2 = findLineBreak(s, k2 + 1, l1);
			for(j2 = k2; j2 < l1 - 1 && (s.charAt(j2) != '\001' && s.charAt(j2) != '\n'); j2 = k2)
			{
				k2 = findLineBreak(s, j2 + 1, l1);
				if(k2 + 1 < l1 && (s.charAt(k2 + 1) == '!' || s.charAt(k2 + 1) == '.' || s.charAt(k2 + 1) == '?'))
					k2 = findLineBreak(s, k2 + 1, l1);
				if(measureWidth(s, k1, k2 - k1) > k)
					break;
				j2 = k2;
			}

			while(measureWidth(s, k1, j2 - k1) > k)
				GameScreen.assertCondition(--j2 > k1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 536, game);

			int l2 = j2;
			for(; l2 >= k1 && s.charAt(l2 - 1) == ' '; l2--);
			getGlyphWidth();
			
			i2++;
			k1 = j2;
		} while(true);
		
		return i2;
	}

	final int findLineBreak(String s, int i, int j)
	{
		int i2;
		
		int l = GameScreen.findChar(s, i, j, ' ');
		
		int k = GameScreen.findChar(s, i, j, '\u0001');
		
		int i1 = GameScreen.findChar(s, i, j, '\n');

		if(l < (k < i1 ? k : i1))
			i2 = l;
		else
		if(k < i1)
			i2 = k;
		else
			i2 = i1;
		return i2;
	}

	final int drawWrappedText(String s, int i, int j, int k, int l, int i1, int j1, int k1, 
			int l1, int i2)
	{
		int j2 = 0;
		int k2 = 0 + j;
		int l2 = 0;
		int i3 = -1;
		int j3 = -1;
		if((j1 & 0xc) != 0)
		{
			int k3 = measureWrappedHeight(s, 0, j, k, 0);
			if((j1 & 4) != 0)
				i1 -= k3 >> 1;
			else
			if((j1 & 8) != 0)
				i1 -= k3;
			j1 &= 3;
		}
		do
		{
			if(j2 < k2 && (s.charAt(j2) == '\001' || s.charAt(j2) == '\n'))
				j2++;

			while(j2 < k2 && s.charAt(j2) == ' ')
				j2++;
			if(j2 >= k2)
				break;
			j3 = findLineBreak(s, j2, k2);
			if(j3 + 1 < k2 && (s.charAt(j3 + 1) == '!' || s.charAt(j3 + 1) == '.' || s.charAt(j3 + 1) == '?'))
				j3 = findLineBreak(s, j3 + 1, k2);
			for(i3 = j3; i3 < k2 - 1 && (s.charAt(i3) != '\001' && s.charAt(i3) != '\n'); i3 = j3)
			{
				j3 = findLineBreak(s, i3 + 1, k2);
				if(j3 + 1 < k2 && (s.charAt(j3 + 1) == '!' || s.charAt(j3 + 1) == '.' || s.charAt(j3 + 1) == '?'))
					j3 = findLineBreak(s, j3 + 1, k2);
				if(measureWidth(s, j2, j3 - j2) > k)
					break;
				i3 = j3;
			}

			while(measureWidth(s, j2, i3 - j2) > k)
				GameScreen.assertCondition(--i3 > j2, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 763, game);

			int i4 = i3;
			for(; i4 >= j2 && s.charAt(i4 - 1) == ' '; i4--);
			if(l1 != -1 && i2 != -1)
			{
				if(l2 >= l1 && l2 <= i2)
				{
					drawText(s, j2, i4 - j2, l, i1, j1);
					i1 += getGlyphWidth();
				}
			} else
			{
				drawText(s, j2, i4 - j2, l, i1, j1);
				i1 += getGlyphWidth();
			}
			l2++;
			if(l2 > i2 && i2 != -1)
				break;
			j2 = i3;
		} while(true);
		return i1;
	}

	final int measureWidth(String s, int i, int j)
	{
		GameScreen.assertCondition(fontIndex >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 876, game);
		int j1 = 0;
		int i2 = i + j;
		for(int k = i; k < i2; k++)
		{
			int i1 = 6 + (s.charAt(k) - 31 << 3);
			int j2 = i1 + 4;
			if(j2 >= 0 && j2 < glyphCount)
				j1 += glyphData[j2] + lineSpacing;
		}

		return j1;
	}

	final void drawText(String s, int i, int j, int k, int l, int i1)
	{
		int j1 = measureWidth(s, i, j);
		int k1 = getGlyphWidth();
		if((i1 & 1) != 0)
			k -= j1 >> 1;
		else
		if((i1 & 2) != 0)
			k -= j1;
		if((i1 & 4) != 0)
			l -= k1 >> 1;
		else
		if((i1 & 8) != 0)
			l -= k1;
		GameScreen.assertCondition(fontIndex >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 975, game);
		GameScreen.assertCondition(glyphIndex >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 976 , game);
		
		short SHRT_MAX1 = (short) (game.data[glyphIndex + 1] & 0xffff);
		
		SHRT_MAX1 = (short) (game.data[SHRT_MAX1 + 2] >> 16);
		
		SHRT_MAX1 = (short) (game.data[SHRT_MAX1] >> 16);
		
		int l3 = i + j;
		for(int j3 = i; j3 < l3; j3++)
		{
			int glyphOffset = 6 + (s.charAt(j3) - 31 << 3);
			int originX = (glyphData[glyphOffset + 1] & 0xff) << 8 | glyphData[glyphOffset] & 0xff;
			int originY = (glyphData[glyphOffset + 2 + 1] & 0xff) << 8 | glyphData[glyphOffset + 2] & 0xff;
			int glyphW = glyphData[glyphOffset + 4];
			int glyphH = glyphData[glyphOffset + 5];
			int baseline = (glyphData[glyphOffset + 6 + 1] & 0xff) << 8 | glyphData[glyphOffset + 6] & 0xff;
			game.drawClipped(SHRT_MAX1, k - originX ,l- originY + baseline , k , l  + baseline, glyphW, glyphH, false);
			
			
			
			k += glyphW + lineSpacing;
		}
	}

	

}
