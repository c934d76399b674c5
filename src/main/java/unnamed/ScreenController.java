/*
 * Turns touch releases into game key codes by matching them against rectangular regions, then
 * choosing a key from the game's current state. The layout methods clear and rebuild the region
 * list for the current screen and give each rectangle an id: non-negative ids are list rows, and
 * negative ids are buttons such as the bottom corners (-10, -11) or the list arrows (-8, -9).
 * handleInput finds the first region that holds the last release point and stores its id in
 * selectedRegion. It then branches on dragActive, stateFlags, phase and menu subState, and calls
 * game.processKey with a bit code, often followed by game.clearFlag with the same code. Layout and
 * input must agree: handleSelection repeats layoutForItem's star-row and score-list arithmetic,
 * and a layout must be rebuilt whenever the state it reads changes.
 */
package unnamed;

/**
 * Abstract; adds game-specific region layouts and their dispatch on top of TouchArea, whose region
 * list and touch fields (regions, released, releaseX, releaseY, dragging, dragX, dragY) are read
 * directly here.
 */
public abstract class ScreenController extends TouchArea {
    /**
     * Id of the region picked by the last release, or -99 when handleInput found none. It is reset
     * at the start of every handleInput call, and handleSoftKeys and handleSelection read it
     * instead of scanning again, so they are only meaningful during that call.
     */
    protected int selectedRegion;     // The currently selected touch region.
    /**
     * Set by startDrag. While true, handleInput answers only the drag ids -19, -20 and -21 plus
     * the corner buttons. In this class it is cleared only by a tap on -19.
     */
    boolean dragActive = false; // Dragging Flag
    
    //==========================//
    // Handle taps and drags    //
    //==========================//
    /**
     * Handles a tap or drag on the current regions.
     */
    protected final void handleInput(GameScreen game) {
        //=====================//
        // Determine what has been tapped if anything since the last
        // call of this method.
        //
        // First try to figure out what has been tapped.
        selectedRegion = -99;
        // -99 is the no-hit sentinel that every branch below tests. When no layout has been built
        // (regions null), nothing can be selected and only the sentinel reaches the dispatch.
        if( super.regions != null )
        {
            if( released )
            {
                // A release is tested once: one outside every region is dropped.
                released = false;
                for( int i = 0; i < regions.size(); ++i )
                {
                    int region[] = (int[])regions.elementAt(i);
                    if( inside( releaseX, releaseY, region ) )
                    {
                        // This method reads only index 4 of a region array, which holds the id
                        // given to addRegion or insertRegion.
                        selectedRegion = region[4];
                        // Stopping at the first match means that when rectangles overlap, the one
                        // earlier in the list decides the id.
                        break;
                    }
                }
            }

        }

        if( super.regions != null )
        {
            if( dragging )
            {
                for( int i = 0; i < regions.size(); ++i )
                {
                    int region[] = (int[])regions.elementAt(i);
                    if( inside( dragX, dragY, region ) )
                    {
                        break;
                    }
                }
            }
        }
        // Drag mode is tested before any state flag. While it is on, the menu and phase handling
        // below is skipped, and only the direct-hit keys at the end of the method still run.
        if( dragActive )
        {
            // startDrag registers -19 both on the drag box and on a 32×28 box at the bottom-left
            // corner. Either one ends the drag by sending 256, clearing it and dropping
            // dragActive.
            if( selectedRegion == -19 )
            {
                try
                {
                    game.processKey( 256 );
                }
                catch( Exception e )
                {
                    // Exceptions from processKey are printed and swallowed throughout this class,
                    // so the remaining steps of the call still run.
                    System.out.println( "Caught exception e = " + e );
                }
                // Because clearFlag sits after the catch, the flag is cleared even when processKey
                // threw.
                game.clearFlag( 256 );
                dragActive = false;
            }
            else if( selectedRegion == -20 )
            {
                // -20 and -21 are the 18-pixel strips at the top and bottom of the drag track.
                // They send 1 and 2 without clearFlag and leave dragActive set, so later taps keep
                // coming to this branch.
                try
                {
                    game.processKey( 1 );
                }
                catch( Exception e )
                {
                    System.out.println( "Caught exception e = " + e );
                }
            }
            else if( selectedRegion == -21 )
            {
                try
                {
                    game.processKey( 2 );
                }
                catch( Exception e )
                {
                    System.out.println( "Caught exception e = " + e );
                }
            }
        }
        else if( ( ( game.stateFlags & 0x2000 ) != 0 ||
                   ( game.stateFlags & 0x1000 ) != 0 ) &&
                 game.menus.subState == 1 )
        {
            // Both menu flags share the soft-key handling when subState is 1. This test comes
            // before the per-flag branches and takes precedence over them.
            handleSoftKeys( game );
        }    
        else if( ( game.stateFlags & 0x2000 ) != 0 )
        {
            // Under flag 0x2000 the phase picks the handling: 3 is a row list, 2 accepts any tap,
            // 1 is the race controls and 4 has left and right arrows.
            if( game.phase == 3 )
            {
                if( game.menus.subState == 1 )
                {
                    handleSoftKeys( game );
                }
                else if( selectedRegion != -99 && selectedRegion != -10 && selectedRegion != -11 )
                {
                    if( game.menus.subState == 1 )
                    {
                        if( selectedRegion == -13 )
                        {
                            try
                            {
                                game.processKey( 1 );
                            }
                            catch( Exception e )
                            {
                                System.out.println( "Caught exception e = " + e );
                            }
                            game.clearFlag( 1 );
                        }
                        else if( selectedRegion == -14 )
                        {
                            try
                            {
                                game.processKey( 2 );
                            }
                            catch( Exception e )
                            {
                                System.out.println( "Caught exception e = " + e );
                            }
                            game.clearFlag( 2 );
                        }
                    }
                    else
                    {
                        // Row ids 0..5 (0..1 with dialog 1) come from layoutForPhase phase 3. The
                        // first tap moves game.currSel and a tap on the current row acts. Example:
                        // with currSel 1, a tap on row 4 sets currSel to 4, and a second tap on
                        // row 4 sends 256.
                        int currSel = selectedRegion;
                        if( currSel == game.currSel )
                        {
                            if( game.dialog == 0 && currSel == 2 )
                            {
                                // Left half sends 4 only while volumeLevel > 0, and right half
                                // sends 8 only while volumeLevel < 5. A release exactly on the
                                // centre column is in neither half and does nothing.
                                if( game.volumeLevel > 0 && isLeftHalf() )
                                {
                                    try 
                                    {
                                        game.processKey( 4 );
                                    }
                                    catch( Exception e )
                                    {
                                        System.out.println( "Caught exception e = " + e );
                                    }
                                    game.clearFlag( 4 );
                                }
                                else if( game.volumeLevel < 5 && isRightHalf() )
                                {
                                    try 
                                    {
                                        game.processKey( 8 );
                                    }
                                    catch( Exception e )
                                    {
                                        System.out.println( "Caught exception e = " + e );
                                    }
                                    game.clearFlag( 8 );
                                }
                            }
                            else if( game.dialog == 0 && currSel == 3 )
                            {
                                // Row 3 has no volume bounds: the right half sends 8, the left
                                // half sends 4, and the centre column sends nothing.
                                if( isRightHalf() )
                                {
                                    try 
                                    {
                                        game.processKey( 8 );
                                    }
                                    catch( Exception e )
                                    {
                                        System.out.println( "Caught exception e = " + e );
                                    }
                                    game.clearFlag( 8 );
                                }
                                else if( isLeftHalf() )
                                {
                                    try 
                                    {
                                        game.processKey( 4 );
                                    }
                                    catch( Exception e )
                                    {
                                        System.out.println( "Caught exception e = " + e );
                                    }
                                    game.clearFlag( 4 );
                                }
                            }
                            else
                            {
                                // Any other selected row confirms with 256, and the flag is not
                                // cleared here.
                                try 
                                {
                                    game.processKey( 256 );
                                } 
                                catch( Exception e )
                                {
                                    System.out.println( "Caught exception e = " + e );
                                }           
                            }
                        }
                        else if( selectedRegion != -8 && selectedRegion != -9 )
                        {
                            // The arrow ids -8 and -9 never become the current row. The corners
                            // -10 and -11 were already excluded above and are handled at the end
                            // of the method.
                            game.currSel = currSel;
                        }
                    }
                }
            }
            else if( game.phase == 2 )
            {
                // layoutForPhase gives phase 2 a full-screen -12 only while animStep < 16. After
                // that only the corner buttons exist, and their taps also pass this test, so a
                // corner tap sends 256 before its own corner key.
                if( selectedRegion != -99 )
                {
                    try 
                    {
                        // Any tap sends 256. screenTime is reset only if processKey returned
                        // normally, because both are in the same try.
                        game.processKey( 256 );
                        game.screenTime = 0;
                    } 
                    catch( Exception e )
                    {
                        System.out.println( "Caught exception e = " + e );
                    }   
                }
            }
            else if( game.phase == 1 )
            {
                // -7 is the pad that layoutForPhase lays over the upper screen for entry types 2
                // and 4. A tap uses up the pending shift: with shiftDue true it sets
                // shiftRequested and clears shiftDue, so a second tap before shiftDue is set again
                // does nothing.
                if( game.race.entryType == 2 &&
                    selectedRegion == -7 ) {
                    if( game.shiftDue )
                    {
                        game.shiftRequested = true;
                        game.shiftDue = false;
                    }
                }
                else if( selectedRegion == -23 )
                {
                    // -23 is the box of sprite 220 near bottom centre and is tested in every entry
                    // type, because the entryType 2 test above matches only -7.
                    try 
                    {
                        game.processKey( 65536 );
                    }
                    catch( Exception e )
                    {
                        System.out.println( "Caught exception e = " + e );
                    }  
                }
                else if( game.race.entryType == 4 ) 
                {
                    // The shift pad -7 acts once the race runs; during the countdown (state 0)
                    // only -22 would.
                    if( game.state == 0 )
                    {
                        if( selectedRegion == -22 )
                        {
                            game.fontUnderline = true;
                        }
                    }
                    else if( selectedRegion == -7 && game.shiftDue )
                    {
                        game.shiftRequested = true;
                        game.shiftDue = false;
                    }
                }
            }
            else if( game.phase == 4 )
            {
                // layoutForPhase puts -16 at the left edge and -15 at the right edge, 24 pixels
                // down. They send 4 and 8, -12 sends 256, and each flag is cleared after its key.
                if( selectedRegion == -16 )
                {
                    try
                    {
                        game.processKey( 4 );
                    }
                    catch( Exception e )
                    {
                        System.out.println( "Caught exception e = " + e );
                    }
                    game.clearFlag( 4 );
                }
                else if( selectedRegion == -15 )
                {
                    try
                    {
                        game.processKey( 8 );
                    }
                    catch( Exception e )
                    {
                        System.out.println( "Caught exception e = " + e );
                    }
                    game.clearFlag( 8 );
                }
                else if( selectedRegion == -12 )
                {
                    try 
                    {
                        game.processKey( 256 );
                    }
                    catch( Exception e )
                    {
                        System.out.println( "Caught exception e = " + e );
                    }
                    game.clearFlag( 256 );
                }
            }
        }
        else if( ( game.stateFlags & 0x1000 ) != 0 )
        {
            // handleSelection reads the selectedRegion chosen above, so it must run after the scan
            // in this call.
            handleSelection( game );
        }
        else if( ( game.stateFlags & 0x4000 ) != 0 )
        {
            if( selectedRegion != -99 ) 
            { 
                // In startup state 3 the ids are the language rows 0..entryCount-1 from
                // layoutForScene. Example: with selectedIndex 0, a tap on row 2 sets selectedIndex
                // to 2, and a second tap on row 2 sends 256 without clearing it. Corner taps never
                // become the index.
                if( game.startup.state == 3 )
                {

                    if( selectedRegion == game.startup.selectedIndex )
                    {
                        //=================================================//
                        // Select Current Target or Change Selection State //
                        //=================================================//
                        try 
                        {
                            game.processKey( 256 );
                        }
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                    }
                    else if( selectedRegion != -10 && selectedRegion != -11 )
                    {
                        //============================================//
                        // Change Current Target to Current Selection //
                        //============================================//
                        game.startup.selectedIndex = selectedRegion;
                    }
                }
                else
                {
                    // In boot layout 8, confirmState marks which strip is focused. A tap on -13
                    // while confirmState is 0, or on -14 while it is 1, confirms with 256;
                    // otherwise key 1 or 2 is sent. Here clearFlag is inside the try, so it is
                    // skipped if processKey throws. Layout 2 sends 1 or 2 directly.
                    if( selectedRegion == -13 )
                    {
                        if( game.bootLayout == 8 )
                        {
                            try 
                            {
                                if( game.confirmState == 0 )
                                {
                                    game.processKey( 256 );
                                    game.clearFlag( 256 );
                                }
                                else
                                {
                                    game.processKey( 1 );
                                    game.clearFlag( 1 );
                                }
                            }
                            catch( Exception e )
                            {
                                System.out.println( "Caught exception e = " + e );
                            }
                        }
                        else if( game.bootLayout == 2 )
                        {
                            try 
                            {
                                game.processKey( 1 );
                                game.clearFlag( 1 );
                            }
                            catch( Exception e )
                            {
                                System.out.println( "Caught exception e = " + e );
                            }
                        }
                    }
                    else if( selectedRegion == -14 )
                    {
                        if( game.bootLayout == 8 )
                        {
                            try 
                            {
                                if( game.confirmState == 1 )
                                {
                                    game.processKey( 256 );
                                    game.clearFlag( 256 );
                                }
                                else
                                {
                                    game.processKey( 2 );
                                    game.clearFlag( 2 );
                                }
                            }
                            catch( Exception e )
                            {
                                System.out.println( "Caught exception e = " + e );
                            }
                        }
                        else if( game.bootLayout == 2 )
                        {
                            try 
                            {
                                game.processKey( 2 );
                                game.clearFlag( 2 );
                            }
                            catch( Exception e )
                            {
                                System.out.println( "Caught exception e = " + e );
                            }
                        }
                    }
                    else if( selectedRegion == -12 )
                    {
                        // -12 is the full-screen region or the layout 7 strip from layoutForScene.
                        // It sends 256 and leaves the flag set.
                        try 
                        {
                            game.processKey( 256 );
                        } 
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                    }
                }
            }
        }

        //====================//
        // Handle direct hits //
        //====================//
        if( selectedRegion != -99 )
        {
            // This check runs after every branch above, drag mode included. The right corner -10
            // sends 64 and the left corner -11 sends 128.
            if( selectedRegion == -10 )
            {
                try
                {
                    game.processKey( 64 );
                }
                catch( Exception e )
                {
                    System.out.println( "Caught exception e = " + e );
                }
            }
            else if( selectedRegion == -11 )
            {
                try
                {
                    game.processKey( 128 );
                }
                catch( Exception e )
                {
                    System.out.println( "Caught exception e = " + e );
                }
            }
        }
    }

    //=====================//
    // Handle soft keys.   //
    //=====================//
    /**
     * Handle soft keys.
     */
    private void handleSoftKeys( GameScreen game )
    {
        // The key is chosen through TouchArea's isRegionHit, with -13 taking precedence over -14.
        // The layouts place -13 on the top half and -14 below it down to the 28-pixel bottom
        // strip; for a height of 320, -13 covers 0..159 and -14 covers 160..291.
        if( isRegionHit( -13 ) )
        {
            try
            {
                game.processKey( 1 );
            }
            catch( Exception e )
            {
                System.out.println( "Caught exception e = " + e );
            }
        }
        else if( isRegionHit( -14 ) )
        {
            try
            {
                game.processKey( 2 );
            }
            catch( Exception e )
            {
                System.out.println( "Caught exception e = " + e );
            }
        }

        // Clearing is keyed on selectedRegion instead, so the flag is cleared only when this
        // call's release picked that region.
        if( selectedRegion == -13 )
        {
            game.clearFlag( 1 );
        }
        else if( selectedRegion == -14 )
        {
            game.clearFlag( 2 );
        }
    }

    //=======================//
    // Handle a selection.   //
    //=======================//
    private void handleSelection( GameScreen game )
    {
        // Menus under flag 0x1000. At stage 10 any tap confirms. At stage 11 and above, the corner
        // ids are left to handleInput's direct hits and the rest are split by subState. Below
        // stage 10 nothing happens here unless subState is 1.
        if( game.menus.subState == 1 )
        {
            handleSoftKeys( game );
        }
        else if( selectedRegion != -99 )
        {
            if( game.menus.stage == 10 )
            {
                try
                {
                    game.processKey( 256 );
                }
                catch( Exception e )
                {
                    System.out.println( "Caught exception e = " + e );
                }
            }
            else if( game.menus.stage >= 11 &&
                     selectedRegion != -10 && selectedRegion != -11 )
            {
                // subState 5 has only the full-screen -12 from layoutForItem, and it confirms with
                // 256 and clears the flag.
                if( game.menus.subState == 5 )
                {
                    if( selectedRegion == -12 )
                    {
                        try
                        {
                            game.processKey( 256 );
                        }
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                        game.clearFlag( 256 );
                    }
                }
                else if( game.menus.subState == 4 )
                {
                    // The first tap on a row moves promptRow to it; a tap on the row already at
                    // promptRow confirms it.
                    int currSel = selectedRegion;
                    // The ids here are the two rows 0 and 1 from layoutForItem subState 4,
                    // compared with promptRow directly and without scrollStart.
                    if( currSel != game.menus.promptRow )
                    {
                        if( selectedRegion != -8 && selectedRegion != -9 )
                        {
                            game.menus.promptRow = currSel;
                        }
                    }
                    else
                    {
                        try
                        {
                            game.processKey( 256 );
                        }
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                    }
                }
                else
                {
                    // -12 in the remaining subStates is the full-screen region added while
                    // menus.introDone is false.
                    if( selectedRegion == -12 )
                    {
                        try
                        {
                            game.processKey( 256 );
                        }
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                    }
                    else if( selectedRegion == -17 )
                    {
                        //==============//
                        // Level Stars  //
                        //==============//
                        try
                        {
                            // Repeats layoutForItem's star-row arithmetic to turn releaseX into a
                            // slot 0..8; the shift applies to the whole sum, so x = gap -
                            // ((iconWidth + iconWidth/2) >> 1). Example with screenWidth 240:
                            // width 177, gap 31, iconWidth 19, widened width 205, x 17, slot width
                            // 205/9 = 22. A releaseX of 100 gives (100-17)/22 = 3.
                            int width = ( GameScreen.screenWidth * 74 ) / 100;
                            int gap = ( GameScreen.screenWidth - width ) >> 1;
                            int iconWidth = width / 9;
                            width += iconWidth + ( iconWidth >> 1 );
                            int x = gap - ( iconWidth + ( iconWidth >> 1 ) >> 1 );
                            iconWidth = width / 9;
                            int clicked = ( releaseX - x ) / iconWidth;
                            // Division truncates toward zero, so a release up to 21 pixels left of
                            // x still gives 0. Nine slots of 22 cover only 198 of the 205 pixels,
                            // so releaseX 221 gives 204/22 = 9, which is clamped to 8.
                            if( clicked < 0 )
                            {
                                clicked = 0;
                            }
                            if( clicked > 8 )
                            {
                                clicked = 8;
                            }
                            // Tapping the focused slot again confirms it, except in leaderboardMenu.
                            // Another slot is focused only if a score is available for it.
                            if( game.menus.focusedTier == clicked )
                            {
                                if( game.menus.currentMenu != game.menus.leaderboardMenu )
                                {
                                    game.processKey( 256 );
                                    game.clearFlag( 256 );
                                }
                            }
                            else
                            {
                                if( game.profile.isStageComplete( clicked ) )
                                {
                                    // focusedTier is set before the layout rebuild and before the
                                    // score lookup below, and both read the new value.
                                    game.menus.focusedTier = clicked;
                                    // Rebuild the regions because the star row's top depends on
                                    // focusedTier. selectedRegion was already captured, so
                                    // clearing the region list here does not affect the rest of
                                    // this call.
                                    layoutForItem( game, game.menus,
                                            game.menus.currentMenu );
                                    if( game.menus.currentMenu == game.menus.leaderboardMenu )
                                    {
                                        System.out.println( "UPDATE SCENE LEADERBOARDS" );
                                        // Loads the leaderboard of the slot just focused.
                                        game.scoreSync.startLoadNamed( true, game.scoreSync.leaderboardKeys[game.menus.focusedTier] );
                                    }
                                }
                            }
                        }
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                    }
                    else if( selectedRegion == -18 )
                    {
                        //==============//
                        // Page list    //
                        //==============//
                        try
                        {
                            // Rows are 14 pixels tall from y 29, matching the -18 region (height
                            // 140, ten rows). Example: releaseY 75 gives 46/14 = 3 and releaseY
                            // 168 gives 9. The first tap moves scoreRow and a tap on the current
                            // row confirms.
                            int curr = ( releaseY - 29 ) / 14;
                            if( curr < 0 )
                            {
                                curr = 0;
                            }
                            if( curr > 9 )
                            {
                                curr = 9;
                            }
                            if( game.menus.scoreRow == curr )
                            {
                                game.processKey( 256 );
                                game.clearFlag( 256 );
                            }
                            else
                            {
                                game.menus.scoreRow = curr;
                            }
                        }
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                    }
                    else if( selectedRegion == -16 )
                    {
                        // -16 and -15 are the car-menu screen halves or the star-row side arrows
                        // from layoutForItem, and they send 4 and 8.
                        try
                        {
                            game.processKey( 4 );
                        }
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                        game.clearFlag( 4 );
                    }
                    else if( selectedRegion == -15 )
                    {
                        try
                        {
                            game.processKey( 8 );
                        }
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                        game.clearFlag( 8 );

                    }
                    else if( selectedRegion == -8 )
                    {
                        // -8 and -9 are the list arrows above and below the rows, and they send 1
                        // and 2.
                        try
                        {
                            game.processKey( 1 );
                        }
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                        game.clearFlag( 1 );
                    }
                    else if( selectedRegion == -9 )
                    {
                        try
                        {
                            game.processKey( 2 );
                        }
                        catch( Exception e )
                        {
                            System.out.println( "Caught exception e = " + e );
                        }
                        game.clearFlag( 2 );
                    }
                    else
                    {
                        // Skip slots marked to be skipped.
                        int currSel = selectedRegion +
                            game.menus.scrollStart;
                        // Row ids are visible slots, and scrollStart turns them into item indices.
                        // Example: with scrollStart 3, a tap on row 1 means item 4, and if item 4
                        // is hidden the loop moves on to item 5.
                        while( game.menus.currentMenu.items[currSel].hidden )
                        {
                            ++currSel;
                        }
                        // The comparison uses the adjusted index, so tapping a row whose item is
                        // hidden selects the next visible item, and tapping that row again acts on
                        // it.
                        if( currSel != game.menus.currentMenu.index )
                        {
                            if( selectedRegion != -8 && selectedRegion != -9 )
                            {
                                game.menus.currentMenu.index = currSel;
                            }
                        }
                        else
                        {
                            // As in phase 3, the first tap on a slot selects it and a second tap
                            // acts. Key 66 acts like row 2 there, bounded by volumeLevel 0..5;
                            // key 62 is unbounded.
                            int kind = game.menus.currentMenu.items[game.menus.currentMenu.index].textId;
                            if( kind == 66 )
                            {
                                if( game.volumeLevel > 0 && isLeftHalf() )
                                {
                                    try
                                    {
                                        game.processKey( 4 );
                                    }
                                    catch( Exception e )
                                    {
                                        System.out.println( "Caught exception e = " + e );
                                    }
                                    game.clearFlag( 4 );
                                }
                                else if( game.volumeLevel < 5 && isRightHalf() )
                                {
                                    try
                                    {
                                        game.processKey( 8 );
                                    }
                                    catch( Exception e )
                                    {
                                        System.out.println( "Caught exception e = " + e );
                                    }
                                    game.clearFlag( 8 );
                                }
                            }
                            else if( kind == 62 )
                            {
                                if( isRightHalf() )
                                {
                                    try
                                    {
                                        game.processKey( 8 );
                                    }
                                    catch( Exception e )
                                    {
                                        System.out.println( "Caught exception e = " + e );
                                    }
                                    game.clearFlag( 8 );
                                }
                                else if( isLeftHalf() )
                                {
                                    try
                                    {
                                        game.processKey( 4 );
                                    }
                                    catch( Exception e )
                                    {
                                        System.out.println( "Caught exception e = " + e );
                                    }
                                    game.clearFlag( 4 );
                                }
                            }
                            else
                            {
                                // Items that are neither 66 nor 62 confirm with 256, and the flag
                                // is not cleared here.
                                try
                                {
                                    game.processKey( 256 );
                                }
                                catch( Exception e )
                                {
                                    System.out.println( "Caught exception e = " + e );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Strict comparison against the integer half width: with getWidth() 240, releaseX 121 and
     * above counts as right.
     */
    private boolean isRightHalf()
    {
        if( releaseX > getWidth() / 2 )
        {
            return true;
        }
        return false;
    }

    /**
     * Mirror of isRightHalf: with width 240, releaseX 119 and below counts as left, so 120 is in
     * neither half.
     */
    private boolean isLeftHalf()
    {
        if( releaseX < getWidth() / 2 )
        {
            return true;
        }
        return false;
    }

    //===============================//
    // Create Regions for scene      //
    //===============//
    /**
     * Regions for current game state
     *
     * @param game         The game screen.
     * @param stateMachine The startup state machine.
     *
     */
    protected final void layoutForScene( GameScreen game,
                                         GameStateMachine stateMachine )
    {
        //=================//
        // Initialize.     //
        //=================//
        clearRegions();
        // One full-width row per language, ids from 0, each 34 tall, starting at y 17 - 4 = 13,
        // so the rows begin at 13, 47, 81 and so on.
        if( stateMachine.state == 3 )
        {
            // Startup state 3 takes precedence over every bootLayout. Its row ids are the values
            // handleInput compares with startup.selectedIndex.
            int y = 17;
            for( int i = 0; i < game.strings.entryCount; ++i )
            {
                addRegion( i, 0, y - ( 8 >> 1 ), getWidth(), 34 );
                y += 34;
            }
        }
        else if( game.bootLayout == 2 )
        {
            // Example with height 320: -13 spans y 160..239 and -14 spans y 240 with height
            // 320-240-28 = 52, so it stops above the bottom button strip.
            addRegion( -13, 0, getHeight()/2, getWidth(),
                       getHeight()/4 );
            int y = getHeight()/2 + getHeight()/4;
            addRegion( -14, 0, y, 
                       getWidth(), 
                       getHeight() - y - 28 );
        }
        else if( game.bootLayout == 7 )
        {
            // Layout 7 has a single 20-pixel -12 strip. With barHeight 16 and height 320 it starts
            // at y 272.
            addRegion( -12, 0, getHeight()-game.getBarHeight()-4-
                       28, 
                       getWidth(), 20 );
        }
        else if( game.bootLayout == 8 )
        {
            // Two 20-pixel strips, one bar step (barHeight + 4) apart. With barHeight 16 and
            // height 320, -13 sits at y 252 and -14 at y 272. handleInput pairs them with
            // confirmState 0 and 1.
            int y = getHeight()-((game.getBarHeight()+4)<<1)-
                28;
            int y2 = getHeight()-game.getBarHeight()-4-
                28;
            addRegion( -13, 0, y, getWidth(), 20 );
            addRegion( -14, 0, y2, getWidth(), 20 );
        }
        else if( game.bootLayout != 5 &&
                 game.bootLayout != 3 &&
                 stateMachine.state != 5 ) 
        {
            // Boot layouts 5 and 3 and startup state 5 get no full-screen -12, so the corner
            // buttons added below are the only regions.
            addRegion( -12, 0, 0, getWidth(), getHeight() );
        }

        //=========//
        // Borders //
        //=========//
        layoutBottomButtons( game );
    }                     

    //===============================//
    // Create Regions for menu body  //
    //===============//
    /**
     * Regions for current game phase
     *
     * @param game         The game screen.
     * @param phase        Current phase.
     *
     */
    protected final void layoutForPhase( GameScreen game,
                                         int phase )
    {
        
        //=================//
        // Initialize.     //
        //=================//
        clearRegions();        
        // While animStep < 16 any tap lands on -12. Afterwards only the corner buttons remain.
        if( phase == 2 )
        {
            if( game.animStep < 16 )
            {
                addRegion( -12, 0, 0, getWidth(), getHeight() );
            }
        }
        else if( phase == 3 )
        {
            if( game.menus.subState == 1 )
            {
                // Soft-key halves: -13 on top, and -14 below it ending above the 28-pixel button
                // strip.
                addRegion( -13, 0, 0, getWidth(), getHeight()/2 );
                addRegion( -14, 0, getHeight()/2, 
                           getWidth(), 
                           getHeight()/2 - 28 );
            }
            else if( game.menus.subState == 6 ||
                     game.menus.subState == 7 )
            {
                // Two rows stacked so that they end the sprite 392 height above the button strip.
                // Example with screenHeight 320, sprite height 20 and barHeight 16: y =
                // 320-28-20-20-20 = 232, giving rows at 232 and 252.
                int barHeight = game.getSpriteHeight( 392 );
                int y = GameScreen.screenHeight - 
                    28 - barHeight - 
                    ( game.getBarHeight() + 4 ) - 
                    ( game.getBarHeight() + 4 );
                for( int i = 0; i < 2; ++i )
                {
                    addRegion( i, 0, y, 
                               getWidth(), 
                               game.getBarHeight()+4 );
                    y += game.getBarHeight()+4;
                }
            }
            else
            {
                if( game.dialog == 1 )
                {
                    game.menuFont.getLineHeight();
                    int lineHeight = game.menuFont.getLineHeight();
                    int x = 0;
                    // Example with barHeight 16 and lineHeight 14: 10 + 20 + 10 + 7 - 9 gives a
                    // first row at y 38, then 58, 78 and so on.
                    int y = game.getBarHeight()+4 >> 1;
                    y += game.getBarHeight()+4;
                    y += game.getBarHeight()+4 >> 1;
                    y += lineHeight >> 1;
                    y -= 9;
                    for( int i = 0; i < 2; ++i )
                    {
                        addRegion( i, x, y, getWidth(), 
                                   game.getBarHeight()+4 );
                        y += game.getBarHeight()+4;
                    }
                }
                else
                {
                    int lineHeight = game.menuFont.getLineHeight();
                    int x = 0;
                    int y = game.getBarHeight()+4 >> 1;
                    y += game.getBarHeight()+4;
                    y += game.getBarHeight()+4 >> 1;
                    y += lineHeight >> 1;
                    y -= 9;
                    // Six rows for the plain list and two with dialog 1. Their ids 0.. are what
                    // handleInput compares with game.currSel.
                    for( int i = 0; i < 6; ++i )
                    {
                        addRegion( i, x, y, getWidth(), 
                                   game.getBarHeight()+4 );
                        y += game.getBarHeight()+4;
                    }
                }
            }
        }
        else if( phase == 1 )
        {

            // menuHeight is three quarters of the height and barHeight is menuHeight minus three
            // quarters of it. Example with height 320: menuHeight 240 and barHeight 240 - 180 =
            // 60.
            int barHeight = ( getHeight() * 3 ) / 4;
            int menuHeight = barHeight;
            barHeight = ( barHeight * 3 ) / 4;
            barHeight = menuHeight - barHeight;
            int xPos = GameScreen.screenWidth;
            xPos >>= 1;
            int yPos = GameScreen.screenHeight;
            xPos -= game.getSpriteWidth( 220 ) >> 1;
            yPos -= 14;
            yPos -= 4;
            yPos -= game.getSpriteHeight( 220 );
            // Sprite 220's box, centred horizontally and lifted 14 + 4 pixels off the bottom.
            // Example with screenWidth 240, screenHeight 320 and a 60×40 sprite: x 90, y 262.
            addRegion( -23, xPos, yPos, 
                       game.getSpriteWidth( 220 ), 
                       game.getSpriteHeight( 220 ) );
            if( game.race.entryType != 2 &&
                game.race.entryType != 4 )
            {
                int width = getWidth();                        
                width /= 5;
                // Sprite 200's box grown by 20 in each direction and shifted 6 pixels past the
                // left edge. With screenHeight 320 and a 30-pixel-tall sprite it starts at y 212.
                addRegion( -1, -6, GameScreen.screenHeight - 
                           game.getSpriteHeight( 200 ) - 
                           14 - 4 - 50 - 10, 
                           game.getSpriteWidth( 200 ) + 20, 
                           game.getSpriteHeight( 200 ) + 20 );
                // Example with width 240 and height 320: the fifth width is 48, and -2 is the
                // middle of the bottom strip at (48, 220), 144 wide and 60 tall.
                addRegion( -2, width, 
                           ( getHeight() >> 1 ) + ( menuHeight >> 1 ) - barHeight, 
                           getWidth() - ( width << 1 ), 
                           barHeight );
                int top = ( getHeight() >> 1 ) - ( menuHeight >> 1 );
                // Continuing the example: top = 160 - 120 = 40. -3 and -4 are the left and right
                // halves from y 40, each 180 tall, and -6 and -5 are the 48-pixel corners of the
                // strip at y 220.
                addRegion( -3, 0, top, 
                           getWidth()/2, 
                           menuHeight - barHeight );
                addRegion( -4, getWidth()/2, top, 
                           getWidth()/2, 
                           menuHeight - barHeight );
                //=========//
                // Borders //
                //=========//
                addRegion( -6, 0, top + ( menuHeight - barHeight ),
                           width, 
                           barHeight );
                addRegion( -5, getWidth() - width, 
                           top + ( menuHeight - barHeight ),
                           width,  
                           barHeight );
            }
            else
            {
                layoutBottomButtons( game );
                getWidth();
                // height is the top of the -1 box, and -7 covers the screen above it minus half
                // the space under the -23 box.
                int height = GameScreen.screenHeight - 
                    game.getSpriteHeight( 200 ) - 
                    14 - 4 - 50 - 10;
                addRegion( -1, -6, height, 
                           game.getSpriteWidth( 200 ) + 20, 
                           game.getSpriteHeight( 200 ) + 20 );
                int gap = ( GameScreen.screenHeight - yPos ) / 2;
                // Example: height 212 and yPos 262 with screenHeight 320 give gap 29, so the -7
                // pad is 183 pixels tall.
                addRegion( -7, 0, 0, getWidth(), height - gap );
            }
        }
        else if( phase == 4 )
        {
            // Two 32×24 arrow boxes at y 24: -16 at the left edge and -15 at the right edge.
            addRegion( -16, 0, 3 * ( 8 ), 32, 3 * ( 8 ) );
            addRegion( -15, getWidth() - 32, 3 * ( 8 ), 
                       32, 3 * ( 8 ) );
        }
        // Corner buttons are appended last for every phase, after the phase regions.
        layoutBottomButtons( game );
    }                     

    //====================================//
    // Create Regions for menu item       //
    //====================================//
    /**
     * Regions for current menu item.
     *
     * @param game         The game screen.
     * @param menu         A menu system.
     * @param current      Current selected path
     *
     */
    protected final void layoutForItem( GameScreen game,
                                        MenuScreen menu,
                                        Link current )
    {

        //=================//
        // Initialize.     //
        //=================//
        clearRegions();        
        // Until the intro is done every tap lands on -12, and the menu regions are not built.
        if( !game.menus.introDone )
        {
            addRegion( -12, 0, 0, getWidth(), getHeight() );
        }
        else if( current == menu.mainMenu ||
                 current == menu.helpTopicMenu ||
                 current == menu.settingsMenu ||
                 current == menu.carMenu ||
                 current == menu.prizeCarMenu ||
                 current == menu.fixedCarMenu ||
                 current == menu.tierMenu ||
                 current == menu.raceMenu ||
                 current == menu.garageMenu ||
                 current == menu.languageMenu ||
                 current == menu.onlineMenu ||
                 current == menu.rosterMenu ||
                 current == menu.leaderboardMenu )
        {
            // Same two-row placement as phase 3 subStates 6 and 7. The ids 0 and 1 are compared
            // with menus.promptRow.
            if( menu.subState == 4 )
            {
                int barHeight = game.getSpriteHeight( 392 );
                int y = GameScreen.screenHeight - 
                    28 - barHeight - 
                    ( game.getBarHeight() + 4 ) - 
                    ( game.getBarHeight() + 4 );
                for( int i = 0; i < 2; ++i )
                {
                    addRegion( i, 0, y, 
                               getWidth(), 
                               game.getBarHeight()+4 );
                    y += game.getBarHeight()+4;
                }
            }
            else if( menu.subState == 5 )
            {
                // subState 5 is answered by a tap anywhere.
                addRegion( -12, 0, 0, getWidth(), getHeight() );
            }
            else if( menu.subState == 1 ) 
            {
                
                // Soft-key halves, as in layoutForPhase phase 3.
                addRegion( -13, 0, 0, getWidth(), getHeight() / 2 );
                addRegion( -14, 0, getHeight()/2, 
                           getWidth(), 
                           getHeight()/2 - 28 );
            }
            else
            {
                // At most visibleRows rows are shown, so this is min(count, visibleRows).
                int max = current.count >= game.menus.currentMenu.visibleRows ?
                    game.menus.currentMenu.visibleRows : current.count;
                int barHeight = game.getSpriteHeight( 392 );
            
            
                // Example with screenHeight 320, barHeight 16, sprite height 20 and max 5: y =
                // 320-28-100-20 = 172 and up = 172 - 22 = 150.
                int y = GameScreen.screenHeight 
                    - 28
                    - ( game.getBarHeight() + 4 ) * max
                    - barHeight;
                int up = y - ( ( barHeight >> 1 ) + 12 );
                // Car menus split the area above the arrow into halves: -16 on the left and -15 on
                // the right, which handleSelection maps to keys 4 and 8.
                if( current == menu.carMenu ||
                    current == menu.garageMenu ||
                    current == menu.prizeCarMenu ||
                    current == menu.fixedCarMenu ) 
                {
                    addRegion( -16, 0, 0, 
                               getWidth()/2, 
                               up );
                    addRegion( -15, getWidth()/2, 0,
                               getWidth()/2,
                               up );
                }
            
            
                // Up arrow: 32 pixels in from each side and sprite height + 12 tall. In the
                // example it covers y 150..181.
                addRegion( -8, 32, 
                           up, getWidth() - 64,
                           barHeight + 12 );
                
                y = up;
                y += barHeight;
                y += 12 + 2;
                int count = current.count;
                if( current.count > game.menus.currentMenu.visibleRows )
                {
                    count = game.menus.currentMenu.visibleRows;
                }
                // Rows are barHeight tall on a barHeight + 4 pitch, so the 4-pixel gaps between
                // them belong to no row. In the example they start at 150 + 20 + 14 = 184, then
                // 204 and so on.
                for( int i = 0; i < count; ++i )
                {
                    addRegion( i, 0, y, 
                               getWidth(), 
                               game.getBarHeight() );
                    y += game.getBarHeight()+4;
                }            
            
                // Down arrow, placed right after the last row. In the example with five rows it
                // starts at y 284.
                addRegion( -9, 32, 
                           y, getWidth() - 64,
                           barHeight + 12 );
            }
        }
        // Both menus are also in the list above, so the star-row regions are added on top of the
        // list regions. This arithmetic must stay in step with handleSelection's -17 slot
        // calculation.
        if( current == menu.tierMenu ||
            current == menu.leaderboardMenu )
        {
            //=================//
            // Level Stars     //
            //=================//
            {
                int width = ( GameScreen.screenWidth * 74 ) / 100;
                int gap = ( GameScreen.screenWidth - width ) >> 1;
                int iconWidth = width / 9;
                
                int top = 0;
                if( current == menu.leaderboardMenu )
                {
                    top = 10;
                }
                else
                {
                    // For tierMenu the star row sits below the wrapped text of line 416 +
                    // focusedTier. The regions therefore depend on focusedTier and must be rebuilt
                    // whenever it changes.
                    top += game.textRenderer.measureWrappedHeight( game.strings.texts[416 + game.menus.focusedTier], 0, 
                                                 game.strings.texts[416 + game.menus.focusedTier].length(),
                                                 GameScreen.screenWidth - 40, 0 );
                }
                width += iconWidth + ( iconWidth >> 1 );
                int left = gap - ( iconWidth + ( iconWidth >> 1 ) >> 1 );
                // Example with screenWidth 240: left 17 and width 205, so -17 covers x 17..221 and
                // is 16 tall from top + 4. -16 covers x 0..16 and -15 starts at x 223, both 24
                // tall.
                addRegion( -17, left, top + 4, 
                       width, 
                       16 );        
                addRegion( -16, 0, top, 
                       left, 
                       24 );        
                addRegion( -15, GameScreen.screenWidth - left,
                       top, left, 24 );
            }
        }
        if( current == menu.rewardMenu )
        {
            //=====================//
            // Select Current Zone //
            //=====================//
            int height = game.getSpriteHeight( 392 );
            // Example with originY 100, viewHeight 80 and sprite height 20: up 95 puts -8 at y 87,
            // down 181 puts -9 at y 173, and each is 36 tall.
            int up = game.lists[0].originY - 5;
            // The up and down arrows bracket lists[0] with 8 pixels of slack above each.
            int down = game.lists[0].originY+
                game.lists[0].viewHeight + 1;
            height += 16;
            addRegion( -8, 32, 
                       up - 8, getWidth() - 64,
                       height );
            addRegion( -9, 32, 
                       down - 8, getWidth() - 64,
                       height );
        }
        if( current == menu.leaderboardMenu )
        {
            // Ten rows of 14 pixels from y 29, matching handleSelection's scoreRow arithmetic.
            addRegion( -18, 0, 29, getWidth(), 140 );
        }
        // Same split as boot layout 2, but as the list arrows -8 and -9.
        if( current == menu.transferMenu )
        {
            // Example with height 320: -8 covers y 160..239 and -9 covers y 240..291.
            addRegion( -8, 0, getHeight()/2, getWidth(), 
                       getHeight()/4 );
            int y = getHeight()/2 + getHeight()/4;
            addRegion( -9, 0, y, 
                       getWidth(), 
                       getHeight() - y - 28 );
        }
        layoutBottomButtons( game );
    }                     

    /** Bottom corner buttons */
    public final void layoutBottomButtons( GameScreen game ) {
        // Appends two 32×28 boxes to whatever list is already built. It measures with the static
        // screen size rather than getWidth and getHeight. handleInput maps the left -11 to 128 and
        // the right -10 to 64.
        int x = 0;
        int y = GameScreen.screenHeight - 28;
        addRegion( -11, x, y, 
                   32, 
                   28 );
        x = GameScreen.screenWidth - 32;
        addRegion( -10, x, y, 
                   32, 
                   28 );
    }
    
    protected final void startDrag( int x,
                                    int y,
                                    int w,
                                    int h,
                                    int top,
                                    int height )
    {
        // Does not clear the list. It registers -19 on the bottom-left corner and on the drag box,
        // -20 on an 18-pixel strip at top, and -21 on an 18-pixel strip ending at top + height.
        // Example: top 40 and height 200 give strips at y 40..57 and y 222..239.
        insertRegion( -19, 0, getHeight() - 28,
                   32, 28 );
        insertRegion( -19, x, y, 
                   w, h );
        insertRegion( -20, x, top,
                   w, 18 );
        insertRegion( -21, x, top + height - 18,
                   w, 18 );
        // From here handleInput answers only the drag ids and the corner keys, until a tap on -19.
        dragActive = true;
    }
}
