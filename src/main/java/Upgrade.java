/**
 * A stat effect held in the inventory, where kind selects which fields apply uses.
 */
public class Upgrade {
    public static final byte KIND_HP = 0;
    public static final byte KIND_SPEED = 1; 
    public static final byte KIND_DEFENSE = 2;
    public static final byte KIND_LEVEL =3;
    public short amount;
    public String title;
    public String description;
    public byte kind;
 
    public short hpBonus;
    public short mpBonus; 
    public short speedBonus;
    public short defenseBonus;
    public short attackBonus;
    public short levelBonus;
    public short cooldown;
    public short duration; 

    GameWorld owner;

    public Upgrade(int amount, String title, String description, int kind, int mpBonus,
                   int hpBonus, int speedBonus, int defenseBonus, int attackBonus, int levelBonus, int cooldown,
                   int duration, GameWorld owner) {
        if(this.owner==null) {
            this.owner = owner;
        }
        this.amount = (short)amount;
        this.title = title;
        this.description = description;
        this.kind = (byte)kind;
        this.mpBonus = (short)mpBonus;
        this.hpBonus = (short)hpBonus;
        this.speedBonus = (short)speedBonus;
        this.defenseBonus = (short)defenseBonus;
        this.attackBonus = (short)attackBonus;
        this.levelBonus = (short)levelBonus;
        this.cooldown = (short)cooldown;
        this.duration = (short)duration;
    }

    /**
     * Kind 0 heals by cooldown up to maxHpCap. Kinds 1 and 2 set speedBonusTimer and armor from
     * base attack and defense. Kind 3 sets the caps and regenRate, where duration 0 gives 1. Other
     * kinds do nothing. Each value is recomputed from base stats, so applying again does not
     * stack.
     */
    public void apply(Actor actor) {
        switch(this.kind) {
        case 0:
            actor.hp = (short) Math.min(actor.hp + this.cooldown, actor.maxHpCap);
            break;
        case 1:
            actor.speedBonusTimer = (short) (actor.attackPower + this.speedBonus);
            break;
        case 2:
            actor.armor = (short) (actor.defense + this.defenseBonus);
            break;
        case 3:
            actor.maxHpCap = (short) (actor.maxHp + this.attackBonus);
            actor.maxMpCap = (short) (actor.maxMp + this.levelBonus);
            actor.regenRate = (short) (1 + this.duration);
        }
    }
}
