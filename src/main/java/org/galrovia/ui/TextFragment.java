package org.galrovia.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.Playlist;
import app.core.TranslationManager;
import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.util.AppLog;
import app.util.FileUtils;
import app.util.UiUtils;
import app.util.Vrl;
import app.util.VerseHtml;

import java.lang.ref.WeakReference;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.streamer.AudioPlayer;
import org.galrovia.streamer.AudioTracker;
import org.galrovia.streamer.StreamService;
import org.galrovia.streamer.StreamerClient;
import org.galrovia.widgets.RecyclerViewX;
import org.galrovia.widgets.WebViewX;

/**
 * The fragment that displays chapter text.
 */
public class TextFragment extends Fragment implements StreamService.PlayerListener, FileUtils.PathListener {

	// ------------------------------------------------------------------------
	// Static
	// ------------------------------------------------------------------------

	/** The flags for the pending VRL */
	private static int pendingFlags;

	/** The font size sequence */
	private static final String[] fontScales = {"75%", "85%", "130%", "175%"};

	// ------------------------------------------------------------------------
	// Implementation
	// ------------------------------------------------------------------------

	// member variables

	/** The font scale string to append to the URL */
	private String fontScale;

	private static Vrl pendingVrl;

	private static String savedVerse;

	private RecyclerViewX recyclerView;

	private WebViewCache webViewCache;

	private LinearLayoutManager layoutManager;

	private ChapterAdapter adapter;

	private int flags;

	private VersePoller poller;

	/** The object that controls smooth scrolling while audio is plating */
	private final AudioTracker scroller = new AudioTracker();

	private boolean started;

	private TextFragmentListener listener;

	@Nullable
	private StreamerClient audioPlayer;

	private StreamerClient.StreamerListener audioListener;

	/** The container is a ReferenceLister and an audio host */
	private boolean hasAudioHost;

	private Vrl selectedVrl;

	private Vrl highlightedVrl;

	private PendingScroll pendingScroll;

	/** The active start gate */
	private static StreamService.StartGate startGate;

	/**
	 * Create a new instance of the fragment to show the specified Verse
	 * Legend of the fragment flags:
	 * &nbsp;&nbsp;1=delay scroll until audio starts
	 * &nbsp;&nbsp;2=scroll with audio
	 * &nbsp;&nbsp;4=select single verse
	 * &nbsp;&nbsp;8=highlite single verse
	 */
	public static TextFragment newInstance(Vrl vrl, int flags, int flagMask) {
		TextFragment f = new TextFragment();
		AppLog.logDebug("hash=%d vrl=%s, flags=%08x, flagMask=%08x", f.hashCode(), vrl, flags, flagMask);
		f.flags = flagMask;
		pendingVrl = vrl;
		pendingFlags = flags;
		return f;
	}

    @Override
    public void onParentDownloadChanged(String name) {
	}

    @Override
    public void onPlaylistEnded() {
	}

    @Override
    public void onPlayingChanged(final boolean isPlaying) {
		UiUtils.runOnMainThread(() -> updateScreenOn(isPlaying));
	}

    @Override
	public void onTrackChanged(Vrl vrl) {
	}

    @Override
    public void onPathReady(String htmPath) {
		// File readiness may be reported off the main thread, so the refresh is posted to the main
		// handler before touching the adapter.
		App.mainHandler.post(() -> onChapterChanged(htmPath));
	}

	/** The container Activity must implement this interface */
	public interface TextFragmentListener {

		void onReferenceSelected(Vrl vrl);

		/**
		 * Returns the audio player reference.
		 *
		 * @return the streamer client
		 */
		@Nullable
		StreamerClient getAudioPlayer();

		void registerFragment(TextFragment fragment);

		void onPendingVerseCancelled(Vrl vrl);

		void setSelectedVerse(@Nullable Vrl vrl);

		void setChapterTitle(String path);

		void unregisterFragment(TextFragment fragment);

	}

	// ------------------------------------------------------------------------
	// Private classes
	// ------------------------------------------------------------------------

	/**
	 * ViewHolder for this {@code RecyclerView}
	 */
	static class ChapterViewHolder extends RecyclerView.ViewHolder {

		final WebViewX webView;

		/** Set when the local HTML file was not yet available */
		boolean noHtml;

		/**
		 * Constructor
		 * @param inflater LayoutInflater
		 * @param parent   The top view
		 */
		private ChapterViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.text_card, parent, false /* attachToRoot */));
			AppLog.traceDebug();

			webView = itemView.findViewById(R.id.html);
			webView.setBackgroundColor(App.getThemeColor(4));
		}
	}

	/**
	 * Our {@code Adapter}
	 */
	private class ChapterAdapter extends RecyclerView.Adapter<ChapterViewHolder> {

		/** This is the full list of chapters for the book */
		private List<TreeNode> chapters;

		/** The top of the range loaded */
		private int firstChapterIndex;

		/** The bottom of the range loaded */
		private int lastChapterIndex;

		/**
		 * Constructor
		 *
		 * @param id The book id
		 * @param chapterNum  First visible chapter
		 */
		private ChapterAdapter(String id, int chapterNum) {
			AppLog.logDebug("bookId=%s chapNum=%d", id, chapterNum);

			TreeNode container = MenuDb.findById(id);

			if(container == null) {
				AppDialogs.reportError(9, R.string.trsErr);
			}
			else {
				chapters = container.getChildren();
			}

			setHasStableIds(true);
			selectedVrl = null;
			// The window starts with a single chapter; extendWindow later grows it around the
			// visible one.
			lastChapterIndex = firstChapterIndex = chapterNum - 1;
		}

		/**
		 * Convert from chapter number to display adapter position
		 *
		 * @param chapNum The chapter number
		 * @return The LayoutManager position
		 */
		int toAdapterPosition(int chapNum) {
			// Positions are relative to the window start; chapter numbers are 1-based and indexes
			// are 0-based. Example: chapter 5 with firstChapterIndex 2 is at position 2.
			return (chapNum - 1) - firstChapterIndex;
		}

		/**
		 * Determine if this window contains a chapter
		 *
		 * @param chapNum The chapter number
		 * @return {@code true} if it does
		 */
		boolean containsChapter(int chapNum) {
			return (chapNum - 1) >= firstChapterIndex && (chapNum - 1) <= lastChapterIndex;
		}

		/**
		 * Prune the adapter to maintain a maximum number of items
		 */
		void pruneChapters() {
			// Start by enlarging the window if needed
			extendWindow(layoutManager.findFirstVisibleItemPosition());

			int pos = layoutManager.findFirstVisibleItemPosition();
			// Trims the window down to 12 chapters, removing from whichever end is farther from
			// the first visible item. pos is decremented with each top removal so it stays an
			// adapter position.
			for(int nI = getItemCount(); nI > 12; --nI) {
				// When the visible item lies in the lower half, the top chapter is dropped;
				// otherwise the bottom one is.
				if(pos >= nI / 2) {
					notifyItemRemoved(0);
					++firstChapterIndex;
					--pos;
				}
				else {
					notifyItemRemoved(nI - 1);
					--lastChapterIndex;
				}
			}
		}

		public String getChapterId(int position) {
			return chapters.get(firstChapterIndex + position).getName();
		}

		void refreshChapter(String chapId) {
			Vrl vrl = new Vrl(chapId);
			int chapNum = vrl.getChapter();
			AppLog.logDebug("chapId=%s pos=%d", chapId, toAdapterPosition(chapNum));

			if(vrl.getBookId().equals(webViewCache.bookId)) {
				if(containsChapter(chapNum)) {
					notifyItemChanged(toAdapterPosition(chapNum));
				}
			}
		}

		/**
		 * Bind our {@code WebView} to a chapter in the adapter
		 *
		 * @param webView         WebView
		 * @param adapterPosition The position in the adapter
		 * @return true if a download is needed
		 */
		boolean bindChapter(WebViewX webView, int adapterPosition) {
			String chapId = chapters.get(adapterPosition).getName();
			int sid = Vrl.toSid(chapId);
			AppLog.logDebug("chapId=%s", chapId);
			String html;
			boolean dl = false;

			webView.setTag(sid);

			webView.setVerseSelected(clearSelectionCallback);

			// Connect the activity main thread to the WebView
			webView.setUiHandler(App.mainHandler);

			// Restore connection to the caller if needed
			WebViewX.WebViewCallback callback = webViewCache.getCallback(sid);

			// Determine audio status
			String audioPath = AudioPlayer.jsonPath(chapId);
			String htmPath = VerseHtml.bookFilePath(chapId);

			// waitFor registers this fragment as a path listener when the file is not yet present,
			// and onPathReady later refreshes that chapter.
			boolean needBook = !FileUtils.waitFor(htmPath, TextFragment.this);
			boolean needJson = !FileUtils.waitFor(audioPath, TextFragment.this);
			if(needBook || needJson) {
				// Load the file download message
				html = TranslationManager.getCurrentDirPath() + "downloading.html";
				dl = true;
			}
			else {
				html = htmPath;
				if(fontScale != null) {
					html += "?size=" + fontScale;
				}
				if((flags & 04) != 0) {
					html += "?" + "select";
				}
			}
			if(App.nightMode) {
				html += "?night";
			}
			html += "?wp";
			// A SID whose thousands part is 19 gets the psalms option added to the URL.
			if(sid / 1000 == 19) {
				html += "?psalms";
			}
			// The callback restored from the cache lets a scroll requested before the view existed
			// run once the page loads.
			webView.loadUrlThen("file:///" + App.rootDir + html, callback);

			// Registering the WebView clears any pending callback in its slot, so that callback
			// runs at most once.
			webViewCache.setWebView(sid, webView);

			return dl;
		}

		@Override
		public void onBindViewHolder(@NonNull ChapterViewHolder holder, int pos) {
			// The tag holds the SID set in bindChapter; the last three digits are the chapter
			// number.
			int chapNum = (Integer) holder.webView.getTag() % 1000;
			if(chapNum != firstChapterIndex + pos + 1) {
				AppLog.logError("pos=%d, AdapterChap:%d != htmlChap:%d", pos,  firstChapterIndex + pos + 1, chapNum);
			}
			else {
				AppLog.logDebug("pos=%d, chap=%d, h=%d, t=%d, noHTML=%b", pos, firstChapterIndex + pos + 1, lastChapterIndex, firstChapterIndex, holder.noHtml);
				// Only holders that showed the downloading page are rebound, so a loaded chapter
				// is not reloaded on every bind.
				if(holder.noHtml) {
					holder.noHtml = bindChapter(holder.webView, chapNum - 1);
				}
			}
		}

		@Override
		public int getItemCount() {
			return lastChapterIndex - firstChapterIndex + 1;
		}

		/**
		 * Returns an ID for the item
		 *
		 * @param position Adapter position
		 * @return The SID generated from the index cache
		 */
		@Override
		public long getItemId(int position) {
			return Vrl.toSid(chapters.get(firstChapterIndex + position).getName());
		}

		/** Get the viewType which defines the layout and ViewHolder */
		@Override
		public int getItemViewType(int position) {
			// Each chapter gets its own view type so a holder is never recycled into a different
			// chapter; onCreateViewHolder binds using this type as the chapter index.
			return firstChapterIndex + position;
		}

		@NonNull
		@Override
		public ChapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
			AppLog.logDebug("chapIdx=%d", type);

			// Create a new view with the card layout
			ChapterViewHolder viewHolder =
				new ChapterViewHolder(LayoutInflater.from(parent.getContext()), parent);
			viewHolder.noHtml = bindChapter(viewHolder.webView, type);
			return viewHolder;
		}

		/**
		 * Extend the loaded range to a buffer of chapters around the first
		 * visible one.
		 *
		 * @param firstVisible The first visible adapter position
		 */
		void extendWindow(int firstVisible) {
			// Save at least four chapters
			final int BUFFER = 4;

			// The window is widened to 4 chapters on each side of the first visible chapter,
			// clamped to the book's chapter list.
			int newTop = Math.max(firstChapterIndex + firstVisible - BUFFER, 0);
			int newBottom = Math.min(firstChapterIndex + firstVisible + BUFFER, chapters.size() - 1);
			int nTop = firstChapterIndex - newTop;
			int nBottom = newBottom - lastChapterIndex;

			AppLog.logDebug("fvp=%d, fvc=%d, t=%d, nt=%d, h=%d, nh=%d", firstVisible, firstChapterIndex + 1 + firstVisible, firstChapterIndex, newTop, lastChapterIndex, newBottom);
			// The bottom is inserted before the top because the top insert shifts adapter
			// positions while getItemCount still reflects the old range.
			if(nBottom > 0) {
				notifyItemRangeInserted(getItemCount(), nBottom);
				lastChapterIndex = newBottom;
			}
			if(nTop > 0) {
				notifyItemRangeInserted(0, nTop);
				firstChapterIndex = newTop;
			}
		}

		/**
		 * Return the chapter number for the top verse in the window
		 *
		 * @return The chapter number of the first chapter in the window
		 */
		int getFirstChapterNumber() {
			return firstChapterIndex + 1;
		}
	}

	/**
	 * A pending scroll request and its flags.
	 */
	private class PendingScroll {

		private final Vrl vrl;

		private final int flags;

		private PendingScroll(Vrl vrl, int flags) {
			this.vrl = vrl;
			this.flags = flags;

			// A new request releases the previous start gate with pending status and then adopts
			// this VRL's gate, if any.
			releaseGate(true);
			if(vrl.getGate() instanceof StreamService.StartGate) {
				startGate = (StreamService.StartGate) vrl.getGate();
			}
			else {
				startGate = null;
			}
		}

		@Override
		@NonNull
		public String toString() {
			return String.format(App.locale, "vrl=%s flags=%s", vrl, flags);
		}
	}

	/**
	 * Poll for rendering and initialization against a timeout
	 */
	private class VersePoller implements Runnable{

		Vrl vrl;
		int webViewId;
		int flags;
		int retriesLeft;

		VersePoller(Vrl vrl, int flags) {
			AppLog.logDebug("vrl=%s, F=%d", vrl, flags);
			this.vrl = vrl;
			webViewId = this.vrl.getSid();
			this.flags = flags;
			// 77 retries at 250 ms give the page a little over 19 seconds to load and lay out
			// before the poller gives up.
			this.retriesLeft = 77;
		}

		VersePoller reset(Vrl vrl, int flags) {
			AppLog.logDebug("vrl=%s, F=%d", vrl, flags);
			this.vrl = vrl;
			webViewId = this.vrl.getSid();
			this.flags = flags;
			this.retriesLeft = 77;
			return this;
		}

		@Override
		public void run() {
			if(!started) {
				poller = null;
				return;
			}
			WebViewX webView = webViewCache.getWebView(webViewId);
			// The WebView must still be tagged with this SID (holders can be rebound), be fully
			// loaded and be taller than 100 px before verse positions can be measured
			// meaningfully.
			if(webView != null && webViewId == (Integer) webView.getTag() &&
				webView.isPageLoaded() && webView.getHeight() > 100)
			{
				AppLog.logDebug("GTG vrl=%s, F=%d", vrl, flags);

				boolean flagged = false;

				// Set selected or highlited text after load
				if(vrl.hasVerse()) {
					// A selection or highlight is applied only when both the request flags and the
					// fragment flags allow it.
					int flagsX = this.flags & TextFragment.this.flags;
					if((flagsX & 4) != 0) {
						flagged = true;
						webView.loadUrl("javascript:clearSelection()");
						if(vrl.isRange()) {
							// This is a verse range
							webView.loadUrl("javascript:selectRange(" + vrl.getVerse() + "," + vrl.getEndVerse() +")");
						}
						else {
							webView.loadUrl("javascript:selectVerse(" + vrl.getVerse() + ")");
						}
					}
					else if((flagsX & 010) != 0) {
						highlightedVrl = vrl;
						webView.loadUrl("javascript:hiLiteVerse(" + vrl.getVerse() + ")");
					}
				}

				if(!flagged) {
					clearSelection();
				}

				if(vrl.hasVerse()) {

					// Continue processing after scroll computed
					webView.resolveDouble("getVerseTop(" + vrl.getVerseIndex() + ")",
						new ScrollToVerseCallback(vrl, -1));
				}
				else {
					// No verse designated so just scroll to page
					layoutManager.scrollToPosition(adapter.toAdapterPosition(vrl.getChapter()));
					clearPendingScroll();

					// If flags allows, prepare to scroll to verse position
					scrollToVerseTops(vrl, webView, 0);
				}
			}
			else {
				// Check for timeout
				if(retriesLeft-- > 0) {
					App.mainHandler.postDelayed(this, 250);
				}
				else {
					AppLog.logError("VhPoller failed. vrl=%s", vrl);
					// Release any start gate now
					clearPendingScroll();
					poller = null;
				}
			}
		}
	}

	/**
	 * Callback to process the get verse top callback
	 */
	private class ScrollToVerseCallback extends WebViewX.DoubleCallback {

		private final Vrl vrl;

		private final int flags;

		ScrollToVerseCallback(Vrl vrl, int flags) {
			AppLog.logDebug("vrl=%s, F=%d", vrl, flags);
			this.vrl = vrl;
			this.flags = flags;
		}

		@Override
		public void run() {
			if(!started) {
				return;
			}

			AppLog.logDebug("result=%f wh=%d rh=%d", value, webView.getHeight(), recyclerView.getHeight());
			// value is the verse top as a fraction of the page height; subtracting a third of the
			// list height places the verse about one third down the screen. Example: 0.5 of a 3000
			// px page in a 900 px list gives 1500 - 300 = 1200.
			int scrollOff = (int) (value * webView.getHeight() -
				recyclerView.getHeight() / 3.);

			AppLog.logDebug("vrl=%s, result=%f, offset=%d, pos=%d", vrl, value, scrollOff, adapter.toAdapterPosition(vrl.getChapter()));
			layoutManager.scrollToPositionWithOffset(adapter.toAdapterPosition(vrl.getChapter()), -scrollOff);
			// A negative flags value (the poller passes -1) means this is the final scroll: the
			// pending scroll is cleared and audio tracking may begin. Otherwise the poller is
			// rearmed to re-measure after layout settles.
			if(flags < 0L) {
				clearPendingScroll();
				scrollToVerseTops(vrl, webView, scrollOff);
			}
			else {
				postPoller(vrl, flags, 250);
			}
		}
	}

	/**
	 * Callback to process the get verse tops array callback
	 */
	private class VerseTopsCallback extends WebViewX.DoubleArrayCallback {

		private final Vrl vrl;

		private final int scrollOffset;

		VerseTopsCallback(Vrl vrl, int scrollOffset) {
			AppLog.logDebug("vrl=%s, scrollOffset=%d", vrl, scrollOffset);
			this.vrl = vrl;
			this.scrollOffset = scrollOffset;
		}

		/**
		 * Start smooth scrolling if the webView is visible
		 */
		private void scrollWhenVisible(int webViewHeight, int[] verseTops) {
			if(!started) {
				return;
			}

			Rect visibleRect = new Rect();
			AppLog.logDebug("vrl=%s wH=%d rH=%d sO=%d vTl=%d",
				vrl, webViewHeight, visibleRect.bottom - visibleRect.top, scrollOffset, verseTops.length);

			if(!webView.getGlobalVisibleRect(visibleRect)) {
				AppLog.logWarning("WebView not visible!");
				return;
			}

			if(scroller.prepareScroll(vrl, webViewHeight, visibleRect.bottom - visibleRect.top,
				scrollOffset, verseTops))
			{
				// Trigger scrolling
				AppLog.logDebug("starting smooth scroll...");
				layoutManager.startSmoothScroll(scroller);
			}
			else {
				AppLog.logWarning("Bad scroll params!");
			}
		}

		@Override
		public void run() {
			AppLog.logDebug("vrl=%s scrollOffset=%d WH=%d", vrl, scrollOffset, webView.getHeight());

			if(!started) {
				return;
			}

			final int webViewHeight = webView.getHeight();
			// values[0] is the page height in script units and the remaining entries are verse
			// tops in the same units; each is scaled to pixels. Example: page 2000, WebView 4000
			// px, verse top 500 gives 1000 px.
			double scaleFactor = webViewHeight / values[0];
			int verseCount = values.length - 1;
			final int[] verseTops = new int[verseCount];
			for(int nI = 0; nI < verseCount; ++nI) {
				verseTops[nI] = (int) (values[nI + 1] * scaleFactor);
			}

			// The one second delay lets the scroll to the verse finish before visibility is
			// checked and smooth scrolling starts.
			App.mainHandler.postDelayed(() -> scrollWhenVisible(webViewHeight, verseTops), 1000);
		}
	}

	/**
	 * Call this callback when the WebView finishes loading.
	 */
	private class ScrollAfterLoadCallback extends WebViewX.WebViewCallback {

		/** The verse reference to scroll to */
		private final Vrl vrl;

		/** Flags */
		private final int flags;

		ScrollAfterLoadCallback(Vrl vrl, int flags) {
			AppLog.logDebug("VRL=%s, F=%d", vrl, flags);
			this.vrl = vrl;
			this.flags = flags;
		}

		/** Extend the adapter window around the first visible position */
		private void refreshWindow() {
			adapter.extendWindow(0);
		}

		@Override
		public void run() {
			AppLog.logDebug("VRL=%s, F=%d", vrl, flags);

			if(!started) {
				return;
			}

			App.mainHandler.post(this::refreshWindow);

			// Set up for measurement of heights and scroll offsets
			postPoller(vrl, flags, 2000);
		}
	}

	/**
	 * Cache for the WebViews of the adapter being displayed.  The cache
	 * is only maintained for the book being loaded.
	 */
	private static class WebViewCache {

		private String bookId;

		private final SparseArrayCompat<WebViewSlot> webViewSlots;

		WebViewCache() {
			AppLog.logDebug("hash=%d", hashCode());
			this.webViewSlots = new SparseArrayCompat<>();
		}

		/**
		 * Get the callback that was set after a WebView unloaded.
		 *
		 * @param sid Sid
		 * @return The callback
		 */
		@Nullable
		WebViewX.WebViewCallback getCallback(int sid) {
			WebViewSlot slot = webViewSlots.get(sid);
			return slot == null ? null : slot.callback;
		}

		/**
		 * Get the {@code WebView} that is associated with a given SID.
		 * @param sid SID
		 * @return The requested {@code WebView}
		 */
		@Nullable
		WebViewX getWebView(int sid) {
			WebViewSlot slot = webViewSlots.get(sid);
			return slot == null || slot.webViewRef == null ? null : slot.webViewRef.get();
		}

		/**
		 * Do any cleanup necessary to prepare the cache to show a new book.
		 * This will delete old {@code WebViews} after a fragment recreate.
		 *
		 * @param id The book id
		 */
		void resetForBook(@Nullable String id) {
			// A null id always clears the cache, which onDestroyView relies on to destroy every
			// remaining WebView.
			if(id == null || !id.equals(bookId)) {
				for(int nI = 0, itemCount = webViewSlots.size(); nI < itemCount; ++nI) {
					WebViewSlot slot = webViewSlots.valueAt(nI);

					// A null means it is no longer referenced
					if(slot.webViewRef != null) {
						WebViewX webView = slot.webViewRef.get();

						// Avoid memory leaks after recreate
						if(webView != null) {
							webView.destroy();
						}
					}
				}
				webViewSlots.clear();
				bookId = id;
			}
		}

		/**
		 * Set the load callback for a WebView that is unloading.
		 *
		 * @param sid      The SID
		 * @param callback The callback to be executed
		 */
		void setCallback(int sid, WebViewX.WebViewCallback callback) {
			// Called before the adapter exists: the slot keeps the callback with no WebView, so
			// bindChapter can pick it up.
			WebViewSlot slot = webViewSlots.get(sid);
			if(slot != null) {
				// Null the web view reference
				slot.webViewRef = null;

				// Set the callback
				slot.callback = callback;
			}
			else {
				// There is no WebView yet so set the callback
				webViewSlots.put(sid, new WebViewSlot(callback));
			}
		}

		/**
		 * Set the WebView reference after WebView load.
		 *
		 * @param sid     The SID
		 * @param webView The load WebView
		 */
		void setWebView(int sid, WebViewX webView) {
			WeakReference<WebViewX> weakWebViewRef = new WeakReference<>(webView);
			WebViewSlot slot = webViewSlots.get(sid);
			if(slot != null) {
				// Set the web view ref
				slot.webViewRef = weakWebViewRef;

				// Clear the callback
				slot.callback = null;
			}
			else {
				// Create a new slot, with a null callback
				webViewSlots.put(sid, new WebViewSlot(weakWebViewRef));
			}
		}

		/**
		 * Stops or resumes JavaScript execution
		 *
		 * @param flag True to block, false to resume
		 */
		void setBlocked(boolean flag) {
			for (int nI = 0, itemCount = webViewSlots.size(); nI < itemCount; ++nI) {
				@Nullable
				WeakReference<WebViewX> webViewRef = webViewSlots.valueAt(nI).webViewRef;
				if (webViewRef != null) {
					WebViewX webView = webViewRef.get();
					if (webView != null) {
						webView.setBlock(flag);
					}
				}
			}
		}

		private static class WebViewSlot {

			/** A WebViewX or null for earlier webViews that no longer exist */
			WeakReference<WebViewX> webViewRef;

			// A WebViewCallback or null.  If the webViewRef is null, then this webView
			// is active and the callback to complete the load.  If the webViewRef is not
			// null the does not have a pending load.
			WebViewX.WebViewCallback callback;

			WebViewSlot(WeakReference<WebViewX> webViewRef) {
				this.webViewRef = webViewRef;
			}

			WebViewSlot(WebViewX.WebViewCallback callback) {
				this.callback = callback;
			}
		}
	}

	/**
	 * Clears selection on the active {@code WebView}
	 * This {@code DoubleCallback} method handles a test for tapping on a verse
	 * for navigation.  If found, the listener's {@code onReferenceSelected(Vrl)}
	 * is called.
	 */
	private final WebViewX.DoubleCallback clearSelectionCallback = new WebViewX.DoubleCallback() {
		@Override
		public void run() {
			AppLog.logDebug("result=%f", value);

			if(!started) {
				return;
			}

			// The newly selected verse, if any
			Vrl newSelection = null;
			// The script result: 0 is a tap for navigation, -1 means no change, below 1000 is a
			// single verse, and larger values encode a range as end*1000+start. Example: 12005 is
			// verses 5 to 12.
			int result = (int) value;

			// Get the ID of the web view that was tapped
			int clearId = 0;
			int touchId = (Integer) webView.getTag();

			// Determine if currently a single verse is selected
			boolean fire = selectedVrl != null;

			switch(result) {
				case 0:
					listener.onReferenceSelected(new Vrl(touchId));
					clearId = touchId;
					break;
				case -1:
					break;
				default:
					// There is a verse selection.  Make sure it needs changing
					newSelection = new Vrl(touchId);

					// A selection in a different chapter clears the old chapter's selection after
					// the new one is stored.
					if(fire) {
						int clear = selectedVrl.getSid();
						if(clear != newSelection.getSid()) {
							// We tapped another chapter so clear the previous chapter
							clearId = clear;
						}
					}

					if(result < 1000) {
						// It is a single verse in result
						newSelection.setVerse(result);
					}
					else {
						// Verses are multiplied by 1000 to convert to vrl
						newSelection.setVerse(result % 1000).setEndVerse(result / 1000);
					}
					// The listener is told only when the selection actually changes.
					fire = !newSelection.equals(selectedVrl);
					break;
			}

			selectedVrl = newSelection;

			if(fire) {
				listener.setSelectedVerse(newSelection);
			}

			// Clear the previous selection
			if(clearId != 0) {
				WebViewX wv = webViewCache.getWebView(clearId);
				if(wv != null) {
					wv.loadUrl("javascript:clearSelection()");
				}
			}
		}
	};

	@Override
	public void onAttach(@NonNull Context context) {
		AppLog.logDebug("hash=%d", hashCode());
		super.onAttach(context);

		// Set the container callback
		if(context instanceof TextFragmentListener) {
			listener = (TextFragmentListener) context;
		}
		else {
			throw new RuntimeException(context.toString() + " must implement " + TextFragmentListener.class.getSimpleName());
		}

		hasAudioHost = context instanceof BooksFragment.ReferenceListener;
	}

	@Override
	public void onCreate(Bundle state) {
		AppLog.logDebug("hash=%d", hashCode());
		super.onCreate(state);
	}

	/**
	 * Set up a new view for the viewPager.
	 *
	 * @param inflater The inflater
	 * @param container The container
	 * @param state On null, new view
	 * @return The root view
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
		AppLog.logDebug("hash=%d state=%s", hashCode(), state);
		return inflater.inflate(R.layout.fragment, container, false /* attachToRoot */);
	}

	@Override
	public void onDestroy() {
		AppLog.logDebug("hash=%d", hashCode());
		super.onDestroy();
	}

	/**
	 * Cleanup for our {@code RecyclerView} and audio player listener.
	 */
	@Override
	public void onDestroyView() {
		AppLog.logDebug("hash=%d", hashCode());

		if(audioPlayer != null) {
			audioPlayer.removeListener(audioListener);
			audioPlayer = null;
			audioListener = null;
		}

		// Remove FileUtils listener
		FileUtils.clearPending();

		recyclerView.setLayoutManager(null);
		layoutManager = null;
		webViewCache.resetForBook(null);
		webViewCache = null;
		selectedVrl = null;

		// Release all resources
		recyclerView = null;

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		AppLog.logDebug("hash=%d", hashCode());
		super.onDetach();
		listener = null;
	}

	/**
	 * Set up state that will be restored when this fragment is returned to
	 */
	@Override
	public void onPause() {
		AppLog.logDebug("hash=%d", hashCode());
		savedVerse = currentChapterId();
		StreamService.removeListener(this);
		UiUtils.setKeepScreenOn(getActivity(), true);
		super.onPause();
	}

	/**
	 * Install the {@code StreamService.PlayerListener} and
	 * reload the {@code WebViews} if needed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppLog.logDebug("hash=%d", hashCode());
		if(hasAudioHost) {
			StreamService.setSaveState(true);
		}
		// Screen-on state is synced before the listener is added, since a playing change may have
		// been missed while paused.
		onPlayingChanged(StreamService.isPlaying());
		StreamService.addListener(this);
		if(App.reloadNeeded) {
			// A missing fontSize pref defaults to index 2, "130%".
			fontScale = App.prefs.getBoolean("useFontSize", false) ?
				fontScales[App.prefs.getInt("fontSize", 2)] : null;
			loadVerse(null, 0);
		}
	}

	/**
	 * {@inheritDoc}
	 * We don't keep any fragment arguments here.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle state) {
		AppLog.logDebug("hash=%d state=%s", hashCode(), state);
		super.onSaveInstanceState(state);
	}

	@Override
	public void onStart() {
		AppLog.logDebug("hash=%d", hashCode());

		started = true;
		super.onStart();

		fontScale = App.prefs.getBoolean("useFontSize", false) ?
			fontScales[App.prefs.getInt("fontSize", 2)] : null;

		Vrl vrl;
		int flags;

		// Override defaults if a specific verse was requested
		if(pendingVrl != null) {
			vrl = pendingVrl;
			pendingVrl = null;
			flags = pendingFlags;
		}
		else if(StreamService.isPlaying()) {
			// Default to any currently playing VRL
			vrl = StreamService.getCurrentVrl();
			if(vrl == null) {
				vrl = Playlist.getCurrent().getCurrentFile();
				flags = 4;
			}
			else {
				vrl = StreamService.resolveVrl(vrl);
				flags = 2;
			}
		}
		// If nothing is playing, default to the current playlist file
		else {
			vrl = Playlist.getCurrent().getCurrentFile();
			flags = 4;
		}

		if(vrl != null) {
			// Try to restore the position, will change the title
			showVerse(vrl, flags);
		}
	}

	@Override
	public void onStop() {
		AppLog.logDebug("hash=%d", hashCode());

		releaseGate(false);
		scroller.resumeTracking();
		// Dropping the adapter lets onStart rebuild it through showVerse. started is cleared last,
		// so the callbacks that check it stay active until the stop completes.
		recyclerView.setAdapter(null);
		recyclerView.setTag(null);
		adapter = null;
		pendingScroll = null;
		super.onStop();
		started = false;
	}

	/**
	 * Set up our {@code RecyclerView} and register a listener for
	 * audio player state changes.
	 *
	 * @param v The view
	 * @param state The state
	 */
	@Override
	public void onViewCreated(@NonNull View v, @Nullable Bundle state) {

		AppLog.logDebug("hash=%d state=%s", hashCode(), state);

		super.onViewCreated(v, state);

		webViewCache = new WebViewCache();

		// Define the RecyclerView
		recyclerView = (RecyclerViewX) v;
		recyclerView.setHasFixedSize(false);

		// Set up smooth scrolling
		recyclerView.setSmoothScrollDisabled(true);

		// Set the LayoutManager
		layoutManager = new LinearLayoutManager(getActivity()) {

			private void pruneIfNeeded()
			{
				if(adapter != null) {
					adapter.pruneChapters();
				}
			}

			// Resume tracking and adjust the chapters once scrolling stops
			@Override
			public void onScrollStateChanged(int state) {
				super.onScrollStateChanged(state);
				if(state == RecyclerView.SCROLL_STATE_IDLE && adapter != null) {
					AppLog.logInfo("onScrollStateChanged to IDLE");
					scroller.resumeTracking();

					// Add or remove chapters if needed.  Allow some time for render
					App.mainHandler.postDelayed(this::pruneIfNeeded, 100);
				}
			}
		};

		// Set up the RecyclerView
		recyclerView.setLayoutManager(layoutManager);

		// Get the player and hook it for scrolling
		if((audioPlayer = listener.getAudioPlayer()) != null) {
			audioListener = new StreamerClient.StreamerListener() {
				@Override
				public void onConnected() {
				}

				@Override
				public void onStateChanged(int oldState, int newState, int id) {
					AppLog.logInfo("TextFragment: audio state changed from %d to %d id %d", oldState, newState, id);
					// Ignore messages received after stop
					if (!started) {
						return;
					}

					switch(newState) {
						case PlaybackStateCompat.STATE_STOPPED:
							// Refresh tracking in case it has changed
							scroller.resumeTracking();
							break;
						case PlaybackStateCompat.STATE_PAUSED:
							// Pause scrolling
							scroller.stopTracking();
							break;
						case PlaybackStateCompat.STATE_PLAYING: {
							// On start playing, get the metrics for scrolling
							Vrl vrl = scroller.getVrl();
							final int vrlId = vrl != null ? vrl.hashCode() : 0;
							AppLog.logInfo("TextFragment: audio state changed scrollingVrl=%s, id=%d", vrl, vrlId);
							// Tracking starts only if the player state change carries the id of
							// the VRL the scroller prepared for.
							if (id == vrlId) {

								// Initialize the scroller with the measurements
								scroller.updateTimeOffset();

								// Trigger scrolling
								layoutManager.startSmoothScroll(scroller);
							}
						}
						break;
					}
				}
			};

			// Add the listener to the audio player
			audioPlayer.addListener(audioListener);
		}
	}

	// ------------------------------------------------------------------------
	// Public members
	// ------------------------------------------------------------------------

	/**
	 * Set/Reset WebViews blocked
	 *
	 * @param flag True to block, false to resume
	 */
	public void setWebViewsBlocked(boolean flag) {
		if(webViewCache != null) {
			webViewCache.setBlocked(flag);
		}
	}

	/**
	 * Clears any highlite
	 */
	public void clearHighlight() {
		if(highlightedVrl == null) {
			return;
		}

		WebViewX wv = webViewCache.getWebView(highlightedVrl.getSid());
		highlightedVrl = null;
		if(wv != null) {
			wv.loadUrl("javascript:unHiLiteVerse()");
		}
	}

	/**
	 * Clears any selection
	 */
	public void clearSelection() {
		if(selectedVrl == null) {
			return;
		}

		WebViewX wv = webViewCache.getWebView(selectedVrl.getSid());
		selectedVrl = null;
		if(wv != null) {
			wv.loadUrl("javascript:clearSelection()");
			listener.setSelectedVerse(null);
		}
	}

	public String currentChapterId() {
		if(adapter == null) {
			return savedVerse;
		}
		int pos = layoutManager.findFirstVisibleItemPosition();
		if(pos == RecyclerView.NO_POSITION) {
			return savedVerse;
		}
		return adapter.getChapterId(pos);
	}

	@Nullable
	public Vrl getSelectedVrl() {
		return selectedVrl;
	}

	/**
	 * Update the flags and highlite the new verse
	 *
	 * @param flags The new flags
	 */
	public void setFlags(int flags) {
		// Only a change of the select bit (4) needs a reload, because it alters the page URL.
		int ps = (this.flags & 4) != 0 ? 1 : 0;
		int ns = (flags & 4) != 0 ? 1 : 0;
		this.flags = flags;
		if(ps != ns) {
			loadVerse(null, 0);
		}
	}

	/**
	 * Scrolls to the specified {@code Vrl}
	 *
	 * @param vrl   The VRL to scroll to
	 * @param flags Scroll flags
	 */
	public void showVerse(@NonNull Vrl vrl, int flags) {
		AppLog.logDebug("hash=%d vrl=%s F=%d hasGate=%b", hashCode(), vrl, flags, vrl.getGate() instanceof StreamService.StartGate);
		
		// A book is shown as its first chapter
		if(vrl.isBook()) {
			vrl = vrl.clone().setChapter(1);
		}

		if(started) {

			pendingScroll = new PendingScroll(vrl, flags);

			String id = vrl.getBookId();
			TreeNode book = MenuDb.findById(id);
			if(book == null) {
				releaseGate(true);
				return;
			}

			// Set up to handle a pending verse if it is not visible in the text fragment when
			// the startGate is released.
			listener.registerFragment(this);

			// A new adapter is needed when none exists, the book differs from the one in the list
			// tag, or the chapter lies outside the loaded window.
			if(adapter == null || !id.equals(recyclerView.getTag()) ||
				!adapter.containsChapter(vrl.getChapter())) {
				// Create a new adapter for the new book or chapter
				loadVerse(vrl, flags);
			}
			else if(!vrl.isScrollSuppressed()) {
				AppLog.logInfo("Scrolling with existing adapter");
				// Stop any scrolling in progress
				scroller.resumeTracking();

				if(vrl.hasVerse()) {
					// Scroll to the selected verse
					WebViewX webView = webViewCache.getWebView(vrl.getSid());
					if(webView != null) {

						// Scroll to the selected verse
						webView.resolveDouble("getVerseTop(" + vrl.getVerseIndex() + ")",
							new ScrollToVerseCallback(vrl, flags));
						return;
					}
				}

				// Scroll to the selected chapter
				layoutManager.scrollToPositionWithOffset(
					adapter.toAdapterPosition(vrl.getChapter()), 0);

				// Set up for measurements
				postPoller(vrl, flags, 250);
			}
		}
		else {
			AppLog.logDebug("Not visible.  Delaying to onStart()...");

			// This is preprocessing for onStart()
			pendingVrl = vrl;
			pendingFlags = flags;
		}
	}

	// ------------------------------------------------------------------------
	// Private members
	// ------------------------------------------------------------------------

	/**
	 * Refresh the chapter of a file that has become available.
	 *
	 * @param htmPath The path of the file
	 */
	private void onChapterChanged(String htmPath) {
		if(!started || adapter == null) {
			return;
		}
		// Only runs while started with an adapter; after onStop, or a start that showed no verse,
		// the adapter is null, so this guard is what keeps a late file-ready post from
		// dereferencing it.
		adapter.refreshChapter(FileUtils.getFileName(htmPath, true));
	}

	/**
	 * Loads the content for the specified verse in the text fragment.
	 * <ol>
	 * <li>Adapters are recreated when scrolling to a different section
	 * of a book
	 * <li>Existing adapters are discarded
	 * </ol>
	 *
	 * @param vrl   A VRL or null to scroll to current verse
	 * @param flags The flags
	 */
	private void loadVerse(@Nullable Vrl vrl, int flags) {
		if(!started) {
			return;
		}

		String id;
		int chapNum;

		AppLog.logDebug("hash=%d vrl=%s", hashCode(), vrl);

		App.reloadNeeded = false;

		// Stop any scrolling in progress
		scroller.resumeTracking();

		// The list tag holds the current book id; it is null before the first load, so MenuDb
		// lookup then falls back to the first audio book.
		id = (String) recyclerView.getTag();

		if(vrl == null) {
			Vrl playingVrl = StreamService.isPlaying() ? StreamService.getCurrentVrl() : null;
			if(playingVrl != null) {
				// Default to the VISIBLE chapter of any currently playing verse
				id = playingVrl.getBookId();
				chapNum = playingVrl.getChapter();

				// Set up for scrolling to playing verse
				vrl = StreamService.resolveVrl(playingVrl);
				flags = 2;
			}
			else {
				if(MenuDb.findById(id) == null) {
					TreeNode book = MenuDb.getFirstAudioParent();
					id = book.getName();
					chapNum = 1;
				}
				else {
					// Default to the TOP-VISIBLE chapter
					chapNum = adapter.getFirstChapterNumber() +
						layoutManager.findFirstVisibleItemPosition();
				}

				// Set the vrl value to the default
				vrl = new Vrl(id + String.format(App.locale, "C%03d", chapNum));
				flags = 4;
			}
		}
		else {
			// A vrl is defined
			id = vrl.getBookId();
			chapNum = vrl.getChapter();
		}

		// Change the header book logo if needed
		if(!id.equals(recyclerView.getTag())) {
			recyclerView.setTag(id);
			TreeNode book = MenuDb.findById(id);
			listener.setChapterTitle(book.getPath(true));
		}

		// Remove cached WebViews from any other chapter
		webViewCache.resetForBook(id);

		// Set the callback to scroll if needed
		webViewCache.setCallback(vrl.getSid(), new ScrollAfterLoadCallback(vrl, flags));

		recyclerView.setAdapter(adapter = new ChapterAdapter(id, chapNum));
	}

	/**
	 * Scrolls to the verse tops for the specified {@code Vrl} if synching
	 * to audio is flagged.
	 *
	 * @param vrl          Specifies the book.audio
	 * @param webView      The WebViewX to run earlier
	 * @param scrollOffset Scrolling adjustment from verse top to bottom
	 */
	private void scrollToVerseTops(Vrl vrl, WebViewX webView, int scrollOffset) {
		// Audio tracking needs a pending request (a reload without one has none) with the
		// scroll-with-audio bit (2) in both its flags and the fragment flags, plus the scrollText
		// pref and a player in state 3.
		if(pendingScroll != null && (pendingScroll.flags & flags & 2) != 0 &&
			App.prefs.getBoolean("scrollText", true)) {

			@Nullable StreamerClient player = listener.getAudioPlayer();
			if(player != null &&
				player.getState() == PlaybackStateCompat.STATE_PLAYING) {
			
				AppLog.logDebug("vrl=%s, scrollOff=%d, tag=%s", vrl, scrollOffset, webView.getTag());
				webView.resolveDoubleArray("getVerseTops(" + vrl.getVerseIndex() + ")",
					new VerseTopsCallback(vrl, scrollOffset));
			}
		}
	}

	private void updateScreenOn(boolean isPlaying) {
		boolean keepOn = !isPlaying || !started || !App.prefs.getBoolean("scrollText", true);
		UiUtils.setKeepScreenOn(getActivity(), keepOn);
	}

	private void releaseGate(boolean addPending) {
		// Access to the static start gate is serialized on this fragment instance.
		synchronized(this) {
			if(startGate != null) {
				// Return any pending status and clear reference
				startGate.onUiReady(addPending);
			}
			startGate = null;
		}
	}

	private void clearPendingScroll() {

		AppLog.logDebug("scroll= %s", pendingScroll);

		if(listener != null) {
			// Remove any pending verse registration
			listener.unregisterFragment(this);
		}

		// Cancel any pending verse
		if(pendingScroll != null && (pendingScroll.flags & 01) != 0) {
			if(listener != null) {
				listener.onPendingVerseCancelled(pendingScroll.vrl);
			}
			releaseGate(false);
		}
	}

	/**
	 * Post or reset the {@code poller}.
	 * @param vrl The VRL to scroll to
	 * @param flags Scroll flags
	 * @param delayMillis Delay milliseconds
	 */
	private void postPoller(Vrl vrl, int flags, int delayMillis) {
		if(poller == null) {
			poller = new VersePoller(vrl, flags);

			// Add it to the message queue
			App.mainHandler.postDelayed(poller, delayMillis);
		}
		else {
			// Prepare for the new VHP
			App.mainHandler.removeCallbacks(poller);
			// The fragment's single poller is rescheduled rather than duplicated: pending runs are
			// removed first so only the newest VRL and flags are polled, with the retry count
			// reset to 77.
			App.mainHandler.postDelayed(poller.reset(vrl, flags), delayMillis);
		}
	}
}
