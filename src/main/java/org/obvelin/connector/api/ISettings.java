/*
 * Marker type, with no methods, bounding the settings a connection carries.
 */
package org.obvelin.connector.api;

public interface ISettings {

}
