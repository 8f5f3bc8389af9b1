import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TitleTest {
    @Test
    void startsToTheTitleMenu() {
        Phone.startToTitle();
        assertEquals(1, MessageBox.subStep, "no save yet: the menu opens on new game");
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(5, MessageBox.subStep, "left wraps from the first entry to the last");
        Phone.press(Phone.RIGHT);
        assertEquals(0, MessageBox.subStep);
    }
}
