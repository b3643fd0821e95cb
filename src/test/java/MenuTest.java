import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The menu canvas: logos, main menu, help, contact, ranking, stage select and exit. */
public class MenuTest extends PhoneTest {

    @Test
    public void startShowsTwoLogosThenTheMainMenu() throws Exception {
        waitFor("the menu canvas is shown", () -> current() instanceof GameScreen);
        final GameScreen menu = (GameScreen) current();
        assertFalse(midlet.introLogoDone);
        waitFor("the first logo passes", () -> midlet.introLogoDone);
        assertFalse(midlet.secondLogoDone);
        waitFor("the second logo passes", () -> midlet.secondLogoDone);
        final int frame = (Integer) get(menu, "frameCount");
        waitFor("the main menu is painted", () -> (Integer) get(menu, "frameCount") > frame + 2);
        assertEquals(0, get(menu, "menuIndex"));
        assertTrue(current() == menu);
    }
}
