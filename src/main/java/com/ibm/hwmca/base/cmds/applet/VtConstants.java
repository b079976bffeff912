/*
 * Holds the escape character and the attribute bits that screen cells store above their character,
 * combined with bitwise or.
 */
package com.ibm.hwmca.base.cmds.applet;

/**
 * Constants of the VT100 terminal emulation.
 */
public interface VtConstants
{
	/**
	 * The escape character that starts the control sequences
	 */
	char ESC = 0x1b;

	/**
	 * The character attributes, as bits
	 */
	int BOLD = 1;
	int UNDERLINE = 2;
	int REVERSE = 4;
}
