package ru.vallera.httpclient;

/**
 * Holds the server address, the login data and the session id that
 * {@link HttpClient} and {@link ServerConnector} share.
 */
public class ServerContext {
	private String url;
	private String authServlet;
	private String login;
	private String password;
	/**
	 * Null until setSessionID is called; no member of this class sets it otherwise.
	 */
	private String sessionID;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @param authServlet full URL of the auth servlet
	 * @param login user
	 * @param password password
	 */
	public void setAuth(String authServlet, String login, String password) {
		// Only stores the three values; nothing is checked or sent to the server here.
		this.authServlet = authServlet;
		this.login = login;
		this.password = password;
	}

	public String getAuthServlet() {
		return authServlet;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
}
