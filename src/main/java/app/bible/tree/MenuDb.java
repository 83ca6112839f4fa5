package app.bible.tree;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.App;
import app.core.TranslationManager;
import app.database.PlaylistStore;
import app.util.AppLog;
import app.util.FileUtils;
import app.util.Vrl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.galrovia.bible.R;
import org.galrovia.ui.AppDialogs;

@SuppressWarnings("WeakerAccess")
public class MenuDb {

    /**
     * TITLE/RED_TITLE   - Main Menu
     * MENU              - An intermediate menu (not a book or audio title)
     * BOOK              - ID is Bnn (nn = book number)
     * AUDIO             - ID starts with Bnn, nn = book number
     */
    static final List<String> layoutNames  = Arrays.asList("TITLE", "RED_TITLE", "MENU", "BOOK", "AUDIO");
    /**
     * Translations other than the reference one are cached here by id; being weak, an entry can
     * vanish and is then rebuilt from disk on the next lookup.
     */
    private static final WeakHashMap<Integer, MenuDb> instances = new WeakHashMap<>(3); // Non-reference translations
    private static MenuDb refInstance;      // Default translation for cross-translation references
    private static MenuDb activeInstance;   // Active translation for UI operation
    private final List<TreeNode> menus;
    private final Map<String, TreeNode> menusById;
    private boolean hasXref;                // True if xref.csv exists
    @Nullable
    private Map<Integer, Integer> xrefMap; // Two-way mapping of reference hashes
    /**
     * Filled by load(): index 0 is -1, index b (1-66) is the running offset of book b, index 67
     * the total; a book absent from the menu keeps offset 0.
     */
    private int[] bookOffsets;          // Array:key = bookNumber, value = offset... see below
    private int bookCount;
    private int audioCount;
    private TreeNode firstAudio;        // The first AUDIO node
    private boolean redTitle;
    private final int trsId;

    /**
     * Load a single XML file into this instance.
     *
     * @param trsId      - the translation index
     * @param first      - true if this menu is being activated
     * @param readyTasks - task to run once loading has finished
     */
    private MenuDb(int trsId, boolean first, Runnable readyTasks) {
        this.trsId = trsId;
        menus = new ArrayList<>();
        menusById = new HashMap<>();
        // Only an activating caller passes ready tasks, so this becomes active before load() runs,
        // because load() reads activeInstance while parsing.
        if (readyTasks != null) activeInstance = this;
        load(first, readyTasks);
        // The reference translation is kept in refInstance instead, so it is never cached here.
        if (trsId != TranslationManager.defaultIndex) instances.put(trsId, this);
    }

    /**
     * Translate the given reference to another translation. The reference can be a verse
     * range e.g. ROM2:12-17 or a chapter e.g. ROM2.
     *
     * @param trsTarget - the target translation
     * @param origin    - the reference to translate
     * @return the translated references
     */
    public static List<Vrl> resolveRange(int trsTarget, Vrl origin) {
        // A translation may map many-to-one and/or one-to-many, so we need a list of references.
        List<Vrl> translations = new LinkedList<>();
        if (origin.isRange()) {
            // Translate each single verse of the range, skipping those that don't translate
            Vrl template = origin.clone().setEndVerse(0);
            // Each verse goes through translate() alone because one source verse can land in
            // another chapter or map to nothing.
            for (int verse = origin.getVerse(); verse <= origin.getEndVerse(); verse++) {
                Vrl ref = translate(trsTarget, template.setVerse(verse));
                if (ref != null) translations.add(ref);
            }
            // Join neighbouring results that can be combined into one ref range
            Vrl curRef;
            Vrl nextRef = null;
            // nextRef stays the head of the current run and swallows each joinable neighbour;
            // after a removal t is stepped back so the shifted entry is checked against the same
            // head.
            for (int t = 1; t < translations.size(); t++) {
                if (nextRef == null) nextRef = translations.get(t - 1);
                curRef = translations.get(t);
                if (nextRef.canJoin(curRef)) {
                    nextRef.join(curRef);
                    translations.remove(curRef);
                    t--; // The next entry has moved to this index
                } else {
                    // The run is broken, so the next pass starts a new run from the entry before
                    // it.
                    nextRef = null;
                }
            }
        } else {
            Vrl ref = translate(trsTarget, origin);
            if (ref != null) translations.add(ref);
        }
        return translations;
    }

    /**
     * Get the book offsets of a translation. The array has length 68: index 0 holds -1,
     * index b (1-66) the offset of book b, where each book takes its chapter count + 1 entries,
     * and index 67 the total.
     *
     * @return the Array as described above
     */
    public static int[] getOffsets(int trsId) {
        // A negative id means the active translation, which must already be set or this throws.
        if (trsId < 0) return activeInstance.bookOffsets;
        MenuDb instance = trsId == TranslationManager.defaultIndex ?
                refInstance : instances.get(trsId);
        if (instance == null) {
            if (TranslationManager.isDownloaded(trsId))
                instance = new MenuDb(trsId, false, null);
            else {
                // Callers get an empty array for a translation that is not downloaded, so they
                // must check the length before indexing by book.
                AppDialogs.reportError(16, R.string.trsErr);
                return new int[0];
            }
        }
        return instance.bookOffsets;
    }

    /**
     * Activate a menu for a given trs. This will load the specified trs unless it is the
     * reference translation.
     *
     * @param trsId - the translation to activate
     * @param task  - A task to run when the XML is fully loaded
     */
    public static void activate(int trsId, Runnable task) {
        activeInstance = trsId == TranslationManager.defaultIndex ?
                refInstance : new MenuDb(trsId, true, task);
    }

    /**
     * Clear loaded TRS's and set the active instance to null. The next instance of this
     * library will require an activation with the next trs it tries to use.
     */
    public static void reset() {
        refInstance = null;
        activeInstance = null;
        instances.clear();
    }

    /**
     * Find a menu for the given trsId, then search for a TreeNode with that ID.
     *
     * @param trsId the translation, -1 for the active one
     * @param id    the node ID
     * @return the tree node that matches that ID, otherwise null.
     */
    public static @Nullable
    TreeNode find(int trsId, String id) {
        if (activeInstance == null) return null;
        if (id == null) return null;
        MenuDb instance;
        // Any translation that is neither active nor the reference is loaded from disk on a cache
        // miss, which can be slow on the calling thread.
        if (trsId == -1 || trsId == activeInstance.trsId)
            instance = activeInstance;
        else {
            instance = trsId == TranslationManager.defaultIndex ? refInstance : instances.get(trsId);
            if (instance == null) {
                if (TranslationManager.isDownloaded(trsId))
                    instance = new MenuDb(trsId, false, null);
                else
                    return null;
            }
        }
        return instance.menusById.get(id);
    }

    /**
     * Find a TreeNode with that ID in the active translation.
     *
     * @param id the node ID
     * @return the matching node, otherwise null
     */
    public static @Nullable
    TreeNode findById(String id) {
        if (activeInstance == null) return null;
        if (id == null) return null;
        return activeInstance.menusById.get(id);
    }

    /**
     * Find the book node for a book reference, otherwise the chapter node. On failure we return NULL.
     *
     * @param r the reference
     * @return the matching node, otherwise null
     */
    public static @Nullable
    TreeNode findFor(Vrl r) {
        return find(r.getTrs(), r.isBook() ? r.getBookId() : r.getChapterId());
    }

    /**
     * Build a description for a tree Node: title + chapter + trs.
     *
     * @param node the node to describe
     * @return the description
     */
    public static String describe(TreeNode node) {
        String s;
        if (node.getChildCount() > 0)
            s = node.getPath(true);
        else {
            // A leaf is taken to be a chapter, so its parent must be set; a single-chapter book
            // gets no chapter number.
            s = node.parent.getPath(true);
            if (node.parent.getChildCount() > 1)
                s += " " + (node.parent.children.indexOf(node) + 1);
        }
        // A node not yet bound to a MenuDb falls back to the app's current translation for its
        // suffix.
        return s + TranslationManager.getSuffix(node.menu == null ? App.trsIndex : node.menu.trsId);
    }

    public static int getAudioCount() {
        return activeInstance.audioCount;
    }

    public static int getBookCount() {
        return activeInstance.bookCount;
    }

    public static TreeNode getFirstAudio() {
        return activeInstance.firstAudio;
    }

    public static TreeNode getFirstAudioParent() {
        return activeInstance.firstAudio.parent;
    }

    /**
     * The first book; its chain (getNext) runs through the books, its children's chain through
     * the chapters.
     */
    public static TreeNode getFirstNode() {
        return getFirstAudioParent();
    }

    public static int getNodeCount() {
        return getBookCount();
    }

    public static int getChildNodeCount() {
        return getAudioCount();
    }

    public static int getFirstAudioNumber() {
        // Characters 1-2 of an audio id are the book number, e.g. "B43..." gives 43; this throws
        // if no audio node was parsed.
        return Integer.parseInt(activeInstance.firstAudio.name.substring(1, 3));
    }

    /**
     * The title citation with no chapter e.g. "John"
     *
     * @param r the reference
     * @return a string title
     */
    public static @Nullable
    String getTitle(Vrl r) {
        return buildReference(r, true, true);
    }

    /**
     * Get the describe-able passage reference
     *
     * @param r           a Vrl we need to refer to, e.g. in a NoteBlock
     * @param chapterOnly if true, will only use up to the chapter so you get references
     *                    like "John 1" instead of "John 1:6" which would be default.
     * @return a string citation for the given reference
     */
    public static @Nullable
    String getReference(Vrl r, boolean chapterOnly) {
        return buildReference(r, false, chapterOnly);
    }

    private static @Nullable
    String buildReference(Vrl r, boolean titleOnly, boolean chapterOnly) {
        String out = null;
        TreeNode bookNode, chapterNode;
        int b;
        // Negative trs means the active translation, looked up through find(); the other branch
        // resolves a foreign db and builds the same text from its map.
        if (r.getTrs() < 0 || r.getTrs() == activeInstance.trsId) {
            if (titleOnly || r.getChapter() == 0) {
                // This is a book (no chapter)
                bookNode = find(r.getTrs(), r.getBookId());
                if (bookNode != null) out = bookNode.getPath(true);
            } else {
                chapterNode = find(r.getTrs(), r.getChapterId());
                if (chapterNode != null) {
                    bookNode = chapterNode.getParent();
                    out = bookNode.getPath(true);
                    if (bookNode.getChildCount() > 1)
                        out += " " + (bookNode.children.indexOf(chapterNode) + 1);
                    // chapterOnly stops before verses, e.g. "John 3" rather than "John 3:16-18".
                    if (chapterOnly) return out;
                    if ((b = r.getVerse()) > 0)
                        out += ":" + b;
                    if ((b = r.getEndVerse()) > 0)
                        out += "-" + b;
                }
            }
        } else { // Must load another db to get the reference
            MenuDb db;
            if (r.getTrs() == TranslationManager.defaultIndex)
                db = refInstance;
            else
                db = instances.get(r.getTrs());
            if (db == null) {
                if (TranslationManager.isDownloaded(r.getTrs()))
                    db = new MenuDb(r.getTrs(), false, null);
                else
                    return null;
            }
            if (titleOnly || r.getChapter() == 0) {
                // This is a book (no chapter)
                bookNode = db.menusById.get(r.getBookId());
                if (bookNode != null) out = bookNode.getPath(true);
            } else {
                chapterNode = db.menusById.get(r.getChapterId());
                if (chapterNode != null) {
                    bookNode = chapterNode.getParent();
                    out = bookNode.getPath(true);
                    if (bookNode.getChildCount() > 1)
                        out += " " + (bookNode.children.indexOf(chapterNode) + 1);
                    if (chapterOnly) return out;
                    if ((b = r.getVerse()) > 0)
                        out += ":" + b;
                    if ((b = r.getEndVerse()) > 0)
                        out += "-" + b;
                }
            }
        }
        return out;
    }

    public static MenuDb getActive() {
        return activeInstance;
    }

    /**
     * Load the menu XML file into a list of TreeNode's. The parent and child links need
     * to be dealt with separately since the target elements may not be parsed yet.
     *
     * @param firstLoad  - true if this menu is being activated
     * @param readyTasks - any tasks to run on THIS trs once it's finished loading
     *                   (e.g. start audio or other activity)
     */
    private void load(boolean firstLoad, Runnable readyTasks) {
        // A negative id would resolve no menu file path.
        if (trsId < 0)
            throw new RuntimeException("Attempt to load MenuDb with no trs!");
        AppLog.logDebug("Loading %s(%d)...", TranslationManager.getCode(trsId), trsId);
        // Cleared so a reload does not mix nodes from an earlier parse.
        menus.clear();
        menusById.clear();
        SAXParser parser;
        InputStream in = null;
        try {
            parser = SAXParserFactory.newInstance().newSAXParser();
            MenuXmlHandler handler = new MenuXmlHandler(this, menusById);
            App.progressListener.update();
            String menuFile = App.rootDir + (trsId == TranslationManager.defaultIndex ?
                    "ref_menu.xml" : TranslationManager.getDirPath(trsId) + "menu.xml");
            in = new FileInputStream(menuFile);
            parser.parse(in, handler); // Parse the XML
            in.close();
            // Save some important parsed data
            firstAudio = handler.firstAudio;
            audioCount = handler.audioCount;
            bookCount = handler.bookCount;
            // Assign parent links to child nodes (must do it AFTER parse completed)
            for (MenuLink link : handler.parentLinks) {
                TreeNode child = menusById.get(link.source);
                if (child == null)
                    throw new IOException("Bad parent in XML file");
                // A parent id not in the file gives a null parent, which is accepted; only an
                // unknown child is rejected.
                child.parent = menusById.get(link.target);
            }
            // Assign child links (must do it AFTER parse completed)
            for (MenuLink link : handler.childLinks) {
                TreeNode parent = menusById.get(link.source);
                TreeNode child = menusById.get(link.target);
                // An unknown source or target id here ends in a null child or a
                // NullPointerException, caught below as a load failure.
                parent.children.add(child);
            }
        } catch (Exception e) {
            if (in != null) {
                try { in.close(); } catch (Exception t) { /* ignore */ }
            }
            // Clearing the saved translation keeps the app from retrying a broken menu at next
            // start.
            App.prefs.edit().putString("curTRS", null).apply();
            AppDialogs.showCrashDialog(5, R.string.trsErr, e);
            return;
        }
        // Nodes are only bound to this db after a full successful parse.
        for (TreeNode n : menus) n.menu = this;

        // Map book numbers to their nodes so the offsets follow the book order of the menu file.
        HashMap<Integer, TreeNode> bookMap = new HashMap<>();
        for (TreeNode node : menus) {
            // Empty child lists become null, which is how the rest of the code tells leaves
            // (chapters) from branches.
            if (node.children.isEmpty())
                node.children = null;
            else if (node.name.charAt(0) == 'B' && node.name.length() == 3) {
                try {
                    bookMap.put(Integer.parseInt(node.name.substring(1)), node);
                } catch (NumberFormatException e) {
                    AppDialogs.reportError(45, R.string.trsErr);
                    return;
                }
            }
        }
        bookOffsets = new int[68];
        bookOffsets[0] = -1;
        int nextOffset = 0, b;
        TreeNode book;
        // Offsets run in book-number order; each book takes its chapter count plus one slot, e.g.
        // a 50-chapter book at 0 moves the next book to 51.
        for (b = 1; b <= 66; b++) {
            book = bookMap.get(b);
            if (book != null) {
                bookOffsets[b] = nextOffset;
                nextOffset += book.getChildCount() + 1;
            }
        }
        bookOffsets[67] = nextOffset;

        // The reference translation never has an xref because every mapping goes through it.
        hasXref = trsId != TranslationManager.defaultIndex &&
                FileUtils.exists(TranslationManager.getDirPath(trsId) + "xref.csv");

        // Download state, title layout and ready tasks matter only for the translation shown in
        // the UI.
        if (trsId != App.trsIndex)
            return; // We're loading a back-lookup or search - no more processing

        // A node is downloaded when all of its children are
        for (TreeNode nextNode : menus) {
            if (nextNode.children != null) {
                boolean ready = true;
                for (TreeNode branch : nextNode.children) {
                    // After the first missing child the rest are skipped; a branch is only ready
                    // if every child is downloaded.
                    if (ready && branch.downloaded) continue;
                    ready = false;
                }
                nextNode.downloaded = ready;
            }
        }

        TreeNode title = menusById.get("TITLE");
        if (title != null) {
            // Layout index 1 is RED_TITLE in layoutNames.
            redTitle = title.type == 1;
            if (firstLoad) {
                activeInstance = this;
                PlaylistStore.getInstance().relocalize();
            }

            // A true result means nothing needs downloading, so the ready tasks run now; otherwise
            // the download is passed them to run later. A null readyTasks with true would throw.
            if (TranslationManager.getInstance().download(trsId, false, true, true, true, readyTasks))
                readyTasks.run();

            App.progressListener.update();
        } else AppDialogs.reportError(56, R.string.trsErr);
    }

    /**
     * Load the xref file, which maps references of this translation to the reference translation.
     *
     * @return the loaded map, or null if the file is invalid
     */
    private Map<Integer, Integer> loadXref() {
        List<String> lines = FileUtils.readLinesInto(
                TranslationManager.getDirPath(trsId) + "xref.csv", new ArrayList<>(), false);
        boolean valid = true;
        if (lines.size() > 1) {
            // The header holds two translation numbers in parentheses
            Matcher m = Pattern.compile("\\((\\d+)\\).*\\((\\d+)\\).*").matcher(lines.get(0));
            if (m.find()) {
                try {
                    String sS = m.group(1); // First translation
                    String sE = m.group(2); // Second translation
                    if (sS == null || sE == null)
                        throw new Exception("xref.csv:Missing Header ID(s)!");
                    int trsS = TranslationManager.getId(Integer.parseInt(sS));
                    int trsE = TranslationManager.getId(Integer.parseInt(sE));
                    // Exactly one side must be the reference translation, the two sides must
                    // differ, and both must be known.
                    if (!(trsS == trsE || trsS < 0 || trsE < 0)
                            && (trsS == TranslationManager.defaultIndex ||
                            trsE == TranslationManager.defaultIndex)) {
                        // Data lines are pairs like ACT2:16,ACT2:32
                        xrefMap = new HashMap<>();
                        String line, components[];
                        for (int n = 1; n < lines.size(); n++) {
                            line = lines.get(n).trim();
                            if (!line.startsWith("#")) {
                                line = line.replaceAll("\\s", "").toUpperCase();
                                if (line.length() != 0) {
                                    components = line.split(",");
                                    if (components.length == 2) {
                                        // An X maps to nothing
                                        Vrl r0 = components[0].charAt(0) == 'X' ? null
                                                : new Vrl(trsS, components[0]);
                                        Vrl r1 = components[1].charAt(0) == 'X' ? null
                                                : new Vrl(trsE, components[1]);
                                        // we at least need to have a from or to, not both
                                        if (!(r0 == null && r1 == null)) {
                                            // Clones go forward because addXrefPair changes its
                                            // Vrls while walking ranges; the originals are used
                                            // for the reverse entry after.
                                            addXrefPair(r0 == null ? null : r0.clone(),
                                                    r1 == null ? null : r1.clone(), n + 1);
                                            // enter backwards(1 to 0)
                                            addXrefPair(r1, r0, n + 1);
                                        } else
                                            throw new Exception(String.format("xref.csv(%d): two X's", n + 1));
                                    } else
                                        throw new Exception(String.format("xref.csv(%d): bad pair", n + 1));
                                }
                            }
                        }
                    } else
                        throw new Exception("xref.csv:Bad Header ID(s)!");
                } catch (Exception e) {
                    AppLog.logError("Loading %s/xref.csv failed: %s", TranslationManager.getCode(trsId), e);
                    valid = false;
                }
            } else valid = false;
        } else valid = false;
        // On any error the map is dropped and hasXref cleared so getXrefMap does not try to parse
        // the file again.
        if (!valid) {
            hasXref = false; // bad file
            xrefMap = null;
        }
        return xrefMap;
    }

    /**
     * Get a list of book entries when you just want the book and none of the extra info - good
     * for choosers and playlists, etc.
     */
    public static List<BookEntry> listBooks() {
        List<BookEntry> books = new LinkedList<>();
        TreeNode book = getFirstAudioParent();
        while (book != null) {
            books.add(new BookEntry(book.name, book.getPath(true)));
            book = book.getNext();
        }
        if (App.prefs.getBoolean("sortBooks", true))
            Collections.sort(books);
        return books;
    }

    /**
     * Make sure the reference translation is loaded, then load and activate the given translation.
     *
     * @param trsId     - the trs to load
     * @param readyTask - the task to run when the trs is fully loaded
     */
    public static void useTrs(int trsId, Runnable readyTask) {
        if (refInstance == null)
            refInstance = new MenuDb(TranslationManager.defaultIndex, false, null);
        activeInstance = trsId == TranslationManager.defaultIndex ? refInstance :
                new MenuDb(trsId, false, readyTask);
    }

    /**
     * Set a pair mapping between one trs and another, or between a single set of numbers and
     * another set when only one is defined.
     *
     * @param rf     - the key object
     * @param rm     - the value object
     * @param lineNo - the line number in xref.csv
     * @throws Exception - indicates improper xref.csv formatting.
     */
    private void addXrefPair(Vrl rf, Vrl rm, int lineNo) throws Exception {
        // A null key comes from an X on the key side; the reverse call still stores the other side
        // mapped to 0.
        if (rf == null) return; // There is no key to add
        if (rf.isRange()) { // The key is a range
            int fs = rf.getVerse(), fe = rf.getEndVerse(), ms, mi;
            if (rm == null || !rm.isRange()) { // Not a range to range mapping
                // A single target or X value is repeated for every verse in the key range; 0
                // stands for "maps to nothing".
                mi = rm == null ? 0 : rm.hashCode();
                rf.setEndVerse(0);
                for (; fs <= fe; fs++)
                    xrefMap.put(rf.setVerse(fs).hashCode(), mi);
            } else { // This is a ranged to range mapping
                // Range to range is verse by verse, so both must hold the same count, e.g. 3:1-4
                // to 3:2-5.
                if (rf.getVerseCount() == rm.getVerseCount()) {
                    rf.setEndVerse(0);
                    ms = rm.getVerse();
                    rm.setEndVerse(0);
                    for (; fs <= fe; fs++, ms++)
                        xrefMap.put(rf.setVerse(fs).hashCode(), rm.setVerse(ms).hashCode());
                } else throw new Exception(String.format("xref.csv(%d): range size mismatch", lineNo));
            }
        } else {
            // A single key can't take a range value, so such a value is stored as 0 and the key
            // then maps to nothing.
            int mi = rm == null || rm.isRange() ? 0 : rm.hashCode();
            xrefMap.put(rf.hashCode(), mi);
        }
    }

    /**
     * Translate the given reference to the target TRS. First convert to the reference translation,
     * then to the target. If the input trs == output trs the input is returned as is.
     *
     * @param trsTarget - the target
     * @param ref       - the input reference
     * @return the translated reference, or null if it maps to nothing or a translation is missing
     */
    private static @Nullable
    Vrl translate(int trsTarget, Vrl ref) {
        // Set initial source params
        int trsSrc = ref.getTrs();                 // Get the src TRS from the input
        boolean local;
        // A local reference is cloned here, so later setters may change it in place without
        // touching the caller's object.
        if (local = trsSrc < 0) {          // Treat local references as the active trs
            trsSrc = activeInstance.trsId;
            ref = ref.clone().setTrs(trsSrc);
        }
        // Same translation comes back unchanged, as a copy of the caller's reference like every
        // other path gives.
        if (trsSrc == trsTarget) return local ? ref : ref.clone();
        // Get the originating MenuDb
        MenuDb instance;
        if (trsSrc == TranslationManager.defaultIndex)
            instance = refInstance;
        else
            instance = instances.get(trsSrc);
        if (instance == null) {
            if (TranslationManager.isDownloaded(trsSrc))
                instance = new MenuDb(trsSrc, false, null);
            else
                return null;
        }
        // Map the source to the reference translation using the source xref
        if (trsSrc != TranslationManager.defaultIndex) {
            Map<Integer, Integer> srcMap = instance.getXrefMap();
            if (srcMap != null) {
                // Lookups go from exact verse, to whole chapter, to whole book; a stored 0 at any
                // level means the reference has no equivalent.
                Integer integer = srcMap.get(ref.hashCode());
                if (integer != null) {
                    if (integer == 0) // the value is an X, mapped to nothing
                        return null;
                    ref = new Vrl(integer);
                } else {
                    integer = srcMap.get(new Vrl(ref.getSid()).setTrs(trsSrc).hashCode());
                    if (integer != null) {
                        if (integer == 0) // the value is an X, mapped to nothing
                            return null;
                        Vrl nextRef = new Vrl(integer);
                        if (!local) ref = ref.clone();
                        // A chapter-level hit moves only book and chapter and keeps the verse
                        // numbers.
                        ref = ref.setTrs(TranslationManager.defaultIndex)
                                .setBook(nextRef.getBook())
                                .setChapter(nextRef.getChapter());
                    } else {
                        integer = srcMap.get(new Vrl(ref.getBook() * 1000).setTrs(trsSrc).hashCode());
                        if (integer != null) {
                            if (integer == 0) // the value is an X, mapped to nothing
                                return null;
                            Vrl nextRef = new Vrl(integer);
                            if (!local) ref = ref.clone();
                            ref = ref.setTrs(TranslationManager.defaultIndex).setBook(nextRef.getBook());
                        } else {
                            if (!local) ref = ref.clone();
                            ref = ref.setTrs(TranslationManager.defaultIndex);
                        }
                    }
                }
            } else {
                if (!local) ref = ref.clone();
                ref = ref.setTrs(TranslationManager.defaultIndex);
            }
        } else if (!local)
            ref = ref.clone();
        // Now map from the reference translation to the target using the target xref
        Vrl target = null;
        // The reference translation is never in the instance cache, so a target equal to it is
        // reloaded from disk here.
        instance = instances.get(trsTarget);
        if (instance == null) {
            if (TranslationManager.isDownloaded(trsTarget))
                instance = new MenuDb(trsTarget, false, null);
            else
                return null;
        }
        Map<Integer, Integer> targetMap = instance.getXrefMap();
        if (targetMap != null) {
            Integer integer = targetMap.get(ref.hashCode()); // Exact match
            if (integer == null) { // No exact match, try the full chapter
                integer = targetMap.get(new Vrl(ref.getSid())
                        .setTrs(TranslationManager.defaultIndex).hashCode());
                if (integer == null) { // No full chapter, try the whole book
                    integer = targetMap.get(new Vrl(ref.getBook() * 1000)
                            .setTrs(TranslationManager.defaultIndex).hashCode());
                    if (integer != null) {
                        if (integer == 0) // the value is an X, mapped to nothing
                            return null;
                        Vrl nextRef = new Vrl(integer);
                        target = ref.setTrs(trsTarget).setBook(nextRef.getBook());
                    }
                } else {
                    if (integer == 0) // the value is an X, mapped to nothing
                        return null;
                    Vrl nextRef = new Vrl(integer);
                    target = ref.setTrs(trsTarget).setBook(nextRef.getBook()).setChapter(nextRef.getChapter());
                }
            } else {
                if (integer == 0) // the value is an X, mapped to nothing
                    return null;
                target = new Vrl(integer);
            }
        }
        // Without a mapping, return the same ref set to the target trs
        return target != null ? target : ref.setTrs(trsTarget);
    }

    /**
     * Get xref data for this instance if it exists.
     *
     * @return a map of all XREF data for this translation
     */
    public @Nullable
    Map<Integer, Integer> getXrefMap() {
        // The xref is parsed lazily on first use; after a failed parse hasXref is false so this
        // returns null without rereading.
        return xrefMap == null && hasXref ? loadXref() : xrefMap;
    }

    void addMenu(TreeNode menu) {
        this.menus.add(menu);
    }

    public boolean hasReference(Vrl r) {
        TreeNode parent = menusById.get(r.getBookId()), menu;
        if (parent == null) return false;
        int checkThis = r.getChapter();
        if (checkThis == 0) return true; // We're asking about book at this point
        // The chapter count is the book's child count, so chapters must be numbered 1..n with no
        // gaps.
        if (checkThis > parent.getChildCount()) return false;
        checkThis = r.getVerse();
        if (checkThis == 0) return true; // We ARE at chapter, checked above that it is OK
        menu = menusById.get(r.getChapterId());
        if (menu == null || checkThis > menu.verseCount) return false;
        checkThis = r.getEndVerse();
        // An end verse of 0 means a single verse.
        return checkThis == 0 || checkThis <= menu.verseCount;
    }

    public int getTrsId() {
        return trsId;
    }

    public boolean isRedTitle() {
        return redTitle;
    }

    /**
     * A comparable book entry, used by {@link #listBooks()}
     */
    public static class BookEntry implements Comparable<BookEntry> {
        public final String bookId, title;

        public BookEntry(String id, String t) {
            bookId = id;
            title = t;
        }

        @Override
        public int compareTo(@NonNull BookEntry other) {
            // A leading digit and spaces are dropped so "1 John" sorts beside "John"; equal names
            // fall back to the full title, putting "1 John" before "2 John".
            final String regex = "[0-9][ ]*";
            int comp = title.replaceFirst(regex, "")
                    .compareTo(other.title.replaceFirst(regex, ""));
            return comp == 0 ? title.compareTo(other.title) : comp;
        }
    }


}
