/*
 * Full-screen MIDP canvas that runs the game's screen state machine: the static state field picks
 * which drawing routine paint runs and how keyPressed reads each key, and setState records the
 * state being left in returnState and resets frame and listIndex. Most drawing queues entries in
 * SpriteRenderer with a 64-bit sort key built by packSprite; each paint ends with drawSprites,
 * which insertion-sorts that queue, draws it and empties it. Dialogue pages are loaded from
 * dialog.dat at construction and typed out two lines at a time by drawDialog while textActive is
 * set. While textActive is set, keyPressed only records an advance request. The frame counter
 * serves as an animation tick in some states and as the menu cursor or help page in others.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
	/**
	 * While true, paint overlays the dialog box in every state and keyPressed only turns OK or 5
	 * into pendingAction, so no state-specific input runs until handleDialogEnd clears it.
	 */
	public static boolean			textActive				= false;
	/**
	 * Used for splash centering and dialog layout; much of the drawing code writes 240 and 320
	 * directly, so changing these alone does not resize the layout.
	 */
	public static final int		SCREEN_WIDTH				= 240;
	public static final int		SCREEN_HEIGHT				= 320;

	protected static final Font	smallFont					= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected static final Font	mediumFont					= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	protected static final Font	largeFont					= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	/**
	 * Negative codes are the soft and direction keys as keyPressed compares them; the digit keys
	 * use their character codes '0' to '9', and star and pound are '*' (42) and '#' (35).
	 */
	public static final int		KEY_UP						= -1;
	public static final int		KEY_DOWN						= -2;
	public static final int		KEY_LEFT						= -3;
	public static final int		KEY_RIGHT					= -4;
	public static final int		KEY_SELECT					= -6;
	public static final int		KEY_BACK						= -7;
	public static final int		KEY_OK						= -5;
	public static final byte	KEY_NUM0						= 0x30;
	public static final byte	KEY_NUM1						= 0x31;
	public static final byte	KEY_NUM2						= 0x32;
	public static final byte	KEY_NUM3						= 0x33;
	public static final byte	KEY_NUM4						= 0x34;
	public static final byte	KEY_NUM5						= 0x35;
	public static final byte	KEY_NUM6						= 0x36;
	public static final byte	KEY_NUM7						= 0x37;
	public static final byte	KEY_NUM8						= 0x38;
	public static final byte	KEY_NUM9						= 0x39;
	public static final int		KEY_STAR						= 42;
	public static final int		KEY_POUND					= 35;

	// Screen/UI states
	protected static final byte	STATE_SPLASH_1				= -3;
	/**
	 * The splash states run in order SPLASH_1, SPLASH_2, SPLASH_3 and then MAIN_MENU, advanced by
	 * keyPressed either on a real key or on the key that drawSplash sends itself after its
	 * timeout.
	 */
	protected static final byte	STATE_SPLASH_2				= -2;
	protected static final byte	STATE_SPLASH_3				= -1;
	protected static final byte	STATE_LOGO					= 0;
	protected static final byte	STATE_LOADING				= 1;
	protected static final byte	STATE_MAIN_MENU			= 2;
	protected static final byte	STATE_OPTIONS_MENU		= 3;
	protected static final byte	STATE_SOUND_MENU			= 4;
	protected static final byte	STATE_HELP					= 5;
	protected static final byte	STATE_ABOUT					= 6;
	/**
	 * Only this state makes paint call game.updateFrame, so the world stands still in every menu,
	 * list and pause screen.
	 */
	protected static final byte	STATE_PLAYING				= 7;
	protected static final byte	STATE_INTERMISSION		= 8;
	protected static final byte	STATE_PAUSED				= 9;
	protected static final byte	STATE_TASK_COMPLETE		= 12;
	protected static final byte	STATE_SCENE_FADE_IN		= 14;
	protected static final byte	STATE_SCENE_FADE_OUT		= 15;
	protected static final byte	STATE_MAP					= 17;
	protected static final byte	STATE_ENDING_TEXT			= 18;
	protected static final byte	STATE_STATS					= 19;
	protected static final byte	STATE_QUEST_BOX			= 22;
	protected static final byte	STATE_SELL_LIST			= 23;
	protected static final byte	STATE_ITEM_LIST			= 24;
	protected static final byte	STATE_SAVE					= 25;
	protected static final byte	STATE_EQUIP_LIST			= 26;
	protected static final byte	STATE_ITEM_MENU			= 27;

	/**
	 * Each setState call overwrites returnState with the state being left. A screen that leaves
	 * with setState(returnState) therefore goes back exactly one step, and only one level is
	 * remembered.
	 */
	static byte						state							= STATE_SPLASH_1;
	static byte						returnState					= STATE_SPLASH_1;
	/**
	 * Reset to 0 by every setState. It counts paints in the splash, title, loading, fade, ending
	 * and task-complete screens. It is the cursor in the options menu (0 to 4) and the item menu
	 * (0 to 3), and the page number in help.
	 */
	static int						frame							= 0;
	GameWorld						game;
	MusicPlayer						music							= new MusicPlayer();
	static GameCanvas				instance						= null;
	/**
	 * Index into game.inventory of the equipped item of kind 1, 2 and 3 respectively, or -1 when
	 * nothing is equipped; compactSlots keeps them pointing at the same items after a removal.
	 */
	static byte						slot1							= -1;
	static byte						slot2							= -1;
	static byte						slot3							= -1;

	// Dialogue system
	static String[][]				dialogText;
	/**
	 * Dialog pages are cut into fixed lines of this many characters; drawDialog uses it both for
	 * splitting and for the centred text width.
	 */
	static int						charsPerLine				= 9;
	/**
	 * dialogIndex picks the conversation row of dialogText and portraitIds, textIndex the page
	 * within it, textLine the first of the two visible lines, and charCount how many characters of
	 * the page are revealed so far.
	 */
	static byte						dialogIndex;
	static byte						textIndex;
	static byte						textLine;
	/**
	 * textEnd is set once the last line of the last page is on screen, and lineBreak once the last
	 * line of any earlier page is; the next advance request consumes whichever is set.
	 */
	static boolean					textEnd;
	static boolean					lineBreak;
	static int						charCount;
	/**
	 * Incremented on each paint while text is still revealing; a character is added only on odd
	 * values, so text appears one character every two paints.
	 */
	static byte						blinkTick;

	/**
	 * Sound menu choice, with 0 for on and 1 for off; drawSceneFadeOut also reads it to decide
	 * whether to restart music for the next level.
	 */
	byte								soundOption;

	private static final String[] creditLines =
		{ "示例互动娱乐", "数字媒体工作室", "中国地区独家发行", "客服电话：", "000-00000000", "客服邮箱：", "support@studio.example" };
	/**
	 * drawHelp shows these ten per page, so the 17 entries make two pages.
	 */
	static final String[]	helpLines =
		{ "操作说明", "方向键左:左走", "方向键右:右走", "方向键上:上走", "方向键下:下走", "数字5键:攻击", "数字1键:切换魔法", "数字0键:使用魔法", "数字3键:使用回复药", "右软键:", "游戏菜单/返回", "左软键:", "系统菜单/确定", "红色为生命值", "蓝色为魔法值", "人物在到达一定等", "级后自动习得技能" };

	/**
	 * Computed by drawHelp during paint and read by keyPressed's right-key bound, so it is only
	 * meaningful once the help screen has been painted.
	 */
	private int							pageCount;
	int									lastKey;
	/**
	 * Set when Select is pressed in the list screens and cleared by keyReleased; while set,
	 * drawItemPanel highlights the bottom-left label as press feedback.
	 */
	boolean								keyHeld						= false;
	boolean								backPressed					= false;
	/**
	 * menuIndex is the title menu cursor from 0 to 5 and is not reset by setState, so the title
	 * keeps the last choice; listIndex is the list-screen cursor and is reset to 0 on every state
	 * change.
	 */
	static byte							menuIndex;
	static byte							listIndex;
	/**
	 * Set by keyPressed during dialog and consumed by drawDialog on the next paint, so dialog
	 * pages only change inside the paint pass.
	 */
	boolean								pendingAction				= false;
	/**
	 * Set by showNotify when leaving pause, so one PLAYING paint redraws the world before paint
	 * switches back to PAUSED.
	 */
	boolean								pendingPause				= false;
	/**
	 * Parallel to dialogText with one byte per page; -1 means the page has no portrait and
	 * drawSpeakerInfo names the speaker from dialogIndex instead.
	 */
	static byte[][]					portraitIds;

	/**
	 * Dialogs are loaded here, before any paint, so dialogText is filled before textActive can be
	 * set; if reading fails, loadDialogs only prints the exception.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		instance = this;
		game = new GameWorld();
		loadDialogs();
	}

	// Equipment slot helpers
	public void compactSlots(byte removedIndex)
	{
		// Call after the inventory entry at removedIndex has been removed: slots pointing past it
		// shift down one, while empty slots (-1) and slots before it stay. The sell list only
		// sells unequipped items, so no slot equals removedIndex there.
		slot1 = (byte)(removedIndex < slot1 ? slot1 - 1 : slot1);
		// Example: with slots 2, 5 and -1, removing entry 3 gives 2, 4 and -1, because -1 is below
		// any valid index and never shifts.
		slot2 = (byte)(removedIndex < slot2 ? slot2 - 1 : slot2);
		slot3 = (byte)(removedIndex < slot3 ? slot3 - 1 : slot3);
	}

	/**
	 * Empty slots hold -1, which no list index equals; the list screens pass positions in
	 * game.inventory, and drawItemPanel ignores the result in the shop list.
	 */
	public boolean isEquipped(byte index)
	{
		return index == slot1 || index == slot2 || index == slot3;
	}

	/**
	 * Shows at most 12 rows of a Vector of Upgrade entries with the cursor row highlighted, the
	 * selected entry's description, a scrollbar, a label picked by state, and the player's gold.
	 * The list must be non-empty and listIndex in range, because the description line reads the
	 * element at listIndex directly.
	 */
	public void drawItemPanel(int x, int y, Vector list)
	{
		// Container
		SpriteRenderer.addImage(41, x, y + 0, 0x14, (byte)( 0 ), packSprite(5000, 5000, 0, 0));
		// The highlight stays on row listIndex once the cursor is within the first 12 entries,
		// then stays pinned to the bottom row (11) as the window scrolls.
		SpriteRenderer.addFilledShape((byte) 1, x + 5, y + 13 + 20 * Math.min(11, listIndex), 232 - 20, 20 - 1, true, 0x14, 0x11B6, packSprite(5000, 5000, 0, 0));

		// List items
		int count = Math.min(12, list.size());
		for( int i = 0; i < count; i++ )
		{
			// The window starts at 0 until listIndex reaches 12, then at listIndex - 11 so the
			// cursor is always the last visible row; for example, listIndex 15 shows entries 4 to
			// 15.
			Upgrade item = (Upgrade)list.elementAt(i + (listIndex < 12 ? 0 : listIndex - 11));
			int color = isEquipped((byte)(i + (listIndex < 12 ? 0 : listIndex - 11))) && state != STATE_ITEM_LIST ? 0x8F8F8F : 0xFFFFFF;
			SpriteRenderer.addTextEntry((byte) 4, item.title, x + 26, y + 13 + 20 * i, 0x14, color, packSprite(5000, 5000, 0, 0));
			// The shop list shows the full price, the other lists show half, which matches the
			// gold the sell screen credits per sale.
			SpriteRenderer.addTextEntry((byte) 4, "" + (state == STATE_ITEM_LIST ? item.price : item.price / 2), x + 126, y + 13 + 20 * i, 0x14, color, packSprite(5000, 5000, 0, 0));
			if( state != STATE_ITEM_LIST )
			{
				// Only equipped entries get a slot icon; a slot is only ever set for kinds 1 to 3,
				// so the source column is 0, 14 or 28 pixels.
				if( isEquipped((byte)(i + (listIndex < 12 ? 0 : listIndex - 11))) )
					SpriteRenderer.addImageRegion(19, x + 6, y + 13 + 2 + 20 * i, 14 * (item.kind - 1), 0, 14, 14, 0x14, (byte) 0, packSprite(5000, 5000, 0, 0));
			}
		}

		// 详细信息
		SpriteRenderer.addTextEntry((byte) 4, ((Upgrade)list.elementAt(listIndex)).description, x + 10, y + 270, 0x14, 0xFFFFFF, packSprite(5000, 5000, 0, 0));

		// Scrollbar
		int total = list.size();
		// The thumb moves by the first shown index times 217 over the list size, and its length is
		// 2604 / max(12, size), which is 217 × 12 / max(12, size): 217 pixels for 12 or fewer
		// entries, 108 for 24.
		SpriteRenderer.addImageRegion(54, x + 221, y + 26 + (listIndex < 12 ? 0 : listIndex - 11) * 217 / total, 0, 0, 10, 2604 / (total < 12 ? 12 : total), 0x14, (byte) 0, packSprite(5000, 5000, 0, 0));
		// Bottom stats
		if( keyHeld )
			SpriteRenderer.addFilledShape((byte) 1, x + 3, y + 298, 35 * 2 - 24, 20 - 3, true, 0x14, 0x11B6, packSprite(5000, 5000, 0, 0));
		// Selects the 15-pixel row of image 53 used for the left label per list state; the right
		// label always uses row 3.
		int offset = 0;
		switch( state )
		{
			case STATE_SELL_LIST:
				offset = 0;
			break;
			case STATE_ITEM_LIST:
				offset = 15;
			break;
			case STATE_EQUIP_LIST:
				offset = 15 * 2;
			break;
		}
		SpriteRenderer.addImageRegion(53, x + 12, y + 299, 0, offset, 31, 15, 0x14, (byte) 0, packSprite(5000, 5000, 0, 0));
		SpriteRenderer.addImageRegion(53, x + 198, y + 299, 0, 15 * 3, 31, 15, 0x14, (byte) 0, packSprite(5000, 5000, 0, 0));

		GameWorld.drawNumber((byte)34, game.player.gold, x + 94, y + 299, 1, 0x14, packSprite(5000, 5000, 0, 0));
	}

	public void drawStats(Graphics graphics, int x, int y)
	{
		// Background
		SpriteRenderer.addImage(38, x + 0, y + 0, 0x14, (byte)( 0 ), packSprite(5000, 5000, 0, 0));

		// Each stat pair puts the current value ending just left of a fixed point and the cap
		// starting just right of it, with the same baseline for both.
		GameWorld.drawNumber((byte)34, game.player.hp, x + 240 - 85, y + 12 + 30, 0, 0x18, packSprite(5000, 5000, 0, 0));
		GameWorld.drawNumber((byte)34, game.player.maxHpCap, x + 240 - 74, y + 12 + 30, 0, 0x14, packSprite(5000, 5000, 0, 0));

		GameWorld.drawNumber((byte)34, game.player.mp, x + 240 - 85, y + 11 + 30 * 2, 0, 0x18, packSprite(5000, 5000, 0, 0));
		GameWorld.drawNumber((byte)34, game.player.maxMpCap, x + 240 - 74, y + 11 + 30 * 2, 0, 0x14, packSprite(5000, 5000, 0, 0));

		GameWorld.drawNumber((byte)34, game.player.attack, x + 140, y + 100, 0, 0x14, packSprite(5000, 5000, 0, 0));

		GameWorld.drawNumber((byte)34, game.player.armor, x + 140, y + 132, 0, 0x14, packSprite(5000, 5000, 0, 0));

		GameWorld.drawNumber((byte)34, game.player.level, x + 140, y + 163, 0, 0x14, packSprite(5000, 5000, 0, 0));
		GameWorld.drawNumber((byte)34, game.player.experience, x + 140, y + 198, 0, 0x14, packSprite(5000, 5000, 0, 0));
		// Experience needed for the next level is level × (level + 1) × 10; for example, level 3
		// shows 120.
		GameWorld.drawNumber((byte)34, game.player.level * (game.player.level + 1) * 10, x + 140, y + 236, 0, 0x14, packSprite(5000, 5000, 0, 0));

		String[] s = { "游侠", "剑师", "贤者" };
		// Title by level: below 10 the first entry, 10 to 19 the second, 20 and up the third.
		SpriteRenderer.addTextEntry((byte) 4, s[game.player.level < 10 ? 0 : game.player.level < 20 ? 1 : 2], x + 65, y + 275, 0x14, 0xffff00, packSprite(5000, 5000, 0, 0));

	}

	/**
	 * Resetting frame matters for states that use it as a cursor or timer: every menu opens on its
	 * first entry and every fade or timed screen starts from zero.
	 */
	public static void setState(byte newState)
	{
		frame = 0;
		listIndex = 0;
		returnState = state;
		state = newState;
	}

	private void drawSoundMenu(Graphics graphics, int x, int y)
	{
		// The cursor image moves 30 pixels per soundOption, matching the two options drawn 30
		// pixels apart.
		SpriteRenderer.addTextEntry((byte) 4, "声音设置", x + 121, y + 30, 0x11, 15790335, 0x1L);

		SpriteRenderer.drawText(graphics, "声音开", x + 120, y + 60, Graphics.TOP | Graphics.HCENTER, 15790335);
		SpriteRenderer.drawText(graphics, "声音关", x + 120, y + 90, Graphics.TOP | Graphics.HCENTER, 15790335);
		SpriteRenderer.addImage(29, x + 20, y + 62 + 30 * soundOption, 0x14, (byte) 0, 0xAL);
	}

	/**
	 * Slides the six title entries in from the left, one more each paint: entry i sits at
	 * min(rest, -129 + 10 × (frame - i)), with rest -10, or 0 for the selected entry so it sticks
	 * out. At frame 12, entry 0 is at min(-10, -9) = -10, already at rest.
	 */
	private void drawTitleText(Graphics graphics)
	{
		drawBackground(graphics);
		// min(6, frame) means entry i is only drawn once frame exceeds i, which staggers the
		// entrances.
		for( int i = 0; i < Math.min(6, frame); i++ )
		{
			SpriteRenderer.addImage(24, Math.min(-10 + (menuIndex == i ? 10 : 0), -129 + 10 * ( frame - i)) , 15 + 30 * i, 20 | 0x04, (byte) 0, 0x64L);
			SpriteRenderer.addImageRegion(60, Math.min(-10 + (menuIndex == i ? 10 : 0), -129 + 10 * ( frame - i)) + 15, 15 + 30 * i + 11, 0, 16 * i, 94, 16, 20 | 0x04, (byte) 0, 0x64L);
		}
		// Counting stops at 50, well past the frame 18 by which every entry, selected or not, has
		// reached its resting x.
		if( frame < 50 )
			frame++;
	}

	/**
	 * Item menu with four rows 23 pixels apart; frame is the cursor that keyPressed wraps from 0
	 * to 3, and its cases 0 to 3 match these rows in order.
	 */
	private void drawSubMenu(Graphics graphics, int x, int y)
	{
		int offsetX = x + 120 - 62, offsetY = y + 160 - 62;
		SpriteRenderer.addImage(26, offsetX, offsetY, 0x14 | 0x04, (byte) 0, packSprite(5000, 5000, 0, 0));

		SpriteRenderer.addFilledShape((byte) 1, offsetX + 10, offsetY + 20 + 23 * frame, 104, 19 - 3, true, 0x14, 0x4AF7, packSprite(5000, 5000, 0, 0));

		byte[] arr =
			{ 0, 1, 2, 3 };
		for( int i = 0; i < arr.length; i++ )
		{
			SpriteRenderer.addImageRegion(23, offsetX + 28, offsetY + 20 + 3 + 23 * i - 1, 0, 12 * arr[i], 68, 12, 0x14 | 0x04, (byte) 0, packSprite(5000, 5000, 0, 0));
		}
	}

	/**
	 * Options menu with five rows 16 pixels apart; frame is the cursor, wrapped by keyPressed from
	 * 0 to 4, and the label rows listed below follow keyPressed's action order.
	 */
	private void drawOptionsMenu(Graphics graphics, int x, int y)
	{
		int offsetX = x + 120 - 62, offsetY = y + 160 - 62;
		SpriteRenderer.addImage(26, offsetX, offsetY, 0x14 | 0x04, (byte) 0, packSprite(5000, 5000, 0, 0));

		SpriteRenderer.addFilledShape((byte) 1, offsetX + 10, offsetY + 20 + 16 * frame, 104, 19 - 3, true, 0x14, 0x4AF7, packSprite(5000, 5000, 0, 0));

		byte[] arr =
			{ 3, 4, 6, 5, 7 };
		for( int i = 0; i < arr.length; i++ )
		{
			SpriteRenderer.addImageRegion(23, offsetX + 28, offsetY + 20 + 3 + 16 * i - 1, 0, 12 * arr[i], 68, 12, 0x14 | 0x04, (byte) 0, packSprite(5000, 5000, 0, 0));
		}
	}

	/**
	 * Shows the current objective picked by game.phase, which must stay between 0 and 6 to index
	 * the seven entries.
	 */
	private void drawQuestBox(Graphics graphics, int x, int y)
	{
		String[] strs =
			{ "打探消息", "询问范斯维克", "去右边下水道", "解药获得", "去冰原看看", "解药获得", "消灭摩拉格" };
		int x2 = x, y2 = y + 160 - 50;
		long coordinate = packSprite(5000, 5000, 0, 0);
		// A filled box at full width, then a second shape drawn with the flag false and inset by
		// one pixel as its border.
		SpriteRenderer.addFilledShape((byte) 1, x2, y2, 240, 100, true, 0x14, 0, coordinate);
		SpriteRenderer.addFilledShape((byte) 1, x2 + 1, y2 + 1, 238, 100 - 2, false, 0x14, 0xD2D3D7, coordinate);
		SpriteRenderer.addTextEntry((byte) 4, "当前任务", x2 + 120, y2 + 6, 0x10 | 0x01, 0xffff00, coordinate);

		SpriteRenderer.addTextEntry((byte) 4, strs[game.phase], x2 + 18, y2 +30, 0x14, 0xffffff, coordinate);
	}

	/**
	 * Fills at the camera offset, so states that first translate the graphics by minus the camera
	 * get the visible screen covered.
	 */
	public void fillScreen(Graphics graphics, int col)
	{
		graphics.setColor(col);
		graphics.fillRect(0 + LevelScreen.cameraX, 0 + LevelScreen.cameraY, 240, 320);
	}

	private void drawEndingText(Graphics graphics)
	{
		String[] text =
			{ "随着摩拉格的倒地", "长期困扰着无冬城", "的瘟疫终于烟消云", "散，人们又可以如", "往常般行走在大街", "上。", "历史的书页中又多", "了一个英雄的名字" };
		// frame is incremented before the test, so the text is shown for 50 paints and the state
		// changes to the main menu on the 51st.
		if( ++frame <= 50 )
		{
			graphics.setFont(smallFont);
			// The block rises 6 pixels per paint from 320 and stops at 50, which it reaches at
			// frame 45 (320 - 270).
			int offset = Math.max(320 - frame * 6, 50);
			for( int i = 0; i < text.length; i++ )
			{
				SpriteRenderer.addTextEntry((byte) 4, text[i], 120, offset + i * 25, 0x11, 16777215, 0x1L);
			}
		} else
		{
			setState(STATE_MAIN_MENU);
		}
	}

	public final void drawBackground(Graphics graphics)
	{
		SpriteRenderer.addImage(25, 0, 0, 0x14, (byte)( 0 ), 0L);
	}

	/**
	 * The state parameter hides the field of the same name. The image is shown on a white screen
	 * for nine paints, then a fake '0' key press makes keyPressed free the image and advance to
	 * the next splash state.
	 */
	private void drawSplash(Graphics graphics, int state)
	{
		Image image = null;
		switch( state )
		{
			case STATE_SPLASH_1:
				image = SpriteRenderer.getImage(28);
			break;
			case STATE_SPLASH_2:
				image = SpriteRenderer.getImage(42);
			break;
			case STATE_SPLASH_3:
				image = SpriteRenderer.getImage(1);
			break;
		}
		if( ++frame < 10 )
		{
			fillScreen(graphics, 0xffffff);
			graphics.drawImage(image, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else
		{
			keyPressed(KEY_NUM0);
		}
	}

	/**
	 * Runs from paint when STATE_SAVE is current, so choosing Save writes on the next repaint; any
	 * save error is swallowed and play always resumes.
	 */
	public void saveAndExit()
	{
		try
		{
			game.saveGame();
		} catch( Exception e )
		{
		}
		setState(STATE_PLAYING);
	}

	/**
	 * Draws the current state, overlays the dialog when active, then flushes the sprite queue. The
	 * states that translate by minus the camera pass the camera as the origin, so their
	 * world-space coordinates land on screen.
	 */
	protected void paint(Graphics graphics)
	{
		graphics.setFont(smallFont);
		switch( state )
		{
			case STATE_SPLASH_1:
			case STATE_SPLASH_2:
			case STATE_SPLASH_3:
				drawSplash(graphics, state);
			break;
			case STATE_LOGO:
				drawBackground(graphics);
			break;
			case STATE_LOADING:
				drawLoading(graphics);
			break;
			case STATE_MAIN_MENU:
				fillScreen(graphics, 0);
				drawTitleText(graphics);
			break;
			case STATE_OPTIONS_MENU:
				// The world is rendered behind the options menu but not updated, so it appears
				// frozen.
				game.renderWorld(graphics, true);
				drawOptionsMenu(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
			break;
			case STATE_SOUND_MENU:
				graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
				fillScreen(graphics, 0);
				drawSoundMenu(graphics, game.map.cameraX, game.map.cameraY);
			break;
			case STATE_HELP:
				graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
				fillScreen(graphics, 0);
				drawHelp(graphics);
			break;
			case STATE_ABOUT:
				fillScreen(graphics, 0);
				drawAbout(graphics);
			break;
			case STATE_PLAYING:
				// The world advances once per paint, so game speed follows the repaint rate.
				game.updateFrame();
				game.renderWorld(graphics, true);
				// After a resume from pause, this returns to the pause screen after one refreshed
				// frame.
				if( pendingPause )
					setState(STATE_PAUSED);
			break;
			case STATE_PAUSED:
				graphics.setColor(0xFFFF00);
				graphics.drawString("暂停", 120, 160, Graphics.TOP | Graphics.HCENTER);
				// Drawn straight onto the graphics rather than through the queue, on top of
				// whatever the previous paint left.
				pendingPause = false;
			break;
			case STATE_TASK_COMPLETE:
				graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
				drawTaskComplete(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
			break;
			case STATE_SCENE_FADE_IN:
				game.renderWorld(graphics, true);
				drawSceneFadeIn(graphics, game.map.cameraX, game.map.cameraY);
			break;
			case STATE_SCENE_FADE_OUT:
				drawSceneFadeOut(graphics);
			break;
			case STATE_MAP:
				break;
			case STATE_ENDING_TEXT:
				fillScreen(graphics, 0);
				drawEndingText(graphics);
			break;
			case STATE_STATS:
				graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
				drawStats(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
			break;
			case STATE_QUEST_BOX:
				graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
				drawQuestBox(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
			break;
			case STATE_SELL_LIST:
				graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
				drawItemPanel(LevelScreen.cameraX, LevelScreen.cameraY, game.inventory);
			break;
			case STATE_ITEM_LIST:
				graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
				drawItemPanel(LevelScreen.cameraX, LevelScreen.cameraY, game.visibleItems);
			break;
			case STATE_SAVE:
				saveAndExit();
			break;
			case STATE_EQUIP_LIST:
				graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
				drawItemPanel(LevelScreen.cameraX, LevelScreen.cameraY, game.inventory);
			break;
			case STATE_ITEM_MENU:
				graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
				drawSubMenu(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
			break;
		}
		// Checked after the state switch so the dialog is queued in every state, above the state's
		// own drawing once the queue is sorted.
		if( textActive )
			drawDialog(graphics, LevelScreen.cameraX, LevelScreen.cameraY);
		// 渲染精灵
		drawSprites(graphics);
	}

	/**
	 * A fixed box with a caption, shown for 20 paints before returning to play.
	 */
	public void drawTaskComplete(Graphics graphics, int x, int y)
	{
		int offsetX = x + 120 - 62, offsetY = y + 160 - 62;
		long coordinate = packSprite(5000, 5000, 0, 0);
		SpriteRenderer.addImage(26, offsetX, offsetY, 0x14 | 0x04, (byte) 0, coordinate);
		SpriteRenderer.addTextEntry((byte) 4, "任务完成", offsetX + 18, offsetY + 18, 0x14, 0xffffff, coordinate);
		if( ++frame > 20 )
			setState(STATE_PLAYING);
	}

	/**
	 * Spreads loading across paints so the progress bar updates between steps. Frame 0 draws an
	 * empty bar, frames 1 to 3 each call game.handleMenuAction with steps 0, 1 and 2, and frame 4
	 * starts the fade-in.
	 */
	private void drawLoading(Graphics graphics)
	{
		switch( frame )
		{
			case 1:
				game.handleMenuAction((byte) 0);
			break;
			case 2:
				game.handleMenuAction((byte) 1);
			break;
			case 3:
				game.handleMenuAction((byte) 2);
			break;
			case 4:
				setState(STATE_SCENE_FADE_IN);
				// Returning before the drawing and increment leaves frame at 0 as set by setState,
				// so the fade-in starts at its first frame.
				return;
		}
		graphics.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);
		fillScreen(graphics, 0);
		SpriteRenderer.addImage(55, LevelScreen.cameraX + 120 - 101, LevelScreen.cameraY + 17, 0x14, (byte) 0, 0xC8L);
		SpriteRenderer.addImageRegion(22, LevelScreen.cameraX + 120 - 101, LevelScreen.cameraY + 320 - 50, 0, 0, 202, 14, 0x14, (byte) 0, 0xC8L);
		// The bar is 68 pixels wider per step, capped at 202: 0, 68, 136, then 202 from frame 3.
		SpriteRenderer.addImageRegion(22, LevelScreen.cameraX + 120 - 101, LevelScreen.cameraY + 320 - 50 + 2, 0, 14, Math.min(frame * 68, 202), 10, 0x14, (byte) 0, 0xC8L);

		frame++;
	}

	public void drawDialog(Graphics graphics, int x, int y)
	{
		// An advance request ends the dialog if textEnd is set, moves to the next page if
		// lineBreak is set, and otherwise jumps to the next pair of lines even if the current pair
		// is still revealing.
		if( pendingAction )
		{
			if( textEnd )
			{
				handleDialogEnd();
				textEnd = false;
				pendingAction = false;
				return;
			} else
			{
				if( lineBreak )
				{
					textIndex++;
					textLine = 0;
					blinkTick = 0;
					charCount = 0;
					lineBreak = false;
				} else
				{
					// Only reached while the last line is not yet visible. Revealing restarts at
					// the first character of the new pair; for a 20-character page, the first pair
					// shows characters 0 to 17 and the next shows 18 and 19.
					textLine += 2;
					charCount = textLine * charsPerLine;
				}
			}
			pendingAction = false;
		}
		drawSpeakerInfo(graphics, x, y + 320);

		Font chineseFont = smallFont;
		// Page length in characters; the page is shown as lines of charsPerLine characters each.
		int length = dialogText[dialogIndex][textIndex].length();
		// The box width assumes full-width characters, so short lines are left-aligned inside a
		// centred 9-character column.
		int textWidth = chineseFont.charWidth('字') * charsPerLine;

		graphics.setFont(chineseFont);
		byte startLine = textLine;

		// Reveals one character every other paint, never past the end of the two visible lines or
		// the page.
		if( charCount < Math.min(( textLine + 2) * charsPerLine, length) && ++blinkTick % 2 == 1 )
			charCount++;

		for( int i = 0; i < 2; i++ )
		{
			// The last line index is ceil(length / charsPerLine) - 1; for length 20 that is 2. The
			// flag is raised as soon as that line is one of the two on screen, before it has fully
			// appeared.
			if( startLine >= ( length + charsPerLine - 1) / charsPerLine - 1 )
			{
				if( textIndex < dialogText[dialogIndex].length - 1 )
					lineBreak = true;
				else
					textEnd = true;
			}
			// Stops before a line that revealing has not reached, so the second line appears only
			// after the first is complete.
			if( charCount < startLine * charsPerLine )
				break;
			// Draws from the line's first character up to the smaller of its end and charCount, 20
			// pixels per line near the bottom of the screen.
			SpriteRenderer.addTextEntry((byte) 4, dialogText[dialogIndex][textIndex].substring(startLine * charsPerLine, Math.min(( startLine + 1) * charsPerLine, charCount)), x + (( SCREEN_WIDTH - textWidth) >>> 1), y + SCREEN_HEIGHT - 40 + 20 * i - 6, 0x14, 0xFFFFFF, packSprite(6000, 6000, 0, 0));
			startLine++;
		}
	}

	/**
	 * Conversations 100, 101 and 103 open the shop list after loading item groups 1, 0 and 2 into
	 * game.visibleItems, and 102 opens the sell list over game.inventory; every dialog ends by
	 * clearing textActive.
	 */
	public void handleDialogEnd()
	{
		switch( dialogIndex )
		{
			case 100:
				textActive = false;
				game.loadItemList((byte) 1);
				setState(STATE_ITEM_LIST);
			break;
			case 101:
				textActive = false;
				game.loadItemList((byte) 0);
				setState(STATE_ITEM_LIST);
			break;
			case 102:
				textActive = false;
				setState(STATE_SELL_LIST);
			break;
			case 103:
				textActive = false;
				game.loadItemList((byte) 2);
				setState(STATE_ITEM_LIST);
			break;
			default:
				textActive = false;
		}
	}

	private void drawSceneFadeOut(Graphics graphics)
	{
		// Four black bars close in over 24 paints: the side bars grow 6 pixels and the top and
		// bottom 7 pixels per paint, so the sides meet at frame 20 (120 each).
		game.map.setCamera(0, 0);
		if( frame < 24 )
		{
			// left
			SpriteRenderer.addFilledShape((byte) 1, game.map.cameraX, game.map.cameraY, frame * 6, 320, true, 0x14 | 0x04, 0, 0x7D0L);
			// right
			SpriteRenderer.addFilledShape((byte) 1, game.map.cameraX + 240 - frame * 6, game.map.cameraY, frame * 6, 320, true, 0x14 | 0x04, 0, 0x7D0L);
			// top
			SpriteRenderer.addFilledShape((byte) 1, game.map.cameraX, game.map.cameraY, 240, 7 * frame, true, 0x14 | 0x04, 0, 0x7D0L);
			// bottom
			SpriteRenderer.addFilledShape((byte) 1, game.map.cameraX, game.map.cameraY + 320 - 7 * frame, 240, 7 * frame, true, 0x14 | 0x04, 0, 0x7D0L);
			frame++;
		}
		else {
			// levelId -1 leads to the ending text. A dead player is sent back to level 0 at a
			// fixed spot with full HP and MP. Any other level is simply loaded.
			if( game.levelId == -1 )
				setState(STATE_ENDING_TEXT);
			else if( game.player.hp <= 0 )
			{
				game.levelId = 0;
				setState(STATE_LOADING);
				game.player.worldX = 355;
				game.player.worldY = 110;
				game.player.hp = game.player.maxHpCap;
				game.player.mp = game.player.maxMpCap;
			} else
			{
				setState(STATE_LOADING);
				// Music is only restarted when sound is on, with track levelId / 10; for example,
				// level 23 plays track 2.
				if( soundOption == 0)
				{
					MusicPlayer.stopAll();
					MusicPlayer.play(game.levelId / 10);
				}
			}
		}
	}

	private void drawSceneFadeIn(Graphics graphics, int x, int y)
	{
		// Reverse of the fade-out wipe: the bars shrink over 24 frames, then play starts.
		if( frame < 24 )
		{
			// left
			SpriteRenderer.addFilledShape((byte) 1, game.map.cameraX, game.map.cameraY, 120 - ( frame - 1) * 6, 320, true, 0x14 | 0x04, 0, packSprite(5000, 5000, 0, 0));
			// right
			SpriteRenderer.addFilledShape((byte) 1, game.map.cameraX + 120 + ( frame - 1) * 6, game.map.cameraY, 120 - ( frame - 1) * 6, 320, true, 0x14 | 0x04, 0, packSprite(5000, 5000, 0, 0));
			// top
			SpriteRenderer.addFilledShape((byte) 1, game.map.cameraX, game.map.cameraY, 240, 7 * ( 24 - 1 - frame), true, 0x14 | 0x04, 0, packSprite(5000, 5000, 0, 0));
			// bottom
			SpriteRenderer.addFilledShape((byte) 1, game.map.cameraX, game.map.cameraY + 320 - 7 * ( 24 - 1 - frame), 240, 7 * ( 24 - 1 - frame), true, 0x14 | 0x04, 0, packSprite(5000, 5000, 0, 0));
			// The reverse wipe: at frame 0 the side bars are 126 pixels each and the top and
			// bottom 161, so the screen is fully covered. The top and bottom bars shrink to 0 by
			// frame 23, and the next paint starts play.
			frame++;
		} else
			setState(STATE_PLAYING);
	}

	private void drawAbout(Graphics graphics)
	{
		SpriteRenderer.addTextEntry((byte) 4, "关      于", 120, 50, 0x10 | 0x01, 16777215, 0x1L);
		for( int i = 0; i < creditLines.length; i++ )
		{
			SpriteRenderer.addTextEntry((byte) 4, creditLines[i], 120, 75 + i * 20, 0x10 | 0x01, 16777215, 0x1L);
		}
	}

	private void drawHelp(Graphics graphics)
	{
		final int itemPerPage = 10;
		// With ten lines per page, ceil(17 / 10) gives 2 pages.
		pageCount = ( helpLines.length - 1) / itemPerPage + 1;
		// Wraps an out-of-range page back into 0 to pageCount - 1; keyPressed already keeps it in
		// range.
		if( frame >= pageCount || frame < 0 )
			frame = ( frame + pageCount) % pageCount;

		int index = frame * itemPerPage;
		SpriteRenderer.addTextEntry((byte) 4, "游戏帮助", 121 + game.map.cameraX, 30 + game.map.cameraY, 0x11, 15790335, 0x6FL);
		for( int i = 0; i < itemPerPage; i++ )
		{
			if( index + i < helpLines.length )
				SpriteRenderer.addTextEntry((byte) 4, helpLines[index + i], game.map.cameraX + 120, 55 + i * 23 + game.map.cameraY, 0x11, 15790335, 0x6FL);
			else
				break;
		}
		// "<<" is shown on every page but the first and ">>" on every page but the last.
		if( frame != 0 )
			SpriteRenderer.addTextEntry((byte) 4, "<<", 119 + game.map.cameraX, 290 + game.map.cameraY, 0x18, 0xF0F0FF, 0x6FL);
		if( frame != pageCount - 1 )
			SpriteRenderer.addTextEntry((byte) 4, ">>", 121 + game.map.cameraX, 290 + game.map.cameraY, 0x14, 0xF0F0FF, 0x6FL);
	}

	/**
	 * Dispatches each key by state. An active dialog takes every key first, and the splash and
	 * loading states ignore the key value.
	 */
	public void keyPressed(int keyCode)
	{
		lastKey = keyCode;
		if( textActive )
		{
			switch( lastKey )
			{
				case KEY_OK:
				case KEY_NUM5:
					pendingAction = true;
				break;
			}
			return;
		}
		Upgrade item;
		switch( state )
		{
			case STATE_LOGO:
			break;
			case STATE_SPLASH_1:
				SpriteRenderer.clearImage(28);
				setState(STATE_SPLASH_2);
			break;
			case STATE_SPLASH_2:
				SpriteRenderer.clearImage(42);
				setState(STATE_SPLASH_3);
			break;
			case STATE_SPLASH_3:
				SpriteRenderer.clearImage(1);
				setState(STATE_MAIN_MENU);
				// The title track starts only when the last splash screen is left.
				music.play(0);
			break;
			case STATE_LOADING:
			break;
			// Up and Down only move the choice; OK or Select applies it (1 stops all music, 0
			// restarts track levelId / 10). Back returns without touching playback, though
			// soundOption keeps the highlighted value.
			case STATE_SOUND_MENU:
				switch( keyCode )
				{
					case KEY_BACK:
						setState(returnState);
					break;
					case KEY_DOWN:
						soundOption = 1;
					break;
					case KEY_UP:
						soundOption = 0;
					break;
					case KEY_OK:
					case KEY_SELECT:
						if( soundOption == 1 )
						{
							MusicPlayer.stopAll();
						}
						else {
							MusicPlayer.stopAll();
							music.play(game.levelId / 10);
						}
						setState(returnState);
					break;
				}
			break;
			case STATE_MAIN_MENU:
				// Input is ignored for the first 16 paints while the entries slide in.
				if( frame < 16 )
					return;
				switch( keyCode )
				{
					case KEY_UP:
						if( menuIndex > 0 )
							menuIndex--;
					break;
					case KEY_DOWN:
						if( menuIndex < 5 )
							menuIndex++;
					break;
					case KEY_OK:
					case KEY_SELECT:
						// Entries 0 and 1 both reset the player and level before loading; entry 1
						// then calls game.loadGame, so saved values overwrite those defaults.
						// Entries 2 to 4 open sub-screens whose Back returns here, and 5 quits.
						switch( menuIndex )
						{
							case 0:
								SpriteRenderer.clearImage(25);
								game.player.init();
								game.levelId = 0;
								setState(STATE_LOADING);
							break;
							case 1:
								SpriteRenderer.clearImage(25);
								game.player.init();
								game.levelId = 0;
								game.loadGame();
								setState(STATE_LOADING);
							break;
							case 2:
								setState(STATE_SOUND_MENU);
							break;
							case 3:
								setState(STATE_HELP);
							break;
							case 4:
								setState(STATE_ABOUT);
							break;
							case 5:
								music.stopAll();
								GameMIDlet.quitApp();
							break;
						}
					break;
				}
			break;
			case STATE_OPTIONS_MENU:
				switch( keyCode )
				{
					case KEY_OK:
					case KEY_SELECT:
						switch( frame )
						{
							case 0:
								setState(STATE_PLAYING);
							break;
							case 1:
								setState(STATE_HELP);
							break;
							case 2:
								setState(STATE_SOUND_MENU);
							break;
							case 3:
								setState(STATE_SAVE);
							break;
							case 4:
								game.map.setCamera(0, 0);
								setState(STATE_MAIN_MENU);
							break;
						}
					break;
					case KEY_UP:
						frame = frame > 0 ? frame - 1 : 4;
					break;
					case KEY_DOWN:
						frame = frame < 4 ? frame + 1 : 0;
					break;
					case KEY_BACK:
						setState(STATE_PLAYING);
					break;
				}
			break;
			case STATE_HELP:
				switch( keyCode )
				{
					case KEY_OK:
					case KEY_BACK:
					case KEY_SELECT:
						frame = 0;
						setState(returnState);
					break;
					case KEY_RIGHT:
						if( frame < pageCount - 1 )
							frame++;
					break;
					case KEY_LEFT:
						if( frame > 0 )
							frame--;
					break;
				}
			break;
			case STATE_ABOUT:
				switch( keyCode )
				{
					case KEY_OK:
					case KEY_BACK:
					case KEY_SELECT:
						setState(returnState);
					break;
				}
			break;
			// The world sees every key, including Back and Select, before they open the item or
			// options menu.
			case STATE_PLAYING:
				game.notifyPlayer(keyCode);
				switch( keyCode )
				{
					case KEY_BACK:
						setState(STATE_ITEM_MENU);
					break;
					case KEY_SELECT:
						setState(STATE_OPTIONS_MENU);
					break;
				}
			break;
			case STATE_PAUSED:
				switch( keyCode )
				{
					case KEY_BACK:
						setState(STATE_PLAYING);
					break;
				}
			break;
			case STATE_ENDING_TEXT:
			break;
			case STATE_STATS:
				switch( keyCode )
				{
					case KEY_BACK:
						setState(STATE_PLAYING);
					break;
				}
			break;
			case STATE_EQUIP_LIST:
				// The entry under the cursor is fetched before the key is examined, so this screen
				// expects a non-empty inventory.
				item = (Upgrade)game.inventory.elementAt(listIndex);
				switch( keyCode )
				{
					case KEY_BACK:
						backPressed = true;
						setState(STATE_PLAYING);
					break;
					case KEY_SELECT:
						keyHeld = true;
						// Items above the player's level can be highlighted but neither equipped
						// nor applied.
						if( item.requiredLevel > game.player.level )
							break;
						// Kind 1 to 3 picks which slot the item occupies; apply runs for every
						// kind that passes the level check.
						if( item.kind == 1 )
							slot1 = listIndex;
						else if( item.kind == 2 )
							slot2 = listIndex;
						else if( item.kind == 3 )
							slot3 = listIndex;
						item.apply(game.player);
					break;
					case KEY_DOWN:
						// The cursor is clamped to 0 through size - 1 and does not wrap.
						listIndex = (byte)Math.min(game.inventory.size() - 1, listIndex + 1);
					break;
					case KEY_UP:
						listIndex = (byte)Math.max(0, listIndex - 1);
					break;
				}
			break;
			case STATE_SELL_LIST:
				// Equipped entries cannot be sold. A sale credits half the price, removes the
				// entry, shifts the slots and pulls the cursor back when it was on the last entry:
				// with three items, selling index 2 leaves the cursor on 1.
				item = (Upgrade)game.inventory.elementAt(listIndex);
				switch( keyCode )
				{
					case KEY_BACK:
						backPressed = true;
						setState(STATE_PLAYING);
					break;
					case KEY_SELECT:
						if( isEquipped(listIndex) )
							break;
						keyHeld = true;
						game.player.gold += ( item.price / 2);
						game.inventory.removeElementAt(listIndex);
						compactSlots(listIndex);
						listIndex = listIndex >= game.inventory.size() ? (byte)Math.max(0, listIndex - 1) : listIndex;
					break;
					case KEY_DOWN:
						listIndex = (byte)Math.min(game.inventory.size() - 1, listIndex + 1);
					break;
					case KEY_UP:
						listIndex = (byte)Math.max(0, listIndex - 1);
					break;
				}
			break;
			case STATE_ITEM_LIST:
				// Buying needs gold of at least the price. Each bought offer leaves visibleItems,
				// so it can be bought once, and the screen closes when the list runs out. Back
				// empties the list.
				item = (Upgrade)game.visibleItems.elementAt(listIndex);
				switch( keyCode )
				{
					case KEY_BACK:
						backPressed = true;
						game.visibleItems.removeAllElements();
						setState(STATE_PLAYING);
					break;
					case KEY_SELECT:
						keyHeld = true;
						if( game.player.gold >= item.price )
						{
							game.player.gold -= item.price;
							if( item.kind == 0 )
							{
								// Kind 0 adds a potion instead of an inventory item. Potions are
								// capped at 9, with the price refunded past the cap, and the item
								// leaves the list either way.
								game.potions++;
								if( game.potions > 9 )
								{
									game.potions = 9;
									game.player.gold += item.price;
								}
							} else
								game.inventory.addElement(item);
							game.visibleItems.removeElement(item);
							// Same cursor pull-back as the sell list, so the cursor stays valid
							// for the next draw.
							listIndex = listIndex >= game.visibleItems.size() ? (byte)Math.max(0, listIndex - 1) : listIndex;
							if( game.visibleItems.size() == 0 )
								setState(STATE_PLAYING);
						}
					break;
					case KEY_DOWN:
						listIndex = (byte)Math.min(game.visibleItems.size() - 1, listIndex + 1);
					break;
					case KEY_UP:
						listIndex = (byte)Math.max(0, listIndex - 1);
					break;
				}
			break;
			case STATE_SAVE:

			break;
			case STATE_ITEM_MENU:
				switch( keyCode )
				{
					case KEY_BACK:
						setState(STATE_PLAYING);
					break;
					case KEY_SELECT:
					case KEY_OK:
						// frame is the cursor here, wrapped between 0 and 3 by Up and Down.
						switch( frame )
						{
							case 0:
								setState(STATE_STATS);
							break;
							case 1:
								setState(STATE_EQUIP_LIST);
							break;
							case 2:
								setState(STATE_QUEST_BOX);
							break;
							case 3:
								setState(STATE_PLAYING);
							break;
						}
					break;
					case KEY_UP:
						frame = frame > 0 ? frame - 1 : 3;
					break;
					case KEY_DOWN:
						frame = frame < 3 ? frame + 1 : 0;
					break;
				}
			break;
			case STATE_QUEST_BOX:
				switch( lastKey )
				{
					case KEY_SELECT:
					case KEY_BACK:
						setState(STATE_PLAYING);
					break;
				}
			break;
		}
	}

	public void keyReleased(int keyCode)
	{
		// Any key release clears both press flags, ending the Select highlight in the list
		// screens.
		keyHeld = false;
		backPressed = false;
		// Lets the world react to the release during play, for example to stop movement.
		if( state == STATE_PLAYING )
			game.updatePlayer();

	}

	/**
	 * Draws the speaker panel above y, which callers pass as the bottom of the screen. Portrait
	 * ids 0 to 4 select a row of area and a name; -1 shows no portrait and takes the name from
	 * dialogIndex, and other values leave the name empty.
	 */
	public void drawSpeakerInfo(Graphics graphics, int x, int y)
	{
		short[][] area =
			{
				{ 0, 0, 45, 37 },
				{ 34, 43, 33, 36 },
				{ 68, 47, 35, 32 },
				{ 60, 0, 43, 45 },
				{ 0, 39, 34, 40 } };

		long coordinate = packSprite(6000, 6000, 0, 0);

		// Indexed by page, so the portrait can change from one page of a conversation to the next.
		byte id = portraitIds[dialogIndex][textIndex];
		String name = "";
		SpriteRenderer.addImage(11, x, y - 70, 0x14, (byte) 0, coordinate);
		// Only ids 0 to 4 have a row in area, so the check keeps -1 from indexing it.
		if( id != -1 )
			SpriteRenderer.addShortRegion(66, x + 14, y - 50, area[id], 36, (byte) 0, coordinate);

		switch( id )
		{
			case -1:
				switch( dialogIndex )
				{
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
					break;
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
			break;
		}
		SpriteRenderer.addTextEntry((byte) 4, name, x + 120 + 108, y - 61 - 6, 0x18, 0xFFFFFF, coordinate);
	}

	private void drawSprites(Graphics graphics)
	{
		// Sorting first makes the draw order follow the keys rather than the order entries were
		// queued.
		sortSprites();
		for( int i = 0; i < SpriteRenderer.queueHead; i++ )
		{
			SpriteRenderer.drawEntry(graphics, SpriteRenderer.slotQueue[i]);
		}
		// Emptying the queue here means each paint starts from no queued entries.
		SpriteRenderer.queueHead = 0;
	}

	private static final void sortSprites()
	{
		// Insertion sort over slotQueue. An entry moves ahead of an earlier one when its priority
		// plus offset is below that entry's priority, or its y is above that entry's y minus span;
		// entries that meet neither test keep their queueing order.
		for( int i = 1; i < SpriteRenderer.queueHead; i++ )
		{
			// 如果当前要绘制的第I-1个元素慢于前一个绘制的第I个元素
			if( getPriority(SpriteRenderer.slotQueue[i]) + getOffset(SpriteRenderer.slotQueue[i]) < getPriority(SpriteRenderer.slotQueue[i - 1]) || getSpriteY(SpriteRenderer.slotQueue[i]) < getSpriteY(SpriteRenderer.slotQueue[i - 1]) - getSpan(SpriteRenderer.slotQueue[i - 1]) )
			{
				// 临时保存当前元素
				int temp = SpriteRenderer.slotQueue[i];
				// 当前要与之比较的元素
				int j = i - 1;
				// The do-while shifts the predecessor already found out of order, then keeps
				// shifting while the saved entry still belongs before the next earlier one.
				do
				{
					// 移出空间，将最后绘制的元素插入索引[索引]当前检查过的元素
					SpriteRenderer.slotQueue[j + 1] = SpriteRenderer.slotQueue[j];
					// 若没到达队头或队头如果慢于当前元素
				} while( --j >= 0 && ( getPriority(temp) + getOffset(temp) < getPriority(SpriteRenderer.slotQueue[j]) || getSpriteY(temp) < getSpriteY(SpriteRenderer.slotQueue[j]) - getSpan(SpriteRenderer.slotQueue[j])) );
				// 将当前元素保存回队列中
				SpriteRenderer.slotQueue[j + 1] = temp;
			}
		}
	}

	// Packs priority, y (shifted by 5000), offset and span into one 64-bit sort key, 16 bits each
	public static final long packSprite(int priority, int y, int offset, int span)
	{
		// The 5000 shift keeps y values down to -5000 non-negative within their field. The parts
		// are added, not masked, so a field past 16 bits would spill into the one above.
		return ((long)priority << 48) + ((long)( y + 5000) << 32) + ((long)offset << 16) + span;
	}

	/**
	 * Example: packSprite(5000, 5000, 0, 0) gives priority 5000, y 5000 after the shift is
	 * removed, and offset and span 0; a plain key of 1 gives priority 0, y -5000 and span 1.
	 */
	public static final short getPriority(int slot)
	{
		return (short)( SpriteRenderer.sortKeys[slot] >> 48 & 0xFFFFL);
	}

	public static final short getSpriteY(int slot)
	{
		// Undoes the 5000 shift that packSprite adds, then narrows to short.
		return (short)(( SpriteRenderer.sortKeys[slot] >> 32 & 0xFFFFL) - 5000L);
	}

	public static final short getOffset(int slot)
	{
		return (short)( SpriteRenderer.sortKeys[slot] >> 16 & 0xFFFFL);
	}

	public static final short getSpan(int slot)
	{
		return (short)( SpriteRenderer.sortKeys[slot] & 0xFFFFL);
	}

	public void showNotify()
	{
		// Coming back while paused goes through one PLAYING paint with pendingPause set, which
		// redraws the world and then returns to the pause screen; the player leaves pause with
		// Back.
		if( state == STATE_PAUSED )
		{
			setState(STATE_PLAYING);
			pendingPause = true;
			repaint();
		}
	}

	public void hideNotify()
	{
		// Only live play is paused when the canvas is hidden; menus and other screens keep their
		// state.
		if( state == STATE_PLAYING )
		{
			setState(STATE_PAUSED);
			repaint();
		}
	}

	public void loadDialogs()
	{
		// The file holds a short dialog count; for each dialog, an unsigned byte page count; for
		// each page, a signed portrait id byte, a short byte length and that many bytes of UTF-8
		// text.
		InputStream in = getClass().getResourceAsStream("dialog.dat");
		DataInputStream in2 = new DataInputStream(in);
		portraitIds = null;
		dialogText = null;
		try
		{
			// Both arrays are cleared first, so a failure on this first read leaves them null
			// rather than stale.
			int count = in2.readShort();
			portraitIds = new byte[count][];
			dialogText = new String[count][];
			for( int i = 0; i < count; i++ )
			{
				// Read unsigned so a dialog can have up to 255 pages.
				int length = SpriteRenderer.unsignedByte(in2.readByte());
				portraitIds[i] = new byte[length];
				dialogText[i] = new String[length];
				for( int j = 0; j < length; j++ )
				{
					portraitIds[i][j] = in2.readByte();
					byte[] data = new byte[in2.readShort()];
					in2.readFully(data);
					// Pages are decoded as UTF-8, which the Chinese text needs.
					dialogText[i][j] = new String(data, "UTF-8");
				}
			}
			in2.close();
		} catch( Exception e )
		{
			// A read error is only printed, leaving the rows read so far and null rows after them.
			e.printStackTrace();
		}
	}
}
