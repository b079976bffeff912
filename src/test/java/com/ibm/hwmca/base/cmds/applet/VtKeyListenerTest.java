/*
 * Checks the bytes VtKeyListener sends for key events by reading them back from a pipe its data
 * stream writes into. Each listener gets an 80 by 24 terminal that uses the listener as its output
 * handler, so sequences the terminal parses, such as cursor key mode, change what keys send.
 */
package com.ibm.hwmca.base.cmds.applet;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class VtKeyListenerTest
{
	private final PipedInputStream sent = new PipedInputStream();

	private VtKeyListener listener(boolean writeLength) throws Exception
	{
		// writeLength selects the framed output that lengthFramedOutput checks.
		VtKeyListener listener = new VtKeyListener(new DataOutputStream(new PipedOutputStream(sent)), writeLength);
		listener.term = new VtTerminal(80, 24, listener, true, false);
		listener.startKeySender();
		return listener;
	}

	private static void press(VtKeyListener listener, int modifiers, int code, char c)
	{
		listener.keyPressed(new KeyEvent(listener.term.getDisplay(), KeyEvent.KEY_PRESSED, 0, modifiers, code, c));
	}

	private static void type(VtKeyListener listener, int modifiers, char c)
	{
		listener.keyTyped(new KeyEvent(listener.term.getDisplay(), KeyEvent.KEY_TYPED, 0, modifiers,
				KeyEvent.VK_UNDEFINED, c));
	}

	private String read(int length) throws Exception
	{
		byte[] buf = new byte[length];
		// DataInputStream adds no buffering, so a new one per read takes exactly length bytes from
		// the shared pipe and leaves the rest.
		new DataInputStream(sent).readFully(buf);
		return new String(buf, StandardCharsets.ISO_8859_1);
	}

	@Test(timeout = 10000)
	public void specialKeysGiveTheirBytes() throws Exception
	{
		VtKeyListener listener = listener(false);
		press(listener, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		// ESC [ ? 1 h sets cursor key mode, so the second Up gives ESC O A instead of ESC [ A.
		listener.term.parseIncomingData("\033[?1h".getBytes(StandardCharsets.ISO_8859_1), 5);
		press(listener, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		press(listener, 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED);
		type(listener, InputEvent.ALT_DOWN_MASK, 'x');
		// Escape gives a press and a typed character, and goes out once
		press(listener, 0, KeyEvent.VK_ESCAPE, '\033');
		type(listener, 0, '\033');
		type(listener, 0, '\n');
		String expected = "\033[A\033OA\033[15~\033x\033\r";
		assertEquals(expected, read(expected.length()));
	}

	@Test(timeout = 10000)
	public void shiftPageKeysStayWithinTheScrollback() throws Exception
	{
		VtKeyListener listener = listener(false);
		// With two screens of scrollback, three Shift+Page Up presses stop at level 2.
		listener.term.scrollbackScreens = 2;
		for(int i = 0; i < 3; i ++)
			press(listener, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED);
		assertEquals(2, listener.term.scrollbackLevel);
		for(int i = 0; i < 3; i ++)
			press(listener, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED);
		assertEquals(0, listener.term.scrollbackLevel);
		press(listener, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED);
		// Without Shift the key goes to the HMC and the live screen comes back
		press(listener, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED);
		assertEquals(0, listener.term.scrollbackLevel);
		assertEquals("\033[6~", read(4));
	}

	@Test(timeout = 10000)
	public void lengthFramedOutput() throws Exception
	{
		// A three-byte header precedes the data, and the newline still becomes a carriage return.
		listener(true).sendOutput("ls\n".getBytes(StandardCharsets.ISO_8859_1), 0, 3);
		assertEquals("\0\3\0ls\r", read(6));
	}
}
