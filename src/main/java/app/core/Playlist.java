/*
 * Holds an ordered list of Bible references (books, chapters, verse ranges) and a single int
 * marker that says which record, and which chapter of a book, is playing. Each record keeps its
 * type bits and, for a book, its chapter count in one flags int. Stepping forward or back walks
 * the marker chapter by chapter and record by record, or through a shuffled list of markers,
 * skipping INVALID and SKIP records and wrapping when repeat-all is on. Edits such as remove,
 * swap, sort and merge move the marker and the shuffle order so they stay on the same record, then
 * tell marker and list listeners. A static current playlist, plus repeat and shuffle switches, is
 * shared by every instance.
 */
package app.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bible.search.SearchIndex;
import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.database.PlaylistStore;
import app.database.StatsDb;
import app.util.AppLog;
import app.util.LogBlock;
import app.util.FileUtils;
import app.util.UiUtils;
import app.util.Vrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.galrovia.bible.R;

/**
 * A playlist is created from one or more VIRTUAL RESOURCE LOCATORS (Vrl)
 */
public class Playlist implements Iterable<Playlist.Rec>
{
    /**
     * The one playlist that jumpToFile and playFile search and that CurrentListener observers
     * follow; it is null until setCurrent is first called, and reset clears it.
     */
    private static Playlist current;
    /**
     * Play mode switches shared by all playlists and read by the stepping methods on every call,
     * so changing one affects every list at once.
     */
    private static boolean repeatAll;
    private static boolean shuffle;
    /**
     * When true the shuffle order lists every chapter of every book; when false each book appears
     * once, as its chapter 1 marker, and its chapters are then played in order.
     */
    private static boolean shuffleTracks;


    /**
     * LinkedList from the public constructors, ArrayList from the private one, or the caller's own
     * list from the four-argument constructor; access by index is used throughout.
     */
    private final List<Rec>  records;
    private final Set<MarkerListener> markerListeners = new HashSet<>();
    /**
     * List-level bits named by flagNames (NOT_EMPTY, NO_MOD and so on); only the low 8 bits are
     * used.
     */
    private int flags;
    private int marker;     // if this is a '-1' then = EMPTY. Value belongs to TRACK (app.core.Rec)
    private String name;
    /**
     * Markers in play order when shuffling; null means it must be rebuilt, and stepping rebuilds
     * it on demand. Any add or clear sets it back to null.
     */
    private List<Integer> shuffleOrder;
    /**
     * Told old and new lengths after records are added, removed, merged or swapped; skipped while
     * null.
     */
    private ListListener listener;

    /**
     * One playlist entry: a reference path, an optional title, and a flags int whose low 8 bits
     * are type bits and whose bits from 8 upward hold a book's chapter count.
     */
    public static class Rec implements Comparable<Rec>, Cloneable
    {
        /**
         * Index i names bit i of the flags below, for flagsToString.
         */
        private final static String[] flagNames = {"INVALID", "SKIP", "EXPANDED", "HAS_TRS", "IS_BOOK"};
        public  static final int INVALID    = 0b00000001;
        private static final int SKIP       = 0b00000010;
        public  static final int EXPANDED   = 0b00000100;
        private static final int HAS_TRS    = 0b00001000;
        public  static final int IS_BOOK    = 0b00010000;

        /**
         * Selects the type bits; everything above it is the chapter count.
         */
        public  static final int FLAGS_MASK = 0xFF;

        /**
         * Set as flagsFor(path) ORed with any caller bits; for example a book with 50 chapters and
         * no '_' gets IS_BOOK | 50 << 8 = 0x3210.
         */
        private int flags;
        private String path;
        /**
         * Optional track title
         */
        @Nullable
        private String title;

        public Rec(String path)
        {
            this(path, 0);
        }

        public Rec(String path, @Nullable String title, int flags)
        {
            this(path, flags);
            this.title = title;
        }


        /**
         * Caller flags can add bits but never clear the ones flagsFor computes from the path.
         */
        public Rec(String path, int flags)
        {
            this.path  = path;
            this.flags = flagsFor(path)| flags;
        }

        public Rec(Vrl file)
        {
            this(file.toString());
        }

        public Rec(Vrl file, int flags)
        {
            this(file.toString(), flags);
        }

        /**
         * Gives all 32 bits as 8 hex digits, followed by the names of any set type bits, e.g.
         * "00003210 IS_BOOK".
         */
        @SuppressWarnings("unused")
        public static String flagsToString(int flag)
        {
            int bookFlags = flag & FLAGS_MASK;
            String booksStr = bookFlags != 0 ? " " + UiUtils.flagsToString(bookFlags, flagNames) : "";
            String hexStr = String.format(App.locale, "%08x", flag);
            return hexStr + booksStr;
        }

        /**
         * Pick record flags appropriate to a {@link Vrl} spec.
         * <p>
         * Call is expensive as it asks {@link MenuDb} for info
         * about the file)!!!
         *
         * @param spec path of a {@link Vrl}
         */
        public static int flagsFor(String spec)
        {
            // Every call for a book path does a MenuDb lookup, so constructing many Recs (as
            // fromBooks and parse do) costs one lookup each.
            int result = 0;

            // Any '_' in the spec marks it as carrying a translation part, which
            // copyWithResolvedTitles later resolves.
            if (spec.contains("_")) result |= HAS_TRS;

            if (Vrl.isBookPath(spec))
            {
                result |= IS_BOOK;
                // Looks the book up under the spec's translation and base path; its child count
                // becomes the chapter count.
                TreeNode n = MenuDb.find(new Vrl(spec).getTrs(), Vrl.basePath(spec));
                if (n != null)
                {
                    // Only a book found with at least one chapter returns here; a missing node or
                    // zero children falls through to INVALID.
                    int count = n.getChildCount();
                    if (count > 0)
                        return result | count << 8;
                }

                // INVALID records are skipped by findPlayable, the stepping methods and copyAs
                // with skipInvalid.
                result |= INVALID;
            }

            return result;
        }

        /**
         * Accepts a Rec, a Vrl or a String and compares paths; beyond an exact match, a book
         * record also equals a verse-suffixed path of the same book. Used by indexOf, so
         * markerForPath can find a book from a chapter or verse reference.
         */
        @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
        public boolean equals(Object other)
        {
            String otherPath;
            if (other instanceof Rec)
                otherPath = ((Rec) other).path;
            else
            if (other instanceof Vrl)
                otherPath = other.toString();
            else
            if (other instanceof String)
                otherPath = (String) other;
            else
                return false;

            // An exact string match wins before any book logic runs.
            if (path.equals(otherPath)) return true;

            //      implicit verse
            if (hasFlag(IS_BOOK) && Vrl.isVerseSuffixed(otherPath)
             && Vrl.basePath(path).equals(Vrl.basePath(otherPath)))
            {
                // A '_' at position 0 is not counted as a suffix; both paths must either have or
                // lack one.
                int thisIndex  = path.indexOf('_');
                int otherIndex = otherPath.indexOf('_');
                boolean thisTitle  = thisIndex > 0;
                boolean otherTitle = otherIndex > 0;
                if (thisTitle != otherTitle) return false;

                if (!thisTitle) return true;    // path with suffix is the same IFF the file path is the same

                // With both suffixed, they match only when the text from '_' onward is identical.
                return path.substring(thisIndex)
                            .equals(
                       otherPath.substring(otherIndex)
                );
            }

            return false;
        }

        /**
         * Unsigned shift, so the count is read from all bits above the type byte; 0 means a
         * single-file record.
         */
        public final int getCount()
        {
            return flags >>> 8;
        }

        @NonNull
        @Override
        public Rec clone()
        {
            try
            {
                return ((Rec) super.clone());
            }
            catch (CloneNotSupportedException wontHappen)
            {
                throw new RuntimeException("Playlist.Rec clone not supported");
            }
        }

        /**
         * Orders by path, but when exactly one of the two has a '_' suffix, that one is compared
         * by its text from '_' with "1" appended against the other's full path.
         */
        public int compareTo(@NonNull Rec other)
        {
            int suffixPos = path.indexOf('_');
            int otherSuffixPos = other.path.indexOf('_');

            boolean hasSuffix  = suffixPos > 0;
            boolean otherHasSuffix = otherSuffixPos > 0;

            // Same suffix status: plain string order.
            if (hasSuffix == otherHasSuffix) return path.compareTo(other.path);

            String   path = hasSuffix  ? this.path.substring(suffixPos)  + "1" : this.path;
            String oPath  = otherHasSuffix ? other.path.substring(otherSuffixPos) + "1" : other.path;

            int result = path.compareTo(oPath);
            if (result != 0) return result;

            // On a tie the record without a suffix sorts first.
            return otherHasSuffix ? -1 : 1;
        }

        public final String getFlagsString()
        {
            return flagsToString(flags);
        }

        public final int getFlags()
        {
            return flags;
        }

        @Nullable
        public String getTitle()
        {
            return title;
        }

        public final Vrl getFile()
        {
            return new Vrl(path);
        }

        public final String getPath()
        {
            return path;
        }

        /**
         * Exact path equality only, unlike equals, which also matches verse-suffixed paths of a
         * book; contains uses this one.
         */
        public boolean matches(Object other)
        {
            String otherPath;
            if (other instanceof Rec)
                otherPath = ((Rec) other).path;
            else
            if (other instanceof Vrl)
                otherPath = other.toString();
            else
                if (other instanceof String)
                    otherPath = (String) other;
                else
                    return false;

            return path.equals(otherPath);
        }

        /**
         * True only when every bit of aFlag is set, unlike Playlist.hasFlag, which needs any bit.
         */
        public final boolean hasFlag(int aFlag)
        {
            return (flags & aFlag) == aFlag;
        }

        public final boolean isUri()
        {
            return Vrl.isUriPath(path);
        }

        public final void setFlag(int aFlag, boolean newValue)
        {
            flags = newValue
                  ? flags |  aFlag
                  : flags & ~aFlag;
        }

        /**
         * Points the record at a new path and recomputes its flags from it.
         */
        @SuppressWarnings("UnusedReturnValue")
        public final Rec setFile(Vrl file)
        {
            path  = file.toString();
            // The ~0xFFF9 mask keeps SKIP, EXPANDED and bits 16 and up (where sort's position tag
            // lives) and drops INVALID, HAS_TRS, IS_BOOK and the count bits below 16 before the
            // fresh flagsFor value is ORed in.
            flags = (flags & ~0xFFF9)
                  | flagsFor(path);

            // EXPANDED only applies to books, so it is dropped when the new path is not one.
            if (((flags & IS_BOOK)) == 0
             && ((flags & EXPANDED)) != 0)
                flags &= ~EXPANDED;

            return this;
        }

        @NonNull
        public String toString()
        {
            // A leading space marks a SKIP record; other records get a bullet.
            return ((flags & Rec.SKIP) != 0 ? " " : "\u2022")
                    + path
                    + " "
                    + getFlagsString();
        }

        /**
         * Flips the given bits and reports whether any of them are now set.
         */
        @SuppressWarnings("UnusedReturnValue")
        public final boolean toggleFlag(int aFlag)
        {
            flags ^= aFlag;
            return (aFlag & flags) != 0;
        }
    }

    /**
     * Called with the length before and after a change; swapRecs passes the same value twice.
     */
    public interface ListListener
    {
        void onListChanged(Playlist list, int oldLen, int newLen);
    }

    public interface MarkerListener
    {
        void onMarkerChanged(Playlist list, int oldMarker, int newMarker);
    }

    public interface CurrentListener
    {
        void onCurrentChanged(@Nullable Playlist oldList, @NonNull Playlist newList);
    }

    /**
     * Index i names bit i of the list flags; keep in step with the NOT_EMPTY..TRS_LIST constants.
     */
    private static final String[] flagNames = new String[]
            {
    /*    0        0x0001        1           0b00000001 */ "NOT_EMPTY",
    /*    1        0x0002        2           0b00000010 */ "NO_MOD",
    /*    2        0x0004        4           0b00000100 */ "NO_ADD",
    /*    3        0x0008        8           0b00001000 */ "NO_DEL",
    /*    4        0x0010       16           0b00010000 */ "NO_REN",
    /*    5        0x0020       32           0b00100000 */ "SHOW_TEXT",
    /*    6        0x0040       64           0b01000000 */ "VERSE_LIST",
    /*    7        0x0080      128           0b10000000 */ "TRS_LIST"

            };

    /**
     * Static, so observers of the current list survive any playlist change and are dropped only by
     * reset or removeListener.
     */
    private static final Set<CurrentListener>   listeners = new HashSet<>();

    //**  Listener  *************************************************************
    public static void addListener(CurrentListener aListener)
    {
        listeners.add(aListener);
    }

    public static String flagName(int flags)
    {
        return UiUtils.flagsToString(flags, flagNames);
    }

    //**  Current playlist  *****************************************************
    @Nullable
    public static Playlist getCurrent()
    {
        return current;
    }

    public static boolean getRepeatAll()
    {
        return repeatAll;
    }

    //**  Shuffle  **************************************************************
    public static boolean isShuffle()
    {
        return shuffle;
    }

    public static void setShuffle(boolean aShuffle)
    {
        shuffle = aShuffle;
    }

    public static void setShuffleTracks(boolean aShuffleTracks)
    {
        shuffleTracks = aShuffleTracks;
    }
    //**************************************************************************

    public static int trackIndexOf(int aMarker)
    {
        // A book marker keeps index + 1 in its upper half, so 0x00030005 gives track 2; a plain
        // index, or NO_MARKER (-1), is returned unchanged.
        return  aMarker >= IS_SUBPACKAGE
                ?  (aMarker >> 16) - 1
                :   aMarker;
    }

    //**  Utility functions for data stored in marker  **************************
    public static String markerToString(int marker)
    {
        // Readable form for logs: -1, a plain index, "track[i] book:chap[c]", "track[i] book:root"
        // when the chapter half is 0, otherwise "Illegal(n)".
        return marker == NO_MARKER
            ? "-1/Empty List"
            : marker >= 0 && marker <= TRACK_MASK
                ? String.valueOf(marker)
                : marker > IS_SUBPACKAGE
                    ?   (marker & TRACK_MASK) != 0
                        ?   String.format(App.locale, "track[%d] book:chap[%d]", (marker >> 16) - 1, marker & TRACK_MASK)
                        :   String.format(App.locale, "track[%d] book:root", (marker >> 16) - 1)
                    :   String.format(App.locale, "Illegal(%d)", marker);
    }
    //**********************************************************************************************

    //**  RE: marker values  ******************************************************************************************************
    /* NOTE:    A marker below 0x10000 is the plain index of a single-file track. A marker at or above 0x10000
                points into a book: the upper 16 bits hold the track index + 1, the lower 16 bits the chapter
                number (0 = the book itself).
    */

    // marker values
    public static final int NO_MARKER        =      -1;
    public static final int IS_SUBPACKAGE    =      0x00010000;
    /**
     * Chapter half of a book marker; any marker above it is a book marker.
     */
    public static final int TRACK_MASK       =      0x0000FFFF;

    //**  CTOR  *****************************************************************
    /**
     * Construct an empty playlist.
     */
    public Playlist()
    {
        // The marker starts at NO_MARKER so the first addRec picks a playable record through
        // updateMarker.
        records = new LinkedList<>();
        marker  = NO_MARKER;
    }

    public Playlist(String name)
    {
        this();
        this.name = name;
    }

    /**
     * Used by the static builders: the list is read-only apart from adding, and NOT_EMPTY follows
     * the expected size passed in rather than the records actually added, so callers reset it if
     * needed. Negative sizes become capacity 0.
     */
    private Playlist(String name, int size)
    {
        records = new ArrayList<>(Math.max(size, 0));
        flags   = NO_MOD | NO_DEL | NO_REN;
        this.name = name;

        if (size > 0)   flags = flags | NOT_EMPTY;
        marker  = NO_MARKER;
    }

    /**
     * Uses listRecs itself as the backing list. marker has not been set here, so it is still the
     * int default 0, and updateMarker then settles it on the playable record nearest index 0
     * without notifying anyone.
     */
    @SuppressWarnings("WeakerAccess")
    public Playlist(String listName, int listFlags, List<Rec> listRecs, List<Integer> shuffleOrder)
    {
        name         =  listName;
        flags        =  listFlags;
        records      =  listRecs;
        // An empty shuffle list is stored as null so stepping rebuilds it.
        this.shuffleOrder = shuffleOrder == null || shuffleOrder.size() == 0 ? null : shuffleOrder;
        updateNotEmptyFlag();
        updateMarker(NO_MARKER, false);
    }

    public static void reset()
    {
        // Clears the current list and every current-list observer; marker listeners live on each
        // playlist and are not touched.
        current = null;
        listeners.clear();
    }

    public static boolean isSubMarker(int marker)
    {
        return marker >= IS_SUBPACKAGE;   // NB *NOT* >
    }

    public static void setRepeatAll(boolean aRepeatAll)
    {
        repeatAll = aRepeatAll;
    }

    public static boolean setCurrent(@NonNull Playlist newPlaylist)
    {
        // Change is decided by Playlist.equals (same name and same paths in order), so a different
        // instance with equal content does not replace current and no listener fires.
        AppLog.logVerbose(newPlaylist);

        boolean result = !newPlaylist.equals(current);

        if (result)
        {
            AppLog.logDebug("from %s to %s", current != null ? current.getName() : null, newPlaylist.getName());
            Playlist oldList = current;
            current = newPlaylist;

            for (CurrentListener l : listeners)
                l.onCurrentChanged(oldList, current);
        }
        else
            AppLog.logDebug("Same list so not changed!");

        return result;
    }

    public static void removeListener(CurrentListener aListener)
    {
        listeners.remove(aListener);
    }

    /**
     * Determine current list from data passed in {@link Vrl} 'aFile'.
     * <p>
     * NB This method does *NOT* seek files globally. It seeks in the
     * currently playing list first; if not found there, it makes the index
     * list current in {@link PlaylistStore list store} and searches it for 'aFile'.
     *
     * @param aFile specification of file contained in one of the store lists
     * @return true if 'aFile' has been found, and list containing it made current
     */
    public static boolean jumpToFile(Vrl aFile)
    {
        // current must be non-null here. Seeks first in the current list, then in the
        // translation's index list.
        AppLog.logDebug("%s", aFile);
        String filePath = aFile.toString();

        // Already playing this path: nothing to move.
        if (filePath.equals(current.getCurrentPath()))
            return true;

        //  find in current list
        int index = current.markerOfPath(filePath, true);

        if (index < 0)
        {
            // look in query results
            String currentIndexName = TranslationManager.getName();

            // The current list is saved without its tracks before store entry 0 is made current,
            // so the second search below runs on whichever list is then current.
            if (!current.getName().equals(currentIndexName))
            {
                PlaylistStore store = PlaylistStore.getInstance();
                store.save(current, false);
                store.setCurrentById(0);
            }

            // The second search uses the chapter id of the file, not its full path.
            index = current.markerOfPath(aFile.getChapterId(), true);

            if (index < 0) // because it has not been found yet
                return false;
        }


        // found in current list
        Playlist playlist = current;
        // Sets the marker directly, without updateMarker, so the found marker is kept as is and
        // listeners get the old value.
        int oldMarker = playlist.marker;
        playlist.marker = index;
        playlist.notifyMarkerChanged(oldMarker);

        return true;
    }

    /**
     * Make the index list current and select {@link Vrl} 'aFile' within it.
     * @param aFile specification of file contained in index
     * @return true if 'aFile' has been selected
     */
    public static boolean playFile(Vrl aFile)
    {
        if (aFile == null) return false;
        // Same switch to store entry 0 as in jumpToFile; selectPath then moves the marker through
        // setMarker, returning -1 when the chapter id is not in the list.
        if (!current.getName().equals(TranslationManager.getName()))
        {
            PlaylistStore store = PlaylistStore.getInstance();
            store.save(current, false);
            store.setCurrentById(0);
        }

        return current.selectPath(aFile.getChapterId()) >= 0;
    }

    //**  Abstract  *************************************************************
    @Override
    public boolean equals(@Nullable Object other)
    {
        // Name and record paths in order; titles, flags, marker and shuffle order are ignored.
        if (this == other) return true;
        if (!(other instanceof Playlist)) return false;

        Playlist that = (Playlist) other;
        if (!name.equals(that.name) || size() != that.size()) return false;

        for (int i = 0; i < size(); i++)
            if (!recAt(i).path.equals(that.recAt(i).path))
                return false;

        return true;
    }

    //**  MARKER: bookmark currently played track  **********************************************************************
    /**
     * Signal to all {@link MarkerListener listeners} that {@link #marker} has changed.
     *
     * @param oldValue previous value of {@link #marker}
     */
    private void notifyMarkerChanged(int oldValue)
    {
        // Listeners get this list, the value before the change and the value now in marker.
        for (MarkerListener l : markerListeners)
            l.onMarkerChanged(this, oldValue, marker);
    }
    //******************************************************************************************************************

    private int stepForward(int aMarker)
    {
        // Returns the marker after aMarker, or -1 past the end. Without shuffle, a book's chapters
        // come first: 0x00030002 gives 0x00030003 while the book has 3 or more chapters. The
        // shuffle order is built on first use.
        if (shuffle && shuffleOrder == null)
            shuffle();

        int  trackIndex = trackIndexOf(aMarker);
        // When shuffle is off or shuffles whole books, chapters inside a book advance in order
        // before leaving it.
        if ((!shuffle || !shuffleTracks) && isSubMarker(aMarker))
        {
            if ((aMarker & TRACK_MASK) < recAt(trackIndex).getCount())
                return aMarker + 1;

            // past the last chapter: continue from chapter 1 of the book
            aMarker = (aMarker & ~TRACK_MASK) | 1;
        }

        // The chapter-1 marker set above is how a book appears in a book-level shuffle order. A
        // marker not in the order gives indexOf -1, so stepping then starts at the first entry.
        if (shuffle)
        {
            int i = shuffleOrder.indexOf(aMarker)+1;
            return i >= shuffleOrder.size()
                 ? -1
                 : shuffleOrder.get(i);
        }

        // Sequential mode: next record, entered at its first chapter by markerFor.
        trackIndex++;
        return trackIndex < records.size()
             ? markerFor(trackIndex, false)
             : -1;
    }

    private void updateNotEmptyFlag()
    {
        // Keeps NOT_EMPTY in line with the record count after any bulk change.
        flags = records.size() > 0 ? flags |  NOT_EMPTY
                                   : flags & ~NOT_EMPTY;
    }

    private int stepBack(int aMarker)
    {
        // Mirror of stepForward, except within a book it moves to the previous chapter only while
        // the chapter is above 1.
        if (shuffle && shuffleOrder == null) shuffle();

        int  trackIndex = trackIndexOf(aMarker);
        // Strict '>' leaves book-root markers (chapter 0) to the code below.
        if ((!shuffle || !shuffleTracks)
         &&    aMarker > Playlist.IS_SUBPACKAGE
         && (aMarker & Playlist.TRACK_MASK) > 1)
            return aMarker - 1;

        if (shuffle)
        {
            int i = shuffleOrder.indexOf(aMarker)-1;
            if (i < 0) return -1;

            int previous = shuffleOrder.get(i);
            // In a book-level shuffle the previous entry is a chapter-1 marker, so it is moved to
            // that book's last chapter, e.g. 0x00020001 with 12 chapters becomes 0x0002000C.
            return shuffleTracks || !isSubMarker(previous)
                    ? previous
                    : (previous & ~Playlist.TRACK_MASK) | recAt(trackIndexOf(previous)).getCount();
        }

        // Sequential mode: previous record, entered at its last chapter.
        return --trackIndex < 0 ? -1 : markerFor(trackIndex, true);
    }

    public static Playlist unplayedList()
    {
        // Takes the non-expanded menu list (the first node's children) and keeps only those whose
        // path is not among the files recorded in StatsDb.
        List<String> played = StatsDb.getInstance().listFiles();
        Playlist fromBooks = fromBooks(false);

        // The capacity estimate can be negative when more files were played than are listed; the
        // private constructor clamps it to 0.
        Playlist result = new Playlist(App.getString(R.string.unplayed), fromBooks.size() - played.size());
        for (Rec rec: fromBooks)
            if (!played.contains(rec.getPath()))
                result.records.add(rec);

        // Set directly, not through setMarker, so a book at index 0 stays at plain marker 0 and no
        // listener is told.
        if (result.records.size() > 0)
            result.marker = 0;

        return result;
    }

    /**
     * Build a playlist of the menu nodes.
     *
     * @param expand if true, lists the books, a one-chapter book as its chapter; if false, lists
     *               the children of the first node (the chapters) instead
     */
    public static Playlist fromBooks(boolean expand)
    {
        // Walks menu nodes in order through getNext, creating one Rec per node, each needing a
        // MenuDb lookup in flagsFor.
        TreeNode node = MenuDb.getFirstNode();
        int count;
        // Not expanding: step down to the first node's children, counted by getChildNodeCount.
        if (!expand)
        {
            node  = node.getFirstChild();
            count = MenuDb.getChildNodeCount();
        }
        else
            count = MenuDb.getNodeCount();

        Playlist result = new Playlist(TranslationManager.getName(), count);
        // When expanding, a node with fewer than two children gets "C001" appended, so a
        // one-chapter book is listed as its chapter.
        for (; node != null; node = node.getNext())
            result.records.add(new Rec(node.getName() + (expand && node.getChildCount() < 2 ? "C001" : "")));

        if (result.records.size() > 0)
            result.setMarker(0);

        return result;
    }

    private int markerFor(int trackIndex, boolean backwards)
    {
        // Entry marker for a record: a plain index for a single file, otherwise chapter 1, or the
        // last chapter when backwards. For example index 1 with 4 chapters backwards gives
        // 0x00020004.
        int count = records.get(trackIndex).getCount();
        return count == 0 ? trackIndex : ((trackIndex + 1) << 16) + (backwards ? count : 1);
    }

    private void shuffle()
    {
        // Fills shuffleOrder with each record's markers, per shuffleTracks, in random order and
        // saves the list without tracks so the order persists.
        AppLog.logInfo("Shuffling %s", name);
        int size = records.size();
        shuffleOrder = new ArrayList<>(size);
        // The capacity is the record count; it grows when chapters are listed separately.
        for (int i = 0; i < size; i++)
            shuffleOrder.addAll(markersForRec(i, shuffleTracks, null));

        Collections.shuffle(shuffleOrder);
        // Store save happens on every rebuild, including the lazy one inside stepping.
        PlaylistStore.getInstance().save(this, false);
    }

    //**  Phasing over markers of Rec track  **************************************
    private List<Integer> markersForRec(int recIndex, boolean tracksMode, @Nullable Rec aRec)
    {
        // aRec lets removeFromShuffle pass a record already taken out of the list, whose index no
        // longer finds it.
        int count = (aRec == null ? records.get(recIndex) : aRec).getCount();
        final List<Integer> result;
        // A single file has exactly one marker: its index.
        if (count == 0)
        {
            result = new ArrayList<>(1);
            result.add(recIndex);
            return result;
        }

        // Book-level mode lists only chapter 1 of each book.
        if (!tracksMode) count = 1;
        result = new ArrayList<>(count);

        // Chapters run from packageMarker+1 up, e.g. index 2 with 3 chapters gives 0x30001,
        // 0x30002 and 0x30003.
        int packageMarker = ((recIndex + 1) << 16);
        int end = packageMarker + count;

        for (int i = packageMarker + 1; i <= end; i++)
            result.add(i);

        return result;
    }

    private int findPlayable(int recIndex)
    {
        // Returns the index of a record without INVALID, or -1 if there is none; SKIP is not
        // checked here.
        int size = records.size();

        // Below the list: the first valid record.
        if (recIndex < 0)
        {
            for (int i = 0; i < size; i++)
                if ((recAt(i).flags & Playlist.Rec.INVALID) == 0)
                    return i;
        }
        else
        if (recIndex < size)
        {
            // Searches outward, checking recIndex+i before recIndex-i, so with 3 invalid and both
            // 2 and 4 valid, 4 is returned.
            int i = 0;
            do
            {
                int a = recIndex + i;
                if (a < size && (recAt(a).flags & Playlist.Rec.INVALID) == 0)
                    return a;

                int b = recIndex - i;
                if (b >= 0   && (recAt(b).flags & Playlist.Rec.INVALID) == 0)
                    return b;
            }
            while (i++ < size);
        }
        else
            for (int i = size - 1; i >= 0; i--)
                if ((recAt(i).flags & Playlist.Rec.INVALID) == 0)
                    return i;

        return -1;
    }

    /**
     * @param path text of a playlist; the first line is its name
     * @return {@link Playlist}, or null if no lines could be read
     */
    @Nullable
    public static Playlist parse(String path)
    {
        // Reads the file's lines; a null result gives null.
        List<String> lines = FileUtils.readLines(path, true);
        if (lines == null) return null;

        // The first line is the list name; the capacity assumes every other line is a reference.
        Playlist result = new Playlist(lines.get(0), lines.size() -1);
        for (int i = 1; i < lines.size();)
        {
            try
            {
                // The index advances before parsing, so a line that throws is skipped instead of
                // retried forever; lines MenuDb cannot find are also dropped.
                Vrl vrl = new Vrl(lines.get(i++));
                if (MenuDb.findFor(vrl) != null)
                    result.records.add(new Rec(vrl));
            }
            catch (Exception ignored) {}
        }
        result.setFlagBit(Playlist.NOT_EMPTY, !result.records.isEmpty());

        return result;
    }

    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    private boolean updateMarker(int oldValue, boolean notify)
    {
        final int recIndex;
        // Brings marker onto a playable record and the right marker form, returning whether it
        // differs from oldValue. A negative oldValue means "the current marker" and is used as the
        // baseline and for listeners.
        if (oldValue < 0)
            oldValue = marker;

        int trackIndex = trackIndexOf(marker);

        // Empty list always ends at NO_MARKER; with no valid record at all it ends at -1.
        if (records.size() == 0)
            marker = NO_MARKER;
        else
        if ((recIndex = findPlayable(trackIndex)) >= 0)
        {
            int trackCount = records.get(recIndex).getCount();

            // Same record: a book pointed at by a plain index (or 0x10000) moves to chapter 1; a
            // single file pointed at by a book marker becomes its plain index. A book marker
            // already on a chapter or root of a later book is kept.
            if (trackIndex == recIndex)
            {
                if (trackCount > 0)
                {
                    if (marker <= IS_SUBPACKAGE)
                        marker = ((recIndex + 1) << 16) + 1;
                }
                else
                if (marker >= IS_SUBPACKAGE)
                    marker  = recIndex;
            }
            else
            {
                // past the end of the list: last chapter, else the first one
                int chapIndex = trackIndex >= records.size() ? trackCount : 1;

                if (trackCount > 0)
                    marker  = ((recIndex + 1) << 16) + chapIndex;
                else
                    marker  = (recIndex);
            }
        }
        else
            marker = -1;

        // Notification happens even when nothing changed.
        if (notify)
            notifyMarkerChanged(oldValue);

        return oldValue != marker;
    }

    //**   MarkerListener   *****************************************************
    public Playlist addMarkerListener(MarkerListener aListener)
    {
        markerListeners.add(aListener);
        return this;
    }

    public void clear()
    {
        // Empties the list and drops the shuffle order; setMarker then notifies marker listeners
        // while the list listener is not called.
        records.clear();
        shuffleOrder = null;

        setFlagBit(NOT_EMPTY, false);
        setMarker(NO_MARKER);
    }

    public Rec recAt(int index)
    {
        return records.get(index);
    }

    /**
     * Exact path match through Rec.matches, unlike indexOf, which uses Rec.equals.
     */
    public boolean contains(Object other)
    {
        int size = records.size();
        for (int i = 0; i < size; i++)
            if (records.get(i).matches(other))
                return true;

        return false;
    }

    public Playlist replaceRecs(List<Rec> aRecords)
    {
        // clear has already set NO_MARKER and told marker listeners; the new records are added
        // without updateMarker, so the marker stays at NO_MARKER until a select call or addRec.
        clear();
        records.addAll(aRecords);
        updateNotEmptyFlag();

        return this;
    }

    public String flagsString()
    {
        return flagName(flags);
    }

    public boolean addPath(String path)
    {
        return addRec(new Rec(path));
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean addRec(Rec rec)
    {
        // Appends, drops the shuffle order so the next step rebuilds it, and fires the list
        // listener with size and size + 1.
        int size = records.size();
        records.add(rec);
        shuffleOrder = null;
        flags |= NOT_EMPTY;

        if (listener != null)
            listener.onListChanged(this, size, size + 1);

        // Only when the list had no marker does it pick one, with notification; returns true only
        // if that changed it.
        return marker < 0 && updateMarker(-1, true);
    }

    /**
     * List by default keeps track of one or more boolean flags. Current
     * set is accessible via property 'flags'. To read information about
     * the current state of any flag, use method {@link #hasFlag(int)}.
     * To change their value, call {@link #setFlagBit}.
     */
    public static final int
        /*  0x0001 */    NOT_EMPTY   = 0b00000001,
        /*  0x0002 */    NO_MOD      = 0b00000010,
        /*  0x0004 */    NO_ADD      = 0b00000100,
        /*  0x0008 */    NO_DEL      = 0b00001000,
        /*  0x0010 */    NO_REN      = 0b00010000,
        /*  0x0020 */    SHOW_TEXT   = 0b00100000,
        /*  0x0040 */    VERSE_LIST  = 0b01000000,
        /*  0x0080 */    TRS_LIST    = 0b10000000;
        //  ----------------------------------------------------------
        //  8 LSBs for flags

    @SuppressWarnings("WeakerAccess")
    public int getFlags()
    {
        return flags;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean addFile(Vrl file)
    {
        return addRec(new Rec(file));
    }

    public int getMarker()
    {
        return marker;
    }

    public int getTrackIndex()
    {
        return trackIndexOf(marker);
    }

    public int getNextMarker()
    {
        return findNextPlayable(marker);
    }

    /**
     * @return {@link Rec} the marker points to
     */
    public Rec recForMarker(int marker)
    {
        // Index from the marker; a marker outside the list makes List.get throw.
        return records.get(trackIndexOf(marker));
    }

    public int getPreviousMarker()
    {
        return findPreviousPlayable(marker);
    }

    @SuppressWarnings("unused")
    public boolean hasPrevious()
    {
        return getPreviousMarker() >= 0;
    }

    @SuppressWarnings("unused")
    public boolean hasNext()
    {
        return getNextMarker() >= 0;
    }

    public int setMarker(int aNewValue)
    {
        // Stores the requested value then normalizes it through updateMarker, so a plain index on
        // a book comes back as chapter 1 and a value past the end becomes the nearest valid
        // record. Returns the marker after normalizing.
        AppLog.logDebug("oldVal=%08x newVal=%08x", marker, aNewValue);

        int oldValue = marker;
        marker = aNewValue;

        updateMarker(oldValue, true);

        return marker;
    }

    @NonNull
    public String getName()
    {
        return name;
    }

    public void setName(String newName)
    {
        name = newName;
    }

    public int markerOfFile(Vrl file, boolean playingMode)
    {
        return markerForFile(file, -1, playingMode);
    }

    public int markerOfPath(String path, boolean playingMode)
    {
        return markerForPath(path, -1, playingMode);
    }

    public int markerForFile(Vrl file, int recIndex, boolean playingMode)
    {
        return markerForPath(file.toString(), recIndex, playingMode);
    }

    /**
     * Determine track marker for the specified path+title.
     *
     * @param path specifies the file to be found along with
     *             the chapter/verse
     * @param from specifies the record to use;
     *             pass -1 to search entire list
     * @param playingMode defines if selection is for traversing or playing
     * @return up-to-date marker value
     *         <ul>
     *         <li>
     *         if the file has not been found, returns -1
     *         <li>
     *         if the record is a single file, returns its index
     *         <li>
     *         if not in playing mode and 'path' is a book path, returns
     *         marker pointing to the book itself
     *         <li>
     *         otherwise returns marker of the chapter in 'path', or of chapter 1
     */
    public int markerForPath(String path, int from, boolean playingMode)
    {
        // from < 0 finds the record through Rec.equals, so a chapter or verse path of a book
        // record matches.
        if (from < 0) from = indexOf(path);
        // Not found (-1) or a single-file record: the index itself is the answer.
        if (from < 0 || records.get(from).getCount() == 0) return from;

        // Book root marker; outside playing mode a bare book path selects the book itself.
        int result = (from + 1) << 16;
        if (!playingMode && Vrl.isBookPath(path))
            return result;

        // Otherwise the chapter in the path, or chapter 1 when it has none: record 4 with chapter
        // 12 gives 0x0005000C.
        int trackFlag = Vrl.chapterOf(path);
        result |= trackFlag != 0 ? trackFlag : 1;

        return result;
    }

    public int markerForRecIndex(int recIndex, boolean backwards)
    {
        // For a book, backwards true gives chapter 1 and false gives the book root (chapter 0); a
        // single file gives its index.
        int result = (recIndex + 1) << 16;
        return records.get(recIndex).getCount() == 0 ? recIndex : result + (backwards ? 1 : 0);
    }

    /**
     * @param index index of the record
     * @return if returned array is of zero length, it means
     *         that the corresponding entry represents single
     *         file only; if length>0, then it represents book
     */
    public int[] markerRangeOf(int index)
    {
        // Book-ness is judged from the path, and the length from the chapter count.
        Rec rec = records.get(index);
        if (!Vrl.isBookPath(rec.path))
            return new int[0];

        int len = rec.getCount();

        int [] result = new int[len];
        int packageMarker = (index + 1) << 16;

        // Fills from the end but stores ascending markers: index 0 with 3 chapters gives {0x10001,
        // 0x10002, 0x10003}.
        for (int i = packageMarker + 1; --len >= 0; )
            result[len] = i + len;

        return result;
    }

    public int size()
    {
        return records.size();
    }

    public List<Integer> getShuffleOrder()
    {
        return shuffleOrder;
    }

    public void setShuffleOrder(List<Integer> shuffleOrder)
    {
        this.shuffleOrder = shuffleOrder == null || shuffleOrder.size() == 0 ? null : shuffleOrder;
    }

    public int indexOf(Object f)
    {
        // Uses Rec.equals, so the first book record matching a chapter or verse of it is returned.
        int size = records.size();
        for (int i = 0; i < size; i++)
            if (records.get(i).equals(f))
                return i;

        return -1;
    }

    public int indexOfTitle(String title)
    {
        // A null title never matches, even against records without titles.
        if (title != null)
        {
            int size = records.size();
            for (int i = 0; i < size; i++)
                if (title.equals(records.get(i).title))
                    return i;
        }

        return -1;
    }

    @SuppressWarnings("unused")
    public Playlist copyWithResolvedTitles()
    {
        // Works on a copy without INVALID records; each record with a translation part is replaced
        // by the first reference MenuDb resolves, its translation cleared with setTrs(-1), or
        // removed when nothing resolves.
        Playlist result = copyAs(name, true);

        for (Iterator<Rec> it = result.iterator(); it.hasNext(); )
        {
            Rec rec = it.next();
            if (rec.hasFlag(Rec.HAS_TRS))
            {
                // Removal goes through the playlist iterator, so the copy's removeAt keeps its
                // marker and shuffle order in step.
                List<Vrl> refs = MenuDb.resolveRange(App.trsIndex, rec.getFile());
                if (refs.size() > 0)
                     rec.setFile(refs.get(0).setTrs(-1));
                else
                    it.remove();
            }
        }

        return result.removeDuplicates();
    }

    public boolean allWithoutVerses()
    {
        // True when Vrl.flagsOf reports "V" for every record; an empty list gives true.
        for (Rec r : this)
            if (!Vrl.flagsOf(r.path).contains("V"))
                return false;

        return true;
    }

    /**
     * Sort the records and merge adjacent ones of the same book.
     *
     * @return true if {@link #marker} has changed
     */
    public boolean sort()
    {
        // Sorts with Rec.compareTo, merges neighbours from the same book, then puts the marker
        // back on its record. For example [C, A, B] with marker 0 sorts to [A, B, C] and the
        // marker becomes 2.
        int oldMarker = marker;
        int size = records.size();
        if (size < 2) return false;

        // tag each record with its position before sorting
        for (int i = 0; i < size; i++)
            recAt(i).flags = (recAt(i).flags & 0xFFFF) | i << 16;

        // Position tags in bits 16 and up move with their records, and setFile in the merge keeps
        // them.
        Collections.sort(records);
        boolean changed = collapseAdjacent();
        size = records.size();

        // The tag is the position the marker's record had before sorting, taken from the marker
        // as it was before the merge moved it.
        int oldPos = trackIndexOf(oldMarker);
        int tag = oldPos << 16;
        int newPos = 0;
        // Scans for the record whose high 16 bits match tag. A record merged into an earlier one
        // is gone, and the scan then runs newPos to size.
        while (newPos < size && (recAt(newPos).flags & ~0xFFFF) != tag)
            newPos++;

        // Removes the tags, leaving type bits and count bits below 16.
        for (Rec rec : records)
            rec.flags &= 0xFFFF;

        // When newPos equals size the original record was not found and the marker is left as
        // it was.
        if (newPos != trackIndexOf(marker) && newPos != size)
        {
            // A book marker keeps its chapter half and takes the new index + 1; a plain marker
            // becomes the new index. A NO_MARKER list never gets here, since no tag equals -1 <<
            // 16.
            marker = isSubMarker(marker)
                   ? (newPos + 1) << 16 | marker & TRACK_MASK
                   : newPos;
            notifyMarkerChanged(oldMarker);
            return true;
        }

        if (changed)
            notifyMarkerChanged(oldMarker);

        return changed;
    }

    public boolean collapseAdjacent()
    {
        // Merges each record into the one before when both are the same book, returning true if
        // the marker moved. Fires the list listener whenever there are two or more records, merged
        // or not.
        int             size = records.size();
        if  (size < 2) return false;

        boolean     changed  = false;
        Iterator<Rec> iter   = records.iterator();
        Rec           earlier= iter.next();
        Vrl           vrl    = earlier.getFile();
        int       pos    = 1;
        // trackPos follows the marker's index as records disappear.
        int       trackPos = trackIndexOf(marker);

        while (iter.hasNext())
        {
            Rec later = iter.next();
            Vrl vrl2  = later.getFile();

            if (vrl.isSameBookAs(vrl2))
            {
                // The earlier record takes the merged reference and setFile recomputes its flags
                // and chapter count.
                vrl.mergeWith(vrl2);
                earlier.setFile(vrl);
                iter.remove();

                // The removed record's markers leave the shuffle order and later entries shift
                // down.
                if (shuffleOrder != null)
                    removeFromShuffle(pos, later);

                // pos is the index the merged record had in the list as it is now. A marker at or
                // after it moves down by one so it stays on the same record.
                if (trackPos >= pos)
                {
                    marker -= (marker < IS_SUBPACKAGE ? 1 : 65536);
                    changed = true;
                    trackPos--;
                }
                // The next record moves into the removed one's index.
                pos--;
            }
            else
            {
                earlier = later;
                vrl     = vrl2;
            }

            pos++;
        }

        // Reports the length before and after merging.
        if (listener != null)
            listener.onListChanged(this, size, records.size());

        return changed;
    }

    private void removeFromShuffle(int index, Rec rec)
    {
        // Lists every chapter marker of the removed record regardless of shuffleTracks, so
        // book-level and chapter-level entries both go; each is an Integer, so List.remove drops
        // it by value, not by position.
        for (Integer recMarker : markersForRec(index, true, rec))
            shuffleOrder.remove(recMarker);

        // Loop bound is taken after the removals above.
        for (int size = shuffleOrder.size(), j = 0; j < size; j++)
        {
            int entry = shuffleOrder.get(j);
            int trackIndex =trackIndexOf(entry);

            // Entries after the removed record shift down one place. For a book marker the track
            // half holds index+1, so writing trackIndex << 16 with the old index stores the new index+1.
            // For example, marker 0x00040002 (index 3, chapter 2) becomes 0x00030002.
            if (trackIndex > index)//    adjust indexes of those that dropped to lower position
            {
                if (isSubMarker(entry))
                    shuffleOrder.set(j, (trackIndex << 16) |  (entry & TRACK_MASK));
                else
                    shuffleOrder.set(j,           --trackIndex);
            }
        }
    }

    @Nullable
    public Vrl getCurrentFile()
    {
        return fileAt(marker);
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public Vrl fileAt(int marker)
    {
        String path = pathAt(marker);
        return path != null ? new Vrl(path) : null;
    }

    @Nullable
    public String getCurrentPath()
    {
        return pathAt(marker);
    }

    @SuppressWarnings("unused")
    @Nullable
    public String pathAt(int aMarker)
    {
        // Negative markers give null. A book marker whose chapter half is non-zero gets a chapter
        // suffix: 0x00020007 gives the record's path plus "C007"; a book root gives the bare path.
        if (aMarker < 0) return null;

        int index  = trackIndexOf(aMarker);
        String path = records.get(index).path;

        return aMarker > Playlist.IS_SUBPACKAGE && (aMarker & TRACK_MASK) != 0
                ? path + String.format(App.locale, "C%03d", aMarker & TRACK_MASK)
                : path;
    }

    /**
     * Replace contents with the references parsed from the given strings.
     *
     * @param texts strings to be parsed
     */
    @SuppressWarnings("unused")
    public void loadPaths(String[] texts)
    {
        // Replaces the records with the strings SearchIndex can parse that the active MenuDb
        // knows; others are dropped silently.
        int size = records.size();
        records.clear();
        shuffleOrder = null;

        MenuDb menuDb = MenuDb.getActive();
        SearchIndex searchIndex = SearchIndex.getInstance();

        for (String s : texts)
        {
            Vrl vrl = searchIndex.parseQuery(s);
            if (vrl != null && menuDb.hasReference(vrl))
                records.add(new Rec(vrl));
        }

        setFlagBit(NOT_EMPTY, !records.isEmpty());
        // The old marker is re-anchored on the playable record nearest its old index, with
        // notification.
        updateMarker(-1, true);

        if (listener != null)
            listener.onListChanged(this, size, records.size());
    }

    public boolean hasFlag(int flags)
    {
        // True when any of the given bits is set, unlike Rec.hasFlag, which needs all of them.
        return (this.flags & flags) != 0;
    }

    @SuppressWarnings("Convert2streamapi")
    public boolean allUnexpanded()
    {
        // True when no record is EXPANDED; an empty list gives true.
        boolean result = false;
        for (Rec r : this)
            result |= r.hasFlag(Rec.EXPANDED);

        return !result;
    }

    public Playlist removeDuplicates()
    {
        // Keeps the first of each run of equal paths; i is raised in the inner loop's start, so
        // records[i-1] is compared against every later one. Marker and shuffle order are not
        // adjusted here.
        for (int i = 0; i < records.size()-1;)
            for (int j = ++i; j < records.size();)
            {
                if (records.get(i-1).path
                        .equals(records.get( j ).path))
                    records.remove(j);
                else
                    ++j;
            }
        return this;
    }

    public boolean isVerseFree()
    {
        // Looks for a capital V anywhere in the raw path; an empty list gives true.
        for (Rec r : this)
            if (r.path.contains("V"))
                return false;

        return true;
    }

    /**
     * Swap two records within the playlist and keep {@link #marker}
     * on the same record. Listeners' onListChanged is called
     * regardless of the result.
     * @return TRUE if swap involved {@link #marker}
     */
    public boolean swapRecs(int idxA, int idxB)
    {
        // Equal indexes return at once, before any listener call.
        if (idxA == idxB) return false;

        Collections.swap(records, idxA, idxB);
        int  markerTrack = trackIndexOf(marker);
        boolean markerSwapped = markerTrack == idxA;

        //  swap markers for player
        if (markerSwapped)
        {
            // A book marker keeps its chapter half and takes the other index + 1; a plain marker
            // takes the other index. The shuffle order is left as it is.
            marker = marker > TRACK_MASK
                   ? ((idxB + 1) << 16 )| (marker & TRACK_MASK)
                   :   idxB;
        }
        else
        if (markerTrack == idxB)
        {
            markerSwapped = true;
            marker = marker > TRACK_MASK
                   ? ((idxA + 1) << 16 )| (marker & TRACK_MASK)
                   :   idxA;
        }

        if (listener != null)
            listener.onListChanged(this, records.size(), records.size());
        return markerSwapped;
    }

    public boolean isEmpty()
    {
        return records.size() == 0;
    }

    public boolean removeObject(Object o)
    {
        // A missing object gives -1, which removeAt passes to List.remove, where it throws
        // IndexOutOfBoundsException.
        int pos = indexOf(o);
        return removeAt(pos);
    }

    /**
     * Remove record at the specified index
     *
     * @return true if method has adjusted {@link #marker}
     */
    public boolean removeAt(int recIndex)
    {
        // Removes a record and keeps the marker and shuffle order in step; returns true if the
        // marker was moved.
        int oldSize = records.size();
        Rec removed = records.remove(recIndex);

        if (shuffleOrder != null)
            removeFromShuffle(recIndex, removed);

        updateNotEmptyFlag();

        int trackIndex = trackIndexOf(marker);
        boolean result = false;

        // Marker past the removed record: down one index, or one book step (0x10000) for a book
        // marker. Listeners are not told of this shift.
        if (trackIndex > recIndex)
        {
            marker -= marker <= IS_SUBPACKAGE ? 1 : 65536;
            result = true;
        }
        else
        if (trackIndex == recIndex)
        {
            int oldValue  = marker;
            // The marker sat on the removed record: a book marker is set to chapter 1 of the same
            // slot, which now holds the next record, before updateMarker fixes its form.
            if (oldValue > IS_SUBPACKAGE) marker = marker & ~TRACK_MASK | 1;

            // updateMarker runs without notifying, and the loop below tells every listener exactly
            // once.
            result = updateMarker(oldValue, false);

            //  PUBLISH
            for (MarkerListener l: markerListeners)
                l.onMarkerChanged(this, oldValue, marker);
        }

        if (listener != null)
            listener.onListChanged(this, oldSize, oldSize - 1);

        return result;
    }

    public Playlist removeMarkerListener(MarkerListener listener)
    {
        markerListeners.remove(listener);

        return this;
    }

    //**********************************************************************************************

    /**
     * Serialize contents of this playlist into textual form.
     * @return the name followed by one reference per line
     */
    public String toFileText()
    {
        // Writes the name with a colon, then one reference per record from MenuDb, each line
        // ending in CRLF.
        StringBuilder result = new StringBuilder()
                .append(name)
                .append(":\r\n");
        for (Rec r : records)
        {
            result.append(MenuDb.getReference(new Vrl(r.path), false));
            result.append("\r\n");
        }

        return result.toString();
    }

    public Playlist copyAs(String listName, boolean skipInvalid)
    {
        // The new list gets clones of the records, default flags apart from NOT_EMPTY, and no
        // shuffle order; its marker settles on the first playable record without notifying.
        Playlist result = new Playlist(listName);
        Iterator<Rec> iterator = iterator();

        while (iterator.hasNext())
        {
            Rec r = iterator.next();
            // With skipInvalid, INVALID records are left out.
            if (!skipInvalid || !r.hasFlag(Rec.INVALID))
                result.records.add(r.clone());
        }

        result.updateNotEmptyFlag();
        result.updateMarker(-1, false);

        return result;
    }

    public boolean selectFirst()
    {
        int     oldPos = marker;
        // Does nothing and returns false while there is no marker, such as on an empty list.
        if  (   oldPos < 0)              return false;

        int res;
        if (shuffle)
        {
            if (shuffleOrder == null)
                shuffle();
            // The first marker of the shuffle order; a book's is already a chapter marker.
            res = shuffleOrder.get(0);
        }
        else
            res = 0;

        // In shuffle mode the first entry of the order; otherwise record 0.
        Rec rec = recAt(trackIndexOf(res));
        // An INVALID or SKIP start moves on to the next playable marker; a book reached by a plain
        // index becomes chapter 1, e.g. 0 gives 0x10001.
        if ((rec.flags & (Rec.INVALID | Rec.SKIP)) != 0)
            res = findNextPlayable(res);
        else
        if (Vrl.isBookPath(rec.path) && !isSubMarker(res))
            res = ((res + 1) << 16) + 1;

        marker = res;
        notifyMarkerChanged(oldPos);


        return marker >= 0;
    }

    public boolean setFlagBit(int f, boolean newStatus)
    {
        // Returns the requested state, not whether it changed.
        flags = newStatus ? (flags | f) : (flags & ~f);

        return newStatus;
    }

    public boolean save(boolean saveTracks)
    {
        return PlaylistStore.getInstance().save(this, saveTracks);
    }

    @Override
    @NonNull
    public String toString()
    {
        return name + ", MARKER=" + Integer.toHexString(marker) + ", LEN=" + records.size() + ", FLAGS=" + flagsString();
    }

    public Playlist validateWith(int parseMask)
    {
        // Logs the records and, when present, the shuffle order through LogBlock with the given
        // mask.
        if (shuffleOrder == null)
            LogBlock.logAll(parseMask, records, toString(), ", shuffle=null");
        else
        {
            LogBlock.logAll(parseMask, records, toString());
            LogBlock.logAll(parseMask, shuffleOrder,  "shuffle");
        }

        return this;
    }

    public Playlist validate()
    {
        return validateWith(3);
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public int findNextPlayable(int aMarker)
    {
        // Steps forward from aMarker past INVALID and SKIP records; -1 when aMarker's record is
        // out of range or nothing playable follows.
        int trackIndex = trackIndexOf(aMarker);
        if (trackIndex < 0 || trackIndex >= records.size())
            return -1;

        int cursor = aMarker;

        // Each call to stepForward builds the shuffle order if needed, so it exists for the wrap
        // below.
        while ((cursor = stepForward(cursor)) >= 0)
            if ((records.get(trackIndexOf(cursor)).flags & (Rec.INVALID | Rec.SKIP)) == 0)
                return cursor;

        if (repeatAll)
        {
            // With repeat on, starts again from the first marker and stops once it returns to
            // aMarker.
            cursor = shuffle ? shuffleOrder.get(0) : markerFor(0, false);
            while (cursor != aMarker)
            {
                if ((records.get(trackIndexOf(cursor)).flags & (Rec.INVALID | Rec.SKIP)) == 0)
                    return cursor;

                cursor = stepForward(cursor);
            }
        }

        return -1;
    }

    public int selectPath(String path)
    {
        // Finds the path in playing mode and selects it through setMarker; -1 if absent.
        int p = markerOfPath(path, true);
        return p < 0 ? -1 : setMarker(p);
    }

    public int selectFile(Vrl file)
    {
        int p = markerOfFile(file, true);
        return p < 0 ? -1 : setMarker(p);
    }

    public int findPreviousPlayable(int aMarker)
    {
        // Same as findNextPlayable, but walks backwards and wraps to the end.
        int trackIndex = trackIndexOf(aMarker);
        int size = records.size();
        if (trackIndex < 0 || trackIndex >= size)
            return -1;

        int cursor = aMarker;

        while ((cursor = stepBack(cursor)) >= 0)
            if ((records.get(trackIndexOf(cursor)).flags & (Rec.INVALID | Rec.SKIP)) == 0)
                return cursor;

        if (repeatAll)
        {
            // Wrap point: the last shuffle entry or the last chapter of the last record.
            cursor = shuffle
                   ? shuffleOrder.get(shuffleOrder.size()-1)
                   : markerFor(size-1, true);

            // Outside chapter shuffle, a book marker is moved to that book's last chapter,
            // matching how stepBack enters books.
            if (!shuffleTracks && cursor > 65535)
                cursor = markerFor(trackIndexOf(cursor), true);

            while (cursor != aMarker)
            {
                if ((records.get(trackIndexOf(cursor)).flags & (Rec.INVALID | Rec.SKIP)) == 0)
                    return cursor;

                cursor = stepBack(cursor);
            }
        }

        return -1;
    }

    @Override
    @NonNull
    public Iterator<Rec> iterator()
    {
        // Reads the live list by index, so each get on a LinkedList walks from an end.
        return new Iterator<Rec>() {
            private int index = 0;

            @Override
            public Rec next()
            {
                // Past the end, List.get throws IndexOutOfBoundsException rather than
                // NoSuchElementException.
                return records.get(index++);
            }

            @Override
            public boolean hasNext()
            {
                return index < records.size();
            }

            @Override
            public void remove()
            {
                // Removes through removeAt so the marker, shuffle order and listeners follow, and
                // steps the index back so the next record is not skipped.
                removeAt(--index);
            }
        };
    }
}
