/*
 * Draws the race heads-up display using GameScreen's sprite, clip, arc and font calls. It shows a
 * scrolling minimap centred on car 0, start lights, rank text, combo and floating bonus messages,
 * the race timer, a vertical progress gauge, a gear marker bar and a rev gauge with a coloured
 * needle. Every input is read from shared GameScreen fields such as cars, elapsed, gear and race.
 * Text is built in game.statusText and drawn at once. The only state kept here is a five-slot ring
 * of bonus values and start times, which drawBonuses fills and expires and reset clears.
 */
package unnamed;

final class Hud
{
	GameScreen game;
	/**
	 * Size of the bonus message ring; nextBonus wraps modulo this, so a sixth bonus overwrites the
	 * slot written five bonuses earlier.
	 */
	static final int MAX_BONUS_MESSAGES = 5;
	
    public Hud(GameScreen g)
    {
    	game = g;    	
        bonusValues = new long[MAX_BONUS_MESSAGES];
        bonusTimes = new int[MAX_BONUS_MESSAGES];
        // The arrays are allocated first because reset writes into them.
        reset();
    }
    
    public final void reset()
    {
        nextBonus = 0;

        for (int i = 0; i < MAX_BONUS_MESSAGES; i++)
        {
            bonusValues[i] = 0;
            bonusTimes[i] = 0;
        }
    }

    /**
     * World positions become map pixels by a right shift that shrinks as the map sprite grows: a
     * 512-wide map uses >>10, so a car at posX 102400 sits 100 pixels from the map centre. Any
     * width other than 512, 256 or 128 uses >>13.
     */
    final void drawMinimap(int mapSprite)
    {
        int scale;
        int mapSize = game.getSpriteWidth(mapSprite);
        
        if (mapSize == 512)
        {
        	scale = 10;
        }
        else if (mapSize == 256)
        {
        	scale = 11;
        }
        else if (mapSize == 128)
        {
        	scale = 12;
        }
        else
        {
        	scale = 13;
        }

        // The player offset is negated so the map slides opposite to car 0, keeping car 0 at the
        // centre of the window.
        int playerX = -(game.cars[0].posX >> scale);
        int playerY = -(game.cars[0].posY >> scale);

        // The window is 40 by 50 pixels, 15 pixels in from the right edge and 30 up from the
        // bottom; on a 240x320 screen it starts at (185, 240).
        int minimapX = GameScreen.screenWidth - 15 - 40;
        int minimapY = GameScreen.screenHeight - 30 - 50;
        
        // Start at the window centre, step back half the map so the map centre lands there, then
        // add the player offset; for 240x320 with a 256 map and car 0 at the origin, x is 77 and y
        // is 137.
        int x = minimapX + (40 >> 1);
        int y = minimapY + (50 >> 1);
        
        x -= (mapSize >> 1);
        y -= (mapSize >> 1);

        x += playerX;
        y += playerY;

        // The clip limits the map sprite to the window; the dots below are clamped into the same
        // rectangle.
        game.setClip(minimapX, minimapY, 40, 50);
        game.drawSprite(mapSprite, x, y);

        for (int i = 0; i < 11; i++)
        {
        	// Finished, crashed and disabled cars get no dot; the loop reads cars 0 to 10, so the
        	// array needs at least 11 entries.
        	if (game.cars[i].finishPosition == 0 && game.cars[i].crashed == false && game.cars[i].disabled == false)
            {
                // Adding half the map size to the map origin gives the on-screen map centre, and
                // the car's shifted position is measured from there.
                int _x = x + (mapSize >> 1) + (game.cars[i].posX >> scale);
                int _y = y + (mapSize >> 1) + (game.cars[i].posY >> scale);

                // Coordinates outside the window are pinned to its edge, so a far-off car still
                // shows on the border.
                if (_x < minimapX)
                {
                    _x = minimapX;
                }

                if (_x > minimapX + 40 - 1)
                {
                    _x = minimapX + 40 - 1;
                }

                if (_y < minimapY)
                {
                    _y = minimapY;
                }

                if (_y > minimapY + 50 - 1)
                {
                    _y = minimapY + 50 - 1;
                }

                // steeringActive selects sprite 158, otherwise 154.
                if (game.cars[i].steeringActive == true)
                {
                    drawSprite(_x, _y, 158);
                }
                else
                {
                    drawSprite(_x, _y, 154);
                }
            }
        }

        // The bonus target marker is shown only while bonusesTaken is below bonusGoal.
        if (game.bonusesTaken < game.bonusGoal)
        {
            // The marker uses the same projection and clamping as the car dots.
            int _x = x + (mapSize >> 1) + (game.bonusMarkerX >> scale);
            int _y = y + (mapSize >> 1) + (game.bonusMarkerY >> scale);

            if (_x < minimapX)
            {
                _x = minimapX;
            }

            if (_x > minimapX + 40 - 1)
            {
                _x = minimapX + 40 - 1;
            }

            if (_y < minimapY)
            {
                _y = minimapY;
            }

            if (_y > minimapY + 50 - 1)
            {
                _y = minimapY + 50 - 1;
            }

            drawSprite(_x, _y, 150);
        }
    }
    
    /**
     * Subtracts half the sprite's width and height so the sprite is centred on (x, y).
     */
    private void drawSprite(int x, int y, int sprite)
    {
    	x -= game.getSpriteWidth(sprite) >> 1;
    	y -= game.getSpriteHeight(sprite) >> 1;    	
    	game.drawSprite(sprite, x, y);    	
    }

    /**
     * Lights go left to right from (4, 33), each starting 2 pixels after the previous sprite's
     * width.
     */
    final void drawStartLights(int light0, int light1, int light2)
    {
    	int x = 4, y = 33;
    	
    	game.drawSprite(light0, x, y);
    	x += game.getSpriteWidth(light0) + 2;
    	
    	game.drawSprite(light1, x, y);
    	x += game.getSpriteWidth(light1) + 2;    	    	
    	game.drawSprite(light2, x, y);    	
    }
    
    /**
     * Draws the rank at x = 46, then "/" and the field size just after the measured rank width: a
     * duel shows /2, otherwise racers + 1, so rank 3 with 5 racers reads 3/6.
     */
    final void drawLapText(int fontFace, int y)
    {
        game.statusText = "";
        game.statusText = game.statusText + game.rank;

        int textWidth = game.bodyFont.measureWidth(game.statusText, 0, game.statusText.length());
        game.bodyFont.drawText(game.statusText, 0, game.statusText.length(), 3 + 34 + 9, y, 0);

        game.statusText = "";
        game.statusText = game.statusText + "/";

        if (game.race.isDuel)
        {
            game.statusText = game.statusText + 2;
        }
        else
        {
            game.statusText = game.statusText + (game.race.racers + 1);
        }

        game.bodyFont.drawText(game.statusText, 0, game.statusText.length(), textWidth + 3 + 34 + 9, y, 0);
    }

    /**
     * Each call either stores a finished bonus in the ring, or shows the running or ending combo,
     * then draws every live ring message.
     */
    final void drawBonuses()
    {
        final int UPDATE_TIME = 1500;

        // The anchor is the horizontal centre and three quarters down the screen minus 14; at
        // height 320 that is y = 226.
        int cx = GameScreen.screenWidth >> 1;        
        int cy = GameScreen.screenHeight >> 2;
        cy = GameScreen.screenHeight - cy;
        cy -= 14;

        // floating messages drift from (cx, cy) toward the bottom centre of the screen
        int dx = GameScreen.screenWidth >> 1;         
        int dy = GameScreen.screenHeight;
        // cx is also half the width, so dx always works out to 0 and messages only move downward;
        // at height 320, dy is 94.
        dx -= cx;
        dy -= cy;

        // A pending bonus stores comboAccum and the current time in the next slot and clears the
        // flag; the branches exclude each other, so no combo text is drawn on that frame.
        if (game.cars[0].bonusPending != 0)
        {
            bonusValues[nextBonus] = game.cars[0].comboAccum;
            bonusTimes[nextBonus] = game.elapsed;

            nextBonus++;
            nextBonus %= MAX_BONUS_MESSAGES;

            game.cars[0].bonusPending = 0;
        }
        else if (game.cars[0].comboStart != 0)
        {
            game.statusText = "";
            game.statusText = game.statusText + "x";
            game.statusText = game.statusText + game.cars[0].comboMultiplier;
            game.bodyFont.drawText(game.statusText, 0, game.statusText.length(), cx, cy - game.bodyFont.getLineHeight(), 1);

            game.statusText = "";
            // Multiplying by 6553 and shifting by 16 scales by just under one tenth; 1000 becomes
            // 99.
            game.statusText = game.statusText + ((game.cars[0].comboAccum * 6553) >> 16);
            game.bodyFont.drawText(game.statusText, 0, game.statusText.length(), cx, cy, 1);
        }
        else if (game.cars[0].comboEnd != 0)
        {
            game.statusText = "";
            game.statusText =  game.statusText + "x";
            game.statusText = game.statusText +  game.cars[0].comboMultiplier;
            game.bodyFont.drawText(game.statusText, 0, game.statusText.length(), cx, cy - game.bodyFont.getLineHeight(), 1);

            game.statusText = "";
            game.statusText = game.statusText + "+";
            game.statusText  = game.statusText +  ((game.cars[0].comboAccum * 6553) >> 16);
            game.bodyFont.drawText(game.statusText, 0, game.statusText.length(), cx, cy, 1);
        }

        for (int i = 0; i < MAX_BONUS_MESSAGES; i++)
        {
            if (bonusValues[i] != 0)
            {
            	// Age of the message in the units of game.elapsed.
            	int messageTime = game.elapsed - bonusTimes[i];

                if (messageTime < UPDATE_TIME)
                {
                	int offY;
                	int offX;                    
                	   
                	// 43/65536 is about 1/1524, so the message covers almost all of dy by
                	// UPDATE_TIME: with dy 94 at age 1500 it is 92 pixels down.
                	offX = (dx * messageTime * 43);
                	offX = (offX >> 16);                                                          
                	offX = cx + offX;
                	
                	offY = ((dy * messageTime * 43) >> 16);
                	offY = cy + offY;                      

                    game.statusText = "";
                    game.statusText   = game.statusText +   "+";
                    game.statusText   = game.statusText +   bonusValues[i];
                    game.bodyFont.drawText(game.statusText, 0, game.statusText.length(), offX, offY, 1);
                }
                else
                {
                    // An expired slot is set to 0, which marks it empty, so a stored bonus of
                    // exactly 0 is never drawn.
                    bonusValues[i] = 0;
                }
            }
        }
    }
    
    /**
     * game.elapsed counts 4000 units of start sequence before racing. A countdown holds timeLimit
     * until then and falls afterwards: elapsed 10000 with limit 60000 shows 54000. Counting up is
     * negative during those first 4000.
     */
    void drawRaceTime(boolean countDown, int font, int anchorX, int anchorY, int anchorFlags)
    {
        int time;

        if (countDown)
        {
            // Countdown
        	if (game.elapsed > 4000)
            {
        		time = (game.race.timeLimit - (game.elapsed - 4000));
            }
            else
            {
            	time = game.race.timeLimit;
            }
        }
        else
        {
            // Keep counting
        	time = game.elapsed - 4000;
        }
        
        // Each case below draws game.statusText as left by formatTime.
        game.formatTime(time);

        switch (font)
        {
        case 0:
            // Font_00
            if ((anchorFlags & 2) != 0)
            {
                anchorFlags ^= 2;
                anchorX -= game.textFont.measureWidth("00:00.00", 0, "00:00.00".length());
            }

            game.textFont.drawText(game.statusText, 0, game.statusText.length(), anchorX, anchorY, anchorFlags);
            break;
        case 1:
            // Font_01
            if ((anchorFlags & 2) != 0)
            {
                anchorFlags ^= 2;
                anchorX -= game.bodyFont.measureWidth("00:00.00", 0, "00:00.00".length());
            }

            game.bodyFont.drawText(game.statusText, 0, game.statusText.length(), anchorX, anchorY, anchorFlags);
            break;
        // Font 3 uses hintFont. A negative time is drawn at the anchor with flags 5; otherwise it
        // starts half the template width left of anchorX with flags 4. Font 2 and any other value
        // fall to boldFont.
        case 3:
            // running
            if (time < 0)
            {
            	game.hintFont.drawText(game.statusText, 0, game.statusText.length(), anchorX, anchorY, 5);
            }
            else
            {
                int size = game.hintFont.measureWidth("00:00.00", 0, "00:00.00".length());

                game.hintFont.drawText(game.statusText, 0, game.statusText.length(), anchorX - (size >> 1), anchorY, 4);
            }
            break;
        default:

            // Bold
            if ((anchorFlags & 2) != 0)
            {
                anchorFlags ^= 2;
                anchorX -= game.boldFont.measureWidth("00:00.00", 0, "00:00.00".length());
            }

            game.boldFont.drawText(game.statusText, 0, game.statusText.length(), anchorX, anchorY, anchorFlags);
            break;
        }
    }
    
    /**
     * Gauge sprite 184 sits at the right screen edge, centred in the space between a 29-pixel top
     * margin and a 14-pixel bottom margin. Each car gets a marker whose height follows its path
     * progress.
     */
    void drawPositions()
    {
        int gaugeHeight;
        int gaugeX;
        int gaugeY;
        int bottom;

        gaugeHeight = game.getSpriteHeight(184);
        // 9 pixels are taken off at each end, so markers run from 9 above the bottom to 9 below
        // the top.
        gaugeHeight -= (9 + 9);

        gaugeX = GameScreen.screenWidth - game.getSpriteWidth(184);
        gaugeY = GameScreen.screenHeight - 29 - 14 - gaugeHeight;
        gaugeY = gaugeY >> 1;        
        gaugeY = 29 + gaugeY;
        bottom = gaugeY + gaugeHeight + 9 + 9;

        game.drawSprite(184, gaugeX, gaugeY);

        for (int i = 0; i < 11; i++)
        {
        	if (game.cars[i].finishPosition == 0 && game.cars[i].crashed == false)
        	{
        		// Only cars without a parentCar get a marker.
        		if (game.cars[i].parentCar == null)
                {
                    // marker rises along the gauge with the car's progress
                    int y = bottom - (int)((float)game.cars[i].currentSeg / (game.cars[i].pathLength - 1) * gaugeHeight);
                    y -= 9;

                    // These cars draw sprite 208 just left of the gauge. Any other car draws at
                    // the right edge, choosing 204 if disabled, 216 if boostState is 1 and 212
                    // otherwise; each sprite is centred vertically on y.
                    if ( game.cars[i].steeringActive || (game.race.entryType == 2 && game.cars[i].remaining == 0)
                    	|| (game.race.entryType == 4 && game.cars[i].remaining == 0))
                    {
                        int x = gaugeX + 3 - game.getSpriteWidth(208);
                        game.drawSprite(208, x, y - (game.getSpriteHeight(208) >> 1));
                    }
                    else if (game.cars[i].disabled)
                    {
                        int x = GameScreen.screenWidth - game.getSpriteWidth(204) + 3;
                        game.drawSprite(204, x, y - (game.getSpriteHeight(204) >> 1));
                    }
                    else if (game.cars[i].boostState == 1)
                    {
                        int x = GameScreen.screenWidth - game.getSpriteWidth(216);
                        game.drawSprite(216, x, y - (game.getSpriteHeight(216) >> 1));
                    }
                    else
                    {
                        int x = GameScreen.screenWidth - game.getSpriteWidth(212) - 3;
                        game.drawSprite(212, x, y - (game.getSpriteHeight(212) >> 1));
                    }
                }
        	}
        }
    }
    
    void drawSpeedBar()
    {    	    	    	    	
    	int x, y;    	
    	int centerX, barHalfWidth;
    	int barHeight, markerHalfWidth;
    	
    	x = GameScreen.screenWidth;
    	y = GameScreen.screenHeight;    	    	    	    	
    	
    	barHeight = game.getSpriteHeight(228);
    	
    	x = x >> 1;
    	x -= game.getSpriteWidth(228) >> 1;    	        
    	// The bar's top is its own height plus 68 pixels above the screen bottom, the same spot
    	// drawGauge uses for its sprite.
    	y = y - 14 - 4 - barHeight - 50;
    	
    	markerHalfWidth = game.getSpriteWidth(232);
    	// Half the marker's width is also used as its vertical offset, so the marker is centred on
    	// the chosen edge.
    	markerHalfWidth = markerHalfWidth  >> 1;
    	
    	centerX = GameScreen.screenWidth >> 1;
    	barHalfWidth = game.getSpriteWidth(228) >> 1;
    	
    	game.drawSprite(228, x, y);
    	
    	int barY = y;
    	x = 0;
    	y = 0;
    	
    	// gear picks one of six marker spots: pairs 0/1, 2/3 and 4/5 give left, centre and
    	// right, and even or odd gives the top or bottom edge of the bar. Values outside 0..5
    	// leave the marker at (0, 0).
    	switch (game.gear)
    	{
    	case 0:
    	case 1:
    		x = (centerX - barHalfWidth - markerHalfWidth);    		
    		break;
    	case 2:
    	case 3:
    		x = centerX - markerHalfWidth;
    		break;
    	case 4:
    	case 5:
    		x = centerX + barHalfWidth - markerHalfWidth;
    		break;
    	}
    	
    	switch (game.gear)
    	{
    	case 0:
    	case 2:
    	case 4:
    		y = barY - markerHalfWidth;
    		break;
    	case 1:
    	case 3:
    	case 5:
    		y = barY + barHeight - markerHalfWidth;
    		break;
    	}    
    	
    	game.drawSprite(232, x, y);
    }

    /**
     * Sprite 236 is centred horizontally at the speed bar's height. A needle is drawn as two arcs
     * at 180 minus the needle angle, clamped to 0..180: a wider arc in colour 0, then a narrower
     * arc in the rpm colour. For diff 90 the first spans 93 to 86 and the second 91 to 88.
     */
    void drawGauge()
    {
        int width = GameScreen.screenWidth;
        int height = GameScreen.screenHeight;

        int w = game.getSpriteWidth(236);
        int h = game.getSpriteHeight(236);

        int x = width >> 1;
        x -= (w >> 1);

        int y = height - 14 - 4 - h - 50;

        game.drawSprite(236, x, y);

        int diff = (game.needleAngle - game.needleOffset);

        int startAngle = 180 - (diff - 3);
        int endAngle = 180 - (diff + 4);

        if (startAngle < 0)
        {
            startAngle = 0;
        }
        if (startAngle > 180)
        {
            startAngle = 180;
        }
        if (endAngle < 0)
        {
            endAngle = 0;
        }
        if (endAngle > 180)
        {
            endAngle = 180;
        }

        int gaugeColor = 0;

        int r = 255;
        int g = 128;
        int b = 0;
        
        int i = game.gear;

        // The current gear's rpm range is split into four equal integer bands. With min 1000 and
        // max 5000 the band is 1000. Above 5000 is red, above 4000 green, above 3000 light green
        // and above 2000 yellow. Below 1000 is red, and 1000 to 2000 keeps the orange default.
        int rpmLevels = (game.cars[0].gearMaxRpm[i] - game.cars[0].gearMinRpm[i]) / 4;

        if (game.cars[0].rpm > game.cars[0].gearMinRpm[i] + 4 * rpmLevels)
        {
            r = 255;
            g = 0;
            b = 0;
        }
        else if (game.cars[0].rpm > game.cars[0].gearMinRpm[i] + 3 * rpmLevels)
        {
            r = 0;
            g = 255;
            b = 0;
        }
        else if (game.cars[0].rpm > game.cars[0].gearMinRpm[i] + 2 * rpmLevels)
        {
            r = 192;
            g = 255;
            b = 128;
        }
        else if (game.cars[0].rpm > game.cars[0].gearMinRpm[i] + rpmLevels)
        {
            r = 255;
            g = 255;
            b = 0;
        }
        else if (game.cars[0].rpm < game.cars[0].gearMinRpm[i] + 0)
        {
            r = 255;
            g = 0;
            b = 0;
        }
        
        // gear 4 and above always draws white.
        if (game.gear >= 4)
        {
        	r = g = b = 255;
        }

        // Packed as 0xRRGGBB.
        gaugeColor |= (r << 16);
        gaugeColor |= (g << 8);
        gaugeColor |= b;

        // The height is passed doubled.
        game.fillArc(x, y, w, h << 1, startAngle, endAngle, 0);

        startAngle = 180 - (diff - 1);
        endAngle = 180 - (diff + 2);

        if (startAngle < 0)
        {
            startAngle = 0;
        }
        if (startAngle > 180)
        {
            startAngle = 180;
        }
        if (endAngle < 0)
        {
            endAngle = 0;
        }
        if (endAngle > 180)
        {
            endAngle = 180;
        }

        game.fillArc(x, y, w, h << 1, startAngle, endAngle, gaugeColor);
    }
    
    /**
     * Ring slot values; 0 marks an empty slot.
     */
    private long[] bonusValues;
    /**
     * game.elapsed at the moment each slot was filled.
     */
    private int[] bonusTimes;
    /**
     * Index of the slot the next bonus will fill.
     */
    private int nextBonus;
}
