/*
 * Sends remote calls and login requests to a servlet over HTTP POST and turns the replies into
 * Java objects. requestRPC packs a call into a seven-slot array; requestServlet and login hand
 * their payload to initConnect, which opens the connection, retries obtaining the output stream
 * and writes the body gzip-compressed. getResponse then reads one gzip-compressed serialized
 * object back and unwraps any version envelope. The ServerContext given to the constructor
 * supplies the URL, credentials and JSESSIONID, and connection failures clear that session ID.
 * find hands stub creation to a StubGenerator that receives this connector, and asynchronous
 * senders run either on a new thread each or through SenderJob queues.
 */
package ru.vallera.httpclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.commons.amf.io.AmfValidator;
import ru.vallera.commons.amf.io.Utils;

public class ServerConnector {

	public final static Logger LOG = LoggerFactory.getLogger(ServerConnector.class);
	/**
	 * Milliseconds, as passed to setConnectTimeout and setReadTimeout.
	 */
	public static final int TIMEOUT_DEFAULT = 30000;
	
        private static final int DEFAULT_CONNECTION_ATTEMPTS = 5;
	/**
	 * Sent in slot 6 of each RPC request array.
	 */
	private static final long TRANSPORT_VERSION = 2; 
	private static final String HTTP_CLIENT_ERROR = "HttpClient error";
	
	private StubGenerator stubGenerator = null;

	private ServerContext context;
	
	/**
	 * Set true once a request body has been written, and false when a connection fails or the
	 * server replies with an ERROR map.
	 */
	private boolean connectExists = false;
	/**
	 * Sent as the productVersion header and in slot 4 of RPC requests, and passed to AMF
	 * serialization.
	 */
	private long productVersion = 0;//for client transport protocol
	
	private boolean amfSerialization = false;
	
	//HttpClient properties
	private int connectionTimeout = TIMEOUT_DEFAULT;
        private int readTimeout = TIMEOUT_DEFAULT;
	
        private int connectionAttempts = DEFAULT_CONNECTION_ATTEMPTS;
        
	public ServerConnector(ServerContext context) 
	{
            this.context = context;
            
            stubGenerator = new StubGenerator(this);
				
            // Field initializers run before this body wherever they appear in the class, so
            // poolSize and threadPool are already set; with poolSize 1, one SenderJob is created.
            for(int i=0; i < poolSize; i++){
                threadPool.add(new SenderJob());
            }
            
	}

	public void setAmfSerialization(boolean amfSerialization) {
		this.amfSerialization = amfSerialization;
	}
	
	/**
	 * Any failure while generating the stub, checked or unchecked, is rethrown as
	 * ServerConnectorException naming the interface.
	 */
	public <T> T find(Class<T> clazz, String notDefaultName) throws ServerConnectorException{
		try{
			return stubGenerator.getStub(clazz, notDefaultName);
		}catch(Exception ex){
			throw new ServerConnectorException("Could not generate stub class: " + clazz.getName(), ex);
		}
	}
	
	public boolean isConnectExists() {
		return connectExists;
	}

	/**
	 * Создаёт заглушку для интерфейса. Метод делает все то же, что  HttpClient.find(Class<T> clazz)
	 * @param clazz класс интерфейса
	 */
	public <T> T find(Class<T> clazz){
		try{
			return stubGenerator.getStub(clazz);
		}catch(Exception ex){
			throw new ServerConnectorException("Could not generate stub class: " + clazz.getName(), ex);
		}
	}

	/**
	 * Returns null without contacting the server when no URL is set. The request is an Object[7]:
	 * class and method names as default-charset bytes, the parameters, their type names,
	 * productVersion, the serialization tag and TRANSPORT_VERSION.
	 */
	public Object requestRPC(String oclass, String method, Object[] params, String[] types, String returnType)
	{
                LOG.info("Obj - {}    meth - {}  ", oclass, method);
                LOG.info("      par - {}    par types - {}", logParams(params), logParams(types));

		try{
			if (context.getUrl() == null){
				LOG.info("URL = null !!!");
				return null;
			}
			
			// Resets amfSerialization to false on each call, so a value given to
			// setAmfSerialization does not carry into this request and the params go as a Java
			// array tagged "java".
			testUseAMF();
	
			Object[] send = new Object[7];
			send[0] = oclass.getBytes();
			send[1] = method.getBytes();
			
			if(amfSerialization){
				send[2] = Utils.ser(params, productVersion);
				send[5] = "AMF";
			}else{
				send[2] = params;
				send[5] = "java";
			}
			
			send[3] = types;
			send[4] = productVersion;
			send[6] = TRANSPORT_VERSION;

			return requestServlet(context.getUrl(), null, send, oclass, method, returnType);
			
		}catch(IOException e){
			throw new ServerConnectorException(e.getMessage());
		}
        }
	
	public boolean isUseAMF() {
		return amfSerialization;
	}
		
	private void testUseAMF(){
            amfSerialization = false;
	}
	
	/**
	 * Joins each element's toString with commas and prints null literally, so {1, null, "a"} gives
	 * "1,null,a". When INFO logging is off the loop is skipped and an empty string is returned.
	 */
	private String logParams(Object[] params){
		String ret = "";
		if(LOG.isInfoEnabled())
		{
			String zap = "";
			for (Object o: params) {
				ret += zap + (o==null?"null":o.toString());
				zap = ",";
			}
		}
		return ret;
	}
	
	/**
	 * Takes oclass and method only so that error messages can name the call.
	 */
	private Object requestServlet(String servlet, Map<String, String> req, Object send, String oclass, String method, String returnType){
		
            HttpURLConnection conn = initConnect(servlet, req, send, null, null, true, oclass, method);
            if (conn == null) 
                    return null;
            return getResponse(conn, oclass, method, returnType);
	}
	
	
	/**
	 * Открывает соединение, посылает переданные данные на сервер и получает ответ
	 * @param servlet URL метода
	 * @param req Map с заголовками запроса
	 * @param send данные, отправляемые на сервер в виде сериализованного объекта
	 * @return Object ответ сервера
	 */
	public Object requestServlet(String servlet, Map<String, String> req, Object send){
		HttpURLConnection conn = initConnect(servlet, req, send, null, null, true, null, null);
		if (conn == null) 
			return null;
		return getResponse(conn, null, null, null);
	}
        
	/**
	 * Выполняет запрос асинхронно в отдельном потоке
	 */
	public void requestAsync(AsyncSender req){
		(new Thread(req)).start();
	}
	
        /**
         * Number of SenderJob workers created in the constructor.
         */
        private int poolSize = 1;
        private List<SenderJob> threadPool = new ArrayList<SenderJob>();
        
        /**
         * Chooses the first worker with an empty queue, otherwise the one with the shortest queue,
         * keeping the earlier one on a tie; queue sizes 3, 1, 2 pick the second worker.
         */
        public void requestJob(AsyncSender req){
            //ищем наименьшую очередь
	    SenderJob currThread = null;
            for (SenderJob t : threadPool) {
                if(t.isFree()){
                    currThread = t;
                    break;
                }else{
                    if(currThread == null || t.getJobSize()<currThread.getJobSize()){
                        currThread = t;
                    }
                }
            }
            //передаем ему работу
            currThread.addJob(req);
        }


        
        
	/**
	 * Пытается авторизоваться на сервисе 
	 * @param user пользователь
	 * @param password пароль
	 * @return статус операции: 0 - успешно, 10 - ответ сервера не распознан
	 */
	public int login(String user, String password){
		// The auth servlet and current session ID come from the shared context; the credentials
		// passed here are stored there as well.
		return login(context.getAuthServlet(), user, password, context.getSessionID());
	}
	
	
	/**
	 * Returns 0 when the server replies with an Object[] and 10 for any other reply; connection
	 * and server errors surface as ServerConnectorException instead.
	 */
	private int login(String servlet, String login, String password, String SessionID){
		
            context.setAuth(servlet, login, password);
            
            HashMap<String, String> req = null;
            // A known session ID is also sent as a JSessionID request header, besides the Cookie
            // header initConnect adds.
            if(SessionID!=null){
                req = new HashMap<String, String>();
                req.put("JSessionID", SessionID);
            }

            // Credentials are sent as default-charset byte arrays inside a serialized Object[].
            HttpURLConnection conn = initConnect(context.getAuthServlet(), req, new Object[]{login.getBytes(),password.getBytes()}, null, null, true, null, null);
            // Reading the header fields completes the request; the session ID is taken from
            // Set-Cookie only when none is known yet.
            if (context.getSessionID()==null) {
                    Map<String, List<String>> headers = conn.getHeaderFields(); 
                    List<String> values = headers.get("Set-Cookie");
                    if (values!=null) {
                            for (String v : values) {
                                    int IdStart = v.indexOf("JSESSIONID");
                                    if (IdStart!=-1){
                                            // Skips the 11 characters of "JSESSIONID=". For
                                            // "JSESSIONID=abc; Path=/" the start is 11 and the end
                                            // is 14 at the semicolon, giving "abc"; with no
                                            // semicolon the ID runs to the end of the value.
                                            IdStart+=11;
                                            int IdEnd = v.indexOf(";", IdStart);
                                            if (IdEnd==-1) IdEnd = v.length();
                                            LOG.info("Current session id - {}", v.substring(IdStart, IdEnd));
                                            context.setSessionID(v.substring(IdStart, IdEnd));
                                            break;
                                    }
                            }
                    }
            }
            Object resp = getResponse(conn, null, null, null);
            if (resp!=null && resp instanceof Object[]) {
                            LOG.info("Login resp - {} = {}",  ((Object[])resp)[1], context.getSessionID());
                            return 0;
            }
            return 10;
	}
	
        
	
	@SuppressWarnings("unchecked")
	private Object getResponse(HttpURLConnection conn, String oclass, String method, String returnType) {
		// A missing connection drops the session ID, so the next request starts without the
		// cookie.
		if (conn==null){
			context.setSessionID(null);
			throw new ServerConnectorException("Could not connect to server on call:  Obj - " + oclass + "    meth - " + method );
		}
		
		if (context.getSessionID()==null) {
		}
			
		Object response = null;
		
		InputStream result = null;
		try	{
			result = conn.getInputStream();
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(result)));
			Object resp = null;
			try {
				resp = in.readObject();
				in.close();
			}  catch (ClassNotFoundException ex) {
				throw new ServerConnectorException("Class not found on client:  Obj - " + oclass + "    meth - " + method, ex);
			}
			
			if (resp instanceof Map){
				if (((Map)resp).containsKey("ERROR")){
					connectExists = false;
					// This exception, like the class-not-found one above, is caught by the outer
					// catch and rethrown inside a "Could not connect" exception that keeps it as
					// the cause.
					throw new ServerConnectorException("Server exception: " + (String)((Map) resp).get("ERROR"));
				}
				
				if (((Map)resp).containsKey("__PRODUCT_VERSION__")){
					
					response = ((Map)resp).get("__RESPONSE_OBJECT__");
					// The envelope's product version is passed on for AMF decoding.
					Long responseVersion = ((Long)((Map)resp).get("__PRODUCT_VERSION__"));
					String responseType = (String)((Map)resp).get("__RESPONSE_TYPE__");
					
					response = getResponseObject(response, responseType, responseVersion, returnType);
				}else{
					response = resp;
				}
			}else{
				response = resp;
			}
			
		}catch(Exception ex)	{
			throw new ServerConnectorException("Could not connect to server on call:  Obj - " + oclass + "    meth - " + method, ex);
		}finally{
			// The input stream is closed whenever it was opened; an exception from close replaces
			// any result or earlier exception.
			try{
				if (result!=null){
					result.close();
				}
			} catch (IOException ex){
				throw new ServerConnectorException("Error on close input stream :  Obj - " + oclass + "    meth - " + method, ex);
			}
		}
		
		LOG.info("RESPONSE TYPE - {}", response);
		conn.disconnect();
		return response;
	}
	
	/**
	 * A null or "java" type returns the object unchanged. For "AMF" the byte[] is deserialized
	 * with the given product version and, when a return type name is known, checked by
	 * AmfValidator. Any other type raises IOException, which getResponse wraps.
	 */
	private Object getResponseObject(Object res, String serializationType, Long productVersion, String returnType) throws IOException, ClassNotFoundException{
		if (serializationType == null) {
			
		} else if (serializationType.equals("AMF")) {
			res = ((Object[])Utils.des((byte[])res, productVersion));

			if(returnType != null){ 
				res = AmfValidator.validate(res, returnType);
			}
		
		}else if(serializationType.equals("java")){
		
		}else{
			throw new IOException("Unknown serialization type " + serializationType);
		}
		return res;
	}
	
	/**
	 * Factory through which initConnect obtains each connection, so a subclass can override how
	 * connections are opened.
	 */
	protected HttpURLConnection getHttpConnection(String servletUrl) throws IOException{
                URL servlet = new URL(servletUrl);
                HttpURLConnection conn = (HttpURLConnection)servlet.openConnection();
                return conn;
	}
	
	/**
	 * Открывает соединение
	 * @param serv URL метода
	 * @param req Map с заголовками запроса
	 * @param send данные, отправляемые на сервер. Могут быть Object[], объектом или byte[]
	 * @param fields используется только для отправки нестандартных данных на сервер. Добавляет поля, как при заполнении формы.
	 * @param files используется только для отправки нестандартных данных на сервер. Добавляет файлы, как при заполнении формы.
	 * @param sendAsObject если true, то данные в send будут отправлены на сервер как сериализованный объект, иначе как массив байт
	 * @return HttpURLConnection соединение с сервером
	 */
	private HttpURLConnection initConnect(String serv, Map<String, String> req, 
                Object send, Map<String, String> fields, Map<String, byte[]> files, 
                boolean sendAsObject, String oclass, String method){
		
		// Does not return null: it either returns the connection after writing any body, or throws
		// after clearing connectExists and the session ID.
		HttpURLConnection conn = null;
		try {

			LOG.info("Try connect - {}", serv);
			conn = getHttpConnection(serv);

			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(connectionTimeout);
                        conn.setReadTimeout(readTimeout);
			conn.setDoOutput(true);

			LOG.info("REQUEST SESSIONID - {}", context.getSessionID());
			if (context.getSessionID() != null) {
				conn.setRequestProperty("Cookie", "JSESSIONID=" + context.getSessionID());
			}
			
			conn.setRequestProperty("user-agent", "JavaAgent");
			conn.setRequestProperty("productVersion", String.valueOf(productVersion));

			// Caller headers are applied after the defaults, so one with the same name replaces
			// the default value.
			if (req != null) {
				for (Entry<String, String> r : req.entrySet())
					conn.setRequestProperty(r.getKey(), r.getValue());
			}
			// set before getOutputStream, which connects
			if (send == null && fields == null && files == null) {
				// Must be set before getOutputStream, which opens the connection.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			}
			// SEND DATA
			OutputStream out = null;
			OutputStream o = null;
                        
                        // Tries getOutputStream up to connectionAttempts times, waiting 100 ms
                        // after each failure and rethrowing the final one. With 5 attempts and
                        // three failures, i runs 5, 4, 3, 2 and the fourth try succeeds with i at
                        // 2. With zero or fewer attempts the loop never runs and o stays null.
                        int i = getConnectionAttempts();
                        while(i>0)
                        {
                            try{
                                o = conn.getOutputStream();
                                break;
                            }catch(Exception ex){
                                
                                if(i==1)
                                    throw ex;
                                
                                LOG.warn("GET OUTPUT ERROR : {}", ex.getLocalizedMessage());
                                Thread.sleep(100);
                                i--;
                            }
                        }
                        
			if (send != null) {
				LOG.debug("SEND - {}    {}", send, sendAsObject);
                                if(i!=DEFAULT_CONNECTION_ATTEMPTS)
                                    LOG.info("SEND WITH OUTPUT ERROR - {}", i);

				// Object mode writes send as one Java object through ObjectOutputStream over gzip;
				// getResponse reads replies through the matching stack.
				if (sendAsObject) {
					LOG.info("SEND OBJECT");
					out = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(o)));
					((ObjectOutputStream) out).writeObject(send);
					out.flush();
				}else{
					LOG.info("SEND ARRAY");
					// Byte mode requires send to be a byte[] and copies it in 1024-byte chunks
					// into the gzip stream.
					out = new GZIPOutputStream(new BufferedOutputStream(o));
					byte[] data = new byte[1024];
					int count;
					ByteArrayInputStream filein = new ByteArrayInputStream((byte[]) send);
					while ((count = filein.read(data, 0, 1024)) > 0) {
						out.write(data, 0, count);
						out.flush();
					}
				}
			}else if(fields != null | files != null){
				out = new GZIPOutputStream(new BufferedOutputStream(o));
				
				final String boundary = "----------ThIs_Is_tHe_bouNdaRY_$";
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				
				sendMultiPart(out, fields, files, boundary);
			}
			// Closing writes the gzip trailer and flushes the buffers; without it the server would
			// receive an incomplete compressed body.
			if (out != null) out.close();
			LOG.info("Out closed");
			connectExists = true;
		} catch (Exception ex) {
			connectExists = false;
			if (conn != null) conn.disconnect();
			context.setSessionID(null);
			throw new ServerConnectorException("Could not create connect to server on call:  Obj - " + oclass + "    meth - " + method, ex);
		}

		return conn;

	}
	
	/**
	 * Отправляет данные на сервер
	 * @param out стрим для отправки
	 * @param fields поля для отправки
	 * @param files файлы для отправки
	 * @param boundary разделитель
	 * @throws IOException
	 */
	private void sendMultiPart(OutputStream out, Map<String, String> fields, Map<String, byte[]> files, final String boundary) throws IOException{
		
		// Writes a blank line, then one part per form field and one per file, each opened by "--"
		// and the boundary; a closing boundary follows every file part. Both maps must be non-null
		// because each is iterated.
		out.write("\r\n".getBytes());
		// Сначала пишем поля формы
		for (Entry<String, String> f : fields.entrySet()) {
			out.write(("--" + boundary+"\n").getBytes());
			out.write(("Content-Disposition: form-data; name=" + f.getKey()+"\n").getBytes());
			out.write(("\n").getBytes());
			out.flush();
			
			out.write(f.getValue().getBytes());
			out.flush();
		}
		
		// Дальше пишем файлы
		byte[] data = new byte[1024];
		int count;
		for (Entry<String, byte[]> f : files.entrySet()) {
			out.write(("--" + boundary+"\n").getBytes());
			out.write(("Content-Disposition: form-data; name=" + f.getKey() + ";filename=" + f.getKey()+"\n").getBytes());
			// The part's Content-Type is the file's extension as returned by getFileNameExt, dot
			// included.
			out.write(("Content-Type: " + getFileNameExt(f.getKey()) + "\n").getBytes());
			out.write(("\n").getBytes());
			out.flush();
			ByteArrayInputStream filein = new ByteArrayInputStream(f.getValue());
			while ((count = filein.read(data, 0, 1024)) > 0) {
				out.write(data, 0, count);
				out.flush();
			}
			out.write(("--" + boundary+"--\n").getBytes());
			out.flush();
		}
	}
	
	/**
	 * Берем расширение файла из переданного имени
	 * @param name имя файла
	 * @return расширение файла
	 */
	private String getFileNameExt(String name){
		// Returns the text from the last dot on, so "report.pdf" gives ".pdf"; a name with no dot
		// makes lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
		return name.substring(name.lastIndexOf("."), name.length());
	}

	/**
	 * Worker that runs queued AsyncSenders one at a time, in the order added, on its own thread,
	 * and starts a fresh thread when work arrives after it has stopped.
	 */
	private class SenderJob implements Runnable
	{
            private List<AsyncSender> listToSend = Collections.synchronizedList(new ArrayList<AsyncSender>());
            private Thread thread = null;

            public SenderJob()
            {
                // Created but not started; addJob starts it when the first job arrives.
                this.thread = new Thread(this);
            }

            /**
             * A Thread can be started only once, so a finished one is replaced before starting.
             */
            private void start(){
                if(this.thread.getState()==Thread.State.TERMINATED)
                    this.thread = new Thread(this);
                this.thread.start();
            }

            public void run() {
                while(hasJobs()){
                    // Only this worker removes jobs, so the head read here is still present for
                    // remove. An exception from send ends the loop and the thread; the next addJob
                    // sees it is not alive and starts a new one.
                    AsyncSender send = this.listToSend.get(0);
                    this.listToSend.remove(send);
                    send.send();
                }
            }

            // The worker leaves its loop under addJob's lock and leaves a new thread behind it, so a job
            // added as it leaves starts that thread.
            private synchronized boolean hasJobs(){
                if(this.listToSend.size()>0)
                    return true;
                this.thread = new Thread(this);
                return false;
            }

            public boolean isFree(){return this.listToSend.isEmpty();}

            public int getJobSize(){return this.listToSend.size();}

            public synchronized void addJob(AsyncSender job)
            {
                // Both branches queue the job and start the thread if it is not running; a NEW
                // thread left by hasJobs counts as not alive and is started here.
                if(this.listToSend.isEmpty()&&!this.thread.isAlive())
                {
                    this.listToSend.add(job);
                    start();
                }else{
                    this.listToSend.add(job);
                    if(!this.thread.isAlive())start();
                }
            }
	}


        /**
         * Read when each request is built, so it applies to requests made after the call.
         */
        public void setProductVersion(long productVersion) {
            this.productVersion = productVersion;
        }

        public void setConnectionTimeout(int connectionTimeout) {
	    this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout(int readTimeout) {
	    this.readTimeout = readTimeout;
	}

	public int getConnectionTimeout() {
	    return connectionTimeout;
	}

	public int getReadTimeout() {
	    return readTimeout;
	}

        public int getConnectionAttempts() {
            return connectionAttempts;
        }

        /**
         * Read by initConnect on each request.
         */
        public void setConnectionAttempts(int connectionAttempts) {
            this.connectionAttempts = connectionAttempts;
        }
}
