/*
 * Most tests set fields directly (gold, potions, experience, enemies) to reach an exact case, then
 * act through keys or call game methods such as takeDamage and addScore, and check the resulting
 * numbers. Like JobsTest they share the one running MIDlet and start a game from the menu first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The rules under the jobs: money, equipment, levels, damage, monster moves, zones, hazards, dialogs. */
public class RulesTest extends GameTest {

	static void openShop(int x, int y) {
		standAt(x, y, 0);
		talk();
		assertState(GameCanvas.STATE_ITEM_LIST);
	}

	@Test
	public void shopsTakeOnlyGoldThereIsCapPotionsAtNineAndSellingKeepsSlotsOnTheirItems() {
		startFromMenu(0);
		hero().gold = 0;
		openShop(435, -60);
		press(LEFT_SOFT);
		assertEquals(11, game().visibleItems.size());
		hero().gold = 20;
		game().potions = 9;
		// At 9 potions, buying the seventh entry leaves potions at the cap of 9 and gold at 20.
		for (int i = 0; i < 6; i++)
			press(DOWN);
		press(LEFT_SOFT);
		assertEquals(9, game().potions);
		assertEquals(20, hero().gold);
		assertEquals(10, game().visibleItems.size());
		hero().gold = 5000;
		// With 5000 gold, left soft keeps buying until the list closes back to play, after at most
		// ten presses; the inventory ends at 8.
		for (int i = 0; i < 10 && GameCanvas.state == GameCanvas.STATE_ITEM_LIST; i++)
			press(LEFT_SOFT);
		assertState(GameCanvas.STATE_PLAYING);
		assertEquals(9, game().potions);
		assertEquals(8, game().inventory.size());
		GameCanvas.slot3 = 7;
		standAt(298, 191, 0);
		talk();
		assertState(GameCanvas.STATE_SELL_LIST);
		press(LEFT_SOFT);
		assertEquals("an equipped item stays", 8, game().inventory.size());
		press(DOWN);
		press(DOWN);
		int gold = hero().gold;
		press(LEFT_SOFT);
		// Selling index 2, priced 800, pays 400; the later entries move down one, so slot3 goes
		// from 7 to 6 and still names itemDefs[16].
		assertEquals(gold + 800 / 2, hero().gold);
		assertEquals(6, GameCanvas.slot3);
		assertEquals(game().itemDefs[16], game().inventory.elementAt(GameCanvas.slot3));
		press(RIGHT_SOFT);
	}

	/**
	 * listIndex is only ever moved down, so the list must open at or above inventoryIndex.
	 */
	static void equip(int inventoryIndex) {
		press(RIGHT_SOFT);
		press(DOWN);
		press(OK);
		while (GameCanvas.listIndex < inventoryIndex)
			press(DOWN);
		press(LEFT_SOFT);
		press(RIGHT_SOFT);
		waitForPlay();
	}

	@Test
	public void equippingChecksTheLevelAndSetsStatsWithoutStacking() {
		startFromMenu(0);
		// Two starting items sit at 0 and 1, so itemDefs[17], [16] and [2] land at 2, 3 and 4.
		game().inventory.addElement(game().itemDefs[17]);
		game().inventory.addElement(game().itemDefs[16]);
		game().inventory.addElement(game().itemDefs[2]);
		equip(2);
		assertEquals("level 2 needed", -1, GameCanvas.slot3);
		assertEquals(10, hero().maxMpCap);
		equip(4);
		assertEquals("level 2 needed", 0, GameCanvas.slot1);
		// A score of 20 is the first level-up, reaching level 2, where maxMp is 13.
		hero().addScore((short) 20);
		equip(2);
		assertEquals(2, GameCanvas.slot3);
		// itemDefs[17] adds 10 to maxMpCap, 13 + 10; equipping it again leaves 23, so the bonus is
		// set once, not added twice.
		assertEquals(13 + 10, hero().maxMpCap);
		equip(2);
		assertEquals(13 + 10, hero().maxMpCap);
		// Index 3 replaces it in slot3: maxMpCap falls back to 13 and maxHpCap becomes 29 + 10.
		equip(3);
		assertEquals(3, GameCanvas.slot3);
		assertEquals(13, hero().maxMpCap);
		assertEquals(29 + 10, hero().maxHpCap);
		equip(4);
		assertEquals(4, GameCanvas.slot1);
		// attack is attackPower 2 plus this item's 7, where the starting slot1 item gave 5.
		assertEquals(2 + 7, hero().attack);
	}

	@Test
	public void eachScoreRaisesOneLevelWithItsGainsAndTiersAllowMoreSpells() {
		startFromMenu(0);
		// Level 1 needs level * (level + 1) * 10 = 20, leaving 65; that already passes level 2's
		// 60, yet one call raises only one level.
		hero().addScore((short) 85);
		assertEquals(2, hero().level);
		assertEquals(65, hero().experience);
		assertEquals(29, hero().maxHp);
		assertEquals(13, hero().maxMp);
		assertEquals(2, hero().attackPower);
		assertEquals(1, hero().defense);
		assertEquals(29, hero().hp);
		assertEquals(5 + 2, hero().attack);
		int[] tiers = new int[12];
		// Each pass zeroes experience and adds exactly the next threshold, one level per pass up
		// to 11; tier is 0 through level 4, 1 from 5 to 9, 2 from 10.
		for (int level = 3; level <= 11; level++) {
			hero().experience = 0;
			hero().addScore((short) (hero().level * (hero().level + 1) * 10));
			tiers[level] = hero().tier;
		}
		assertEquals(0, tiers[4]);
		assertEquals(1, tiers[5]);
		assertEquals(1, tiers[9]);
		assertEquals(2, tiers[10]);
		assertEquals(11, hero().level);
		assertEquals(1 + 9 + 2, hero().attackPower);
		assertEquals(25 + 9 * 4 + 5, hero().maxHp);
		// At tier 2, '1' cycles attackMode 0 → 1 → 2 → 0.
		press('1');
		assertEquals(1, hero().attackMode);
		press('1');
		assertEquals(2, hero().attackMode);
		press('1');
		assertEquals(0, hero().attackMode);
	}

	@Test
	public void defenseLowersEveryHitToAtLeastOneAndAHurtHeroIsSpared() {
		startFromMenu(0);
		enterLevel(10, 298, 218);
		// An empty enemies array keeps monsters from adding hits to the hp being counted.
		game().enemies = new Monster[0];
		// A hit of 10 costs 8 at the starting level; a second hit within the hurt ticks costs
		// nothing; after eight frames a hit of 1 still costs 1.
		hero().takeDamage(10);
		assertEquals(25 - 8, hero().hp);
		hero().takeDamage(10);
		assertEquals("hurt for five ticks", 25 - 8, hero().hp);
		frames(8);
		hero().takeDamage(1);
		assertEquals(25 - 8 - 1, hero().hp);
		Monster monster = new Monster(game());
		monster.loadStats(new short[] { 400, 200, 0, 15, 5, 10 });
		// A hit of 8 leaves this monster at 14 hp; a hit of 100 kills it, paying the hero 15 gold
		// and 15 experience.
		monster.takeDamage(8, false);
		assertEquals(14, monster.hp);
		int gold = hero().gold;
		monster.takeDamage(100, false);
		assertEquals(gold + 15, hero().gold);
		assertEquals(15, hero().experience);
	}

	@Test
	public void aMonsterWalkingIntoAPlatformStopsAtItsEdge() {
		startFromMenu(0);
		enterLevel(10, 298, 218);
		Monster walker = game().enemies[0];
		int[] before = new int[2];
		// callSerially runs on the event thread, serialized with painting, so the game does not
		// move the walker between the setup and the move, and the added platform is gone again
		// before anything else sees it.
		Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
			before[0] = walker.worldX;
			before[1] = walker.worldY;
			game().map.platforms = new short[][] { { (short) (walker.worldX + 3), (short) walker.worldY, 30, 16, 0 } };
			walker.move(4, 0);
			game().map.platforms = null;
		});
		handled();
		// The platform's edge is 3 to the right, and move(4, 0) goes only 2.
		assertEquals(before[0] + 2, walker.worldX);
		assertEquals(before[1], walker.worldY);
	}

	@Test
	public void closedZonesHoldAndASwitchOpensItsGateForGood() {
		startFromMenu(0);
		// Standing on the closed zone at (370, 120) for four frames leaves him in level 0.
		standAt(370, 120, 2);
		frames(4);
		assertEquals("a closed zone", 0, game().levelId);
		enterLevel(11, 370, -296);
		hero().hurtTimer = 100;
		standAt(460, 100, 3);
		// Held right from 460, he stops at 473 while the gate holds.
		hold(RIGHT, 6);
		assertEquals("the gate holds", 473, hero().worldX);
		standAt(370, -296, 3);
		// Striking from (370, -296) sets turrets[0][2] to 1 and followTarget on; once
		// triggers[0][4] turns 3, followTarget is off again.
		press(OK);
		frames(6);
		assertEquals(1, game().turrets[0][2]);
		assertTrue(game().followTarget);
		waitFor("the gate open", () -> game().map.triggers[0][4] == 3);
		assertFalse(game().followTarget);
		hero().hurtTimer = 100;
		standAt(460, 100, 3);
		hold(RIGHT, 6);
		assertTrue(hero().worldX > 480);
		// Reloading level 11 keeps both the open trigger and the switch, so they outlive a reload.
		enterLevel(11, 264, 170);
		assertEquals(3, game().map.triggers[0][4]);
		assertEquals(1, game().turrets[0][2]);
	}

	@Test
	public void bumpersHurtAndMoversCarryTheHero() {
		startFromMenu(0);
		enterLevel(30, 470, -100);
		game().enemies = new Monster[0];
		// Waits until bumpers[0][3] is 0, which the test calls live; stepping on it at (505, -128)
		// costs 18, 25 → 7.
		waitFor("a live bumper", () -> game().bumpers[0][3] == 0);
		standAt(505, -128, 2);
		assertEquals(25 - 18, hero().hp);
		enterLevel(22, 300, 30);
		game().enemies = new Monster[0];
		short[] mover = game().movers[0];
		// Nine right of and nine above movers[0]'s point, the hero's offset from it is unchanged
		// after ten frames, and onPlatform is set.
		standAt(mover[0] + 9, mover[1] - 9, 2);
		int offset = hero().worldY - mover[1];
		frames(10);
		assertTrue(game().onPlatform);
		assertEquals(offset, hero().worldY - mover[1]);
	}

	@Test
	public void dialogsTypeNineCharactersALineAndPageTwoLinesAtATime() {
		startFromMenu(0);
		standAt(305, -80, 0);
		press(OK);
		// After six frames fewer than nine characters have typed; after forty more, 18, two lines
		// of nine.
		frames(6);
		assertTrue(GameCanvas.charCount > 0 && GameCanvas.charCount < 9);
		frames(40);
		assertEquals(18, GameCanvas.charCount);
		press(OK);
		assertEquals(2, GameCanvas.textLine);
		frames(10);
		assertTrue(GameCanvas.lineBreak);
		press(OK);
		assertEquals(1, GameCanvas.textIndex);
		assertEquals(0, GameCanvas.textLine);
		assertEquals(0, GameCanvas.portraitIds[0][1]);
		frames(10);
		assertTrue(GameCanvas.textEnd);
		press(OK);
		assertFalse(GameCanvas.textActive);
	}
}
