/*
 * Contract for obtaining a client-side stub that implements the given interface.
 */
package ru.vallera.httpclient;

public interface HttpClientInterface {
	<T> T find(Class<T> clazz);
}
