/*
 * Pairs an open HttpURLConnection with the single stream used on it, either upload or download, so
 * the caller can move the data and then read the response status.
 */
package ru.vallera.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpFileConnection {
	private OutputStream out = null;
	private InputStream in = null;
	private HttpURLConnection connection = null; 
	
	/**
	 * Upload form; getInputStream then returns null.
	 */
	public HttpFileConnection(HttpURLConnection connection, OutputStream out)
	{
		this.out = out;
		this.connection = connection;
	}
	/**
	 * Download form; getOutputStream then returns null.
	 */
	public HttpFileConnection(HttpURLConnection connection, InputStream in)
	{
		this.in = in;
		this.connection = connection;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public InputStream getInputStream() {
		return in;
	}
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}
	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}
	
	
}
