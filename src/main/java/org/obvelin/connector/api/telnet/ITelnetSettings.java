/*
 * Supplies a telnet connection with its host, port, timeout in seconds, prompt strings and login
 * credentials, plus status and summary text.
 */
package org.obvelin.connector.api.telnet;

import org.obvelin.connector.api.ISettings;

public interface ITelnetSettings extends ISettings {

	String getHost();

	int getNetworkPort();

	int getTimeout();

	String getCommandPrompt();

	String getLoginPrompt();

	String getPasswordPrompt();

	String getLoginName();

	String getPassword();

	String getStatusString(String strConnected);

	String getSummary();

}
