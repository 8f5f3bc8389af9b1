// Stand-in for the payment SDK, which can't be had. It always answers unpaid: it only shows the
// offer, and leaving it reports a(false).
package a.a.a.a.b;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The pay screen: shows the offer's name, price and description, with one command, back.
 */
public class b extends Form implements CommandListener {
    private MIDlet midlet;
    private Displayable back;
    private a_2 callback;

    public b(MIDlet midlet, Displayable back, String payCode, String payNumber, String pointCode,
             String extraCode, byte price, String name, String description, String phone) {
        super(name);
        this.midlet = midlet;
        this.back = back;
        append(name + "\n");
        append("价格：" + price + "\n");
        append(description + "\n");
        addCommand(new Command("返回", Command.BACK, 1));
        setCommandListener(this);
    }

    public void a(a_2 callback) {
        this.callback = callback;
    }

    // Leaving the screen is the only way out, and it answers unpaid.
    public void commandAction(Command c, Displayable d) {
        callback.a(false);
        Display.getDisplay(midlet).setCurrent(back);
    }
}
