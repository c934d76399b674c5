/*
 * Runs the game's front-end menus. init() builds a tree of Link menus whose MenuItems carry an
 * action code, a value and a target menu. update() walks a staged loading sequence, then serves
 * the live menu: delayed car-preview loads, the reward ticker, online replies and camera easing.
 * handleInput() turns a joypad bit mask into cursor moves, left/right adjustments, prompt answers
 * and item actions. paint() draws the splash, help pages, tier and score screens, prompts and the
 * 3D scene for whatever is current. The shared state is currentMenu, subState, stage and the
 * preview-car fields, and init() must run before update(), handleInput() or paint().
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

/**
 * One instance serves every menu screen. Navigation always goes through setMenu, which resets the
 * cursor and scroll state, and each opened child gets its parent link set so goBack can return to
 * it.
 */
final class MenuScreen {
  /**
   * Owning screen, used for drawing, fonts, strings, profile, race selection, score sync and
   * popups; every method here reaches those through it.
   */
  private GameScreen game;
  
  /**
   * Horizontal offset of the reward-screen ticker. paint() draws the ticker at screenWidth -
   * tickerScroll, and update() adds 1 per frame and wraps it back to -20.
   */
  private int tickerScroll;
  /**
   * Name text of the reward slot under the list cursor, shown by the ticker; update() asserts it
   * is set while rewardMenu is current.
   */
  private String tickerText;
  /**
   * Tier the tier and leaderboard screens show, kept in 0..8 by the left/right handling. It also
   * indexes scoreSync.leaderboardKeys and the per-tier lookup tables.
   */
  int focusedTier;
  /**
   * Race-list cursor saved when a race entry (action 6) is chosen, and reset to 0 when progress is
   * cleared.
   */
  private int lastCursor;
  /**
   * Highlighted row of the online score table, 0..9. drawScores pulls it back onto the last real
   * entry, and the up/down paging sets it to 9 or 0 after a new page is requested.
   */
  int scoreRow;
  /**
   * Car picked in carMenu or garageMenu, 0..35. Left/right moves it only across cars whose
   * unlocked flag is 1, and each change is written back to profile.lastCar.
   */
  int selectedCar;
  /**
   * Depending on the screen, either a position in one of the race's entry lists (prize or fixed
   * cars) or, after a shared entry was picked online, a car id itself. Values of -1 suppress the
   * chosen-car diamond.
   */
  int carIndex;
  /**
   * Car whose model occupies carModels[0] and whose stats the diamond shows. Stage 0 sets -1 so
   * the first setPreviewCar call always counts as a change.
   */
  private int previewCar;
  /**
   * Set when the current race was entered from the online leaderboard path. It changes which car
   * list goBack and the car screens use, and how stage 8 returns to onlineMenu.
   */
  boolean onlineRace;
  /**
   * Read by stage 8 when returning to onlineMenu: when set, transferMenu opens instead of
   * rerunning onlineMenu's first item.
   */
  boolean pendingUpload;
  /**
   * Mode of the screen. 0 is the plain menu, 1 the help page, 4 the two-row prompt and 5 the paged
   * message box. 2 is cleared by goBack. paint() and handleInput() branch on it before anything
   * else.
   */
  byte subState;
  /**
   * subState to restore when a prompt or message box opens. handleInput copies it back before
   * deciding what the answer means.
   */
  private byte prevSubState;
  /**
   * Action a confirmed prompt performs: 1 registers the name, 2 makes the platform request, 3
   * clears progress, 4 switches language and 5 requests exit.
   */
  private int pendingAction;
  /**
   * Prompt row under the cursor, clamped to 0 or 1. Confirming with row 0 runs pendingAction, and
   * confirming with row 1 just closes the prompt.
   */
  int promptRow;
  private int mainItemCount;
  private boolean pendingRedraw;
  private boolean musicStarted;
  /**
   * Loading step. It runs -1 to 9 while update() loads one resource group per call; 10 is the
   * splash waiting for a key or 10 seconds, and 11 is the live menu.
   */
  int stage;
  /**
   * Running sum of the millis passed to update(), the clock for previewDeadline.
   */
  private int elapsedTime;
  /**
   * elapsedTime after which the pending preview may be loaded. setPreviewCar, goBack and every
   * update outside the loading and live stages push it 1000 ms ahead.
   */
  private int previewDeadline;
  /**
   * True while carModels[0] does not hold previewCar yet. render3D skips the preview car until it
   * clears, and paint() shows the waiting sprite while it is set and the deadline has passed.
   */
  private boolean previewPending;
  /**
   * Set by paint() after the waiting sprite has been drawn. update() loads the model only when
   * this is set, so the sprite reaches the screen before the blocking load.
   */
  private boolean waitSpriteShown;
  /**
   * Spin of the preview car. It grows by millis/2 each live update and render3D turns it into
   * degrees with >> 5. Example: 40 ms frames add 20, about 15.6 degrees per second.
   */
  private int rotationAngle;
  private int lineHeight;
  /**
   * Index of the first menu row drawn. The up/down handlers move it past hidden items, and paint()
   * clears it when every row fits or the cursor is on row 0.
   */
  int scrollStart;
  private int titleId;
  /**
   * Blocks a second message box from opening while one is up; the stage-8 layout path sets it and
   * the box's dismissal clears it.
   */
  private boolean isBusy;
  /**
   * Request for the stage-8 message box (text 47). Before stage 11 it stays set, so the box can
   * only open once the menu is live.
   */
  private boolean needsLayout;
  boolean introDone;
  private boolean hintShown;
  /**
   * Wrapped line count of currentText, used by the message box's scroll limits and the more-below
   * arrow.
   */
  private int lineCount;
  /**
   * First wrapped line shown in the message box; it is drawn from scrollPos to scrollPos +
   * visibleLines.
   */
  private int scrollPos;
  /**
   * Lines shown at once in the message box, copied from linesPerPage when the box or prompt opens.
   */
  private int visibleLines;
  /**
   * Text of the open prompt or message box, drawn by paint() in subStates 4 and 5.
   */
  private String currentText;
  
  /**
   * Item text colours set in init().
   */
  private int itemColor;
  private int itemShadowColor;
  /**
   * Message-box geometry, computed in update() stage 0 from the screen size. Example: a 240x320
   * screen gives padding 15, boxWidth 210, boxLeft 15, boxHeight 160 and, with a 16 px menu line,
   * 10 linesPerPage.
   */
  private int padding;
  private int boxWidth;
  private int boxHeight;
  private int rowHeight;
  private int boxTop;
  private int boxLeft;
  private int linesPerPage;
  /**
   * Current camera offsets in 1/256 units; render3D multiplies by 0.00390625, so camZ 1064 becomes
   * 4.15625.
   */
  private int camX;
  private int camY;
  private int camZ;
  /**
   * Camera pose that update() eases toward each live frame; it is chosen per menu kind, or forced
   * to the popup pose while a popup is shown.
   */
  private int targetCamX;
  private int targetCamY;
  private int targetCamZ;
  /**
   * Current and target rotations in degrees, eased like the offsets. rotZ has no target and stays
   * 0 after stage 0.
   */
  private int rotX;
  private int targetRotX;
  private int rotY;
  private int targetRotY;
  private int rotZ;
  /**
   * Scene meshes loaded in stage 6 and drawn for menu kinds 1, 2 and 3; unload() drops them.
   */
  private Mesh[] menuModels = null;
  /**
   * Floor mesh drawn under the preview car. It is loaded in stage 7 with an opaque appearance
   * textured from carData.reflectionTexture.
   */
  private Mesh reflectionMesh;
  /**
   * Transform reused by every render3D call; it is reset to identity at the start of each frame.
   */
  private Transform worldTransform = new Transform();
  
  MenuItem[] mainItems;
  Link mainMenu;
  private MenuItem[] rewardItems;
  Link rewardMenu;
  private MenuItem[] languageItems;
  public Link languageMenu;
  private MenuItem[] carItems;
  Link carMenu;
  private MenuItem[] prizeCarItems;
  Link prizeCarMenu;
  private MenuItem[] fixedCarItems;
  Link fixedCarMenu;
  private MenuItem[] tierItems;
  Link tierMenu;
  public MenuItem[] raceItems;
  public Link raceMenu;
  private MenuItem[] garageItems;
  Link garageMenu;
  private MenuItem[] settingsItems;
  Link settingsMenu;
  private MenuItem[] helpTopicItems;
  Link helpTopicMenu;
  private MenuItem[] onlineItems;
  Link onlineMenu;
  private MenuItem[] rosterItems;
  Link rosterMenu;
  private MenuItem[] newsItems;
  private Link newsMenu;
  private MenuItem[] rankItems;
  private Link rankMenu;
  private MenuItem[] rosterDetailItems;
  private MenuItem[] hintItems;
  Link hintMenu;
  private MenuItem[] statsItems;
  private Link rosterDetailMenu;
  private MenuItem[] leaderboardItems;
  Link leaderboardMenu;
  private MenuItem[] transferItems;
  Link transferMenu;
  /**
   * Menu being shown and driven. handleInput indexes its items directly, so it must be non-null
   * once stage reaches 11.
   */
  Link currentMenu;
  /**
   * Menu stage 8 reopens after loading. Null means mainMenu; action 7 sets tierMenu, action 10
   * mainMenu and the online entry onlineMenu.
   */
  Link returnMenu;
  /**
   * Three 3D car slots created in stage 3. Slot 0 is the preview car, and slots 1 and 2 hold the
   * fixed models 6 and 20 for the main scene.
   */
  private CarModel[] carModels;
  /**
   * Car stats and shared 3D resources, created in init() and dropped by release().
   */
  CarData carData;
  /**
   * True only while the reward list draws itself inside paint(), so list code can tell that call
   * apart.
   */
  public static boolean drawingScroll = false;
  
  /**
   * Only stores the owner. init() must run before any other method because they all read the menus
   * it builds.
   */
  public MenuScreen(GameScreen game) {
    this.game = game;
  }
  
  /**
   * Out-of-range cars fall back to 0. Only an actual change resets the preview and arms a 1000 ms
   * delay. Calling again with the same car does not restart the delay.
   */
  final void setPreviewCar(int car) {
    if ((car < 0) || (car >= 36)) {
      car = 0;
    }
    if (car != previewCar)
    {
      game.owner.preview.reset();
      // Example: elapsedTime 5000 gives a deadline of 6000. After that, paint() shows sprite 600
      // and sets waitSpriteShown, and the next update() loads carModels[0] for this car.
      previewDeadline = (elapsedTime + 1000);
      previewPending = true;
      previewCar = car;
    }
  }
  
  /**
   * Runs the focused item's action. The action code passes through several independent checks in
   * turn: early screen actions, online actions (some of which return early), prompt and help
   * actions, the reward list, race actions, and finally opening item.target. One code can
   * therefore both do work and open its target, as action 47 does by setting up the race and then
   * opening carMenu through its target.
   */
  private void runMenuAction()
  {
    // The item is read once here; later steps may change currentMenu, but the target opened at the
    // end is still this item's.
    MenuItem item = currentMenu.items[currentMenu.index];
    int action = item.action;
    // Cleared only by action 10, so that starting a level does not also open the item's target.
    boolean openTarget = true;
    // Zeroing screenTime also restarts handleInput's 250 ms input guard and the blink phase used by
    // (screenTime >> 9 & 1), which toggles every 512 ms.
    game.screenTime = 0;
    game.cursorBarFrame = 0;
    
    // Action 1, the last main-menu item, opens the exit prompt: pendingAction 5 with text 45, the
    // same prompt goBack raises at the root.
    if (action == 1)
    {
      game.redraw();
      beginPendingAction(5, 45, true);
      game.layoutForItem(game, this, currentMenu);
    }
    else if (action == 2)
    {
      goBack();
    }
    // Action 41 comes from the roster rows, whose value (1..5 or 1..10) is sent as the rating
    // before rosterDetailMenu opens.
    if (action == 41)
    {
      int value = item.value;
      game.scoreSync.startRating(value);
      game.layoutForItem(game, this, currentMenu);
    }
    else if (action == 44)
    {
      game.scoreSync.startRecommend();
    }
    else if (action == 43)
    {
      // On rankMenu (kind 40) with no player rank, nothing else runs, not even the target switch.
      if ((currentMenu.kind == 40) && (game.scoreSync.playerRank == 0))
      {
        return;
      }
      // Only items with value 0 start the default load. The entry inside rankMenu has value 1 and
      // just falls through. If the load cannot start, the user is moved up to the parent and the
      // item's target is not opened.
      if ((item.value == 0) && (!game.scoreSync.startLoadDefault(false)))
      {
        setMenu(currentMenu.parent);
        return;
      }
    }
    else if (action == 40)
    {
      // Only the item leading to leaderboardMenu fetches scores for the focused tier. On failure the
      // user is sent to the parent and text 334 is queued.
      if (currentMenu.items[currentMenu.index].target == leaderboardMenu)
      {
        // The focused tier's leaderboard key chooses the table to fetch.
        if (!game.scoreSync.startLoadNamed(true, game.scoreSync.leaderboardKeys[focusedTier]))
        {
          setMenu(currentMenu.parent);
          WidgetContainer messageMenu = new WidgetContainer(game);
          messageMenu.addItem(new ScrollWindow(game, new TextItem(game, game.textFont, game.strings.texts[334])));
          game.popups.enqueue(messageMenu, -1);
          return;
        }
        // The share tip is queued only once per profile; the flag is saved right away through
        // profile.erase().
        if (!game.profile.shareTipShown)
        {
          WidgetContainer messageMenu = new WidgetContainer(game);
          messageMenu.addItem(new ScrollWindow(game, new TextItem(game, game.textFont, game.strings.texts[385])));
          game.popups.enqueue(messageMenu, -1);
          game.profile.shareTipShown = true;
          game.profile.erase();
        }
      }
      // Each entry to the leaderboard starts with the top row highlighted.
      scoreRow = 0;
    }
    else if (action == 47)
    {
      // Without a ready, non-failed request the leaderboard item does nothing, not even open
      // carMenu.
      if ((!game.scoreSync.dataRequestReady) || (game.scoreSync.failed))
      {
        return;
      }
      // uploadFlags is rebuilt from zero: a picked shared entry sets bits 1 and 2, and the
      // player's own race sets bit 2 only.
      game.uploadFlags = 0;
      // With rows loaded, entryExtras[scoreRow] must read "scene,content". Example: "12,abc" gives
      // sceneId 12 and contentId "abc".
      if (game.scoreSync.loadedCount != 0)
      {
        String token = game.scoreSync.entryExtras[scoreRow].trim();
        int commaPos = token.indexOf(',');
        GameScreen.assertCondition(commaPos != -1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 183, game);
        int sceneId = Integer.parseInt(token.substring(0, commaPos));
        game.scoreSync.contentId = token.substring(commaPos + 1);
        
        game.race.prizePicked = true;
        // carIndex becomes the scene id itself, and setPreviewCar clamps anything outside 0..35
        // to 0.
        carIndex = sceneId;
        game.race.entryType = 4;
        setPreviewCar(carIndex);
        game.uploadFlags |= 1;
        game.uploadFlags |= 2;
      }
      else
      {
        // -1 keeps drawMenuOverlay from drawing the chosen-car diamond while onlineRace is
        // set.
        carIndex = -1;
        setPreviewCar(selectedCar);
        game.uploadFlags |= 2;
        game.clearGhost();
      }
      // The race is entered for the focused tier, and then the item's target (carMenu) opens below
      // for the car choice.
      game.race.enter(focusedTier, true);
    }
    else if (action == 45)
    {
      game.scoreSync.startUserStats();
    }
    
    // Actions 14, 13 and 131072 only open a prompt. The work is done in handleInput after row 0 is
    // confirmed, using pendingAction 3 (clear progress), 4 (language) and 2 (platform request).
    if (action == 14)
    {
      beginPendingAction(3, 33, true);
      game.layoutForItem(game, this, currentMenu);
    }
    if (action == 13)
    {
      beginPendingAction(4, 154, true);
      game.layoutForItem(game, this, currentMenu);
    }
    // Action 11 shows help topic item.value (0..3 for the help items) and sets subState 1, so
    // input and drawing go to the help page.
    if (action == 11)
    {
      game.redraw();
      showHelp(item.value, false);
      game.layoutForItem(game, this, currentMenu);
    }
    if (action == 131072)
    {
      beginPendingAction(2, 239, true);
      game.layoutForItem(game, this, currentMenu);
    }
    // Builds the scrolling list: one focusable ListMenu with 24 rows, sized to fit between the
    // header and the bottom bar.
    if (action == 22)
    {
      game.lists = null;
      RewardTracker rewards = game.rewards;
      // The header height is the title line plus 15 px plus the height of slot 0's icon. The list
      // then fills the rest down to 28 px above the bottom, less a 15 px gap.
      int iconHeight = rewards.app.getSpriteHeight(rewards.slots[0].spriteId);
      int headerHeight = game.titleFont.getLineHeight() + 15 + iconHeight;
      int listHeight = GameScreen.screenHeight - headerHeight - 28 - 15;
      game.listCount = 1;
      game.lists = new ListMenu[game.listCount];
      for (int i = 0; i < game.listCount; i++)
      {
        // The ticker starts at -20. paint() draws it at screenWidth - tickerScroll, so it begins
        // 20 px past its base x and moves 1 px left per update.
        tickerScroll = -20;
        game.lists[i] = new ListMenu(game);
        game.lists[i].setPosition(0, headerHeight);
        game.lists[i].setSize(GameScreen.screenWidth, listHeight);
        ListMenu scroller = game.lists[i];
        scroller.focusable = true;
        if (scroller.focusable) scroller.canScrollDown = true;
        game.lists[i].show(24);
      }
      ListMenu list = game.lists[0];
      TextLoader table = rewards.app.strings;
      // Row i reads rewards.slots[i], so that list needs at least 24 entries. Each row holds
      // string 251+i, a spacer, and either sprite 328 (when flag bit 0 is set) or a blank cell.
      for (int i = 0; i < 24; i++) {
        MenuBuilder builder = new MenuBuilder(rewards.app);
        builder.finish(2);
        
        rewards.app.statusText = "";
        rewards.app.statusText = (rewards.app.statusText + table.texts[(i + 251)]);
        builder.addItem(1, rewards.app.statusText, -1);
        
        rewards.app.statusText = "";
        rewards.app.statusText = (rewards.app.statusText + "    ");
        builder.addItem(1, rewards.app.statusText, -1);
        if ((rewards.slots[i].flags & 1) != 0) {
          builder.addItem(3, null, 328);
        } else {
          rewards.app.statusText = "";
          rewards.app.statusText = (rewards.app.statusText + " ");
          builder.addItem(1, rewards.app.statusText, -1);
        }
        list.addItem(builder);
      }
      tickerText = game.strings.texts[game.rewards.slots[0].nameId];
    }
    
    // Every action that gets this far clears race.active.
    game.race.active = false;
    // Action 5 is the tier screen's only item and starts an offline race on focusedTier.
    if (action == 5)
    {
      onlineRace = false;
      game.overlayActive = false;
      game.race.enter(focusedTier, false);
    }
    else if (action == 6)
    {
      // Action 6 picks a race entry by its row and clears prizePicked, so the car screens use the
      // regular entry list.
      lastCursor = currentMenu.index;
      game.race.prizePicked = false;
      game.race.choose(lastCursor);
    }
    else if (action == 19)
    {
      // The pickCar modes match the car screens: 1 for carMenu's selectedCar, 2 for the prize
      // list, 3 for the fixed list.
      game.race.pickCar(1, selectedCar);
    }
    else if (action == 18)
    {
      int car;
      // With a fixed car, carIndex is the car id itself. Otherwise it indexes the list read
      // by getEntryValue(1, ...).
      if (game.race.isCurrentLocked()) {
        car = carIndex;
      } else {
        car = game.race.getEntryValue(1, carIndex);
      }
      game.race.pickCar(2, car);
    }
    else if (action == 21)
    {
      // Fixed-car entries are read from list 0 at carIndex, the same list handleInput cycles
      // through on fixedCarMenu.
      game.race.pickCar(3, game.race.getEntryValue(0, carIndex));
    }
    else if (action == 20)
    {
      setPreviewCar(selectedCar);
    }
    else if (action == 7)
    {
      // Action 7 sends the loading sequence back to tierMenu and snaps the camera: current and
      // target pose are set equal, so there is no easing.
      returnMenu = tierMenu;
      if (!game.profile.statsTipShown)
      {
        WidgetContainer messageMenu = new WidgetContainer(game);
        messageMenu.addItem(new ScrollWindow(game, new TextItem(game, game.textFont, game.strings.texts[195])));
        game.popups.enqueue(messageMenu, -1);
        game.profile.statsTipShown = true;
        game.profile.erase();
      }
      camX = -200;
      camY = -340;
      camZ = 320;
      rotX = 16;
      rotY = 176;
      targetCamX = -200;
      targetCamY = -340;
      targetCamZ = 320;
      targetRotX = 16;
      targetRotY = 176;
    }
    else if (action == 10)
    {
      // Starting a level must not also switch to tierMenu underneath it, so openTarget is cleared.
      returnMenu = mainMenu;
      // Action 10, the first main item, picks a random race; returnMenu mainMenu brings the user
      // back there after the level.
      game.race.randomize();
      openTarget = false;
    }
    else if (item.target == onlineMenu)
    {
      // The online entry of the main menu records onlineMenu as the return point and then opens
      // through the usual target path below.
      returnMenu = onlineMenu;
      game.layoutForItem(game, this, currentMenu);
    }
    // Linking target.parent to the current menu is what lets goBack climb back. Example: main,
    // then settings, then languages returns languages to settings and settings to main.
    if ((item.target != null) && openTarget)
    {
      item.target.parent = currentMenu;
      setMenu(item.target);
    }
  }
  
  /**
   * Pops to the parent menu; setMenu puts the parent's cursor on 0. When leaving a child of
   * prizeCarMenu, the preview car is restored to the chosen car. At the root, there is no parent, so
   * an exit prompt is raised instead.
   */
  private void goBack()
  {
    game.screenTime = 0;
    game.cursorBarFrame = 0;
    // A menu with a parent pops back; only the root has none, and it raises the exit prompt
    // instead.
    if (currentMenu.parent != null)
    {
      // subState 2 does not survive a back step; other modes are left as they are.
      if (subState == 2) subState = 0;
      // Leaving a child of prizeCarMenu restores the car preview: online it is the direct car id
      // in carIndex, offline the prize-list entry at carIndex.
      if (currentMenu.parent == prizeCarMenu)
      {
        if (onlineRace)
        {
          setPreviewCar(carIndex);
        }
        else
        {
          setPreviewCar(game.race.getEntryValue(1, carIndex));
        }
      }
      setMenu(currentMenu.parent);
      // The deadline is re-armed even when setPreviewCar saw no change, which delays any pending
      // preview load by another second.
      previewDeadline = (elapsedTime + 1000);
      return;
    }
    // At the root, back raises the same exit prompt as main action 1.
    beginPendingAction(5, 45, true);
    game.layoutForItem(game, this, currentMenu);
  }
  
  /**
   * Called when a prompt is declined, so a pending name prompt is not offered again.
   */
  private void clearPendingInput()
  {
    if (game.scoreSync.namePromptPending)
    {
      game.scoreSync.namePromptPending = false;
    }
  }
  
  /**
   * Handles a numeric code. 11 saves and changes state. 15 sets extrasUnlocked once. 16 does
   * nothing. 24 sets storageFull, which the next stage-11 update turns into message 65. 0 unlocks
   * tracks and medals. 1 unlocks all 36 cars and queues text 152.
   */
  final void applyCode(int code)
  {
    if (code == 11)
    {
      game.profile.erase();
      game.redraw();
      game.setState(16384);
      return;
    }
    // Once extrasUnlocked is already set, code 15 falls through every other case and changes
    // nothing.
    if (code == 15)
    {
      if (!game.profile.extrasUnlocked)
      {
        game.profile.extrasUnlocked = true;
        return;
      }
    }
    else if (code != 16)
    {
      if (code == 24)
      {
        // Only flags the condition; the popup appears on the next live update with subState 0.
        game.storageFull = true;
        return;
      }
      if (code == 0)
      {
        game.profile.extrasUnlocked = true;
        // Fills medals entries 0..34 only.
        for (int i = 0; i < 35; i++) {
          game.profile.medals[i] = 1;
        }
        for (int i = 0; i < 9; i++) {
          // ORs the same mask into all 9 star words. Bits already set are kept.
          game.profile.stars[i] |= 0x80000007;
        }
        // The message and the save run only the first time; later uses still set the medals and
        // stars but queue nothing.
        if (!game.profile.cheatUsed)
        {
          WidgetContainer messageMenu = new WidgetContainer(game);
          messageMenu.addItem(new ScrollWindow(game, new TextItem(game, game.textFont, game.strings.texts[194])));
          game.popups.enqueue(messageMenu, -1);
          game.profile.cheatUsed = true;
          game.profile.erase();
          return;
        }
      }
      else
      {
        if (code == 1)
        {
          // Unlocks every car id 0..35. It does not save the profile, unlike the other unlock
          // paths here.
          for (int i = 0; i < 36; i++) game.profile.unlock(i);
          game.profile.bonusCarAwarded = true;
          WidgetContainer messageMenu = new WidgetContainer(game);
          messageMenu.addItem(new ScrollWindow(game, new TextItem(game, game.textFont, game.strings.texts[152])));
          game.popups.enqueue(messageMenu, -1);
          return;
        }
        if (code == 23)
        {
          GameScreen.assertCondition(false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 1086, game);
          WidgetContainer messageMenu = new WidgetContainer(game);
          messageMenu.addItem(new ScrollWindow(game, new TextItem(game, game.textFont, game.strings.texts[74])));
          game.popups.enqueue(messageMenu, -1);
        }
      }
    }
  }
  
  /**
   * Draws the 9-tier progress strip: a horizontal line across 74% of the width with a marker per
   * tier, then returns the y below it. Sprite 368 marks the focused completed tier, 364 any other
   * completed tier and 360 an incomplete one.
   */
  private int drawTierMarkers(int y)
  {
    int width = game.getSpriteWidth(364);
    int height = game.getSpriteHeight(364);
    int screenWidth = GameScreen.screenWidth;
    int centerX = GameScreen.screenWidth >> 1;
    game.textFont.getLineHeight();
    // Example on a 240 px screen: trackWidth is 177, so the line starts at x 32 and the markers
    // sit 177/8 = 22 px apart.
    int trackWidth = screenWidth * 74 / 100;
    game.drawLine(centerX - (trackWidth >> 1), y + (height >> 1), centerX - (trackWidth >> 1) + trackWidth - (width >> 1), y + (height >> 1), 16777215);
    int spacing = trackWidth / 8;
    // The first marker starts half a sprite height left of the line's start, plus 2 px; the ninth
    // lands at x + 8 * spacing.
    int x = centerX - (trackWidth >> 1) - (height >> 1) + 2;
    for (int i = 0; i < 9; i++)
    {
      if (game.profile.isStageComplete(i))
      {
        if (i == focusedTier)
        {
          game.drawSprite(368, x, y);
        }
        else
        {
          game.drawSprite(364, x, y);
        }
      }
      else
      {
        game.drawSprite(360, x, y);
      }
      x += spacing;
    }
    return y + height + 2;
  }
  
  /**
   * Draws up to 10 score rows when connected. Flag bit 0 adds the player's rank line, bit 1
   * outlines the scoreRow row, and bit 2 formats scores through formatTime. Without a live
   * connection it shows one status line instead: 375 offline, 334 failed, 335 otherwise.
   */
  private void drawScores(int y, int flags) {
    TextLoader table = game.strings;
    
    int centerX = GameScreen.screenWidth >> 1;
    int centerY = GameScreen.screenHeight >> 1;
    int rank = 0;
    // The table is drawn only for a ready, non-failed request; otherwise one centred status line
    // is shown and the method returns.
    if ((game.scoreSync.dataRequestReady) && (!game.scoreSync.failed))
    {
      int shown = 0;
      int lineH = game.textFont.getLineHeight();
      // The score column starts 64 px from the right edge; names are cut by fitText to fit between
      // x 32 and this column.
      int scoreX = GameScreen.screenWidth - 64;
      if (game.scoreSync.loadedCount > 0)
      {
        // Rows past loadedCount are filled with placeholder lines numbered on from the last real
        // rank. Example: ranks 5, 6, 7 are followed by rows 8, 9, ...
        for (int i = 0; i < 10; i++)
        {
          new String("");
          String rankText = new String("");
          String scoreText = new String("");
          boolean isPlayer = false;
          // A row is real only if it is within loadedCount and has a name; anything else is drawn
          // as a placeholder.
          if ((i < game.scoreSync.loadedCount) && (game.scoreSync.names[i] != null))
          {
            String name = game.scoreSync.fitText(game.scoreSync.names[i], 32, scoreX);
            String rankLine = rankText + game.scoreSync.ranks[i];
            rank = game.scoreSync.ranks[i];
            // statusText is read right after formatTime, so with flag bit 2 the score column shows
            // whatever that call leaves in statusText.
            game.formatTime((int)game.scoreSync.times[i]);
            String scoreLine;
            if ((flags & 0x4) != 0) {
              scoreLine = scoreText + game.statusText;
            } else {
              scoreLine = scoreText + (int)game.scoreSync.times[i];
            }
            // The player's own row gets a filled background when its rank equals playerRank and
            // its name passes isNickname.
            if ((game.scoreSync.playerRank == game.scoreSync.ranks[i]) && 
              (game.scoreSync.isNickname(game.scoreSync.names[i]))) {
              isPlayer = true;
            }
            if (isPlayer) {
              game.fillRect(0, y - (lineH >> 1), GameScreen.screenWidth, lineH, 32768);
            }
            if (((flags & 0x2) != 0) && (scoreRow == i)) {
              game.drawRect(0, y - (lineH >> 1), GameScreen.screenWidth, lineH, 16752384);
            }
            shown++;
            game.textFont.drawText(rankLine, 0, rankLine.length(), 8, y, 4);
            game.textFont.drawText(name, 0, name.length(), 32, y, 4);
            game.textFont.drawText(scoreLine, 0, scoreLine.length(), scoreX, y, 4);
            y += lineH;
          } else {
            // Keeps scoreRow on a real entry: if the highlight lands on a placeholder row, it
            // moves to the last real one.
            if (scoreRow == i) {
              scoreRow = (game.scoreSync.loadedCount - 1);
            }
            String empty = new String("");
            String rankLine = empty + (++rank);
            game.textFont.drawText(rankLine, 0, rankLine.length(), 8, y, 4);
            game.textFont.drawText("-", 0, "-".length(), 32, y, 4);
            String scoreLine;
            if ((flags & 0x4) != 0) {
              game.formatTime(0);
              scoreLine = scoreText + game.statusText;
            } else {
              scoreLine = scoreText + "-";
            }
            game.textFont.drawText(scoreLine, 0, scoreLine.length(), scoreX, y, 4);
            y += lineH;
          }
        }
      }
      // The rank line is drawn just below the last row: text 347 when playerRank is 0, otherwise
      // text 346 followed by the rank.
      if ((flags & 0x1) != 0)
      {
        if (game.scoreSync.playerRank == 0) {
          game.messageFont.drawWrappedText(table.texts[347], 0, table.texts[347].length(), GameScreen.screenWidth - 16, GameScreen.screenWidth >> 1, y - 12, 1, 0, -1, -1);
        }
        else
        {
          String empty = new String("");
          String rankLine = empty + game.scoreSync.playerRank;
          String label = new String(table.texts[346]);
          String line = label + " " + rankLine;
          game.messageFont.drawWrappedText(line, 0, line.length(), GameScreen.screenWidth - 16, centerX, y - 7, 1, 0, -1, -1);
        }
      }
      // For example, connected with loadedCount 0 shows text 344 at mid-screen.
      if (shown == 0) {
        String none = new String(table.texts[344]);
        game.messageFont.drawWrappedText(none, 0, none.length(), GameScreen.screenWidth - 16, centerX, centerY - game.menuFont.getLineHeight(), 1, 0, -1, -1);
      }
      return;
    }
    // The status lines are tried in order: 375 when scores cannot be loaded, then 334 after a
    // failure, else 335.
    if (!game.scoreSync.canLoadScores)
    {
      game.messageFont.drawText(table.texts[375], 0, table.texts[375].length(), centerX, centerY, 1);
      return;
    }
    if (game.scoreSync.failed) {
      game.messageFont.drawText(table.texts[334], 0, table.texts[334].length(), centerX, centerY, 1);
      return;
    }
    game.messageFont.drawText(table.texts[335], 0, table.texts[335].length(), centerX, centerY, 1);
  }
  
  /**
   * Draws the menu title, or the title sprite for main, settings and help. For kind 4 it also
   * draws the stat panel, the blinking arrows, the "n/total" counter and the stat diamonds.
   */
  private void drawMenuOverlay()
  {
    TextLoader table = game.strings;
    game.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    int labelId = -1;
    // Main, settings and help show sprite 376 centred at y 15 instead of a text title; only
    // online, roster and rank menus get a text title.
    if ((currentMenu != mainMenu) && (currentMenu != settingsMenu) && (currentMenu != helpTopicMenu))
    {
      if (currentMenu == onlineMenu)
      {
        labelId = 314;
      }
      else if (currentMenu == rosterMenu)
      {
        labelId = 372;
      }
      else if (currentMenu == rankMenu)
      {
        labelId = 453;
      }
    }
    else
    {
      game.drawSprite(376, GameScreen.screenWidth - game.getSpriteWidth(376) >> 1, 15);
    }
    
    if (labelId >= 0)
    {
      game.titleFont.drawText(table.texts[labelId], 0, table.texts[labelId].length(), GameScreen.screenWidth >> 1, 10, 1);
    }
    
    // The car screens (kind 4) draw their footer here because paint() skips it for that kind.
    if (currentMenu.kind == 4)
    {
      table.drawFooter();
      
      // The body name comes from text 97 + bodyIndex and the car name from text 196 + car id.
      CarState carStats = carData.getCar(previewCar);
      game.titleFont.drawText(table.texts[(97 + carStats.bodyIndex)], 0, table.texts[(97 + carStats.bodyIndex)].length(), GameScreen.screenWidth >> 1, 0, 1);
      int y = 2 + (game.messageFont.getLineHeight() + 2);
      game.textFont.drawText(table.texts[(196 + previewCar)], 0, table.texts[(196 + previewCar)].length(), GameScreen.screenWidth >> 1, y, 1);
      
      // Rows shown are the smaller of item count and visibleRows; the stats panel sits above them.
      int numSlots = currentMenu.count >= currentMenu.visibleRows ? currentMenu.visibleRows : currentMenu.count;
      int arrowSize = game.getSpriteHeight(428);
      int textHeight = game.textFont.getLineHeight() + 4;
      // Example: screen 320, bar height 16, one row, sprite 428 height 40 and a 12 px text line
      // give 320 - 28 - 20 - 40 - 16 = 216.
      int statsTopY = GameScreen.screenHeight - 28 - (game.getBarHeight() + 4) * numSlots - arrowSize - textHeight;
      
      game.drawSprite(428, (GameScreen.screenWidth >> 1) - (game.getSpriteWidth(428) >> 1), statsTopY);
      game.textFont.drawText(table.texts[18], 0, table.texts[18].length(), GameScreen.screenWidth >> 1, statsTopY, 9);
      game.textFont.drawText(table.texts[19], 0, table.texts[19].length(), GameScreen.screenWidth >> 1, statsTopY + game.getSpriteHeight(428), 1);
      game.textFont.drawText(table.texts[20], 0, table.texts[20].length(), (GameScreen.screenWidth >> 1) - (game.getSpriteWidth(428) >> 1) - 2, statsTopY + (game.getSpriteHeight(428) >> 1), 6);
      game.textFont.drawText(table.texts[21], 0, table.texts[21].length(), (GameScreen.screenWidth >> 1) + (game.getSpriteWidth(428) >> 1) + 2, statsTopY + (game.getSpriteHeight(428) >> 1), 4);
      
      // Arrows sit at 3/8 of the height above the 14 px bottom strip. Example: screen 320 gives
      // 306 >> 2 = 76, and the arrows are centred on y 114.
      int sectorFraction = GameScreen.screenHeight - 14 >> 2;
      int arrowY = sectorFraction + (sectorFraction >> 1) - (game.getSpriteHeight(400) >> 1);
      if ((currentMenu == carMenu) || (currentMenu == garageMenu))
      {
        // Arrows blink only when more than one car is unlocked, because left/right cannot move to
        // another car otherwise.
        int total = game.profile.countUnlocked();
        if ((total > 1) && ((game.screenTime >> 9 & 0x1) != 0))
        {
          game.drawSprite(400, 4, arrowY);
          game.drawSprite(396, GameScreen.screenWidth - game.getSpriteWidth(396) - 4, arrowY);
        }
        
        // position of the selected car among the unlocked ones
        Profile save = game.profile;
        int target = selectedCar;
        int counter = 0;
        int cur = 0;
        int position;
        // Position is 1-based among unlocked cars and -1 if selectedCar is locked. Example: cars
        // 0, 3 and 5 unlocked with 5 selected shows "3/3".
        while (true)
        {
          if (cur >= 36) {
            position = -1;
            break;
          }
          if (save.isUnlocked(cur)) {
            counter++;
            if (cur == target)
            {
              position = counter;
              break;
            }
          }
          cur++;
        }
        
        game.statusText = "";
        game.statusText += position;
        game.statusText += "/";
        game.statusText += total;
        game.textFont.drawText(game.statusText, 0, game.statusText.length(), 0, 20 + game.getSpriteHeight(400), 0);
        
        // The chosen car gets its own colour and the previewed car (previewCar) a second one.
        // Both diamonds may overlap.
        if (onlineRace)
        {
          if (carIndex >= 0)
          {
            drawDiamond(carIndex, 16711935);
          }
        }
        else if (game.race.prizePicked)
        {
          drawDiamond(game.race.getEntryValue(1, carIndex), 16711935);
        }
        drawDiamond(previewCar, 65535);
        return;
      }
      // Fixed-car and prize screens count their race entry list instead of unlocked cars and show
      // a counter only when there is more than one entry.
      if (currentMenu == fixedCarMenu)
      {
        int total = game.race.getEntryCount(0);
        if (total > 1)
        {
          if ((game.screenTime >> 9 & 0x1) != 0)
          {
            game.drawSprite(400, 4, arrowY);
            game.drawSprite(396, GameScreen.screenWidth - game.getSpriteWidth(396) - 4, arrowY);
          }
          game.statusText = "";
          // The counter is 1-based: carIndex 0 of 4 shows "1/4".
          game.statusText += (carIndex + 1);
          game.statusText += "/";
          game.statusText += total;
          game.textFont.drawText(game.statusText, 0, game.statusText.length(), 0, 20 + game.getSpriteHeight(400), 0);
        }
        drawDiamond(previewCar, 16776960);
        return;
      }
      // The prize screen draws the preview diamond in the same colour the car screens use for the
      // chosen car.
      if (currentMenu == prizeCarMenu)
      {
        int total = game.race.getEntryCount(1);
        if (total > 1)
        {
          if ((game.screenTime >> 9 & 0x1) != 0)
          {
            game.drawSprite(400, 4, arrowY);
            game.drawSprite(396, GameScreen.screenWidth - game.getSpriteWidth(396) - 4, arrowY);
          }
          game.statusText = "";
          game.statusText += (carIndex + 1);
          game.statusText += "/";
          game.statusText += total;
          game.textFont.drawText(game.statusText, 0, game.statusText.length(), 0, 20 + game.getSpriteHeight(400), 0);
        }
        drawDiamond(previewCar, 16711935);
      }
    }
  }
  
  /**
   * Opens the two-row prompt. It saves the current subState, switches to 4, puts the cursor on row
   * 0, and wraps the text at screen width minus three paddings to count its lines for the scroll
   * limits.
   */
  private void beginPendingAction(int action, int textId, boolean blockMenu) {
    TextLoader table = game.strings;
    
    pendingAction = action;
    prevSubState = subState;
    subState = 4;
    promptRow = 0;
    currentText = table.texts[textId];
    // The wrap width depends on padding, which is set in update() stage 0, so prompts need that
    // stage to have run.
    lineCount = game.messageFont.countWrappedLines(table.texts[textId], 0, table.texts[textId].length(), GameScreen.screenWidth - padding * 3, boxTop + 5, 1, 0);
    scrollPos = 0;
    visibleLines = linesPerPage;
  }
  
  /**
   * Makes menu current and resets its cursor to row 0 and the scroll to the top. The enabled count
   * is then recomputed and the layout refreshed.
   */
  private void setMenu(Link menu) {
    // Asks for a collection on every switch, keeping memory low while menus open and close.
    System.gc();
    currentMenu = menu;
    currentMenu.index = 0;
    scrollStart = 0;
    // rosterMenu is the only menu entered with scrollStart 1 while its cursor is on row 0.
    if (menu == rosterMenu)
    {
      currentMenu.index = 0;
      scrollStart = 1;
    }
    // enabledCount counts items whose hidden flag is false. Hidden items are skipped by the
    // cursor and by drawing. Example: 8 items with one hidden gives 7.
    currentMenu.enabledCount = 0;
    for (int i = 0; i < currentMenu.count; i++) {
      if (!currentMenu.items[i].hidden) currentMenu.enabledCount++;
    }
    game.layoutForItem(game, this, currentMenu);
  }
  
  /**
   * Builds the menu tree. Each MenuItem takes its target reference at construction, so every child
   * must be built before the parent that points at it. That is why carMenu comes before prizeCarMenu
   * and leaderboardMenu, and onlineMenu before mainMenu.
   */
  final void init()
  {
    // -1 makes the first update() call step to stage 0, which sets up the screen.
    stage = -1;
    itemColor = 16777215;
    itemShadowColor = 8421504;
    musicStarted = false;
    isBusy = false;
    subState = 0;
    // The tier screen opens on the first incomplete tier.
    focusedTier = game.profile.firstIncompleteStage();
    lastCursor = 0;
    introDone = false;
    returnMenu = null;
    
    // Each re-init creates a fresh CarData and drops any open help view.
    carData = new CarData(game, game.renderer);
    game.messageView = null;
    
    carItems = new MenuItem[1];
    // A MenuItem is built from a text id (or a label string, for languages), an action code, a
    // value and a target. A Link is built from a title id, its items, the count and the kind that
    // paint() and handleInput() branch on.
    carItems[0] = new MenuItem(91, 19, -1, null);
    carMenu = new Link(91, carItems, 1, 4);
    
    prizeCarItems = new MenuItem[1];
    prizeCarItems[0] = new MenuItem(92, 18, -1, carMenu);
    prizeCarMenu = new Link(92, prizeCarItems, 1, 4);
    
    fixedCarItems = new MenuItem[1];
    fixedCarItems[0] = new MenuItem(93, 21, -1, null);
    fixedCarMenu = new Link(93, fixedCarItems, 1, 4);
    
    tierItems = new MenuItem[1];
    tierItems[0] = new MenuItem(13, 5, -1, null);
    tierMenu = new Link(13, tierItems, 1, 5);
    
    raceItems = null;
    raceMenu = null;
    
    rewardItems = new MenuItem[1];
    rewardItems[0] = new MenuItem(0, 0, -1, null);
    rewardMenu = new Link(90, rewardItems, 1, 8);
    // hidesItems stops paint() from drawing rows and scroll arrows; the reward and garage screens
    // draw their own content instead.
    rewardMenu.hidesItems = true;
    
    garageItems = new MenuItem[1];
    garageItems[0] = new MenuItem(0, 0, -1, null);
    garageMenu = new Link(6, garageItems, 1, 4);
    garageMenu.hidesItems = true;
    
    // One language item per string table entry. Each has action 13 and its index as value, which
    // handleInput passes to setLanguage on confirm.
    int count = game.strings.entryCount;
    languageItems = new MenuItem[count];
    for (int i = 0; i < count; i++)
    {
      languageItems[i] = new MenuItem(game.strings.entries[i].label, 13, i, null);
    }
    // Kind 0 has no dedicated drawing and shows as a plain list.
    languageMenu = new Link(23, languageItems, count, 0);
    
    settingsItems = new MenuItem[4];
    settingsItems[0] = new MenuItem(66, 12, 0, null);
    settingsItems[1] = new MenuItem(62, 17, 0, null);
    settingsItems[2] = new MenuItem(96, 14, 0, null);
    settingsItems[3] = new MenuItem(23, 0, 0, languageMenu);
    // The item leading to languageMenu is skipped when that menu has fewer than 2 entries.
    settingsItems[3].hidden = (languageMenu.count < 2);
    // Settings is kind 2, which gives the settings camera pose.
    settingsMenu = new Link(9, settingsItems, 4, 2);
    
    helpTopicItems = new MenuItem[4];
    helpTopicItems[0] = new MenuItem(35, 11, 0, null);
    helpTopicItems[1] = new MenuItem(37, 11, 1, null);
    helpTopicItems[2] = new MenuItem(38, 11, 2, null);
    helpTopicItems[3] = new MenuItem(39, 11, 3, null);
    // Help topics are kind 3; each item passes its topic 0..3 to showHelp.
    helpTopicMenu = new Link(10, helpTopicItems, 4, 3);
    
    transferItems = new MenuItem[1];
    transferItems[0] = new MenuItem(335, 48, 0, null);
    // transferMenu (kind 47) is where update() watches for the reply to a score or ghost request.
    transferMenu = new Link(372, transferItems, 1, 47);
    transferMenu.hidesItems = true;
    
    statsItems = new MenuItem[1];
    statsItems[0] = new MenuItem(374, 40, 0, null);
    rosterDetailMenu = new Link(372, statsItems, 1, 42);
    
    rosterDetailItems = new MenuItem[1];
    rosterDetailItems[0] = new MenuItem(374, 0, 0, null);
    new Link(377, rosterDetailItems, 1, 41);
    
    rankItems = new MenuItem[1];
    rankItems[0] = new MenuItem(374, 43, 1, null);
    // rankMenu (kind 40) draws the score table with the rank line only.
    rankMenu = new Link(378, rankItems, 1, 40);
    
    hintItems = new MenuItem[1];
    hintItems[0] = new MenuItem(374, 42, 1, null);
    hintMenu = new Link(378, hintItems, 1, 45);
    
    leaderboardItems = new MenuItem[1];
    // The leaderboard entry targets carMenu, so after action 47 sets up the race, the car choice
    // opens.
    leaderboardItems[0] = new MenuItem(382, 47, 1, carMenu);
    leaderboardMenu = new Link(378, leaderboardItems, 1, 46);
    
    // Items are listed from the highest value down. Mode 1 fills 5 of the 10 slots and modes 2 and
    // 3 fill all 10. Other modes leave rosterMenu and onlineMenu unassigned.
    rosterItems = new MenuItem[10];
    // Which online features exist depends on communityType, and modes outside 1..3 leave several
    // menus unbuilt.
    if (game.scoreSync.communityType == 1)
    {
      rosterItems[0] = new MenuItem(320, 41, 5, rosterDetailMenu);
      rosterItems[1] = new MenuItem(319, 41, 4, rosterDetailMenu);
      rosterItems[2] = new MenuItem(318, 41, 3, rosterDetailMenu);
      rosterItems[3] = new MenuItem(317, 41, 2, rosterDetailMenu);
      rosterItems[4] = new MenuItem(316, 41, 1, rosterDetailMenu);
      rosterMenu = new Link(372, rosterItems, 5, 0);
    }
    else if ((game.scoreSync.communityType == 2) || (game.scoreSync.communityType == 3))
    {
      rosterItems[0] = new MenuItem(364, 41, 10, rosterDetailMenu);
      rosterItems[1] = new MenuItem(363, 41, 9, rosterDetailMenu);
      rosterItems[2] = new MenuItem(362, 41, 8, rosterDetailMenu);
      rosterItems[3] = new MenuItem(361, 41, 7, rosterDetailMenu);
      rosterItems[4] = new MenuItem(360, 41, 6, rosterDetailMenu);
      rosterItems[5] = new MenuItem(359, 41, 5, rosterDetailMenu);
      rosterItems[6] = new MenuItem(358, 41, 4, rosterDetailMenu);
      rosterItems[7] = new MenuItem(357, 41, 3, rosterDetailMenu);
      rosterItems[8] = new MenuItem(356, 41, 2, rosterDetailMenu);
      rosterItems[9] = new MenuItem(355, 41, 1, rosterDetailMenu);
      rosterMenu = new Link(372, rosterItems, 10, 0);
    }
    
    // Mode 2 uses all 4 slots, modes 1 and 3 use 3. onlineItemCount becomes the menu's count.
    onlineItems = new MenuItem[4];
    int onlineItemCount = 0;
    if (game.scoreSync.communityType == 2)
    {
      newsItems = new MenuItem[1];
      newsItems[0] = new MenuItem(374, 0, 343, null);
      newsMenu = new Link(352, newsItems, 1, 44);
      onlineItems[(onlineItemCount++)] = new MenuItem(315, 0, 0, rosterMenu);
      onlineItems[(onlineItemCount++)] = new MenuItem(350, 43, 0, rankMenu);
      onlineItems[(onlineItemCount++)] = new MenuItem(352, 44, 0, newsMenu);
      onlineItems[(onlineItemCount++)] = new MenuItem(354, 46, 0, null);
    }
    else if (game.scoreSync.communityType == 3)
    {
      newsItems = new MenuItem[1];
      newsItems[0] = new MenuItem(374, 0, 343, null);
      newsMenu = new Link(352, newsItems, 1, 44);
      onlineItems[(onlineItemCount++)] = new MenuItem(350, 43, 0, rankMenu);
      onlineItems[(onlineItemCount++)] = new MenuItem(315, 0, 0, rosterMenu);
      onlineItems[(onlineItemCount++)] = new MenuItem(353, 44, 0, newsMenu);
    }
    else if (game.scoreSync.communityType == 1)
    {
      onlineItems[(onlineItemCount++)] = new MenuItem(5, 40, 0, leaderboardMenu);
      onlineItems[(onlineItemCount++)] = new MenuItem(350, 43, 0, rankMenu);
      onlineItems[(onlineItemCount++)] = new MenuItem(315, 0, 0, rosterMenu);
    }
    
    // The onlineMenu title differs by mode and matches the main menu entry built below.
    if (game.scoreSync.communityType == 2)
    {
      onlineMenu = new Link(348, onlineItems, onlineItemCount, 0);
    }
    else if (game.scoreSync.communityType == 1)
    {
      onlineMenu = new Link(314, onlineItems, onlineItemCount, 0);
    }
    else if (game.scoreSync.communityType == 3)
    {
      onlineMenu = new Link(349, onlineItems, onlineItemCount, 0);
    }
    
    mainItemCount = 0;
    // Eight slots are the most that can be filled: two fixed items, one online entry, rewards,
    // settings, the optional extra item, help and exit.
    mainItems = new MenuItem[8];
    // The first two main items both target tierMenu; action 10 stops its switch, so only action 7
    // opens it.
    mainItems[(mainItemCount++)] = new MenuItem(3, 10, 0, tierMenu);
    mainItems[(mainItemCount++)] = new MenuItem(4, 7, 0, tierMenu);
    // When sync is stopped, the entry is built and then flagged hidden, which also keeps the
    // main-menu indices the same as in the online modes.
    if (game.scoreSync.stopped)
    {
      // Under lock the entry is still listed but flagged hidden, so it is skipped.
      mainItems[mainItemCount] = new MenuItem(6, 0, 0, onlineMenu);
      mainItems[(mainItemCount++)].hidden = true;
    }
    else if (game.scoreSync.communityType == 2)
    {
      mainItems[(mainItemCount++)] = new MenuItem(348, 0, 0, onlineMenu);
    }
    else if (game.scoreSync.communityType == 1)
    {
      mainItems[(mainItemCount++)] = new MenuItem(314, 0, 0, onlineMenu);
    }
    else if (game.scoreSync.communityType == 3)
    {
      mainItems[(mainItemCount++)] = new MenuItem(349, 0, 0, onlineMenu);
    }
    mainItems[(mainItemCount++)] = new MenuItem(90, 22, 0, rewardMenu);
    mainItems[(mainItemCount++)] = new MenuItem(9, 0, 0, settingsMenu);
    // The extra item, with action 131072, exists only when catalogAvailable is set; confirming its
    // prompt makes a platform request for catalogUrl.
    if (game.catalogAvailable)
    {
      mainItems[(mainItemCount++)] = new MenuItem(238, 131072, 0, null);
    }
    mainItems[(mainItemCount++)] = new MenuItem(10, 0, 0, helpTopicMenu);
    mainItems[(mainItemCount++)] = new MenuItem(12, 1, 0, null);
    
    // Main is kind 1; count is set again from mainItemCount, which can be 6, 7 or 8.
    mainMenu = new Link(50, mainItems, mainItemCount, 1);
    mainMenu.count = mainItemCount;
    
    // The current menu is left on mainMenu, but stage 8 of update() chooses the real starting
    // menu.
    currentMenu = mainMenu;
    isBusy = false;
    needsLayout = false;
  }
  
  /**
   * Drops item labels and menu references so they can be collected. Loop bounds match the array
   * sizes used in init(), so init() must have run first. newsItems exists only in modes 2 and
   * 3.
   */
  final void release()
  {
    // The owner's menu resources go first, then every item label and menu reference below.
    game.releaseMenus();
    for (int i = 0; i < mainItemCount; i++)
    {
      if (mainItems[i] != null)
      {
        MenuItem item = mainItems[i];
        item.label = null;
        mainItems[i] = null;
      }
    }
    mainMenu = null;
    for (int i = 0; i < 1; i++)
    {
      if (carItems[i] != null)
      {
        MenuItem item = carItems[i];
        item.label = null;
        carItems[i] = null;
      }
    }
    carMenu = null;
    for (int i = 0; i < 1; i++)
    {
      if (prizeCarItems[0] != null)
      {
        MenuItem item = prizeCarItems[0];
        item.label = null;
        prizeCarItems[0] = null;
      }
    }
    prizeCarMenu = null;
    for (int i = 0; i < 1; i++)
    {
      if (fixedCarItems[0] != null)
      {
        MenuItem item = fixedCarItems[0];
        item.label = null;
        fixedCarItems[0] = null;
      }
    }
    fixedCarMenu = null;
    for (int i = 0; i < 1; i++)
    {
      if (tierItems[0] != null)
      {
        MenuItem item = tierItems[0];
        item.label = null;
        tierItems[0] = null;
      }
    }
    tierMenu = null;
    // Runs only when raceMenu has been assigned, since init() leaves it null.
    if (raceMenu != null)
    {
      for (int i = 0; i < raceMenu.count; i++)
      {
        if (raceItems[i] != null)
        {
          MenuItem item = raceItems[i];
          item.label = null;
          raceItems[i] = null;
        }
      }
      raceItems = null;
    }
    for (int i = 0; i < 1; i++)
    {
      if (garageItems[i] != null)
      {
        MenuItem item = garageItems[i];
        item.label = null;
        garageItems[i] = null;
      }
    }
    garageMenu = null;
    
    // The reward list is rebuilt by action 22 each time the screen is entered, so dropping it here
    // loses nothing.
    if (game.lists != null) game.lists = null;
    for (int i = 0; i < 1; i++)
    {
      if (rewardItems[0] != null)
      {
        MenuItem item = rewardItems[0];
        item.label = null;
        rewardItems[0] = null;
      }
    }
    rewardMenu = null;
    // Language items use the menu's own count, which equals the string table's entry count at init
    // time.
    if (languageMenu != null)
    {
      for (int i = 0; i < languageMenu.count; i++)
      {
        if (languageItems[i] != null)
        {
          MenuItem item = languageItems[i];
          item.label = null;
          languageItems[i] = null;
        }
      }
      languageMenu = null;
    }
    for (int i = 0; i < 4; i++)
    {
      if (settingsItems[i] != null)
      {
        MenuItem item = settingsItems[i];
        item.label = null;
        settingsItems[i] = null;
      }
    }
    settingsMenu = null;
    // Help items are dropped without clearing their labels first.
    for (int i = 0; i < 4; i++)
    {
      helpTopicItems[i] = null;
    }
    helpTopicMenu = null;
    for (int i = 0; i < 4; i++)
    {
      if (onlineItems[i] != null)
      {
        MenuItem item = onlineItems[i];
        item.label = null;
        onlineItems[i] = null;
      }
    }
    onlineMenu = null;
    for (int i = 0; i < 10; i++)
    {
      if (rosterItems[i] != null)
      {
        MenuItem item = rosterItems[i];
        item.label = null;
        rosterItems[i] = null;
      }
    }
    rosterMenu = null;
    for (int i = 0; i < 1; i++)
    {
      if (rankItems[0] != null)
      {
        MenuItem item = rankItems[0];
        item.label = null;
        rankItems[0] = null;
      }
    }
    rankMenu = null;
    for (int i = 0; i < 1; i++)
    {
      if (transferItems[0] != null)
      {
        MenuItem item = transferItems[0];
        item.label = null;
        transferItems[0] = null;
      }
    }
    transferMenu = null;
    for (int i = 0; i < 1; i++)
    {
      if (statsItems[0] != null)
      {
        MenuItem item = statsItems[0];
        item.label = null;
        statsItems[0] = null;
      }
    }
    rosterDetailMenu = null;
    for (int i = 0; i < 1; i++)
    {
      if (rosterDetailItems[0] != null)
      {
        MenuItem item = rosterDetailItems[0];
        item.label = null;
        rosterDetailItems[0] = null;
      }
    }
    for (int i = 0; i < 1; i++)
    {
      if (hintItems[0] != null)
      {
        MenuItem item = hintItems[0];
        item.label = null;
        hintItems[0] = null;
      }
    }
    hintMenu = null;
    for (int i = 0; i < 1; i++)
    {
      if (leaderboardItems[0] != null)
      {
        MenuItem item = leaderboardItems[0];
        item.label = null;
        leaderboardItems[0] = null;
      }
    }
    leaderboardMenu = null;
    // newsItems is read only in the modes where init() built it.
    if ((game.scoreSync.communityType == 2) || (game.scoreSync.communityType == 3))
    {
      for (int i = 0; i < 1; i++)
      {
        if (newsItems[0] != null)
        {
          MenuItem item = newsItems[0];
          item.label = null;
          newsItems[0] = null;
        }
      }
      newsMenu = null;
    }
    
    carData = null;
    carData = null;
  }
  
  /**
   * Advances the menu by millis. During stages -1..9 each call advances one stage and does that
   * stage's loading step, so loading is spread across frames. Stage 10 waits for the splash to
   * end, and stage 11 runs the live menu: one-time popups, the delayed preview load, the ticker,
   * online replies and camera easing.
   */
  final void update(int millis) {
    // Counted in every stage, because the preview deadline compares against it.
    elapsedTime += millis;
    
    if (game.needsRefresh)
    {
      game.needsRefresh = false;
    }
    // Each call in this range moves stage on by one before the switch, so stage -1 runs case 0
    // first.
    if ((stage >= -1) && (stage <= 9))
    {
      stage++;
      if ((stage > 8) && (stage < 9) && (game.altTimer >= 10))
      {
        stage += 20;
        if (stage >= 9)
        {
          stage = 9;
        }
      }
      
      TextLoader table = game.strings;
      switch (stage)
      {
      // Stage 0 resets the race picks to -1 and sets a camera pose away from the main menu's
      // target, so the view eases into place once the menu is live.
      case 0: 
      {
        game.redraw();
        game.screenTime = 0;
        isBusy = false;
        subState = 0;
        game.race.entryType = -1;
        game.race.playerCar = -1;
        game.race.prizePicked = false;
        lineHeight = game.messageFont.getLineHeight();
        pendingRedraw = false;
        scrollStart = 0;
        camX = 280;
        camY = -300;
        camZ = 1064;
        rotX = 190;
        rotY = 168;
        rotZ = 0;
        targetCamX = 280;
        targetCamY = -380;
        targetCamZ = 1000;
        targetRotX = 16;
        targetRotY = 180;
        
        // Box geometry depends only on the screen size and the menu font, so it is computed once
        // here.
        padding = 15;
        boxWidth = (GameScreen.screenWidth - (padding << 1));
        boxHeight = (GameScreen.screenHeight / 2);
        rowHeight = 18;
        boxTop = 50;
        boxLeft = (GameScreen.screenWidth / 2 - boxWidth / 2);
        linesPerPage = (boxHeight / game.menuFont.getLineHeight());
        
        // The last car is restored from the profile; anything outside 0..35 falls back to 0 before
        // the unlock check.
        selectedCar = game.profile.lastCar;
        if ((selectedCar < 0) || (selectedCar >= 36)) selectedCar = 0;
        Profile save = game.profile;
        int unlocked = 0;
        // Counts unlocked cars among ids 0..32; 33 of them means every regular car is unlocked,
        // which the block below uses.
        for (int i = 0; i <= 32; i++)
        {
          if (save.isUnlocked(i)) unlocked++;
        }
        // all regular cars unlocked: award the bonus car once, else pick the first unlocked car
        findCar:
        {
          if ((unlocked != 33) || (game.profile.bonusCarAwarded))
          {
            // Scans upward from the saved car for the first unlocked one. Example: saved car 5 is
            // locked and 7 is unlocked, so 7 is used; if nothing from the saved car up to 35 is
            // unlocked, car 0 is used.
            do
            {
              if (game.profile.isUnlocked(selectedCar)) {
                break findCar;
              }
            } while (++selectedCar < 36);
            selectedCar = 0;
          }
          else
          {
            game.profile.unlock(33);
            game.profile.bonusCarAwarded = true;
            game.profile.erase();
            WidgetContainer messageMenu = new WidgetContainer(game);
            messageMenu.addItem(new ScrollWindow(game, new TextItem(game, game.textFont, game.strings.texts[152])));
            game.popups.enqueue(messageMenu, -1);
          }
        }
        
        carIndex = 0;
        // -1 makes the next setPreviewCar call count as a change, whatever car it gets.
        previewCar = -1;
        game.animFrame = 0;
        game.animStep = 0;
        game.bonusCount = 0;
        // The preview starts pending, so no car is drawn until setPreviewCar's deadline and the
        // waiting sprite have passed.
        previewPending = true;
        waitSpriteShown = false;
        break;
      }
      case 1: 
        // Stage 1 loads every menu image unload() later releases, except splash image 506, which
        // reset() loads.
        game.loadMenuImage(434, false);
        game.loadMenuImage(440, false);
        game.loadMenuImage(446, false);
        game.loadMenuImage(452, false);
        game.loadMenuImage(458, false);
        game.loadMenuImage(464, false);
        game.loadMenuImage(470, false);
        game.loadMenuImage(476, false);
        game.loadMenuImage(482, false);
        game.loadMenuImage(376, false);
        game.loadMenuImage(372, false);
        game.loadMenuImage(328, false);
        game.loadMenuImage(404, false);
        game.loadMenuImage(400, false);
        game.loadMenuImage(396, false);
        game.loadMenuImage(392, false);
        game.loadMenuImage(352, false);
        game.loadMenuImage(336, false);
        game.loadMenuImage(332, false);
        game.loadMenuImage(364, false);
        game.loadMenuImage(428, false);
        // Loading is split over stages 1, 2, 3 and 7 so no single frame does all of it.
        carData.loadModel();
        break;
      case 2: 
        // A pending name prompt opens here as prompt action 1, but only once sync is ready and not
        // stopped; otherwise the request is dropped.
        if (game.scoreSync.namePromptPending)
        {
          if (game.scoreSync.ready)
          {
            if (!game.scoreSync.stopped)
            {
              String text = table.texts[365];
              prevSubState = subState;
              subState = 4;
              pendingAction = 1;
              promptRow = 0;
              currentText = text;
              lineCount = game.messageFont.countWrappedLines(currentText, 0, currentText.length(), GameScreen.screenWidth - 40, boxTop + 3, 1, 0);
              scrollPos = 0;
              visibleLines = linesPerPage;
            }
            else
            {
              game.scoreSync.namePromptPending = false;
            }
          }
          else
          {
            game.scoreSync.namePromptPending = false;
          }
        }
        carData.loadSprites();
        break;
      case 3: 
        // Panel 0 holds the previewed car and is loaded later through the setPreviewCar deadline.
        // Panels 1 and 2 get fixed models for the main scene in stages 4 and 5.
        carModels = new CarModel[3];
        // All three slots get fresh models; panel 0 is filled later by the preview load.
        for (int i = 0; i < 3; i++)
        {
          if (carModels[i] == null)
          {
            carModels[i] = new CarModel(game);
          }
        }
        carData.loadNitro();
        break;
      case 4: 
        carModels[1].setModel(6);
        break;
      case 5: 
        carModels[2].setModel(20);
        break;
      case 6: 
        // Menu meshes come from the packaged M3G file and are drawn only for menu kinds 1, 2 and
        // 3.
        menuModels = FixedMath.loadMeshes("ff6_3d_menu.m3g");
        break;
      case 7: 
      {
        // The reflection texture must be loaded before the appearance below refers to it.
        carData.loadReflection();
        reflectionMesh = FixedMath.loadMeshes("reflection_plane.m3g")[0];
        Appearance reflectionAppearance = new Appearance();
        reflectionAppearance.setPolygonMode(game.renderer.frontPolygonMode);
        reflectionAppearance.setCompositingMode(game.renderer.opaqueMode);
        reflectionAppearance.setTexture(0, carData.reflectionTexture);
        reflectionMesh.setAppearance(0, reflectionAppearance);
        break;
      }
      case 8: 
      {
        // Music loads once per menu session; reset() sets musicStarted, so a return from reset
        // skips this.
        if (!musicStarted)
        {
          game.loadMusic(608);
          musicStarted = true;
        }
        // Perspective correction is turned on for the menu's 3D scene.
        carData.setPerspectiveCorrection(true);
        // introDone is read before the menu switch below; when the splash was already passed, the
        // menu theme replays at once.
        boolean resume = introDone;
        // Returning from a level into onlineMenu: pendingUpload opens transferMenu. Otherwise the
        // action of onlineMenu's first item is run again.
        if ((onlineRace) && (returnMenu == onlineMenu))
        {
          if (pendingUpload) {
            setMenu(transferMenu);
          } else {
            currentMenu = onlineMenu;
            currentMenu.index = 0;
            runMenuAction();
          }
        } else if (returnMenu == null) {
          setMenu(mainMenu);
        } else {
          setMenu(returnMenu);
        }
        if (resume)
        {
          game.interrupted = false;
          game.playOnce(608);
        }
        // Cleared here so the preview load waits for a fresh waiting sprite on the newly chosen
        // menu.
        waitSpriteShown = false;
        // stage is 8 here, so the stage < 11 test holds and the flag is set again.
        if (needsLayout)
        {
          needsLayout = false;
          if (stage < 11)
          {
            needsLayout = true;
            break;
          }
          if (!isBusy)
          {
            isBusy = true;
            prevSubState = subState;
            subState = 5;
            promptRow = 0;
            currentText = table.texts[47];
            lineCount = game.messageFont.countWrappedLines(table.texts[47], 0, table.texts[47].length(), GameScreen.screenWidth - padding * 3, boxTop + 5, 1, 0);
            scrollPos = 0;
            visibleLines = linesPerPage;
            game.layoutForItem(game, this, currentMenu);
          }
        }
        break;
      }
      case 9: 
        // Resets the screen timer, which restarts the blink phase and the 250 ms input guard at
        // the end of loading.
        game.screenTime = 0;
        game.cursorBarFrame = 0;
        break;
      default: 
        break;
      }
      
      // Asks for a repaint after each loading step so the progress shows.
      game.redraw();
      // Stage 10 waits for the splash; when the intro was already done, it goes straight to the
      // live menu and frees image 506.
      if (stage == 10)
      {
        if (introDone)
        {
          stage = 11;
          game.releaseImage(506);
          game.screenTime = 0;
        }
        // Popups can show from stage 10 on.
        game.popups.enabled = true;
      }
    }
    else if (stage == 11)
    {
      // On the plain menu: shows message 65 once after code 24, and grants car 0 on tierMenu if it
      // is still locked.
      if (subState == 0)
      {
        if (game.storageFull) {
          WidgetContainer messageMenu = new WidgetContainer(game);
          messageMenu.addItem(new ScrollWindow(game, new TextItem(game, game.textFont, game.strings.texts[65])));
          game.popups.enqueue(messageMenu, -1);
          game.storageFull = false;
        }
        if ((currentMenu == tierMenu) && (!game.profile.isUnlocked(0)))
        {
          game.profile.unlock(0);
          selectedCar = 0;
          game.profile.erase();
          WidgetContainer messageMenu = new WidgetContainer(game);
          messageMenu.addItem(new ScrollWindow(game, new TextItem(game, game.textFont, game.strings.texts[153])));
          game.popups.enqueue(messageMenu, -1);
        }
      }
      
      // Stage 11, the live menu: the per-screen work below runs only when a menu is set.
      if (currentMenu != null)
      {
        // Car screens spin the preview and finish a pending load once its deadline, its wait
        // sprite and this update line up.
        if (currentMenu.kind == 4)
        {
          rotationAngle += (millis >> 1);
          // Loading waits until paint() has shown the waiting sprite (waitSpriteShown), so the
          // sprite is on screen during the blocking load.
          if ((previewPending) && (waitSpriteShown) && (previewDeadline < elapsedTime))
          {
            carModels[0].setModel(previewCar);
            previewPending = false;
            waitSpriteShown = false;
            System.gc();
          }
        }
        // The ticker wraps once it has moved past its own width plus the screen. Example: a 100 px
        // text on a 240 px screen resets after tickerScroll passes 340.
        if (currentMenu == rewardMenu)
        {
          GameScreen.assertCondition(tickerText != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 2451, game);
          tickerScroll++;
          if (tickerScroll > game.textFont.measureWidth(tickerText, 0, tickerText.length()) + GameScreen.screenWidth)
          {
            tickerScroll = -20;
          }
          // Passes the frame time to the reward list each frame.
          game.lists[0].saveScroll(millis);
        }
        // Replies are handled only while transferMenu (kind 47) is current and the request is
        // ready and not failed.
        if ((currentMenu.kind == 47) && (game.scoreSync.dataRequestReady) && (!game.scoreSync.failed))
        {
          if (game.scoreSync.failed)
          {
            currentMenu = onlineMenu;
            currentMenu.index = 0;
            runMenuAction();
            return;
          }
          // contentId must hold an integer, or parseInt throws. The data sent is "score,value".
          if (game.scoreSync.requestType == 7)
          {
            int value = Integer.parseInt(game.scoreSync.contentId);
            int tableId = game.scoreSync.raceTime;
            int score = game.scoreSync.raceCar;
            game.statusText = "";
            game.statusText = game.statusText + "" + score + "," + value;
            game.scoreSync.contentId = new String(game.statusText);
            game.scoreSync.submitScore(tableId, game.scoreSync.leaderboardKeys[focusedTier], game.scoreSync.contentId);
            game.redraw();
          }
          else if (game.scoreSync.requestType == 1)
          {
            // A reply of type 1 returns straight to the main menu.
            setMenu(mainMenu);
          }
          else if (game.scoreSync.requestType == 8)
          {
            // The payload is exposed through ghostBytes only while applyDownload runs, then
            // cleared.
            game.ghostBytes = game.scoreSync.payload;
            game.clearGhost();
            game.applyDownload();
            game.scoreSync.clearPayload();
            game.ghostBytes = null;
            game.scoreSync.clearArrays();
            game.setState(8192);
            return;
          }
        }
      }
      
      // The camera target follows the screen: the popup pose first, then the poses for main,
      // settings and help. Other kinds keep the last target.
      if (game.popups.hasAvailable())
      {
        targetCamX = 280;
        targetCamY = -300;
        targetCamZ = 1064;
        targetRotX = 190;
        targetRotY = 168;
      }
      else if (currentMenu.kind == 1)
      {
        // Main menu pose; it equals the target set in stage 0.
        targetCamX = 280;
        targetCamY = -380;
        targetCamZ = 1000;
        targetRotX = 16;
        targetRotY = 180;
      }
      else if (currentMenu.kind == 2)
      {
        targetCamX = -300;
        targetCamY = -380;
        targetCamZ = 1064;
        targetRotX = 16;
        targetRotY = 168;
      }
      else if (currentMenu.kind == 3)
      {
        targetCamX = 1200;
        targetCamY = -380;
        targetCamZ = 1064;
        targetRotX = 16;
        targetRotY = 168;
      }
      
      // stepToward is given the frame time in seconds (40 ms gives 0.04). rotZ is never eased.
      float dt = millis / 1000.0F;
      camX += GameScreen.stepToward(camX, targetCamX, dt);
      camY += GameScreen.stepToward(camY, targetCamY, dt);
      camZ += GameScreen.stepToward(camZ, targetCamZ, dt);
      rotX += GameScreen.stepToward(rotX, targetRotX, dt);
      rotY += GameScreen.stepToward(rotY, targetRotY, dt);
    } else {
      // The splash advances by itself after 10 s (screenTime > 10000), with the same steps as a key
      // press in handleInput. In demo mode it starts the level directly.
      if ((stage == 10) && (game.screenTime > 10000)) {
        introDone = true;
        stage = 11;
        game.screenTime = 0;
        game.releaseImage(506);
        game.scoreSync.loadNickname();
        game.interrupted = false;
        game.playOnce(608);
        if (game.isDemoMode()) {
          game.race.randomize();
        } else {
          game.layoutForItem(game, this, currentMenu);
        }
        game.cursorBarFrame = 0;
        return;
      }
      // Outside the loading and live stages the deadline is pushed on every call, so the preview
      // loads only after a second on the live menu.
      previewDeadline = (elapsedTime + 1000);
    }
    
    if (subState >= 3) return;
  }
  
  /**
   * Prepares the menu for a fresh run: it loads music and splash image 506, marks music started so
   * stage 8 skips it, and sets stage -1 so the next update restarts the loading sequence.
   */
  final void reset() {
    game.overlayActive = false;
    hintShown = false;
    game.loadMusic(608);
    game.loadMenuImage(506, false);
    musicStarted = true;
    game.interrupted = false;
    game.redraw();
    game.screenTime = 0;
    stage = -1;
  }
  
  /**
   * Releases what stage 1 loaded, the 3D meshes and the car models, and marks the menus unloaded.
   * Expects carModels to have been created in stage 3.
   */
  final void unload() {
    currentMenu = null;
    // Splash image 506 is still held only if the live menu was never reached, because stage 11
    // releases it on entry.
    if (stage < 11) game.releaseImage(506);
    game.releaseImage(434);
    game.releaseImage(440);
    game.releaseImage(446);
    game.releaseImage(452);
    game.releaseImage(458);
    game.releaseImage(464);
    game.releaseImage(470);
    game.releaseImage(476);
    game.releaseImage(482);
    game.releaseImage(372);
    game.releaseImage(328);
    game.releaseImage(376);
    game.releaseImage(404);
    game.releaseImage(400);
    game.releaseImage(396);
    game.releaseImage(392);
    game.releaseImage(352);
    game.releaseImage(336);
    game.releaseImage(332);
    game.releaseImage(364);
    game.releaseImage(428);
    musicStarted = false;
    game.releaseMenus();
    // Tells the owner the menu resources are gone.
    game.menusUnloaded = true;
    menuModels = null;
    reflectionMesh = null;
    if (carData != null) carData.releaseReflection();
    for (int i = 0; i < 3; i++)
    {
      carModels[i] = null;
      carModels[i] = null;
    }
    System.gc();
  }
  
  /**
   * Builds the help page for a topic as a scrollable list of text blocks. It walks the topic text,
   * expands the escapes and cuts a block at each heading line and at the end. Afterwards it sets
   * subState 1, so paint() draws the page and handleInput passes keys to it. hasButton is not
   * read.
   */
  final void showHelp(int topic, boolean hasButton) {
    int textId = game.strings.getHelpTextId(topic);
    // Topics 1..3 get titles 37, 38 and 39; any other topic uses 35.
    switch (topic)
    {
    case 1: 
      titleId = 37;
      break;
    case 2: 
      titleId = 38;
      break;
    case 3: 
      titleId = 39;
      break;
    default: 
      titleId = 35;
      break;
    }
    
    TextLoader table = game.strings;
    // Blocks are collected in a PartGroup and then wrapped in one ScrollWindow.
    PartGroup lines = new PartGroup(game);
    String text = table.texts[textId];
    int len = text.length();
    game.statusText = "";
    // start..stop marks the pending slice of the text; statusText gathers the pieces of the
    // current block until a flush turns it into a TextItem.
    boolean flush = false;
    boolean heading = false;
    int start = 0;
    int stop = 0;
    // "\a", "\s", "\v" insert the MIDlet name, version and vendor; "\h" starts a heading line
    for (int i = 0; i < len; i++)
    {
      char ch = text.charAt(i);
      // Escapes are a backslash plus one letter. 'c' and 'l' are dropped without output, 'h'
      // flushes the block and marks the next line as a heading, and any other letter is kept as
      // plain text.
      if (ch == '\\')
      {
        char code = text.charAt(i + 1);
        boolean isCommand = true;
        switch (code)
        {
        case 'a': 
        {
          int end = i - 1;
          if (start < end)
          {
            game.statusText += text.substring(start, end);
          }
          game.statusText += GameScreen.midlet.getAppProperty("MIDlet-Name");
          game.statusText += "\n";
          stop = i;
          start = i;
          break;
        }
        case 'c': 
        case 'l': 
          break;
        case 'h': 
          stop = i - 1;
          flush = true;
          heading = true;
          break;
        case 's': 
        {
          int end = i - 1;
          if (start < end)
          {
            game.statusText += text.substring(start, end);
          }
          game.statusText += GameScreen.midlet.getAppProperty("MIDlet-Version");
          game.statusText += "\n";
          stop = i;
          start = i;
          break;
        }
        case 'v': 
        {
          int end = i - 1;
          if (start < end)
          {
            game.statusText += text.substring(start, end);
          }
          game.statusText += GameScreen.midlet.getAppProperty("MIDlet-Vendor");
          game.statusText += "\n";
          stop = i;
          start = i;
          break;
        }
        default: 
          isCommand = false;
          break;
        }
        // After a recognised escape, the pending slice is appended and the scan moves past the
        // escape.
        if (isCommand)
        {
          if (start < stop)
          {
            game.statusText += text.substring(start, stop);
          }
          i += 2;
          start = i;
          stop = i;
        }
      }
      
      // Blocks use bodyFont with no padding, unless the newline below ends a heading.
      BitmapFont font = game.bodyFont;
      int style = 0;
      // A newline after a heading escape closes the heading as its own block in labelFont with
      // padding 8, and the text after it starts a new block.
      if ((ch == '\n') && heading)
      {
        heading = false;
        int end = i;
        flush = true;
        font = game.labelFont;
        style = 8;
        if (start < end)
        {
          game.statusText += text.substring(start, end);
        }
        stop = start = i + 1;
      }
      
      // The last character, or an escape that ends the text, forces a flush so trailing text is
      // not lost.
      if (i >= len - 1)
      {
        stop = len;
        flush = true;
      }
      
      // A flush turns the collected text into one TextItem; an empty collection adds nothing.
      if (flush)
      {
        if (start < stop)
        {
          game.statusText += text.substring(start, stop);
        }
        if (game.statusText.length() > 0)
        {
          TextItem textItem = new TextItem(game, font, game.statusText);
          textItem.setMaxWidth(GameScreen.screenWidth);
          textItem.padding[0] = style;
          textItem.padding[1] = style;
          game.statusText = "";
          // The child array grows by one slot when full, so any number of blocks fits.
          if (lines.count == lines.capacity) {
            lines.addChild(1);
          }
          lines.count++;
          lines.children[lines.count - 1] = textItem;
          start = i;
          stop = i;
        }
        flush = false;
      }
    }
    
    // The window fills the space under the title line (plus 8 px) down to 28 px above the bottom.
    // Example: a 320 px screen with a 16 px title line gives 320 - 4 - 28 - 24 = 264.
    int titleHeight = game.titleFont.getLineHeight() + 8;
    game.messageView = new ScrollWindow(game, lines);
    game.messageView.layout();
    game.messageView.height = GameScreen.screenHeight - 4 - 28 - titleHeight;
    isBusy = false;
    subState = 1;
  }
  
  /**
   * Leaves the help page and returns to the plain menu.
   */
  final void closeHelp() {
    game.messageView.dispose();
    game.messageView = null;
    pendingRedraw = false;
    isBusy = false;
    subState = 0;
    // With bit 0x2000 of stateFlags set, the owner is laid out for its current phase; otherwise
    // for the current menu item.
    if ((game.stateFlags & 0x2000) != 0)
    {
      game.layoutForPhase(game, game.phase);
      return;
    }
    game.layoutForItem(game, this, currentMenu);
  }
  
  /**
   * Draws the help page in subState 1: black background, footer, label, the topic title centred at
   * the top, and the scroll window below it.
   */
  final void drawHelp()
  {
    TextLoader table = game.strings;
    game.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
    table.drawFooter();
    table.drawLabel(2, 1);
    game.titleFont.drawText(table.texts[titleId], 0, table.texts[titleId].length(), GameScreen.screenWidth >> 1, 0, 1);
    // The window starts 8 px under the title line, matching the height showHelp reserved.
    int y = 0 + game.titleFont.getLineHeight();
    y += 8;
    game.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    game.messageView.draw(0, y);
    game.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }
  
  /**
   * Routes one joypad bit mask according to stage, menu kind and subState. The splash and loading
   * stages are handled first, then the online screens' back key, then the car-screen left/right
   * keys, prompts, message box, help page and finally plain menu navigation. Bits 0x1 and 0x40000
   * move up, 0x2 and 0x1000000 down, 0x4 and 0x100000 left, 0x8 and 0x400000 right; 0x80, 0x100
   * and 0x200000 run items, and 0x40 and 0x200 go back.
   */
  final void handleInput(int joyMask) {
    // Keys are dropped for 250 ms after screenTime is reset, unless bit 0x200 is set. Example: a
    // key 100 ms after a menu switch is ignored.
    if ((game.screenTime < 250) && ((joyMask & 0x200) != 512)) {
      return;
    }
    // After an interruption, the sound setting is applied again and music restarts before the key
    // is handled.
    if (game.interrupted)
    {
      game.applySound(game.sound);
      if ((game.stateFlags & 0x1000) != 0) {
        game.playOnce(608);
      } else {
        game.playLooping(608);
      }
      game.interrupted = false;
    }
    
    // On the splash, a run bit does the same as the 10 s timeout in update(); all other keys are
    // ignored.
    if (stage == 10)
    {
      if (((joyMask & 0x100) == 256) || ((joyMask & 0x200000) == 2097152))
      {
        introDone = true;
        stage = 11;
        game.screenTime = 0;
        game.releaseImage(506);
        game.scoreSync.loadNickname();
        game.interrupted = false;
        game.playOnce(608);
        if (game.isDemoMode())
        {
          game.race.prizePicked = false;
          // Demo picks track 0..32, tier 0..8, and a race below groupTable[tier][0].
          game.race.playerCar = (Math.abs(game.nextRandom()) % 33);
          int tier = Math.abs(game.nextRandom()) % 9;
          int race = Math.abs(game.nextRandom()) % LookupTables.tierRaces[tier][0];
          game.race.select(tier, race);
          game.race.randomized = true;
          game.redraw();
          game.setState(8192);
        }
        else
        {
          game.layoutForItem(game, this, currentMenu);
        }
        game.cursorBarFrame = 0;
      }
      return;
    }
    // While loading, only the back-type bit 0x200 counts, and it just makes paint() show text 46
    // under the loading sprite.
    if (stage < 11)
    {
      if ((joyMask & 0x200) == 512)
      {
        hintShown = true;
      }
      return;
    }
    // The news screen (kind 44) reacts to nothing but 0x40.
    if ((currentMenu.kind == 44) && ((joyMask & 0x40) != 64)) {
      return;
    }
    // Online screens given 0x40 skip all of this and take the network branch at the end; every
    // other case takes this path and returns at its end.
    if (((currentMenu.kind != 40) && (currentMenu.kind != 44) && (currentMenu.kind != 42) && (currentMenu.kind != 47) && (currentMenu.kind != 45) && (currentMenu.kind != 46) && (currentMenu.kind != 41)) || ((joyMask & 0x40) != 64))
    {
      if ((currentMenu.kind == 40) && ((joyMask & 0x40) != 64)) {
        return;
      }
      // Car screens change the car on left/right before the generic handling below, which only
      // runs actions for kinds that use them.
      if ((currentMenu == carMenu) || (currentMenu == prizeCarMenu) || (currentMenu == garageMenu) || (currentMenu == fixedCarMenu))
      {
        if ((currentMenu != carMenu) && (currentMenu != garageMenu))
        {
          // Online races on the prize screen are not cycled, because carIndex then holds a direct
          // car id.
          if ((currentMenu == prizeCarMenu) && (!onlineRace))
          {
            int count = game.race.getEntryCount(1);
            if (((joyMask & 0x4) != 4) && ((joyMask & 0x100000) != 1048576))
            {
              if ((((joyMask & 0x8) == 8) || ((joyMask & 0x400000) == 4194304)) && (++carIndex >= count)) {
                carIndex = 0;
              }
            }
            else if (--carIndex < 0) {
              carIndex = (count - 1);
            }
            setPreviewCar(game.race.getEntryValue(1, carIndex));
          }
          else if (currentMenu == fixedCarMenu)
          {
            // Entries wrap around in both directions. Example: 4 entries with carIndex 3 going
            // right gives 0, and carIndex 0 going left gives 3.
            int count = game.race.getEntryCount(0);
            if (((joyMask & 0x4) != 4) && ((joyMask & 0x100000) != 1048576))
            {
              if ((((joyMask & 0x8) == 8) || ((joyMask & 0x400000) == 4194304)) && (++carIndex >= count)) {
                carIndex = 0;
              }
            }
            else if (--carIndex < 0) {
              carIndex = (count - 1);
            }
            setPreviewCar(game.race.getEntryValue(0, carIndex));
          }
        }
        else
        {
          if (((joyMask & 0x4) != 4) && ((joyMask & 0x100000) != 1048576))
          {
            if (((joyMask & 0x8) == 8) || ((joyMask & 0x400000) == 4194304))
            {
              Profile save = game.profile;
              int i = selectedCar;
              // Cycles over cars with unlocked 1, wrapping 35 to 0 and back. At least one such car
              // must exist.
              do {
                if (++i >= 36) i = 0;
              } while (save.unlocked[i] != 1);
              selectedCar = i;
            }
          }
          else
          {
            Profile save = game.profile;
            int i = selectedCar;
            do {
              if (--i < 0) i = 35;
            } while (save.unlocked[i] != 1);
            selectedCar = i;
          }
          // The new car is saved to the profile field at once and previewed after the usual
          // one-second delay.
          game.profile.lastCar = selectedCar;
          setPreviewCar(selectedCar);
        }
      }
      
      // On score and roster screens the run bits do nothing, as does kind 45 while a request is
      // still waiting.
      if (((joyMask & 0x80) == 128) && (subState != 4)) {
        if (currentMenu.kind == 40) {
          return;
        }
        if (currentMenu.kind == 41) {
          return;
        }
        if (currentMenu.kind == 42) {
          return;
        }
        if ((currentMenu.kind == 45) && (game.scoreSync.isWaiting())) {
          return;
        }
      }
      // Kind 45 scrolls its reply text one line per key, assuming 7 visible lines; any run bit or
      // 0x40 returns to returnMenu.
      if (currentMenu.kind == 45)
      {
        if ((((joyMask & 0x1) == 1) || ((joyMask & 0x40000) == 262144)) && (game.textScroll > 0)) {
          game.textScroll--;
        }
        if ((((joyMask & 0x2) == 2) || ((joyMask & 0x1000000) == 16777216)) && (game.textLineCount > 7) && (game.textScroll + 7 < game.textLineCount)) {
          game.textScroll++;
        }
        if (((joyMask & 0x80) == 128) || ((joyMask & 0x100) == 256) || ((joyMask & 0x200000) == 2097152))
        {
          setMenu(returnMenu);
          return;
        }
        if ((joyMask & 0x40) == 64)
        {
          setMenu(returnMenu);
          return;
        }
      }
      // Prompt answers: 0x40 or 0x200 decline, a run bit with row 0 performs pendingAction, and a
      // run bit with row 1 just closes the prompt.
      if (subState == 4)
      {
        if (((joyMask & 0x80) == 128) || ((joyMask & 0x40) == 64) || ((joyMask & 0x100) == 256) || ((joyMask & 0x200000) == 2097152) || ((joyMask & 0x200) == 512))
        {
          game.screenTime = 0;
          subState = prevSubState;
          // This branch runs only for 0x40 or 0x200 without a run bit, which is how the prompt is
          // declined.
          if (((joyMask & 0x80) != 128) && ((joyMask & 0x100) != 256) && ((joyMask & 0x200000) != 2097152))
          {
            subState = 0;
            clearPendingInput();
          }
          else if (promptRow == 0)
          {
            subState = 0;
            // The focused item is read again here, so the language prompt applies the language
            // item that was focused when it opened.
            MenuItem item = currentMenu.items[currentMenu.index];
            TextLoader table = game.strings;
            int action = pendingAction;
            // Accepting the name prompt registers the profile name and opens hintMenu with
            // mainMenu as its parent.
            if ((action == 1) && (game.scoreSync.namePromptPending))
            {
              game.scoreSync.namePromptPending = false;
              game.scoreSync.startRegisterName(new String(game.profile.name), null);
              hintMenu.parent = mainMenu;
              setMenu(hintMenu);
            }
            else
            {
              // The platform request may throw on some devices; any exception is dropped and the
              // prompt just closes.
              try
              {
                if ((action == 2) && GameScreen.midlet.platformRequest(game.catalogUrl))
                {
                  game.exitRequested = true;
                }
              }
              catch (Exception e) {}
              
              // Resets progress, then moves back to car 0 and the current tier.
              if (action == 3)
              {
                game.profile.clearProfile();
                game.profile.erase();
                selectedCar = 0;
                setPreviewCar(selectedCar);
                focusedTier = game.profile.firstIncompleteStage();
                lastCursor = 0;
                goBack();
              }
              else if (action == 4)
              {
                game.redraw();
                table.setLanguage(item.value);
                table.saveLanguage();
                goBack();
              }
              else if (action == 5)
              {
                game.exitRequested = true;
              }
            }
          }
          else
          {
            subState = 0;
            clearPendingInput();
          }
        }
        // Up and down move the prompt cursor between rows 0 and 1 without wrapping.
        if (((joyMask & 0x1) == 1) || ((joyMask & 0x40000) == 262144))
        {
          game.cursorBarFrame = 0;
          if (--promptRow < 0) promptRow = 0;
        }
        if (((joyMask & 0x2) == 2) || ((joyMask & 0x1000000) == 16777216))
        {
          game.cursorBarFrame = 0;
          if (++promptRow > 1) promptRow = 1;
        }
        game.layoutForItem(game, this, currentMenu);
        return;
      }
      // Any run or back bit closes the message box and returns to the plain menu; up and down
      // scroll it one line within lineCount.
      if (subState == 5)
      {
        if (((joyMask & 0x80) == 128) || ((joyMask & 0x40) == 64) || ((joyMask & 0x100) == 256) || ((joyMask & 0x200000) == 2097152) || ((joyMask & 0x200) == 512))
        {
          for (int i = 0; i < linesPerPage; i++)
          {
            if (scrollPos < lineCount - linesPerPage - 1) scrollPos++;
          }
          subState = prevSubState;
          subState = 0;
          game.layoutForItem(game, this, currentMenu);
          if (isBusy) isBusy = false;
        }
        if ((((joyMask & 0x1) == 1) || ((joyMask & 0x40000) == 262144)) && (scrollPos > 0))
        {
          scrollPos--;
        }
        if ((((joyMask & 0x2) == 2) || ((joyMask & 0x1000000) == 16777216)) && (scrollPos + visibleLines < lineCount - 1) && (scrollPos < lineCount - 1))
        {
          scrollPos++;
          return;
        }
      }
      else if (subState == 1)
      {
        // The help page gets every key first; 0x40 or 0x200 then closes it and sets stateFlags to
        // 4096.
        game.messageView.handleKeys(joyMask);
        if (((joyMask & 0x40) == 64) || ((joyMask & 0x200) == 512))
        {
          closeHelp();
          game.stateFlags = 4096;
          return;
        }
      }
      else
      {
        // Plain menus: left/right adjust the focused item in place instead of moving the cursor.
        if (((joyMask & 0x4) != 4) && ((joyMask & 0x100000) != 1048576))
        {
          if (((joyMask & 0x8) == 8) || ((joyMask & 0x400000) == 4194304))
          {
            MenuItem item = currentMenu.items[currentMenu.index];
            int itemAction = item.action;
            // The tier goes up only into a completed tier, so focusedTier never passes the
            // player's progress.
            if (itemAction == 5) {
              if ((focusedTier < 8) && (game.profile.isStageComplete(focusedTier + 1)))
              {
                focusedTier++;
                game.layoutForItem(game, this, currentMenu);
              }
            } else if (itemAction == 47) {
              // On the leaderboard the next tier's table is requested as well, and only while a
              // ready request exists.
              if ((focusedTier < 8) && (game.profile.isStageComplete(focusedTier + 1)) && (game.scoreSync.dataRequestReady))
              {
                focusedTier++;
                game.layoutForItem(game, this, currentMenu);
                game.scoreSync.startLoadNamed(true, game.scoreSync.leaderboardKeys[focusedTier]);
              }
            } else if (itemAction == 17) {
              // The vibration row toggles on both left and right, and the setting is saved each
              // time.
              game.vibration = (!game.vibration);
              game.saveSettings();
            } else if (itemAction == 12) {
              // Sound toggles between 0 and 1. Turning it off stops and releases the menu track,
              // and turning it on replays it once.
              if (game.sound == 0) {
                game.sound = 1;
              } else {
                game.sound = 0;
              }
              game.applySound(game.sound);
              game.saveSettings();
              if (game.sound == 0)
              {
                game.stopTrack(608);
                game.releaseMusic(608);
              }
              else
              {
                game.soundOn = true;
                game.playOnce(608);
              }
            }
          }
        }
        else
        {
          // Left mirrors right: the tier steps down to 0, and the two toggles flip just the same.
          MenuItem item = currentMenu.items[currentMenu.index];
          int itemAction = item.action;
          if (itemAction == 5) {
            if (focusedTier > 0)
            {
              focusedTier--;
              game.layoutForItem(game, this, currentMenu);
            }
          } else if (itemAction == 47) {
            if ((focusedTier > 0) && (game.scoreSync.dataRequestReady))
            {
              focusedTier--;
              game.scoreSync.startLoadNamed(true, game.scoreSync.leaderboardKeys[focusedTier]);
              game.layoutForItem(game, this, currentMenu);
            }
          } else if (itemAction == 17) {
            game.vibration = (!game.vibration);
            game.saveSettings();
          } else if (itemAction == 12) {
            if (game.sound == 0) {
              game.sound = 1;
            } else {
              game.sound = 0;
            }
            game.applySound(game.sound);
            game.saveSettings();
            if (game.sound == 0)
            {
              game.stopTrack(608);
              game.releaseMusic(608);
            }
            else
            {
              game.soundOn = true;
              game.playOnce(608);
            }
          }
        }
        
        // Up moves the score highlight. At row 0 it asks for the previous page: ten ranks back,
        // clamped at 0. Example: first shown rank 21 requests from 11 and puts the highlight on
        // row 9, while rank 1 requests nothing.
        if (((joyMask & 0x1) == 1) || ((joyMask & 0x40000) == 262144))
        {
          game.cursorBarFrame = 0;
          if ((currentMenu.kind == 46) && (game.scoreSync.dataRequestReady) && (!game.scoreSync.failed))
          {
            if (scoreRow > 0) {
              scoreRow--;
            } else if (scoreRow == 0) {
              int firstRank = game.scoreSync.ranks[scoreRow];
              int from = firstRank - 10;
              if (from < 0) from = 0;
              if (from < firstRank - 1)
              {
                game.scoreSync.startLoad(false, game.scoreSync.leaderboardKeys[focusedTier], from);
                scoreRow = 9;
              }
            }
          }
          // On the reward list, up moves the focus or scrolls one text line, then points the
          // ticker at the newly selected slot's name and restarts it.
          if (currentMenu == rewardMenu)
          {
            ListMenu list = game.lists[0];
            list.canScrollUp = true;
            list.canScrollDown = true;
            boolean moved = true;
            if (list.focusable)
            {
              if (--list.focusIndex < 0) {
                list.focusIndex = 0;
                moved = false;
              }
              list.updateScroll();
            }
            else
            {
              // A list without focus scrolls by whole text lines and stops at offset 0.
              int step = list.app.textFont.getLineHeight();
              list.scrollOffset -= step;
              if (list.scrollOffset < 0) {
                list.scrollOffset = 0;
                moved = false;
                list.canScrollUp = false;
              }
            }
            if (moved)
            {
              tickerScroll = -20;
              int selected = game.lists[0].getSelectedIndex();
              tickerText = game.strings.texts[game.rewards.slots[selected].nameId];
            }
          }
          // The cursor steps up over hidden items and stops at row 0; scrollStart then moves back
          // until it sits on a shown item or reaches 0.
          if (currentMenu.count >= 1)
          {
            boolean found = false;
            do {
              currentMenu.index--;
              if (currentMenu.index < 0) {
                currentMenu.index = 0;
              }
              MenuItem item = currentMenu.items[currentMenu.index];
              if (!item.hidden)
              {
                found = true;
                if (currentMenu.index < scrollStart) {
                  do {
                    scrollStart--;
                  } while ((currentMenu.items[scrollStart].hidden) && (scrollStart > 0));
                }
              }
            } while (!found);
          }
        }
        
        if (((joyMask & 0x2) == 2) || ((joyMask & 0x1000000) == 16777216))
        {
          game.cursorBarFrame = 0;
          // Down moves the score highlight. A full page of 10 with the last row highlighted
          // requests the next page from that row's rank, capped at 50. Example: rank 30 passes 29
          // to startLoad and rank 70 passes 49; the highlight goes back to row 0.
          if ((currentMenu.kind == 46) && (game.scoreSync.dataRequestReady) && (!game.scoreSync.failed))
          {
            int lastRow = game.scoreSync.loadedCount - 1;
            if (scoreRow < lastRow) {
              scoreRow++;
            } else if ((scoreRow == lastRow) && (lastRow == 9)) {
              int rank = game.scoreSync.ranks[scoreRow];
              int from = rank;
              if (rank > 50) from = 50;
              game.scoreSync.startLoad(false, game.scoreSync.leaderboardKeys[focusedTier], from - 1);
              scoreRow = 0;
            }
          }
          if (currentMenu == rewardMenu)
          {
            ListMenu list = game.lists[0];
            list.canScrollUp = true;
            list.canScrollDown = true;
            boolean moved = true;
            if (list.focusable)
            {
              if (++list.focusIndex == list.itemCount) {
                list.focusIndex = (list.itemCount - 1);
                moved = false;
              }
              list.updateScroll();
            }
            else
            {
              int step = list.app.textFont.getLineHeight();
              list.scrollOffset += step;
              // The scroll limit leaves 11 rows in view; past it the offset is clamped and the
              // down arrow turned off.
              if (list.scrollOffset > step * (list.itemCount - 11)) {
                list.scrollOffset = (step * (list.itemCount - 11));
                moved = false;
                list.canScrollDown = false;
              }
            }
            if (moved)
            {
              tickerScroll = -20;
              int selected = game.lists[0].getSelectedIndex();
              tickerText = game.strings.texts[game.rewards.slots[selected].nameId];
            }
          }
          // The cursor steps down over hidden items. At the last row it stays put, and a hidden
          // last row sends it back one.
          if (currentMenu.count >= 1)
          {
            boolean found = false;
            do
            {
              currentMenu.index++;
              if (currentMenu.index >= currentMenu.count)
              {
                currentMenu.index = (currentMenu.count - 1);
                found = true;
              }
              else
              {
                MenuItem item = currentMenu.items[currentMenu.index];
                if (!item.hidden)
                {
                  found = true;
                  // Scrolling starts once visibleRows shown items sit above the cursor. Example: 3
                  // visible rows, scrollStart 0 and the cursor moving to row 3 gives scrollStart
                  // 1.
                  int enabledAbove = 0;
                  for (int i = scrollStart; i < currentMenu.index; i++) {
                    if (!currentMenu.items[i].hidden) enabledAbove++;
                  }
                  if (enabledAbove >= currentMenu.visibleRows)
                  {
                    do {
                      scrollStart++;
                    } while ((currentMenu.items[scrollStart].hidden) && (scrollStart < currentMenu.count - currentMenu.visibleRows));
                  }
                }
                else if (currentMenu.index == currentMenu.count - 1)
                {
                  currentMenu.index--;
                  found = true;
                }
              }
            } while (!found);
          }
        }
        // A run bit and a back bit in the same mask both act, in that order.
        if (((joyMask & 0x80) == 128) || ((joyMask & 0x100) == 256) || ((joyMask & 0x200000) == 2097152))
        {
          runMenuAction();
        }
        if (((joyMask & 0x40) == 64) || ((joyMask & 0x200) == 512))
        {
          goBack();
        }
      }
      return;
    }
    // The network branch first starts a connection if there is none and it has not failed. After
    // that: kind 42 goes to the roster, 45 to returnMenu, anything else to onlineMenu.
    if ((!game.scoreSync.failed) && (!game.scoreSync.dataRequestReady))
    {
      game.scoreSync.markFailed();
      return;
    }
    // Back from the roster detail (kind 42) returns to the roster, and kind 45 to its saved
    // returnMenu.
    if (currentMenu.kind == 42)
    {
      setMenu(rosterMenu);
      return;
    }
    if (currentMenu.kind == 45)
    {
      setMenu(returnMenu);
      return;
    }
    setMenu(onlineMenu);
  }
  
  /**
   * Draws the menu's 3D layer unless a popup is showing. Menu kinds 1 to 3 get the scene meshes
   * and the two fixed cars, and car screens (kind 4) get the spinning preview car with its mirror
   * copy and floor. Other kinds render an empty frame.
   */
  private void render3D()
  {
    // With a popup on screen, nothing 3D is drawn at all.
    if (game.popups.hasAvailable()) return;
    game.renderer.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    game.angleReset = 0;
    game.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    // The transform is rebuilt every frame, so the later post-operations act only within this
    // frame.
    worldTransform.setIdentity();
    // Car screens use a fixed pose: the car is moved back and up, tilted 34 degrees, and spun by
    // rotationAngle >> 5 degrees.
    if (currentMenu.kind == 4)
    {
      worldTransform.postTranslate(0.0F, 1.6015625F, -5.078125F);
      worldTransform.postRotate(34.0F, 1.0F, 0.0F, 0.0F);
      worldTransform.postRotate(rotationAngle >> 5, 0.0F, 1.0F, 0.0F);
    }
    else
    {
      // Other screens apply the eased rotations first and then the camera offset in 1/256 units.
      // Example: camX 280 becomes 1.09375.
      worldTransform.postRotate(rotX, 1.0F, 0.0F, 0.0F);
      worldTransform.postRotate(rotY, 0.0F, 1.0F, 0.0F);
      worldTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
      worldTransform.postTranslate(camX * 0.00390625F, camY * 0.00390625F, camZ * 0.00390625F);
    }
    game.renderer.setFov(90.0F);
    game.cameraTransform.setIdentity();
    game.renderer.beginFrame();
    
    // The scene meshes are drawn only for main, settings and help; menuModels must be loaded
    // (stage 6) by then.
    if ((currentMenu.kind == 1) || (currentMenu.kind == 2) || (currentMenu.kind == 3))
    {
      for (int i = 0; i < menuModels.length; i++)
      {
        game.renderer.graphics3D.render(menuModels[i], worldTransform);
      }
    }
    if ((currentMenu.kind != 1) && (currentMenu.kind != 2) && (currentMenu.kind != 3))
    {
      // The preview car is drawn only after its delayed load has cleared previewPending.
      if ((currentMenu.kind == 4) && (!previewPending))
      {
        // The preview car is drawn only after its delayed load; until then the car screen shows
        // only the background.
        carModels[0].setLoaded(1);
        carModels[0].render(worldTransform, false, 0, 15);
        // mirrored copy for the reflection
        worldTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
        carModels[0].render(worldTransform, false, 0, 15);
        worldTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
        game.renderer.graphics3D.render(reflectionMesh, worldTransform);
      }
    }
    else
    {
      // Each fixed car is placed by stacking rotations and moves onto the scene transform, so the
      // second car's placement starts from the first car's.
      worldTransform.postRotate(12.0F, 0.0F, 1.0F, 0.0F);
      worldTransform.postTranslate(-2.375F, 0.0F, -0.33203125F);
      carModels[1].setLoaded(1);
      carModels[1].render(worldTransform, false, 0, 15);
      worldTransform.postRotate(12.0F, 0.0F, 1.0F, 0.0F);
      worldTransform.postTranslate(2.375F, 0.0F, 0.0F);
      worldTransform.postRotate(328.0F, 0.0F, 1.0F, 0.0F);
      worldTransform.postTranslate(1.03125F, 0.0F, 1.78125F);
      carModels[2].setLoaded(1);
      carModels[2].render(worldTransform, false, 0, 15);
    }
    game.renderer.endFrame();
  }
  
  /**
   * Draws a car's stats as a diamond on sprite 428's centre: engine power up, handling left, grip
   * down and engine speed right. Each is divided by 10 twice and scaled by half the sprite height.
   * Example: a rating of 80 gives 0.8, which is 16 px on a 40 px sprite.
   */
  private void drawDiamond(int car, int color)
  {
    CarState carStats = carData.getCar(car);
    int numSlots = currentMenu.count >= currentMenu.visibleRows ? currentMenu.visibleRows : currentMenu.count;
    int arrowSize = game.getSpriteHeight(428);
    int textHeight = game.textFont.getLineHeight() + 4;
    int statsTopY = GameScreen.screenHeight - 28 - (game.getBarHeight() + 4) * numSlots - arrowSize - textHeight;
    // The panel top is found with the same formula drawMenuOverlay uses, so the diamond lines up
    // with the panel drawn there.
    float vStr = carData.engineStats[carStats.engineIndex].powerRating / 10;
    float vSta = carData.handlingStats[carStats.handlingIndex].rating / 10;
    float vSpe = carData.gripStats[carStats.gripIndex].rating / 10;
    float vSm = carData.engineStats[carStats.engineIndex].speedRating / 10;
    
    int centerX = GameScreen.screenWidth >> 1;
    int x = centerX;
    int y = statsTopY + (game.getSpriteHeight(428) >> 1);
    // A point moves away from the centre in proportion to its rating, so 100 reaches the sprite's
    // edge.
    int top = y - (int)(vStr / 10.0F * (game.getSpriteHeight(428) >> 1));
    int left = x - (int)(vSta / 10.0F * (game.getSpriteHeight(428) >> 1));
    int bottom = y + (int)(vSpe / 10.0F * (game.getSpriteHeight(428) >> 1));
    int right = x + (int)(vSm / 10.0F * (game.getSpriteHeight(428) >> 1));
    
    game.drawLine(x, top, left, y, color);
    game.drawLine(left, y, x, bottom, color);
    game.drawLine(x, bottom, right, y, color);
    game.drawLine(right, y, x, top, color);
  }
  
  /**
   * Draws the frame for the current stage. Stage 0 is the black splash, stages 1..9 only the hint
   * text, and stage 10 the splash with text 68. Stage 11 draws the help page, the menu screen for
   * its kind with the 3D layer and the rows, or the two-row prompt. The message box and the
   * preview waiting sprite are drawn on top last.
   */
  final void paint()
  {
    game.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    TextLoader table = game.strings;
    boolean resetColors = false;
    // Stage 0 clears the screen and shows splash 506 unless the intro has already been passed.
    if (stage == 0)
    {
      game.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
      if (!introDone)
      {
        game.drawSprite(506, GameScreen.screenWidth - game.getSpriteWidth(506) >> 1, GameScreen.screenHeight - game.getSpriteHeight(506) >> 1);
      }
      return;
    }
    // During loading the frame is not cleared; only text 46 is drawn after 0x200 was pressed.
    if (stage <= 9)
    {
      if (hintShown)
      {
        int staticY = (GameScreen.screenHeight - game.getSpriteHeight(600) >> 1) + game.getSpriteHeight(600) + (game.menuFont.getLineHeight() >> 1);
        game.messageFont.drawText(table.texts[46], 0, table.texts[46].length(), GameScreen.screenWidth >> 1, staticY, 1);
      }
      return;
    }
    // The splash screen also prompts with text 68 in the lower quarter.
    if (stage == 10)
    {
      game.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
      game.drawSprite(506, GameScreen.screenWidth - game.getSpriteWidth(506) >> 1, GameScreen.screenHeight - game.getSpriteHeight(506) >> 1);
      game.messageFont.drawWrappedText(table.texts[68], 0, table.texts[68].length(), GameScreen.screenWidth - 16, GameScreen.screenWidth >> 1, GameScreen.screenHeight - (GameScreen.screenHeight >> 2), 1, 0, -1, -1);
    }
    else
    {
      // Any stage other than 10 or 11 draws nothing here.
      if (stage != 11) {
        return;
      }
      // stateFlags 4098 opens help topic 3 once: showHelp sets subState 1, so the next frames go
      // to drawHelp.
      if ((game.stateFlags == 4098) && (subState != 1))
      {
        game.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        try
        {
          game.redraw();
          showHelp(3, true);
        }
        catch (Exception ex) {}
      }
      else if (subState == 1)
      {
        drawHelp();
      }
      else if (subState != 4)
      {
        // A menu screen in any subState other than 1 and 4 draws from here, and kind-specific
        // content comes first.
        if (currentMenu == null) return;
        
        game.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        game.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        game.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        // Car screens skip the footer here because drawMenuOverlay draws it for them.
        if (currentMenu.kind != 4) {
          table.drawFooter();
        }
        
        // Tier screen (kind 5): the tier name wrapped 20 px in from each side, blinking arrows,
        // the progress strip, then up to three goal lines. Each goal line has a check sprite when
        // its star is earned.
        if (currentMenu.kind == 5)
        {
          int textH = game.textFont.getLineHeight();
          int y = textH >> 2;
          y = game.titleFont.drawWrappedText(table.texts[(416 + focusedTier)], 0, table.texts[(416 + focusedTier)].length(), GameScreen.screenWidth - 40, GameScreen.screenWidth >> 1, y, 1, 0, -1, -1) + 20;
          int nextTier = focusedTier + 1;
          // nextTier is kept at 8 at most, so the right-arrow check does not read past the last
          // tier.
          if (nextTier > 8) nextTier--;
          if ((game.screenTime >> 9 & 0x1) == 1)
          {
            if (focusedTier > 0) {
              game.drawSprite(400, 0, y);
            }
            if ((focusedTier < 8) && (game.profile.isStageComplete(nextTier))) {
              game.drawSprite(396, GameScreen.screenWidth - game.getSpriteWidth(396), y);
            }
          }
          int gridBottom = drawTierMarkers(y);
          int goalY = game.messageFont.drawWrappedText(game.strings.texts[304], 0, game.strings.texts[304].length(), GameScreen.screenWidth, 8, gridBottom, 0, 0, -1, -1);
          // Each tier has three goal values; a goal of 0 hides its line.
          int goalTarget = LookupTables.tierGoals[focusedTier][0];
          int goalCar = LookupTables.tierGoals[focusedTier][1];
          int goalCount = LookupTables.tierGoals[focusedTier][2];
          
          if (goalTarget > 0)
          {
            if (game.profile.hasStar(focusedTier, 4))
            {
              game.drawSprite(372, 8, goalY + (game.getSpriteHeight(372) >> 1));
            }
            // '$' in the template text marks where the value goes. Example: "Beat $ pts" with 5000
            // gives "Beat 5000 pts". Without '$', the whole text is appended after the value.
            String template = table.texts[108];
            int dollarPos = template.indexOf('$');
            game.statusText = "";
            if (dollarPos != -1) {
              game.statusText += template.substring(0, dollarPos);
            }
            // When the goal target equals the tier's entry count, text 109 replaces the number.
            if (goalTarget != RaceSelector.countEntries(focusedTier))
            {
              game.statusText += goalTarget;
            }
            else
            {
              game.statusText += table.texts[109];
            }
            if (dollarPos + 1 != -1) {
              game.statusText += template.substring(dollarPos + 1);
            }
            goalY = game.textFont.drawWrappedText(game.statusText, 0, game.statusText.length(), GameScreen.screenWidth - (16 + game.getSpriteWidth(372)), 16 + game.getSpriteWidth(372), goalY, 0, 0, -1, -1);
          }
          if (goalCar > 0)
          {
            if (game.profile.hasStar(focusedTier, 1))
            {
              game.drawSprite(372, 8, goalY + (game.getSpriteHeight(372) >> 1));
            }
            String template = table.texts[110];
            int dollarPos = template.indexOf('$');
            game.statusText = "";
            if (dollarPos != -1) {
              game.statusText += template.substring(0, dollarPos);
            }
            // The car goal shows the car name from text goalCar + 196, the same names the car
            // screens use.
            game.statusText += table.texts[(goalCar + 196)];
            if (dollarPos + 1 != -1) {
              game.statusText += template.substring(dollarPos + 1);
            }
            goalY = game.textFont.drawWrappedText(game.statusText, 0, game.statusText.length(), GameScreen.screenWidth - (16 + game.getSpriteWidth(372)), 16 + game.getSpriteWidth(372), goalY, 0, 0, -1, -1);
          }
          if (goalCount > 0)
          {
            if (game.profile.hasStar(focusedTier, 2))
            {
              game.drawSprite(372, 8, goalY + (game.getSpriteHeight(372) >> 1));
            }
            String template = table.texts[111];
            int dollarPos = template.indexOf('$');
            game.statusText = "";
            if (dollarPos != -1) {
              game.statusText += template.substring(0, dollarPos);
            }
            game.statusText += goalCount;
            if (dollarPos + 1 != -1) {
              game.statusText += template.substring(dollarPos + 1);
            }
            game.textFont.drawWrappedText(game.statusText, 0, game.statusText.length(), GameScreen.screenWidth - (16 + game.getSpriteWidth(372)), 16 + game.getSpriteWidth(372), goalY, 0, 0, -1, -1);
          }
        }
        else if (currentMenu.kind == 46)
        {
          // Leaderboard (kind 46): the heading text is chosen by the race type of the tier's entry
          // at position countEntries, and the table uses all three drawScores flags.
          int race = game.race.getRaceEntry(focusedTier, RaceSelector.countEntries(focusedTier));
          int raceType = LookupTables.raceTable[race][1];
          int titleText = 0;
          switch (raceType)
          {
          case 0: 
            titleText = 84;
            break;
          case 1: 
            titleText = 86;
            break;
          case 2: 
            titleText = 82;
            break;
          case 3: 
            titleText = 80;
            break;
          case 4: 
            titleText = 78;
            break;
          case 5: 
            titleText = 76;
            break;
          case 6: 
            titleText = 88;
            break;
          default: 
            break;
          }
          game.titleFont.drawText(game.strings.texts[titleText], 0, game.strings.texts[titleText].length(), GameScreen.screenWidth >> 1, 0, 1);
          int y = 0 + (game.titleFont.getLineHeight() + 15);
          int nextTier = focusedTier + 1;
          if (nextTier > 8) nextTier--;
          if ((game.screenTime >> 9 & 0x1) == 1)
          {
            if (focusedTier > 0) {
              game.drawSprite(400, 0, y);
            }
            if ((focusedTier < 8) && (game.profile.isStageComplete(nextTier))) {
              game.drawSprite(396, GameScreen.screenWidth - game.getSpriteWidth(396), y);
            }
          }
          // The table starts 5 px under the tier strip.
          drawScores(drawTierMarkers(y) + 5, 7);
        }
        else if (currentMenu.kind == 6)
        {
          // Race detail (kind 6): label 122 and the tier name on one centred line, then either the
          // fixed-car event and prize texts or the player's best time and best score for the
          // focused race.
          game.textFont.getLineHeight();
          int lineH = game.messageFont.getLineHeight();
          game.titleFont.getLineHeight();
          int wrapWidth = GameScreen.screenWidth - 4;
          int titleBottom = game.titleFont.drawWrappedText(table.texts[308], 0, table.texts[308].length(), GameScreen.screenWidth - 40, GameScreen.screenWidth >> 1, 0, 1, 0, -1, -1);
          int y = titleBottom + ((lineH >> 1) + 1);
          int tierNameId = 425 + focusedTier;
          int eventTextId = 434 + focusedTier;
          int prizeTextId = 443 + focusedTier;
          int spaceWidth = game.messageFont.measureWidth(" ", 0, " ".length());
          int labelWidth = game.messageFont.measureWidth(table.texts[122], 0, table.texts[122].length());
          int centerX = GameScreen.screenWidth >> 1;
          // The label, a space and the tier name are measured together so the pair is centred as
          // one line.
          int x = centerX - (labelWidth + spaceWidth + game.textFont.measureWidth(table.texts[tierNameId], 0, table.texts[tierNameId].length()) >> 1);
          game.messageFont.drawText(table.texts[122], 0, table.texts[122].length(), x, y, 4);
          game.textFont.drawText(table.texts[tierNameId], 0, table.texts[tierNameId].length(), x + labelWidth + spaceWidth, y, 4);
          y += (lineH >> 1) + 4 + 4;
          if (RaceSelector.hasFixedCar(game.race.getRaceEntry(focusedTier, currentMenu.index)))
          {
            game.messageFont.measureWidth(table.texts[126], 0, table.texts[126].length());
            game.messageFont.drawText(table.texts[126], 0, table.texts[126].length(), 4, y, 4);
            y = game.textFont.drawWrappedText(table.texts[eventTextId], 0, table.texts[eventTextId].length(), wrapWidth, 4, y + ((lineH >> 1) + 1), 0, 0, -1, -1);
          }
          y += (lineH >> 1) + 4;
          if (RaceSelector.hasFixedCar(game.race.getRaceEntry(focusedTier, currentMenu.index)))
          {
            game.messageFont.drawText(table.texts[123], 0, table.texts[123].length(), 4, y, 4);
            game.textFont.drawWrappedText(table.texts[prizeTextId], 0, table.texts[prizeTextId].length(), wrapWidth, 4, y + (lineH >> 1), 0, 0, -1, -1);
          }
          else
          {
            int timeLabelWidth = game.messageFont.measureWidth(table.texts[120], 0, table.texts[120].length());
            game.statusText = "";
            // Time and score come from the profile at the race entry under the cursor.
            game.formatTime(game.profile.times[game.race.getRaceEntry(focusedTier, currentMenu.index)]);
            game.messageFont.drawText(table.texts[120], 0, table.texts[120].length(), 4, y, 4);
            game.textFont.drawText(game.statusText, 0, game.statusText.length(), timeLabelWidth + 4 + spaceWidth, y, 4);
            int nextY = y + (lineH + 4);
            int placeLabelWidth = game.messageFont.measureWidth(table.texts[121], 0, table.texts[121].length());
            game.statusText = "";
            game.statusText += game.profile.bestScores[game.race.getRaceEntry(focusedTier, currentMenu.index)];
            game.messageFont.drawText(table.texts[121], 0, table.texts[121].length(), 4, nextY, 4);
            game.textFont.drawText(game.statusText, 0, game.statusText.length(), placeLabelWidth + 4 + spaceWidth, nextY, 4);
          }
        }
        int midY = GameScreen.screenHeight >> 1;
        int midX = GameScreen.screenWidth >> 1;
        // A timed-out request is marked failed before the online screens below draw, so they show
        // the failure text.
        if (game.scoreSync.isTimedOut()) {
          game.scoreSync.failed = true;
        }
        
        // Roster detail (kind 42): text 321, the server's status message and text 373 once ready;
        // otherwise the failure or waiting line.
        if (currentMenu.kind == 42) {
          int y = GameScreen.screenHeight >> 2;
          String s = new String(table.texts[321]);
          if ((game.scoreSync.dataRequestReady) && (!game.scoreSync.failed))
          {
            int lines = game.messageFont.countWrappedLines(s, 0, s.length(), GameScreen.screenWidth - 16, y, 1, 0);
            game.messageFont.drawWrappedText(s, 0, s.length(), GameScreen.screenWidth - 16, GameScreen.screenWidth >> 1, y, 1, 0, -1, -1);
            y += lines * game.menuFont.getLineHeight();
            game.messageFont.drawWrappedText(game.scoreSync.statusMessage, 0, game.scoreSync.statusMessage.length(), GameScreen.screenWidth - 16, GameScreen.screenWidth >> 1, y, 1, 0, -1, -1);
            y += (game.menuFont.getLineHeight() << 1);
            String s2 = new String(table.texts[373]);
            game.messageFont.drawWrappedText(s2, 0, s2.length(), GameScreen.screenWidth - 16, GameScreen.screenWidth >> 1, y, 1, 0, -1, -1);
          }
          else if (game.scoreSync.failed)
          {
            game.messageFont.drawText(table.texts[334], 0, table.texts[334].length(), midX, midY, 1);
          }
          else
          {
            game.messageFont.drawText(table.texts[335], 0, table.texts[335].length(), midX, midY, 1);
          }
        }
        
        // Kind 45 shows the reply text in a window of textVisibleLines lines starting at
        // textScroll, with blinking arrows when more lies above or below.
        if (currentMenu.kind == 45) {
          game.prepareText(343);
          BitmapFont font = game.messageFont;
          int y = GameScreen.screenHeight - 28 - (game.textVisibleLines + 2) * font.getLineHeight();
          if ((game.scoreSync.dataRequestReady) && (!game.scoreSync.failed))
          {
            font.drawWrappedText(game.scoreSync.responseText, 0, game.scoreSync.responseText.length(), GameScreen.screenWidth - 5, GameScreen.screenWidth >> 1, y, 1, 0, game.textScroll, game.textScroll + game.textVisibleLines);
            if ((game.textScroll + game.textVisibleLines + 1 < game.textLineCount) && ((game.screenTime >> 9 & 0x1) == 1))
            {
              game.drawMoreBelow(GameScreen.screenWidth >> 1, y + (game.textVisibleLines + 1) * (game.messageFont.getLineHeight() + 1));
            }
            if ((game.textScroll > 0) && ((game.screenTime >> 9 & 0x1) == 1))
            {
              game.drawMoreAbove(GameScreen.screenWidth >> 1, y - 6);
            }
          }
          else if (game.scoreSync.failed)
          {
            game.messageFont.drawText(table.texts[334], 0, table.texts[334].length(), midX, midY, 1);
          }
          else
          {
            game.messageFont.drawText(table.texts[335], 0, table.texts[335].length(), midX, midY, 1);
          }
        }
        // News (kind 44): the server message under heading 366, or text 367 when the message is
        // empty after trimming.
        if (currentMenu.kind == 44)
        {
          if ((game.scoreSync.dataRequestReady) && (!game.scoreSync.failed))
          {
            int y = GameScreen.screenHeight >> 3;
            game.scoreSync.serverMessage = game.scoreSync.serverMessage.trim();
            if (game.scoreSync.serverMessage.length() > 0)
            {
              int lines = game.messageFont.countWrappedLines(table.texts[366], 0, table.texts[366].length(), GameScreen.screenWidth - 16, y + game.menuFont.getLineHeight(), 1, 0);
              lines++;
              game.messageFont.drawWrappedText(table.texts[366], 0, table.texts[366].length(), GameScreen.screenWidth - 16, GameScreen.screenWidth >> 1, y + game.menuFont.getLineHeight(), 1, 0, -1, -1);
              String empty = new String("");
              String str = empty + game.scoreSync.serverMessage;
              game.messageFont.drawWrappedText(str, 0, str.length(), GameScreen.screenWidth - 16, GameScreen.screenWidth >> 1, y + game.menuFont.getLineHeight() * lines, 1, 0, -1, -1);
            }
            else
            {
              game.messageFont.drawWrappedText(table.texts[367], 0, table.texts[367].length(), GameScreen.screenWidth - 16, GameScreen.screenWidth >> 1, midY, 1, 0, -1, -1);
            }
          }
          else if (game.scoreSync.failed)
          {
            game.messageFont.drawText(table.texts[334], 0, table.texts[334].length(), midX, midY, 1);
          }
          else
          {
            game.messageFont.drawText(table.texts[335], 0, table.texts[335].length(), midX, midY, 1);
          }
        }
        else if ((currentMenu.kind == 40) || (currentMenu.kind == 41))
        {
          // Rank screens (kinds 40 and 41) draw the table three title lines down, with just the
          // rank line.
          drawScores(game.titleFont.getLineHeight() * 3, 1);
        }
        
        // The 3D layer is drawn after the kind-specific text above and before the overlay, titles
        // and rows.
        render3D();
        drawMenuOverlay();
        
        if ((subState != 4) && (subState != 5))
        {
          if ((currentMenu.kind != 42) && (currentMenu.kind != 40) && (currentMenu.kind != 44) && (currentMenu.kind == 45)) {
            table.drawLabel(2, 1);
          }
          // resetColors ends up true only for plain selectable rows. Toggle rows, the online
          // waiting or result screens, popups and the garage are left out.
          if ((currentMenu.items[currentMenu.index].action != 12) && (currentMenu.items[currentMenu.index].action != 17) && (currentMenu != rankMenu) && ((currentMenu != leaderboardMenu) || ((!game.scoreSync.isWaiting()) && (!game.scoreSync.failed))) && ((currentMenu != hintMenu) || (!game.scoreSync.isWaiting())) && (currentMenu != transferMenu) && (currentMenu != rosterDetailMenu) && ((game.popups == null) || (!game.popups.hasAvailable())) && (currentMenu != garageMenu))
          {
            resetColors = true;
          }
          // The reward screen draws its own title, the selected slot's icon, the list and the
          // ticker 20 px above the 28 px bottom strip, instead of menu rows.
          if (currentMenu == rewardMenu)
          {
            resetColors = false;
            int selected = game.lists[0].getSelectedIndex();
            game.titleFont.drawText(table.texts[90], 0, table.texts[90].length(), GameScreen.screenWidth >> 1, 0, 1);
            RewardTracker events = game.rewards;
            game.rewards.drawSlotIcon(selected, (GameScreen.screenWidth >> 1) - (events.app.getSpriteWidth(events.slots[0].spriteId) >> 1), game.titleFont.getLineHeight() + 6, 1, 2);
            drawingScroll = true;
            game.lists[0].draw();
            drawingScroll = false;
            game.textFont.drawText(tickerText, 0, tickerText.length(), GameScreen.screenWidth - tickerScroll, GameScreen.screenHeight - 28 - 20, 8);
          }
          if (currentMenu == transferMenu)
          {
            int xcenter = GameScreen.screenWidth >> 1;
            int ycenter = GameScreen.screenHeight >> 1;
            game.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (game.scoreSync.failed)
            {
              game.messageFont.drawText(game.strings.texts[334], 0, game.strings.texts[334].length(), xcenter, ycenter, 1);
            }
            else
            {
              game.messageFont.drawText(game.strings.texts[335], 0, game.strings.texts[335].length(), xcenter, ycenter, 1);
            }
          }
          // Main menu uses label 12 on the right; other menus except kind 45 use label 2.
          if (currentMenu == mainMenu)
          {
            table.drawLabel(12, 1);
          }
          else if (currentMenu.kind != 45)
          {
            table.drawLabel(2, 1);
          }
        }
        else
        {
          table.drawLabel(0, 0);
          table.drawLabel(1, 1);
        }
        
        if (subState == 3)
        {
          game.messageFont.drawText(null, 0, ((String)null).length(), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - game.messageFont.getLineHeight(), 1);
          return;
        }
        int centerX = GameScreen.screenWidth >> 1;
        // Rows are anchored to the bottom. Example: a 320 px screen, three rows of 20 px and a 10
        // px arrow give statsTopY 222, with rows at 232, 252 and 272 ending 28 px above the
        // bottom.
        int numSlots = currentMenu.count >= currentMenu.visibleRows ? currentMenu.visibleRows : currentMenu.count;
        int arrowHeight = game.getSpriteHeight(392);
        int statsTopY = GameScreen.screenHeight - 28 - (game.getBarHeight() + 4) * numSlots - arrowHeight;
        if (resetColors)
        {
          table.drawLabel(0, 0);
        }
        // scrollStart returns to 0 when every row fits or the cursor is on row 0, which undoes the
        // +1 rosterMenu is opened with.
        if ((currentMenu.count <= currentMenu.visibleRows) || (currentMenu.index == 0)) {
          scrollStart = 0;
        }
        if ((subState != 4) && (subState != 5) && (scrollStart != 0) && ((game.screenTime >> 9 & 0x1) != 0) && (!currentMenu.hidesItems))
        {
          game.drawMoreAbove(GameScreen.screenWidth / 2, statsTopY - 2);
        }
        int barY = statsTopY + arrowHeight;
        int end = currentMenu.count;
        // Score, text and roster-detail screens draw no rows at all.
        if ((currentMenu.kind == 40) || (currentMenu.kind == 41) || (currentMenu.kind == 44) || (currentMenu.kind == 45)) end = 0;
        if (currentMenu.kind == 42) end = 0;
        int drawn = 0;
        int row;
        // drawn counts shown rows only, so hidden items do not use up the visibleRows limit.
        for (row = scrollStart; (row < end) && (drawn < currentMenu.visibleRows); row++, drawn++)
        {
          while ((row < end) && (currentMenu.items[row].hidden)) {
            row++;
          }
          if ((row >= end) || (currentMenu.hidesItems)) {
            break;
          }
          if (row == currentMenu.index)
          {
            drawCursorBar(barY);
          }
          MenuItem item = currentMenu.items[row];
          int id = item.textId;
          // Race rows with an earned medal for this tier get sprite 352 at the right edge.
          if ((item.action == 6) && (game.profile.isMedalEarned(focusedTier, row)))
          {
            int ws = game.getSpriteWidth(352);
            int hs = game.getSpriteHeight(352) >> 1;
            int xs = GameScreen.screenWidth - 6 - ws;
            game.owner.drawSprite(352, xs, barY + hs);
          }
          // The focused row's text is drawn in colour 0 over the cursor bar and set back to
          // 16777215 after the row.
          if (currentMenu.index == row)
          {
            game.menuFont.setColor(0);
          }
          // The sound row (text 66) shows label 29 with text 30 when sound is 0 or 31 when it is
          // on, plus blinking side arrows while focused.
          if (id == 66)
          {
            game.statusText = "";
            game.statusText += table.texts[29];
            game.statusText += " ";
            if (game.sound == 0)
            {
              game.statusText += table.texts[30];
            }
            else
            {
              game.statusText += table.texts[31];
            }
            game.menuFont.drawText(game.statusText, 0, game.statusText.length(), centerX, barY + (game.menuFont.getLineHeight() >> 1), 5);
            if ((row == currentMenu.index) && ((game.screenTime >> 9 & 0x1) == 1))
            {
              game.drawLeftArrow(10, barY + 7);
              game.drawRightArrow(GameScreen.screenWidth - 10 - 4, barY + 7);
            }
          }
          else if (id == 62)
          {
            // The vibration row shows its own label and then 64 when on or 63 when off.
            game.statusText = "";
            game.statusText += table.texts[id];
            game.statusText += " ";
            if (game.vibration)
            {
              game.statusText += table.texts[64];
            }
            else
            {
              game.statusText += table.texts[63];
            }
            game.menuFont.drawText(game.statusText, 0, game.statusText.length(), centerX, barY + (game.menuFont.getLineHeight() >> 1), 5);
            if ((row == currentMenu.index) && ((game.screenTime >> 9 & 0x1) == 1))
            {
              game.drawLeftArrow(10, barY + 7);
              game.drawRightArrow(GameScreen.screenWidth - 10 - 4, barY + 7);
            }
          }
          else if (id == 6)
          {
            // The garage row (text 6) appends the unlocked count out of 36.
            int unlocked = game.profile.countUnlocked();
            game.statusText = "";
            game.statusText += table.texts[id];
            game.statusText += " ";
            game.statusText += unlocked;
            game.statusText += "/";
            game.statusText += 36;
            game.menuFont.drawText(game.statusText, 0, game.statusText.length(), centerX, barY + (game.menuFont.getLineHeight() >> 1), 5);
          }
          else
          {
            String s;
            // A label set on the item, as with languages, is drawn in place of its text id.
            if (currentMenu.items[row].label != null) {
              s = currentMenu.items[row].label;
            } else {
              s = table.texts[id];
            }
            game.menuFont.drawText(s, 0, s.length(), centerX, barY + (game.menuFont.getLineHeight() >> 1), 5);
          }
          if (currentMenu.index == row)
          {
            game.menuFont.setColor(16777215);
          }
          // Each row takes the bar height plus 4 px.
          barY += game.getBarHeight() + 4;
        }
        
        // The more-below arrow blinks when a shown item remains past the last drawn row.
        if ((subState != 4) && (subState != 5))
        {
          boolean moreBelow = false;
          for (int i = row; i < currentMenu.count; i++)
          {
            if (!currentMenu.items[i].hidden)
            {
              moreBelow = true;
              break;
            }
          }
          if ((moreBelow) && (row < currentMenu.count) && (end > 0) && ((game.screenTime >> 9 & 0x1) == 1) && (!currentMenu.hidesItems))
          {
            game.drawMoreBelow(GameScreen.screenWidth / 2, barY);
          }
        }
      }
      else
      {
        // subState 4 takes the full screen: the prompt text at the top and two rows, text 1 on row
        // 0 and text 2 on row 1, with the cursor bar on promptRow.
        game.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        table.drawFooter();
        table.drawLabel(0, 0);
        table.drawLabel(1, 1);
        game.messageFont.drawWrappedText(currentText, 0, currentText.length(), GameScreen.screenWidth - 24, GameScreen.screenWidth >> 1, game.getBarHeight() + 4, 1, 0, -1, -1);
        int arrowHeight = game.getSpriteHeight(392);
        // The two rows sit above the bottom strip and arrow. Example: a 320 px screen with a 10 px
        // arrow and 20 px rows puts row 0 at 242 and row 1 at 262.
        int barY = GameScreen.screenHeight - 28 - arrowHeight - (game.getBarHeight() + 4) - (game.getBarHeight() + 4);
        drawCursorBar(barY + (game.getBarHeight() + 4) * promptRow);
        if (promptRow == 0)
        {
          game.menuFont.setColor(0);
        }
        else
        {
          game.menuFont.setColor(16777215);
        }
        game.menuFont.drawText(table.texts[1], 0, table.texts[1].length(), GameScreen.screenWidth >> 1, barY + (game.menuFont.getLineHeight() >> 1), 5);
        int secondY = barY + (game.getBarHeight() + 4);
        if (promptRow == 1)
        {
          game.menuFont.setColor(0);
        }
        else
        {
          game.menuFont.setColor(16777215);
        }
        game.menuFont.drawText(table.texts[2], 0, table.texts[2].length(), GameScreen.screenWidth >> 1, secondY + (game.menuFont.getLineHeight() >> 1), 5);
        game.menuFont.setColor(16777215);
      }
    }
    
    // The message box is layered: a black border, a 1 px light edge, a black body and two grey
    // bands, the thin top one and the button strip under the body.
    if (subState == 5)
    {
      game.fillRect(boxLeft - 2, boxTop - 2, boxWidth + 4, boxHeight + rowHeight + 4 + 5, 0);
      game.fillRect(boxLeft - 1, boxTop - 1, boxWidth + 2, boxHeight + rowHeight + 2 + 5, 16777215);
      game.fillRect(boxLeft, boxTop, boxWidth, boxHeight + 5, 0);
      game.fillRect(boxLeft, boxTop + boxHeight + 5, boxWidth, rowHeight, 5592405);
      game.fillRect(boxLeft, boxTop, boxWidth, 5, 5592405);
      game.messageFont.drawWrappedText(currentText, 0, currentText.length(), GameScreen.screenWidth - padding * 3, GameScreen.screenWidth / 2, boxTop + 3 + 2, 1, 0, scrollPos, scrollPos + visibleLines);
      
      // While a name prompt is pending, a line with text 345 and 0 is added below the message
      // text.
      if (game.scoreSync.namePromptPending)
      {
        String s = new String(table.texts[345]);
        game.statusText = new StringBuffer().append("").append(0).toString();
        String line = s + " " + game.statusText;
        int newTop = boxTop + game.menuFont.getLineHeight() * (lineCount + 1);
        game.messageFont.drawText(line, 0, line.length(), GameScreen.screenWidth >> 1, newTop, 5);
      }
      
      if (subState == 4)
      {
        int[] xs = new int[]{0, 0};
        xs[1] = (GameScreen.screenWidth / 3);
        xs[0] = (xs[1] << 1);
        int newTop = boxTop + boxHeight + 3 + 5;
        game.fillRect(xs[promptRow] - 20, newTop, 40, 13, 0);
        game.messageFont.drawText(table.texts[2], 0, table.texts[2].length(), xs[0], newTop - 3, 5);
        game.messageFont.drawText(table.texts[1], 0, table.texts[1].length(), xs[1], newTop - 3, 5);
      }
      else
      {
        // The message box shows one centred button, text 17, on the bottom strip.
        int xs = GameScreen.screenWidth >> 1;
        int newTop = boxTop + boxHeight + 3 + 5;
        game.fillRect(xs - 20, newTop, 40, 13, 0);
        game.messageFont.drawText(table.texts[17], 0, table.texts[17].length(), xs, newTop - 3 + (game.menuFont.getLineHeight() >> 1), 5);
      }
      
      // Scroll arrows blink on the box edges while more lines lie past either end.
      if ((scrollPos + visibleLines < lineCount - 1) && ((game.screenTime >> 9 & 0x1) == 1))
      {
        game.drawMoreBelow(boxLeft + (boxWidth >> 1), boxTop + boxHeight + 3);
      }
      if ((scrollPos > 0) && ((game.screenTime >> 9 & 0x1) == 1))
      {
        game.drawMoreAbove(boxLeft + (boxWidth >> 1), boxTop + 2);
      }
    }
    
    // Shows the waiting sprite once the deadline passes, and sets waitSpriteShown so the next
    // update() loads the model.
    if ((previewPending) && (currentMenu.kind == 4) && (previewDeadline < elapsedTime))
    {
      game.drawSprite(600, GameScreen.screenWidth - game.getSpriteWidth(600) >> 1, GameScreen.screenHeight - game.getSpriteHeight(600) >> 1);
      waitSpriteShown = true;
    }
  }
  
  /**
   * Draws the focused-row bar, inset 3 px on each side and one pixel below y. It is left out while
   * a popup is showing, and the owner animates it through cursorBarFrame.
   */
  final void drawCursorBar(int y) {
    if (game.popups.hasAvailable()) return;
    y++;
    game.drawCursorBar(3, y, GameScreen.screenWidth - 6, game.cursorBarFrame);
  }
}
