/*
 * Runs the command applet end to end: keytool makes a self-signed key pair that an SSL server
 * socket on the loopback address serves and the client side trusts, and proxies act as the
 * applet's stub and context. Bytes written to the accepted socket check parsing and the cursor
 * report; key events check what the applet sends; menu clicks check resizing, the help document
 * and closing. Each read waits for an exact number of bytes.
 */
package com.ibm.hwmca.base.cmds.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.Test;

/**
 * Runs the applet as its host does, against an SSL server on localhost in the place of the HMC.
 */
public class CmdsAppletTest
{
	@Test(timeout = 60000)
	public void appletShowsTheHmcAndSendsTheKeys() throws Exception
	{
		File store = File.createTempFile("hmc", ".p12");
		// createTempFile only reserves a unique name; deleting the empty file lets keytool write a
		// new keystore there.
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "hmc", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", store.getPath(),
				"-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// These must be set before the applet's first SSL connection, since the default socket
		// factory is built once from them.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(store, "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		// Port 0 picks any free port and backlog 1 suffices for the single applet connection; the
		// port reaches the applet as PORT.
		SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress());

		// The host's part: the parameters, the code base and the context that shows documents
		Map<String, String> parameters = Map.of("TITLE", "HMC", "PORT", "" + server.getLocalPort());
		URL codeBase = new URL("https://localhost:9950/cmds/");
		List<String> shown = new ArrayList<String>();
		// Each context call is recorded as its name and first two arguments, which is how the help
		// menu's showDocument is checked.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, args) -> {
					shown.add(method.getName() + " " + args[0] + " " + args[1]);
					return null;
				});
		// Parameters missing from the map, and stub methods not listed, yield null.
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> switch(method.getName()) {
					case "getParameter" -> parameters.get(args[0]);
					case "getCodeBase", "getDocumentBase" -> codeBase;
					case "getAppletContext" -> context;
					case "isActive" -> true;
					default -> null;
				});

		CmdsApplet applet = new CmdsApplet();
		applet.setStub(stub);
		applet.init();
		applet.start();
		// Waits for the connection the applet opens as it starts.
		Socket hmc = server.accept();
		// A missing reply then fails the read instead of hanging.
		hmc.setSoTimeout(20000);
		OutputStream toApplet = hmc.getOutputStream();
		DataInputStream fromApplet = new DataInputStream(hmc.getInputStream());

		// The cursor report shows where the text left the cursor
		toApplet.write("ab\r\nc\033[6n".getBytes(StandardCharsets.ISO_8859_1));
		// After a, b, CR and LF the cursor is at row 1, column 0; c moves it to column 1, reported
		// 1-based as 2;2.
		assertEquals("\033[2;2R", read(fromApplet, 6));

		assertEquals("HMC", applet.frame.getTitle());
		Component display = applet.frame.getComponent(0);
		for(char c : "ls\t\n".toCharArray())
		{
			display.dispatchEvent(new KeyEvent(display, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
			display.dispatchEvent(new KeyEvent(display, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		}
		// The newline key goes out as a carriage return.
		assertEquals("ls\t\r", read(fromApplet, 4));

		MenuBar menus = applet.frame.getMenuBar();
		click(menus.getMenu(1).getItem(0));
		Dimension small = applet.frame.getSize();
		// The tenth item of the second menu must give a larger frame than its first.
		click(menus.getMenu(1).getItem(9));
		Dimension large = applet.frame.getSize();
		assertTrue(small + " " + large, large.width > small.width && large.height > small.height);

		click(menus.getMenu(2).getItem(0));
		assertEquals(List.of("showDocument https://localhost:9950/html/cmds/index.html cmd_help_window"), shown);

		// Closing the frame must close the connection too, so the server side reads end of stream.
		click(menus.getMenu(0).getItem(0));
		assertFalse(applet.frame.isDisplayable());
		assertEquals(-1, fromApplet.read());
	}

	private static String read(DataInputStream in, int length) throws Exception
	{
		byte[] buf = new byte[length];
		in.readFully(buf);
		return new String(buf, StandardCharsets.ISO_8859_1);
	}

	private static void click(MenuItem item) throws Exception
	{
		// invokeAndWait returns only after the action has run on the event thread, so the
		// assertions see its effects.
		EventQueue.invokeAndWait(() -> item.dispatchEvent(
				new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand())));
	}
}
