/*
 * Implements the player character. init sets starting stats, inventory and equipped slots, and
 * loadAssets loads the sprite tables and puts the player idle in state 9 with facing 3. onKey,
 * setState and setFacing only record a request in nextState and pose. update applies that request
 * at the start of the next tick, then runs that state's animation, moving through moveBy and
 * queueing effect sprites. addScore levels the player up and uses applyEquipment to recompute the
 * caps from the items in GameCanvas slots. Every sprite goes to SpriteRenderer with a sort key
 * packed from world coordinates.
 */
import java.util.Vector;

public final class Player2 extends Actor {
	/**
	 * Distance moved per tick while walking in state 23, along a single world axis.
	 */
	public static byte moveSpeed = 6;
	public static GameWorld world;

	public static final byte idleFrame = 0;
	/**
	 * Static flag that moveBy sets to true only after an unobstructed step, and to false when a
	 * tile or overlap stops the move. The platform and mover paths leave it unchanged.
	 */
	public static boolean bumped = false;
    Vector events = new Vector();

	byte[][] clipData;
	/**
	 * Ticks left of invulnerability after a hit: takeDamage ignores damage while this is non-zero,
	 * and update counts it down.
	 */
	byte hurtTimer;
	/**
	 * Set from the level: 0 below level 5, 1 for levels 5 to 9, 2 from level 10. Key 49 cycles
	 * through tier+1 attack modes.
	 */
	byte tier;
	byte attackMode;

	byte frame;
	byte[][] drawData;

	byte[][] magicFrameData;
	byte[][] magicClipData;

	byte[][] frameTable;

	/**
	 * Ticks the level-up image stays on screen. draw decrements it before use, so y moves from
	 * screenY-12 up to screenY-30, two pixels per frame.
	 */
	byte flashTimer;
	/**
	 * Set by a second fire press during the state 10 attack so the attack runs past step 4.
	 */
	boolean holdInput = false;

	public Player2(GameWorld world) {
		// world is static, so every instance uses the world passed to the most recent constructor.
		this.world = world;
	}

	public void init() {
		maxHp = 25;
		maxMp = 10;
		level = 1;
		tier = 0;
		attackMode = 0;
		hp = maxHp;
		mp = maxMp;
		maxHpCap = maxHp;
		maxMpCap = maxMp;
		regenRate = 1;
		attackPower = 1;
		defense = 0;
		worldX = 312;
		worldY = 232;

		gold = 0;
		experience = 0;

		world.potions = 3;
		world.phase = 0;
		world.levelFlags = 0;
		world.inventory.removeAllElements();
		// Items 1 and 11 go to inventory indices 0 and 1, which is where slot1 and slot2 point
		// below. slot3 = -1 leaves the third slot empty.
		world.inventory.addElement(world.itemDefs[1]);
		world.inventory.addElement(world.itemDefs[11]);

		world.itemDefs[1].apply(this);
		world.itemDefs[11].apply(this);
		GameCanvas.slot1 = 0;
		GameCanvas.slot2 = 1;
		GameCanvas.slot3 = -1;
	}

	public void loadAssets(int stage) {
		clipData = world.loadRects("clipData.dat");
		drawData = world.loadPathData("draw.dat");

		// Each row holds offsetX, offsetY, pivot and offsetZ for one body frame, as loadFrame
		// reads them.
		frameTable = world.loadRects("rwh.dat");

		magicClipData = world.loadRects("magic.dat");
		magicFrameData = world.loadPathData("magicf.dat");

		// state and nextState start equal, so the first update does not count this as a state
		// change.
		state = 9;
		nextState = 9;
		facing = 3;
		pose = facing;

		holdInput = false;
		flashTimer = 0;
		frame = 0;
		screenX = world.differenceOf(worldX, worldY) - 9;
		screenY = world.averageOf(worldX, worldY) + 3;
		// The draw offsets start at the screen position so that a draw before the first update
		// still has a place to draw.
		screenOffsetX = screenX;
		screenOffsetY = screenY;
		hurtTimer = 0;
		radius = 10;
		attackMode = 0;
	}

	public void addScore(short n) {
		experience += n;

		// Each call can raise only one level. The cost is level*(level+1)*10: 20 points at level 1
		// and 60 at level 2. At level 1, experience of 85 becomes 65 and level 2, even though 65
		// already exceeds the next cost.
		if (experience >= level * (level + 1) * 10) {
			experience -= level * (level + 1) * 10;
			level++;

			if (level < 5) {
				tier = 0;
			} else if (level < 10) {
				tier = 1;
			} else {
				tier = 2;
			}

			// Up to level 10 a level adds 1 attack, 4 hp and 3 mp; from level 11 it adds 2, 5 and
			// 4. Defense rises on even levels only. Reaching level 2 from init gives maxHp 29,
			// maxMp 13, attack +1, defense +1.
			attackPower += level < 11 ? 1 : 2;
			defense += level % 2 == 0 ? 1 : 0;
			maxHp += level < 11 ? 4 : 5;
			maxMp += level < 11 ? 3 : 4;
			applyEquipment();
			// The refill reads the caps, which applyEquipment has just recomputed.
			hp = maxHpCap;
			mp = maxMpCap;

			flashTimer = 10;
		}
	}

	/**
	 * Reapplies the items in the three slots. A negative slot3 means the slot is empty, so the
	 * caps fall back to the plain maxima. This must run before hp and mp are refilled from
	 * the caps.
	 */
	public void applyEquipment() {
		((Upgrade) world.inventory.elementAt(GameCanvas.slot1)).apply(this);
		((Upgrade) world.inventory.elementAt(GameCanvas.slot2)).apply(this);
		if (GameCanvas.slot3 >= 0) {
			((Upgrade) world.inventory.elementAt(GameCanvas.slot3)).apply(this);
		} else {
			maxHpCap = maxHp;
			maxMpCap = maxMp;
		}
	}

	public void moveBy(int dx, int dy) {
		LevelScreen map = world.map;

		int h;
		int v;
		loadFrame(frame);

		// h and v are the projected screen coordinates of the target position, used only for the
		// tile walkability test.
		h = world.differenceOf(worldX + dx, worldY + dy);
		v = world.averageOf(worldX + dx, worldY + dy);

		// On a platform the move always happens. Over a non-walkable tile the position is then
		// clamped to an 18 by 18 box: x in [platformX, platformX+18] and y in [platformY-18,
		// platformY].
		if (world.onPlatform) {
			if (map.isWalkable(h, v)) {
				worldX += dx;
				worldY += dy;
			} else {
				worldX += dx;
				worldY += dy;
				worldX = Math.min(worldX, world.platformX + 18);
				worldX = Math.max(worldX, world.platformX);
				worldY = Math.min(worldY, world.platformY);
				worldY = Math.max(worldY, world.platformY - 18);
			}
		} else if (world.hitsMover(worldX + dx, worldY + dy)) {
			worldX += dx;
			worldY += dy;
		} else if (!map.isWalkable(h, v)) {
			bumped = false;

			// snap to the edge of the blocking tile
			if (dx < 0) {
				// Example: worldX 35 with dx -6 gives 29/10*10 = 20, plus 11 = 31, one unit past
				// the right edge of the tile starting at 20. With dx +6, 41 becomes 40 - 1 = 39.
				worldX = (worldX + dx) / 10 * 10 + 10 + 1;
			} else if (dx > 0) {
				worldX = (worldX + dx) / 10 * 10 - 1;
			} else if (dy < 0) {
				// Adding 5000 before dividing keeps the operand positive, so integer division
				// rounds down for small negative y. Example: worldY -2 with dy +6 gives 5004/10*10
				// - 5000 - 1 = -1.
				worldY = (worldY + dy + 5000) / 10 * 10 - 5000 + 10 + 1;
			} else if (dy > 0) {
				worldY = (worldY + dy + 5000) / 10 * 10 - 5000 - 1;
			}
		} else if (world.overlaps(worldX + dx, worldY + dy, 0, 0, dx, dy)) {
			bumped = false;
			// On an overlap, the position comes from the static LevelScreen.resultX and resultY,
			// not from dx and dy.
			worldX = LevelScreen.resultX;
			worldY = LevelScreen.resultY;
		} else {
			worldX += dx;
			worldY += dy;
			bumped = true;
		}

		// Enemies are pushed only after the player's final position for this step is settled.
		world.pushAgainstEnemies((byte) dx, (byte) dy);

		screenX = world.differenceOf(worldX, worldY) - 9;
		screenY = world.averageOf(worldX, worldY) + 3;
	}

	public void draw() {
		drawBody(screenOffsetX, screenOffsetY, frame);

		if (flashTimer > 0) {
			flashTimer--;
			SpriteRenderer.addImage(43, screenX - 6, screenY - 30 + 2 * flashTimer, 36, (byte) 0,
					GameCanvas.packSprite(worldX, worldY, 0, 0));
		}
	}

	public void update() {
		// mp regenerates once every 30 ticks, never above maxMpCap.
		if (GameMIDlet.frameCounter % 30 == 0) {
			mp = (short) Math.min(mp + regenRate, maxMpCap);
		}

		// Requests from onKey between ticks take effect here, and step resets again so the new
		// state's sequence starts at index 0.
		if (nextState != state) {
			step = 0;
			state = nextState;
		}

		if (pose != facing) {
			facing = pose;
		}

		screenOffsetX = 0;
		screenOffsetY = 0;

		if (hurtTimer > 0) {
			hurtTimer--;
		}

		switch (state) {
		// Death: holds frame 34 for 10 ticks, then starts the scene fade-out.
		case 8:
			frame = 34;
			loadFrame(frame);
			step++;
			if (step >= 10) {
				GameCanvas.setState(GameCanvas.STATE_SCENE_FADE_OUT);
			}
			break;
		case 9:
			switch (facing) {
			case 0:
			case 1:
				// frameCounter % 4 / 2 gives 0,0,1,1, so the idle frame changes every two ticks.
				frame = (byte) (((GameMIDlet.frameCounter % 4 / 2) == 0) ? 2 : 3);
				break;
			case 2:
			case 3:
				frame = (byte) (((GameMIDlet.frameCounter % 4 / 2) == 0) ? 0 : 1);
				break;
			}

			moveBy(0, 0);
			break;
		case 10:
			switch (facing) {
			case 0:
			case 1:
				frameSequence = new byte[] { 22, 24, 25, 23, 26, 28, 29, 27 };
				break;
			case 2:
			case 3:
				frameSequence = new byte[] { 14, 16, 17, 15, 18, 20, 21, 19 };
				break;
			}

			// Attack combo with 8 frames. At step 4 it returns to idle unless holdInput was set,
			// and it clears that flag so the second half plays only once.
			frame = frameSequence[step];
			moveBy(0, 0);
			step++;
			if (step >= frameSequence.length) {
				// setState only sets nextState, so state stays 10 until the next update applies
				// it.
				setState((byte) 9);
			} else if (step == 4) { 
				if (!holdInput) {
					setState((byte) 9);
				} else {
					holdInput = false;
				}
			}

			world.layoutActor(this);
			break;
		case 12:
			switch (facing) {
			case 0:
			case 1:
				frameSequence = new byte[] { 30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30 };
				break;
			case 2:
			case 3:
				frameSequence = new byte[] { 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32 };
				break;
			}

			frame = frameSequence[step];
			moveBy(0, 0);

			// frameSequence has 18 entries but shieldSeq only 16, so the last two steps draw no shield.
			if (step < 16) {
				byte[] shieldSeq = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4, 5, 5 };
				drawMagic(screenX - 5, screenY - 27, shieldSeq[step], (byte) 1);
			}
			step++;
			if (step >= frameSequence.length) {
				setState((byte) 9);
			}
			break;
		// Six-tick spell: each step draws magicSeq[step] at its own xOff/yOff position from the
		// body.
		case 13:
			switch (facing) {
			case 0:
			case 1:
				frameSequence = new byte[] { 30, 30, 31, 31, 30, 30 };
				break;
			case 2:
			case 3:
				frameSequence = new byte[] { 32, 32, 33, 33, 32, 32 };
				break;
			}

			frame = frameSequence[step];
			moveBy(0, 0);
			byte[] magicSeq = new byte[] { 14, 15, 11, 13, 12, 10 };
			byte[] xOff = new byte[] { 0, 3, 21, 19, 18, 23 };
			byte[] yOff = new byte[] { 0, 1, -17, 20, 20, 21 };
			drawMagic(screenX + xOff[step] - 23, screenY + yOff[step] - 18, magicSeq[step], (byte) 1);

			step++;
			if (step >= frameSequence.length) {
				setState((byte) 9);
			}
			break;
		case 14:
			switch (facing) {
			case 0:
			case 1:
				// Hurt pose, shown for two ticks before returning to idle.
				frame = 12;
				break;
			case 2:
			case 3:
				frame = 13;
				break;
			}

			moveBy(0, 0);
			step++;
			if (step >= 2) {
				setState((byte) 9);
			}
			break;
		case 20:
			switch (facing) {
			case 0:
			case 1:
				frameSequence = new byte[] { 30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30 };
				break;
			case 2:
			case 3:
				frameSequence = new byte[] { 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32 };
				break;
			}

			frame = frameSequence[step];
			moveBy(0, 0);
			// Same as state 12, plus the rotating ring; step % 3 cycles the phase 0,1,2.
			drawRing(this.worldX - 45, this.worldY + 5, (byte) (step % 3));
			if (step < 16) {
				byte[] shieldSeq = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4, 5, 5 };
				drawMagic(screenX - 5, screenY - 27, shieldSeq[step], (byte) 1);
			}
			step++;
			if (step >= frameSequence.length) {
				setState((byte) 9);
			}
			break;
		case 23:
			byte dy = 0;
			byte dx = 0;

			// Facing 0 walks toward -y, 1 toward -x, 2 toward +y and 3 toward +x.
			switch (facing) {
			case 0:
				frameSequence = new byte[] { 8, 8, 11, 11, 10, 10, 9, 9 };
				dy = (byte) (-moveSpeed);
				dx = 0;
				break;
			case 1:
				frameSequence = new byte[] { 8, 8, 11, 11, 10, 10, 9, 9 };
				dx = (byte) (-moveSpeed);
				dy = 0;
				break;
			case 2:
				frameSequence = new byte[] { 4, 4, 5, 5, 7, 7, 6, 6 };
				dy = moveSpeed;
				dx = 0;
				break;
			case 3:
				frameSequence = new byte[] { 4, 4, 5, 5, 7, 7, 6, 6 };
				dx = moveSpeed;
				dy = 0;
				break;
			}

			frame = frameSequence[step];
			moveBy(dx, dy);

			step++;
			if (step >= frameSequence.length) {
				// Walking loops its eight frames until another state is requested.
				step = 0;
			}
			break;
		}

		// Facings 3 and 0 use offsetY for the horizontal shift; the others use offsetX.
		screenOffsetX = screenX + ((facing == 3 || facing == 0) ? -offsetY : -offsetX);
		screenOffsetY = screenY + offsetZ;
	}

	public void onKey(int k) {
		// Input is ignored while the world follows a target or while hp is at or below zero.
		if (world.followTarget) {
			return;
		}

		if (hp <= 0) {
			return;
		}

		switch (k) {
		// Keys 48 to 57 are the digits '0' to '9'. '6', '2', '8' and '4' start a walk facing 3, 0,
		// 2 and 1, each paired with a negative code.
		case -4:
		case 54:
			setFacing((byte) 3);
			setState((byte) 23);
			return;
		case -1:
		case 50:
			setFacing((byte) 0);
			setState((byte) 23);
			return;
		case -2:
		case 56:
			setFacing((byte) 2);
			setState((byte) 23);
			return;
		case -3:
		case 52:
			setFacing((byte) 1);
			setState((byte) 23);
			return;
		case -5:
		case 53:
			holdInput = false;
			switch (state) {
			case 9:
                // Checks for a talk target 10 units ahead in the facing direction. If a talk
                // starts, no attack begins.
                if(world.talkAt(worldX + (facing == 1 ? -10 : facing == 3 ? 10 : 0), worldY + (facing == 0 ? -10 : facing == 2 ? 10 : 0))) return;
                setState((byte) 10);
				return;
			case 10:
				holdInput = true;
				return;
			}
			return;
		case 48:
			// Specials start only from idle and only if the cost can be paid: 10 mp for mode 0,
			// over 20 hp for mode 1, 30 mp for mode 2.
			if (state == 9) {
				switch (attackMode) {
				case 0:
					if (mp >= 10) {
						setState((byte) 12);
						mp -= 10;
					}
					break;
				case 1:
					// This mode trades 20 hp for 20 mp, with mp capped at maxMpCap.
					if (hp > 20) {
						setState((byte) 13);
						hp -= 20;
						mp = (short) Math.min(mp + 20, maxMpCap);
					}
					break;
				case 2:
					if (mp >= 30) {
						setState((byte) 20);
						mp -= 30;
					}
					break;
				}
			}
			break;
		case 49:
			// At tier 0 the mode stays 0; at tier 2 it cycles 0, 1, 2, 0.
			attackMode = ((byte) ((attackMode + 1) % (tier + 1)));
			break;
		case 51:
			// A potion applies itemDefs[0] to the player.
			if (world.potions > 0) {
				world.potions--;
				world.itemDefs[0].apply(this);
			}
			break;
		}
	}

	public void checkFinished() {
		// Walking, or a pending walk request, returns to idle; other states are left running.
		if (state == 23 || nextState == 23) {
			setState((byte) 9);
		}
	}

	public void loadFrame(int f) {
		// Every body frame uses a fixed 18 by 33 size; only the offsets come from frameTable.
		frameWidth = 18;
		frameHeight = 33;
		offsetX = frameTable[f][0];
		offsetY = frameTable[f][1];
		pivot = frameTable[f][2];
		offsetZ = frameTable[f][3];
	}

	public void drawBody(int x, int y, int f) {
		// During states 12 and 20 magic frames 16, 18, 16, 17 replace the ground ellipse;
		// otherwise the ellipse alternates between widths 18 and 16 every two ticks.
		if (state == 12 || state == 20) {
			byte[] r = { 16, 18, 16, 17 };
			drawMagic(screenX - 10, screenY + 6, r[step % 4], (byte) 0);
		} else {
			byte pulse = (byte) (GameMIDlet.frameCounter % 4 / 2);
			SpriteRenderer.addArcShape((byte) 2, screenX + (pulse == 0 ? 0 : 1), screenY + 2, pulse == 0 ? 18 : 16, 9, 0, 360, true,
					36, 0, GameCanvas.packSprite(worldX, worldY, 0, 0));
		}

		int mirrored = 0;
		long sortKey = GameCanvas.packSprite(worldX, worldY, 0, 0);

		// Each 5-byte record holds a clip index, an x, a y, an alternate x and a flip flag.
		// Facings 0 and 3 use the alternate x and the inverted flag, so a flag of 0 becomes 1.
		for (int i = 0; i < drawData[f].length; i += 5) {
			mirrored = drawData[f][i + 4] ^ 1;

			SpriteRenderer.addImageRegion(37,
					x + drawData[f][i + (facing == 0 || facing == 3 ? 3 : 1)], y + drawData[f][i + 2],
					(SpriteRenderer.unsignedByte(clipData[drawData[f][i]][0])),
					(SpriteRenderer.unsignedByte(clipData[drawData[f][i]][1])),
					(SpriteRenderer.unsignedByte(clipData[drawData[f][i]][2])),
					(SpriteRenderer.unsignedByte(clipData[drawData[f][i]][3])), 36,
					((facing == 0 || facing == 3) ? (byte) mirrored : drawData[f][i + 4]), sortKey);
		}
	}

	public void drawMagic(int x, int y, int f, byte off) {
		int mirrored = 0;

		// Same 5-byte records as drawBody, but mirroring applies for facings 1 and 3. off shifts
		// the sort key's x so the effect sorts in front of or behind the body.
		for (int i = 0; i < magicFrameData[f].length; i += 5) {
			mirrored = magicFrameData[f][i + 4] ^ 1;

			SpriteRenderer.addImageRegion(49,
					x + magicFrameData[f][i + (facing == 1 || facing == 3 ? 3 : 1)], y + magicFrameData[f][i + 2],
					(SpriteRenderer.unsignedByte(magicClipData[magicFrameData[f][i]][0])),
					(SpriteRenderer.unsignedByte(magicClipData[magicFrameData[f][i]][1])),
					(SpriteRenderer.unsignedByte(magicClipData[magicFrameData[f][i]][2])),
					(SpriteRenderer.unsignedByte(magicClipData[magicFrameData[f][i]][3])), 36,
					((facing == 1 || facing == 3) ? (byte) mirrored : magicFrameData[f][i + 4]),
					GameCanvas.packSprite(worldX + off, worldY, 0, 0));
		}
	}

	public void setState(byte s) {
		step = 0;
		nextState = s;
	}

	public void setFacing(byte f) {
		pose = f;
	}

	public void takeDamage(int dmg) {
		if (hurtTimer == 0) {
			// Damage is reduced by armor but is never below 1: 3 damage against armor 5 still
			// removes 1 hp.
			dmg = Math.max(1, dmg - armor);
			hp -= dmg;

			if (hp > 0) {
				hurtTimer = 5;
				setState((byte) 14);
			} else {
				setState((byte) 8);
			}

			// Queues the damage number at the screen position and a second animation at the world
			// position.
			world.addAnimation(screenX + 4, screenY - 10, 2, 0, dmg);
			world.addAnimation(worldX, worldY, 5, 0, 0);
		}
	}

	public void drawRing(int x, int y, byte phase) {
		byte[][] offsets = { { 14, 8 }, { 28, 2 }, { 42, 0 }, { 56, 2 }, { 70, 8 }, { 84, 20 }, { 70, 32 }, { 56, 38 },
				{ 42, 40 }, { 28, 38 }, { 14, 32 }, { 0, 20 } };

		// four sparks spaced around the ring, the phase selecting the rotation step
		for (int i = 0; i < 4; i++) {
			// With i from 0 to 3 and phase from 0 to 2, index 3*i+phase reaches all 12 entries.
			// Phase 2 with i = 3 gives index 11.
			int cx = x + offsets[3 * i + phase][1];
			int cy = y + offsets[3 * i + phase][1];
			int fx = cx + offsets[3 * i + phase][0] / 2;
			int fy = cy - offsets[3 * i + phase][0] / 2;
			byte clip = (byte) ((GameMIDlet.frameCounter % 2 == 0) ? 8 : 9);
			SpriteRenderer.addImageRegion(49, x - y + offsets[3 * i + phase][0], (x + y) / 2 + offsets[3 * i + phase][1],
					(SpriteRenderer.unsignedByte(magicClipData[clip][0])),
					(SpriteRenderer.unsignedByte(magicClipData[clip][1])),
					(SpriteRenderer.unsignedByte(magicClipData[clip][2])),
					(SpriteRenderer.unsignedByte(magicClipData[clip][3])), 36, (byte) 0,
					GameCanvas.packSprite(fx, fy, 0, 0));
		}
	}
}
