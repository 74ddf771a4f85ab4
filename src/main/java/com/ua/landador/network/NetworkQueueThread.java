package com.ua.landador.network;

import android.os.Handler;
import android.util.Log;

import com.ua.landador.Debug;

import java.util.List;
import java.util.Vector;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Worker thread that drains queued items of type T in batches on its own thread. Subclasses do the
 * per-item work in requestLoop(), reading the current batch from queue.
 */
public abstract class NetworkQueueThread<T> extends Thread{

	// --------------------------------------------------------------------
	//  Members
	// --------------------------------------------------------------------

	/** Handler */
	protected Handler handler;

	/** Is thread sleeping */
	private boolean sleeping = true;

	/** Service monitor */
	Object monitor = new Object();

	/**
	 * queue holds the batch being processed and is filled only by this thread. addingQueue takes
	 * items from other threads and is guarded by its own lock.
	 */
	List<T> queue = new Vector<T>();
	List<T> addingQueue = new Vector<T>();

	AbstractHttpClient httpClient;
	HttpGet httpGet;
	HttpContext httpContext;

	// --------------------------------------------------------------------
	//  Methods
	// --------------------------------------------------------------------

	/**
	 * Constructor
	 * @param handler handler object
	 */
	public NetworkQueueThread(Handler handler){
		this.handler = handler;
		setName("NetworkQueueThread");
		httpClient = NetworkManager.getHttpClient();
		httpGet = new HttpGet();
		httpContext = new BasicHttpContext();
	}

	public void enqueue(T obj){
		synchronized (addingQueue) {
			// A rejected item never reaches the queue and goes to onAddFilterFailed instead.
			if(addFilter(obj)){
				addingQueue.add(obj);
			}else{
				onAddFilterFailed(obj);
			}
		}

		// Если поток спит, разбудить
		if(sleeping){
			resumeThread();
		}
	}

	/**
	 * Locks on this thread object, the same monitor run() waits on, so the flag change and notify
	 * pair with that wait.
	 */
	private void resumeThread(){
		synchronized(this){
			sleeping = false;
			notify();
		}
	}

	/**
	 * Add requests
	 * @param objArray items to add
	 */
	public void enqueue(T[] objArray){
		synchronized (addingQueue) {
			for(T obj : objArray){
				if(addFilter(obj)){
					addingQueue.add(obj);
				}else{
					onAddFilterFailed(obj);
				}
			}
		}

		// Если поток спит, разбудить
		if(sleeping){
			resumeThread();
		}
	}

	/**
	 * Add requests
	 * @param objList items to add
	 */
	public void enqueue(List<T> objList){
		synchronized (addingQueue) {
			for(T obj : objList){
				if(addFilter(obj)){
					addingQueue.add(obj);
				}else{
					onAddFilterFailed(obj);
				}
			}
		}

		// Если поток спит, разбудить
		if(sleeping){
			resumeThread();
		}
	}
	
	protected void onAddFilterFailed(T obj){
		// do nothing
	}
	
	/**
	 * By default every item is accepted.
	 */
	protected boolean addFilter(T obj){
		return true;
	}

	/**
	 * Main loop
	 */
	@Override
	public void run() {
		while(true){
			try {

				if(sleeping){
					synchronized (this) {
						// Waiting in a loop guards against a wake-up while sleeping is still true.
						while(sleeping){
							wait();
						}
					}
				}

				// Копировать все запросы в общую очередь
				synchronized (addingQueue) {
					// Moves the pending items into the batch under the lock. Items enqueued after
					// this wait for the next pass.
					queue.addAll(addingQueue);
					addingQueue.removeAll(queue);
					// Set under the lock that enqueue adds under, so an item added after this pass
					// found the queue empty finds the flag set and wakes the thread.
					sleeping = queue.size() == 0;
				}

				// Если пустая - уснуть.
				if(queue.size() == 0){
					// The next pass blocks until an enqueue call clears the flag.
					continue;
				}

			    //---------------------------------\
				//-			request loop			|
			    //---------------------------------/
				requestLoop();

			} catch (InterruptedException e) {
				// ВЫходим из потока
				Debug.logE("NetworkManager", getName() + ": InterruptedException: ", e);
				// An interrupt, normally while waiting, ends the thread.
				break;
			} catch (Exception e) {
				Log.e("NetworkManager", "exception: ", e);
				// Any other exception is logged and passed to onException, and the loop keeps
				// running.
				onException(e);
			}
			// The batch is discarded after every pass, whether requestLoop finished or threw.
			queue.clear();
		}
	}
	
	protected void onException(Exception e){
		// Do nothing
	}

	protected abstract void requestLoop() throws Exception;
}
