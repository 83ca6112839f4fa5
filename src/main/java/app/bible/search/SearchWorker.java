/*
 * Drains the shared queue on its own thread: each request is searched there, then its callback is
 * posted to the main handler to run.
 */
package app.bible.search;

import app.core.App;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

class SearchWorker implements Runnable
{

	final static BlockingDeque<SearchRequest> queue = new LinkedBlockingDeque<>();


	@Override
	public void run(){
		// runs until the app shuts down or the thread is interrupted
		SearchRequest r;
		while(!Thread.interrupted() && !App.shuttingDown){
			try{
				r = queue.take();
			}catch(InterruptedException ignored){
				break;
			}

			TextSearch.runSearch(r.query, r.callback);

			App.mainHandler.post(r.callback);

		}

		// Requests still waiting are dropped and their callbacks never run.
		queue.clear();
	}
}
