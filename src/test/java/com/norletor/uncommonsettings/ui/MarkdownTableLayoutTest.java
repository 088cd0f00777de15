/*
 * Checks how a Markdown pipe table is parsed into rows of text views, one for the header and one
 * for each body row. The delimiter row sets each column's alignment and header cells are bold.
 * Malformed tables are rejected, and the table is written back padded.
 */
package com.norletor.uncommonsettings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarkdownTableLayoutTest {

    /**
     * JUnit builds a fresh instance for each test, so each test starts with an empty table.
     */
    private final MarkdownTableLayout table = new MarkdownTableLayout(RuntimeEnvironment.getApplication());

    private TextView cell(int row, int col) {
        return (TextView) ((TableRow) table.getChildAt(row)).getChildAt(col);
    }

    @Test
    public void laysOutAlignedColumnsAndWritesThemBackPadded() {
        table.setContentItemLayouts(R.layout.markdown_content_left, R.layout.markdown_content_center, R.layout.markdown_content_right);
        table.setHeaderItemLayouts(R.layout.markdown_header_left, R.layout.markdown_header_center, R.layout.markdown_header_right);

        table.setMarkdown("| a | b | c |\n|--|:-:|--:|\n| abc | d | e |");

        // The delimiter row is not counted: one header row and one body row.
        assertEquals(2, table.getMarkdownRows());
        assertEquals(3, table.getMarkdownColumns());
        // Plain dashes align to the start, colons on both ends center, and a trailing colon aligns
        // to the end.
        assertEquals(Gravity.START, cell(1, 0).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.CENTER_HORIZONTAL, cell(1, 1).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.END, cell(1, 2).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertTrue((cell(0, 2).getTypeface().getStyle() & Typeface.BOLD) != 0);
        assertEquals("abc", cell(1, 0).getText().toString());

        // Each column is padded to its widest cell (abc, 3 wide), and a plain-dash column is
        // written back with an explicit leading colon.
        assertEquals("| a   | b | c |\n|:----|:-:|--:|\n| abc | d | e |", table.getMarkdown());
    }

    @Test
    public void aHeaderAloneIsATableOfOneRow() {
        table.setMarkdown("| a | b |");
        assertEquals(1, table.getMarkdownRows());
        assertEquals(2, table.getMarkdownColumns());

        // Text without pipes is not an error; it yields no rows.
        table.setMarkdown("no table");
        assertEquals(0, table.getMarkdownRows());
    }

    @Test
    public void rejectsMalformedTables() {
        // A delimiter cell without dashes, and a body row with fewer cells than the header, each
        // throw.
        assertThrows(IllegalArgumentException.class, () -> table.setMarkdown("| a | b |\n| -- | x |\n| 1 | 2 |"));
        assertThrows(IllegalArgumentException.class, () -> table.setMarkdown("| a | b |\n|--|--|\n| 1 |"));
    }
}
