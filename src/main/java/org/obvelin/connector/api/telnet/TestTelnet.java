/*
 * Standalone manual check of a telnet login on port 23. It opens a plain socket to the host in the
 * first argument or a fixed default, answers the login prompt with root and the password prompt
 * with an empty line, then closes the socket.
 */
package org.obvelin.connector.api.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TestTelnet {

	/**
	 * Static buffer shared by every call; it is cleared between the two prompts.
	 */
	static StringBuilder sb = new StringBuilder();

	public static void main(String[] args) {
		Socket s = null;
		try {
			s = new Socket(args.length > 0 ? args[0] : "192.168.1.6", 23);
			System.out.println("ss");

			InputStream inputStream = s.getInputStream();
			login(inputStream, s.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (s != null) {
					s.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean login(InputStream inputStream, OutputStream outputStream) throws IOException {
		boolean read = true;
		// Blocks on read() until the prompt appears, then keeps reading while more bytes are
		// already available; end of stream returns false.
		while ((inputStream.available() > 0) || read) {
			int c = inputStream.read();
			if (c == -1) {
				return false;
			}
			sb.append((char) c);
			if (sb.indexOf("login:") > -1) {
				read = false;
			}
		}
		// The name is ended with CRLF, while the password line below is a bare LF.
		outputStream.write("root\r\n".getBytes(System
				.getProperty("file.encoding")));
		System.out.print(sb.toString());
		// Echoes the exchange to the console, not to the socket.
		System.out.print("root\n");
		sb.delete(0, sb.length());
		read = true;
		while ((inputStream.available() > 0) || read) {
			int c = inputStream.read();
			if (c == -1) {
				return false;
			}
			sb.append((char) c);
			if (sb.indexOf("Password:") > -1) {
				read = false;
			}
		}
		outputStream.write("\n".getBytes(System
				.getProperty("file.encoding")));
		return true;
	}

}
