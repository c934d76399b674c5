package unnamed;

/**
 * Holds the chosen tier and race, plus the per-race settings read from LookupTables.
 */
final class RaceSelector
{
    private GameScreen game;

    public int tier;
    public int raceInTier;
    public int routeType;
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
    public int timeLimitSeconds;
    public int pendingRaceSlot;
    public int bonusA;
    public int comboStepInterval;
    public int comboMaxMultiplier;
    public int comboTimeout;
    public int hitCooldown;
    public int menuSlot;
    public boolean bonusUnlocked;
    public int timerA;
    public int timerB;
    public boolean hasTimer;
    public int bgSprite;
    public int bgColor;
    public int bgOffset;
    public boolean prizePicked;
    public int frameIndex;
    public int pendingChoice;
    public int playerCar;
    public int route;
    public int altRoute;
    public int slotW;
    public int slotH;
    public int terrain;
    public boolean isSpecial;
    public boolean replay;
    public boolean fixedCar;
    public boolean awardsMuted;
    public boolean active;
    BezAnim animA;
    BezAnim animB;
    BezAnim animC;
    int animCount;
    BezAnim[] animList;
    public int timeLimit;
    public boolean isDuel;
    public int racers;
    public boolean busted;
    public int carCount;

    public RaceSelector(final GameScreen owner) {
        this.game = owner;
        this.randomized = false;
    }

    /**
     * Only route, altRoute and routeType are stored. frameIndex and menuSlot are always reset to
     * -1.
     */
    private void setRoute(final int route, final int altRoute, final int unusedSlot, final int unusedType, final int routeType) {
        this.route = route;
        this.frameIndex = -1;
        this.altRoute = altRoute;
        this.menuSlot = -1;
        this.routeType = routeType;
    }

    /**
     * Resets all per-race state, then loads the settings for race raceInTier of the tier.
     */
    public final void select(final int tier, final int raceInTier) {
        this.tier = tier;
        this.raceInTier = raceInTier;
        this.routeType = 0;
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
        this.comboStepInterval = 0;
        this.comboMaxMultiplier = 0;
        this.comboTimeout = 0;
        this.hitCooldown = 0;
        this.timerB = -1;
        this.timerA = -1;
        this.hoverSlot = -1;
        this.hasTimer = false;
        this.phase = 1;
        this.hasPending = false;
        // Column 0 of a tierRaces row is the race count, so race i sits at column i + 1.
        final int race = LookupTables.tierRaces[tier][raceInTier + 1];
        final int raceTier = LookupTables.raceTable[race][0];
        this.entryType = LookupTables.raceTable[race][1];
        this.isSpecial = (LookupTables.raceTable[race][6] != 0);
        this.bgSprite = LookupTables.tierTracks[raceTier][3];
        this.slotW = LookupTables.tierTracks[raceTier][1];
        this.slotH = LookupTables.tierTracks[raceTier][2];
        this.terrain = LookupTables.tierTracks[raceTier][0];
        this.hoverSlot = -1;
        // Any bgSprite not listed gets the default background with offset 0.
        switch (this.bgSprite) {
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
        switch (LookupTables.raceTable[race][1]) {
            case 6: {
                this.optionCount = this.getEntryCount(1);
                this.pendingIndex = 0;
                break;
            }
        }
        // When column 5 is set, both routes come from tierTracks column 5 and the route type is
        // 1.
        if (LookupTables.raceTable[race][5] != 0) {
            this.setRoute(LookupTables.tierTracks[raceTier][5], LookupTables.tierTracks[raceTier][5], -1, -1, 1);
        }
        else {
            this.setRoute(LookupTables.tierTracks[raceTier][4], LookupTables.tierTracks[raceTier][5], -1, -1, 0);
        }
        // If the level reports its current entry as locked, the special flag is cleared and
        // pendingIndex starts at 0.
        if (this.game.race.isCurrentLocked()) {
            this.isSpecial = false;
            this.pendingIndex = 0;
        }
        final int type = LookupTables.raceTable[race][1];
        final int settingsRow;
        // A column 8 value of -1 means there is no settings row. The type-specific fields then
        // keep the values reset above.
        if ((settingsRow = LookupTables.raceTable[race][8]) == -1) {
            return;
        }
        // Type 1 reads five values (the last four drive the drift combo), type 4 two timer values,
        // and type 3 a time limit and a slot. All come from row 0 of the settings entry.
        switch (type) {
            case 1: {
                this.bonusA = LookupTables.raceSettings[settingsRow][0][1];
                this.comboStepInterval = LookupTables.raceSettings[settingsRow][0][2];
                this.comboMaxMultiplier = LookupTables.raceSettings[settingsRow][0][3];
                this.comboTimeout = LookupTables.raceSettings[settingsRow][0][4];
                this.hitCooldown = LookupTables.raceSettings[settingsRow][0][5];
                break;
            }
            case 4: {
                this.timerA = LookupTables.raceSettings[settingsRow][0][1];
                this.timerB = LookupTables.raceSettings[settingsRow][0][2];
                this.hasTimer = true;
                break;
            }
            case 3: {
                this.timeLimitSeconds = LookupTables.raceSettings[settingsRow][0][1];
                this.pendingRaceSlot = LookupTables.raceSettings[settingsRow][0][2];
                break;
            }
        }
    }

    /**
     * Outside play, builds one menu item per entry of the group. In play, chooses the locked entry
     * and links the next menu.
     */
    public final void enter(final int tier, final boolean isPlayingLevel) {
        final MenuScreen menuScreen = this.game.menus;
        this.tier = tier;
        if (!isPlayingLevel) {
            this.game.accessible = false;
            this.game.uploadFlags = 0;
        }
        menuScreen.onlineRace = isPlayingLevel;
        int itemCount;
        final int raceCount = itemCount = LookupTables.tierRaces[tier][0];
        int i = 0;
        int lockedRace = -1;
        // A locked race must be the last in its tier. It is left out of the item count and its
        // index kept in lockedRace, which stays -1 if none is found.
        while (i < raceCount) {
            if (this.isLocked(this.getRaceEntry(tier, i))) {
                GameScreen.assertCondition(i == raceCount - 1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 238, this.game);
                lockedRace = i;
                --itemCount;
                break;
            }
            ++i;
        }
        if (!isPlayingLevel) {
            menuScreen.raceItems = null;
            menuScreen.raceMenu = null;
            // Each item code is a per-type base plus 1 when hasFixedCar holds. Type 1 with a fixed
            // car gives 87, and types outside 0 to 6 give 0.
            menuScreen.raceItems = new MenuItem[itemCount];
            for (int j = 0; j < itemCount; ++j) {
                final int raceEntry = this.getRaceEntry(tier, j);
                int fixedCarOffset = 0;
                if (hasFixedCar(raceEntry)) {
                    fixedCarOffset = 1;
                }
                final int type = LookupTables.raceTable[raceEntry][1];
                int textId = 0;
                switch (type) {
                    case 0: {
                        textId = fixedCarOffset + 84;
                        break;
                    }
                    case 1: {
                        textId = fixedCarOffset + 86;
                        break;
                    }
                    case 2: {
                        textId = fixedCarOffset + 82;
                        break;
                    }
                    case 3: {
                        textId = fixedCarOffset + 80;
                        break;
                    }
                    case 4: {
                        textId = fixedCarOffset + 78;
                        break;
                    }
                    case 5: {
                        textId = fixedCarOffset + 76;
                        break;
                    }
                    case 6: {
                        textId = fixedCarOffset + 88;
                        break;
                    }
                }
                menuScreen.raceItems[j] = new MenuItem(textId, 6, -1, null);
            }
            menuScreen.raceMenu = new Link(0, menuScreen.raceItems, itemCount, 6);
            menuScreen.raceMenu.visibleRows = 2;
            menuScreen.tierMenu.link(menuScreen.raceMenu);
            return;
        }
        this.game.race.fixedCar = false;
        this.game.accessible = true;
        this.choose(lockedRace);
        // Bit 0 of uploadFlags picks the save menu over the help menu.
        if ((this.game.uploadFlags & 0x1) != 0x0) {
            menuScreen.currentMenu.link(menuScreen.prizeCarMenu);
            return;
        }
        menuScreen.currentMenu.link(menuScreen.carMenu);
    }

    /**
     * Does nothing for a locked entry. A non-empty list 0 leads to fixedCarMenu with its first value.
     * Otherwise list 1 decides between carMenu and prizeCarMenu.
     */
    public final void choose(final int raceInTier) {
        final MenuScreen menuScreen = this.game.menus;
        this.raceInTier = raceInTier;
        if (!this.isCurrentLocked()) {
            this.getCurrentEntry();
            final int entryCount = this.getEntryCount(0);
            menuScreen.carIndex = 0;
            if (entryCount > 0) {
                this.fixedCar = true;
                menuScreen.setPreviewCar(this.getEntryValue(0, 0));
                menuScreen.raceMenu.link(menuScreen.fixedCarMenu);
                return;
            }
            final int prizeCount = this.getEntryCount(1);
            int ownedCount = 0;
            for (int i = 0; i < prizeCount; ++i) {
                if (this.game.profile.isUnlocked(this.getEntryValue(1, i))) {
                    ++ownedCount;
                }
            }
            // This branch is taken when every list-1 value is owned, including when the list is
            // empty. The message is queued only for a non-empty list.
            if (ownedCount == prizeCount) {
                if (prizeCount != 0) {
                    final WidgetContainer widgetContainer = new WidgetContainer(this.game);
                    widgetContainer.addItem(new ScrollWindow(this.game, new TextItem(this.game, this.game.textFont, this.game.strings.texts[415])));
                    this.game.popups.enqueue(widgetContainer, -1);
                }
                this.fixedCar = false;
                menuScreen.setPreviewCar(this.game.profile.lastCar);
                menuScreen.raceMenu.link(menuScreen.carMenu);
                return;
            }
            this.fixedCar = false;
            menuScreen.setPreviewCar(this.getEntryValue(1, 0));
            menuScreen.raceMenu.link(menuScreen.prizeCarMenu);
        }
    }

    /**
     * Actions 3 and 1 end by reselecting the entry, closing the menu, redrawing and entering state
     * 8192. Action 2 does not.
     */
    public final void pickCar(final int kind, final int car) {
        final MenuScreen menuScreen = this.game.menus;
        final Link currentMenu = menuScreen.currentMenu;
        final boolean currentLocked = this.isCurrentLocked();
        boolean startRace = false;
        switch (kind) {
            case 3: {
                this.game.race.pendingChoice = menuScreen.carIndex + 1;
                this.game.race.playerCar = car;
                startRace = true;
                break;
            }
            case 2: {
                if (!currentLocked) {
                    if (this.game.profile.isUnlocked(car)) {
                        final WidgetContainer widgetContainer = new WidgetContainer(this.game);
                        widgetContainer.addItem(new ScrollWindow(this.game, new TextItem(this.game, this.game.textFont, this.game.strings.texts[414])));
                        this.game.popups.enqueue(widgetContainer, -1);
                        currentMenu.link(null);
                    }
                    else {
                        this.game.race.pendingChoice = menuScreen.carIndex + 1;
                        menuScreen.setPreviewCar(this.game.profile.lastCar);
                        currentMenu.link(menuScreen.carMenu);
                    }
                }
                else {
                    this.game.race.pendingChoice = 4;
                    menuScreen.setPreviewCar(this.game.profile.game.profile.lastCar);
                    currentMenu.link(menuScreen.carMenu);
                }
                // Action 2 sets these whichever branch ran above.
                this.prizePicked = true;
                this.fixedCar = false;
                break;
            }
            case 1: {
                this.playerCar = car;
                this.game.profile.lastCar = car;
                // When locked with uploadFlags bit 0 set, the entry is reselected here but the menu
                // and state are left as they are.
                if (currentLocked && (this.game.uploadFlags & 0x1) != 0x0) {
                    this.game.scoreSync.startDownload(this.game.scoreSync.contentId);
                    menuScreen.carMenu.link(menuScreen.transferMenu);
                    menuScreen.transferMenu.parent = menuScreen.leaderboardMenu;
                    this.select(this.tier, this.raceInTier);
                    break;
                }
                startRace = true;
                break;
            }
        }
        if (startRace) {
            this.select(this.tier, this.raceInTier);
            currentMenu.link(null);
            this.game.redraw();
            this.game.setState(8192);
        }
    }

    public final int getCurrentEntry() {
        return this.getRaceEntry(this.tier, this.raceInTier);
    }

    public final int getSettingsRow() {
        // tier must be 0 to 8, and raceInTier below the tier's race count.
        GameScreen.assertCondition(this.tier >= 0 && this.tier < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 619, this.game);
        GameScreen.assertCondition(this.raceInTier >= 0 && this.raceInTier < LookupTables.tierRaces[this.tier][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 621, this.game);
        return LookupTables.raceTable[LookupTables.tierRaces[this.tier][this.raceInTier + 1]][8];
    }

    public final int getRaceEntry(final int tier, final int raceInTier) {
        GameScreen.assertCondition(tier >= 0 && tier < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 576, this.game);
        GameScreen.assertCondition(raceInTier >= 0 && raceInTier < LookupTables.tierRaces[tier][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 578, this.game);
        return LookupTables.tierRaces[tier][raceInTier + 1];
    }

    /**
     * Counts the tier's races whose column 7 is zero. A tier of 4 with one locked race gives 3.
     */
    public static int countEntries(final int tier) {
        int count = LookupTables.tierRaces[tier][0];
        for (int i = 0; i < LookupTables.tierRaces[tier][0]; ++i) {
            if (LookupTables.raceTable[LookupTables.tierRaces[tier][i + 1]][7] != 0) {
                --count;
            }
        }
        return count;
    }

    /**
     * race is a raceTable row from 0 to 34.
     */
    public final boolean isLocked(final int race) {
        GameScreen.assertCondition(race >= 0 && race < 35, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 605, this.game);
        return LookupTables.raceTable[race][7] != 0;
    }

    public final boolean isCurrentLocked() {
        return this.isLocked(this.getCurrentEntry());
    }

    /**
     * Element 0 of each list holds its length and the values follow, so value index is read from
     * index + 1.
     */
    public final int getEntryValue(final int list, final int index) {
        GameScreen.assertCondition(index >= 0 && index < this.getEntryCount(list), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 632, this.game);
        return LookupTables.raceCars[this.getCurrentEntry()][list][index + 1];
    }

    public final int getEntryCount(final int list) {
        GameScreen.assertCondition(list == 1 || list == 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 639, this.game);
        return LookupTables.raceCars[this.getCurrentEntry()][list][0];
    }

    /**
     * True when list 0 (the fixed cars) of the race is non-empty.
     */
    public static boolean hasFixedCar(final int race) {
        return LookupTables.raceCars[race][0][0] != 0;
    }

    /**
     * Picks a player car from 0 to 32, a tier from 0 to 8, and a race below countEntries for that
     * tier. Then it starts the race as if from outside play.
     */
    public final void randomize() {
        this.playerCar = Math.abs(this.game.nextRandom()) % 33;
        final int random = Math.abs(this.game.nextRandom());
        final int raceInTier = Math.abs(this.game.nextRandom()) % countEntries(random % 9);
        this.fixedCar = false;
        this.game.race.prizePicked = false;
        this.game.menus.onlineRace = false;
        this.game.accessible = false;
        this.game.uploadFlags = 0;
        this.select(random % 9, raceInTier);
        this.randomized = true;
        this.game.redraw();
        this.game.setState(8192);
    }
}
