/*
 * Unchecked exception the connector uses to report connection, protocol and server errors, with
 * the cause attached when one exists.
 */
package ru.vallera.httpclient;

public class ServerConnectorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServerConnectorException(String message) {
        super(message);
    }

    public ServerConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
