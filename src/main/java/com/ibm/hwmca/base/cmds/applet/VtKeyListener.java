/*
 * Turns AWT key events into VT100-style byte sequences and passes them to the HMC through an
 * in-memory pipe. keyPressed handles the escape, paging, cursor, edit and function keys and sends
 * them through sendOutput, while keyTyped writes ordinary characters straight into the pipe. A
 * KeySender thread reads the pipe and writes each chunk to the output stream, so a slow write
 * never blocks the AWT event thread. Shift with Page Up or Page Down changes term's scrollback
 * level and sends nothing. The caller sets term after construction and then calls startKeySender;
 * close shuts both pipe ends, which ends the sender loop.
 */
package com.ibm.hwmca.base.cmds.applet;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class VtKeyListener extends VtOutputHandler implements KeyListener, VtConstants
{
	/**
	 * the stream where terminal output goes
	 */
	private DataOutputStream out;

	/**
	 * the sender thread makes sendOutput non blocking
	 */
	private KeySender keySender;

	/**
	 * vtterminal object
	 */
	VtTerminal term=null;

	/**
	 * a pipe is needed to hand over the data from sendOutput to KeySender
	 */
	private PipedInputStream m_PipeIn;
	private PipedOutputStream m_PipeOut;
	
	/**
	 * When true, KeySender puts a two-byte length and a zero flag byte before each chunk it
	 * forwards; CmdsApplet passes false.
	 */
	private boolean keySenderWriteLength = false;
	

	public VtKeyListener(DataOutputStream out, boolean writeLength) throws IOException
	{
		this.out = out;
		keySenderWriteLength = writeLength;
	    m_PipeOut = new PipedOutputStream();
	    // Connecting the pipe here means both ends exist before any key event arrives; written
	    // bytes wait in the pipe buffer until KeySender reads them.
	    m_PipeIn = new PipedInputStream(m_PipeOut);
	}

	/**
	 * Only the KeySender thread drains the pipe, so this must run before typing starts.
	 */
	public void startKeySender()
	{
		keySender = new KeySender(this, out, m_PipeIn);
		keySender.start();
	}

	public void keyPressed(KeyEvent e)
	{
		int code = e.getKeyCode();
		char ch = e.getKeyChar();
		
		// Only shift with a paging key keeps the scrollback view; any other pressed key resets
		// scrollbackLevel to 0 below, which returns the display to the live screen.
		boolean didScroll = false;

		switch (code)
		{
			// The escape key was pressed.
			case KeyEvent.VK_ESCAPE:
				byte[] buf = {(byte) ch};
				sendOutput(buf, 0, buf.length);
				break;

			// Page Up or Previous was pressed.
			case KeyEvent.VK_PAGE_UP: 
				// The level is capped at term.scrollbackScreens: with 3 screens, level 2 becomes
				// 3, and a further press stays at 3 but still counts as a scroll.
				if(e.isShiftDown() && term != null)
				{
					if(term.scrollbackLevel < term.scrollbackScreens)
					{
						term.scrollbackLevel ++;
						term.getDisplay().repaint();
					}
					didScroll = true;
				}
				else
				{
					buf = new byte[]{ ESC, '[', '5', '~' };
					sendOutput(buf, 0, buf.length);
				}				
				break;

			// Page Down or Next was pressed.
			case KeyEvent.VK_PAGE_DOWN:
				if(e.isShiftDown() && term != null)
				{
					if(term.scrollbackLevel > 0)
					{
						term.scrollbackLevel --;
						term.getDisplay().repaint();
					}
					didScroll = true;
				}
				else
				{
					buf = new byte[]{ESC, '[', '6', '~' };
					sendOutput(buf, 0, buf.length);
				}				
				break;

			// The arrow keys were used.
			case KeyEvent.VK_UP:
			{
				buf = new byte[]{ESC, '[', 'A'};

				// cursorKeyMode, inherited from VtOutputHandler, replaces '[' with 'O', so Up
				// sends ESC O A instead of ESC [ A.
				if (cursorKeyMode)
				{
					buf[1] = 'O';
				}
				
				sendOutput(buf, 0, buf.length);
				break;
			}
			case KeyEvent.VK_DOWN:
			{
				buf = new byte[]{ESC, '[', 'B'};

				if (cursorKeyMode)
				{
					buf[1] = 'O';
				}

				sendOutput(buf, 0, buf.length);
				break;
			}
			case KeyEvent.VK_RIGHT:
			{
				buf = new byte[]{ESC, '[', 'C'};

				if (cursorKeyMode)
				{
					buf[1] = 'O';
				}

				sendOutput(buf, 0, buf.length);
				break;
			}
			case KeyEvent.VK_LEFT:
			{
				buf = new byte[]{ESC, '[', 'D'};

				if (cursorKeyMode)
				{
					buf[1] = 'O';
				}

				sendOutput(buf, 0, buf.length);
				break;
			}
			case KeyEvent.VK_INSERT:
				buf = new byte[]{ESC, '[', '2', '~' };
				sendOutput(buf, 0, buf.length);
				break;
			
			case KeyEvent.VK_DELETE:
				buf = new byte[]{ESC, '[', '3', '~' };
				sendOutput(buf, 0, buf.length);
				break;
			
			case KeyEvent.VK_HOME:
				buf = new byte[]{ESC, '[', '1', '~' };
				sendOutput(buf, 0, buf.length);
				break;

			case KeyEvent.VK_END:
				buf = new byte[]{ESC, '[', '4', '~' };
				sendOutput(buf, 0, buf.length);
				break;

			// F5 to F12 send ESC [ n ~ with n = 15, 17, 18, 19, 20, 21, 23, 24; F1 to F4 below
			// send ESC O P, Q, R and S instead.
			case KeyEvent.VK_F5:
				buf = new byte[]{ESC, '[', '1', '5', '~' };
				sendOutput(buf, 0, buf.length);
				break;

			case KeyEvent.VK_F6:
				buf = new byte[]{ESC, '[', '1', '7', '~' };
				sendOutput(buf, 0, buf.length);
				break;

			case KeyEvent.VK_F7:
				buf = new byte[]{ESC, '[', '1', '8', '~' };
				sendOutput(buf, 0, buf.length);
				break;

			case KeyEvent.VK_F8:
				buf = new byte[]{ESC, '[', '1', '9', '~' };
				sendOutput(buf, 0, buf.length);
				break;

			case KeyEvent.VK_F9:
				buf = new byte[]{ESC, '[', '2', '0', '~' };
				sendOutput(buf, 0, buf.length);
				break;

			case KeyEvent.VK_F10:
				buf = new byte[]{ESC, '[', '2', '1', '~' };
				sendOutput(buf, 0, buf.length);
				break;

			case KeyEvent.VK_F11:
				buf = new byte[]{ESC, '[', '2', '3', '~' };
				sendOutput(buf, 0, buf.length);
				break;
			
			case KeyEvent.VK_F12:
				buf = new byte[]{ESC, '[', '2', '4', '~' };
				sendOutput(buf, 0, buf.length);
				break;
			
			case KeyEvent.VK_F1:
				buf = new byte[]{ESC, 'O', 'P' };
				sendOutput(buf, 0, buf.length);
				break;
			
			case KeyEvent.VK_F2:
				buf = new byte[]{ESC, 'O', 'Q' };
				sendOutput(buf, 0, buf.length);
				break;
			
			case KeyEvent.VK_F3:
				buf = new byte[]{ESC, 'O', 'R' };
				sendOutput(buf, 0, buf.length);
				break;
			
			case KeyEvent.VK_F4:
				buf = new byte[]{ESC, 'O', 'S' };
				sendOutput(buf, 0, buf.length);
				break;	
		}

		if(!didScroll)
			term.scrollbackLevel = 0;
	}

	public void keyReleased(KeyEvent e)
	{
	}

	/**
	 * Bytes written here bypass sendOutput, so the newline case must turn '\n' into '\r' itself.
	 */
	public void keyTyped(KeyEvent e)
	{
		try
		{
			if (e.isAltDown())
			{
				char key = e.getKeyChar();
				// Alt with an ASCII letter sends ESC and then the letter; Alt with any other
				// character sends nothing, though the flush below still runs.
				if (key >= 'a' && key <= 'z' || key >= 'A' && key <= 'Z')
				{
					m_PipeOut.write(ESC);
					m_PipeOut.write(key);
					xtr_trace("keyTyped: added alt a-z Key >>" + key + "<<");
				}
			}
			/* newline is sent as a carriage return */
			else if ( e.getKeyChar()=='\n' )
			{
				m_PipeOut.write('\r');
				xtr_trace("keyTyped: newline");
			}
			/* the delete and escape keys are handled in keyPressed */
			else if (e.getKeyChar() == KeyEvent.VK_DELETE || e.getKeyChar() == KeyEvent.VK_ESCAPE)
			{
				xtr_trace("keyTyped: don't add VK_DELETE or VK_ESCAPE Key >>" + e.getKeyChar() + "<<");
			}
			else {
				/* chars are encoded as ISO-8859-1 */
	            try {
	                // A character outside ISO-8859-1 is encoded as '?', and the fallback write
	                // keeps only the low 8 bits of the char.
	                byte[] tmpBuf = Character.toString(e.getKeyChar()).getBytes("ISO-8859-1");
					m_PipeOut.write(tmpBuf);
					xtr_trace("keyTyped: added Key >>" + e.getKeyChar() + "<<");
	            } catch (UnsupportedEncodingException exc) {
	            	// Default if can't encode
	            	m_PipeOut.write(e.getKeyChar());
	            }
			}
			m_PipeOut.flush();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	/**
	 * Clearing the flag only affects the next loop test; a sender blocked in read carries on until
	 * that read returns.
	 */
	protected void finalize()
	{
		keySender.running = false;
	}

	/**
	 * The caller's buffer is changed in place: within offset..offset+len each '\n' becomes '\r',
	 * so "ls\n" goes out as "ls\r".
	 */
	public void sendOutput(byte[] buf, int offset, int len)
	{
		/*
          Replace any linefeeds (which is UNIX standard output) with carriage return (which is the standard 
          for input and displayed in the CMDS window).
         */
        try
        {		
            for(int i = offset; i < (offset + len); i ++)
            {
                if(buf[i] == '\n')
                    buf[i] = '\r';
            }			
			    
			m_PipeOut.write(buf, offset, len);
			m_PipeOut.flush();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			xtr_trace("sendOutput exception: " + ioe);
		}
	}

	/**
	 * Each end is closed in its own try, so a failure on the reading side still lets the writing
	 * side close.
	 */
	public void close()
	{
		xtr_trace("close()");
		try
		{
			m_PipeIn.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			m_PipeOut.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A thread which forwards the data from the pipe to the output stream.
	 */
	static class KeySender extends Thread 
	{
		DataOutputStream m_StreamToWriteTo; // this stream is used to hand the data to the HMC
		PipedInputStream m_PipeIn; // this is the stream where the key input is read from
		boolean running; // controls the loop termination
		private final VtKeyListener listener;
	
		public KeySender(VtKeyListener listener, DataOutputStream out, PipedInputStream pipeIn)
		{
			this.listener = listener;
			running = true;
			m_StreamToWriteTo = out;
			m_PipeIn = pipeIn;
		}
	
		public void run()
		{
			byte[] buf = new byte[1024];
	
			while (running)
			{
				try
				{
					listener.xtr_trace("Ready to read...");
					// The read blocks until at least one byte is available and returns at most
					// 1024; once the pipe is closed it returns -1 or throws, and either path
					// leaves the loop.
					int lenRead = m_PipeIn.read(buf);
					listener.xtr_trace("Done reading..." + m_PipeIn.available());
					
					if (lenRead >= 0)
					{
						// The short is written big-endian, so a 3-byte cursor key goes out as 00
						// 03, then the flag 00, then ESC [ A.
						if(listener.keySenderWriteLength)
						{
							listener.xtr_trace("KeySender: write data length of " + lenRead);
							m_StreamToWriteTo.writeShort(lenRead);
							// Write flags at end of short
							m_StreamToWriteTo.writeByte(0);
						}
						
						m_StreamToWriteTo.write(buf, 0, lenRead);
						m_StreamToWriteTo.flush();
					}
					else
					{
						listener.xtr_trace("EOF Read for input buffer...exiting...");
						break;
					}
				}
				catch (IOException ioe)
				{
		    		System.out.println("IOException sending keystrokes: " + ioe.getMessage());
		    		ioe.printStackTrace();
		    		listener.xtr_trace("IO Exception Read for input buffer: " + ioe + " ...exiting...");
					break;
				}
			}
		}
	}

	/**
	 * Nothing is printed until term has been assigned and its debug flag is set.
	 */
	private final void xtr_trace(String msg)
	{
		if(term != null && term.debug)
		{
			System.out.println(new Date().toString() + ": " + "XVTTKEYF: " + msg);
		}
	}

}
