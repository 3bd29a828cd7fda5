/*
 * Runnable job whose run simply calls the subclass's send, so it can be started on a Thread or
 * queued for a worker that calls send directly.
 */
package ru.vallera.httpclient;

public abstract class AsyncSender implements Runnable  {
	public abstract void send();
        
        @Override
        public void run() {
            send();
        }

}
