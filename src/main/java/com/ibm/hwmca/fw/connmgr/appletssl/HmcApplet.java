/*
 * Gives its subclasses a tracing switch read from the DEBUG parameter and an SSL socket to the
 * host that served the applet. setupDebug must run before debugPrint, or traces carry null as
 * their component; initConnection sets conn, input and output together.
 */
package com.ibm.hwmca.fw.connmgr.appletssl;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

import javax.net.ssl.SSLSocketFactory;

/**
 * The base of the HMC applets: debug tracing and the SSL connection back to the HMC.
 */
public class HmcApplet extends Applet
{
	static final long serialVersionUID = 1L;

	/**
	 * True when the applet parameter DEBUG is "true"
	 */
	protected transient boolean debug = false;

	/**
	 * The component name that starts each trace line
	 */
	private transient String component;

	/**
	 * The connection to the HMC; closing it closes the streams and the socket
	 */
	protected transient Socket conn;

	/**
	 * The streams of the connection
	 */
	protected transient InputStream input;
	protected transient OutputStream output;

	/**
	 * Turns tracing on when the applet parameter DEBUG is "true".
	 */
	public void setupDebug(String component)
	{
		this.component = component;
		// Any value other than exactly true, a missing parameter included, leaves tracing off.
		debug = "true".equals(getParameter("DEBUG"));
	}

	public void debugPrint(String msg)
	{
		if(debug)
		{
			System.out.println(new Date().toString() + ": " + component + ": " + msg);
		}
	}

	/**
	 * Opens the SSL connection to the code base's host, on the port in the applet parameter PORT.
	 */
	public void initConnection() throws IOException
	{
		// The default factory checks the server against the JVM's trust store settings; a missing
		// or non-numeric PORT makes parseInt throw NumberFormatException before any socket exists.
		conn = SSLSocketFactory.getDefault().createSocket(getCodeBase().getHost(),
				Integer.parseInt(getParameter("PORT")));
		input = conn.getInputStream();
		output = conn.getOutputStream();
	}
}
