/*
 * On construction, loads a table of priced entries from /payPoint.txt into parallel static arrays;
 * openPayment then opens a screen for one chosen entry. openPayment records the chosen row in
 * selectedIndex, which PayResultCallback and refreshCredits then use. credits holds each row's
 * remaining count, derived as price divided by amount, and SaveData stores it.
 */
import javax.microedition.lcdui.Display;

public final class PayPoints {
    private String payCode = "000";
    private String payNumber = "000";
    private String extraCode = null;
    private String servicePhone = "000-00000000";
    static byte[] enabledFlags;
    static byte[] credits;
    private static String[] names;
    private static String[] descriptions;
    private static byte[] prices;
    private static byte[] amounts;
    private static String[] codes;
    private static String[] tags;
    private static byte[] resetFlags;
    public static int selectedIndex;

    public PayPoints() {
        PayPoints.loadPayPoints();
    }

    // The first two lines of payPoint.txt are a header; each further line is '#'-separated.
    private static void loadPayPoints() {
        // credits is sized first and every other array takes its length, so all of them share the
        // row index.
        String[] lines = StringUtil.split(ResourceLoader.loadText("/payPoint.txt"), "\n");
        PayPoints.credits = new byte[lines.length - 2];
        PayPoints.amounts = new byte[PayPoints.credits.length];
        PayPoints.codes = new String[PayPoints.credits.length];
        PayPoints.tags = new String[PayPoints.credits.length];
        PayPoints.enabledFlags = new byte[PayPoints.credits.length];
        PayPoints.prices = new byte[PayPoints.credits.length];
        PayPoints.resetFlags = new byte[PayPoints.credits.length];
        PayPoints.names = new String[PayPoints.credits.length];
        PayPoints.descriptions = new String[PayPoints.credits.length];
        int i = 0;
        while (i < PayPoints.credits.length) {
            // Columns are amount, code, tag, enabled flag, price, reset flag, name and
            // description; Byte.parseByte limits the numeric ones to -128..127.
            String[] parts = StringUtil.split(lines[i + 2], "#");
            PayPoints.amounts[i] = Byte.parseByte(parts[0]);
            PayPoints.codes[i] = parts[1];
            PayPoints.tags[i] = parts[2];
            PayPoints.enabledFlags[i] = Byte.parseByte(parts[3]);
            PayPoints.prices[i] = Byte.parseByte(parts[4]);
            PayPoints.resetFlags[i] = Byte.parseByte(parts[5]);
            PayPoints.names[i] = parts[6];
            // A price of 6 with an amount of 2 gives 3 credits.
            PayPoints.credits[i] = (byte) (PayPoints.prices[i] / PayPoints.amounts[i]);
            PayPoints.descriptions[i] = new StringBuffer().append(parts[7]).append("需发送1条免费短信和1条付费短信,付费短信").toString();
            ++i;
        }
    }

    public final boolean openPayment(int index) {
        if (index < 0) {
            return false;
        }
        PayPoints.selectedIndex = index;
        System.out.println(new StringBuffer().append("PPInfo[PPIndex]=====" ).append(PayPoints.descriptions[PayPoints.selectedIndex]).toString());
        // The index string is selectedIndex + 1 with a leading 0 below 10, so row 3 gives "04";
        // the name is wrapped in double quotes.
        a.a.a.a.b.b payScreen = new a.a.a.a.b.b(GMIDlet.instance, GMIDlet.instance.canvas, this.payCode, this.payNumber, new StringBuffer().append(PayPoints.selectedIndex < 10 ? "0" : "").append(PayPoints.selectedIndex + 1).toString(), null, PayPoints.prices[PayPoints.selectedIndex], new StringBuffer().append("\"").append(PayPoints.names[PayPoints.selectedIndex]).append("\"").toString(), PayPoints.descriptions[PayPoints.selectedIndex], this.servicePhone);
        payScreen.a(new PayResultCallback());
        Display.getDisplay(GMIDlet.instance).setCurrent(payScreen);
        return true;
    }

    static void refreshCredits() {
        // Rows with a zero reset flag keep their current credits; other rows return to price /
        // amount.
        if (PayPoints.resetFlags[PayPoints.selectedIndex] != 0) {
            PayPoints.credits[PayPoints.selectedIndex] = (byte) (PayPoints.prices[PayPoints.selectedIndex] / PayPoints.amounts[PayPoints.selectedIndex]);
        }
    }

    static boolean hasCredits(int index) {
        return PayPoints.credits[index] > 0 ? true : false;
    }
}
