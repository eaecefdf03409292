/**
 * Abstract base for game actors that holds the fields a subclass reads and writes each tick: a
 * current and a pending state code, screen and world positions, per-frame size and offsets, a hit
 * box, combat and level stats, and a facing. The state codes are the STATE_* constants. Subclasses
 * supply update, draw, setState and setFacing. Player's setState only writes nextState, and its
 * update copies that into state.
 */
public abstract class Actor {
    
    public static final byte STATE_MOVE = 7;
    public static final byte STATE_DEAD = 8;

    public static final byte STATE_READY = 9;
    public static final byte STATE_CAST = 10;
    public static final byte STATE_HURT = 11;
    public static final byte STATE_ATTACK = 12;
    public static final byte STATE_SLASH = 13;
    public static final byte STATE_CHARGE = 14;

    public static final byte STATE_JUMP = 15;
    public static final byte STATE_GUARD = 16;
    public static final byte STATE_RECOVER = 17;
    public static final byte STATE_SPECIAL = 18;
    public static final byte STATE_BLOCK = 19;

    public static final byte STATE_WAIT = 20;




    public static final byte STATE_USE_ITEM = 23; 

    public byte state;
    /**
     * Pending state, kept apart from state so that a change requested during a tick is committed
     * once, at the start of the next update.
     */
    public byte nextState;
    public String label;
    public int screenX, screenY;
    public int screenOffsetX, screenOffsetY;
    public int worldX, worldY;

    public int frameWidth, frameHeight;
    public int offsetX, offsetY;
    public int pivot;
    public int offsetZ;
   

    public int hitX, hitY, hitW;
    public int hitH;
    public short senseRange;

    public short radius;
    public short hp;
    public short mp;
    public short maxAp;
    public short maxHp;
    public short maxMp;
    public short energy;
    public short maxHpCap;
    public short maxMpCap;
    public short attackPower;
    public short attack;
    public short defense;
    public short armor;
    public byte entityType;
    public short regenRate;
    public short level;
    public short experience;
    public short gold;           
    public byte levelCap;           
    public byte flag;
    public byte facing; // 0 – UP 1 – LEFT 2 – DOWN 3 – RIGHT
    public byte pose; 
    public byte nextFacing;


    /**
     * Index into frameSequence, which setState resets to 0.
     */
    public int step;
    /**
     * Frame indices for the current animation, walked through using step.
     */
    public byte [] frameSequence;
    public byte width;
    

    public abstract void update();
    public abstract void draw();
    public abstract void setState(byte code);
    public abstract void setFacing(byte dir);
}
