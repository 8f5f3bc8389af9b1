/**
 * Plain field holder; maxStack is 99 unless assigned otherwise.
 */
public class ActionData {
    String name;
    short price;
    byte icon;
    byte potentialPrice;
    short maxStack = 99;
}
