/**
 * Holds one record's fields, plus static name and index tables shared by all records; indexOf
 * passes an id with those two tables to StringUtil.evalValue and returns its result.
 */
public final class RoleRecord {
    String name;
    String description;
    byte kind;
    byte level;
    byte slot;
    byte targetMode;
    short percent;
    int amount;
    byte tier;
    byte statusTurns;
    short power;
    byte statusChance;
    byte statusIndex;
    short mpCost;
    byte magic;
    short hpCost;
    byte growth;
    short[] rawFields;
    short[][] actionScript;
    static String[] names;
    static int[] indices;
    static short[][] lookupTable;

    static int indexOf(short id) {
        return StringUtil.evalValue(id, names, indices);
    }
}
