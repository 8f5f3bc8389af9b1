/**
 * A consumable's record (db section "consumable"); GameMain.loadItemDefs fills it.
 * Its name, price, icon, potential price and stack size are the fields inherited from ActionData.
 */
class Item extends ActionData {
    // 0 hp, 1 mp, 2 both, 3 cure, 4 revive, 5 potential, 6 stealth, 8 return, 10 learn skill, 11 battle skill
    byte effectType;
    byte targetMode;
    short percent;
    short amount;
    // the skill the item teaches or casts
    byte skillId;
    // the status cured; 15 cures all
    byte statusIndex;
    // read by the battle item path only; no loader writes it
    byte power;
}
