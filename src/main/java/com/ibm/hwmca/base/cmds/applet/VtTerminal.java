/*
 * Parses a byte stream as VT100 text and control sequences, one character at a time, into a grid
 * of cell integers, and paints that grid or older scrolled-off lines on an AWT canvas.
 * parseIncomingData feeds each byte to parse, which dispatches to control, print, escape or csi by
 * a state kept between chunks; those change the cursor, modes and lines through moveTo, lineFeed,
 * scroll and erase. Replies to queries go out through the output handler. Parsing and painting
 * both lock the terminal object, so a frame never shows a chunk half applied.
 */
package com.ibm.hwmca.base.cmds.applet;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The VT100 terminal emulation. It interprets what the HMC sends, keeps the screen and the lines
 * scrolled off its top, and shows them in its display. Its replies go to the output handler.
 */
public class VtTerminal implements VtConstants
{
	/**
	 * When true, trace prints each chunk size, ignored sequence and reply to standard output.
	 */
	boolean debug;

	/**
	 * How many screens back the display shows, from 0 (the live screen) to scrollbackScreens
	 */
	int scrollbackLevel = 0;
	/**
	 * The scrollback keeps at most scrollbackScreens times rows lines; with 24 rows and 10 screens
	 * that is 240.
	 */
	int scrollbackScreens = 10;

	/**
	 * The screen lines; a cell holds the character in its low 16 bits and the attributes above
	 */
	int[][] screen;

	/**
	 * The lines scrolled off the top of the screen, oldest first
	 */
	final ArrayList<int[]> scrollback = new ArrayList<int[]>();

	/**
	 * The cursor position, from 0
	 */
	int row, column;

	private final int columns, rows;
	private final VtOutputHandler output;
	private final boolean initialAutoWrap;
	/**
	 * wrapPending is set when a character lands in the last column with auto-wrap on; any cursor
	 * move or line feed clears it, so the wrap happens only when another printable character
	 * follows.
	 */
	private boolean autoWrap, wrapPending;
	/**
	 * top and bottom are the scroll region's rows, both inclusive; the saved fields hold what ESC
	 * 7 stored for ESC 8.
	 */
	private int attributes, top, bottom, savedRow, savedColumn, savedAttributes;

	/**
	 * The parser states, and the bytes of the sequence so far
	 */
	private static final int TEXT = 0, ESCAPE = 1, CSI = 2, OSC = 3;
	private int state = TEXT;
	private final StringBuilder sequence = new StringBuilder();

	private final Display display = new Display();

	/**
	 * The fields must be set before reset, which reads rows, columns, the initial auto-wrap and
	 * the output handler, so output must not be null.
	 */
	public VtTerminal(int columns, int rows, VtOutputHandler output, boolean autoWrap, boolean debug)
	{
		this.columns = columns;
		this.rows = rows;
		this.output = output;
		this.initialAutoWrap = autoWrap;
		this.debug = debug;
		reset();
		display.setFont(new Font("Monospaced", Font.PLAIN, 12));
		// Tab goes to the HMC, not to the next component
		display.setFocusTraversalKeysEnabled(false);
	}

	public Component getDisplay()
	{
		return display;
	}

	/**
	 * Interprets a chunk from the HMC. Its bytes are ISO-8859-1 characters; a sequence may go on in
	 * the next chunk.
	 */
	public synchronized void parseIncomingData(byte[] data, int len)
	{
		trace("parseIncomingData: " + len + " bytes");
		for(int i = 0; i < len; i ++)
		{
			// Masking gives 0 to 255, so the byte 0xE9 becomes the character U+00E9 rather than a
			// negative value.
			parse((char) (data[i] & 0xff));
		}
		// One repaint per chunk, after all its bytes have changed the screen.
		display.repaint();
	}

	private void parse(char c)
	{
		// ESC always starts a new sequence, abandoning any unfinished escape, CSI or OSC sequence.
		if(c == ESC)
		{
			state = ESCAPE;
			sequence.setLength(0);
		}
		else if(state == OSC)
		{
			// An operating system command ends with BEL (or ESC \) and is ignored
			if(c == 7)
				state = TEXT;
		}
		else if(c < ' ')
			control(c);
		else if(state == TEXT)
		{
			// DEL and the range 0x80 to 0x9F are dropped; controls below space were handled by the
			// branch above, even inside an ESC or CSI sequence, which they do not end.
			if(c != 0x7f && (c < 0x80 || c >= 0xa0))
				print(c);
		}
		else if(state == ESCAPE)
		{
			// Bytes below '0' are intermediates; any later byte returns to text, but only a bare
			// ESC with one final byte is acted on, so ESC ( B and ESC # 8 are dropped.
			if(c < '0')
				// an intermediate byte, as in ESC ( B
				sequence.append(c);
			else
			{
				state = TEXT;
				if(sequence.length() == 0)
					escape(c);
			}
		}
		else if(c >= '@' && c <= '~')
		{
			// Parameter and marker bytes such as ? and > were collected in sequence; a byte from @
			// to ~ ends the CSI sequence.
			state = TEXT;
			csi(c);
		}
		else
			sequence.append(c);
	}

	private void control(char c)
	{
		// Backspace and tab move through moveTo, so they stop at the line's edges: on 80 columns a
		// tab from column 3 goes to 8, from column 77 to 80 clamped to 79.
		switch(c)
		{
			case 8:
				moveTo(row, column - 1);
				break;
			case 9:
				moveTo(row, (column / 8 + 1) * 8);
				break;
			case 10:
			case 11:
			case 12:
				// Vertical tab and form feed act as a line feed; none of the three returns to
				// column 0.
				lineFeed();
				break;
			case 13:
				moveTo(row, 0);
				break;
			// BEL and the other controls are ignored
		}
	}

	private void print(char c)
	{
		// On 10 columns a character at column 9 leaves the cursor at 9 and sets wrapPending; the
		// next printable character first moves to column 0 of the next line, scrolling at the
		// region's bottom.
		if(wrapPending)
		{
			column = 0;
			lineFeed();
		}
		screen[row][column] = attributes << 16 | c;
		// The cursor stays at the last column; with auto-wrap the next character starts the next line
		wrapPending = autoWrap && column == columns - 1;
		if(column < columns - 1)
			column ++;
	}

	private void escape(char c)
	{
		switch(c)
		{
			case '[':
				state = CSI;
				break;
			case ']':
				state = OSC;
				break;
			case '7':
				savedRow = row;
				savedColumn = column;
				savedAttributes = attributes;
				break;
			case '8':
				moveTo(savedRow, savedColumn);
				attributes = savedAttributes;
				break;
			case 'E':
				column = 0;
				// and a line feed
			case 'D':
				lineFeed();
				break;
			// Reverse index: at the region's top the region scrolls down with a blank line at its
			// top; elsewhere the cursor moves up, never above row 0.
			case 'M':
				wrapPending = false;
				if(row == top)
					scroll(bottom, top);
				else if(row > 0)
					row --;
				break;
			// Resets modes, cursor and screen but keeps the scrollback.
			case 'c':
				reset();
				break;
			// Answers with the same device attributes reply as ESC [ c.
			case 'Z':
				reply("[?1;2c");
				break;
			default:
				// ESC = and ESC > among them
				trace("ignored ESC " + c);
		}
	}

	private void csi(char c)
	{
		String s = sequence.toString();
		// dec marks private ESC [ ? sequences; the ? is skipped when the parameters are read.
		boolean dec = s.startsWith("?");
		// Up to 16 parameters; further semicolons keep overwriting the last slot, and each value
		// stops at 9999, so long digit strings cannot overflow.
		int[] p = new int[16];
		int n = 0;
		for(int i = dec ? 1 : 0; i < s.length(); i ++)
		{
			char d = s.charAt(i);
			if(d == ';')
				n = Math.min(n + 1, p.length - 1);
			else if(d >= '0' && d <= '9')
				p[n] = Math.min(p[n] * 10 + d - '0', 9999);
			else
			{
				// other private markers and intermediate bytes
				trace("ignored ESC [ " + s + c);
				return;
			}
		}
		// A missing or zero first parameter counts as 1, so ESC [ A and ESC [ 0 A both move one
		// row.
		int count = Math.max(1, p[0]);
		if(dec)
		{
			// Only set (h) and reset (l) of modes 1 and 7 take effect; every other private
			// sequence, such as ESC [ ? 2004 h, changes nothing.
			for(int i = 0; i <= n && (c == 'h' || c == 'l'); i ++)
			{
				if(p[i] == 1)
					output.cursorKeyMode = c == 'h';
				else if(p[i] == 7)
					autoWrap = c == 'h';
			}
			return;
		}
		// The linear cell index used by erase: on 10 columns, row 1 column 4 gives 14.
		int cursor = row * columns + column;
		switch(c)
		{
			// Relative moves clamp at the screen edges, not the scroll region, so ESC [ 9 A from
			// row 1 stops at row 0.
			case 'A':
				moveTo(row - count, column);
				break;
			case 'B':
				moveTo(row + count, column);
				break;
			case 'C':
				moveTo(row, column + count);
				break;
			case 'D':
				moveTo(row, column - count);
				break;
			case 'H':
			case 'f':
				// Positions are 1-based in the sequence: ESC [ 2 ; 3 H puts the cursor at row 1,
				// column 2.
				moveTo(count - 1, Math.max(1, p[1]) - 1);
				break;
			// The end index is exclusive, so mode 1 adds one to include the cursor's cell; modes
			// above 2 do nothing.
			case 'J':
				// 0 erases from the cursor to the end, 1 from the start to the cursor, 2 all
				if(p[0] <= 2)
					erase(p[0] == 0 ? cursor : 0, p[0] == 1 ? cursor + 1 : rows * columns);
				break;
			// With 10 columns and the cursor at index 14, mode 0 erases 14 to 19, mode 1 erases 10
			// to 14 and mode 2 erases 10 to 19.
			case 'K':
				// the same within the cursor's line
				if(p[0] <= 2)
					erase(p[0] == 0 ? cursor : cursor - column, p[0] == 1 ? cursor + 1 : cursor - column + columns);
				break;
			case 'm':
				for(int i = 0; i <= n; i ++)
				{
					// Parameter 0 clears all attributes and 1, 4 and 7 add their bits; other
					// values leave them as they are, so ESC [ 0 ; 9 m clears and adds nothing.
					attributes = p[i] == 0 ? 0 : attributes
							| (p[i] == 1 ? BOLD : p[i] == 4 ? UNDERLINE : p[i] == 7 ? REVERSE : 0);
				}
				break;
			case 'r':
				// ESC [ 2 ; 3 r on 4 rows gives top 1 and bottom 2; a missing bottom means the
				// last row, a region whose top is not above its bottom is ignored, and setting one
				// homes the cursor.
				int last = Math.min(rows, p[1] == 0 ? rows : p[1]) - 1;
				if(count - 1 < last)
				{
					top = count - 1;
					bottom = last;
					moveTo(0, 0);
				}
				break;
			case 'n':
				// Report 5 answers ESC [ 0 n; report 6 gives the 1-based cursor, ESC [ 2 ; 4 R for
				// row 1, column 3.
				if(p[0] == 5)
					reply("[0n");
				else if(p[0] == 6)
					reply("[" + (row + 1) + ";" + (column + 1) + "R");
				break;
			case 'c':
				// Only ESC [ c or ESC [ 0 c reach here; ESC [ > 0 c already stopped at its >
				// marker.
				if(p[0] == 0)
					reply("[?1;2c");
				break;
			default:
				trace("ignored ESC [ " + s + c);
		}
	}

	private void moveTo(int newRow, int newColumn)
	{
		// Clamps to the whole screen and clears a pending wrap, which every cursor motion relies
		// on.
		row = Math.max(0, Math.min(rows - 1, newRow));
		column = Math.max(0, Math.min(columns - 1, newColumn));
		wrapPending = false;
	}

	private void lineFeed()
	{
		wrapPending = false;
		// Only a line feed on the region's bottom row scrolls; on other rows the cursor moves
		// down, and on the last row below the region it stays.
		if(row == bottom)
			scroll(top, bottom);
		else if(row < rows - 1)
			row ++;
	}

	/**
	 * Drops the line from and moves the lines up to the line to one towards it, where a blank line
	 * comes in. A line dropped from the top of the screen goes to the scrollback.
	 */
	private void scroll(int from, int to)
	{
		// Lines move as array references, so the array leaving row 0 goes into the scrollback as
		// is; past scrollbackScreens times rows lines the oldest is dropped.
		if(from == 0)
		{
			scrollback.add(screen[0]);
			if(scrollback.size() > scrollbackScreens * rows)
				scrollback.remove(0);
		}
		// ESC M passes the bottom as from, so step is -1 and lines move down: scroll(2, 1) copies
		// row 1 into row 2 and blanks row 1.
		int step = from < to ? 1 : -1;
		for(int r = from; r != to; r += step)
			screen[r] = screen[r + step];
		screen[to] = blankLine();
	}

	private void erase(int from, int to)
	{
		// Indices are linear and to is exclusive; each cell becomes a space with no attributes.
		for(int k = from; k < to; k ++)
			screen[k / columns][k % columns] = ' ';
	}

	private int[] blankLine()
	{
		int[] line = new int[columns];
		// Blank cells hold spaces, not zeros, so they paint as spaces.
		Arrays.fill(line, ' ');
		return line;
	}

	private void reset()
	{
		// New line arrays replace the screen; the scrollback list is kept.
		screen = new int[rows][];
		for(int r = 0; r < rows; r ++)
			screen[r] = blankLine();
		row = column = attributes = top = savedRow = savedColumn = savedAttributes = 0;
		bottom = rows - 1;
		autoWrap = initialAutoWrap;
		wrapPending = false;
		// Cursor key mode lives on the output handler, so it is cleared there.
		output.cursorKeyMode = false;
	}

	private void reply(String s)
	{
		trace("reply ESC " + s);
		// The ESC character is prepended, and each character becomes one byte.
		byte[] buf = (ESC + s).getBytes(StandardCharsets.ISO_8859_1);
		output.sendOutput(buf, 0, buf.length);
	}

	private void trace(String msg)
	{
		if(debug)
		{
			System.out.println(new Date().toString() + ": " + "XVTTERMF: " + msg);
		}
	}

	/**
	 * Shows the screen, or the lines scrollbackLevel screens back, in character cells of its font.
	 */
	class Display extends Canvas
	{
		static final long serialVersionUID = 1L;

		public Dimension getPreferredSize()
		{
			FontMetrics fm = getFontMetrics(getFont());
			// Every cell is as wide as W, which holds for the monospaced font set in the
			// constructor.
			return new Dimension(columns * fm.charWidth('W'), rows * fm.getHeight());
		}

		public void update(Graphics g)
		{
			// paint covers the whole display, so it is not cleared first
			paint(g);
		}

		public void paint(Graphics g)
		{
			FontMetrics fm = getFontMetrics(getFont());
			int w = fm.charWidth('W'), h = fm.getHeight(), base = fm.getAscent();
			Font bold = getFont().deriveFont(Font.BOLD);
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());
			// The terminal's lock keeps parseIncomingData from changing lines or cursor while a
			// frame is drawn.
			synchronized(VtTerminal.this)
			{
				int first = scrollback.size() - scrollbackLevel * rows;
				for(int r = Math.max(0, -first); r < rows; r ++)
				{
					int i = first + r;
					int[] line = i < scrollback.size() ? scrollback.get(i) : screen[i - scrollback.size()];
					for(int c = 0; c < columns; c ++)
					{
						int a = line[c] >> 16, x = c * w, y = r * h;
						// The cursor is drawn by flipping REVERSE on its cell, only on the live
						// screen.
						if(scrollbackLevel == 0 && r == row && c == column)
							a ^= REVERSE;
						if((a & REVERSE) != 0)
						{
							g.setColor(Color.lightGray);
							g.fillRect(x, y, w, h);
						}
						// Reverse draws black on light gray, bold white and plain text light gray,
						// all on black.
						g.setColor((a & REVERSE) != 0 ? Color.black : (a & BOLD) != 0 ? Color.white : Color.lightGray);
						g.setFont((a & BOLD) != 0 ? bold : getFont());
						// The cast keeps the low 16 bits, dropping the attributes.
						g.drawString(String.valueOf((char) line[c]), x, y + base);
						if((a & UNDERLINE) != 0)
							g.drawLine(x, y + base + 1, x + w - 1, y + base + 1);
					}
				}
			}
		}
	}
}
