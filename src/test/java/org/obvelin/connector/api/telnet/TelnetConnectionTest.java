/*
 * Tests TelnetConnection and TestTelnet against a scripted fake device on a loopback server
 * socket. A device thread prints, reads or pauses per step, and records each line it reads in
 * deviceRead. Tests join that thread and compare those lines with what the client was meant to
 * send, alongside what login returned or threw.
 */
package org.obvelin.connector.api.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.obvelin.connector.api.IConnection;
import org.obvelin.exceptions.TelnetLoginException;
import org.obvelin.exceptions.TimeoutException;

public class TelnetConnectionTest {

	private ServerSocket server;
	private Socket device;
	private Thread deviceThread;
	/**
	 * The device thread appends here; an IOException or interruption there is added as its
	 * toString, so it surfaces as an unexpected entry.
	 */
	private final List<String> deviceRead = Collections.synchronizedList(new ArrayList<String>());
	private TelnetConnection connection;

	@Before
	public void startServer() throws IOException {
		// Port 0 picks a free port, which the settings and the clients read back through
		// getLocalPort.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	@After
	public void stop() throws IOException {
		// Null in tests that never call connect, such as the TestTelnet ones.
		if (connection != null) {
			connection.close();
		}
		if (device != null) {
			device.close();
		}
		server.close();
	}

	/** Connects, then plays the device: prints each step, reads a line where a step is null, and pauses 600 ms where it is empty. */
	private void connect(String... steps) throws IOException {
		connection = TelnetConnection.createConnection(new ITelnetSettings() {
			public String getHost() { return "127.0.0.1"; }
			public int getNetworkPort() { return server.getLocalPort(); }
			public int getTimeout() { return 1; }
			public String getCommandPrompt() { return "#"; }
			public String getLoginPrompt() { return "login:"; }
			public String getPasswordPrompt() { return "Password:"; }
			public String getLoginName() { return "admin"; }
			public String getPassword() { return "secret"; }
			public String getStatusString(String strConnected) { return ""; }
			public String getSummary() { return ""; }
		});
		// Must follow createConnection on this thread, as accept blocks until a client connects.
		play(steps);
	}

	private void play(final String... steps) throws IOException {
		device = server.accept();
		deviceThread = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream(), "UTF-8"));
				OutputStream out = device.getOutputStream();
				for (String step : steps) {
					// readLine drops the line end, so a bare newline is recorded as an empty
					// string.
					if (step == null) {
						deviceRead.add(in.readLine());
					} else if (step.isEmpty()) {
						Thread.sleep(600);
					} else {
						out.write(step.getBytes("UTF-8"));
						out.flush();
					}
				}
			} catch (IOException | InterruptedException e) {
				deviceRead.add(e.toString());
			}
		});
		deviceThread.start();
	}

	private List<String> deviceReadAll() throws InterruptedException {
		// Waits at most 3 s; a device still blocked on a read keeps running, and the list holds
		// only what has arrived.
		deviceThread.join(3000);
		return deviceRead;
	}

	/** Each prompt comes within the timeout of the step before it, though the last two together take longer. */
	@Test
	public void loginSendsNameAndPasswordAtTheirPrompts() throws Exception {
		connect("Debian\r\nvm login: ", null, "", "Password: ", null, "", "root@vm:~# ");
		assertTrue(connection.login());
		assertEquals(Arrays.asList("admin", "secret"), deviceReadAll());
	}

	@Test
	public void loginAtTheCommandPromptSendsNoName() throws Exception {
		// The device reads just one line after the prompt, so a name sent by login would show up
		// there instead of x.
		connect("root@vm:~# ", null, "hello\r\n");
		assertTrue(connection.login());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		connection.addOutputStream(out);
		connection.setAutoReceive(true);
		connection.send("x\n");
		assertEquals(Collections.singletonList("x"), deviceReadAll());
		// hello is written only after the device reads x, by which time auto receive is on; the
		// pause lets it arrive.
		Thread.sleep(200);
		assertEquals("hello\r\n", out.toString("UTF-8"));
		// Reads the private receivedBuffer by reflection to check that login left nothing
		// captured.
		Field captured = TelnetConnection.class.getDeclaredField("receivedBuffer");
		captured.setAccessible(true);
		assertEquals("login no longer captures", "", captured.get(connection).toString());
	}

	@Test
	public void loginWithoutLoginPromptTimesOut() throws Exception {
		// The banner has no login: prompt, and the device then falls silent.
		connect("Debian\r\n");
		assertThrows(TimeoutException.class, () -> connection.login());
		assertFalse(connection.isAutoReceive());
	}

	@Test
	public void loginWithoutCommandPromptFails() throws Exception {
		// The reply after the password lacks #, the command prompt, so login is refused.
		connect("login: ", null, "Password: ", null, "Login incorrect\r\n");
		assertThrows(TelnetLoginException.class, () -> connection.login());
		assertFalse(connection.isAutoReceive());
	}

	@Test
	public void receivesWhatTheDevicePrintsAndSendsCommands() throws Exception {
		connect("hello from device\r\n", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		connection.addOutputStream(out);
		connection.setAutoReceive(true);
		long start = System.currentTimeMillis();
		// Polls every 20 ms for up to 3 s; the exact comparison after it fails on any extra bytes
		// received.
		while (!out.toString("UTF-8").contains("hello from device") && System.currentTimeMillis() - start < 3000) {
			Thread.sleep(20);
		}
		assertEquals("hello from device\r\n", out.toString("UTF-8"));
		connection.send("uname -a\n");
		assertEquals(Collections.singletonList("uname -a"), deviceReadAll());
	}

	@Test
	public void droppedLinkIsToldToTheManager() throws Exception {
		connect();
		final CountDownLatch told = new CountDownLatch(1);
		// A one-element array lets the lambda store the connection it is handed.
		final IConnection<?>[] interrupted = new IConnection<?>[1];
		connection.setConnectionManager(c -> {
			interrupted[0] = c;
			told.countDown();
		});
		// With no steps given, closing the device socket is the only event.
		device.close();
		assertTrue(told.await(5, TimeUnit.SECONDS));
		assertSame(connection, interrupted[0]);
		connection.close();
		assertFalse(connection.isConnected());
	}

	@Test
	public void testTelnetAnswersRootAndAnEmptyPassword() throws Exception {
		// Opened before play, whose accept blocks until a connection arrives.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			play("vm login: ", null, "Password: ", null);
			assertTrue(TestTelnet.login(socket.getInputStream(), socket.getOutputStream()));
			// The empty entry is the password: the device read a bare line end.
			assertEquals(Arrays.asList("root", ""), deviceReadAll());
		}
	}

	/**
	 * The timeout fails the test if login keeps waiting after the device hangs up.
	 */
	@Test(timeout = 5000)
	public void testTelnetGivesUpWhenTheDeviceHangsUp() throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			play();
			device.close();
			assertFalse(TestTelnet.login(socket.getInputStream(), socket.getOutputStream()));
		}
	}
}
