/**
 * An equipment record (db section "equip"); GameMain.loadEquipDefs fills it.
 * The name, price, icon and potential price are the ActionData fields name, price, icon and potentialPrice.
 */
class EquipDef extends ActionData {
    byte equipType;
    byte requiredLevel;
    short attackBonus;
    short defenseBonus;
    short hpBonus;
    short mpBonus;
    // dodge
    byte evasionBonus;
    // critical chance
    byte critChanceBonus;
}
