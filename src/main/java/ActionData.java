/**
 * Plain field holder; delay is 99 unless assigned otherwise.
 */
public class ActionData {
    String name;
    short price;
    byte icon;
    byte potentialPrice;
    short delay = 99;
}
