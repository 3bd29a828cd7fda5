/*
 * Class constructed from an AsyncSender; it declares no fields and adds no behaviour of its own.
 */
package ru.vallera.httpclient;

public class AsyncRequest {
	
	public AsyncRequest(AsyncSender req) {
	}
}
