/*
 * Callback through which a connection reports that its link was interrupted.
 */
package org.obvelin.connector.api;

public interface IConnectionManager {

	void notifyConnectionInterrupted(IConnection<?> connection);

}
