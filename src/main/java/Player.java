/*
 * Player-controlled actor. handleKey turns key presses into a pose and a pending state through
 * setPhase and setState. Once per tick, update regenerates mp, commits the pending state and pose,
 * and runs a state machine that picks a sprite frame, calls move for collision, arena clamping and
 * scrolling, draws spell effects, and recomputes the hit box. render then draws the body at that
 * hit box position with drawSprite. reset must run before loadLevel, and loadLevel before update
 * or render, because the frame tables used for drawing stay null until loadLevel fills them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class Player extends Actor {
    /**
     * Distance moved per tick while walking in STATE_USE_ITEM. Being static, it hides the
     * inherited Actor.step inside this class.
     */
    public static byte step = 6;
    
    public static GameState game;
    public static final byte IDLE_FRAME = 0;
    /**
     * Only move changes this: it becomes true when a non-passable step inside the viewport goes
     * ahead without a transition, and false after a grid snap or a transition. Passable steps
     * leave it as it was.
     */
    public static boolean blocked = false;
    Vector effects = new Vector(); 

    /**
     * Ticks of invulnerability left after a hit. takeDamage sets it to 5 and update counts it
     * down.
     */
    byte hitCooldown;
    /**
     * Rises with level from 0 to 2, and limits how many weapons KEY_NUM1 can cycle through.
     */
    byte tier;
    byte weapon;


    byte frame;

    byte[][] spriteFrames;
    byte[][] magicFrames;
    byte[][] imageTable;
    byte[][] frameTable;

    byte flashTimer;
    /**
     * Set by a second OK press during a cast, which lets the cast play past frame index 4 instead
     * of ending there.
     */
    boolean attackPending = false;

    /**
     * The game is kept in a static field, so every Player shares the one passed most recently.
     */
    public Player(GameState game){
        Player.game = game;
    }

    /**
     * Restores the level-1 base stats and starting inventory. The two starting upgrades sit at
     * inventory indices 0 and 1, which slot1 and slot2 point to. A slot3 of -1 means empty, and
     * applyLinkedEffects depends on that.
     */
    public void reset() {
        maxHp    = 25;
        maxMp = 10;
        level   = 1;


        tier = 0;
        weapon = 0;

        hp = maxHp;
        mp = maxMp;
        // The caps equal the base maxima until a kind-3 upgrade recomputes them.
        maxHpCap    = maxHp;
        maxMpCap = maxMp;
        regenRate  = 1;

        attackPower   = 1;
        defense  = 0;

        worldX = 312; worldY = 232;
        
        gold = 0; 
        
        
        game.itemCount = 3; 
        game.progress = 0;

        // The inventory is cleared first so that repeated resets do not pile up copies.
        GameState.inventory.removeAllElements();
        GameState.inventory.addElement(game.upgrades[1]);
        GameState.inventory.addElement(game.upgrades[11]);
        // These are applied after the base stats are set, because Upgrade.apply derives attack,
        // armor and the caps from attackPower, defense, maxHp and maxMp.
        game.upgrades[1].apply(this);
        game.upgrades[11].apply(this);
        GameScreen.slot1 = 0; 
        GameScreen.slot2 = 1; 
        GameScreen.slot3 = -1;
        game.cursor = 0;


    }

    // Setup level


    public void loadLevel(int areaId) {
        final String sLevel = "clipData.dat";
        byte[][] data; 
        final int layer2 = 2;

        data = game.loadTable(sLevel);
        // Clip data is registered against sheet 37 on layer 2.
        Painter.loadClips(Painter.getSheet(37), data, layer2);

        // setFrame, drawSprite and drawMagic index these tables, so they must be loaded before the
        // first update or render.
        spriteFrames = game.loadFrames("draw.dat");
        frameTable = game.loadTable("rwh.dat");
        imageTable = game.loadTable("magic.dat");
        magicFrames = game.loadFrames("magicf.dat");

        // Setting state and nextState both to 9 (STATE_READY) means the next update sees no
        // pending change.
        state = 9;    // idle
        nextState = 9;
        facing = 3;   // face right
        pose = facing;

        attackPending = false;
        flashTimer = 0;
        frame = IDLE_FRAME;
        // The same -9/+3 offset from the converted world position is used again in move, so both
        // places must change together.
        screenX = game.toScreenX(worldX,worldY) - 9;
        screenY = game.toScreenY(worldX,worldY) + 3;
        hitX = screenX;
        hitY = screenY;
        hitCooldown = 0; 
        maxMagic = 10;  
        weapon = 0; 
    }

    /**
     * The threshold is level*(level+1)*10, and the surplus carries over. For example, at level 1
     * the threshold is 20, so reaching 25 experience leaves 5 and moves to level 2, whose
     * threshold is 60. Each call raises at most one level, however large the amount.
     */
    public void addExperience(short amount) {
        experience += amount;
        if (experience >= level * (level + 1) * 10) {
            
            experience -= level * (level + 1) * 10;  // keep overflow
            level++;
            // Tier follows the new level: levels 1–4 give 0, levels 5–9 give 1, and level 10 and
            // up give 2.
            if (level < 5) tier = 0;
            else if (level < 10) tier = 1;
            else tier = 2;
            
            // For example, reaching level 11 adds 2 attack, 5 maxHp and 4 maxMp, and adds 1
            // defense because 11 is odd. Level 10 adds 1, 4 and 3, plus 1 defense.
            attackPower += (level < 11) ? 1 : 2;
            defense  += (level % 2 == 0) ? 1 : 0;
            maxHp    += (level < 11) ? 4 : 5;
            maxMp += (level < 11) ? 3 : 4;

            // The equipped upgrades are re-applied before the refill, so that attack, armor and
            // the caps include the new base stats and hp and mp fill to the new caps.
            applyLinkedEffects();
            hp    =  maxHpCap;
            mp =  maxMpCap;
            // render shows the level-up image for the next 10 render calls.
            flashTimer = 10; 
        }
    }

    /**
     * Re-applies the upgrades held in slot1, slot2 and, when it is set, slot3. When slot3 is -1,
     * the caps are reset to the base maxima before anything in slot3 could recompute them.
     */
    public void applyLinkedEffects() {
        ((Upgrade)GameState.inventory.elementAt(GameScreen.slot1)).apply(this);
        ((Upgrade)GameState.inventory.elementAt(GameScreen.slot2)).apply(this);
        if(GameScreen.slot3 >= 0 ) ((Upgrade)GameState.inventory.elementAt(GameScreen.slot3)).apply(this);  
        else {
            maxHpCap =maxHp;
            maxMpCap = maxMp;
        }

    }

    public void move(int deltaX, int deltaY) {
        Viewport viewport = game.viewport;
        int nextWX, nextWY;
        
        // Loads the current frame's offsets, which update uses for the hit box. Stationary states
        // call move(0, 0) partly for this reason.
        setFrame((int) frame);
        
        // Screen position after the step
        nextWX = game.toScreenX(worldX + deltaX,worldY + deltaY);
        nextWY = game.toScreenY(worldX + deltaX,worldY + deltaY);
        
        // In the arena the step is always taken. If the resulting screen point falls outside the
        // viewport, the world position is clamped to the square from arenaX to arenaX+18 and from
        // arenaY-18 to arenaY.
        if (game.arenaMode) {
            if(viewport.contains(nextWX, nextWY) ){
                worldX += deltaX;
                worldY += deltaY;
            } else {
                // keep within the arena square
                worldX += deltaX;
                worldY += deltaY;
                worldX = Math.min(worldX, game.arenaX+18);
                worldX = Math.max(worldX, game.arenaX);
                worldY = Math.min(worldY, game.arenaY);
                worldY = Math.max(worldY, game.arenaY - 18);
            }

        } else {
            boolean hasCollision = game.canPass(worldX + deltaX, worldY + deltaY);
            if (hasCollision) {
                worldX += deltaX;
                worldY += deltaY;
            } else if (!viewport.contains(nextWX, nextWY)) {
                blocked = false;
                
                if (deltaX < 0) {
                    // Snap X to nearest 10-grid
                    worldX = ((worldX + deltaX) / 10) * 10 + 10 + 1;
                } else if (deltaX > 0) {
                    worldX = ((worldX + deltaX) / 10) * 10 - 1;
                } else if (deltaY < 0) {
                    // Snap Y to nearest 10-grid
                    worldY = (((worldY + deltaY + 5000) / 10) * 10) - 5000 + 10 + 1;
                } else if (deltaY > 0) {
                    worldY = (((worldY + deltaY + 5000) / 10) * 10) - 5000 - 1;
                }
            } else {
                // A blocked step inside the viewport first asks the game for a transition at the
                // target. On success the position jumps to the exit point that Viewport holds.
                if (game.tryTransition(
                        worldX + deltaX,
                        worldY + deltaY,
                        0,
                        0,      
                        deltaX,
                        deltaY
                )) {
                    blocked = false;
                    worldX = Viewport.exitX;
                    worldY = Viewport.exitY; 

                } else {
                    worldX += deltaX;
                    worldY += deltaY;
                        blocked = true;
                    
                }

                
            }
        }
    
        // The view scrolls by the requested delta even when the position was clamped, snapped or
        // moved by a transition.
        game.scrollBy((byte) deltaX, (byte) deltaY);
        
        
        // The screen position is recomputed from the final world position, with the same offset as
        // loadLevel.
        screenX = game.toScreenX(worldX,worldY) - 9 ;
        screenY = game.toScreenY(worldX,worldY) + 3 ;

        if (GameScreen.state == 7) {

        }
    }

     /**
      * The body is drawn at the hit box position left by the last update.
      */
     public void render() {
        
        drawSprite(hitX, hitY, frame);

        if (this.flashTimer > 0) {
            this.flashTimer--;
            // flashTimer falls from 9 to 0 across these calls, so the y offset of timer*2 shrinks
            // from 18 to 0 and the image rises toward screenY-30.
            Painter.drawImage(43, screenX-6, (screenY - 30) + this.flashTimer * 2, 36, (byte)0, 
                    GameScreen.packSprite(worldX, worldY, 0, 0));
        }

          
    }


    public void update() {

       
        // Once every 30 ticks, mp regains regenRate, capped at maxMpCap.
        if (GameMIDlet.tick % 30 == 0) {
            mp = (short) Math.min(mp + regenRate, maxMpCap);
        }
    
        
        // Handle animation state changes
        if (nextState != state) {
            // The pending state is committed here with frameIndex back at 0, so each state's
            // animation starts from its first frame.
            frameIndex = 0;
            state = nextState;
        }
    
       
        // Sync phase and facing
        if (pose != facing) {
            facing = pose;
        }
    
    
        // The hit box is cleared here and recomputed after the state machine runs.
        hitX = hitY = 0;
    
        if (hitCooldown > 0) {
            hitCooldown--;
        }
    
        // State machine
        switch (state) {    
            case Actor.STATE_DEAD: {
                // Frame 34 is held. After 10 ticks in this state, the screen switches to state 15.
                frame = 34;
                setFrame((int) frame);
                if (++frameIndex >= 10) {
                    GameScreen.setState((byte) 15);
                }
                break;
            }
    
            case Actor.STATE_READY: {
                switch (facing) {
                    case 0: // UP
                    case 1: // LEFT
                        // tick%4/2 is 0 for ticks 0–1 and 1 for ticks 2–3, so the idle frame
                        // alternates every two ticks.
                        frame = (byte)(GameMIDlet.tick % 4 / 2 == 0 ? 2 : 3);
                        break;
                    case 2: // DOWN
                    case 3: // RIGHT
                        frame = (byte)(GameMIDlet.tick % 4 / 2 == 0 ? 0 : 1);
                        break;
                }
                move(0, 0); 
                break;
            }
            // The cast plays 8 frames, or stops after 4 unless OK was pressed again, which
            // attackPending records. handleCast runs on every cast tick, including the tick that
            // ends it.
            case Actor.STATE_CAST: {
                switch (facing) {
                    case 0: // UP
                    case 1: // LEFT
                        this.frameSeq = new byte[]{22, 24, 25, 23, 26, 28, 29, 27};
                        break;
                    case 2: // DOWN
                    case 3: // RIGHT
                        this.frameSeq = new byte[]{14, 16, 17, 15, 18, 20, 21, 19};
                        break;
                }
                frame = this.frameSeq[this.frameIndex];
                move(0, 0);
                if (++this.frameIndex >= this.frameSeq.length) {
                    this.setState(Actor.STATE_READY);
                } else if (this.frameIndex == 4) {
                    if (this.attackPending) {
                        this.attackPending = false;
                    } else {
                        this.setState(Actor.STATE_READY);
                    }
                }
                game.handleCast(this);
                break;
            }
    
            case Actor.STATE_ATTACK: {
                switch (facing) {
                    case 0: // UP
                    case 1: // LEFT
                        this.frameSeq = new byte[]{30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30};
                        break;
                    case 2: // DOWN
                    case 3: // RIGHT
                        this.frameSeq = new byte[]{32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32};
                        break;
                }
                this.frame = this.frameSeq[this.frameIndex];
                move(0, 0);
                // blockF holds only 16 entries, so the effect is drawn for indices 0–15 of the
                // 18-frame sequence.
                if (this.frameIndex < 16) {
                    byte[] blockF = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4, 5, 5};
                    
                    this.drawMagic(screenX - 5, screenY - 27, blockF[this.frameIndex], (byte)1);
                }
                if (++this.frameIndex >= frameSeq.length) {
                    setState((byte) 9);
                }
                break;
            }
    
            case Actor.STATE_SLASH: {
                switch (facing) {
                    case 0: // UP
                    case 1: // LEFT
                        this.frameSeq = new byte[]{30, 30, 31, 31, 30, 30};
                        break;
                    case 2: // DOWN
                    case 3: // RIGHT
                        this.frameSeq = new byte[]{32, 32, 33, 33, 32, 32};
                        break;
                }
                this.frame = this.frameSeq[this.frameIndex];
                move(0, 0);
                // These tables have six entries, one per frame of the 6-frame slash, so frameIndex
                // stays in range.
                byte magicF[] = {14, 15, 11, 13, 12, 10};
                byte offsetX[] = {0, 3, 21, 19, 18, 23};
                byte offsetY[] = {0, 1, -17, 20, 20, 21};
                this.drawMagic(screenX + offsetX[this.frameIndex] - 23, screenY + offsetY[this.frameIndex] - 18  , magicF[this.frameIndex], (byte)1);
                if (++this.frameIndex >= this.frameSeq.length) {
                    setState((byte) 9);
                }
                break;
            }
    
            // takeDamage enters this state (code 14) when hp stays above 0. The flinch frame is
            // held for 2 ticks, then the player returns to ready.
            case Actor.STATE_CHARGE: {
                switch(facing){
                    case 0:
                    case 1:
                        frame = 12;
                        break;
                    case 2:
                    case 3:
                        frame = 13;
                        break;
                }
                move(0, 0);
                frameIndex++;
                if (frameIndex >= 2) {
                    setState((byte) 9);
                }
                break;
            }

    
            case Actor.STATE_WAIT: {
                switch (facing) {
                    case 0: // UP
                    case 1: // LEFT
                        this.frameSeq = new byte[]{30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30};
                        break;
                    case 2: // DOWN
                    case 3: // RIGHT
                        this.frameSeq = new byte[]{32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32};
                        break;
                }
                this.frame = this.frameSeq[this.frameIndex];
                move(0, 0);
                // The orbit phase cycles 0, 1, 2 with frameIndex, which rotates which four orbit
                // points are drawn.
                this.drawOrbit(worldX - 45, worldY + 5, (byte) (this.frameIndex % 3));
                if (this.frameIndex < 16) {
                    byte[] blockF = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4, 5, 5};
                    
                    this.drawMagic(screenX - 5, screenY - 27, blockF[this.frameIndex], (byte)1);
                }
                if (++this.frameIndex >= this.frameSeq.length) {
                    setState((byte) 9);
                }
                break;
            }
            // The direction keys enter this state. Each tick steps `step` units toward the facing,
            // and the sequence loops until checkTimeout or another setState ends the walk.
            case Actor.STATE_USE_ITEM:{
                byte deltaX = 0, deltaY = 0;
                switch (facing) {
                    case 0:
                        this.frameSeq = new byte[]{8, 8, 11, 11, 10, 10, 9, 9};
                        deltaX = 0;
                        deltaY = (byte)-step;
                        break;
                    case 1:
                        this.frameSeq = new byte[]{8, 8, 11, 11, 10, 10, 9, 9};
                        deltaX = (byte)-step;
                        deltaY = 0;
                        break;
                    case 2:
                        this.frameSeq = new byte[]{4, 4, 5, 5, 7, 7, 6, 6};
                        deltaX = 0;
                        deltaY = step;
                        break;
                    case 3:
                        this.frameSeq = new byte[]{4, 4, 5, 5, 7, 7, 6, 6};
                        deltaX = step;
                        deltaY = 0;
                        break;
                }
                this.frame = this.frameSeq[this.frameIndex];
                move(deltaX, deltaY);
                if (++this.frameIndex >= this.frameSeq.length) {
                    this.frameIndex = 0;
                }
                break;
            }
            default:
                break;
        }
      
        // Update hit box
        hitX = screenX + (
            facing == 3 || facing == 0
            ? (-offsetY)
            : (-(offsetX)));

        // hitX above uses -offsetY when facing RIGHT or UP and -offsetX otherwise. Adding offsetZ
        // here gives the point where render draws the body.
        hitY = screenY + offsetZ;
    }
    
    

    /**
     * Input is dropped while paused or once hp reaches 0.
     */
    public void handleKey(int keyCode) {

        // While the game is paused, ignore all input
        if (game.paused) return;

        // If player dies, skip input
        if (hp <= 0) return;

        switch (keyCode) {
            case -5: // OK
            case Canvas.KEY_NUM5: {

                // This is cleared on every OK press and set again below only when the press lands
                // mid-cast.
                attackPending = false;
                // 0 – UP 1 – LEFT 2 – DOWN 3 – RIGHT
                int dx = 0;
                int dy = 0;
                    
                switch (state) {
                case Actor.STATE_READY:

                    // The probe targets the tile 10 units ahead. For example, facing LEFT checks
                    // (worldX-10, worldY). When that tile consumes the press, no cast starts.
                    dx = facing == 1? -10: (facing == 3 ? 10 : 0);
                    dy = facing == 0? -10: (facing == 2 ? 10 : 0);
                    if(game.interactAt(worldX + dx, worldY + dy)){
                        return; // the tile in front handled the key
                    }

                    setState( (byte) 10  /*STATE_CAST*/);
                    break;
                case Actor.STATE_CAST:
                    attackPending = true;
                    break;
                default:
                    break;
                }

                break;
            }

            case -1:
            case Canvas.KEY_NUM2:
                // The pose becomes the facing on the next update, so turning and starting to walk
                // take effect together.
                setPhase((byte) 0);
                setState(STATE_USE_ITEM);
                break;
            case -3:
            case Canvas.KEY_NUM4:

                setPhase((byte) 1);
                setState(STATE_USE_ITEM);
                break;
            case -4:
            case Canvas.KEY_NUM6:

                setPhase((byte) 3);
                setState(STATE_USE_ITEM);
                break;
            case -2:
            case Canvas.KEY_NUM8:

                setPhase((byte) 2);
                setState(STATE_USE_ITEM);
                break;
            case Canvas.KEY_NUM3: {
                // Each use spends one item count and applies upgrades[0].
                if (game.itemCount > 0) {
                    game.itemCount--;
                    game.upgrades[0].apply(this);
                    
                }
                break;
            }
            case Canvas.KEY_NUM0: 
                // Specials start only from ready. Weapon 0 costs 10 mp. Weapon 1 needs more than
                // 20 hp, so its 20 hp cost can never empty hp, and it returns up to 20 mp. Weapon
                // 2 costs 50 mp.
                if (state == STATE_READY) {
                    switch (weapon) {
                        case 0: 
                            if (mp >= 10) {
                                
                                setState(STATE_ATTACK); 
                                mp -= 10;
                            }
                            break;
                        case 1:
                            if (hp > 20) {
                                setState(STATE_SLASH); 
                                hp -= 20;
                                mp = (short)Math.min(mp+20, maxMpCap);
                            }
                            break;
                        case 2: 
                            if (mp >= 50) {
                                setState(STATE_WAIT); 
                                mp -= 50;
                            }
                            break;
                    }
                }
                break;
            case Canvas.KEY_NUM1: {
                // The weapon cycles modulo tier+1. At tier 0 it stays 0, and at tier 2 it cycles
                // 0, 1, 2.
                weapon = (byte) ((weapon + 1) % (tier + 1));
                break;

            }
        }
    }
    

    public void checkTimeout() {
        // Walking stops whether it is already running or only pending.
        if (state == Actor.STATE_USE_ITEM || nextState == STATE_USE_ITEM ) {
            setState(Actor.STATE_READY);
        }

    }

    /**
     * Every frame uses a fixed 18x33 size. The four offsets come from the frame's row in
     * frameTable, which needs at least four entries.
     */
    public void setFrame(final int frame) {
        frameWidth = 18;
        frameHeight = 33;
        // Set frame data directly from the frameTable.
        offsetX = frameTable[frame][0];
        offsetY = frameTable[frame][1];
        pivot = frameTable[frame][2];
        offsetZ = frameTable[frame][3];
    }


    // ── Painter ──

    public void drawSprite(final int finalWX, final int finalWY, int frame) {
        byte[] frames;
        int x;

        // During attack and wait, a cycling magic frame (16, 18, 16, 17 by frameIndex) takes the
        // place of the ground shadow.
        if (state == Actor.STATE_ATTACK || state == Actor.STATE_WAIT)  {
       
            frames = new byte[]{16, 18, 16, 17};
            drawMagic(screenX   - 10, screenY + 6 , frames[frameIndex % 4], (byte)0);
        }
        else {
            // ground shadow, alternating width
            byte phase = (byte)(GameMIDlet.tick % 4 / 2);
            // The shadow alternates between widths 18 and 16 every two ticks. The narrow one
            // shifts 1 px right so it stays centred.
            Painter.fillArc(
                (byte)2,
                screenX + (phase == 0 ? 0 : 1),
                screenY + 2,
                phase == 0 ? 18 : 16, 9, 0 ,360, true,
                36, 0, GameScreen.packSprite(worldX, worldY, 0, 0)
            );
        }
        
        // draw body
        x = 0;
        byte shadow, mirrorFlip;

        mirrorFlip = 0;
        final long refWX = GameScreen.packSprite(worldX, worldY, 0, 0);
        
        // Each part is a 5-byte record: an image index added to 400, x for LEFT/DOWN, y, x for
        // UP/RIGHT, and a flag. For UP/RIGHT the flag is XORed with 1. For example, the record {2,
        // 5, 10, -3, 0} facing RIGHT draws image 402 at (finalWX-3, finalWY+10) with flag 1.
        for (int j = 0; j < spriteFrames[frame].length; j += 5) {
            shadow = (byte)(spriteFrames[frame][j + 4] ^ 1);
            mirrorFlip = (byte)(facing == 0  ||  facing == 3 ? spriteFrames[frame][j + 3] : spriteFrames[frame][j + 1]);  
            
            Painter.drawRegion(400 + spriteFrames[frame][j + 0], 
                      finalWX + mirrorFlip, 
                      finalWY + spriteFrames[frame][j + 2],
                      0,0,
                    Painter.getImage(400 + spriteFrames[frame][j + 0], 0).getWidth(),
                    Painter.getImage(400 + spriteFrames[frame][j + 0], 0).getHeight(),
                    36, 
                    (facing == 0  ||  facing == 3) ? shadow : spriteFrames[frame][j + 4],
                    refWX);
        }

    }


    /**
     * This uses the same 5-byte layout as drawSprite, but here LEFT and RIGHT take the alternate x
     * and the XORed flag. Bytes 0–3 of the imageTable row named by the first byte give unsigned
     * source values for image 49. The id is added to worldX before packing, so calls with id 0 and
     * id 1 pack different values.
     */
    public void drawMagic(final int finalWX, final int finalWY, final int frame, byte id) {

        final byte mirrorFlip;
        
        mirrorFlip = 0;
        for (int j = 0; j < magicFrames[frame].length; j += 5) {
            final byte shadow = (byte)(magicFrames[frame][j + 4] ^ 1);

            Painter.drawRegion(49,
                finalWX + magicFrames[frame][j + (facing == 1 || facing == 3 ?  3 : 1)], 
                finalWY + magicFrames[frame][j + 2],
                Painter.unsigned(imageTable[magicFrames[frame][j + 0]][0]), 
                Painter.unsigned(imageTable[magicFrames[frame][j + 0]][1]), 
                Painter.unsigned(imageTable[magicFrames[frame][j + 0]][2]), 
                Painter.unsigned(imageTable[magicFrames[frame][j + 0]][3]), 
                36, 
                (facing == 1 || facing == 3 ? shadow : magicFrames[frame][j + 4]),
                GameScreen.packSprite(worldX + id, worldY, 0, 0));
        }
        
    }

    /**
     * Only the pending state changes here, and update commits it. frameIndex is also reset here,
     * so re-requesting the current state restarts its animation, which update alone would not do.
     */
    public void setState(byte _state) {
        this.frameIndex = 0;
        this.nextState = _state;
    }

    public void setPhase(byte _dir) {
        this.pose = _dir;
    }

    /**
     * Hits are ignored during the cooldown. Armor reduces damage to no less than 1; for example,
     * damage 5 against armor 7 takes 1. A fatal hit sets no cooldown. Both effects are spawned
     * either way.
     */
    public void takeDamage(final int damage) {
        if (hitCooldown == 0) {
            int actualDamage = Math.max(1, damage -armor);
            hp -= actualDamage;

            if (hp > 0) {
                setState( (byte) 14);
                hitCooldown = 5;
              
            } else {
                setState( (byte) 8 /*STATE_DEAD*/);
            }

            game.spawnEffect(screenX+4, screenY- 10, 2, 0, actualDamage); 
            game.spawnEffect(worldX, worldY, 5, 0,0);
        }
    }

    
    /**
     * Twelve orbit points are stored, and each call draws four of them, every third one starting
     * at faceIndex. For example, faceIndex 1 draws points 1, 4, 7 and 10. Each point is offset
     * from ((wx-wy), (wx+wy)/2), and the drawn image alternates between rows 8 and 9 each tick.
     */
    public void drawOrbit(final int finalWX, final int finalWY, final byte faceIndex) {
        byte[][] p = {
            { 14, 8 }, { 28, 2 }, { 42, 0 }, { 56, 2 }, { 70, 8 }, { 84, 20 }, { 70, 32 }, { 56, 38 }, { 42, 40 }, { 28, 38 }, { 14, 32 }, { 0, 20 }
        };
    
        for (int i = 0; i < 4; i++) {
            // These locals hide the screenX and screenY fields and are only passed to packSprite.
            int screenX = finalWX + p[3 * i + faceIndex][1] + p[3 * i + faceIndex][0] / 2;
            int screenY = finalWY + p[3 * i + faceIndex][1] - p[3 * i + faceIndex][0] / 2;
    
            final byte shadow = 0;
            byte wave = (byte) ((GameMIDlet.tick % 2) == 0  ? 8 : 9);
            Painter.drawRegion(49,
                (finalWX- finalWY )+ p[3 * i + faceIndex][0],
                (finalWX+ finalWY ) / 2 + p[3 * i + faceIndex][1],
                Painter.unsigned(imageTable[wave][0]),
                Painter.unsigned(imageTable[wave][1]),
                Painter.unsigned(imageTable[wave][2]),
                Painter.unsigned(imageTable[wave][3]),
                36,
                shadow,
                GameScreen.packSprite(screenX, screenY, 0, 0));
        }
    }

}
