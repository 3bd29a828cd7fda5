/*
 * Moves files to and from an HTTP server: uploads go by PUT through a buffered output stream and
 * downloads by GET through a buffered input stream, each returned wrapped in an
 * HttpFileConnection. The relative variants prepend the base URL from setUrl by plain string
 * concatenation and fail with IOException while it is unset. getObjectsFromFile reads a downloaded
 * stream as a sequence of Java-serialized objects.
 */
package ru.vallera.httpclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpFileTransport {
	private String url;
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	/**
	 * Only builds the URL and opens nothing; base and address are joined with no separator added,
	 * so the base must end with one.
	 */
	public URL getServerURL(String fileAddress) throws MalformedURLException, IOException
	{
		if (this.url == null) throw new IOException("URL is null");
		return new URL(this.url+fileAddress);
	}
    public HttpFileConnection getServerOutput(String fileAddress) throws MalformedURLException, IOException
    {
    	if (this.url == null) throw new IOException("URL is null");
    	return getServerOutputFullAddress(this.url+fileAddress);
    }

    /**
     * The connection is already open when this returns; the caller writes the body through the
     * returned stream and closes it, then reads the status from the HttpFileConnection.
     */
    public HttpFileConnection getServerOutputFullAddress(String fileAddress) throws MalformedURLException, IOException
    {
            URL address = new URL(fileAddress);
            HttpURLConnection connection = (HttpURLConnection)address.openConnection();
            connection.setConnectTimeout(ServerConnector.TIMEOUT_DEFAULT);
    	    connection.setReadTimeout(ServerConnector.TIMEOUT_DEFAULT);
            
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-type","text/html");

            connection.connect();
            BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
		
            return new HttpFileConnection(connection, bos);
    }	
	
	/**
	 * Reads objects until the end of the stream, signalled by EOFException; three objects written
	 * back to back give a list of three. An empty stream fails in the ObjectInputStream
	 * constructor, outside the inner try, so that EOFException reaches the caller.
	 */
	public List<Object> getObjectsFromFile(String fullUrl) throws MalformedURLException, ClassNotFoundException, IOException
    {
    	InputStream in = getServerInputFullAddress(fullUrl).getInputStream();
    	try{
    		ObjectInputStream ois = new ObjectInputStream(in);
    		List<Object> objects = new ArrayList<Object>();
    		try{
    			while(true){
    				Object o = ois.readObject();
    				objects.add(o);
    			}
    		}catch(EOFException ex){}
    		return objects;
    	}finally
    	{
    		// Closes the download stream whether reading succeeds or throws.
    		in.close();
    	}
    }
    	
    public HttpFileConnection getServerInput(String fileAddress) throws MalformedURLException, IOException
    {
    	if (this.url == null) throw new IOException("URL is null");
    	return getServerInputFullAddress(this.url+fileAddress);
    }

    /**
     * No request method is set, so the request is a GET; caches are disabled so every call reaches
     * the server.
     */
    public HttpFileConnection getServerInputFullAddress(String fullUrl) throws MalformedURLException, IOException
    {
    	URL address = new URL(fullUrl);
            HttpURLConnection connection = (HttpURLConnection)address.openConnection();
            connection.setConnectTimeout(ServerConnector.TIMEOUT_DEFAULT);
    	    connection.setReadTimeout(ServerConnector.TIMEOUT_DEFAULT);
    	    
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            
            connection.connect();
            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
		
            return new HttpFileConnection(connection, bis);
    }	
    
}
