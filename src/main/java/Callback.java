/**
 * A one-shot completion target: npc routes, fades, camera pans and battle turns call onDone with
 * the short they were handed together with it.
 */
public abstract class Callback {
    /** Scripts may run and resume; cleared during a level change, set again when a script starts. */
    static boolean enabled;

    abstract void onDone(short arg);
}
