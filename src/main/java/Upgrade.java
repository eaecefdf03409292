/**
 * A stat effect held in the inventory, where kind selects which fields apply uses.
 */
public class Upgrade {
    public static final byte KIND_HP = 0;
    public static final byte KIND_ATTACK = 1; 
    public static final byte KIND_DEFENSE = 2;
    public static final byte KIND_MAX_STATS =3;
    public short id;
    public String title;
    public String description;
    public byte kind;
 
    public short requiredLevel;
    public short price; 
    public short attackBonus;
    public short defenseBonus;
    public short maxHpBonus;
    public short maxMpBonus;
    public short healAmount;
    public short regenBonus; 

    GameWorld owner;

    public Upgrade(int id, String title, String description, int kind, int price,
                   int requiredLevel, int attackBonus, int defenseBonus, int maxHpBonus, int maxMpBonus, int healAmount,
                   int regenBonus, GameWorld owner) {
        this.owner = owner;
        this.id = (short)id;
        this.title = title;
        this.description = description;
        this.kind = (byte)kind;
        this.price = (short)price;
        this.requiredLevel = (short)requiredLevel;
        this.attackBonus = (short)attackBonus;
        this.defenseBonus = (short)defenseBonus;
        this.maxHpBonus = (short)maxHpBonus;
        this.maxMpBonus = (short)maxMpBonus;
        this.healAmount = (short)healAmount;
        this.regenBonus = (short)regenBonus;
    }

    /**
     * Kind 0 heals by healAmount up to maxHpCap. Kinds 1 and 2 set attack and armor from
     * base attack and defense. Kind 3 sets the caps and regenRate, where regenBonus 0 gives 1. Other
     * kinds do nothing. Each value is recomputed from base stats, so applying again does not
     * stack.
     */
    public void apply(Actor actor) {
        switch(this.kind) {
        case 0:
            actor.hp = (short) Math.min(actor.hp + this.healAmount, actor.maxHpCap);
            break;
        case 1:
            actor.attack = (short) (actor.attackPower + this.attackBonus);
            break;
        case 2:
            actor.armor = (short) (actor.defense + this.defenseBonus);
            break;
        case 3:
            actor.maxHpCap = (short) (actor.maxHp + this.maxHpBonus);
            actor.maxMpCap = (short) (actor.maxMp + this.maxMpBonus);
            actor.regenRate = (short) (1 + this.regenBonus);
        }
    }
}
