/*
 * Starts the headless phone once for the class, then checks in one test that the game's data
 * tables, texts and images have loaded and read back as expected, and that texts set at run time
 * replace the stored ones.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataTableTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void theGameLoadsItsTablesTextsAndImagesAtStart() {
        assertEquals(2, DataTable.getLoadState());
        assertTrue(DataTable.isLoaded(1));
        assertEquals("sine of a quarter turn", 1024, DataTable.getEntry(11, 256));
        assertEquals("stages", 47, DataTable.getRowCount(542));
        // Table 534 has no row 18, so getValue answers -1 for it instead of throwing.
        assertEquals("a row past the grid reads as none", -1, DataTable.getValue(534, 18, 0));

        // Slot 30 is filled from the format text 490 and a time; 67250 is read as 67.25 seconds
        // and shown as 1:07.25.
        DataTable.setTexts(30, DataTable.getString(490), DataTable.formatTime(67250));
        assertEquals("Time: 1:07.25", DataTable.getString(30));
        DataTable.setText(7, "plain");
        assertEquals("plain", DataTable.getString(7));

        Image font = DataTable.getImage(DataTable.getValue(10, 0, 0));
        assertEquals(1, DataTable.getType(100));
        // The font is 16 cells of 8 pixels across; its height matches the row count of table 100.
        assertEquals(16 * 8, font.getWidth());
        assertEquals(font.getHeight(), DataTable.getRowCount(100));
        assertTrue("the font's pixels are the grid", DataTable.getInts(100).length == 128 * 108);
    }
}
