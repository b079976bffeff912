/*
 * Lets the terminal hand its key bytes and replies to a subclass that sends them on, and shares
 * the cursor key mode with it.
 */
package com.ibm.hwmca.base.cmds.applet;

/**
 * Where the terminal sends its output: the keys and the replies to the HMC.
 */
public abstract class VtOutputHandler
{
	/**
	 * Set by ESC [ ? 1 h and cleared by ESC [ ? 1 l: the arrow keys then send ESC O instead of ESC [
	 */
	public boolean cursorKeyMode = false;

	public abstract void sendOutput(byte[] buf, int offset, int len);
}
