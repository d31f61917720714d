/*
 * A named connection with typed settings that can be replaced or updated, checked for connection,
 * closed, and given a connection manager.
 */
package org.obvelin.connector.api;

public interface IConnection<T extends ISettings> {

	String getName();

	void setName(String name);

	T getSettings();

	void setSettings(T settings);

	boolean updateSettings(T settings);

	void update();

	boolean isConnected();

	void close();

	void setConnectionManager(IConnectionManager connectionManager);

}
