/*
 * Opens a TCP socket to a telnet host, and a background thread polls its input and copies each
 * received chunk to every registered local output stream while auto-receive is on. login()
 * temporarily registers an internal stream that appends received bytes to a shared text buffer,
 * then busy-waits on that buffer for the login, password and command prompts, writing the name and
 * password in between. When input stays quiet longer than the idle interval, the reader thread
 * sends one byte of urgent data so that a broken socket raises an error and the connection manager
 * is told. createConnection is the only way to build one, and it starts the reader thread itself.
 */
package org.obvelin.connector.api.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.IConnectionManager;
import org.obvelin.exceptions.TelnetLoginException;
import org.obvelin.exceptions.TimeoutException;

public class TelnetConnection implements IConnection<ITelnetSettings>,
		Runnable {

	/**
	 * Idle interval in milliseconds before run() sends a probe; it is static, so every instance
	 * shares it, and it is separate from the per-settings timeout.
	 */
	static int timeout = 1000;// 1000 msecond
	private static final int isLinuxSystem = 0;
	private static final int isAndroidSystem = 1;

	private String name;
	private InputStream remoteInput;
	private OutputStream remoteOutput;
	private Socket socket;
	private ITelnetSettings telnetSetting;
	IConnectionManager connectionManager;

	private List<OutputStream> localOutputs = new ArrayList<OutputStream>();
	private byte[] buffer = new byte[64];

	/**
	 * While false, run() leaves pending bytes unread in the socket; login() turns it on for its
	 * own duration and then puts back the earlier value.
	 */
	private boolean autoReceive = false;

	/**
	 * Filled by the internal stream on the reader thread and searched and cleared by login() on
	 * the caller's thread, which is why it is a synchronized StringBuffer.
	 */
	private StringBuffer receivedBuffer = new StringBuffer();

	@SuppressWarnings("PMD.AvoidThrowingRawExceptionTypes")
	private TelnetConnection(Socket socket, ITelnetSettings
			telnetSettings) throws IOException {
		this.socket = socket;
		setSettings(telnetSettings);
		remoteInput = socket.getInputStream();
		remoteOutput = socket.getOutputStream();
	}

	@SuppressWarnings("PMD.AvoidCatchingGenericException")
	public static TelnetConnection createConnection(ITelnetSettings
			telnetSettings) throws IOException {
		InetSocketAddress remoteAddr = new InetSocketAddress(telnetSettings
				.getHost(), telnetSettings.getNetworkPort());
		Socket socket = new Socket();
		// The settings timeout is in seconds, e.g. 5 becomes a 5000 ms connect timeout.
		socket.connect(remoteAddr, telnetSettings.getTimeout() * 1000);
		// Urgent data sent by the peer arrives inline in the normal input stream rather than being
		// dropped.
		socket.setOOBInline(true);
		socket.setKeepAlive(true);

		TelnetConnection telnetConnector = new TelnetConnection(socket,
				telnetSettings);
		// The reader thread starts before the caller gets the object, but nothing is dispatched
		// until auto-receive is switched on.
		telnetConnector.start();
		return telnetConnector;
	}

	public void start() {
		new Thread(this).start();
	}

	public void removeAllOutputStream() {
		localOutputs.clear();
	}

	public void addOutputStream(OutputStream out) {
		if (out == null) {
			return;
		}
		// Duplicates are ignored so that a stream receives each chunk only once.
		if (!localOutputs.contains(out)) {
			localOutputs.add(out);
		}
	}

	public void removeOutputStream(OutputStream out) {
		if (localOutputs.contains(out)) {
			localOutputs.remove(out);
		}
	}

	public boolean login() throws IOException, TimeoutException, TelnetLoginException {
		// If either the name or the password is null, both fall back to fixed defaults.
		if((telnetSetting.getLoginName() != null) && (telnetSetting.getPassword() != null)){
			return login(telnetSetting.getLoginName(), telnetSetting.getPassword());
		}else{
			return login("root", "\n");
		}
	}

	public boolean login(String name, String password) throws IOException,
			TimeoutException, TelnetLoginException {
		// Routes received bytes into receivedBuffer so that the loops below can look for prompts.
		addOutputStream(currentReceivedOut);
		String commandPrompt = "#";
		String loginPrompt = "login:";
		String passwordPrompt = "Password:";
		if (telnetSetting != null) {
			commandPrompt = telnetSetting.getCommandPrompt();
			loginPrompt = telnetSetting.getLoginPrompt();
			passwordPrompt = telnetSetting.getPasswordPrompt();
		}
		// Saved so that each of this method's own returns and throws can restore it.
		boolean previousAutoReceive = isAutoReceive();
		setAutoReceive(true);
		long start = System.currentTimeMillis();
		boolean loggedIn = false;
		// Spins without sleeping for up to timeout seconds, e.g. 2 gives 2000 ms. The login prompt
		// is checked first, so if both prompts are present the credentials are still sent.
		while (System.currentTimeMillis() - start < (getSettings().getTimeout() * 1000)) {
			if (receivedBuffer.indexOf(loginPrompt) != -1) {
				loggedIn = false;
				break;
			} else if (receivedBuffer.indexOf(commandPrompt) != -1) {
				loggedIn = true;
				break;
			}
		}
		// The wait ended with the login prompt seen or with nothing matched; the next check tells
		// these apart.
		if (!loggedIn) {
			if (receivedBuffer.indexOf(loginPrompt) == -1) {
				removeOutputStream(currentReceivedOut);
				setAutoReceive(previousAutoReceive);
				throw new TimeoutException("Timeout wilte waiting for '"
						+ loginPrompt + "'!");
			}

			// The name is encoded with the platform's default encoding and ended with a bare
			// newline.
			remoteOutput.write((name + "\n")
					.getBytes(System.getProperty("file.encoding")));
			// Cleared so that text received before the name was sent cannot satisfy the password
			// wait.
			receivedBuffer.delete(0, receivedBuffer.length());
			start = System.currentTimeMillis();
			loggedIn = false;
			while (System.currentTimeMillis() - start < (getSettings()
					.getTimeout() * 1000)) {
				if (receivedBuffer.indexOf(passwordPrompt) != -1) {
					loggedIn = false;
					break;
				}
			}
			// Checked again after the loop to tell a match from a timeout.
			if (receivedBuffer.indexOf(passwordPrompt) == -1) {
				removeOutputStream(currentReceivedOut);
				setAutoReceive(previousAutoReceive);
				throw new TimeoutException("Timeout wilte waiting for '"
						+ passwordPrompt + "'!");
			}
			receivedBuffer.delete(0, receivedBuffer.length());
			// A null or empty password sends only a newline.
			if (password == null || password.isEmpty()) {
				remoteOutput.write("\n".getBytes(System.
					getProperty("file.encoding")));
			} else {
				remoteOutput.write((password + "\n").getBytes(System
						.getProperty("file.encoding")));
			}
			start = System.currentTimeMillis();
			loggedIn = false;
			// If the command prompt does not appear within the timeout, the credentials are
			// treated as rejected.
			while (System.currentTimeMillis() - start < (getSettings()
					.getTimeout() * 1000)) {
				if (receivedBuffer.indexOf(commandPrompt) != -1) {
					loggedIn = true;
					break;
				}
			}
			removeOutputStream(currentReceivedOut);
			setAutoReceive(previousAutoReceive);
			if (loggedIn) {
				// Cleared on success so that later readers of the buffer start empty.
				receivedBuffer.delete(0, receivedBuffer.length());
				return true;
			} else {
				throw new TelnetLoginException(
						"Login name and password is not correct!");
			}
		}
		// Reached only when the command prompt was already showing, so no credentials were sent.
		removeOutputStream(currentReceivedOut);
		setAutoReceive(previousAutoReceive);
		receivedBuffer.delete(0, receivedBuffer.length());
		return true;
	}

	public OutputStream getRemoteOutputStream() {
		return remoteOutput;
	}

	public void close() {
		// The manager is detached first, so an interruption the reader thread catches after this
		// point is printed to standard error instead of reported.
		setConnectionManager(null);
		localOutputs.clear();
		if (remoteInput != null) {
			try {
				remoteInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Nulling the streams and the socket ends the run() loop and makes isConnected()
			// return false; close errors are printed and ignored.
			remoteInput = null;
		}
		if (remoteOutput != null) {
			try {
				remoteOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			remoteOutput = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	@SuppressWarnings("PMD.AvoidCatchingThrowable")
	public static void main(String[] args) throws IOException, TimeoutException, TelnetLoginException {
		TelnetConnection connect = createConnection(new ITelnetSettings() {

			@Override
			public String getSummary() {
				return getHost() + ":" + getNetworkPort();
			}

			@Override
			public String getStatusString(String strConnected) {
				return "";
			}

			@Override
			public int getTimeout() {
				return 2000;
			}

			@Override
			public int getNetworkPort() {
				return 23;
			}

			@Override
			public String getHost() {
				return args.length > 0 ? args[0] : "192.168.1.6";
			}

			@Override
			public String getCommandPrompt() {
				return "#";
			}

			@Override
			public String getLoginPrompt() {
				return "login:";
			}

			@Override
			public String getPasswordPrompt() {
				return "Password:";
			}

			@Override
			public String getLoginName() {
				return "root";
			}

			@Override
			public String getPassword() {
				return "";
			}
		});
		connect.login();
	}

	private void notifyConnectionInterrupted() {
		// Reports to the manager when one is set, otherwise only prints.
		if (connectionManager != null) {
			connectionManager.notifyConnectionInterrupted(this);
		} else {
			System.err.println("notifyConnectionInterrupted\t" + this);
		}
	}

	// read data
	public void run() {
		// Time of the last received data or the last probe.
		long time = System.currentTimeMillis();
		// Ends once close() has nulled the fields or the socket is closed or shut down for input.
		while ((remoteInput != null) && (socket != null) && socket.isConnected()
				&& !socket.isInputShutdown() && !socket.isClosed()) {
			try {
				if (remoteInput.available() > 0) {
					// Reads at most 64 bytes per call; copyOf trims each chunk to the bytes
					// actually read, so listeners never see stale bytes and the shared buffer can
					// be reused.
					while ((remoteInput.available() > 0) && isAutoReceive()) {
						int read = remoteInput.read(buffer);
						dispach(Arrays.copyOf(buffer, read));
					}
					time = System.currentTimeMillis();
				} else {
					// For example, after 1050 ms with no data a probe is sent and the clock
					// resets, so the next probe comes at the earliest about one second later.
					if (System.currentTimeMillis() - time > timeout) {
						// 超过一段时间没有收到数据，则发送紧急数据，一般是一个字节
						// 该方法执行后，待确认 socket是否已经断开了，
						// 如果socket已经断开，则通知 告诉本连接断开了
						// 防止在长时间无数据 还未发送数据前断开socket 检测不出并无法及时通知外面连接断开了
						this.send(null);
						time = System.currentTimeMillis();
					}
					// 没有数据可读时，稍微沉睡一下再读
					try {
						// The short sleep keeps the idle loop from spinning the CPU.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				// An I/O error from available() or read() reports the interruption and ends the
				// reader thread.
				notifyConnectionInterrupted();
				break;
			}
		}
	}

	private void dispach(byte[] received) {
		// Iterates over a snapshot array so that streams added or removed on another thread cannot
		// break the loop; one failing stream does not stop delivery to the others.
		for (Object op : localOutputs.toArray()) {
			try {
				if (op instanceof OutputStream) {
					((OutputStream) op).write(received);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * OutputStream's array writes go through write(int), so each byte becomes one char and prompts
	 * are matched as single-byte text.
	 */
	private OutputStream currentReceivedOut = new OutputStream() {

		@Override
		public void write(int b) throws IOException {
			receivedBuffer.append((char) b);
		}
	};

	public boolean isAutoReceive() {
		return autoReceive;
	}

	public void setAutoReceive(boolean autoReceive) {
		this.autoReceive = autoReceive;
	}

	public boolean isConnected() {
		// Only reflects whether close() has run; the socket itself is not probed.
		if ((remoteInput != null) && (remoteOutput != null)) {
			return true;
		}
		return false;
	}

	public void send(String data) throws IOException {
		// A null argument means a keep-alive probe: a failure is printed and reported to the
		// manager instead of thrown.
		if(data == null){
			try{
				// 发送一个字节的紧急数据
				socket.sendUrgentData(7);    // BEL
			}catch(Exception e){
				e.printStackTrace();
				notifyConnectionInterrupted();
			}
			return;
		}
		// Text is encoded with the platform's default encoding; after close() it is silently
		// dropped.
		if (remoteOutput != null) {
			remoteOutput.write(data
					.getBytes(System.getProperty("file.encoding")));
		}
	}

	public void send(char data) throws IOException {
		if (remoteOutput != null) {
			// OutputStream.write(int) keeps only the low 8 bits of the char.
			remoteOutput.write(data);
		}
	}

	public String getName() {
		return name;
	}

	public ITelnetSettings getSettings() {
		return telnetSetting;
	}

	public void setSettings(ITelnetSettings settings) {
		this.telnetSetting = settings;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean updateSettings(ITelnetSettings settings) {
		// Always reports false and leaves the current settings unchanged.
		return false;
	}

	public InputStream getRemoteInputStream() {
		return remoteInput;
	}

	public void update() {
	}

	public void setConnectionManager(IConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
}
