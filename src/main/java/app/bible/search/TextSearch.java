package app.bible.search;

import android.widget.Toast;

import app.core.App;
import app.core.Playlist;
import app.core.TranslationManager;
import app.database.PlaylistStore;
import app.util.AppLog;
import app.util.FileUtils;
import app.util.VerseHtml;
import app.util.Vrl;

import org.galrovia.bible.R;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TextSearch
{

	/**
	 * Removes regular expression control characters from the query and
	 * turns separators into a pattern matching any non-word characters.
	 */
	private static String buildPattern(String query){
		// handle usage of control chars that would otherwise crash the pattern engine
		query = query.replaceAll("[\\(\\{\\[\\]\\\\\\^\\$\\|\\)\\?\\*\\+]+", "");
		// replace all faulty separators with the most complete
		return query.replaceAll("[,\\.\\s]+", "[\\\\W]+");
	}

	/**
	 * Use queue unless it's still being initialized
	 *
	 * @param query    the search text
	 * @param callback task to execute on main thread after search has finished
	 *
	 * @return false if the search index is not ready
	 */
	static boolean enqueue(String query, SearchIndex.SearchCallback callback){
		// Returns false before SearchIndex has finished building. The request is then dropped and
		// the callback never runs.
		if(!SearchIndex.isReady()){
			return false;
		}

		SearchRequest r = new SearchRequest();
		r.query = query;
		r.callback = callback;
		SearchWorker.queue.addLast(r);
		return true;
	}


	static void runSearch(String query, SearchIndex.SearchCallback callback){
		AppLog.logDebug("query = '%s'", query);

		App.mainHandler.post(() -> Toast.makeText(App.appContext,
				App.getFormatted(R.string.searching, query), TranslationManager.isCurrentNtOnly() ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show());

		String regex = buildPattern(query).trim();

		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		List<Vrl> refs = new LinkedList<>();

		try{
			File[] dirs = FileUtils.listDirsIn(TranslationManager.getCurrentDirPath() + "html" + File.separatorChar);

			search:
			for(File dir : dirs){
				String[] outer = FileUtils.listFileNames(dir);
				for(String inner : outer){
					String path = dir.getPath() + File.separatorChar + inner;

					searchFile(path, pattern, refs);

					// Stops after 200 references across all files. One file can push the total
					// past 200 before this check runs.
					if(refs.size() >= 200){
						break search;
					}
				}
			}

			if(refs.size() == 0){
				callback.result = null;
				return;
			}

			String title = App.getString(R.string.searchFor) + " \"" + query + '"';
			Playlist list = PlaylistStore.getInstance().create(title, true);
			callback.result = list;
			for(Vrl ref : refs){
				list.addFile(ref);
			}
			list.save(true);
			// Hits are added first, then the list is saved, then the flags are set.
			list.setFlags(Playlist.NOT_EMPTY | Playlist.NO_ADD | Playlist.SHOW_TEXT);

		}catch(IOException e){
			e.printStackTrace();
		}
	}

	private static void searchFile(String filePath, Pattern pattern, List<Vrl> refs) throws IOException{

		String text = VerseHtml.readBody(filePath);
		Matcher m = pattern.matcher(text);

		if(!m.find()){ return; }

		// get chapter name from file path
		int a = filePath.lastIndexOf(File.separatorChar) + 1;
		// Takes a fixed 7 characters after the last separator as the chapter name, so file names
		// must have at least that many.
		int b = a + 7;

		Vrl ref = new Vrl(filePath.substring(a, b));

		// get verse number from preceding element
		Matcher numbers = Pattern.compile("[0-9]+[:0-9]*").matcher(text);
		do{
			// find element start index
			// if failed, then verse id could not be found before current location
			VerseHtml.Range r = VerseHtml.findElementReverse(text, TranslationManager.getCurrentVerseTag(), m.start());
			if(r == null){ continue; }
			// get verse number from verse tag or first number
			if(numbers.find(r.start)){

				String s = text.substring(numbers.start(), numbers.end());
				a = s.indexOf(':');
				if(a > 0){
					s = s.substring(0, a);
				}
				int verse = Integer.parseInt(s);

				// Several matches inside one verse add only one reference.
				if(ref.getVerse() != verse){
					ref.setVerse(verse);
					// important clone
					refs.add(ref.clone());
				}
			}

		}while(m.find());
	}

}
