/*
 * Loads a level's tile grid from a bundled data file, fills that stage's hard-coded object tables,
 * and draws both each frame. loadLevel clears the previous tables, calls loadFile, fills the
 * tables, then places the camera. render first copies the visible part of a wrapping off-screen
 * tile buffer (drawView) and then queues or draws the stage's objects (renderStage). Camera
 * position, view size and tile size are static fields read by the clamp, follow, buffer and
 * collision code. isWalkable and collideRect answer movement queries against the same tile grid
 * and against box tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen 
{
	static final int ZERO_OFFSET = 0;

	/**
	 * Screen size in pixels, set by the constructor; initBuffer, the clamps and drawView all read
	 * it, so it must be set before any of them run.
	 */
	static int		viewWidth, viewHeight;
	/**
	 * Tile size in pixels; starts at 20 by 10 and is overwritten by each loaded level file.
	 */
	static byte		tileWidth = 20, tileHeight = 10;
	/**
	 * Map size in tiles: [0] is columns and [1] is rows. tileAt stores the grid column by column,
	 * so each column holds mapSize[1] bytes.
	 */
	int[]			mapSize = new int[2];
	/**
	 * One word per tile type; isWalkable tests one bit of it, chosen by which edge of the cell a
	 * point lies in.
	 */
	short[]			tileIds;
	String[]		tileNames;
	/**
	 * Camera's top-left corner in world pixels.
	 */
	static int		cameraX, cameraY;
	/**
	 * Position written by collideRect: the input rectangle's position, or a position snapped to
	 * the side of the box it hit.
	 */
	static short	resultY, resultX;
	byte			tileValue;
	/**
	 * One byte per cell: low 6 bits pick the tile type and bits 6 and 7 give its kind (see
	 * getTileKind). A value of -1 marks an empty cell.
	 */
	byte[]			tileMap;
	byte			stage;
	public static	GameWorld	game;

	/**
	 * Per-stage object tables. Each row starts with two world coordinates. Rows of five values end
	 * in a flag that collideRect requires to be 0. Triggers use [4] as a state and [5] as a
	 * counter, actors hide when [7] is 1, and enemies hold only two values.
	 */
	short[][]		platforms;
	short[][]		coins;
	short[][]		enemies;
	short[][]		pickups;
	short[][]		switches;
	short[][]		triggers;
	short[][]		crates;
	short[][]		rocks;
	short[][]		actors;
	short[][]		npcs;

	int				tick = 0;
	

	/**
	 * Drops the tile grid and every object table, so the previous level's arrays can be reclaimed
	 * before the next level allocates its own.
	 */
	public void clearLevel()
	{
		tileMap = null;
		platforms = null;
		triggers = null;
		actors = null;
		npcs = null;
		crates = null;
		switches = null;
		pickups = null;
		enemies = null;
		coins = null;
		rocks = null;
		System.gc();
	}

	/**
	 * The view size must be stored before initBuffer runs, because the buffer's dimensions are
	 * derived from it.
	 */
	public LevelScreen( int w, int h, GameWorld g ) 
	{
		viewWidth = w;
		viewHeight = h;
		setCamera( 0, 0 );

		initBuffer();

		this.game = g;
	}


	public static void setCamera( int x, int y ) 
	{
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Source rectangles handed to SpriteRenderer.addByteRegion for NPCs. An NPC row's last value
	 * selects the row, so that value must stay between 0 and 10.
	 */
	byte[][] frameTable = 
	{
			{ 0, 0, 21, 33 },
			{ 21, 0, 14, 32 },
			{ 35, 0, 14, 33 },
			{ 49, 0, 29, 31 },
			{ 78, 0, 23, 36 },
			{ 101, 1, 21, 27 },
			{ 0, 33, 23, 39 },
			{ 25, 33, 19, 33 },
			{ 44, 33, 14, 33 },
			{ 58, 36, 30, 33 },
			{ 88, 40, 18, 32 }
	};

	/**
	 * Builds one stage: it fills only the tables its case names, and renderStage must draw exactly
	 * those. A stage number with no case leaves every table null.
	 */
	public void loadLevel( int lv ) 
	{
		stage = (byte) lv;

		// Forces the next drawView to repaint the whole buffer instead of only the newly exposed
		// edges.
		buff_dirty = true;
		clearLevel();

		switch ( stage ) 
		{
			case 0:
				loadFile( "0.dat" );
				// Must follow loadFile, which fills tileNames.
				SpriteRenderer.loadMapImages( tileNames, 1 );

				platforms =
					new short[][] {
						{ 221, 11, 30, 16, 0 },
						{ 222, -30, 30, 16, 0 },
						{ 222, 50, 30, 16, 0 }, };

				// Trigger rows are { x, y, z, h, state, counter, extra }. They start in state 0,
				// which updateTriggers draws without advancing.
				triggers =
					new short[][] {
						{ 555, 70, 6, 30, 0, 0, 1 }, };

				// Actor rows hold eight values; drawActors reads the first three, and a last value
				// of 1 hides the actor.
				actors =
					new short[][] {
						{ 365, 125, 16, 16, 30, 108, 40, 1 },
						{ 563, 61,  16, 16, 20, 474, 400, 0 },
						{ 368, -152, 16, 16, 10, 298, 218, 1 }, };

				// NPCs: { x, y, w, h, 0, frame }
				npcs =
					new short[][] {
						{ 300, -88, 10, 10, 0, 0 },
						{ 287, 99,  10, 10, 0, 1 },
						{ 430, -68, 10, 10, 0, 2 },
						{ 251, 9,   10, 10, 0, 4 },
						{ 357, -105, 10, 10, 0, 6 },
						{ 356, -128, 10, 10, 0, 6 },
						{ 251, -31,  10, 10, 0, 6 },
						{ 250, 48,   10, 10, 0, 6 },
						{ 293, 183,  10, 10, 0, 8 },
						{ 375, 71,   10, 10, 0, 9 }
					};

				switches =
					new short[][] {
						{ 497, 121, 12, 13, 0 },
					};

				pickups =
					new short[][] {
						{ 414, -68, 7, 7, 0 },
						{ 445, -69, 7, 7, 0 },
						{ 438, 204, 7, 7, 0 },
						{ 410, 234, 7, 7, 0 },
						{ 367, 233, 7, 7, 0 },
						{ 231, 189, 7, 7, 0 },
						{ 230, 154, 7, 7, 0 }, };

				crates =
					new short[][] { { 344, -80, 16, 16, 0 }, { 263, -81, 16, 16, 0 }, };

				// Enemy rows are plain screen positions with no projection; drawSparks reuses them
				// on stages 30 to 33.
				enemies =
					new short[][] {
						{ 389, 323 },
						{ 482, 270 },
						{ 280, 355 },
						{ 133, 361 },
						{ 30, 328 }, };
				break;

			case 10:
				loadFile( "10.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] { { 288, 244, 16, 16, 0, 386, -125, 0 },
						{ 814, 0, 16, 16, 11, 264, 170, 0 }, };
				rocks =
					new short[][] {
						{ 544, 186, 10, 10, 0 },
						{ 240, -200, 10, 10, 0 },
						{ 682, 8, 10, 10, 0 }, };
				break;

			case 11:
				loadFile( "11.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] { 
						{ 244, 196, 16, 16, 10, 804, -2, 0 },
						{ 738, 8, 16, 16, 12, 131, 25, 0 }, };
				rocks =
					new short[][] { { 356, 4, 10, 10, 0 }, { 422, 312, 10, 10, 0 }, };
				triggers =
					new short[][] { { 474, 114, 6, 26, 0, 0, 1 },
									{ 474, 140, 6, 26, 0, 0, 1 }, };
				break;

			case 12:
				loadFile( "12.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] { { 96, 34, 16, 16, 11, 724, 0, 0 },
									{ 545, -161, 16, 16, 13, 338, 261, 0 }, };
				rocks =
					new short[][] { { 156, -94, 10, 10, 0 }, { 337, -195, 10, 10, 0 }, };
				break;

			case 13:
				loadFile( "13.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] {
						{ 484, -258, 16, 16, 0, 355, 110, 1 },
						{ 305, 263, 16, 16, 12, 536, -165, 0 }, };
				triggers =
					new short[][] { { 566, 110, 6, 30, 0, 0, 1 }, };
				break;

			case 20:
				loadFile( "20.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] { { 459, 427, 16, 16, 0, 554, 59, 0 },
									{ 651, -315, 16, 16, 21, 119, 55, 0 }, };
				npcs =
					new short[][] { { 408, -180, 10, 10, 0, 7 } };
				triggers =
					new short[][] { { 524, -22, 6, 30, 0, 0, 1 },
									{ 524, -44, 6, 30, 0, 0, 1 },
									{ 524, 3,   6, 30, 0, 0, 1 }, };
				enemies =
					new short[][] {
						{ 49, 376 },
						{ 199, 478 },
						{ 423, 272 },
						{ 701, 446 },
						{ 658, 250 },
						{ 915, 252 },
						{ 903, 451 },
						{ 778, 94 }, };
				// All coins: { x, y, w, h }
				coins =
					new short[][] {
						{ 502, 346, 15, 15 },
						{ 501, 387, 15, 15 },
						{ 383, 285, 15, 15 },
						{ 342, 286, 15, 15 },
						{ 332, 196, 15, 15 },
						{ 362, 106, 15, 15 },
						{ 691, 217, 15, 15 },
						{ 702, 126, 15, 15 },
						{ 562, -34,  15, 15 },
						{ 823, 25,   15, 15 },
						{ 822, -74,  15, 15 },
						{ 822, -114, 15, 15 },
						{ 742, -134, 15, 15 },
						{ 312, -204, 15, 15 }, };
				break;

			case 21:
				loadFile( "21.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] {
						{ 84, 60, 16, 16, 20, 636, -321, 0 },
						{ 740, 172, 16, 16, 22, 231, 150, 0 } 
					};
				enemies =
					new short[][] { { 276, 167 }, { 26, 345 }, { 45, 225 }, { 410, 461 }, { 357, 72 }, };
				coins =
					new short[][] { { 222, 6,   15, 15 }, { 252, -44, 15, 15 }, { 302, -114, 15, 15 },
						 			{ 292, 256, 15, 15 }, { 632, 156, 15, 15 }, { 592, 156, 15, 15 }, };
				break;

			case 22:
				loadFile( "22.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] {
						{ 196, 154, 16, 16, 21, 726, 166, 0 },
						{ 649, 91, 16, 16, 23, 216, -135, 0 } };
				enemies =
					new short[][] {
						{ 289, 304 },
						{ 228, 130 },
						{ 419, 218 },
						{ 627, 68 },
						{ 742, 342 },
						{ 424, 359 }, };
				coins =
					new short[][] {
						{ 262, 186,   15, 15 },
						{ 372, 176,   15, 15 },
						{ 372, 96,    15, 15 },
						{ 292, -124,  15, 15 },
						{ 582, 26,    15, 15 },
						{ 642, 26,    15, 15 },
						{ 372, -144,  15, 15 }, };
				break;

			case 23:
				loadFile( "23.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] {
						{ 312, 4, 16, 16, 0, 355, 110, 1 },
						{ 204, -148, 16, 16, 22, 662, 64, 0 } 
					};
				enemies =
					new short[][] { { 65, 198 }, { 218, 270 }, { 467, 259 }, { 405, 91 }, { 47, 72 }, };
				coins =
					new short[][] { { 182, 106, 15, 15 }, { 142, 106, 15, 15 }, { 402, 106, 15, 15 },
									{ 253, -65, 15, 15 }, { 372, -64, 15, 15 }, };
				npcs =
					new short[][] { { 418, 68, 10, 10, 0, 5 } };
				break;

			case 30:
				loadFile( "30.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] {
						{ 68, 40, 16, 16, 0, 355, 110, 0 },
						{ 340, 276, 16, 16, 31, 119, 60, 0 } 
					};
				enemies =
					new short[][] {
						{ 740, 271 },
						{ 482, 223 },
						{ 249, 182 },
						{ 169, 271 },
						{ 564,  53 },
						{ 27,  177 }, };
				break;

			case 31:
				loadFile( "31.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] {
						{ 85, 59, 16, 16, 30, 375, 272, 0 },
						{ 329, 301, 16, 16, 32, 286, -215, 0 } };
				enemies =
					new short[][] {
						{ 106, 284 },
						{ 48,  152 },
						{ 525, 139 },
						{ 168, 233 },
						{ 301, 362 },
						{ 474, 357 },
						{ 579, 289 },
					};
				npcs =
					new short[][] {
						{ 330, -193, 10, 10, 0, 10 },
						{ 270, -188, 10, 10, 0, 3 } 
					};
				break;

			case 32:
				loadFile( "32.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				actors =
					new short[][] {
						{ 275, -237, 16, 16, 31, 370, 303, 0 },
						{ 403, 355, 16, 16, 33, 170, -50, 0 } 
					};
				enemies =
					new short[][] {
						{ 520, 87 },
						{ 373, 131 },
						{ 299, 168 },
						{ 388, 254 },
						{ 80, 285 }, };
				break;

			case 33:
				loadFile( "33.dat" );
				SpriteRenderer.loadMapImages( tileNames, 1 );
				// Left empty instead of null, although renderStage never draws actors for stage
				// 33.
				actors =
					new short[][] {};
				enemies =
					new short[][] { { 57, 77 }, { 311, 88 }, { 361, 229 }, { 240, 275 }, { 70, 270 }, { 22, 173 },
									{ 171, 34 }, };
				break;
		}

		// Puts the camera on the player through the same clamps that followTarget uses, with a
		// 7-pixel nudge to the right.
		cameraX = clampX( game.player.screenX + 7 );
		cameraY = clampY( game.player.screenY );
	}

	/**
	 * Tiles go first so that the stage's sprites end up above them.
	 */
	public void render( Graphics g ) 
	{
		drawView( g, cameraX, cameraY );
		renderStage( g );
	}

	/**
	 * Each pickup gets a fixed base frame plus an overlay that alternates between frames 1 and 2
	 * every frame. Anchor 36 equals Graphics.BOTTOM | Graphics.LEFT.
	 */
	public void drawPickups() 
	{
		short[][] frames =
			new short[][] { { 0, 0, 14, 25 }, { 14, 0, 9, 15 }, { 14, 16, 9, 13 }, };

		byte idx = (byte) ( 1 + GameMIDlet.frameCounter % 2 );
		int anchor = 36;

		for ( int i = 0; i < pickups.length; i++ ) 
		{
			// Projects to the screen as x = a - b and y = (a + b + c) / 2. For example, {414, -68,
			// 7} gives x = 482 and y = 353 / 2 = 176.
			int x = pickups[i][0] - pickups[i][1];
			int y = ( pickups[i][0] + pickups[i][1] + pickups[i][2] ) / 2;
			long bounds = GameCanvas.packSprite( pickups[i][0], pickups[i][1], pickups[i][2], pickups[i][3] );
			SpriteRenderer.addShortRegion( 61, x, y, frames[0], anchor, (byte) 0, bounds );
			// The overlay sits 3 px right of and 19 px above the base, and both use the same
			// packed bounds.
			SpriteRenderer.addShortRegion( 61, x + 3, y - 19, frames[idx], anchor, (byte) 0, bounds );
		}

	}

	/**
	 * Same scheme as drawPickups, but the overlay cycles through frames 1 to 3 and is offset by
	 * +5, -7.
	 */
	public void drawRocks() 
	{
		short[][] frames =
			new short[][] { { 2, 0, 19, 9 }, { 0, 9, 10, 21 }, { 11, 9, 10, 21 }, { 22, 9, 10, 21 } };

		byte idx = (byte) ( 1 + GameMIDlet.frameCounter % 3 );
		int anchor = 36;

		for ( int i = 0; i < rocks.length; i++ ) 
		{
			int x = rocks[i][0] - rocks[i][1];
			int y = ( rocks[i][0] + rocks[i][1] + rocks[i][2] ) / 2;
			long bounds = GameCanvas.packSprite( rocks[i][0], rocks[i][1], rocks[i][2], rocks[i][3] );
			SpriteRenderer.addShortRegion( 64, x, y, frames[0], anchor, (byte) 0, bounds );
			SpriteRenderer.addShortRegion( 64, x + 5, y - 7, frames[idx], anchor, (byte) 0, bounds );
		}
	}

	/**
	 * Draws straight to g instead of queueing, cycling through four source rectangles of image 63.
	 */
	public void drawEnemies( Graphics g ) 
	{
		short[][] frames =
			new short[][] { { 0, 0, 27, 8 },
						    { 32, 0, 27, 8 },
							{ 64, 0, 17, 9 }, 
							{ 85, 0, 19, 5 } };

		byte idx = (byte) ( GameMIDlet.frameCounter % 4 );
		int anchor = 36;

		for ( int i = 0; i < enemies.length; i++ ) 
		{
			SpriteRenderer.drawImage( g, 63, enemies[i][0], enemies[i][1],
									  frames[idx][0], frames[idx][1], frames[idx][2], frames[idx][3], anchor, 0 );
		}
	}


	/**
	 * Animates image 65 through five frames at each enemy position.
	 */
	public void drawSparks( Graphics g ) 
	{
		short[][] frames =
			new short[][] { { 0, 0, 7, 4 },
							{ 0, 5, 12, 8 },
							{ 0, 14, 14, 9 },
							{ 0, 24, 13, 4 },
							{ 8, 0, 8, 3 } };

		byte idx = (byte) ( GameMIDlet.frameCounter % 5 );
		int anchor = 36;

		for ( int i = 0; i < enemies.length; i++ ) 
		{
			SpriteRenderer.drawImage( g, 65, enemies[i][0], enemies[i][1],
				frames[idx][0], frames[idx][1], frames[idx][2], frames[idx][3], anchor, 0 );
		}
	}


	/**
	 * Runs once per render. In state 1 it waits for the camera to reach the clamped target, then
	 * moves to state 2. State 2 blinks for 10 frames and then clears the stage. State 3 is hidden.
	 * Any other state is just drawn.
	 */
	public void updateTriggers() 
	{
		for ( int i = 0; i < triggers.length; i++ ) 
		{
			switch ( triggers[i][4] ) 
			{
				case 1:
					{
						// Compares clamped values because the camera itself is always clamped, so
						// an unclamped target near a map edge would never match.
						if ( cameraX == clampX( GameWorld.targetX )
						  && cameraY == clampY( GameWorld.targetY ) ) 
						{
							triggers[i][4] = 2;
						}
						break;
					}
				case 2:
					{
						// The counter runs 1 to 11; odd values 1 to 9 are drawn. At 11 the trigger
						// moves to state 3 and resets to 0, which is even, so that frame is
						// skipped too.
						if ( ++triggers[i][5] > 10 ) 
						{
							game.markCurrentCleared();
							triggers[i][4] = 3;
							triggers[i][5] = 0;
							game.followTarget = false;
						}
						// Blink: skip drawing on even counts
						if ( triggers[i][5] % 2 == 0 )
							continue;
						break;
					}
				// A finished trigger is never drawn again.
				case 3:
					continue;
				default:
					break;
			}
			// Image 4 is drawn with transform 1 whenever the third value is nonzero.
			SpriteRenderer.addImage( 4, triggers[i][0] - triggers[i][1],
				( triggers[i][0] + triggers[i][1] + triggers[i][2] ) / 2,
				36,
				( ( triggers[i][2] == 0 ) ? (byte) 0 : (byte) 1 ),
				GameCanvas.packSprite( triggers[i][0], triggers[i][1], triggers[i][2], triggers[i][3] ) );
		}
	}

	/**
	 * Every table drawn here must have been filled by the same stage's case in loadLevel, because
	 * clearLevel leaves all the others null. updateTriggers advances trigger states as a side
	 * effect of drawing.
	 */
	public void renderStage( Graphics g ) 
	{
		switch ( stage ) 
		{
			case 0:
				{
					drawActors( g );
					drawEnemies( g );
					updateTriggers();
					drawSprites( 48, platforms );
					drawNpcs();
					drawSprites( 21, crates );
					drawSprites( 62, switches );
					drawPickups();
					break;
				}

			case 10:
				{
					drawActors( g );
					drawRocks();
					break;
				}

			case 11:
				{
					drawActors( g );
					drawRocks();
					updateTriggers();
					break;
				}

			case 12:
				{
					drawActors( g );
					drawRocks();
					break;
				}

			case 13:
				{
					drawActors( g );
					updateTriggers();
					break;
				}

			case 20:
				{
					drawActors( g );
					drawEnemies( g );
					drawCoins();
					updateTriggers();
					drawNpcs();
					break;
				}

			case 21:
				{
					drawActors( g );
					drawEnemies( g );
					drawCoins();
					break;
				}

			case 22:
				{
					drawActors( g );
					drawEnemies( g );
					drawCoins();
					break;
				}

			case 23:
				{
					drawActors( g );
					drawEnemies( g );
					drawCoins();
					drawNpcs();
					break;
				}

			case 30:
				{
					drawActors( g );
					drawSparks( g );
					break;
				}

			case 31:
				{
					drawActors( g );
					drawSparks( g );
					drawNpcs();
					break;
				}

			case 32:
				{
					drawActors( g );
					drawSparks( g );
					break;
				}

			case 33:
				{
					drawSparks( g );
					break;
				}
		}
	}

	/**
	 * Keeps the player 110 px from the left edge, within 0 and the map width minus the view.
	 * Example: 30 columns of 20 px with a 240 px view gives an upper limit of 360, so x = 500
	 * gives 390, which becomes 360. A map narrower than the view makes the upper limit negative.
	 */
	public int clampX( int x ) 
	{
		return (short) Math.min( (short) Math.max( (short) ( x - 110 ), 0 ), mapSize[0]
				* tileWidth - viewWidth );
	}

	/**
	 * Same as clampX on the vertical axis, with a 170 px offset.
	 */
	public int clampY( int y ) 
	{
		return (short) Math.min( (short) Math.max( (short) ( y - 170 ), 0 ), mapSize[1]
				* tileHeight - viewHeight );
	}

	/**
	 * Moves the camera at most 20 px per call toward the clamped target, then snaps once it is
	 * within 20. Example: cameraX 0 and x 200 give an offset of 90, so the camera steps to 20, 40,
	 * 60 and then snaps to 90.
	 */
	public void followTarget( int x, int y ) 
	{
		if ( Math.abs( x - cameraX - 110 ) > 20 ) 
		{
			if ( x - cameraX - 110 >= 20 ) 
			{
				cameraX += 20;
			} 
			else 
			{
				cameraX -= 20;
			}
		} 
		else 
		{
			// The offset fits within 20, so the camera jumps straight to the target.
			cameraX = (short) ( x - 110 );
		}

		// Same bounds as clampX, applied after the step.
		cameraX = (short) Math.max( cameraX, 0 );
		cameraX = (short) Math.min( cameraX, mapSize[0] * tileWidth - viewWidth );

		if ( Math.abs( y - cameraY - 170 ) > 20 ) 
		{
			if ( y - cameraY - 170 >= 20 ) 
			{
				cameraY += 20;
			} 
			else 
			{
				cameraY -= 20;
			}
		} 
		else 
		{
			cameraY = (short) ( y - 170 );
		}

		cameraY = (short) Math.max( cameraY, 0 );
		cameraY = (short) Math.min( cameraY, mapSize[1] * tileHeight - viewHeight );
	}

	/**
	 * Finds the first box with a zero flag that overlaps the rectangle and reports the hit.
	 * resultX and resultY are reset to the input position on every call, and a null box list
	 * counts as no hit.
	 */
	public static boolean collideRect( int rectX, int rectY, int rectW, int rectH, short[][] boxes, int vx, int vy ) 
	{
		resultX = (short) rectX;
		resultY = (short) rectY;
		if ( boxes != null ) 
		{
			int i;
			for ( i = 0; i < boxes.length; i++ ) 
			{
				if ( boxes[i][4] != 0 )
					continue;
				if ( SpriteRenderer
						.rectsOverlap( rectX, rectY, rectW, rectH, boxes[i][0], boxes[i][1], boxes[i][2],
							boxes[i][3] ) )
					break;
			}
			// The loop only ends early on a hit, so reaching the end means no box overlapped.
			if ( i == boxes.length ) 
			{
				return false;
			}

			// Horizontal motion takes priority. With vx and vy both 0 it still returns true, and
			// the result stays at the input position.
			if ( vx != 0 ) 
			{
				if ( vx > 0 ) 
				{
					resultX = (short) ( boxes[i][0] - 1 );
				} 
				else 
				{
					resultX = (short) ( boxes[i][0] + boxes[i][2] + 1 );
				}
			} 
			else if ( vy > 0 ) 
			{
				// Moving down, y becomes the box's y minus its height minus 1; moving up, it
				// becomes the box's y plus 1.
				resultY = (short) ( boxes[i][1] - boxes[i][3] - 1 );
			} 
			else if ( vy < 0 ) 
			{
				resultY = (short) ( boxes[i][1] + 1 );
			}

			return true;
		}
		return false;
	}

	/**
	 * Splits the cell into four triangles by its two diagonals. Tile kind bits then mirror the
	 * chosen edge, and the tile type's word is tested at that edge's bit.
	 */
	public boolean isWalkable( int worldX, int worldY ) 
	{
		if ( tileMap == null )
			return false;
		// Snaps the point to the top-left of its cell by removing the remainders.
		int originX = worldX - worldX % tileWidth;
		int originY = worldY - worldY % tileHeight;

		byte edgeDir;

		// Both diagonals use a fixed slope of 2 (the shift). Within a 20 by 10 cell, top gives 9,
		// right 6, left 15 and bottom 12. Example: offset (19, 5) lies right of both lines, so the
		// edge is 6.
		if ( worldX > ( worldY - originY << 1 ) + originX ) 
		{
			if ( worldX < ( ( originY + tileHeight - worldY ) << 1 ) + originX ) 
			{
				edgeDir = 9;
			} 
			else 
			{
				edgeDir = 6;
			}
		} 
		else 
		{
			if ( worldX < ( originY + tileHeight - worldY << 1 ) + originX ) 
			{
				edgeDir = 15;
			} 
			else 
			{
				edgeDir = 12;
			}
		}

		// Adjust the edge for the tile's transform
		switch ( getTileKind( tileAt( worldX, worldY ) ) ) 
		{
			// Kind 1 mirrors left and right.
			case 1:
				switch ( edgeDir ) 
				{
					case 6:
						edgeDir = 15;
						break;
					case 15:
						edgeDir = 6;
						break;
				}
				break;
			// Kind 2 mirrors top and bottom.
			case 2:
				switch ( edgeDir ) 
				{
					case 9:
						edgeDir = 12;
						break;
					case 12:
						edgeDir = 9;
						break;
				}
				break;
			// Kind 3 applies both mirrors.
			case 3:
				switch ( edgeDir ) 
				{
					case 6:
						edgeDir = 15;
						break;
					case 9:
						edgeDir = 12;
						break;
					case 12:
						edgeDir = 9;
						break;
					case 15:
						edgeDir = 6;
						break;
				}
				break;
		}

		// An empty or out-of-range cell is never walkable.
		if ( tileAt( worldX, worldY ) == -1 )
			return false;
		if ( SpriteRenderer
				.getBit( tileIds[getTileIndex( tileAt( worldX, worldY ) )], (byte) edgeDir ) )
			return true;
		else
			return false;
	}

	/**
	 * Returns the cell byte at a pixel position, or -1 when the computed index falls outside the
	 * grid.
	 */
	private byte tileAt( int x, int y ) 
	{
		byte val = -1;
		// Column-major index. Example: (45, 23) with 20 by 10 tiles and 40 rows gives 2 * 40 + 2 =
		// 82.
		int idx = x / tileWidth * mapSize[1] + y / tileHeight;

		if ( idx >= 0 && idx < tileMap.length )
			val = tileMap[idx];

		return val;
	}

	/**
	 * Bits 6 and 7. Example: 0x85 gives kind 2; a cell of -1 gives 3.
	 */
	public static int getTileKind( int encoded ) 
	{
		return encoded >> 6 & 3;
	}

	public static int getTileBit( int encoded ) 
	{
		// Shifting left by one and then right by seven leaves bit 6. Example: 0x45 gives 1.
		return encoded << 1 >> 7 & 1;
	}

	/**
	 * The low six bits select one of up to 64 tile types; for 0x45 this is 5.
	 */
	public static int getTileIndex( int encoded ) 
	{
		return encoded & 0x3f;
	}
	
	/**
	 * Queues every row of a table with image resIdx, using the same projection as drawPickups.
	 */
	public void drawSprites( int resIdx, short[][] data ) 
	{
		int anchor = 36;
		for ( int i = 0; i < data.length; i++ ) 
		{
			SpriteRenderer.addImage( resIdx, data[i][0] - data[i][1],
				( data[i][0] + data[i][1] + data[i][2] ) / 2, anchor, (byte) 0,
				GameCanvas.packSprite( data[i][0], data[i][1], data[i][2], data[i][3] ) );
		}
	}

	/**
	 * Cycles through three 32 by 11 strips of image 46, stacked vertically.
	 */
	public void drawActors( Graphics g )
	{
		int anchor = 36;
		for ( int i = 0; i < actors.length; i++ ) 
		{
			if ( actors[i][7] != 1 )
			{
				SpriteRenderer.drawImage( g, 46, actors[i][0] - actors[i][1],
					( actors[i][0] + actors[i][1] + actors[i][2] ) / 2,
					0, 11 * ( GameMIDlet.frameCounter % 3 ), 32, 11, anchor, 0 );
			}
		}
	}

	/**
	 * Same projection, raised by 13 px.
	 */
	public void drawCoins() 
	{
		int anchor = 36;
		for ( int i = 0; i < coins.length; i++ ) 
		{
			SpriteRenderer.addImage( 47, coins[i][0] - coins[i][1],
				( coins[i][0] + coins[i][1] + coins[i][2] ) / 2 - 13, anchor, (byte) 0,
				GameCanvas.packSprite( coins[i][0], coins[i][1], coins[i][2], coins[i][3] ) );
		}
	}


	/**
	 * File layout: column count and row count as unsigned bytes, then tile width and height as
	 * signed bytes, then columns times rows cell bytes, then a short count of tile types, each
	 * made of a length byte, that many name bytes and a short word.
	 */
	public void loadFile( String name ) 
	{
		// Cleared first, so a read that fails before these are reassigned leaves null instead of
		// the previous level's data; isWalkable returns false on a null grid.
		tileMap = null;
		tileIds = null;

		DataInputStream input = new DataInputStream( getClass().getResourceAsStream( name ) );
		try 
		{
			mapSize[0] = SpriteRenderer.unsignedByte( input.readByte() );
			mapSize[1] = SpriteRenderer.unsignedByte( input.readByte() );

			// Overrides the static sizes, while the buffer keeps the dimensions initBuffer
			// computed from 20 by 10.
			tileWidth = input.readByte();
			tileHeight = input.readByte();

			tileMap = new byte[mapSize[0] * mapSize[1]];
			input.readFully( tileMap );

			short count = input.readShort();

			tileNames = new String[count];
			tileIds = new short[count];

			for (int i = 0; i < count; i++) {
				byte[] nameBuf = new byte[input.readByte()];
				input.readFully(nameBuf);
				// Decoded with the platform's default encoding.
				tileNames[i] = new String(nameBuf);
				tileIds[i] = input.readShort();
			}
			input.close();

		} 
		catch ( IOException e ) 
		{
			// A failed read is only printed, so the level continues with whatever was read before
			// the failure.
			e.printStackTrace();
		}
	}

	public static final byte DEFAULT_TILE_SIZE = 20;
	/**
	 * These two match the 110 and 170 written directly in clampX, clampY and followTarget.
	 */
	public static final int VIEW_OFFSET_X = 110;
	public static final int VIEW_OFFSET_Y = 170;

	Image buff_img;
	int buff_imgW, buff_imgH;
	boolean buff_dirty;
	/**
	 * Tile range currently painted in the buffer, inclusive at both ends; drawView compares it
	 * with the new range to find the columns and rows it must draw.
	 */
	int buff_tileX, buff_tileY;
	int buff_tileX2, buff_tileY2;


	/**
	 * Runs only once. Example: a 240 by 320 view gives a 280 by 340 buffer, the view rounded down
	 * to whole tiles plus two spare tiles on each axis.
	 */
	void initBuffer() 
	{
		if ( buff_img == null ) 
		{
			buff_dirty = true;
			tileWidth = DEFAULT_TILE_SIZE;
			tileHeight = 10;
			buff_imgW = viewWidth - viewWidth % tileWidth + ( tileWidth * 2 );
			buff_imgH = viewHeight - viewHeight % tileHeight + ( tileHeight * 2 );
			buff_img = Image.createImage( buff_imgW, buff_imgH );
		}
	}


	/**
	 * Copies one rectangle of the buffer into g, then restores the clip to the whole view. cameraX
	 * and cameraY are added to every destination.
	 */
	void drawBufferPart( Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY ) 
	{
		g.setClip( dstX + cameraX, dstY + cameraY, w, h );
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage( buff_img, dstX + cameraX - srcX, dstY + cameraY - srcY, 20 );
		g.setClip( cameraX, cameraY, viewWidth, viewHeight );
	}

	/**
	 * Keeps the buffer as a torus of tiles: only columns and rows newly exposed by scrolling are
	 * drawn, then the view is copied out in one to four pieces.
	 */
	void drawView( Graphics g, int camX, int camY ) 
	{
		Graphics bg = buff_img.getGraphics();

		// Example: camX 35 with 20 px tiles and a 240 px view covers columns 1 to 14.
		int startTypeX = camX / tileWidth;
		int endTypeX = startTypeX + viewWidth / tileWidth + 1;
		int startTypeY = camY / tileHeight;
		int endTypeY = startTypeY + viewHeight / tileHeight + 1;

		if ( buff_dirty ) 
		{
			buff_dirty = false;
			drawTiles( bg, startTypeX, startTypeY, endTypeX, endTypeY );

			buff_tileX = startTypeX;
			buff_tileY = startTypeY;
			buff_tileX2 = endTypeX;
			buff_tileY2 = endTypeY;
		}

		// Horizontal movement
		if ( buff_tileX != startTypeX ) 
		{
			int drawStartX, drawEndX;
			// Scrolling right draws from past the old right edge to the new one; scrolling left
			// draws from the new left edge up to the old one.
			if ( buff_tileX < startTypeX ) 
			{
				drawStartX = buff_tileX2 + 1;
				drawEndX = endTypeX;
			} else {
				drawStartX = startTypeX;
				drawEndX = buff_tileX - 1;
			}
			drawTiles( bg, drawStartX, startTypeY, drawEndX, endTypeY );
			buff_tileX = startTypeX;
			buff_tileX2 = endTypeX;
		}

		// Vertical movement
		if ( buff_tileY != startTypeY ) 
		{
			int drawStartY, drawEndY;
			if ( buff_tileY < startTypeY ) 
			{
				drawStartY = buff_tileY2 + 1;
				drawEndY = endTypeY;
			} else {
				drawStartY = startTypeY;
				drawEndY = buff_tileY - 1;
			}
			drawTiles( bg, startTypeX, drawStartY, endTypeX, drawEndY );
			buff_tileY = startTypeY;
			buff_tileY2 = endTypeY;
		}

		// Example: a 280 px buffer, camX 200 and a 240 px view give curX 200 and rightX 160.
		// Because the view wraps, an 80 px piece comes from buffer x 200 and a 160 px piece from
		// buffer x 0 at screen x 80.
		int curX = camX % buff_imgW;
		int curY = camY % buff_imgH;
		int rightX = ( camX + viewWidth ) % buff_imgW;
		int rightY = ( camY + viewHeight ) % buff_imgH;

		// The buffer wraps around, so the view may need up to four pieces
		if ( rightX > curX ) 
		{
			// No wrap on either axis, so one copy is enough.
			if ( rightY > curY ) 
			{
				drawBufferPart( g, curX, curY, viewWidth, viewHeight, 0, 0 );
			} 
			else 
			{
				drawBufferPart( g, curX, curY, viewWidth, viewHeight - rightY, 0, 0 );
				drawBufferPart( g, curX, 0, viewWidth, rightY, 0, viewHeight - rightY );
			}
		} 
		else if ( rightY > curY ) 
		{
			// Wraps horizontally only: two side-by-side pieces.
			drawBufferPart( g, curX, curY, viewWidth - rightX, viewHeight, 0, 0 );
			drawBufferPart( g, 0, curY, rightX, viewHeight, viewWidth - rightX, 0 );
		}
		else 
		{
			// Wraps on both axes: four corner pieces.
			drawBufferPart( g, curX, curY, viewWidth - rightX, viewHeight - rightY, 0, 0 );
			drawBufferPart( g, curX, 0, viewWidth - rightX, rightY, 0, viewHeight - rightY );
			drawBufferPart( g, 0, curY, rightX, viewHeight - rightY, viewWidth - rightX, 0 );
			drawBufferPart( g, 0, 0, rightX, rightY, viewWidth - rightX, viewHeight - rightY );
		}
	}

	// Draws the given tile range into the wrapping buffer image
	void drawTiles( Graphics g, int startTypeX, int startTypeY, int endTypeX, int endTypeY ) 
	{
		// Starts at the pixel position of this tile row inside the wrapped buffer.
		int py = startTypeY * tileHeight % buff_imgH;

		for ( int y = startTypeY; y <= endTypeY; y++ ) 
		{
			int px = startTypeX * tileWidth % buff_imgW;

			for ( int x = startTypeX; x <= endTypeX; x++ ) 
			{
				// Samples each cell at its top-left pixel.
				byte b = tileAt( x * tileWidth, y * tileHeight );
				int color = getTileIndex( b );
				int dir = getTileKind( b );

				// The type and kind above are read before this check, but they are used only for
				// cells that are not empty.
				if ( (byte) b != -1 ) 
				{
					g.setClip( px, py, tileWidth, tileHeight );
					// Tile images live at 200 plus the type, and the kind bits are passed as the
					// transform. Example: 0x83 draws image 203 with transform 2.
					SpriteRenderer.drawImage( g, 200 + color, px, py, 0, 0, tileWidth, tileHeight, 20, dir );
					g.setClip( cameraX, cameraY, 240, 320 );
				} 
				else 
				{
					// Empty cells are filled solid red.
					g.setClip( px, py, tileWidth, tileHeight );
					g.setColor( 0xFF0000 );
					g.fillRect( px, py, tileWidth, tileHeight );
					g.setClip( cameraX, cameraY, 240, 320 );
				}

				px += tileWidth;
				// Wraps px back to the buffer's left side, matching the modulo used by drawView.
				if ( px >= buff_imgW )
					px -= buff_imgW;
			}

			py += tileHeight;
			if ( py >= buff_imgH )
				py -= buff_imgH;
		}
	}

	public void drawNpcs() 
	{
		// Gives 0, 0, 1, 1 over four frames, so the NPC's shadow toggles between 18 and 16 px
		// wide every two frames. NPC size is fixed at 10×10 regardless of the row's w and h.
		byte flip = (byte) ( GameMIDlet.frameCounter % 4 / 2 );
		int align = 36;

		for ( int i = 0; i < npcs.length; i++ ) 
		{
			long bounds = GameCanvas.packSprite( npcs[i][0], npcs[i][1], 10, 10 );

			// The shadow ellipse sits 2 px below the NPC's base and shifts 1 px left while it is
			// at its wider size.
			SpriteRenderer.addArcShape( (byte) 2, npcs[i][0] - npcs[i][1]
					                    + ( flip == 0 ? 0 : 1 ) - 1,
				( npcs[i][0] + npcs[i][1] + 10 ) / 2 + 2, flip == 0 ? 18 : 16, 9, 0,
				360, true, align, 0, bounds );

			// The sprite comes from image 30, using the frameTable row chosen by the row's last
			// value.
			SpriteRenderer.addByteRegion( 30, npcs[i][0] - npcs[i][1],
			                              ( npcs[i][0] + npcs[i][1] + 10 ) / 2,
			                              frameTable[npcs[i][5]], 
			                              align, (byte) 0, bounds );

		}
	}

}
