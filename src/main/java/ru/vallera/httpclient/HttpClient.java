/*
 * Facade that builds a ServerConnector and forwards calls to it. The client and its connector
 * share one ServerContext object, so the URL and credentials set here through setUrl and setAuth
 * are what the connector reads when login or stub calls run. requestRPC returns null while no URL
 * is set, so setUrl should come before stubs obtained from find are used.
 */
package ru.vallera.httpclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient implements HttpClientInterface{
	private ServerConnector conn;
        
        /**
         * Passed to the connector in every constructor, so changes made here are seen by its
         * requests.
         */
        private ServerContext context = new ServerContext();
	
	public final static Logger LOG = LoggerFactory.getLogger(HttpClient.class);
	
	private long productVersion = 0;
	
	/**
	 * Uses the 30000 ms default for both the connect and the read timeout.
	 */
	public HttpClient(long productVersion){
            this(productVersion, ServerConnector.TIMEOUT_DEFAULT, ServerConnector.TIMEOUT_DEFAULT);
	}
	
	/**
	 * The only constructor that sets the retry count; the others leave the connector's default of
	 * five attempts.
	 */
	public HttpClient(long productVersion,  int connectionTimeout, int readTimeout, int requestAttempts){
	    
            conn = new ServerConnector(context);
            conn.setProductVersion(productVersion);
	    conn.setConnectionTimeout(connectionTimeout);
	    conn.setReadTimeout(readTimeout);
            conn.setConnectionAttempts(requestAttempts);
	}
        
	public HttpClient(){
		this(0);
	}
	
	/**
	 * One value is used for both the connect and the read timeout.
	 */
	public HttpClient(long productVersion, int commonTimeout){
            this(productVersion, commonTimeout, commonTimeout);
	}
	
	public HttpClient(long productVersion,  int connectionTimeout, int readTimeout){
            conn = new ServerConnector(context);
            conn.setProductVersion(productVersion);
	    conn.setConnectionTimeout(connectionTimeout);
	    conn.setReadTimeout(readTimeout);
	}
	
	public ServerConnector getServerConnector(){
		return conn;
	}
	
        public void setAuth(String authServlet, String login, String password){
            context.setAuth(authServlet, login, password);
        }
	public boolean isConnectExists(){
		return conn.isConnectExists();
	}
	
	/**
	 * Authenticates with the credentials last given to setAuth; the auth servlet also comes from
	 * the shared context.
	 */
	public void login(){
            conn.login(context.getLogin(), context.getPassword());
	}
	
	public void setUrl(String url){
            LOG.info("Set url - {}", url);
            context.setUrl(url);
	}
	
	@Override
	public <T> T find(Class<T> clazz){
		return conn.find(clazz);
	}
        /**
         * Create stub to NOT default servlet.
         * Using this method, you can send requests to a servlet with a different name.
         * @param clazz - interface class
         * @param notDefaultName - servlet name
         * @return generate object stab class interface 
         */
	public <T> T find(Class<T> clazz, String notDefaultName){
		return conn.find(clazz, notDefaultName);
	}
	
	public String getUrl(){
		return context.getUrl();
	}
	
}
