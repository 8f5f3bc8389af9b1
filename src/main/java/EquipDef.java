/**
 * An equipment record (db section "equip"); GameMain.loadEquipDefs fills it.
 * Its name, price, icon, potential price and stack size are the fields inherited from ActionData.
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
