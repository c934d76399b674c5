package unnamed;

/**
 * Holds the chosen race group and entry, plus the per-entry settings read from LookupTables.
 */
final class RaceSelector
{
    private GameScreen game;

    public int raceIndex;
    public int lapIndex;
    public int slotType;
    public boolean hasPending;
    public int entryType;
    public int phase;
    public int pendingIndex;
    public int optionCount;
    public int hoverSlot;
    public boolean completed;
    public boolean won;
    public boolean randomized;
    public int roundCount;
    public int waitTime;
    public int pendingRaceSlot;
    public int bonusA;
    public int bonusB;
    public int bonusC;
    public int bonusD;
    public int bonusE;
    public int menuSlot;
    public boolean bonusUnlocked;
    public int timerA;
    public int timerB;
    public boolean hasTimer;
    public int carModel;
    public int bgColor;
    public int bgOffset;
    public boolean rejected;
    public int frameIndex;
    public int pendingChoice;
    public int choice;
    public int slotX;
    public int slotY;
    public int slotW;
    public int slotH;
    public int slotDepth;
    public boolean isSpecial;
    public boolean replay;
    public boolean awaitingLap;
    public boolean awardsMuted;
    public boolean active;
    BezAnim animA;
    BezAnim animB;
    BezAnim animC;
    int animCount;
    BezAnim[] animList;
    public int timeLimit;
    public boolean isShortRace;
    public int lastLapIndex;
    public boolean busted;
    public int carCount;

    public RaceSelector(final GameScreen owner) {
        this.game = owner;
        this.randomized = false;
    }

    /**
     * Only slotX, slotY and the last argument are stored. frameIndex and menuSlot are always reset
     * to -1.
     */
    private void setSlot(final int slotX, final int slotY, final int menuSlot, final int slotType, final int n) {
        this.slotX = slotX;
        this.frameIndex = -1;
        this.slotY = slotY;
        this.menuSlot = -1;
        this.slotType = n;
    }

    /**
     * Resets all per-entry state, then loads the settings for entry lapIndex of group raceIndex.
     */
    public final void select(final int raceIndex, final int lapIndex) {
        this.raceIndex = raceIndex;
        this.lapIndex = lapIndex;
        this.slotType = 0;
        final boolean completed = false;
        this.optionCount = 0;
        this.completed = completed;
        this.pendingRaceSlot = -1;
        this.hasPending = false;
        this.randomized = false;
        this.replay = false;
        this.pendingIndex = -1;
        this.won = false;
        this.completed = completed;
        this.animC = null;
        this.animB = null;
        this.animA = null;
        this.bonusA = 0;
        this.bonusB = 0;
        this.bonusC = 0;
        this.bonusD = 0;
        this.bonusE = 0;
        this.timerB = -1;
        this.timerA = -1;
        this.hoverSlot = -1;
        this.hasTimer = false;
        this.phase = 1;
        this.hasPending = false;
        // Column 0 of a groupTable row is the entry count, so entry i sits at column i + 1.
        final int n = LookupTables.groupTable[raceIndex][lapIndex + 1];
        final int n2 = LookupTables.stateTable[n][0];
        this.entryType = LookupTables.stateTable[n][1];
        this.isSpecial = (LookupTables.stateTable[n][6] != 0);
        this.carModel = LookupTables.spriteFrames[n2][3];
        this.slotW = LookupTables.spriteFrames[n2][1];
        this.slotH = LookupTables.spriteFrames[n2][2];
        this.slotDepth = LookupTables.spriteFrames[n2][0];
        this.hoverSlot = -1;
        // Any carModel not listed gets the default background with offset 0.
        switch (this.carModel) {
            case 488: {
                this.bgColor = 6210279;
                this.bgOffset = 55;
                break;
            }
            case 494: {
                this.bgColor = 7823205;
                this.bgOffset = 48;
                break;
            }
            case 500: {
                this.bgColor = 6069735;
                this.bgOffset = 55;
                break;
            }
            default: {
                this.bgColor = 3551357;
                this.bgOffset = 0;
                break;
            }
        }
        // Entry type 6 preloads the option count from list 1 and starts pendingIndex at 0.
        switch (LookupTables.stateTable[n][1]) {
            case 6: {
                this.optionCount = this.getEntryCount(1);
                this.pendingIndex = 0;
                break;
            }
        }
        // When column 5 is set, both slot coordinates come from spriteFrames column 5 and the slot
        // type is 1.
        if (LookupTables.stateTable[n][5] != 0) {
            this.setSlot(LookupTables.spriteFrames[n2][5], LookupTables.spriteFrames[n2][5], -1, -1, 1);
        }
        else {
            this.setSlot(LookupTables.spriteFrames[n2][4], LookupTables.spriteFrames[n2][5], -1, -1, 0);
        }
        // If the level reports its current entry as locked, the special flag is cleared and
        // pendingIndex starts at 0.
        if (this.game.level.isCurrentLocked()) {
            this.isSpecial = false;
            this.pendingIndex = 0;
        }
        final int n5 = LookupTables.stateTable[n][1];
        final int n6;
        // A column 8 value of -1 means there is no animation row. The type-specific fields then
        // keep the values reset above.
        if ((n6 = LookupTables.stateTable[n][8]) == -1) {
            return;
        }
        // Type 1 reads five bonus values, type 4 two timer values, and type 3 a wait time and a
        // slot. All come from row 0 of the animation entry.
        switch (n5) {
            case 1: {
                this.bonusA = LookupTables.animationTable[n6][0][1];
                this.bonusB = LookupTables.animationTable[n6][0][2];
                this.bonusC = LookupTables.animationTable[n6][0][3];
                this.bonusD = LookupTables.animationTable[n6][0][4];
                this.bonusE = LookupTables.animationTable[n6][0][5];
                break;
            }
            case 4: {
                this.timerA = LookupTables.animationTable[n6][0][1];
                this.timerB = LookupTables.animationTable[n6][0][2];
                this.hasTimer = true;
                break;
            }
            case 3: {
                this.waitTime = LookupTables.animationTable[n6][0][1];
                this.pendingRaceSlot = LookupTables.animationTable[n6][0][2];
                break;
            }
        }
    }

    /**
     * Outside play, builds one menu item per entry of the group. In play, chooses the locked entry
     * and links the next menu.
     */
    public final void enter(final int raceIndex, final boolean isPlayingLevel) {
        final MenuScreen input = this.game.input;
        this.raceIndex = raceIndex;
        if (!isPlayingLevel) {
            this.game.accessible = false;
            this.game.uploadFlags = 0;
        }
        input.onlineRace = isPlayingLevel;
        int groupTable;
        final int n = groupTable = LookupTables.groupTable[raceIndex][0];
        int i = 0;
        int n2 = -1;
        // A locked entry must be the last in its group. It is left out of the item count and its
        // index kept in n2, which stays -1 if none is found.
        while (i < n) {
            if (this.isLocked(this.getRaceEntry(raceIndex, i))) {
                GameScreen.assertCondition(i == n - 1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 238, this.game);
                n2 = i;
                --groupTable;
                break;
            }
            ++i;
        }
        if (!isPlayingLevel) {
            input.raceItems = null;
            input.raceMenu = null;
            // Each item code is a per-type base plus 1 when hasFlag holds. Type 1 with the flag
            // gives 87, and types outside 0 to 6 give 0.
            input.raceItems = new MenuItem[groupTable];
            for (int j = 0; j < groupTable; ++j) {
                final int raceEntry = this.getRaceEntry(raceIndex, j);
                int n3 = 0;
                if (hasFlag(raceEntry)) {
                    n3 = 1;
                }
                final int n4 = LookupTables.stateTable[raceEntry][1];
                int n5 = 0;
                switch (n4) {
                    case 0: {
                        n5 = n3 + 84;
                        break;
                    }
                    case 1: {
                        n5 = n3 + 86;
                        break;
                    }
                    case 2: {
                        n5 = n3 + 82;
                        break;
                    }
                    case 3: {
                        n5 = n3 + 80;
                        break;
                    }
                    case 4: {
                        n5 = n3 + 78;
                        break;
                    }
                    case 5: {
                        n5 = n3 + 76;
                        break;
                    }
                    case 6: {
                        n5 = n3 + 88;
                        break;
                    }
                }
                input.raceItems[j] = new MenuItem(n5, 6, -1, null);
            }
            input.raceMenu = new Link(0, input.raceItems, groupTable, 6);
            input.raceMenu.visibleRows = 2;
            input.tierMenu.link(input.raceMenu);
            return;
        }
        this.game.level.awaitingLap = false;
        this.game.accessible = true;
        this.choose(n2);
        // Bit 0 of uploadFlags picks the save menu over the help menu.
        if ((this.game.uploadFlags & 0x1) != 0x0) {
            input.currentMenu.link(input.prizeCarMenu);
            return;
        }
        input.currentMenu.link(input.carMenu);
    }

    /**
     * Does nothing for a locked entry. A non-empty list 0 leads to fixedCarMenu with its first value.
     * Otherwise list 1 decides between carMenu and prizeCarMenu.
     */
    public final void choose(final int lapIndex) {
        final MenuScreen input = this.game.input;
        this.lapIndex = lapIndex;
        if (!this.isCurrentLocked()) {
            this.getCurrentEntry();
            final int entryCount = this.getEntryCount(0);
            input.carIndex = 0;
            if (entryCount > 0) {
                this.awaitingLap = true;
                input.setPreviewCar(this.getEntryValue(0, 0));
                input.raceMenu.link(input.fixedCarMenu);
                return;
            }
            final int n = this.getEntryCount(1);
            int n2 = 0;
            for (int i = 0; i < n; ++i) {
                if (this.game.audio.isUnlocked(this.getEntryValue(1, i))) {
                    ++n2;
                }
            }
            // This branch is taken when every list-1 value is owned, including when the list is
            // empty. The message is queued only for a non-empty list.
            if (n2 == n) {
                if (n != 0) {
                    final WidgetContainer widgetContainer = new WidgetContainer(this.game);
                    widgetContainer.addItem(new ScrollWindow(this.game, new TextItem(this.game, this.game.display, this.game.strings.texts[415])));
                    this.game.audioMixer.enqueue(widgetContainer, -1);
                }
                this.awaitingLap = false;
                input.setPreviewCar(this.game.audio.lastCar);
                input.raceMenu.link(input.carMenu);
                return;
            }
            this.awaitingLap = false;
            input.setPreviewCar(this.getEntryValue(1, 0));
            input.raceMenu.link(input.prizeCarMenu);
        }
    }

    /**
     * Actions 3 and 1 end by reselecting the entry, closing the menu, redrawing and entering state
     * 8192. Action 2 does not.
     */
    public final void onKey(final int n, final int n2) {
        final MenuScreen input = this.game.input;
        final Link currentMenu = input.currentMenu;
        final boolean currentLocked = this.isCurrentLocked();
        boolean b = false;
        switch (n) {
            case 3: {
                this.game.level.pendingChoice = input.carIndex + 1;
                this.game.level.choice = n2;
                b = true;
                break;
            }
            case 2: {
                if (!currentLocked) {
                    if (this.game.audio.isUnlocked(n2)) {
                        final WidgetContainer widgetContainer = new WidgetContainer(this.game);
                        widgetContainer.addItem(new ScrollWindow(this.game, new TextItem(this.game, this.game.display, this.game.strings.texts[414])));
                        this.game.audioMixer.enqueue(widgetContainer, -1);
                        currentMenu.link(null);
                    }
                    else {
                        this.game.level.pendingChoice = input.carIndex + 1;
                        input.setPreviewCar(this.game.audio.lastCar);
                        currentMenu.link(input.carMenu);
                    }
                }
                else {
                    this.game.level.pendingChoice = 4;
                    input.setPreviewCar(this.game.audio.game.audio.lastCar);
                    currentMenu.link(input.carMenu);
                }
                // Action 2 sets these whichever branch ran above.
                this.rejected = true;
                this.awaitingLap = false;
                break;
            }
            case 1: {
                this.choice = n2;
                this.game.audio.lastCar = n2;
                // When locked with uploadFlags bit 0 set, the entry is reselected here but the menu
                // and state are left as they are.
                if (currentLocked && (this.game.uploadFlags & 0x1) != 0x0) {
                    this.game.cameraController.startDownload(this.game.cameraController.contentId);
                    input.carMenu.link(input.transferMenu);
                    input.transferMenu.parent = input.leaderboardMenu;
                    this.select(this.raceIndex, this.lapIndex);
                    break;
                }
                b = true;
                break;
            }
        }
        if (b) {
            this.select(this.raceIndex, this.lapIndex);
            currentMenu.link(null);
            this.game.redraw();
            this.game.setState(8192);
        }
    }

    public final int getCurrentEntry() {
        return this.getRaceEntry(this.raceIndex, this.lapIndex);
    }

    public final int getCurrentTrack() {
        // raceIndex must be 0 to 8, and lapIndex below the group's entry count.
        GameScreen.assertCondition(this.raceIndex >= 0 && this.raceIndex < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 619, this.game);
        GameScreen.assertCondition(this.lapIndex >= 0 && this.lapIndex < LookupTables.groupTable[this.raceIndex][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 621, this.game);
        return LookupTables.stateTable[LookupTables.groupTable[this.raceIndex][this.lapIndex + 1]][8];
    }

    public final int getRaceEntry(final int n, final int n2) {
        GameScreen.assertCondition(n >= 0 && n < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 576, this.game);
        GameScreen.assertCondition(n2 >= 0 && n2 < LookupTables.groupTable[n][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 578, this.game);
        return LookupTables.groupTable[n][n2 + 1];
    }

    /**
     * Counts the group's entries whose column 7 is zero. A group of 4 with one locked entry gives
     * 3.
     */
    public static int countEntries(final int n) {
        int n2 = LookupTables.groupTable[n][0];
        for (int i = 0; i < LookupTables.groupTable[n][0]; ++i) {
            if (LookupTables.stateTable[LookupTables.groupTable[n][i + 1]][7] != 0) {
                --n2;
            }
        }
        return n2;
    }

    /**
     * n is an entry index from 0 to 34.
     */
    public final boolean isLocked(final int n) {
        GameScreen.assertCondition(n >= 0 && n < 35, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 605, this.game);
        return LookupTables.stateTable[n][7] != 0;
    }

    public final boolean isCurrentLocked() {
        return this.isLocked(this.getCurrentEntry());
    }

    /**
     * Element 0 of each list holds its length and the values follow, so value n2 is read from n2 +
     * 1.
     */
    public final int getEntryValue(final int n, final int n2) {
        GameScreen.assertCondition(n2 >= 0 && n2 < this.getEntryCount(n), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 632, this.game);
        return LookupTables.eventTable[this.getCurrentEntry()][n][n2 + 1];
    }

    public final int getEntryCount(final int n) {
        GameScreen.assertCondition(n == 1 || n == 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 639, this.game);
        return LookupTables.eventTable[this.getCurrentEntry()][n][0];
    }

    /**
     * True when list 0 of entry n is non-empty.
     */
    public static boolean hasFlag(final int n) {
        return LookupTables.eventTable[n][0][0] != 0;
    }

    /**
     * Picks a choice from 0 to 32, a group from 0 to 8, and an entry index below countEntries for
     * that group. Then it starts the race as if from outside play.
     */
    public final void randomize() {
        this.choice = Math.abs(this.game.nextRandom()) % 33;
        final int abs = Math.abs(this.game.nextRandom());
        final int abs2 = Math.abs(this.game.nextRandom()) % countEntries(abs % 9);
        this.awaitingLap = false;
        this.game.level.rejected = false;
        this.game.input.onlineRace = false;
        this.game.accessible = false;
        this.game.uploadFlags = 0;
        this.select(abs % 9, abs2);
        this.randomized = true;
        this.game.redraw();
        this.game.setState(8192);
    }
}
