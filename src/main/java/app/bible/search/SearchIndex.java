/*
 * Resolves a typed query either to one reference or to a background full-text search. The
 * singleton builds, once, a map from normalized book names to 1-based positions and a matching
 * list of tree nodes, then starts a worker thread that drains SearchWorker.queue. search() calls
 * parseQuery; on null it hands the query to TextSearch.enqueue, otherwise it wraps the reference
 * in a one-item Playlist and runs the callback directly on the calling thread. shutdown()
 * interrupts the worker and drops the singleton, so the next getInstance builds a new one.
 */
package app.bible.search;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.core.Playlist;
import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.util.AppLog;
import app.util.FileUtils;
import app.util.Vrl;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SearchIndex
{
	private static SearchIndex instance;
	/**
	 * Volatile so a write made while building or shutting down is seen by isReady callers on other
	 * threads.
	 */
	private static volatile boolean ready;

	private final Thread workerThread;

	/**
	 * Several keys may share one value; each key is lowercased, accent-stripped, with a leading
	 * number written as "N name".
	 */
	private final Map<String, Integer> indexByName;
	private final List<TreeNode> books;

	private SearchIndex(){

		// Builds the name index once. Names from ChapterNames.txt and the chapter paths both map
		// to the same 1-based position, which parseQuery turns back into books.get(index - 1).
		int count = MenuDb.getBookCount();
		indexByName = new HashMap<>(count);
		books = new ArrayList<>(count);

		int i = 0;
		// Line n of the file gets index n, so its names must follow the same order as the audio
		// parents walked below.
		for(String s : FileUtils.readLines("ChapterNames.txt", true)){
			addIndexKey(s, ++i);
		}
		i = 0;
		for(TreeNode c = MenuDb.getFirstAudioParent(); c != null; c = c.getNext()){
			books.add(c);
			addIndexKey(c.getPath(false), ++i);
		}

		workerThread = new Thread(new SearchWorker());
		workerThread.start();
		// Set only after the worker thread has started, so an enqueued request always has a
		// consumer.
		ready = true;
	}


	private void addIndexKey(String newKey, int i){
		newKey = newKey.trim().toLowerCase();
		// NFD splits an accented letter into base letter plus combining mark, and the next line
		// removes the marks, so "é" is keyed as "e"; parseQuery repeats these steps so queries
		// match.
		newKey = Normalizer.normalize(newKey, Normalizer.Form.NFD);
		newKey = newKey.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

		// Each slash-separated segment becomes its own key with the same index, so a path "a/b"
		// adds keys "a" and "b".
		String[] keys = newKey.split("/");
		for(String key : keys){
			char ch = key.charAt(0);
			if(Character.isDigit(ch)){
				// Keeps only the first digit and puts one space for the digits, spaces and dots
				// after it, the form parseQuery looks up. For example "1john" becomes "1 john".
				key = ch + " " + key.replaceFirst("[0-9\\s.]+", "");
			}
			// A later key equal to an earlier one overwrites its index.
			indexByName.put(key, i);
		}
	}


	public static void shutdown(){
		if(instance != null){

			instance.workerThread.interrupt();
			instance = null;
			ready = false;
		}
	}


	public static SearchIndex getInstance(){
		if(instance == null){
			instance = new SearchIndex();
		}
		return instance;
	}


	static boolean isReady(){
		return ready;
	}


	public void search(String query, SearchCallback callback){
		AppLog.logDebug("query = '%s'", query);

		Vrl vrl = parseQuery(query);
		if(vrl == null){
			TextSearch.enqueue(query, callback);
		}else{
			callback.result = new Playlist();
			callback.result.addFile(vrl);
			callback.run();
		}
	}


	/**
	 * String.matches tests the whole token, so "span" or "v12" are dropped while "v" or "spans"
	 * are kept.
	 */
	private static final String[] stopPatterns
			= new String[]{"span", "id", "v[0-9]+", "sup", "div"};

	public Vrl parseQuery(String query){
		try{
			return new Vrl(query);
		}catch(Exception e){
			query = query.trim().toLowerCase();
			query = Normalizer.normalize(query, Normalizer.Form.NFD);
			query = query.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

			List<String> list = new LinkedList<>();
			String[] tokens = query.trim().split("[\\W]+");

			for(String s : tokens){
				boolean test = true;
				for(String pattern : stopPatterns){
					if(s.matches(pattern)){
						test = false;
						break;
					}
				}
				if(test){
					list.add(s);
				}
			}

			// Thrown only to jump to the shared null return at the end.
			class ParseFailure extends Exception { }

			try{
				// No input
				if(list.size() == 0){ throw new ParseFailure(); }

				String s = list.get(0);

				// Roman numerals i, ii and iii in front become digits, so "ii kings" takes the
				// numbered-book branch below.
				if("i".equals(s)){
					list.set(0, "1");
					s = "1";
				}else if("ii".equals(s)){
					list.set(0, "2");
					s = "2";
				}else if("iii".equals(s)){
					list.set(0, "3");
					s = "3";
				}
				// Numbered book given as a separate token
				if(TextUtils.isDigitsOnly(s)){

					// weird input
					if(list.size() == 1){ throw new ParseFailure(); }

					// For example ["1", "john", "3"] becomes ["1 john", "3"].
					list.remove(0);
					// join with a space between number and next string
					s += " " + list.get(0);
				}else{
					// Splits a digit glued to letters: "1john" becomes "1 john".
					s = s.replaceFirst("^([0-9])([^0-9&&[^\\s]]+)", "$1 $2");
				}
				list.set(0, s);

				// at this point list will contain either only one string or [0]=name, [1]=chapter(, verse(, verse))
				s = list.get(0);

				// A name ending in digits gets a colon before them, so "1 john3" becomes "1
				// john:3" and then ["1 john", "3"].
				s = s.replaceFirst("([^0-9&&[^\\s]]+)([0-9]+)$", "$1:$2");
				String[] strings = s.split(":");
				if(strings.length > 1){
					list.set(0, strings[0]);
					list.add(1, strings[1]);
				}

				Iterator<String> iter = list.iterator();

				String name = iter.next(); // first item, the book name

				Integer index = indexByName.get(name);
				if(index == null){
					return null;
				}

				// The map value is 1-based, the list 0-based.
				Vrl v = new Vrl(books.get(index - 1).getName());
				if(iter.hasNext()){

					try{
						// Following tokens set chapter, verse and end verse in that order; any
						// tokens after the fourth are ignored.
						v.setChapter(Integer.parseInt(iter.next()));
					}catch(Exception e1){ throw new ParseFailure(); }
					if(iter.hasNext()){

						try{
							v.setVerse(Integer.parseInt(iter.next()));
						}catch(Exception e1){ throw new ParseFailure(); }
						if(iter.hasNext()){

							try{
								v.setEndVerse(Integer.parseInt(iter.next()));
							}catch(Exception e1){ throw new ParseFailure(); }
						}
					}
				}

				// A reference the active menu does not have gives null, as do an unknown name and
				// a non-numeric token.
				if(MenuDb.getActive().hasReference(v)){
					return v;
				}

			}catch(ParseFailure ignored){ }

			return null;
		}
	}


	/**
	 * The search sets result before run() is called; TextSearch sets it to null when no verse
	 * matched.
	 */
	public abstract static class SearchCallback implements Runnable
	{
		@Nullable
		protected Playlist result;

	}


}
