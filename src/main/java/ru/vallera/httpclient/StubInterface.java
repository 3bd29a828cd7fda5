package ru.vallera.httpclient;

/**
 * @see ru.vallera.httpclient.StubGenerator
 * @see ru.vallera.httpclient.ServerConnector
 *
 */
public interface StubInterface {
    /** Sets the connector used for remote calls.
     *
     * @param connector link instance {@link ru.vallera.httpclient.ServerConnector}
     */
    public void _setServerConnector(ServerConnector connector);
}
