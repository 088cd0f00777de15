/*
 * Renders a pipe-delimited Markdown table as a grid of inflated cell views, and can write the
 * parsed table back out as Markdown. setMarkdown parses the text into the data array and a
 * per-column alignment, then builds one TableRow per stored row. For each cell it picks a header
 * or content layout according to that column's alignment. getMarkdown reads the same data and
 * alignment to rebuild padded text, so it reflects the last setMarkdown. The six layout ids must
 * be set before setMarkdown for them to take effect; a layout left at -1 yields an empty View for
 * that cell.
 */
package com.norletor.uncommonsettings.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MarkdownTableLayout extends TableLayout {

	/**
	 * Row 0 holds the header cells. The separator line is never stored, so data rows start at
	 * index 1.
	 */
	String[][] data = new String[0][];
	// Column alignments: TEXT_ALIGNMENT_TEXT_START = left, TEXT_ALIGNMENT_TEXT_END = right,
	// TEXT_ALIGNMENT_CENTER = center
	int[] alignment = new int[0];

	/**
	 * Counts of stored rows (header included) and of the widest row. Both are reset to 0 before
	 * each parse.
	 */
	int rows = 0;
	int cols = 0;

	/**
	 * Layout resource ids returned by getItemLayout; -1 means no layout and produces a blank View.
	 * Each inflated layout must contain a TextView with id text.
	 */
	int contentLeftLayout    = -1;
	int contentCenterLayout  = -1;
	int contentRightLayout   = -1;
	int headerLeftLayout     = -1;
	int headerCenterLayout   = -1;
	int headerRightLayout    = -1;

	public MarkdownTableLayout(Context context) {
		super(context);
	}

	public MarkdownTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getMarkdownRows() {
		return rows;
	}

	public int getMarkdownColumns() {
		return cols;
	}

	public void setContentItemLayouts(int left, int center, int right) {
		contentLeftLayout   = left;
		contentCenterLayout = center;
		contentRightLayout  = right;
	}

	public void setHeaderItemLayouts(int left, int center, int right) {
		headerLeftLayout    = left;
		headerCenterLayout  = center;
		headerRightLayout   = right;
	}

	public String getMarkdown() {
		StringBuilder builder = new StringBuilder();

		String[] header = data[0];

		int rows = data.length;
		int cols = header.length;

		// Each column's width is the longest cell in it, header included, so every cell in a
		// column pads to the same width. Cells past the header's column count are not measured.
		int[] widths = new int[cols];

		for (int col = 0; col < cols; col ++)
			widths[col] = header[col].length();

		for (int row = 1; row < rows; row ++) {
			String[] rowdata = data[row];

			for (int col = 0; col < cols && col < rowdata.length; col ++)
				widths[col] = Math.max(widths[col], rowdata[col].length());
		}

		builder.append('|');

		for (int col = 0; col < cols; col ++) {
			String cell = header[col];

			builder.append(' ').append(cell);

			for (int pad = cell.length(); pad < widths[col]; pad ++)
				builder.append(' ');

			builder.append(' ').append('|');
		}

		builder.append('\n').append('|');

		// Each separator cell is widths[col] + 2 characters, matching the " cell " span above it.
		// Left gives ":---", right gives "---:" and center gives ":---:".
		for (int col = 0; col < cols; col ++) {
			builder.append((alignment[col] == TEXT_ALIGNMENT_TEXT_END) ? '-' : ':');

			for (int pad = 0; pad < widths[col]; pad ++)
				builder.append('-');

			builder.append((alignment[col] == TEXT_ALIGNMENT_TEXT_START) ? '-' : ':');

			builder.append('|');
		}

		for (int row = 1; row < rows; row++) {
			builder.append('\n').append('|');

			String[] rowdata = data[row];

			for (int col = 0; col < rowdata.length; col++) {
				String cell = rowdata[col];

				// A cell beyond the header's columns keeps its own length, with no padding.
				int width = cell.length();

				if (col < header.length)
					width = Math.max(width, widths[col]);

				builder.append(' ').append(cell);

				for (int pad = cell.length(); pad < width; pad ++)
					builder.append(' ');

				builder.append(' ').append("|");
			}
		}

		return builder.toString();
	}

	public void setMarkdown(String md) {
		// Clearing first means a parse that throws leaves the table empty rather than half-built.
		removeAllViewsInLayout();

		data = new String[0][];
		int[] tmpAlignment = new int[0];

		alignment = new int[0];

		rows = 0;
		cols = 0;

		// Matches a separator cell: one or more dashes, optionally with a colon at either end,
		// such as "--", ":--", "--:" or ":--:".
		Pattern patternAlignment = Pattern.compile("\\:?-+\\:?");

		List<String[]> rowData = new ArrayList<String[]>();

		String[] lines = md.split("\n");

		int lineNum = 0;
		int headerLen = 0;

		for (String line : lines) {
			lineNum ++;

			// Parsing stops at the first line without at least two pipes, so any text after the
			// table is ignored. Text before the first pipe and after the last one on a line is
			// dropped.
			int start = line.indexOf('|');
			int end   = line.lastIndexOf('|');

			if (start < 0 || start == end)
				break;

			// For "| a | b |" this leaves " a | b ", which splits into the trimmed cells "a" and
			// "b".
			line = line.substring(line.indexOf('|') + 1, line.lastIndexOf('|'));

			List<String> rowDatum = new ArrayList<String>();

			for (String cell : line.split("\\|")) {
				rowDatum.add(cell.trim());
			}

			if (lineNum == 1) {
				headerLen = rowDatum.size();

				if (headerLen < 1)
					throw new IllegalArgumentException("Invalid Markdown: header row defines no columns");
			}

			else if (lineNum == 2) {
				tmpAlignment = new int[headerLen];

				if (rowDatum.size() > headerLen)
					throw new IllegalArgumentException(String.format(Locale.ROOT, "Invalid Markdown: line %d has too many columns: expected %d, found %d", lineNum, headerLen, rowDatum.size()));

				int i = 0;

				for (String cell : rowDatum) {
					if (!patternAlignment.matcher(cell).matches())
						throw new IllegalArgumentException(String.format("Invalid Markdown: line %d has invalid header separator [%s] in column %d", lineNum, cell, i));

					// ":--:" is center, "--:" is right, and "--" or ":--" is left.
					if (cell.endsWith(":"))
						tmpAlignment[i] = cell.startsWith(":") ? TEXT_ALIGNMENT_CENTER : TEXT_ALIGNMENT_TEXT_END;

					else
						tmpAlignment[i] = TEXT_ALIGNMENT_TEXT_START;

					i ++;
				}

				continue;
			}

			else {
				// Data rows must match the header's cell count exactly; a mismatch aborts the
				// whole parse.
				int len = rowDatum.size();

				if (len != headerLen)
					throw new IllegalArgumentException(String.format(Locale.ROOT, "Invalid Markdown: line %d has too %s columns: expected %d, found %d", lineNum, len < headerLen ? "few" : "many", headerLen, len));
			}

			rowData.add(rowDatum.toArray(new String[rowDatum.size()]));
		}

		data = rowData.toArray(new String[rowData.size()][]);

		rows = data.length;
		cols = 0;

		// Because every data row matches the header, cols ends up equal to the header's cell count
		// once any row has been read.
		for (int i = 0; i < rows; i ++)
			cols = Math.max(cols, data[i].length);

		// Extends alignment to cols, and any column beyond the separator defaults to left.
		alignment = Arrays.copyOf(tmpAlignment, cols);

		for (int i = tmpAlignment.length; i < cols; i ++)
			alignment[i] = TEXT_ALIGNMENT_TEXT_START;

		for (int currentRow = 0; currentRow < rows; currentRow ++) {
			TableRow row = new TableRow(getContext());

			row.setDividerDrawable(getDividerDrawable());
			row.setDividerPadding(getDividerPadding());
			row.setShowDividers(getShowDividers());

			for (int currentCol = 0; currentCol < cols; currentCol ++) {
				// The flat index row * cols + col is split back into row and column inside
				// getItemLayout; for cols = 3, cell 4 is row 1, column 1.
				int itemLayout = getItemLayout((currentRow * cols) + currentCol);

				View cell;

				if (itemLayout != -1) {
					cell = LayoutInflater.from(getContext()).inflate(itemLayout, row, false);

					String itemText = getItemText(currentRow, currentCol);

					// A cell the row does not have is shown as an em dash.
					if (itemText == null)
						itemText = "\u2014";

					((TextView)cell.findViewById(R.id.text)).setText(itemText);
				}

				else
					cell = new View(getContext());

				row.addView(cell);
			}

			addView(row);
		}
	}

	/**
	 * Returns null for any row or column outside the stored data.
	 */
	private String getItemText(int row, int col) {
		if (row < 0 || row >= this.rows)
			return null;

		String[] rowData = data[row];

		if (col < 0 || col >= rowData.length)
			return null;

		return rowData[col];
	}

	/**
	 * Row 0 gets the header layouts and every other row gets the content ones. Any alignment that
	 * is neither end nor center, including an unset 0, maps to the left layout.
	 */
	private int getItemLayout(int cellNumber) {
		int row = cellNumber / cols;
		int col = cellNumber % cols;

		if (row == 0) {
			switch (alignment[col]) {
				case TEXT_ALIGNMENT_TEXT_END: return headerRightLayout;
				case TEXT_ALIGNMENT_CENTER: return headerCenterLayout;
				case TEXT_ALIGNMENT_TEXT_START:
				default: return headerLeftLayout;
			}
		}

		else {
			switch (alignment[col]) {
				case TEXT_ALIGNMENT_TEXT_END: return contentRightLayout;
				case TEXT_ALIGNMENT_CENTER: return contentCenterLayout;
				case TEXT_ALIGNMENT_TEXT_START:
				default: return contentLeftLayout;
			}
		}
	}
}
