// Stand-in for the payment SDK, which can't be had. Its screen (b) always answers unpaid.
package a.a.a.a.b;

/**
 * The payment result callback the game hands to the pay screen.
 */
public interface a_2 {
    void a(boolean success);
}
