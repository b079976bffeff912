package com.ibm.hwmca.base.cmds.applet;

import com.ibm.hwmca.fw.connmgr.appletssl.HmcApplet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class CmdsApplet extends HmcApplet implements VtConstants
{
	static final long serialVersionUID = 1L;
		
	/**
	 * The DataInputStream from which data is read
	 */
	private transient DataInputStream fromHmc;
	
	/**
	 * The DataOutputStream where data is written
	 */
	private transient DataOutputStream toHmc;
	
	/**
	 * The service thread to serve data requests from the HMC.
	 */
	private transient RequestHandler reqHandler;
	
	/**
	 * To signal that the session is ended.
	 */
	private transient boolean sessionEnded = false;
	
	
	
	/*
	 * These variables are specific to the applet GUI
	 */
	
	/**
	 * The Title in the local applet window
	 */
	private transient String title;
	
	/**
   	 * The VT100 Terminal emulation
	 */
    private transient VtTerminal term;
    
    /**
     * The keys typed while the frame (window) has the focus.
     */
    private transient VtKeyListener keyListener;	
	
	Frame frame; 
	
	/**
	 * This method is invoked after the instantiation of the applet.
	 * It initializes the debug tracing.
	 */
	public void init()
	{
		// determine if debug tracing is desired
		setupDebug("XCOMAPPT");
	
		debugPrint("<> CmdsApplet.init()");
		
		return;
	}
	
	/**
	 * This method starts the applet life cycle
	 */
	public void start()
	{
		debugPrint("-> CmdsApplet.start()");
		
		try
		{
		    // This will initialize the connection and the streams
		    initConnection();
		    
			// Associate streams
		    toHmc = new DataOutputStream(output);
		    // initConnection sets input and output, so the streams can only be wrapped after it
		    // returns.
		    fromHmc = new DataInputStream(input);
			
			debugPrint("created buffered streams");

			// Don't add line length in keysender
			keyListener = new VtKeyListener(toHmc, false);
			keyListener.startKeySender();
			debugPrint("created key listener");
			
			/*
			 * If debug is enabled, set VtTerminal internal debug flag
			 */
			term = new VtTerminal(80, 24, keyListener, true, debug);
			debugPrint("created vtterminal");

			// VtTerminal takes the listener at construction, so the listener is built first and
			// gets its terminal here. This must happen before the listener is attached below,
			// because keyPressed dereferences term without a null check.
			keyListener.term = term;
			
	    	// Setup the terminal
	    	Component termDisplay = term.getDisplay();
			debugPrint("created termdisplay");
	    
	    	// Setup the GUI
	    	
	    	title =  this.getParameter("TITLE");
	    	frame = new Frame(title);
	    	frame.setLayout(new BorderLayout());
			
	    	frame.add(termDisplay, "Center"); 
	    	// The window size follows the 80x24 grid and the font. It changes only when
	    	// setFontSize repacks the frame.
	    	frame.setResizable(false);
			frame.addWindowListener(new WindowAdapter()
			{ 
		    	// Listener to close it when the window closes
		    	public void windowClosing(WindowEvent event)
		    	{ 
		    		debugPrint("Window Closed");
		    		closeGui();
		    		endSession();
		    	}            
			});
			
	    	// Setup the menu bar
	    	MenuBar mbar = new MenuBar();
	    	frame.setMenuBar(mbar);
			
	    	// Add file menu
	    	Menu menu = new Menu("File");
	    	mbar.add(menu);

	    	MenuItem item = new MenuItem("Exit");
	    	item.addActionListener(
		    	new ActionListener()
		    	{ 
			    	public void actionPerformed(ActionEvent e)
			    	{
			    		frame.dispose();
			    		endSession(); 
			    	}
		    	}
	    	);
	    	
	    	menu.add(item);	
	    	// Add font size options
	    	
	    	//   Setup font listener - allows for font size 9-18
	    	
	    	ActionListener al = 
		    	new ActionListener() 
		    	{	
			    	public void actionPerformed(ActionEvent e) 
			    	{ 
			    		// A MenuItem with no action command reports its label, so the numeric
			    		// labels below are the point sizes, 9 to 18.
			    		String fontSize = e.getActionCommand();
			    		debugPrint("ActionListener font size: " + fontSize);
			    		try{ setFontSize(Integer.parseInt(fontSize)); }
			    		catch(NumberFormatException nfe){ debugPrint(nfe.toString()); }
			    	}
			    	
		    	};
		    	
	    	//   Add the font size menu items
	    	
	    	menu = new Menu("Font");
	    	mbar.add(menu);
			
	    	item = new MenuItem("9");
	    	item.addActionListener(al);
	    	menu.add(item);	
			
	    	item = new MenuItem("10");
	    	item.addActionListener(al);
	    	menu.add(item);	
			
	    	item = new MenuItem("11");
	    	item.addActionListener(al);
	    	menu.add(item);	
			
	    	item = new MenuItem("12");
	    	item.addActionListener(al);
	    	menu.add(item);	
			
	    	item = new MenuItem("13");
	    	item.addActionListener(al);
	    	menu.add(item);	
			
	    	item = new MenuItem("14");
	    	item.addActionListener(al);
	    	menu.add(item);	
			
	    	item = new MenuItem("15");
	    	item.addActionListener(al);
	    	menu.add(item);	
			
	    	item = new MenuItem("16");
	    	item.addActionListener(al);
	    	menu.add(item);	
			
	    	item = new MenuItem("17");
	    	item.addActionListener(al);
	    	menu.add(item);	
			
	    	item = new MenuItem("18");
	    	item.addActionListener(al);
	    	menu.add(item);	
			
	    	// Add help menu
	    	
	    	menu = new Menu("Help");
	    	mbar.add(menu);
			
	    	item = new MenuItem("Help");
	    	
	    	item.addActionListener
	    	(
		    	new ActionListener() 
		    	{	
			    	public void actionPerformed(ActionEvent e) 
			    	{ 
						URL url = getCodeBase();
						StringBuffer sb = new StringBuffer(url.getProtocol());
						sb.append("://");
						sb.append(url.getHost());
						if(url.getPort() != -1)
						{
							sb.append(":");
							sb.append(url.getPort());
						}
						sb.append("/html/cmds/index.html");
						
						try
						{
							URL helpUrl = new URL(sb.toString());
				    		debugPrint("Loading Help URL: " + helpUrl);
							// A named target makes repeated Help clicks reuse the same browser
							// window.
							getAppletContext().showDocument(helpUrl, "cmd_help_window");
						}
						catch(MalformedURLException exc)
						{ 
							debugPrint(exc.toString()); 
						}
			    	}
			    	
		    	}
	    	);
			
	    	menu.add(item);
	    	
	    	frame.pack();
			frame.setVisible(true);
			termDisplay.requestFocus();
			
			// Add the key listeners to the terminal
			termDisplay.addKeyListener(keyListener);
			
			// Set to default font size
			setFontSize(12);
			
			debugPrint("started terminal");
			
			// start the service thread to serve data requests
			reqHandler = new RequestHandler(this);
			// The request handler starts last because every chunk it reads goes straight to term,
			// so the terminal and GUI must exist before the first byte arrives.
			reqHandler.start();
	    		
			debugPrint("request handler started");
		}
		catch(Exception e)
		{
			// A failure during setup is shown in the status line, and whatever was built up to that
			// point is released.
			debugPrint(e.toString());
			e.printStackTrace();
			showStatus(e.toString());
			closeGui();
			endSession();
		}

		debugPrint("<- CmdsApplet.start()");
	}
	
	/**
	 * This method stops the applet life cycle and ends the session.
	 */
	public void stop()
	{
		debugPrint("<> stop()");
		
		closeGui();
		
		endSession();
	}
	
	/**
	 * Utility method to indicate that the session has ended.
	 * Stops the key capture.
	 */
	final void endSession()
	{
		debugPrint("<> endSession()");
		
		// Window closing, Exit, stop and the request thread can all reach this. After one
		// successful close, further calls do nothing.
		// Before start has built the key listener, there is nothing to end.
		if(sessionEnded == false && keyListener != null)
		{	
		    keyListener.close();
		    
			try
			{
			    // Terminate the connection.  
			    // This will close the streams and socket.
			    conn.close();
			    debugPrint("Closed SSLConnection");
			    // This is set only when close succeeds. After an IOException, a later call repeats
			    // both the key listener close and the connection close.
			    sessionEnded = true;
			}
			catch(IOException e)
			{
				debugPrint("IOException closing socket and streams");
				debugPrint(e.toString());
			}
		}
	}
		
	/**
	 * Input event data is ignored by this applet.
	 */
	public void handleInputEventData(byte type, byte[] data)
	{
		return;
	}
	
	static class RequestHandler extends Thread
	{
		private boolean running; 
		private final CmdsApplet applet;
		private byte[] buffer;
	
		RequestHandler(CmdsApplet applet)
		{
			this.applet = applet;
			running = true;
			buffer = new byte[8192];
		}
	
		public void run()
		{
			applet.debugPrint("-> RequestHandler.run()");
			
			// process the service requests until the stream ends or fails
			while (running)
			{
				try 
				{
					applet.debugPrint("read from hmc");
					
					// A read returns between 1 and 8192 bytes. The chunk is copied out because the
					// buffer is reused on the next pass. A return of -1 is the end of the stream, and
					// the finally block cleans up as it does after an exception.
					int bytesRead = applet.fromHmc.read(buffer);
					if (bytesRead == -1) 
					{
						running = false;
				    	break;
				    }
					else
					{
						applet.debugPrint("Read Request:");
						String stringData = new String( buffer, 0 , bytesRead );
						applet.debugPrint("Read Request size: " + bytesRead + " " +
						"data: " + stringData );
						byte data[] = new byte[bytesRead];
						System.arraycopy(buffer, 0, data, 0, bytesRead);
						
				    	incomingDataStreamEvent(data);
				    }
		    	} 
		    	catch (EOFException eofe) 
		    	{
		    		applet.debugPrint("EOF reached in RequestHandler");
		    		running = false;
		    	}
		    	catch(IOException ioe) 
		    	{
		    		applet.debugPrint("IOException in RequestHandler thread");
		    		applet.debugPrint(ioe.toString());
		    		running = false;
		    	}
		    	finally
		    	{
		    		// If this is exited due to an exception, clean up
		    		if(!running)
		    		{
	    				applet.closeGui();
	    				applet.endSession();
		    		}
		    	}
			}
		
			applet.debugPrint("<- RequestHandler.run(): Thread ending");
    	}
	
    	public void incomingDataStreamEvent(byte[] data)
    	{
    		applet.debugPrint("-> CmdsApplet.incomingDataStreamEvent(data) for " + data.length);
		
    		try 
    		{
    			// A RuntimeException from parsing is logged and swallowed, so one bad chunk does
    			// not end the reader thread.
    			applet.term.parseIncomingData(data, data.length);
    		} 
    		catch (RuntimeException e) 
    		{
    			applet.debugPrint("Exception in CmdsApplet.incomingDataStreamEvent(byte[]): " + e.getMessage());
    			applet.debugPrint(e.toString());
    		}
		
    		applet.debugPrint("<- CmdsApplet.incomingDataStreamEvent(data)");
    	}
	}
		
    public void setFontSize(int fontSize)
    {
    	debugPrint("-> CmdsApplet.setFontSize()");
    	term.getDisplay().setFont(new Font("Monospaced", Font.PLAIN, fontSize));	
	   	//   Hide, repack and show the frame for the new font size
		frame.setVisible(false);
	   	frame.pack();
	   	frame.setVisible(true);
    }
	
    public void closeGui()
    {
    	debugPrint("<-> CmdsApplet.closeGui()");
    	
    	// start can fail before the frame exists, and stop still calls this.
    	if(frame != null)
    		frame.dispose();
    }

}
