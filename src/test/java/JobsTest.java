/*
 * Plays each feature end to end from the main menu with GameTest's key and wait helpers, then
 * checks the game's fields. All tests share one running MIDlet, so each starts by routing back to
 * the menu and starting a game, and some put back what they changed (a track slot, an open menu)
 * before ending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** One test a job, each played from the main menu as a player would. */
public class JobsTest extends GameTest {

	/** A new game, then the sewer (level 10) entered the way its zone enters it. */
	static void toLevel10() {
		startFromMenu(0);
		enterLevel(10, 298, 218);
	}

	@Test
	public void splashesLeadToTheMainMenuAndItsSixEntries() {
		toMainMenu();
		while (GameCanvas.menuIndex > 0)
			press(UP);
		// Seven downs from entry 0 stop at 5 and seven ups stop at 0: six entries, no wrap past
		// either end.
		for (int i = 0; i < 7; i++)
			press(DOWN);
		assertEquals(5, GameCanvas.menuIndex);
		for (int i = 0; i < 7; i++)
			press(UP);
		assertEquals(0, GameCanvas.menuIndex);
	}

	@Test
	public void newGameLoadsLevelZeroWithTheHeroPeopleAndHud() {
		toMainMenu();
		seen.clear();
		startFromMenu(0);
		// seen was cleared before starting, so loading must appear before the fade-in among the
		// transitions recorded.
		assertTrue(seen.toString(), seen.indexOf(GameCanvas.STATE_LOADING) < seen.indexOf(GameCanvas.STATE_SCENE_FADE_IN));
		assertEquals(0, game().levelId);
		assertEquals(312, hero().worldX);
		assertEquals(232, hero().worldY);
		assertEquals(25, hero().hp);
		assertEquals(hero().maxHpCap, hero().hp);
		assertEquals(3, game().potions);
		assertNotNull(game().map.tileMap);
		assertEquals(10, game().map.npcs.length);
	}

	@Test
	public void arrowsWalkTheHeroAndTheCameraFollowsUntilSomethingStopsIt() {
		startFromMenu(0);
		int cameraX = LevelScreen.cameraX;
		// Six held frames must carry the hero more than 20 units right of 312, and the camera must
		// have moved with him.
		hold(RIGHT, 6);
		assertTrue(hero().worldX > 312 + 20);
		assertTrue(LevelScreen.cameraX > cameraX);
		// the crate at (344, -80) stops a hero walking up into it
		standAt(350, -40, 0);
		hold(UP, 15);
		// -79 is one unit short of the crate's -80, where he stops.
		assertEquals("hero at " + hero().worldX, -79, hero().worldY);
		// the edge of the map stops him too
		standAt(300, 220, 2);
		hold(DOWN, 30);
		// The hero's world point is turned into isWalkable's arguments as (x - y, (x + y) / 2),
		// e.g. (300, 220) gives (80, 260).
		assertTrue(game().map.isWalkable(hero().worldX - hero().worldY, (hero().worldX + hero().worldY) / 2));
	}

	@Test
	public void talkingOpensThePagedDialogAndMovesTheQuestOn() {
		startFromMenu(0);
		// Standing at (305, -80) facing 0 puts the hero before the first person, and OK opens
		// dialog 0.
		standAt(305, -80, 0);
		seen.clear();
		press(OK);
		assertTrue(GameCanvas.textActive);
		assertEquals(0, GameCanvas.dialogIndex);
		// Forty frames let the first page type out (RulesTest sees 18 characters by then), so OK
		// moves textLine to 2.
		frames(40);
		press(OK);
		assertEquals(2, GameCanvas.textLine);
		while (GameCanvas.textActive)
			press(OK);
		waitForPlay();
		assertTrue(seen.contains(GameCanvas.STATE_TASK_COMPLETE));
		assertEquals(1, game().phase);
		// Right soft opens the item menu; two downs reach the quest box entry, and the last right
		// soft closes it.
		press(RIGHT_SOFT);
		press(DOWN);
		press(DOWN);
		press(OK);
		assertState(GameCanvas.STATE_QUEST_BOX);
		press(RIGHT_SOFT);
	}

	@Test
	public void shopsSellTheirGoodsAndTheJunkDealerBuysForHalf() {
		startFromMenu(0);
		hero().gold = 100;
		// With 100 gold, left soft buys the first listed item for 10, 100 → 90, and the inventory
		// reaches 3.
		standAt(292, 107, 0);
		talk();
		assertState(GameCanvas.STATE_ITEM_LIST);
		assertEquals(15, game().visibleItems.size());
		press(LEFT_SOFT);
		assertEquals(90, hero().gold);
		assertEquals(3, game().inventory.size());
		press(RIGHT_SOFT);
		waitForPlay();
		standAt(298, 191, 0);
		talk();
		assertState(GameCanvas.STATE_SELL_LIST);
		// At the junk dealer (298, 191) two downs select the third entry; selling it adds 5, half
		// the 10 just paid, 90 → 95.
		press(DOWN);
		press(DOWN);
		press(LEFT_SOFT);
		assertEquals(95, hero().gold);
		assertEquals(2, game().inventory.size());
		press(RIGHT_SOFT);
	}

	@Test
	public void itemMenuShowsStatsEquipmentAndQuest() {
		startFromMenu(0);
		press(RIGHT_SOFT);
		assertState(GameCanvas.STATE_ITEM_MENU);
		press(OK);
		assertState(GameCanvas.STATE_STATS);
		press(RIGHT_SOFT);
		// A new game holds two items, so itemDefs[16] lands at index 2, which two downs select;
		// equipping it sets slot3 to 2 and maxHpCap from 25 to 35.
		game().inventory.addElement(game().itemDefs[16]);
		press(RIGHT_SOFT);
		press(DOWN);
		press(OK);
		assertState(GameCanvas.STATE_EQUIP_LIST);
		press(DOWN);
		press(DOWN);
		press(LEFT_SOFT);
		assertEquals(2, GameCanvas.slot3);
		assertEquals(35, hero().maxHpCap);
		press(RIGHT_SOFT);
		waitForPlay();
	}

	@Test
	public void theSwordHurtsAndKillsMonstersThatChaseAndStrikeForExperienceGoldAndLevels() {
		toLevel10();
		Monster first = game().enemies[0];
		frames(6);
		// Within six frames the first monster must be left of x 390, which the test reads as
		// chasing the hero.
		assertTrue("it chases", first.worldX < 390);
		// A high hurtTimer spares the hero from blows while he swings (RulesTest shows a hurt hero
		// takes no damage).
		hero().hurtTimer = 100;
		for (int i = 0; i < 20 && first.hp > 0; i++) {
			// Twelve units left of the monster, facing 3, puts it in sword reach; the loop gives
			// up after 20 swings.
			standAt(first.worldX - 12, first.worldY, 3);
			press(OK);
			frames(4);
		}
		assertTrue(first.hp <= 0);
		assertEquals(15, hero().experience);
		assertEquals(15, hero().gold);
		Monster second = game().enemies[1];
		// With hurtTimer 0 the second monster's blows can land, and within 20 frames they must
		// have.
		hero().hurtTimer = 0;
		standAt(second.worldX - 12, second.worldY, 3);
		frames(20);
		assertTrue("it strikes", hero().hp < hero().maxHpCap);
		for (int i = 0; i < 20 && second.hp > 0; i++) {
			// Refilled every round so the hero outlives the fight.
			hero().hp = hero().maxHpCap;
			standAt(second.worldX - 12, second.worldY, 3);
			press(OK);
			frames(4);
		}
		// Two kills of 15 make 30 experience; reaching level 2 uses 20 of it (addScore(85) leaves
		// 65 in RulesTest), leaving 10, and maxHp grows from 25 to 29.
		assertEquals(2, hero().level);
		assertEquals(10, hero().experience);
		assertEquals(29, hero().maxHp);
	}

	@Test
	public void zeroCastsOneCyclesSpellsAndThreeDrinksAPotion() {
		toLevel10();
		Monster monster = game().enemies[0];
		hero().hurtTimer = 100;
		standAt(monster.worldX - 30, monster.worldY, 3);
		// '0' casts at once, spending all mp; the monster 30 units away must be dead by the time
		// the hero is back in state 9.
		press('0');
		assertEquals(0, hero().mp);
		waitFor("the spell", () -> monster.hp <= 0 || hero().state == 9);
		assertTrue(monster.hp <= 0);
		// At tier 0, '1' leaves attackMode at 0, the only spell; RulesTest shows tier 2 cycling
		// through three.
		press('1');
		assertEquals(0, hero().attackMode);
		// the spell that trades hp for mp never takes the last of it
		waitFor("the hero ready", () -> hero().state == 9);
		hero().hurtTimer = 100;
		hero().tier = 1;
		// With tier 1, '1' selects the second spell; at hp 20 the cast is refused, at hp 21 it
		// takes 20, leaving 1.
		press('1');
		hero().hp = 20;
		press('0');
		assertEquals(20, hero().hp);
		hero().hp = 21;
		press('0');
		assertEquals(1, hero().hp);
		waitFor("the spell's end", () -> hero().state == 9);
		hero().hp = 5;
		// '3' drinks a potion: potions 3 → 2 and hp 5 → maxHpCap.
		press('3');
		assertEquals(2, game().potions);
		assertEquals(hero().maxHpCap, hero().hp);
	}

	@Test
	public void zonesLeadFromLevelToLevelThroughTheWipes() {
		startFromMenu(0);
		// Two talks, at (305, -80) and (380, 79), come before walking up into the zone at (376,
		// -140), which leads to level 10.
		standAt(305, -80, 0);
		talk();
		waitForPlay();
		standAt(380, 79, 0);
		talk();
		waitForPlay();
		seen.clear();
		standAt(376, -140, 0);
		hold(UP, 4);
		waitFor("the sewer", () -> game().levelId == 10 && GameCanvas.state == GameCanvas.STATE_PLAYING);
		// The first four transitions must be play, fade-out, loading, fade-in, the wipe order a
		// zone goes through.
		assertEquals(Arrays.asList(GameCanvas.STATE_PLAYING, GameCanvas.STATE_SCENE_FADE_OUT, GameCanvas.STATE_LOADING, GameCanvas.STATE_SCENE_FADE_IN), new java.util.ArrayList<Byte>(seen).subList(0, 4));
		// Arrival at (298, 218), the same entry toLevel10 uses.
		assertEquals(298, hero().worldX);
		assertEquals(218, hero().worldY);
	}

	@Test
	public void aDeadHeroFallsAndComesBackInLevelZeroWithFullHpAndMp() {
		toLevel10();
		hero().hp = 1;
		hero().mp = 0;
		Monster monster = game().enemies[0];
		standAt(monster.worldX - 12, monster.worldY, 3);
		// Hero state 8 is the death checked here; the respawn in level 0 is at (355, 110), not the
		// new-game start (312, 232).
		waitFor("death", () -> hero().state == 8);
		waitFor("level 0", () -> game().levelId == 0 && GameCanvas.state == GameCanvas.STATE_PLAYING);
		assertEquals(355, hero().worldX);
		assertEquals(110, hero().worldY);
		assertEquals(hero().maxHpCap, hero().hp);
		assertEquals(hero().maxMpCap, hero().mp);
	}

	@Test
	public void savedGameContinuesFromTheMainMenu() {
		startFromMenu(1);
		assertEquals("no save yet: a fresh game", 312, hero().worldX);
		hero().gold = 77;
		game().phase = 4;
		game().levelFlags = 1;
		// A score of 20 is exactly the first level-up, so the hero reaches level 2 and maxHpCap
		// 29, plus 10 once itemDefs[16] is worn: 39 after the reload.
		hero().addScore((short) 20);
		game().inventory.addElement(game().itemDefs[16]);
		GameCanvas.slot3 = 2;
		hero().applyEquipment();
		standAt(330, 200, 3);
		// Left soft opens the options menu, and its fourth entry (three downs) saves and returns
		// to play.
		press(LEFT_SOFT);
		assertState(GameCanvas.STATE_OPTIONS_MENU);
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(OK);
		waitForPlay();
		// A new game first replaces the live values, so what continue shows must come from the
		// save.
		startFromMenu(0);
		startFromMenu(1);
		assertEquals(77, hero().gold);
		assertEquals(330, hero().worldX);
		assertEquals(4, game().phase);
		assertEquals("the cleared gate stays open", 3, game().map.triggers[0][4]);
		assertEquals(2, hero().level);
		assertEquals(29 + 10, hero().maxHpCap);
		assertEquals(2, GameCanvas.slot3);
		// The equipped item comes back at index 2, where slot3 still points.
		assertEquals(game().itemDefs[16], game().inventory.elementAt(2));
	}

	/**
	 * Reads MusicPlayer's private static players array by reflection; the array itself comes back,
	 * so writing a slot changes the game's own tracks.
	 */
	static Player[] tracks() throws Exception {
		Field players = MusicPlayer.class.getDeclaredField("players");
		players.setAccessible(true);
		return (Player[]) players.get(null);
	}

	@Test
	public void soundMenuStartsAndStopsTheAreaTrack() throws Exception {
		toLevel10();
		// a track that failed to load leaves its slot empty; the others still start and stop
		Player unloaded = tracks()[0];
		tracks()[0] = null;
		try {
			press(LEFT_SOFT);
			press(DOWN);
			press(DOWN);
			press(OK);
			assertState(GameCanvas.STATE_SOUND_MENU);
			// After sound entry 1, no loaded track plays; after entries 3 and then 2, only track 1
			// plays, and the null slot 0 causes no failure along the way.
			press(DOWN);
			press(OK);
			for (int i = 1; i < 4; i++)
				assertFalse(tracks()[i].getState() == Player.STARTED);
			press(DOWN);
			press(DOWN);
			press(OK);
			press(UP);
			press(OK);
			int[] started = new int[4];
			for (int i = 1; i < 4; i++)
				started[i] = tracks()[i].getState() == Player.STARTED ? 1 : 0;
			assertArrayEquals(new int[] { 0, 1, 0, 0 }, started);
		} finally {
			tracks()[0] = unloaded;
		}
		press(RIGHT_SOFT);
		waitForPlay();
	}

	@Test
	public void helpPagesAndAboutOpenFromTheMainMenu() {
		toMainMenu();
		while (GameCanvas.menuIndex < 3)
			press(DOWN);
		press(OK);
		assertState(GameCanvas.STATE_HELP);
		// Right moves help frame 0 → 1 and stops at 1, the last page; left goes back to 0.
		press(RIGHT);
		assertEquals(1, GameCanvas.frame);
		press(RIGHT);
		assertEquals(1, GameCanvas.frame);
		press(LEFT);
		assertEquals(0, GameCanvas.frame);
		press(RIGHT_SOFT);
		toMainMenu();
		// Main-menu entry 1 is About.
		press(DOWN);
		press(OK);
		assertState(GameCanvas.STATE_ABOUT);
		press(RIGHT_SOFT);
		assertState(GameCanvas.STATE_MAIN_MENU);
	}

	@Test
	public void hidingTheScreenPausesAndTheSoftKeyResumes() {
		startFromMenu(0);
		Display display = Display.getDisplay(GameMIDlet.instance);
		display.setCurrent(new Form("call"));
		// frames(3) passes while another screen is shown, since the loop repaints regardless;
		// showing the canvas again leaves it paused until right soft.
		frames(3);
		assertState(GameCanvas.STATE_PAUSED);
		display.setCurrent(GameCanvas.instance);
		frames(3);
		assertState(GameCanvas.STATE_PAUSED);
		press(RIGHT_SOFT);
		assertState(GameCanvas.STATE_PLAYING);
	}

	@Test
	public void theLastBossDeathEndsTheGameWithTheClosingText() {
		startFromMenu(0);
		enterLevel(33, 220, 80);
		Monster boss = game().enemies[0];
		// entityType 40 is the boss in level 33; hp 1 lets one hit end it, with at most ten tries.
		assertEquals(40, boss.entityType);
		boss.hp = 1;
		for (int i = 0; i < 10 && boss.hp > 0; i++) {
			hero().hp = hero().maxHpCap;
			standAt(boss.worldX - 12, boss.worldY, 3);
			press(OK);
			frames(4);
		}
		waitFor("the closing text", () -> GameCanvas.state == GameCanvas.STATE_ENDING_TEXT);
		// No key is pressed: the closing text hands back to the main menu by itself.
		waitFor("the main menu", () -> GameCanvas.state == GameCanvas.STATE_MAIN_MENU);
	}
}
