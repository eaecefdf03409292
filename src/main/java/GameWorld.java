/*
 * Runs one level of a top-down game: the map, the player, enemies built from per-level stat
 * tables, timed hazards, moving platforms, turrets, projectile effects, short animations, the
 * story phase, cleared-level bits and the save record. Each tick, updateFrame resolves hits and
 * hazards, respawns enemies, updates enemies and the player, moves effects and points the camera.
 * renderWorld then queues the map, objects, player, enemies, effects, animations and HUD with
 * SpriteRenderer, and checks exit zones. Loading goes through handleMenuAction steps 0, 1 and 2,
 * and step 2's level rules write into map tables and turrets that step 1 loads. saveGame and
 * loadGame use one fixed-order record in the "ww" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Owns the level state shared by the update, render, dialog and persistence methods below. The
 * static vectors are shared by every instance, so reloading a level does not clear them unless a
 * method empties them explicitly.
 */
public final class GameWorld {

    /* Engine instances */
    GameCanvas canvas;
    /**
     * Built for a 240 by 320 view. Its actors, triggers, npcs and other short tables are read and
     * written directly by the zone, dialog, rule and hazard code here.
     */
    LevelScreen map;
    Player2 player;

    /* Stage */
    Monster[] enemies;
    /**
     * One row per enemy: world x, world y, the stage value also given to loadStageAssets, three
     * further stats passed to Monster.loadStats, and in column 6 the number of respawns left,
     * which updateEnemySpawns counts down. A row whose column 6 is 0 does not come back once its
     * enemy dies.
     */
    short[][] enemyData;

    /* Phase */
    byte phase = 0;

    /* Effects */
    public static Vector effects = new Vector();
    
    /**
     * The tens digit selects the asset group and the units digit the level within it. Both digits
     * feed the bit index in levelFlags and the cases in loadLevelObjects and applyLevelRules.
     */
    byte levelId = 0;
    /**
     * Shown on the HUD and stored as a single byte in the save record.
     */
    byte potions = 3;

    /* Generic Random */
    static Random random = new Random();
    
    /* Cleared level bits */
    short levelFlags;

    /* Camera */
    public boolean followTarget;
    public static int targetX, targetY;

    public static final byte FRAME_COUNT = 4;

    /*Environmental stuff*/
    boolean onPlatform = false;
    /**
     * World position of the mover the player stood on at the start of the tick. updateMovers
     * subtracts it from the mover's new position to carry the player by the same amount.
     */
    short platformX = 0;
    short platformY = 0;

    public static final byte STATE_NONE = 0;
    public static final byte STATE_PLAYING = 1;
    public static final byte STATE_PAUSED = 2;
    public static final byte STATE_CLEARED = 5;
    public static final byte STATE_SAVED = 6;
    
    /**
     * Each entry is an int[6] built by addAnimation and consumed by drawAnimations, which removes
     * the entry after its last frame.
     */
    public static Vector animations = new Vector();
    /**
     * Refilled from itemDefs by loadItemList, one entry per id in the chosen list.
     */
    public static Vector visibleItems = new Vector();
    /**
     * Holds Upgrade objects. Only their ids reach the save record, through inventoryIds.
     */
    public static Vector inventory = new Vector();

    /**
     * Element 0 holds the array's own length, and the remaining elements hold item ids. saveGame
     * writes the array as is, and loadGame uses element 0 to know how many bytes follow.
     */
    byte[] inventoryIds;
    
    /* Persistence engine */
    RecordStore recordStore;
    /**
     * Indexed by position in item.dat. restoreSaveList looks saved ids up here directly, so a
     * round trip restores the right item only when each item's id equals its position.
     */
    Upgrade[] itemDefs;

    /**
     * Every story step goes through here. Callers in talkAt call startDialog first, then this, so
     * the state set here replaces the state the dialog set on the canvas.
     */
    public void advancePhase() {
        phase++;
        GameCanvas.setState(GameCanvas.STATE_TASK_COMPLETE);
    }

    /**
     * Needs GameCanvas.instance to be set before construction. A failure in loadItems is only
     * printed, so itemDefs can stay null or hold null entries after the row that failed.
     */
    public GameWorld() {
        this.canvas = GameCanvas.instance;
        this.map = new LevelScreen(240, 320, this);
        this.player = new Player2(this);

        try {
            loadItems();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updatePlayer() {
        player.checkFinished();
    }

    public void notifyPlayer(int key) {
        player.onKey(key);
    }

    /**
     * stage / 10 picks asset group 0 to 4. The group's clip rects, frame paths and frame offsets
     * are loaded from files numbered by the group, and image 6 + group is preloaded. Stage 31
     * gives group 3: e3.dat, image 9, ef3.dat and es3.dat. Stages 30 and 31 both give group 3, so
     * they share assets.
     */
    public void loadStageAssets(byte stage) {
        Monster.clipRects[stage / 10] = loadRects("e" + stage / 10 + ".dat");

        switch (stage / 10) {
            case 0:
                Monster.imageIds[0] = 6;
                SpriteRenderer.getImage(6);
                break;
            case 1:
                Monster.imageIds[1] = 7;
                SpriteRenderer.getImage(7);
                break;
            case 2:
                Monster.imageIds[2] = 8;
                SpriteRenderer.getImage(8);
                break;
            case 3:
                Monster.imageIds[3] = 9;
                SpriteRenderer.getImage(9);
                break;
            case 4:
                Monster.imageIds[4] = 10;
                SpriteRenderer.getImage(10);
                break;
        }

        Monster.frames[stage / 10] = loadPathData("ef" + stage / 10 + ".dat");
        Monster.frameOffsets[stage / 10] = loadRects("es" + stage / 10 + ".dat");
    }

    /**
     * Builds enemies from the table picked by id. Each group the rows use has its assets loaded
     * first. Id 0 gives an empty enemy array. An id with no case leaves enemies null and only
     * prints a message, and the update and draw methods then skip enemies. The rules applied
     * afterwards follow the levelId field, not id.
     */
    public void loadLevel(int id) {
        enemies = null;
        enemyData = null;

        switch (id) {
            case 10:
                loadStageAssets((byte) 0);
                this.enemyData = new short[][]{
                    {390, 180, 0, 15, 5, 1, 2},
                    {528, 116, 0, 15, 5, 1, 2},
                    {255, 21, 0, 15, 5, 1, 2},
                    {244, -154, 0, 15, 5, 1, 2},
                    {444, -164, 0, 15, 5, 1, 2},
                    {518, -278, 0, 15, 5, 1, 2},
                    {707, -161, 0, 15, 5, 1, 2}
                };
                break;
            case 11:
                loadStageAssets((byte) 0);
                // The rows mix stage 0 and stage 20 enemies, so both groups are loaded.
                loadStageAssets((byte) 20);
                this.enemyData = new short[][]{
                    {247, 45, 0, 25, 7, 3, 2},
                    {337, -39, 0, 25, 7, 3, 2},
                    {507, -83, 0, 25, 7, 3, 2},
                    {499, -187, 0, 25, 7, 3, 2},
                    {419, 197, 0, 25, 7, 3, 2},
                    {691, 291, 0, 25, 7, 3, 2},
                    {416, -292, 20, 10, 5, 0, 2},
                    {478, 294, 20, 10, 5, 0, 2},
                    {616, 306, 20, 10, 5, 0, 2},
                    {686, 128, 20, 10, 5, 0, 2},};
                break;
            case 12:
                loadStageAssets((byte) 0);
                loadStageAssets((byte) 20);
                this.enemyData = new short[][]{
                    {205, -57, 0, 35, 9, 4, 2},
                    {334, -46, 0, 35, 9, 4, 2},
                    {404, -144, 0, 35, 9, 4, 2},
                    {184, 28, 0, 35, 9, 4, 2},
                    {498, -170, 0, 35, 9, 4, 2},
                    {261, -77, 20, 20, 8, 3, 2},
                    {381, -81, 20, 20, 8, 3, 2},
                    {448, -164, 20, 20, 8, 3, 2}
                };
                break;
            case 13:
                loadStageAssets((byte) 0);
                // Row 0 is a single unit with stage 11 and a respawn count of 0. applyLevelRules
                // refers to it as enemies[0] for this level, so it must stay first.
                loadStageAssets((byte) 11);
                this.enemyData = new short[][]{
                    {493, -253, 11, 150, 20, 8, 0},
                    {155, 49, 0, 35, 9, 4, 2},
                    {165, -19, 0, 35, 9, 4, 2},
                    {454, 206, 0, 35, 9, 4, 2},
                    {451, 7, 0, 35, 9, 4, 2},
                    {352, -20, 0, 35, 9, 4, 2},};
                break;
            case 20:
                loadStageAssets((byte) 10);
                this.enemyData = new short[][]{
                    {486, 278, 10, 50, 12, 6, 2},
                    {589, 193, 10, 50, 12, 6, 2},
                    {631, 47, 10, 50, 12, 6, 2},
                    {744, -42, 10, 50, 12, 6, 2},
                    {462, -118, 10, 50, 12, 6, 2},
                    {602, -202, 10, 50, 12, 6, 2}
                };
                break;
            case 21:
                loadStageAssets((byte) 10);
                this.enemyData = new short[][]{
                    {360, -28, 10, 60, 15, 8, 2},
                    {384, 108, 10, 60, 15, 8, 2},
                    {331, 247, 10, 60, 15, 8, 2},
                    {562, 332, 10, 60, 15, 8, 2},
                    {577, 203, 10, 60, 15, 8, 2}
                };
                break;
            case 22:
                loadStageAssets((byte) 10);
                this.enemyData = new short[][]{
                    {343, 181, 10, 65, 18, 10, 2},
                    {343, 117, 10, 65, 18, 10, 2},
                    {307, -55, 10, 65, 18, 10, 2},
                    {348, -96, 10, 65, 18, 10, 2},
                    {527, -101, 10, 65, 18, 10, 2},
                    {511, -153, 10, 65, 18, 10, 2},
                    {539, 63, 10, 65, 18, 10, 2}
                };
                break;
            case 23:
                // Stage 31 is in group 3, so image 9 and the e3, ef3 and es3 files are used here,
                // the same as levels 30 to 32.
                loadStageAssets((byte) 31);
                this.enemyData = new short[][]{
                    {306, 6, 31, 200, 40, 20, 0}
                };
                break;
            case 30:
                loadStageAssets((byte) 30);
                this.enemyData = new short[][]{
                    {200, 58, 30, 80, 20, 10, 2},
                    {295, -115, 30, 80, 20, 10, 2},
                    {492, -244, 30, 80, 20, 10, 2},
                    {524, -128, 30, 80, 20, 10, 2},
                    {632, 38, 30, 80, 20, 10, 2},
                    {464, 244, 30, 80, 20, 10, 2}
                };
                break;
            case 31:
                loadStageAssets((byte) 30);
                this.enemyData = new short[][]{
                    {226, -10, 30, 90, 25, 15, 2},
                    {448, 12, 30, 90, 25, 15, 2},
                    {457, 99, 30, 90, 25, 15, 2},
                    {407, 173, 30, 90, 25, 15, 2},
                    {403, 303, 30, 90, 25, 15, 2}
                };
                break;
            case 32:
                loadStageAssets((byte) 30);
                this.enemyData = new short[][]{
                    {236, -118, 30, 100, 30, 20, 2},
                    {268, 90, 30, 100, 30, 20, 2},
                    {500, 68, 30, 100, 30, 20, 2},
                    {518, 220, 30, 100, 30, 20, 2},
                    {439, 293, 30, 100, 30, 20, 2}
                };
                break;
            case 33:
                loadStageAssets((byte) 40);
                this.enemyData = new short[][]{
                    {241, 73, 40, 400, 40, 40, 0}
                };
                break;
            case 0:
                this.enemyData = new short[0][];
                break;
            default:
                break;
        }

        // applyLevelRules sets enemies[0].hp for some levels, so it runs only after every Monster
        // has been built and loaded.
        if (enemyData != null) {
            enemies = new Monster[enemyData.length];

            for (int i = 0; i < enemyData.length; i++) {
                enemies[i] = new Monster(this);
                enemies[i].loadStats(enemyData[i]);
            }

            applyLevelRules();
        } else {
            System.out.println("Load Enemy Data Fail");
        }
    }

    /**
     * Sets the bit at (tens * 4 + units) of levelId. Level 12 gives 1 * 4 + 2 = 6, so 64 is added.
     * The bit is added rather than OR-ed, so a level must be marked at most once; a second call
     * carries into the next bit. Level 33 uses bit 15, the sign bit of the short.
     */
    public void markCurrentCleared() {
        levelFlags += 1 << ((levelId / 10) * 4 + (levelId % 10));
    }

    /**
     * Reads the same bit that markCurrentCleared sets. A cleared level gets trigger 0's column 4
     * set to 3, and for any level except 0 the first turret is marked hit. A hit turret is drawn
     * in its hit frame and is skipped by the hit test in updateHazards.
     */
    public void applyClearedState() {
        if (((levelFlags >> ((levelId / 10) * 4 + (levelId % 10))) & 1) == 1) {
            map.triggers[0][4] = 3;

            if (levelId > 0) {
                this.turrets[0][2] = 1;
            }
        }
    }

    /**
     * Only one phase case runs, so each later phase repeats the changes of the earlier ones. On
     * level 0, zone 2 opens from phase 2, trigger 0 is set from phase 3, and zone 0 also opens at
     * phase 6. On levels 13 (from phase 3) and 23 (from phase 5), the single unit in enemies[0] is
     * set dead and zone 0 opens. Phases 0, 1 and above 6 apply only the cleared state.
     */
    public void applyLevelRules() {
        applyClearedState();

        switch (phase) {
            case 2:
                switch (levelId) {
                    case 0:
                        map.actors[2][7] = 0;
                        break;
                }
                break;
            case 3:
                switch (levelId) {
                    case 0:
                        map.actors[2][7] = 0;
                        map.triggers[0][4] = 3;
                        break;
                    case 13:
                        enemies[0].hp = 0;
                        map.actors[0][7] = 0;
                        break;
                }
                break;
            case 4:
                switch (levelId) {
                    case 0:
                        map.actors[2][7] = 0;
                        map.triggers[0][4] = 3;
                        break;
                    case 13:
                        enemies[0].hp = 0;
                        map.actors[0][7] = 0;
                        break;
                }
                break;
            case 5:
                switch (levelId) {
                    case 0:
                        map.actors[2][7] = 0;
                        map.triggers[0][4] = 3;
                        break;
                    case 13:
                        enemies[0].hp = 0;
                        map.actors[0][7] = 0;
                        break;
                    case 23:
                        enemies[0].hp = 0;
                        map.actors[0][7] = 0;
                        break;
                }
                break;
            case 6:
                switch (levelId) {
                    case 0:
                        map.actors[0][7] = 0;
                        map.actors[2][7] = 0;
                        map.triggers[0][4] = 3;
                        break;
                    case 13:
                        enemies[0].hp = 0;
                        map.actors[0][7] = 0;
                        break;
                    case 23:
                        enemies[0].hp = 0;
                        map.actors[0][7] = 0;
                        break;
                }
                break;
        }
    }

    public void updateEnemies() {
        if (enemies == null) {
            return;
        }

        for (int i = 0; i < enemies.length; i++) {
            enemies[i].update();
        }
    }

    /**
     * g only supplies the font here. Monster.draw receives no Graphics and queues through
     * SpriteRenderer.
     */
    public void drawEnemies(Graphics g) {
        g.setFont(canvas.smallFont);

        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].draw();
            }
        }
    }

    /**
     * The world is drawn translated by the camera, so everything below uses world-projected
     * coordinates. Nothing is drawn for levelId 100 and above. Drawing objects and effects also
     * advances their frame counters, so hazard damage flags and effect lifetimes move on only when
     * this runs. The HUD is anchored at cameraY + 320, the bottom of the 320-pixel view.
     */
    public void renderWorld(Graphics g, boolean player) {
        g.translate(-LevelScreen.cameraX, -LevelScreen.cameraY);

        if (levelId < 100) {
            map.render(g);

            drawObjects();

            if (player) {
                this.player.draw();
            }

            drawEnemies(g);

            updateAnimationFrames(effects);
            drawAnimations(g);
            drawHud(g, LevelScreen.cameraX, LevelScreen.cameraY + 320);

            enterTriggerZone();
        }
    }

    /**
     * Finds the first enabled zone holding the player's point. Its column 4 becomes the new
     * levelId, and columns 5 and 6 become the player's new world position. Only the fade-out state
     * is set here, so whatever loads the level must run after it.
     */
    public void enterTriggerZone() {
        if (map.actors == null) {
            return;
        }

        int index = 0;

        for (index = 0; index < map.actors.length; index++) {
            // Column 7 equal to 1 disables a zone. The level rules and the NPC actions open one
            // by setting it to 0.
            if (map.actors[index][7] == 1) {
                continue;
            }

            // A 0 by 0 rectangle turns this into a point-in-zone test for the player's world
            // position.
            if (SpriteRenderer.rectsOverlap(player.worldX, player.worldY, 0, 0, map.actors[index][0],
                    map.actors[index][1], map.actors[index][2], map.actors[index][3])) {
                break;
            }
        }

        if (index >= map.actors.length) {
            return;
        }

        // The narrowing cast keeps only the low byte of the zone's column 4.
        this.levelId = (byte) this.map.actors[index][4];
        this.player.worldX = this.map.actors[index][5];
        this.player.worldY = this.map.actors[index][6];

        GameCanvas.setState(GameCanvas.STATE_SCENE_FADE_OUT);
    }

    /**
     * A dead enemy with respawns left comes back at its table position only while that spot is off
     * screen. Row (390, 180) checks the point (380, 185), which projects to (380 - 185, (380 +
     * 185) >> 1) = (195, 282), with a 30 by 35 box.
     */
    public void updateEnemySpawns() {
        if (enemies == null) {
            return;
        }

        for (int index = 0; index < this.enemies.length; index++) {
            if (this.enemies[index].hp <= 0 && this.enemyData[index][6] > 0) {

                if (!SpriteRenderer.isInView(differenceOf(this.enemyData[index][0] - 10, this.enemyData[index][1] + 5), averageOf(this.enemyData[index][0] - 10, this.enemyData[index][1] + 5), 30, 35, 36)) {
                    enemies[index].loadStats(enemyData[index]);
                    enemyData[index][6]--;
                }
            }
        }
    }

    /**
     * While dialog text is shown the whole world holds still. Hits and hazard damage are resolved
     * before enemies and the player move, so they use the previous tick's positions.
     */
    public void updateFrame() {

        if (GameCanvas.textActive) {
            return;
        }

        updateAll();
        updateEnemySpawns();

        updateEnemies();

        player.update();

        advanceAnimations(effects);

        if (followTarget) {
            map.followTarget(targetX, targetY);
        } else {
            // Without a fixed target the camera follows the player's screen position, offset by
            // half the frame width to centre it horizontally.
            map.followTarget(player.screenX + player.frameWidth / 2, player.screenY);
        }
    }

    /**
     * Resets the canvas text cursor so the new dialog starts at its first character, then puts the
     * player in state 9.
     */
    public void startDialog(int id) {
        GameCanvas.textLine = 0;
        GameCanvas.textIndex = 0;
        GameCanvas.blinkTick = 0;
        GameCanvas.charCount = 0;
        GameCanvas.dialogIndex = (byte) id;
        GameCanvas.textActive = true;

        player.setState((byte) 9);
    }

    /**
     * Returns true while a dialog is open, which swallows the input, and also for any NPC touched,
     * even when its column 5 matches no case. Only the first NPC whose box holds (x, y) is
     * handled.
     */
    public boolean talkAt(int x, int y) {
        if (GameCanvas.textActive) {
            return true;
        }

        if (map.npcs == null) {
            return false;
        }

        for (int index = 0; index < map.npcs.length; index++) {
            // Each NPC has a fixed 10 by 10 touch box at its columns 0 and 1.
            if (SpriteRenderer.rectsOverlap(x, y, 0, 0, map.npcs[index][0], map.npcs[index][1], 10, 10)) {
                // Column 5 of the touched NPC selects which dialog opens. startDialog only starts
                // that dialog, while advancePhase moves the story on.
                switch (map.npcs[index][5]) {
                    case 0:
                        if (phase == 0) {
                            startDialog(0);
                            advancePhase();
                            break;
                        } else {
                            startDialog(1);
                        }
                        break;
                    case 10:
                        startDialog(103);
                        break;
                    case 9:

                        // For this NPC kind, odd phases 1, 3 and 5 show a dialog and advance the
                        // story. Even phases only repeat a dialog and leave the phase as it is.
                        switch (phase) {
                            case 1:
                                startDialog(11);
                                map.actors[2][7] = 0;
                                advancePhase();
                                break;
                            case 3:
                                startDialog(13);
                                advancePhase();
                                // The camera is pointed at trigger 0's projected position, and its
                                // column 4 is set to 1. updateHazards does the same for the
                                // trigger at a turret's index.
                                setTarget(differenceOf(map.triggers[0][0], map.triggers[0][1]), averageOf(map.triggers[0][0], map.triggers[0][1]));
                                map.triggers[0][4] = 1;
                                break;
                            case 5:
                                startDialog(15);
                                map.actors[0][7] = 0;
                                advancePhase();
                                break;
                            case 2:
                                startDialog(12);
                                break;
                            case 4:
                                startDialog(14);
                                break;
                            case 6:
                                startDialog(16);
                                break;
                            case 0:
                                startDialog(10);
                                break;
                        }

                        break;
                    case 8:
                        startDialog(102);
                        break;
                    case 7:
                        startDialog(40);
                        break;
                    case 6:
                        startDialog(30);
                        break;

                    case 5:
                        startDialog(50);
                        break;
                    case 4:
                        startDialog(20);
                        break;
                    case 3:
                        startDialog(60);
                        // Refills hp and mp to their caps as well as opening dialog 60.
                        player.hp = player.maxHpCap;
                        player.mp = player.maxMpCap;
                        break;
                    case 2:
                        startDialog(101);
                        break;
                    case 1:
                        startDialog(100);
                        break;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Contact damage comes only from living enemies in state 10 whose step equals their group's
     * attack step. The player's box is 10 by 10, shifted left 5 and down 5 from the world point.
     * Called from updateAll after checkEnemyHits, so enemies killed this tick do no damage.
     */
    private void updateCollisions() {

        if (player.hp <= 0) {
            return;
        }

        for (int index = 0; index < enemies.length; index++) {

            if (enemies[index].hp <= 0) {
                continue;
            }

            if (enemies[index].state != 10) {
                continue;
            }

            int attack = 0;
            // The enemy's attack frame (its step) that deals contact damage depends on its group:
            // 2 for groups 0, 1 and 3, and 1 for group 2. Group 4 is skipped below and never deals
            // contact damage here.
            switch (enemies[index].entityType / 10) {
                case 0:
                    attack = 2;
                    break;
                case 1:
                    attack = 2;
                    break;
                case 2:
                    attack = 1;
                    break;
                case 3:
                    attack = 2;
                    break;
            }
            if (enemies[index].step != attack) {
                continue;
            }

            // Group 4 leaves attack at 0, and this test also stops such an enemy from dealing
            // damage when its step is 0.
            if (enemies[index].entityType / 10 == 4) {
                continue;
            }

            if (SpriteRenderer.rectsOverlap(player.worldX - 5,
                    player.worldY + 5, 10, 10, enemies[index].hitX, enemies[index].hitY, enemies[index].hitW, enemies[index].hitH)) {
                player.takeDamage(enemies[index].attack);
            }

        }

        // Walks backwards so that removing an effect does not skip the next one. An effect that
        // touches the player's 9 by 9 box is spent: it spawns animation kind 1, is removed and
        // deals 40 damage.
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] effect = (int []) effects.elementAt(i);

            if (SpriteRenderer.rectsOverlap(player.worldX, player.worldY, 9, 9, effect[0], effect[1], effect[4], effect[5])) {
                addAnimation(player.worldX, player.worldY, 1, 0, 0);
                effects.removeElementAt(i);
                player.takeDamage(40);
            }
        }
    }

    /**
     * What the player does to enemies depends on player.state. State 10 strikes on steps 2 and 6
     * using the box from layoutActor against a 20 by 10 box under each enemy. State 12 bursts on
     * step 10. State 20 hits every on-screen enemy on steps divisible by 3.
     */
    private void checkEnemyHits() {
        if (enemies == null) {
            return;
        }

        for (int index = 0; index < enemies.length; index++) {
            if (enemies[index].hp <= 0) {
                continue;
            }

            switch (player.state) {

                case 10:

                    if (!SpriteRenderer.rectsOverlap(player.hitX, player.hitY, player.hitW, player.hitH,
                            enemies[index].worldX - 10, enemies[index].worldY, 20, 10)) {
                        continue;
                    }

                    if (player.step != 2 && player.step != 6) {
                        continue;
                    }

                    int knockbackX = 0;
                    int knockbackY = 0;

                    // Facing codes are 0 = up (-y), 1 = left (-x), 2 = down (+y) and 3 = right
                    // (+x). The same codes are used in handleCollision, isPastBound and
                    // advanceAnimations.
                    switch (player.facing) {
                        case 0:
                            knockbackY = -10;
                            break;
                        case 1:
                            knockbackX = -10;
                            break;
                        case 2:
                            knockbackY = 10;
                            break;
                        case 3:
                            knockbackX = 10;
                            break;
                    }

                    // Only the second strike step pushes the enemy 10 pixels along the facing.
                    // Step 2 deals damage without knockback.
                    if (player.step == 6) {
                        enemies[index].move(knockbackX, knockbackY);
                    }

                    enemies[index].takeDamage(player.attack, false);
                    // Moves on to the next enemy, so one strike can damage several enemies whose
                    // boxes overlap the hit box.
                    continue;

                case 12:

                    if (player.step != 10) {
                        continue;
                    }

                    if (!SpriteRenderer.isInView(enemies[index].screenX, enemies[index].screenY, enemies[index].frameWidth, enemies[index].frameHeight, 36)) {
                        continue;
                    }

                    // The magic burst at step 10 hits only the first on-screen enemy in front of
                    // the player, then returns.
                    if (!isPastBound(player.facing, player.worldX, player.worldY, enemies[index].worldX, enemies[index].worldY)) {
                        continue;
                    }

                    addAnimation(enemies[index].worldX, enemies[index].worldY, 0, 0, 0);
                    enemies[index].takeDamage(30, false);
                    return;

                case 20:
                    if (!SpriteRenderer.isInView(enemies[index].screenX, enemies[index].screenY, enemies[index].frameWidth, enemies[index].frameHeight, 36)) {
                        continue;
                    }

                    if (player.step % 3 != 0) {
                        continue;
                    }

                    addAnimation(enemies[index].worldX, enemies[index].worldY, 0, 0, 0);
                    enemies[index].takeDamage(20, false);
                    // This break only leaves the switch. The loop goes on, so every on-screen
                    // living enemy takes 20 on steps 0, 3, 6 and so on.
                    break;

            }
        }
    }

    /**
     * Player attacks are resolved first, then enemy contact and effects, then hazards, which also
     * move platforms and carry the player.
     */
    public void updateAll() {
        checkEnemyHits();
        updateCollisions();
        updateHazards();
    }

    /* Objects */
    public boolean overlaps(int x, int y, int width, int height, int xw, int yw) {

        // The point (x, y) is tested as a zero-size rectangle against each map table in turn. The
        // first table that reports a hit returns true.
        if (map.platforms != null) {
            if (map.collideRect(x, y, 0, 0, map.platforms, xw, yw)) {
                return true;
            }
        }

        if (map.triggers != null) {
            if (map.collideRect(x, y, 0, 0, map.triggers, xw, yw)) {
                return true;
            }
        }

        if (map.npcs != null) {
            if (map.collideRect(x, y, 0, 0, map.npcs, xw, yw)) {
                return true;
            }
        }

        if (map.crates != null) {
            if (map.collideRect(x, y, 0, 0, map.crates, xw, yw)) {
                return true;
            }
        }

        if (map.switches != null) {
            if (map.collideRect(x, y, 0, 0, map.switches, xw, yw)) {
                return true;
            }
        }

        if (map.pickups != null) {
            if (map.collideRect(x, y, 0, 0, map.pickups, xw, yw)) {
                return true;
            }
        }

        if (map.rocks != null) {
            if (map.collideRect(x, y, 0, 0, map.rocks, xw, yw)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Bumper rows are x, y, frame counter, and a flag (0 = harmful). Spinner rows add a hit width
     * and height. Mover rows are x, y, a flag (0 = moving) and a facing code. Turret rows are x,
     * y, a hit flag and a variant.
     */
    short[][] bumpers;
    short[][] spinners;
    short[][] movers;
    short[][] turrets;
    /**
     * The base frame 5 is drawn on every call. Counters 0 to 6 add the rising frames chosen by
     * dirs, with offsets from xs and ys. Reaching 7 sets the flag to 1 (harmless), and reaching 20
     * resets both, which gives a 20-tick cycle. A bumper that starts at counter 9 with flag 0
     * stays harmful until its counter wraps at 20.
     */
    public void drawBumpers() {
        final byte TOTAL = 7;

        final byte[] dirs = {
            0, 1, 0, 1, 2, 3, 4
        };

        final byte[] ys = {
            0, 0, 0, 0, 0, -7, -17
        };

        final byte[] xs = {
            0, 0, 0, 0, 1, 2, 1
        };

        for (int i = 0; i < bumpers.length; i++) {
            SpriteRenderer.addShortRegion(56, bumpers[i][0] - bumpers[i][1], (bumpers[i][0] + bumpers[i][1] + 4) / 2 + 2, this.bumperFrames[5], 36, (byte) 0, GameCanvas.packSprite(bumpers[i][0], bumpers[i][1], 4, 4));

            if (bumpers[i][2] < TOTAL) {
                SpriteRenderer.addShortRegion(56, bumpers[i][0] - bumpers[i][1] + xs[bumpers[i][2]], (bumpers[i][0] + bumpers[i][1] + 4) / 2 + ys[bumpers[i][2]], this.bumperFrames[dirs[bumpers[i][2]]], 36, (byte) 0, GameCanvas.packSprite(bumpers[i][0], bumpers[i][1], 4, 4));
            }

            bumpers[i][2]++;

            if (bumpers[i][2] == TOTAL) {
                bumpers[i][3] = 1;
            } else if (bumpers[i][2] == 20) {
                bumpers[i][3] = 0;
                bumpers[i][2] = 0;
            }
        }
    }

    /**
     * Counters 0 to 3 also copy the current hit size from ws and hs into columns 4 and 5 for
     * updateHazards. At 4 the flag turns harmless, and at 20 the cycle restarts. While harmless
     * the last size, 34 by 13, stays in the row.
     */
    public void drawSpinners() {
        final byte TOTAL = 4;

        final byte[] dirs = {
            3, 0, 1, 2
        };

        final byte[] ys = {
            0, 0, 0, 4
        };

        final byte[] xs = {
            0, 12, 16, 13
        };

        final short[] ws = {
            16, 30, 38, 34
        };

        final short[] hs = {
            7, 13, 15, 13
        };

        for (int i = 0; i < spinners.length; i++) {
            SpriteRenderer.addShortRegion(57, spinners[i][0] - spinners[i][1] - 11, (spinners[i][0] + spinners[i][1] + 0) / 2, this.spinnerFrames[4], 36, (byte) 0, GameCanvas.packSprite(spinners[i][0], spinners[i][1], 0, 0));

            if (spinners[i][2] < TOTAL) {
                spinners[i][4] = ws[spinners[i][2]];
                spinners[i][5] = hs[spinners[i][2]];

                SpriteRenderer.addShortRegion(57, spinners[i][0] - spinners[i][1], (spinners[i][0] + spinners[i][1] + spinners[i][4]) / 2, this.spinnerFrames[dirs[spinners[i][2]]], 36, (byte) 0, GameCanvas.packSprite(spinners[i][0], spinners[i][1], spinners[i][4], spinners[i][5]));
            }

            spinners[i][2]++;

            if (spinners[i][2] == TOTAL) {
                spinners[i][3] = 1;
            } else if (spinners[i][2] == 20) {
                spinners[i][3] = 0;
                spinners[i][2] = 0;
            }
        }
    }

    /**
     * A moving row travels 4 pixels per tick along its facing. It then probes its leading edge: 18
     * is added to x when facing 3 and taken from y when facing 0. The probe point is projected and
     * given to map.isWalkable. When that returns true, the mover is snapped to the 10-pixel grid
     * and its facing reversed. A player standing on it at the start of the tick is carried by the
     * same amount.
     */
    public void updateMovers() {
        /*Directions change on collision*/
        //if over, add to platformX/Y and take a copy

        this.onPlatform = false;

        for (int index = 0; index < this.movers.length; index++) {

            boolean copy = false;

            if (SpriteRenderer.rectsOverlap(player.worldX, player.worldY, 0, 0, this.movers[index][0],
                    this.movers[index][1], 18, 18)) {
                platformX = movers[index][0];
                platformY = movers[index][1];
                copy = true;
                this.onPlatform = true;
            }

            if (movers[index][2] == 0) {
                switch (movers[index][3]) {
                    case 0:
                        movers[index][1] -= 4;
                        break;
                    case 1:
                        movers[index][0] -= 4;
                        break;
                    case 2:
                        movers[index][1] += 4;
                        break;
                    case 3:
                        movers[index][0] += 4;
                        break;
                }

                int ox = differenceOf(movers[index][0] + ((movers[index][3] == 3) ? 18 : 0), movers[index][1] + ((movers[index][3] == 0) ? -18 : 0));
                int oy = averageOf(movers[index][0] + ((movers[index][3] == 3) ? 18 : 0), movers[index][1] + ((movers[index][3] == 0) ? -18 : 0));

                if (map.isWalkable(ox, oy)) {
                    switch (movers[index][3]) {
                        case 0:
                            // The 5000 offset keeps negative y positive before the division,
                            // because Java division truncates toward zero. For facing 2 and y =
                            // -44: (4956 / 10) * 10 - 5000 - 1 = -51.
                            movers[index][1] = (short) (((movers[index][1] - 18 + 5000) / 10) * 10 - 5000 + 10 + 1 + 18);
                            break;
                        case 1:
                            movers[index][0] = (short) ((movers[index][0] / 10) * 10 + 10 + 1);
                            break;
                        case 2:
                            movers[index][1] = (short) (((movers[index][1] + 5000) / 10) * 10 - 5000 - 1);
                            break;
                        case 3:
                            movers[index][0] = (short) (((movers[index][0] + 18) / 10) * 10 - 1 - 18);
                            break;
                    }

                    // Adding 2 modulo 4 reverses the facing: 0 and 2 swap, and 1 and 3 swap.
                    movers[index][3] = (short) ((movers[index][3] + 2) % 4);
                }

                // The player moves by the mover's change since the start of the tick. This happens
                // only for moving rows, so a stopped mover carries nothing.
                if(copy){
                    player.worldX += (movers[index][0] - platformX);
                    player.worldY += (movers[index][1] - platformY);
                    platformX = movers[index][0];
                    platformY = movers[index][1];
                    copy = false;
                }
            }
        }
    }

    public void drawMovers() {
        for (int i = 0; i < movers.length; i++) {
            SpriteRenderer.addImage(58, movers[i][0] - movers[i][1], (movers[i][0] + movers[i][1] + 18) / 2 + 5, 36, (byte) 0, GameCanvas.packSprite(movers[i][0], movers[i][1], 18, 18));
        }
    }

    /**
     * Point test against each mover's 18 by 18 square. Returns false when the level has no movers.
     */
    public boolean hitsMover(int x, int y) {
        if (movers == null) {
            return false;
        }

        for (int index = 0; index < movers.length; index++) {

            if (SpriteRenderer.rectsOverlap(x, y, 0, 0, movers[index][0], movers[index][1], 18, 18)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The effect index is hit flag + variant * 2. Variant 0 draws effect 0, or effect 1 once hit.
     * Variant 1, as on level 20, draws effect 2, or effect 3 once hit.
     */
    public void drawTurrets() {
        for (int i = 0; i < turrets.length; i++) {

            drawEffect(
                    turrets[i][0] - turrets[i][1], (turrets[i][0] + turrets[i][1] + 14) / 2, turrets[i][2] + ((turrets[i][3]) * 2), GameCanvas.packSprite(turrets[i][0], turrets[i][1], 14, 7));
        }
    }

    /**
     * All four tables are cleared first, so a level with no case here has no objects. The draw and
     * update methods check each table for null.
     */
    public void loadLevelObjects() {
        bumpers = null;
        spinners = null;
        movers = null;
        turrets = null;

        switch (levelId) {
            case 11:
                turrets = new short[][]{
                    {382, -304, 0, 0}
                };
                break;
            case 13:
                turrets = new short[][]{
                    {134, 64, 0, 0}
                };
                break;
            case 20:
                turrets = new short[][]{
                    {394, 256, 0, 1}
                };
                break;
            case 22:
                movers = new short[][]{
                    {296, 6, 0, 2},
                    {411, -91, 0, 3},
                    {510, -44, 0, 2}
                };
                break;

            case 30:
                bumpers = new short[][]{
                    {503, -125, 0, 0},
                    {505, -155, 3, 0},
                    {508, -182, 5, 0},
                    {649, 43, 7, 0},
                    {288, -34, 9, 0},
                    {457, 109, 0, 0},
                    {468, 242, 3, 0},
                    {582, 270, 5, 0}
                };

                spinners = new short[][]{
                    {183, 9, 0, 0, 0, 0},
                    {259, -97, 0, 0, 0, 0},
                    {541, -325, 0, 0, 0, 0}
                };

                movers = new short[][]{
                    {361, -151, 0, 3},
                    {621, 143, 0, 2}
                };
                break;

            case 31:
                bumpers = new short[][]{
                    {431, 179, 0, 0},
                    {418, 176, 0, 0},
                    {405, 171, 0, 0},
                    {393, 169, 0, 0}
                };

                spinners = new short[][]{
                    {277, -95, 0, 0, 0, 0},
                    {277, -118, 0, 0, 0, 0},
                    {132, 0, 0, 0, 0, 0},
                    {132, 19, 0, 0, 0, 0}
                };

                movers = new short[][]{
                    {355, 15, 0, 1}
                };
                break;

            case 32:
                movers = new short[][]{
                    {256, -14, 0, 2},
                    {409, 95, 0, 3}
                };
                break;

            case 33:
                bumpers = new short[][]{
                    {255, 115, 0, 0},
                    {251, 13, 3, 0},
                    {319, 69, 5, 0},
                    {188, 52, 7, 0}
                };

                break;
        }
    }

    /**
     * Bumpers and spinners hurt the player with 20 on every tick that their flag is 0 and the
     * boxes overlap. The flags change only when drawObjects runs. Turrets react only to a strike
     * on steps 2 or 6. A turret that is hit is marked, points the camera at the trigger with the
     * same index and sets that trigger's column 4 to 1, so each turret needs a matching row in
     * map.triggers.
     */
    public void updateHazards() {

        if (this.bumpers != null) {
            for (int i = 0; i < this.bumpers.length; i++) {
                if (this.bumpers[i][3] == 0) {
                    if (SpriteRenderer.rectsOverlap(player.worldX - 5,
                            player.worldY + 5, 10, 10, bumpers[i][0], bumpers[i][1], 4, 4)) {
                        this.player.takeDamage(20);
                    }
                }
            }
        }

        if (this.spinners != null) {
            for (int i = 0; i < this.spinners.length; i++) {
                if (this.spinners[i][3] == 0) {
                    if (SpriteRenderer.rectsOverlap(player.worldX - 5,
                            player.worldY + 5, 10, 10, this.spinners[i][0], this.spinners[i][1], this.spinners[i][4], this.spinners[i][5])) {
                        this.player.takeDamage(20);
                    }
                }
            }
        }

        if (movers != null) {
            updateMovers();
        }

        if (turrets != null) {
            if (player.state == 10 && (player.step == 2 || player.step == 6)) {
                for (int index = 0; index < this.turrets.length; index++) {
                    if (this.turrets[index][2] != 0) {
                        continue;
                    }
                    if (SpriteRenderer.rectsOverlap(player.hitX, player.hitY, player.hitW, player.hitH, this.turrets[index][0], this.turrets[index][1], 21, 18)) {
                        turrets[index][2] = 1;
                        setTarget(differenceOf(map.triggers[index][0], map.triggers[index][1]), averageOf(map.triggers[index][0], map.triggers[index][1]));
                        map.triggers[index][4] = 1;
                    }
                }
            }
        }
    }

    public void drawObjects() {

        if (this.bumpers != null) {
            drawBumpers();
        }

        if (this.spinners != null) {
            drawSpinners();
        }

        if (this.movers != null) {
            drawMovers();
        }

        if (this.turrets != null) {
            drawTurrets();
        }
    }

    public void setTarget(int x, int y) {
        followTarget = true;
        targetX = x;
        targetY = y;
    }

    /**
     * Each five-byte group draws one part: hazardFrames entry at byte 0, placed at the offsets in
     * bytes 1 and 2. The loop steps by five, so the ten-byte tables draw two parts each.
     */
    private void drawEffect(int x, int y, int index, long bounds) {
        byte[] data = null;

        switch (index) {
            case 0:
                data = new byte[]{
                    0, 0, 0, 0, 0, 3, 3, -9, 11, 0
                };
                break;
            case 1:
                data = new byte[]{
                    0, 0, 0, 0, 0, 5, 10, -8, 1, 0
                };
                break;
            case 2:
                data = new byte[]{
                    1, 5, 0, 0, 0, 2, 0, -10, 5, 0
                };
                break;
            case 3:
                data = new byte[]{
                    1, 5, 0, 0, 0, 4, 0, 0, 5, 0
                };
                break;
        }

        /* id, x, y */
        for (int i = 0; i < data.length; i += 5) {
            SpriteRenderer.addShortRegion(59, x + data[i + 1],
                    y + data[i + 2], hazardFrames[data[i]], 36, (byte) 0, bounds);
        }
    }

    public void layoutActor(Actor actor) {
        // Puts a square of side 2 * radius next to the actor on its facing side. With radius 5 and
        // facing 1: hitX = worldX - 10, hitY = worldY + 5, 10 by 10.
        switch (actor.facing) {
            case 0:
                actor.hitX = actor.worldX - actor.radius;
                actor.hitY = actor.worldY;
                actor.hitW = actor.radius * 2;
                actor.hitH = actor.radius * 2;
                break;

            case 1:
                actor.hitX = actor.worldX - 2 * actor.radius;
                actor.hitY = actor.worldY + actor.radius;
                actor.hitW = actor.radius * 2;
                actor.hitH = actor.radius * 2;
                break;

            case 2:
                actor.hitX = actor.worldX - actor.radius;
                actor.hitY = actor.worldY + actor.radius * 2;
                actor.hitW = actor.radius * 2;
                actor.hitH = actor.radius * 2;
                break;

            case 3:
                actor.hitX = actor.worldX;
                actor.hitY = actor.worldY + actor.radius;
                actor.hitW = actor.radius * 2;
                actor.hitH = actor.radius * 2;
                break;
        }
    }
        
    /* User interface */

    /* HUD */
    short[][] uiFrames = {
        {0, 0, 159, 22},
        {0, 22, 85, 11},
        {0, 33, 85, 5},
        {87, 27, 11, 11},
        {112, 27, 11, 11}, 
		{99, 27, 11, 11},
        {125, 27, 12, 11}
    };

    /**
     * Every part is placed relative to the horizontal centre of the view: the 159-pixel frame
     * starts 80 pixels left of it, and the potion count sits 69 pixels right of it. Anchor 36 is
     * Graphics.BOTTOM | Graphics.LEFT.
     */
    final void drawHud(Graphics g, int x, int y) {
        SpriteRenderer.addShortRegion(16, x + LevelScreen.viewWidth / 2 - 80, y, this.uiFrames[0], 36, (byte) 0, GameCanvas.packSprite(5000, 5000, 0, 0));
        // The bar width scales to 85 pixels, multiplied before dividing to keep precision. hp 30
        // of 120 gives 21 pixels. maxHpCap and maxMpCap must not be 0.
        SpriteRenderer.addImageRegion(16, x + LevelScreen.viewWidth / 2 - 42, y - 9, 0, 22, 85 * player.hp / player.maxHpCap, 11, 36, (byte) 0, GameCanvas.packSprite(5000, 5000, 0, 0));
        SpriteRenderer.addImageRegion(16, x + LevelScreen.viewWidth / 2 - 42, y - 3, 0, 33, 85 * player.mp / player.maxMpCap, 5, 36, (byte) 0, GameCanvas.packSprite(5000, 5000, 0, 0));

        // attackMode 0 to 2 picks icon frames 3 to 5. Frame 6 is the potion icon.
        SpriteRenderer.addShortRegion(16, x + LevelScreen.viewWidth / 2 - 73, y - 6, this.uiFrames[player.attackMode + 3], 36, (byte) 0, GameCanvas.packSprite(5000, 5000, 0, 0));
        SpriteRenderer.addShortRegion(16, x + LevelScreen.viewWidth / 2 + 56, y - 6, this.uiFrames[6], 36, (byte) 0, GameCanvas.packSprite(5000, 5000, 0, 0));

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawNumber lays the digits out left to
        // right starting at this point.
        drawNumber((byte) 34, potions, x + LevelScreen.viewWidth / 2 + 69, y - 16, 0, 20, GameCanvas.packSprite(5000, 5000, 0, 0));
    }

    /**
     * Level loading is split into steps for the caller to run in turn: 0 drops animations and
     * images and reloads the player's assets, 1 loads the map and hazard objects, and 2 builds the
     * enemies and applies the level rules. Step 2 writes into the map tables and turrets, so it
     * must follow step 1.
     */
    public void handleMenuAction(byte id) {
        switch (id) {
            case 0:
                this.onPlatform = false;
                animations.removeAllElements();
                SpriteRenderer.clearAllImages();
                player.loadAssets(levelId);
                break;
            case 1:
                map.loadLevel(levelId);
                loadLevelObjects();
                break;
            case 2:
                loadLevel(levelId);
                break;
        }
    }

    //visibleItems
    public void loadItemList(byte special) {
        // The list is rebuilt from itemDefs by index each time. Lists 0 and 2 end in zeros, so
        // they include itemDefs[0] several times: list 2 yields nine entries, and the last five
        // are the same item.
        visibleItems.removeAllElements();
        byte[] ids = null;

        switch (special) {
            case 0:
                ids = new byte[]{16, 17, 18, 19, 20, 21, 0, 0, 0, 0, 0};
                break;
            case 1:
                ids = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
                break;
            case 2:
                ids = new byte[]{9, 10, 14, 15, 0, 0, 0, 0, 0};
                break;
        }

        for (int idx = 0; idx < ids.length; idx++) {
            visibleItems.addElement(itemDefs[ids[idx]]);
        }
    }

    public void drawAnimations(Graphics g) {

        // Walks backwards so removeElementAt does not skip an entry. Entry layout: x, y, frame
        // counter, then addAnimation's kind, mirror flag and number shown.
        for (int index = animations.size() - 1; index >= 0; index--) {
            int[] data = (int[]) animations.elementAt(index);
            int id = -1;
            byte[] frames = null;
            byte[][] regions = null;
            byte[] x1 = null, x2 = null, y1 = null;

            // data[3] picks the clip table, the frame sequence and per-frame offsets. x1 is used
            // when data[4] is 0 and x2 when the image is mirrored. The position is projected as x
            // - y, (x + y) / 2, and each call draws one frame and advances data[2].
            switch (data[3]) {
                case 0:
                    regions = player.magicClipData;
                    frames = new byte[]{8, 10, 11};
                    y1 = new byte[]{0, 0, 0};
                    x1 = new byte[]{-7, -14, -19};
                    x2 = new byte[]{0, -8, -14};
                    id = 49;
                    break;

                case 1:
                    regions = new byte[][]{{0, 0, 12, 12}, {12, 0, 14, 14}};
                    frames = new byte[]{0, 1};
                    y1 = new byte[]{-25, -24};
                    x1 = new byte[]{0, -1};
                    x2 = new byte[]{0, -1};
                    id = 52;
                    break;

                case 2:
                    // Kind 2 draws data[5] as a number that rises 12 pixels per tick, at offsets
                    // -12, -24 and -36. After the third frame the entry is removed.
                    byte[] data2 = {-12, -24, -36};
                    drawNumber((byte) 35, data[5], data[0], data[1] + data2[data[2]], 0, 20, GameCanvas.packSprite(5000, 5000, 0, 0));
                    if (++data[2] == data2.length) {
                        animations.removeElementAt(index);
                    }
                    continue;

                case 5:
                    regions = new byte[][]{
                        {0, 0, 20, 17},
                        {20, 0, 17, 21}
                    };
                    frames = new byte[]{0, 1};
                    y1 = new byte[]{-15, -13};
                    x1 = new byte[]{-8, -6};
                    x2 = new byte[]{0, 1};
                    id = 13;
                    break;

                case 6:
                    regions = new byte[][]{
                        {0, 0, 13, 13},
                        {13, 0, 29, 27},
                        {42, 0, 41, 30},
                        {0, 27, 45, 28},
                        {45, 31, 38, 22}
                    };
                    frames = new byte[]{0, 1, 2, 3, 4};
                    y1 = new byte[]{0, -1, -2, -7, -9};
                    x1 = new byte[]{0, -9, -13, -14, -10};
                    x2 = new byte[]{0, -7, -15, -18, -15};
                    id = 2;
                    break;
            }

            SpriteRenderer.addImageRegion(id, data[0] - data[1] + ((data[4] == 0) ? x1[data[2]] : x2[data[2]]),
                    (data[0] + data[1]) / 2 + y1[data[2]], SpriteRenderer.unsignedByte(regions[frames[data[2]]][0]), SpriteRenderer.unsignedByte(regions[frames[data[2]]][1]), SpriteRenderer.unsignedByte(regions[frames[data[2]]][2]), SpriteRenderer.unsignedByte(regions[frames[data[2]]][3]), 0x20 | 4, (data[4] == 0) ? (byte) 0 : (byte) 1, GameCanvas.packSprite(data[0], data[1], 0, 0));

            if (++data[2] == frames.length) {
                animations.removeElementAt(index);
            }
        }
    }

    /**
     * New entries start at frame 0. The mirror argument only selects the other offset table and
     * the flipped transform.
     */
    public static void addAnimation(int x, int y, int kind, int mirror, int number) {
        animations.addElement(
                new int[]{
                    x, y,
                    0, kind, mirror, number
                }
        );
    }

    /**
     * Each five-byte group gives a playerFrames index, an x offset, a y offset, a mirrored x
     * offset used when inv is true, and a flag that picks transform 0 when 1 and transform 1
     * otherwise. All parts share the depth value y + 18. Id 7 draws nothing.
     */
    private void drawPlayerSprite(int x, int y, int id, boolean inv) {
        byte[] data = null;
        switch (id) {
            case 0:
                data = new byte[]{
                    2, 4, -26, 11, 0, 0, 0, 0, 0, 0
                };
                break;

            case 1:
                data = new byte[]{
                    1, 8, -8, 3, 0,
                    4, 12, -30, 8, 0,
                    4, 0, -37, 20, 0,
                    3, 13, -39, 5, 0,
                    4, 20, -37, 0, 1,
                    2, 4,
                    -51, 21, 0,
                    5, 12, 0, 6, 0
                };
                break;
            case 2:
                data = new byte[]{
                    5, 15, -1, 7, 0,
                    4, 11, -10, 13, 0,
                    4, 3, -17, 21, 0,
                    4, 24, -17, 0, 0,
                    3, 18, -19, 4, 0,
                    2, 0,
                    -28, 29, 0,
                    4, 15, 0, 9, 1
                };
                break;

            case 3:
                data = new byte[]{
                    5, 10, -9, 13, 0,
                    4, 14, 0, 11, 0,
                    4, 9, -16, 16, 1,
                    3, 15, -6, 8, 0,
                    4, 25, -7, 0, 0,
                    2, 0,
                    -20, 30, 0,
                    4, 1, -4, 24, 0
                };
                break;

            case 4:
                data = new byte[]{
                    5, 13, -2, 16, 0,
                    4, 16, 0, 15, 0,
                    4, 31, -4, 0, 1,
                    3, 19, -8, 10, 0,
                    4, 2, -7, 29, 0,
                    4, 7,
                    -15, 24, 1,
                    2, 0,
                    -9, 36, 0
                };
                break;

            case 5:
                data = new byte[]{
                    5, 14, -3, 19, 0,
                    4, 19, 0, 16, 0,
                    4, 35, -4, 0, 0,
                    4, 2, -11, 33, 0,
                    4, 10, -16, 25, 1,
                    3, 23, -15, 10, 0,
                    2, 0,
                    -18,
                    40, 0,};
                break;

            case 7:
                return;
        }

        /* id, x, y */
        for (int i = 0; i < data.length; i += 5) {
            SpriteRenderer.addByteRegion(2, x + data[i + ((inv) ? 3 : 1)],
                    y + data[i + 2], playerFrames[data[i]], 36, data[i + 4] == 1 ? (byte) 0 : (byte) 1, y + 18);
        }
    }

    /**
     * The entry is stored in the given vector with the layout listed below, so the same method
     * serves any vector read by updateAnimationFrames and advanceAnimations.
     */
    public void addEntry(int x, int y, byte dir, int speed, int width, int height, int frame, int type, int param, Vector data) {

        int entry[] = new int[9];

        entry[0] = x;
        entry[1] = y;
        entry[2] = dir;
        entry[3] = speed;
        entry[4] = width;
        entry[5] = height;
        entry[6] = frame;
        entry[7] = type;
        entry[8] = param;

        data.addElement(entry);
    }

    /*entry[0] - x
    entry[1] - y
    entry[2] - dir
    entry[3] - speed
    entry[4] - width
    entry[5] - height
    entry[6] - frame
    entry[7] - type of effect
    entry[8] - param
     */
    public static final void updateAnimationFrames(Vector data) {
        // Only effect type 0 is drawn. Its direction 0 to 3 maps to transforms 3, 2, 0 and 1, so
        // one 29 by 19 image turns to face the travel direction. Each draw adds 1 to column 6, the
        // counter that advanceAnimations compares with 7.
        short[][] data2 = null;
        int id = 0;
        int index = 0;

        int x = 0;
        int y = 0;

        int transform = 0;


        int dataLength = data.size();

        for (int i = 0; i < dataLength; i++) {

            int[] data3 = (int[]) data.elementAt(i);

            switch (data3[7]) {
                case 0:
                    data2 = new short[][]{
                        {0, 0, 29, 19},};

                    switch (data3[2]) {
                        case 0:
                            transform = 3;
                            break;
                        case 1:
                            transform = 2;
                            break;
                        case 2:
                            transform = 0;
                            break;
                        case 3:
                            transform = 1;
                            break;
                    }
                    index = 0;
                    id = 51;
                    x = data3[0] - data3[1];
                    y = (data3[0] + data3[1] + data3[4]) / 2 - 25;
                    break;
            }

            SpriteRenderer.addShortRegion(id, x, y, data2[index], 36, (byte) transform, GameCanvas.packSprite(data3[0], data3[1], data3[4], data3[5]));
            data3[6]++;
        }
    }

    /**
     * Moves each effect by its speed along its direction, then removes type 0 entries whose
     * counter has reached 7. The counter grows only in updateAnimationFrames, so an effect with
     * speed 6 moving right travels 42 pixels over seven rendered ticks. Walking backwards keeps
     * the removal from skipping entries.
     */
    public static final void advanceAnimations(Vector data) {

        for (int i = data.size() - 1; i >= 0; i--) {

            int[] data2 = (int[]) data.elementAt(i);

            switch (data2[2]) {
                case 0:
                    data2[1] -= data2[3];
                    break;

                case 2:
                    data2[1] += data2[3];
                    break;

                case 3:
                    data2[0] += data2[3];
                    break;

                case 1:
                    data2[0] -= data2[3];
                    break;
            }

            switch (data2[7]) {
                case 0:
                    if (data2[6] == 7) {
                        data.removeElement(data2);
                    }
                    break;
            }
        }
    }

    /**
     * Acts only when the two 10 by 10 boxes overlap. The actor is put 11 pixels past the enemy on
     * the side it came from, and movement in x takes priority over y. Moving left (x < 0) next to
     * an enemy at x = 100 puts the actor at 111, just clear of the 10-pixel box.
     */
    public void separateActors(Actor actor, Actor enemy, byte x, byte y) {
        if (!SpriteRenderer.rectsOverlap(actor.worldX - 5, actor.worldY + 5, 10, 10, enemy.worldX - 5, enemy.worldY + 5, 10, 10)) {
            return;
        }

        if (x < 0) {
            actor.worldX = enemy.worldX + 10 + 1;
        } else if (x > 0) {
            actor.worldX = enemy.worldX - 10 - 1;
        } else if (y < 0) {
            actor.worldY = enemy.worldY + 10 + 1;
        } else if (y > 0) {
            actor.worldY = enemy.worldY - 10 - 1;
        }
    }

    public void pushAgainstEnemies(byte x, byte y) {
        if (enemies == null) {
            return;
        }

        for (int index = 0; index < enemies.length; index++) {
            if (enemies[index].hp <= 0) {
                continue;
            }

            // Enemies near or on screen are considered, using a margin 10 pixels wider than their
            // frame. Dead enemies are skipped so the player can walk through them.
            if (!SpriteRenderer.isInView(enemies[index].screenX, enemies[index].screenY, enemies[index].frameWidth + 10, enemies[index].frameHeight + 10, 36)) {
                continue;
            }

            separateActors(player, enemies[index], x, y);
        }
    }

    /**
     * Digits are collected least significant first, and ten slots cover any positive int. The
     * image is a strip of ten equal cells, one per digit. Direction 20 (TOP | LEFT) draws from the
     * most significant digit rightwards. Direction 24 (TOP | RIGHT) draws from the least
     * significant digit leftwards, so the number ends at x. Other directions draw nothing. For 205
     * with width 8 and padding 0, direction 20 puts 2, 0 and 5 at x, x + 8 and x + 16.
     */
    public static void drawNumber(byte image, int number, int x, int y, int padding, int direction, long bounds) {
        int index = 0;
        int[] digits = new int[10];

        do {
            digits[index] = number % 10;
            number /= 10;
            index++;
        } while (number > 0);

        int width = SpriteRenderer.getImage(image).getWidth() / 10;
        int height = SpriteRenderer.getImage(image).getHeight();

        switch (direction) {
            case 24:
                for (int digit = 0; digit <= index - 1; digit++) {
                    SpriteRenderer.addImageRegion(image, x, y, digits[digit] * width, 0, width, height, direction, (byte) 0, bounds);
                    x -= (padding + width);
                }
                break;
            case 20:
                for (int digit = index - 1; digit >= 0; digit--) {
                    SpriteRenderer.addImageRegion(image, x, y, digits[digit] * width, 0, width, height, direction, (byte) 0, bounds);
                    x += (padding + width);
                }
                break;
        }
    }

    short[][] spinnerFrames = {
        {0, 1, 43, 24},
        {0, 25, 53, 28},
        {43, 0, 47, 25},
        {53, 25, 23, 12},
        {55, 37, 15, 18
    }};

    short[][] bumperFrames = {
        {0, 0, 9, 34},
        {9, 0, 9, 37},
        {18, 0, 8, 32},
        {26, 0, 7, 28},
        {33, 0, 6, 20},
        {33, 20, 8, 8},};

    short[][] hazardFrames = {
        {0, 0, 21, 13},
        {0, 13, 9, 17},
        {21, 0, 9, 9},
        {21, 9, 7, 9},
        {9, 13, 9, 10},
        {20, 19, 10, 9},};

    byte[][] playerFrames = {
        {0, 0, 24, 31},
        {24, 0, 23, 23},
        {24, 23, 9, 10},
        {33, 23, 16, 14},
        {19, 33, 14, 8},
        {0, 31, 16, 6},
    };

    /**
     * Reads a short count, then four signed bytes per rectangle. On an IOException the stack trace
     * is printed and the result is null or partly filled.
     */
    public byte[][] loadRects(String fileName) {
        DataInputStream reader =
                new DataInputStream(
                getClass().getResourceAsStream(fileName));

        byte[][] result = null;

        try {
            int count = reader.readShort();
            result = new byte[count][4];

            for (int index = 0; index < count; index++) {
                for (int index2 = 0; index2 < 4; index2++) {
                    result[index][index2] = reader.readByte();
                }
            }

            reader.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * The outer count and each sequence length are read as unsigned bytes, up to 255 each. Each
     * sequence holds length * 5 bytes, which the Monster code reads in groups of five. Any
     * exception is printed and leaves the result null or partly filled.
     */
    public byte[][] loadPathData(String file) {
        InputStream is = getClass().getResourceAsStream(file);
        DataInputStream reader = new DataInputStream(is);

        byte[][] allFrames = null;


        try {
            int total1 = SpriteRenderer.unsignedByte(reader.readByte());
            allFrames = new byte[total1][];

            for (int i = 0; i < allFrames.length; i++) {

                int total2 = SpriteRenderer.unsignedByte(reader.readByte());
                allFrames[i] = new byte[total2 * 5];

                for (int j = 0; j < allFrames[i].length; j++) {
                    allFrames[i][j] = reader.readByte();
                }
            }

            reader.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return allFrames;
    }

    /**
     * The shift halves index rounding toward negative infinity: index 7 with offset 10 gives 13
     * here and 7 in offsetLeft.
     */
    public static final int offsetRight(int index, int offset) {
        return offset + (index >> 1);
    }

    public static final int offsetLeft(int index, int offset) {
        return offset - (index >> 1);
    }

    /**
     * Used with averageOf, this turns a world point into the projected x - y, (x + y) / 2 position
     * used for drawing and view checks throughout. For (380, 185) the pair gives (195, 282).
     */
    public static final int differenceOf(int p0, int p3) {
        return (p0 - p3);
    }

    public static final int averageOf(int p1, int p2) {
        return (p1 + p2) >> 1;
    }

    /**
     * Steers an actor toward other. It does nothing when the actor is more than 20 pixels outside
     * the view or is in state 16, 10 or 14. Within radius on both axes it enters state 10 facing
     * the axis with the larger gap. Within senseRange it enters state 23 facing that axis, with
     * nextFacing set along the other. With radius 10, the actor at (100, 100) and other at (104,
     * 106) gives state 10 facing 2.
     */
    public static void handleCollision(Actor actor, Actor other) {

        if (!SpriteRenderer.isInView(actor.screenX - 20, actor.screenY + 20, actor.frameWidth + 40, actor.frameHeight + 40, 36)) {
            return;
        }

        if (actor.state == 16
                || actor.state == 10
                || actor.state == 14) {
            return;
        }

        int x1 = actor.worldX, x2 = other.worldX, y1 = actor.worldY, y2 = other.worldY;

        if (Math.abs(x1 - x2) < actor.radius && Math.abs(y1 - y2) < actor.radius) {
            actor.setState((byte) 10);
            if (Math.abs(x1 - x2) < Math.abs(y1 - y2)) {
                actor.setFacing((byte) ((y1 < y2) ? 2 : 0));
            } else {
                actor.setFacing((byte) ((x1 < x2) ? 3 : 1));
            }
        } else if (Math.abs(x1 - x2) < actor.senseRange && Math.abs(y1 - y2) < actor.senseRange) {
            actor.setState((byte) 23);
            if (Math.abs(x1 - x2) < Math.abs(y1 - y2)) {
                actor.setFacing((byte) ((y1 < y2) ? 2 : 0));
                actor.nextFacing = (byte) ((x1 < x2) ? 3 : 1);
            } else {
                actor.setFacing((byte) ((x1 < x2) ? 3 : 1));
                actor.nextFacing = (byte) ((y1 < y2) ? 2 : 0);
            }
        } else {
            // Out of range, state 9 lasts more than 8 steps and then switches to state 23 in a
            // random direction, and state 23 returns to 9 at step 30. The unsigned shift makes the
            // random value non-negative, so modulo 4 stays in 0 to 3.
            switch (actor.state) {
                case 9:
                    if (actor.step > 8) {
                        actor.setState((byte) 23);
                        actor.setFacing((byte) (((random.nextInt() >>> 1)) % 4));
                    }
                    break;
                case 23:
                    if (actor.step == 30) {
                        actor.setState((byte) 9);
                    }
                    break;
            }
        }
    }

    /**
     * Like handleCollision, but the close test is a cross: within radius on one axis and under 10
     * pixels on the other. In sensing range, an axis whose gap exceeds the radius is faced first.
     * With radius 30, dx 40 and dy 5, the actor enters state 23 facing along x with nextFacing
     * along y. When both gaps are within the radius, it faces the smaller-gap axis.
     */
    public static void handleCollisionWide(Actor actor, Actor other) {

        if (!SpriteRenderer.isInView(actor.screenX - 20, actor.screenY + 20, actor.frameWidth + 40, actor.frameHeight + 40, 36)) {
            return;
        }

        if (actor.state == 16
                || actor.state == 10
                || actor.state == 14) {
            return;
        }

        int x1 = actor.worldX, x2 = other.worldX, y1 = actor.worldY, y2 = other.worldY;

        if ((Math.abs(x1 - x2) < actor.radius && Math.abs(y1 - y2) < 10) || (Math.abs(x1 - x2) < 10 && Math.abs(y1 - y2) < actor.radius)) {
            actor.setState((byte) 10);
            if (Math.abs(x1 - x2) < Math.abs(y1 - y2)) {
                actor.setFacing((byte) ((y1 < y2) ? 2 : 0));
            } else {
                actor.setFacing((byte) ((x1 < x2) ? 3 : 1));
            }
        } else if (Math.abs(x1 - x2) < actor.senseRange && Math.abs(y1 - y2) < actor.senseRange) {

            actor.setState((byte) 23);

            if (Math.abs(x1 - x2) > actor.radius) {
                actor.setFacing((byte) ((x1 < x2) ? 3 : 1));
                actor.nextFacing = (byte) ((y1 < y2) ? 2 : 0);
            } else if (Math.abs(y1 - y2) > actor.radius) {
                actor.setFacing((byte) ((y1 < y2) ? 2 : 0));
                actor.nextFacing = (byte) ((x1 < x2) ? 3 : 1);
            } else if (Math.abs(x1 - x2) < Math.abs(y1 - y2)) {
                actor.setFacing((byte) ((x1 < x2) ? 3 : 1));
                actor.nextFacing = (byte) ((y1 < y2) ? 2 : 0);
            } else {
                actor.setFacing((byte) ((y1 < y2) ? 2 : 0));
                actor.nextFacing = (byte) ((x1 < x2) ? 3 : 1);
            }
        } else {
            switch (actor.state) {
                case 9:
                    if (actor.step > 8) {
                        actor.setState((byte) 23);
                        actor.setFacing((byte) (((random.nextInt() >>> 1)) % 4));
                    }
                    break;
                case 23:
                    if (actor.step == 30) {
                        actor.setState((byte) 9);
                    }
                    break;
            }
        }
    }

    /**
     * Returns true when the bound point is ahead of or level with (x, y) along the facing. With
     * facing 1 (left), the player at x = 200 and the enemy at x = 180 give 20 >= 0, which is true.
     * Codes outside 0 to 3 return false.
     */
    public boolean isPastBound(byte direction, int x, int y, int boundX, int boundY) {
        switch (direction) {
            case 0:
                if ((y - boundY) >= 0) {
                    return true;
                }
                break;
            case 1:
                if ((x - boundX) >= 0) {
                    return true;
                }
                break;
            case 2:
                if ((y - boundY) <= 0) {
                    return true;
                }
                break;
            case 3:
                if ((x - boundX) <= 0) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Element 0 holds length + 1 as a byte, so three items give {4, id, id, id}. Item ids and the
     * count must fit in a signed byte for loadGame to read them back.
     */
    public void buildSaveList() {
        int length = inventory.size();
        inventoryIds = new byte[length + 1];
        inventoryIds[0] = (byte) (length + 1);
        for (int idx = 0; idx < length; idx++) {
            Upgrade item = (Upgrade) inventory.elementAt(idx);
            inventoryIds[idx + 1] = (byte) (item.id);
        }
    }

    /**
     * Starts from index 1 to skip the stored length. Each id is used directly as an index into
     * itemDefs.
     */
    public void restoreSaveList() {
        inventory.removeAllElements();

        int length = inventoryIds.length;

        for (int idx = 1; idx < length; idx++) {
            inventory.addElement(itemDefs[inventoryIds[idx]]);
        }
    }
    /**
     * The store is closed before deletion because RMS refuses to delete an open record store.
     * Before the first open, recordStore is null, and that exception is only printed.
     */
    private void deleteSave(){
        try{
            this.recordStore.closeRecordStore();
        }catch(Exception ex){
        ex.printStackTrace();
     }
        
        try {
            RecordStore.deleteRecordStore("ww");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the "ww" store and creates it if it is missing. A failure is only printed, which
     * leaves recordStore as it was.
     */
    private void openSave(){
        try {
            this.recordStore = RecordStore.openRecordStore("ww", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Record layout, read back field for field by loadGame: 9 bytes (levelId, phase, tier, level,
     * defense, three slots, potions), then 10 shorts (levelFlags, worldX, worldY, experience, gold, hp, mp,
     * maxHp, maxMp, attackPower), then the inventory list. Three items give 9 + 20 + 4 = 33 bytes.
     * writeShort keeps only the low 16 bits, so experience above 32767 reads back negative.
     */
    public void saveGame() throws Exception {
        // The old store is deleted and a fresh one created, so the single record added below gets
        // record id 1 in the new store, the id loadGame reads.
        buildSaveList();
        deleteSave();
        openSave();
        try {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream dStream = new DataOutputStream(bStream);

            /* Progress */
            dStream.writeByte(levelId);
            dStream.writeByte(phase);

            /* Player data */
            dStream.writeByte(player.tier);
            dStream.writeByte(player.level);
            dStream.writeByte(player.defense);
            dStream.writeByte(canvas.slot1);
            dStream.writeByte(canvas.slot2);
            dStream.writeByte(canvas.slot3);
            dStream.writeByte(potions);

            /* Persistence - 2 bytes*/
            /* global data */
            dStream.writeShort(levelFlags);

            /*Primary stats*/
            dStream.writeShort(player.worldX);
            dStream.writeShort(player.worldY);
            dStream.writeShort(player.experience);
            dStream.writeShort(player.gold);
            dStream.writeShort(player.hp);
            dStream.writeShort(player.mp);
            dStream.writeShort(player.maxHp);
            dStream.writeShort(player.maxMp);
            dStream.writeShort(player.attackPower);

            /*Inventory*/
            for (int idx = 0; idx < inventoryIds.length; idx++) {
                dStream.writeByte(inventoryIds[idx]);
            }

            /* Finish and save */
            byte[] data = bStream.toByteArray();

            bStream.close();
            dStream.close();

            // The whole state is one record, written only after every field has been serialized. A
            // failure part-way through adds no record.
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fields are read in exactly the order saveGame writes them, and any change to one method must
     * be matched in the other. A missing store or record raises an exception, and the method
     * returns false. Fields already assigned before a failure keep their new values.
     */
    public boolean loadGame() {
     openSave();
        
        try {
            /* Open stream */
            ByteArrayInputStream bs = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dStream = new DataInputStream(bs);

            /* Restore level + progress */
            levelId = dStream.readByte();
            phase = dStream.readByte();

            /* Restore player data */
            player.tier = dStream.readByte();
            player.level = dStream.readByte();
            player.defense = dStream.readByte();
            canvas.slot1 = dStream.readByte();
            canvas.slot2 = dStream.readByte();
            canvas.slot3 = dStream.readByte();
            potions = dStream.readByte();

            /* Restore global data */
            levelFlags = dStream.readShort();

            /* Restore stats */
            this.player.worldX = dStream.readShort();
            this.player.worldY = dStream.readShort();
            this.player.experience = dStream.readShort();
            this.player.gold = dStream.readShort();
            this.player.hp = dStream.readShort();
            this.player.mp = dStream.readShort();
            this.player.maxHp = dStream.readShort();
            this.player.maxMp = dStream.readShort();
            this.player.attackPower = dStream.readShort();

            /*Restore inventory*/
            byte count = dStream.readByte();

            inventoryIds = new byte[count];
            inventoryIds[0] = count;

            for (int idx = 1; idx < count; idx++) {
                inventoryIds[idx] = dStream.readByte();
            }
            /* Finish and setup */
            bs.close();
            dStream.close();
            recordStore.closeRecordStore();

            // The inventory is rebuilt before applyEquipment, so equipment effects are computed
            // from the restored items.
            restoreSaveList();
            this.player.applyEquipment();

            return true;
        } catch (Exception ex) {
            try{
                recordStore.closeRecordStore();
            }catch(Exception ex2){}
            ex.printStackTrace();
            return false;
        }
    }

    public void loadItems() throws Exception {
        DataInputStream data = new DataInputStream(
                getClass().getResourceAsStream("item.dat")
                );

        // item.dat layout: a short count, then for each item a short id, a length-prefixed UTF-8
        // name, a length-prefixed UTF-8 description, and nine shorts (kind to regenBonus, in the
        // Upgrade constructor's order). itemDefs is indexed by file position, not by the id field.
        short itemCount = data.readShort();
        // The array is sized before any item is read. If reading fails part-way, the slots after
        // the last item read stay null.
        itemDefs = new Upgrade[itemCount];
        for (int i = 0; i < itemCount; i++) {
            short id = data.readShort();

            //name get byte length
            byte[] nameBytes = new byte[data.readShort()];
            data.readFully(nameBytes);
            String name = new String(nameBytes, "UTF-8");

            //description get byte length
            byte[] descBytes = new byte[data.readShort()];
            data.readFully(descBytes);
            String desc = new String(descBytes, "UTF-8");

            short kind = data.readShort();
            short price = data.readShort();
            short requiredLevel = data.readShort();
            short attackBonus = data.readShort();

            short defenseBonus = data.readShort();
            short maxHpBonus = data.readShort();
            short maxMpBonus = data.readShort();

            short healAmount = data.readShort();
            short regenBonus = data.readShort();

            itemDefs[i] = new Upgrade(id, name, desc,
                    kind, price, requiredLevel, attackBonus,
                    defenseBonus, maxHpBonus, maxMpBonus, healAmount, regenBonus, this);
        }
        data.close();
    }
}
