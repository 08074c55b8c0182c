/*
 * Checks Menu key handling on one fixed list: focus skips unselectable rows and wraps, choices
 * cycle, and update hands each result over once as a pair, then returns null. The pair is 1 with a
 * row's tag or 0 with a command id.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void setUp() {
        TestSupport.init();
    }

    /**
     * Selectable rows are 1, 7 and 9; row 2 is added as text, and reset focuses row 1.
     */
    private static Menu list() {
        Menu menu = new Menu();
        menu.configure(0, 20, 0);
        menu.addItem(1, 0, "one", null, 11);
        menu.addItem(2, 1, "text", null, 0);
        menu.addItem(7, 0, "seven", null, 17);
        menu.addChoice(9, "sound", null, new String[] {"on", "off"}, null, 102);
        menu.setCommand(0, 0);
        menu.setCommand(5, 1);
        menu.setSize(200, 200);
        menu.reset();
        return menu;
    }

    @Test
    public void navigationSkipsEmptyAndTextRowsAndWraps() {
        Menu menu = list();
        assertEquals(1, menu.selected);
        // Down from 1 skips rows 2 to 6 to reach 7, then goes to 9, then wraps to 1; up from 1
        // wraps to 9.
        menu.handleKey(-2, 0);
        assertEquals(7, menu.selected);
        menu.handleKey(-2, 0);
        menu.handleKey(-2, 0);
        assertEquals(1, menu.selected);
        menu.handleKey(-1, 0);
        assertEquals(9, menu.selected);
    }

    @Test
    public void choicesCycleAndReportTheirTag() {
        Menu menu = list();
        menu.setTopIndex(9);
        menu.handleKey(-4, 0);
        assertArrayEquals(new int[] {1, 102}, menu.update(40));
        assertEquals(1, menu.getChoice(9));
        menu.handleKey(-3, 0);
        assertEquals(0, menu.getChoice(9));
        // This update takes the result of the left step, so the next update returns null.
        menu.update(40);
        assertNull(menu.update(40));
    }

    @Test
    public void softKeysReportCommandsOrActivateTheFocusedRow() {
        Menu menu = list();
        menu.handleKey(5, 3);
        assertArrayEquals(new int[] {0, 5}, menu.update(40));
        menu.handleKey(0, 3);
        assertArrayEquals(new int[] {1, 11}, menu.update(40));
        // Key 7 has no command set, so nothing is reported.
        menu.handleKey(7, 3);
        assertNull(menu.update(40));
    }
}
