/*
 * Drives a fixed 176 by 208 game screen through one static state byte. The key handler changes the
 * state, and paint draws that state. paint switches on the state, queues sprites and text through
 * SpriteRenderer, lays the dialog box over them when dialogOpen is set, and then drawSprites sorts
 * and draws the queue. Every screen change goes through setState, which records the previous state
 * in returnState and resets frameCount and listCursor. Many screens reuse frameCount as a frame
 * timer, a menu cursor or a help page number. Dialog text comes from dialog.dat in the
 * constructor, and the text screens, shop, sell and equip lists share the static cursor and the
 * equip slot fields.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single instance is created and kept in the static field instance. Almost every other field is
 * static and shared with the rest of the game through the class.
 */
public final class GameScreen extends Canvas {
  /**
   * While true, keyPressed only handles dialog advance keys and paint draws the dialog box on top
   * of the current state.
   */
  public static boolean dialogOpen;
  public static final int screenWidth;
  public static final int screenHeight;
  protected static final Font smallFont;
  protected static final Font defaultFont;
  protected static final Font largeFont;
  public static final int KEY_UP = -1;
  public static final int KEY_DOWN = -2;
  public static final int KEY_LEFT = -3;
  public static final int KEY_RIGHT = -4;
  public static final int KEY_SOFT_LEFT = -6;
  public static final int KEY_SOFT_RIGHT = -7;
  public static final int KEY_FIRE = -5;
  public static final int KEY_PAGE_DOWN = -4;
  public static final byte KEY_0 = 48;
  public static final byte KEY_1 = 49;
  public static final byte KEY_2 = 50;
  public static final byte KEY_3 = 51;
  public static final byte KEY_4 = 52;
  public static final byte KEY_5 = 53;
  public static final byte KEY_6 = 54;
  public static final byte KEY_7 = 55;
  public static final byte KEY_8 = 56;
  public static final byte KEY_9 = 57;
  public static final byte KEY_STAR = 42;
  public static final byte KEY_POUND = 35;
  protected static final byte STATE_INTRO_A = -3;
  protected static final byte STATE_INTRO_B = -2;
  protected static final byte STATE_INTRO_C = -1;
  protected static final byte STATE_TITLE = 0;
  protected static final byte STATE_LOADING = 1;
  protected static final byte STATE_MAIN_MENU = 2;
  protected static final byte STATE_SUB_MENU = 3;
  protected static final byte STATE_FRAME_ANIM = 4;
  protected static final byte STATE_ABOUT_PAGE = 5;
  protected static final byte STATE_MISC_A = 6;
  protected static final byte STATE_PAUSE = 7;
  protected static final byte STATE_SAVE_MENU = 8;
  protected static final byte STATE_PAUSED_VIEW = 9;
  protected static final byte STATE_BATTLE_A = 12;
  protected static final byte STATE_BATTLE_B = 14;
  protected static final byte STATE_TASK_DONE = 15;
  protected static final byte STATE_DIALOG = 17;
  protected static final byte STATE_CHARACTER = 18;
  protected static final byte STATE_ITEMS = 19;
  protected static final byte STATE_SKILLS_A = 22;
  protected static final byte STATE_SKILLS_B = 23;
  protected static final byte STATE_HELP = 24;
  protected static final byte STATE_END = 25;
  protected static final byte STATE_OPTIONS = 26;
  protected static final byte STATE_RESULT = 27;
  /**
   * Current screen number, starting at -3 for the first intro image. paint and keyPressed both
   * switch on it. It must only be changed through setState so that returnState, frameCount and
   * listCursor stay consistent.
   */
  static byte state;
  /**
   * The state that was current before the last setState call. The sound menu and the help and
   * about pages use it to go back to where they were opened from.
   */
  static byte returnState;
  /**
   * Per-state counter, reset to 0 by setState. Animations use it as a frame clock, states 3 and 27
   * as the highlighted menu row, and state 5 as the help page index.
   */
  static int frameCount;
  GameWorld game;
  MusicPlayer music;
  static GameScreen instance;
  /**
   * Inventory indexes of the equipped items of kinds 1, 2 and 3, or -1 when nothing of that kind
   * is equipped. compactSlots keeps them valid when items are removed.
   */
  static byte slot1;
  static byte slot2;
  static byte slot3;
  /**
   * Dialog strings indexed as [group][line]. Group numbers such as 103 index the array directly,
   * so the file must supply at least that many groups.
   */
  static String[][] dialogText;
  /**
   * Glyphs per dialog row. drawDialog splits text into rows of this many characters and shows two
   * rows per page.
   */
  static int charsPerLine;
  static byte dialogGroup;
  static byte dialogIndex;
  static byte charLine;
  /**
   * Set by drawDialog when the last string of the group has its last row on screen. The next
   * advance key then ends the dialog through handleDialogEnd.
   */
  static boolean pageEnd;
  static boolean lineEnd;
  /**
   * Number of characters of the current string revealed so far. It counts from the start of the
   * string, not from the start of the page.
   */
  static int charsShown;
  /**
   * Frame counter for the reveal. Only odd values let another character appear, so text appears at
   * half the frame rate.
   */
  static byte blinkTick;
  /**
   * 0 means sound on and 1 means sound off. It also sets the arrow row in drawSoundMenu (row 0 at
   * y 62, row 1 at y 92).
   */
  byte soundOff;
  private static final String[] aboutText;
  static final String[] helpText;
  private int helpPages;
  /**
   * Raw key code of the most recent press. It is written on every press, before any state
   * handling.
   */
  int lastKey;
  /**
   * Set when the left soft key acts in a list screen and cleared on any key release. drawItemList
   * draws a highlight box over the left tab while it is set.
   */
  boolean keyHeld = false;
  boolean softKeyHeld = false;
  /**
   * Main menu row, 0 to 5. Unlike listCursor, setState does not reset it, so the menu reopens on
   * the last chosen row.
   */
  static byte cursor;
  /**
   * Selected row in the item lists. It is a byte and is also used as the inventory index stored in
   * slot1 to slot3.
   */
  static byte listCursor;
  /**
   * Set by the fire key or key 5 while a dialog is open, and consumed by the next drawDialog call.
   */
  boolean textAdvance = false;
  /**
   * Set by showNotify so that paint draws the world once and then goes back to the pause screen.
   */
  boolean pausedFlag = false;
  /**
   * Portrait number for each dialog line, parallel to dialogText. The value -1 means no portrait,
   * and drawItemIcon then picks a name from the group.
   */
  static byte[][] dialogPortrait;

  /**
   * The music player must exist before GameWorld is built, and instance is assigned before that,
   * so GameWorld code can reach this screen through it during construction.
   */
  public GameScreen() {
    this.music = new MusicPlayer();
    this.setFullScreenMode(true);
    instance = this;
    this.game = new GameWorld();
    this.loadDialogData();
  }

  /**
   * Shifts each equip slot down by one when an item below it is removed, so the slot keeps
   * pointing at the same item. Example: slots 2 and 5, index 3 removed, gives slots 2 and 4. Empty
   * slots at -1 never change, because the removed index is never below -1.
   */
  public void compactSlots(byte removedIndex) {
    slot1 = (byte)(removedIndex < slot1 ? slot1 - 1 : slot1);
    slot2 = (byte)(removedIndex < slot2 ? slot2 - 1 : slot2);
    slot3 = (byte)(removedIndex < slot3 ? slot3 - 1 : slot3);
  }

  /**
   * True when the index matches any of the three slots. An index of -1 would match an empty slot,
   * so callers pass only real list indexes.
   */
  public boolean isEquippedSlot(byte index) {
    return index == slot1 || index == slot2 || index == slot3;
  }

  /**
   * Draws an eight-row scrolling list with prices, the selected item's description, a scroll thumb
   * and the bottom tabs. Shop state 24 shows full prices and no equip marks. The sell and equip
   * lists show half prices, grey out equipped items and draw their kind icon. The list must not be
   * empty, because the description line reads the item at listCursor.
   */
  public void drawItemList(int x, int y, Vector items) {
    SpriteRenderer.addImage(41, x, y, 20, (byte)0, packSprite(5000, 5000, 0, 0));
    SpriteRenderer.addFilledShape((byte)1, x + 4, y + 8 + 19 * Math.min(7, listCursor), 155, 18, true, 20, 4534, packSprite(5000, 5000, 0, 0));
    int visible = Math.min(8, items.size());

    for(int row = 0; row < visible; ++row) {
      // The window starts scrolling once the cursor passes row 7. Example: listCursor 10 gives a
      // first index of 3, so rows show items 3 to 10 and the highlight sits on row 7.
      int index = row + (listCursor < 8 ? 0 : listCursor - 7);
      Upgrade item = (Upgrade)items.elementAt(index);
      int color = this.isEquippedSlot((byte)index) && state != 24 ? 9408399 : 16777215;
      SpriteRenderer.addTextEntry((byte)4, item.title, x + 24, y + 8 + 19 * row, 20, color, packSprite(5000, 5000, 0, 0));
      // The second column shows half the price outside the shop. It matches the gold that selling
      // pays in keyPressed.
      SpriteRenderer.addTextEntry((byte)4, "" + (state == 24 ? item.price : item.price / 2), x + 124, y + 8 + 19 * row, 20, color, packSprite(5000, 5000, 0, 0));
      if(state != 24 && this.isEquippedSlot((byte)index)) {
        SpriteRenderer.addImageRegion(19, x + 4, y + 8 + 2 + 19 * row, 14 * (item.kind - 1), 0, 14, 14, 20, (byte)0, packSprite(5000, 5000, 0, 0));
      }
    }

    SpriteRenderer.addTextEntry((byte)4, ((Upgrade)items.elementAt(listCursor)).description, x + 8, y + 168, 20, 16777215, packSprite(5000, 5000, 0, 0));
    int size = items.size();
    // Scroll thumb with height 132*8/size, never more than 132, and a top offset of
    // firstIndex*132/size. Example: 12 items with the cursor at 10 gives a first index of 3, an
    // offset of 33 and a height of 88.
    SpriteRenderer.addImageRegion(54, x + 162, y + 17 + (listCursor < 8 ? 0 : listCursor - 7) * 132 / size, 0, 0, 9, 1056 / (size < 8 ? 8 : size), 20, (byte)0, packSprite(5000, 5000, 0, 0));
    if(this.keyHeld) {
      SpriteRenderer.addFilledShape((byte)1, x + 4, y + 193, 34, 11, true, 20, 4534, packSprite(5000, 5000, 0, 0));
    }

    // Title tab for the current list screen
    int tabOffset = 0;
    switch(state) {
    case 23:
      tabOffset = 0;
      break;
    case 24:
      tabOffset = 11;
      break;
    case 26:
      tabOffset = 22;
      break;
    default:
      break;
    }

    SpriteRenderer.addImageRegion(53, x + 10, y + 194, 0, tabOffset, 21, 11, 20, (byte)0, packSprite(5000, 5000, 0, 0));
    SpriteRenderer.addImageRegion(53, x + 146, y + 194, 0, 33, 21, 11, 20, (byte)0, packSprite(5000, 5000, 0, 0));
    GameWorld.drawNumber((byte)34, this.game.player.gold, x + 64, y + 194, 1, 20, packSprite(5000, 5000, 0, 0));
  }

  /**
   * Shows the boxed completion message for about 20 frames and then returns to play in state 7.
   * The frame count is advanced here, during drawing.
   */
  public void drawTaskComplete(Graphics graphics, int x, int y) {
    int boxX = x + 88 - 62;
    int boxY = y + 104 - 62;
    long sortKey = packSprite(5000, 5000, 0, 0);
    SpriteRenderer.addImage(26, boxX, boxY, 4 | 16, (byte)0, sortKey);
    SpriteRenderer.addTextEntry((byte)4, "任务完成", boxX + 18, boxY + 18, 20, 16777215, sortKey);
    if(++frameCount > 20) {
      setState((byte)7);
    }

  }

  /**
   * Fills the stats panel image with the player's numbers. The hp and mp values are anchored on
   * their right edge (anchor 24) and their caps on their left edge, so the two numbers sit on
   * either side of a fixed point.
   */
  public void drawCharStats(Graphics graphics, int x, int y) {
    SpriteRenderer.addImage(38, x, y, 20, (byte)0, packSprite(5000, 5000, 0, 0));
    GameWorld.drawNumber((byte)34, this.game.player.hp, x + 109, y + 22, 0, 24, packSprite(5000, 5000, 0, 0));
    GameWorld.drawNumber((byte)34, this.game.player.maxHpCap, x + 113, y + 22, 0, 20, packSprite(5000, 5000, 0, 0));
    GameWorld.drawNumber((byte)34, this.game.player.mp, x + 109, y + 42, 0, 24, packSprite(5000, 5000, 0, 0));
    GameWorld.drawNumber((byte)34, this.game.player.maxMpCap, x + 113, y + 42, 0, 20, packSprite(5000, 5000, 0, 0));
    GameWorld.drawNumber((byte)34, this.game.player.attack, x + 90, y + 62, 0, 20, packSprite(5000, 5000, 0, 0));
    GameWorld.drawNumber((byte)34, this.game.player.armor, x + 90, y + 82, 0, 20, packSprite(5000, 5000, 0, 0));
    GameWorld.drawNumber((byte)34, this.game.player.level, x + 90, y + 102, 0, 20, packSprite(5000, 5000, 0, 0));
    GameWorld.drawNumber((byte)34, this.game.player.experience, x + 90, y + 122, 0, 20, packSprite(5000, 5000, 0, 0));
    // Experience shown for the next level, level*(level+1)*10. Example: level 3 shows 120.
    GameWorld.drawNumber((byte)34, this.game.player.level * (this.game.player.level + 1) * 10, x + 90, y + 142, 0, 20, packSprite(5000, 5000, 0, 0));
    // Title text by level band: below 10, from 10 to 19, and 20 or more.
    SpriteRenderer.addTextEntry((byte)4, (new String[]{"游侠", "剑师", "贤者"})[this.game.player.level < 10?0:(this.game.player.level < 20?1:2)], x + 50, y + 173, 20, 16776960, packSprite(5000, 5000, 0, 0));
  }

  /**
   * The only place that changes the state. It also clears frameCount and listCursor, so each
   * screen starts at frame 0 and row 0, and it saves the old state for screens that return with
   * setState(returnState).
   */
  public static void setState(byte newState) {
    frameCount = 0;
    listCursor = 0;
    returnState = state;
    state = newState;
  }

  /**
   * Sound settings page with two rows and an arrow image placed by soundOff. The row labels are
   * drawn straight to graphics, while the title and arrow go through the sprite queue.
   */
  private void drawSoundMenu(Graphics graphics, int x, int y) {
    SpriteRenderer.addTextEntry((byte)4, "声音设置", 89 + x, 30 + y, 17, 15790335, 1L);
    SpriteRenderer.drawText(graphics, "声音开", 88 + x, 60 + y, 17, 15790335);
    SpriteRenderer.drawText(graphics, "声音关", 88 + x, 90 + y, 17, 15790335);
    SpriteRenderer.addImage(29, 20 + x, 62 + 30 * this.soundOff + y, 20, (byte)0, 10L);
  }

  /**
   * Main menu over the splash image. Up to six entries slide in from the left, one more each
   * frame. Entry i reaches its rest x once 10*(frameCount-i) passes 85, that is after 9 frames.
   * The highlighted entry rests 8 pixels further right.
   */
  private void drawSlideIn(Graphics graphics) {
    this.drawSplash(graphics);

    for(int i = 0; i < Math.min(6, frameCount); ++i) {
      SpriteRenderer.addImage(24, Math.min(-18 + (cursor == i?8:0), -103 + 10 * (frameCount - i)), 12 + 19 * i, 16 | 4, (byte)0, 100L);
      SpriteRenderer.addImageRegion(60, Math.min(-18 + (cursor == i?8:0), -103 + 10 * (frameCount - i)) + 27, 15 + 19 * i + 4, 0, 12 * i, 53, 12, 16 | 4, (byte)0, 100L);
    }

    // Capping the counter keeps the slide-in finished. keyPressed ignores menu keys until it
    // reaches 16, so input is ignored while the last entries are still moving.
    if(frameCount < 50) {
      ++frameCount;
    }

  }

  /**
   * Four-entry menu for state 27, with the highlight placed by frameCount. Each label is a
   * 12-pixel strip of image 23 picked by its entry number, and rows are 23 pixels apart.
   */
  private void drawSkillMenu(Graphics graphics, int x, int y) {
    int boxX = x + 88 - 62;
    int boxY = y + 104 - 62;
    SpriteRenderer.addImage(26, boxX, boxY, 4 | 16, (byte)0, packSprite(5000, 5000, 0, 0));
    SpriteRenderer.addFilledShape((byte)1, boxX + 10, boxY + 20 + 23 * frameCount, 104, 16, true, 20, 19191, packSprite(5000, 5000, 0, 0));
    byte [] entries = new byte [] {0, 1, 2, 3};

    for(int i = 0; i < entries.length; ++i) {
      SpriteRenderer.addImageRegion(23, boxX + 28, boxY + 22 + 23 * i, 0, 12 * entries[i], 68, 12, 16 | 4, (byte)0, packSprite(5000, 5000, 0, 0));
    }

  }

  /**
   * Five-entry system menu for state 3, drawn over the world, with rows 16 pixels apart. The
   * entries array picks which label strips appear and in what order. keyPressed's frameCount cases
   * 0 to 4 map to these rows.
   */
  private void drawSkillMenuB(Graphics graphics, int x, int y) {
    int boxX = x + 88 - 62;
    int boxY = y + 104 - 62;
    SpriteRenderer.addImage(26, boxX, boxY, 4 | 16, (byte)0, packSprite(5000, 5000, 0, 0));
    SpriteRenderer.addFilledShape((byte)1, boxX + 10, boxY + 20 + 16 * frameCount, 104, 16, true, 20, 19191, packSprite(5000, 5000, 0, 0));
    byte [] entries = new byte [] {3, 4, 6, 5, 7};

    for(int i = 0; i < entries.length; ++i) {
      SpriteRenderer.addImageRegion(23, boxX + 28, boxY + 22 + 16 * i, 0, 12 * entries[i], 68, 12, 16 | 4, (byte)0, packSprite(5000, 5000, 0, 0));
    }

  }

  /**
   * Shows the message for the current game phase in the same box used by the other in-game panels.
   */
  private void drawQuestMessage(Graphics graphics, int x, int y) {
    String[] quests = new String[] {"打探消息", "询问范斯维克", "去右边下水道", "解药获得", "去冰原看看", "解药获得", "消灭摩拉格"};
    int boxX = x + 88 - 62;
    int boxY = y + 104 - 62;
    long sortKey = packSprite(5000, 5000, 0, 0);
    SpriteRenderer.addImage(26, boxX, boxY, 4 | 16, (byte)0, sortKey);
    // phase must be within 0 to 6.
    SpriteRenderer.addTextEntry((byte)4, quests[this.game.phase], boxX + 18, boxY + 18, 20, 16777215, sortKey);
  }

  /**
   * Fills one screen-sized rectangle at the camera position. The states that call it first
   * translate graphics by minus the camera, so the rectangle lands on the visible screen.
   */
  public void fillBackground(Graphics graphics, int color) {
    graphics.setColor(color);
    graphics.fillRect(0 + LevelScreen.cameraX, 0 + LevelScreen.cameraY, 176, 208);
  }

  /**
   * Scrolls the ending text up 6 pixels per frame until its top reaches 30. Example: at frame 30,
   * 208-180=28 is clamped to 30. After frame 50 the game goes back to the main menu.
   */
  private void drawCredits(Graphics graphics) {
    String[] lines = new String[] {"随着摩拉格的倒地", "长期困扰着无冬城", "的瘟疫终于烟消云", "散，人们又可以如", "往常般行走在大街", "上。", "历史的书页中又多", "了一个英雄的名字"};
    ++frameCount;
    if(frameCount <= 50) {
      graphics.setFont(smallFont);
      int top = Math.max(208 - frameCount * 6, 30);

      for(int i = 0; i < lines.length; ++i) {
        SpriteRenderer.addTextEntry((byte)4, lines[i], 88, top + i * 20, 16 | 1, 16777215, 1L);
      }

    } else {
      setState((byte)2);
    }
  }

  public final void drawSplash(Graphics graphics) {
    SpriteRenderer.addImage(25, 0, 0, 20, (byte)0, 0L);
  }

  /**
   * Shows one intro image centred on white for frames 1 to 9. Then it feeds key code 48 to
   * keyPressed, whose intro cases free the image and move to the next intro state. Any real key
   * press skips ahead the same way.
   */
  private void drawIntroImage(Graphics graphics, int logo) {
    Image image = null;
    switch(logo) {
    case -3:
      image = SpriteRenderer.getImage(28);
      break;
    case -2:
      image = SpriteRenderer.getImage(42);
      break;
    case -1:
      image = SpriteRenderer.getImage(1);
    }

    ++frameCount;
    if(frameCount < 10) {
      this.fillBackground(graphics, 16777215);
      graphics.drawImage(image, 88, 104, 1 | 2);
    } else {
      this.keyPressed(48);
    }

  }

  /**
   * Saves the game and ignores any failure, then returns to play. paint calls it for state 25, so
   * the save happens on the frame after the menu choice.
   */
  public void stopGame() {
    try {
      this.game.saveGame();
    } catch (Exception e) {
      ;
    }

    setState((byte)7);
  }

  /**
   * Some cases translate graphics by minus the camera before drawing in world coordinates. Others
   * draw in screen space or let GameWorld place things.
   */
  protected void paint(Graphics graphics) {
    switch(state) {
    case -3:
      this.drawIntroImage(graphics, -3);
      break;
    case -2:
      this.drawIntroImage(graphics, -2);
      break;
    case -1:
      this.drawIntroImage(graphics, -1);
      break;
    case 0:
      this.drawSplash(graphics);
      break;
    case 1:
      this.drawLoadingBar(graphics);
      break;
    case 2:
      this.fillBackground(graphics, 0);
      this.drawSlideIn(graphics);
      break;
    case 3:
      this.game.renderWorld(graphics, true);
      this.drawSkillMenuB(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
      break;
    case 4:
      graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
      this.fillBackground(graphics, 0);
      this.drawSoundMenu(graphics, this.game.map.cameraX, this.game.map.cameraY);
      break;
    case 5:
      graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
      this.fillBackground(graphics, 0);
      this.drawHelp(graphics);
      break;
    case 6:
      this.fillBackground(graphics, 0);
      this.drawAbout(graphics);
      break;
    case 7:
      this.game.updateFrame();
      this.game.renderWorld(graphics, true);
      // Set by showNotify. The world is drawn once under the pause screen, and then state 9 takes
      // over.
      if(this.pausedFlag) {
        setState((byte)9);
      }
      break;
    case 8:
    case 10:
    case 11:
    case 13:
    case 16:
    case 17:
    case 20:
    case 21:
    default:
      break;
    // The pause text is drawn directly instead of queued. Clearing pausedFlag here ends the
    // showNotify round trip.
    case 9:
      graphics.setColor(16776960);
      graphics.drawString("暂停", 88, 104, 16 | 1);
      this.pausedFlag = false;
      break;
    case 12:
      graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
      this.drawTaskComplete(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
      break;
    case 14:
      this.game.renderWorld(graphics, true);
      this.drawBattleTransitionOut(graphics, this.game.map.cameraX, this.game.map.cameraY);
      break;
    case 15:
      this.drawBattleTransition(graphics);
      break;
    case 19:
      graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
      this.drawCharStats(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
      break;
    case 18:
      this.fillBackground(graphics, 0);
      this.drawCredits(graphics);
      break;
    case 22:
      graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
      this.drawQuestMessage(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
      break;
    case 23:
      graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
      this.drawItemList(LevelScreen.cameraX, LevelScreen.cameraY, this.game.inventory);
      break;
    case 24:
      graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
      this.drawItemList(LevelScreen.cameraX, LevelScreen.cameraY, this.game.visibleItems);
      break;
    case 25:
      this.stopGame();
      break;
    case 26:
      graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
      this.drawItemList(LevelScreen.cameraX, LevelScreen.cameraY, this.game.inventory);
      break;
    case 27:
      graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
      this.drawSkillMenu(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
    }

    // The dialog box is queued after the state's own sprites. Its sort key of 6000 keeps it above
    // the 5000-keyed panels when sortSprites orders the queue.
    if(dialogOpen) {
      this.drawDialog(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
    }

    // Must stay last: it sorts and emits everything queued in SpriteRenderer.slotQueue this frame, then
    // empties the queue.
    this.drawSprites(graphics);
  }

  /**
   * Loading screen. Each frame draws the logo and a bar that grows by 51 pixels per frame, capped
   * at 152.
   */
  private void drawLoadingBar(Graphics graphics) {
    // Frames 1 to 3 each run one handleMenuAction. Frame 4 switches to the opening wipe, state 14, before
    // drawing anything.
    switch(frameCount) {
    case 1:
      this.game.handleMenuAction((byte)0);
      break;
    case 2:
      this.game.handleMenuAction((byte)1);
      break;
    case 3:
      this.game.handleMenuAction((byte)2);
      break;
    case 4:
      setState((byte)14);
      return;
    }

    graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
    this.fillBackground(graphics, 0);
    SpriteRenderer.addImage(55, LevelScreen.cameraX + 88 - 76, LevelScreen.cameraY + 5, 20, (byte)0, 200L);
    SpriteRenderer.addImageRegion(22, LevelScreen.cameraX + 88 - 76, LevelScreen.cameraY + 208 - 35, 0, 0, 152, 14, 20, (byte)0, 200L);
    // Bar fill width by frame: 0, 51, 102, then 152 once 153 is capped. It is full on the last
    // frame before the switch to state 14.
    SpriteRenderer.addImageRegion(22, LevelScreen.cameraX + 88 - 76, LevelScreen.cameraY + 208 - 35 + 2, 0, 14, Math.min(frameCount * 51, 152), 10, 20, (byte)0, 200L);
    ++frameCount;
  }

  /**
   * Types out the current dialog string two rows at a time. An advance key does one of three
   * things: it ends the dialog when the last row has been reached, moves to the next string, or
   * jumps to the next two-row page of the same string by skipping the reveal to its start.
   */
  public void drawDialog(Graphics graphics, int x, int y) {
    if(this.textAdvance) {
      if(pageEnd) {
        this.handleDialogEnd();
        pageEnd = false;
        this.textAdvance = false;
        return;
      }

      if(lineEnd) {
        ++dialogIndex;
        charLine = 0;
        blinkTick = 0;
        charsShown = 0;
        lineEnd = false;
      } else {
        // Moves to the next page. Example: with 7 per line, charLine 2 sets charsShown to 14, so
        // the first two rows are treated as already read.
        charLine = (byte)(charLine + 2);
        charsShown = charLine * charsPerLine;
      }

      this.textAdvance = false;
    }

    this.drawItemIcon(graphics, x, y + 208);
    Font font = smallFont;
    int length = dialogText[dialogGroup][dialogIndex].length();
    // Row width uses the width of one full-width glyph, so centring assumes every character has
    // that width.
    int lineWidth = font.charWidth('字') * charsPerLine;
    graphics.setFont(font);
    byte line = charLine;
    // Reveal one more character every other frame
    if(charsShown < Math.min((charLine + 2) * charsPerLine, length) && ++blinkTick % 2 == 1) {
      ++charsShown;
    }

    for(int row = 0; row < 2; ++row) {
      // Last row index is ceil(length/charsPerLine)-1. Example: 20 characters make 3 rows, and the
      // flag is set on the page whose rows include row 2. It is set when that row is reached,
      // before its characters finish revealing.
      if(line >= (length + charsPerLine - 1) / charsPerLine - 1) {
        if(dialogIndex < dialogText[dialogGroup].length - 1) {
          lineEnd = true;
        } else {
          pageEnd = true;
        }
      }

      // The second row is not drawn until the first row is fully revealed.
      if(charsShown < line * charsPerLine) {
        return;
      }

      // The substring end is capped by charsShown, so a row grows one character at a time as the
      // reveal advances.
      SpriteRenderer.addTextEntry((byte)4, dialogText[dialogGroup][dialogIndex].substring(line * charsPerLine, Math.min((line + 1) * charsPerLine, charsShown)), x + (176 - lineWidth >>> 1), y + 208 - 40 + 18 * row, 20, 16777215, packSprite(6000, 6000, 0, 0));
      ++line;
    }

  }

  /**
   * Runs when the last page of a dialog is dismissed.
   */
  public void handleDialogEnd() {
    // Groups 100, 101 and 103 open the shop list in shop modes 1, 0 and 2. Group 102 opens the
    // sell list, when the inventory holds an item. Every other group just closes.
    switch(dialogGroup) {
    case 100:
      dialogOpen = false;
      this.game.loadItemList((byte)1);
      setState((byte)24);
      break;
    case 101:
      dialogOpen = false;
      this.game.loadItemList((byte)0);
      setState((byte)24);
      break;
    case 102:
      dialogOpen = false;
      if(this.game.inventory.size() > 0) {
        setState((byte)23);
      }
      break;
    case 103:
      dialogOpen = false;
      this.game.loadItemList((byte)2);
      setState((byte)24);
      break;
    default:
      dialogOpen = false;
    }

  }

  /**
   * Closing wipe for state 15. Black bars grow from each side by 4 pixels per frame and from top
   * and bottom by 5 pixels per frame, so after 23 frames they pass the half width of 88 and half
   * height of 104. Then the next state depends on the game's outcome.
   */
  private void drawBattleTransition(Graphics graphics) {
    this.game.map.setCamera(0, 0);
    if(frameCount < 24) {
      SpriteRenderer.addFilledShape((byte)1, this.game.map.cameraX, this.game.map.cameraY, frameCount * 4, 208, true, 16 | 4, 0, 2000L);
      SpriteRenderer.addFilledShape((byte)1, this.game.map.cameraX + 176 - frameCount * 4, this.game.map.cameraY, frameCount * 4, 208, true, 16 | 4, 0, 2000L);
      SpriteRenderer.addFilledShape((byte)1, this.game.map.cameraX, this.game.map.cameraY, 176, 5 * frameCount, true, 16 | 4, 0, 2000L);
      SpriteRenderer.addFilledShape((byte)1, this.game.map.cameraX, this.game.map.cameraY + 208 - 5 * frameCount, 176, 5 * frameCount, true, 16 | 4, 0, 2000L);
      ++frameCount;
    } else {
      // levelId -1 leads to the credits.
      if(this.game.levelId == -1) {
        setState((byte)18);
      } else if(this.game.player.hp <= 0) {
        // Death sends the player back to level 0 at a fixed spawn point with full hp and mp,
        // through the loading screen.
        this.game.levelId = 0;
        setState((byte)1);
        this.game.player.worldX = 355;
        this.game.player.worldY = 110;
        this.game.player.hp = this.game.player.maxHpCap;
        this.game.player.mp = this.game.player.maxMpCap;
      } else {
        setState((byte)1);
        // music.stopAll() runs only when sound is on.
        if(this.soundOff == 0) {
          this.music.stopAll();
          // Music track is chosen per group of ten level ids. Example: level 23 plays track 2.
          this.music.play(this.game.levelId / 10);
        }
      }

    }
  }

  /**
   * Opening wipe for state 14, the reverse of drawBattleTransition. Side bars start at 92 wide and
   * shrink by 4 each frame, and the top and bottom bars shrink from 115 to 0. After 24 frames the
   * game enters play.
   */
  private void drawBattleTransitionOut(Graphics graphics, int x, int y) {
    if(frameCount < 24) {
      SpriteRenderer.addFilledShape((byte)1, this.game.map.cameraX, this.game.map.cameraY, 88 - (frameCount - 1) * 4, 220, true, 16 | 4, 0, packSprite(5000, 5000, 0, 0));
      SpriteRenderer.addFilledShape((byte)1, this.game.map.cameraX + 88 + (frameCount - 1) * 4, this.game.map.cameraY, 88 - (frameCount - 1) * 4, 220, true, 16 | 4, 0, packSprite(5000, 5000, 0, 0));
      SpriteRenderer.addFilledShape((byte)1, this.game.map.cameraX, this.game.map.cameraY, 176, 5 * (23 - frameCount), true, 16 | 4, 0, packSprite(5000, 5000, 0, 0));
      SpriteRenderer.addFilledShape((byte)1, this.game.map.cameraX, this.game.map.cameraY + 208 - 5 * (23 - frameCount), 176, 5 * (23 - frameCount), true, 16 | 4, 0, packSprite(5000, 5000, 0, 0));
      ++frameCount;
    } else {
      setState((byte)7);
    }

  }

  /**
   * About page: a heading and the aboutText lines centred, 20 pixels apart, all queued with the
   * same sort key.
   */
  private void drawAbout(Graphics graphics) {
    SpriteRenderer.addTextEntry((byte)4, "关      于", 88, 20, 16 | 1, 16777215, 1L);
    graphics.setFont(smallFont);

    for(int i = 0; i < aboutText.length; ++i) {
      SpriteRenderer.addTextEntry((byte)4, aboutText[i], 88, 45 + i * 20, 16 | 1, 16777215, 1L);
    }

  }

  /**
   * Pages through helpText six lines at a time, using frameCount as the page index.
   */
  private void drawHelp(Graphics graphics) {
    int perPage = 6;
    // Page count is the ceiling of length/6. The 17 lines give 3 pages.
    this.helpPages = (helpText.length - 1) / 6 + 1;
    // Wraps an out-of-range page index back into range instead of clamping it.
    if(frameCount >= this.helpPages || frameCount < 0) {
      frameCount = (frameCount + this.helpPages) % this.helpPages;
    }

    int first = frameCount * 6;
    SpriteRenderer.addTextEntry((byte)4, "游戏帮助", 89 + LevelScreen.cameraX, 30 + LevelScreen.cameraY, 17, 15790335, 111L);

    for(int i = 0; i < 6 && first + i < helpText.length; ++i) {
      SpriteRenderer.addTextEntry((byte)4, helpText[first + i], LevelScreen.cameraX + 88, 55 + i * 20 + LevelScreen.cameraY, 17, 15790335, 111L);
    }

    // Arrows show only when a previous or next page exists.
    if(frameCount != 0) {
      SpriteRenderer.addTextEntry((byte)4, "<<", 87 + LevelScreen.cameraX, 174 + LevelScreen.cameraY, 24, 15790335, 111L);
    }

    if(frameCount != this.helpPages - 1) {
      SpriteRenderer.addTextEntry((byte)4, ">>", 89 + LevelScreen.cameraX, 174 + LevelScreen.cameraY, 20, 15790335, 111L);
    }

  }

  /**
   * Routes every key press. With a dialog open, only fire or key 5 does anything. Otherwise the
   * current state decides, and most confirmations go through setState.
   */
  public void keyPressed(int keyCode) {
    this.lastKey = keyCode;
    if(dialogOpen) {
      switch(this.lastKey) {
      case -5:
      case 53:
        this.textAdvance = true;
      default:
        return;
      }
    } else {
      switch(state) {
      // The three intro states free their image before moving on. The last one starts title music
      // and opens the main menu.
      case -3:
        SpriteRenderer.clearImage(28);
        setState((byte)-2);
        break;
      case -2:
        SpriteRenderer.clearImage(42);
        setState((byte)-1);
        break;
      case -1:
        SpriteRenderer.clearImage(1);
        setState((byte)2);
        this.music.play(0);
        break;
      case 0:
      case 1:
      case 8:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      default:
        break;
      case 2:
        // Menu keys are ignored until the slide-in animation has run 16 frames.
        if(frameCount < 16) {
          return;
        }

        switch(keyCode) {
        case -6:
        case -5:
          // Rows 0 and 1 both reset the player and level before loading. This order lets loadGame
          // override the fresh values.
          switch(cursor) {
          case 0:
            SpriteRenderer.clearImage(25);
            this.game.player.init();
            this.game.levelId = 0;
            setState((byte)1);
            break;
          case 1:
            SpriteRenderer.clearImage(25);
            this.game.player.init();
            this.game.levelId = 0;
            // Differs from the first entry only by this loadGame call.
            this.game.loadGame();
            setState((byte)1);
            break;
          case 2:
            setState((byte)4);
            break;
          case 3:
            setState((byte)5);
            break;
          case 4:
            setState((byte)6);
            break;
          case 5:
            // music.stopAll() runs before the application exits.
            this.music.stopAll();
            GameMIDlet.quitApp();
          }
          break;
        case -4:
        case -3:
        default:
          break;
        case -2:
          if(cursor < 5) {
            ++cursor;
          }
          break;
        case -1:
          if(cursor > 0) {
            --cursor;
          }
        }
        break;
      // System menu over the world. frameCount is the cursor, and it wraps between 0 and 4.
      case 3:
        switch(keyCode) {
        case -7:
          setState((byte)7);
          break;
        case -6:
        case -5:
          switch(frameCount) {
          case 0:
            setState((byte)7);
            break;
          case 1:
            setState((byte)5);
            break;
          case 2:
            setState((byte)4);
            break;
          case 3:
            setState((byte)25);
            break;
          case 4:
            this.game.map.setCamera(0, 0);
            setState((byte)2);
          }
          break;
        case -4:
        case -3:
        default:
          break;
        case -2:
          frameCount = frameCount < 4?frameCount + 1:0;
          break;
        case -1:
          frameCount = frameCount > 0?frameCount - 1:4;
        }
        break;
      // Sound menu: up and down only change the setting, and confirming applies it to the music
      // and returns to the previous screen.
      case 4:
        switch(keyCode) {
        case -7:
          setState(returnState);
          break;
        case -6:
        case -5:
          if(this.soundOff == 1) {
            this.music.stopAll();
          } else {
            this.music.stopAll();
            this.music.play(this.game.levelId / 10);
          }

          setState(returnState);
          break;
        case -4:
        case -3:
        default:
          break;
        case -2:
          this.soundOff = 1;
          break;
        case -1:
          this.soundOff = 0;
        }
        break;
      // Help pages: right and left move one page within range, and any soft or fire key leaves.
      case 5:
        switch(keyCode) {
        case -7:
        case -6:
        case -5:
          frameCount = 0;
          setState(returnState);
          break;
        case -4:
          if(frameCount < this.helpPages - 1) {
            ++frameCount;
          }
          break;
        case -3:
          if(frameCount > 0) {
            --frameCount;
          }
          break;
        default:
          break;
        }
        break;
      case 6:
        switch(keyCode) {
        case -7:
        case -6:
        case -5:
          setState(returnState);
        case -4:
        case -3:
        default:
          break;
        }
        break;
      case 7:
        // The world sees every key during play before the menu keys are checked, so the soft keys
        // reach GameWorld as well.
        this.game.notifyPlayer(keyCode);
        switch(keyCode) {
        case -7:
          setState((byte)27);
          break;
        case -6:
          setState((byte)3);
          break;
        default:
          break;
        }
        break;
      case 9:
        switch(keyCode) {
        case -7:
          setState((byte)7);
        default:
          break;
        }
        break;
      case 19:
        switch(keyCode) {
        case -7:
          setState((byte)7);
        default:
          break;
        }
        break;
      case 22:
        if(keyCode == -7) {
          setState((byte)7);
        }
        break;
      // Sell list. The state is entered only when the inventory holds an item, so the element
      // lookup has a valid index.
      case 23:
        Upgrade sellItem = (Upgrade)this.game.inventory.elementAt(listCursor);
        switch(keyCode) {
        case -7:
          this.softKeyHeld = true;
          setState((byte)7);
          break;
        case -6:
          // Equipped items cannot be sold, so compactSlots never sees a removed index equal to a
          // slot.
          if(this.isEquippedSlot(listCursor)) {
            return;
          }

          this.keyHeld = true;
          // Sell payout is half the item's price.
          this.game.player.gold += sellItem.price / 2;
          this.game.inventory.removeElementAt(listCursor);
          this.compactSlots(listCursor);
          // Keeps the cursor on a real item after removal. Example: selling the last of 4 items
          // moves the cursor from 3 to 2.
          if(listCursor >= this.game.inventory.size()) {
            listCursor = (byte)Math.max(0, listCursor - 1);
          }

          // The sell list closes itself when the inventory runs out.
          if(this.game.inventory.size() == 0) {
            setState((byte)7);
          }
        case -5:
        case -4:
        case -3:
        default:
          break;
        case -2:
          listCursor = (byte)Math.min(this.game.inventory.size() - 1, listCursor + 1);
          break;
        case -1:
          listCursor = (byte)Math.max(0, listCursor - 1);
        }
        break;
      // Shop list. visibleItems is cleared when the shop closes and reloaded by handleDialogEnd
      // when it opens.
      case 24:
        Upgrade shopItem = (Upgrade)this.game.visibleItems.elementAt(listCursor);
        switch(keyCode) {
        case -7:
          this.softKeyHeld = true;
          this.game.visibleItems.removeAllElements();
          setState((byte)7);
          break;
        case -6:
          this.keyHeld = true;
          if(this.game.player.gold >= shopItem.price) {
            this.game.player.gold -= shopItem.price;
            // Kind 0 items go into a potion counter capped at 9. A purchase past the cap is
            // refunded, but the item still leaves the shop list.
            if(shopItem.kind == 0) {
              ++this.game.potions;
              if(this.game.potions > 9) {
                this.game.potions = 9;
                this.game.player.gold += shopItem.price;
              }
            } else {
              this.game.inventory.addElement(shopItem);
            }

            this.game.visibleItems.removeElement(shopItem);
            if(listCursor >= this.game.visibleItems.size()) {
              listCursor = (byte)Math.max(0, listCursor - 1);
            }

            if(this.game.visibleItems.size() == 0) {
              setState((byte)7);
            }
          }
        case -5:
        case -4:
        case -3:
        default:
          break;
        case -2:
          listCursor = (byte)Math.min(this.game.visibleItems.size() - 1, listCursor + 1);
          break;
        case -1:
          listCursor = (byte)Math.max(0, listCursor - 1);
        }
        break;
      // Equip list. An item must meet its required level. Kinds 1 to 3 record its index in the
      // matching slot, and apply then runs for any kind.
      case 26:
        Upgrade equipItem = (Upgrade)this.game.inventory.elementAt(listCursor);
        switch(keyCode) {
        case -7:
          this.softKeyHeld = true;
          setState((byte)7);
          break;
        case -6:
          this.keyHeld = true;
          if(equipItem.requiredLevel > this.game.player.level) {
            return;
          }

          switch(equipItem.kind) {
          case 1:
            slot1 = listCursor;
            break;
          case 2:
            slot2 = listCursor;
            break;
          case 3:
            slot3 = listCursor;
          }

          equipItem.apply(this.game.player);
        case -5:
        case -4:
        case -3:
        default:
          break;
        case -2:
          listCursor = (byte)Math.min(this.game.inventory.size() - 1, listCursor + 1);
          break;
        case -1:
          listCursor = (byte)Math.max(0, listCursor - 1);
        }
        break;
      // Game menu from the right soft key. frameCount is the cursor over 4 rows and wraps. Row 1
      // opens equip only with a non-empty inventory.
      case 27:
        switch(keyCode) {
        case -7:
          setState((byte)7);
          break;
        case -6:
        case -5:
          switch(frameCount) {
          case 0:
            setState((byte)19);
            break;
          case 1:
            if(this.game.inventory.size() > 0) {
              setState((byte)26);
            }
            break;
          case 2:
            setState((byte)22);
            break;
          case 3:
            setState((byte)7);
          }
        case -4:
        case -3:
        default:
          break;
        case -2:
          frameCount = frameCount < 3?frameCount + 1:0;
          break;
        case -1:
          frameCount = frameCount > 0?frameCount - 1:3;
        }
      }

    }
  }

  /**
   * Any release clears both held flags. During play it also lets the world update the player's
   * movement.
   */
  public void keyReleased(int keyCode) {
    this.keyHeld = false;
    this.softKeyHeld = false;
    if(state == 7) {
      this.game.updatePlayer();
    }

  }

  /**
   * Bottom dialog frame with a speaker portrait and a right-aligned name. The frames rows give x,
   * y, width and height of each portrait's region in image 66, indexed by portrait number 0 to 4.
   */
  public void drawItemIcon(Graphics graphics, int x, int y) {
    short[][] frames = new short[][]{{0, 0, 45, 37}, {34, 43, 33, 36}, {68, 47, 35, 32}, {60, 0, 43, 45}, {0, 39, 34, 40}};
    long sortKey = packSprite(6000, 6000, 0, 0);
    byte portrait = dialogPortrait[dialogGroup][dialogIndex];
    SpriteRenderer.addImage(11, x, y - 64, 20, (byte)0, sortKey);
    if(portrait != -1) {
      SpriteRenderer.addShortRegion(66, x + 14, y - 44, frames[portrait], 36, (byte)0, sortKey);
    }

    String name = "";
    // With no portrait, the name comes from the dialog group. Groups not listed show an empty
    // name.
    switch(portrait) {
    case -1:
      switch(dialogGroup) {
      case 20:
        name = "撒鲁";
        break;
      case 30:
        name = "卫兵";
        break;
      case 50:
        name = "莫卡";
        break;
      case 100:
        name = "装备商";
        break;
      case 101:
        name = "配饰商";
        break;
      case 102:
        name = "旧货商";
        break;
      case 103:
        name = "埃迪";
      }
      break;
    case 0:
      name = "修思";
      break;
    case 1:
      name = "艾瑞贝斯";
      break;
    case 2:
      name = "范斯维克";
      break;
    case 3:
      name = "德斯";
      break;
    case 4:
      name = "艾丽";
    }

    SpriteRenderer.addTextEntry((byte)4, name, x + 163, y - 61, 24, 16777215, sortKey);
  }

  /**
   * Draws the sorted queue in order, so later entries paint over earlier ones. Resetting queueHead
   * empties the queue for the next frame.
   */
  private void drawSprites(Graphics graphics) {
    sortSprites();

    for(int i = 0; i < SpriteRenderer.queueHead; ++i) {
      SpriteRenderer.drawEntry(graphics, SpriteRenderer.slotQueue[i]);
    }

    SpriteRenderer.queueHead = 0;
  }

  // Insertion sort of the queued sprites by their packed bounds before drawing
  private static final void sortSprites() {
// The label lets the inner loop jump to the next element once the sprite has been placed at index
// 0.
nextSprite:
    for(int i = 1; i < SpriteRenderer.queueHead; ++i) {
      // An element stays in place when its right edge reaches the previous left edge and its y is
      // not above the previous y minus its height. Example: two keys from packSprite(5000, 5000,
      // 0, 0) give 5000>=5000 and 5000>=5000, so equal keys keep their queue order.
      if(spriteX(SpriteRenderer.slotQueue[i]) + spriteWidth(SpriteRenderer.slotQueue[i]) >= spriteX(SpriteRenderer.slotQueue[i - 1]) && spriteY(SpriteRenderer.slotQueue[i]) >= spriteY(SpriteRenderer.slotQueue[i - 1]) - spriteHeight(SpriteRenderer.slotQueue[i - 1])) {
        continue;
      }

      int sprite = SpriteRenderer.slotQueue[i];
      int j;

      // Shifts earlier entries up while the held sprite should come before them. The j<=0 check
      // stops at the front of the queue.
      for(j = i - 1; spriteX(sprite) + spriteWidth(sprite) < spriteX(SpriteRenderer.slotQueue[j]) || spriteY(sprite) < spriteY(SpriteRenderer.slotQueue[j]) - spriteHeight(SpriteRenderer.slotQueue[j]); --j) {
        SpriteRenderer.slotQueue[j + 1] = SpriteRenderer.slotQueue[j];
        if(j <= 0) {
          SpriteRenderer.slotQueue[j] = sprite;
          continue nextSprite;
        }
      }

      SpriteRenderer.slotQueue[j + 1] = sprite;
    }

  }

  // Packs x, y (offset by 5000), width and height into one sort key
  public static final long packSprite(int x, int y, int width, int height) {
    // Fields are added, not masked, so width and height must fit in 16 bits or they carry into the
    // next field. The 5000 added to y cancels the 5000 that spriteY subtracts, so y values down to
    // -5000 survive the 16-bit field.
    return ((long)x << 48) + ((long)(y + 5000) << 32) + ((long)width << 16) + (long)height;
  }

  /**
   * These read the fields of the key stored in SpriteRenderer.sortKeys for a queue entry. The
   * short cast turns field values of 32768 or more negative.
   */
  public static final short spriteX(int index) {
    return (short)(SpriteRenderer.sortKeys[index] >> 48 & 65535L);
  }

  public static final short spriteY(int index) {
    return (short)((SpriteRenderer.sortKeys[index] >> 32 & 65535L) - 5000L);
  }

  public static final short spriteWidth(int index) {
    return (short)(SpriteRenderer.sortKeys[index] >> 16 & 65535L);
  }

  public static final short spriteHeight(int index) {
    return (short)(SpriteRenderer.sortKeys[index] & 65535L);
  }

  /**
   * Called when the canvas becomes visible again. Leaving pause through state 7 with pausedFlag
   * set makes paint draw the world once and fall back to the pause screen, and the right soft key
   * then resumes play.
   */
  public void showNotify() {
    if(state == 9) {
      setState((byte)7);
      this.pausedFlag = true;
      this.repaint();
    }

  }

  /**
   * Play is paused whenever the canvas is hidden. Other states keep their state.
   */
  public void hideNotify() {
    if(state == 7) {
      setState((byte)9);
      this.repaint();
    }

  }

  /**
   * Loads all dialog strings and portraits from the class resource. Any read or decode error is
   * printed, and the arrays keep whatever was built before it, or stay null when the failure comes
   * before the group count.
   */
  public void loadDialogData() {
    InputStream in = this.getClass().getResourceAsStream("dialog.dat");
    DataInputStream stream = new DataInputStream(in);
    dialogPortrait = null;
    dialogText = null;

    try {
      // Layout: a short group count. Each group has a count byte, decoded by SpriteRenderer.unsignedByte.
      // Each string has a portrait byte, a short byte length and that many UTF-8 bytes.
      short groups = stream.readShort();
      dialogPortrait = new byte[groups][];
      dialogText = new String[groups][];

      for(int group = 0; group < groups; ++group) {
        // Line count byte is read as unsigned, so a group can hold up to 255 lines.
        int count = SpriteRenderer.unsignedByte(stream.readByte());
        dialogPortrait[group] = new byte[count];
        dialogText[group] = new String[count];

        for(int line = 0; line < count; ++line) {
          dialogPortrait[group][line] = stream.readByte();
          short byteLength = stream.readShort();
          byte[] bytes = new byte[byteLength];
          stream.readFully(bytes);
          dialogText[group][line] = new String(bytes, "UTF-8");
        }
      }

      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  static {
    aboutText = new String[]{"\u793a\u4f8b\u6e38\u620f", "\u5de5\u4f5c\u5ba4", "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@studio.example"};
    helpText = new String[]{"\u64cd\u4f5c\u8bf4\u660e", "\u65b9\u5411\u952e\u5de6:\u5de6\u8d70", "\u65b9\u5411\u952e\u53f3:\u53f3\u8d70", "\u65b9\u5411\u952e\u4e0a:\u4e0a\u8d70", "\u65b9\u5411\u952e\u4e0b:\u4e0b\u8d70", "\u6570\u5b575\u952e:\u653b\u51fb", "\u6570\u5b571\u952e:\u5207\u6362\u9b54\u6cd5", "\u6570\u5b570\u952e:\u4f7f\u7528\u9b54\u6cd5", "\u6570\u5b573\u952e:\u4f7f\u7528\u56de\u590d\u836f", "\u53f3\u8f6f\u952e:", "\u6e38\u620f\u83dc\u5355/\u8fd4\u56de", "\u5de6\u8f6f\u952e:", "\u7cfb\u7edf\u83dc\u5355/\u786e\u5b9a", "\u7ea2\u8272\u4e3a\u751f\u547d\u503c", "\u84dd\u8272\u4e3a\u9b54\u6cd5\u503c", "\u4eba\u7269\u5728\u5230\u8fbe\u4e00\u5b9a\u7b49", "\u7ea7\u540e\u81ea\u52a8\u4e60\u5f97\u6280\u80fd"};
    // Font sizes 8, 0 and 16 are the MIDP small, medium and large sizes of the system face in
    // plain style.
    smallFont = Font.getFont(0, 0, 8);
    defaultFont = Font.getFont(0, 0, 0);
    screenWidth = 176;
    screenHeight = 208;
    largeFont = Font.getFont(0, 0, 16);
    dialogOpen = false;
    // The first paint shows the first intro image.
    state = -3;
    returnState = -3;
    frameCount = 0;
    // All equip slots start empty, marked with -1.
    slot1 = -1;
    slot2 = -1;
    slot3 = -1;
    charsPerLine = 7;
  }
}
