package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.core.App;
import app.core.TranslationManager;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Virtual resource locator: a book, chapter, verse or verse range of a translation, and the audio
 * track and files that hold it.
 * <p>
 * Text forms: ids {@code [<TRS>_]B<bb>[C<ccc>[V<vvv>[-<vvv>]]]} (menu ids, playlist paths, audio
 * keys) and reference texts such as {@code ACT2:16} or {@code ROM2:12-17} (xref.csv). Without a
 * translation prefix the translation is -1, the current one.
 * <p>
 * The int code ({@link #hashCode()}, decoded by {@link #Vrl(int)}) holds the decimal fields
 * (trs + 1) * 10^8 + verse * 10^5 + book * 10^3 + chapter, read as unsigned, so a chapter's code is
 * its SID, book * 1000 + chapter. The end verse is not part of it. Translations up to 40 fit.
 */
public class Vrl implements Parcelable, Cloneable {

    /**
     * Groups: 1 translation code, 2 two-digit book, 3 chapter, 4 verse, 5 end verse. Each later
     * part needs the one before it.
     */
    private static final Pattern ID = Pattern.compile(
            "(?:([^_]+)_)?B(\\d\\d)(?:C(\\d{3})(?:V(\\d{3})(?:-(\\d{3}))?)?)?");
    /**
     * Its groups are numbered as in ID, so the constructor reads either match the same way. Group
     * 2 is a book code, checked against BOOKS.
     */
    private static final Pattern REF = Pattern.compile(
            "(?:([^_]+)_)?([1-3][A-Z]{2}|[A-Z]{3})(?:(\\d+)(?::(\\d+)(?:-(\\d+))?)?)?");
    /** Book codes of reference texts, in book number order (B01 = GEN) */
    private static final List<String> BOOKS = Arrays.asList(
            "GEN", "EXO", "LEV", "NUM", "DEU", "JOS", "JDG", "RUT", "1SA", "2SA", "1KI", "2KI",
            "1CH", "2CH", "EZR", "NEH", "EST", "JOB", "PSA", "PRO", "ECC", "SNG", "ISA", "JER",
            "LAM", "EZK", "DAN", "HOS", "JOL", "AMO", "OBA", "JON", "MIC", "NAM", "HAB", "ZEP",
            "HAG", "ZEC", "MAL", "MAT", "MRK", "LUK", "JHN", "ACT", "ROM", "1CO", "2CO", "GAL",
            "EPH", "PHP", "COL", "1TH", "2TH", "1TI", "2TI", "TIT", "PHM", "HEB", "JAS", "1PE",
            "2PE", "1JN", "2JN", "3JN", "JUD", "REV");

    private int trs = -1, book, chapter, verse, endVerse;
    private int instanceId;
    private boolean continuous, manualPlay, fromChapterList, scrollSuppressed;
    private Object gate;

    public Vrl() {
    }

    /** @throws IllegalArgumentException if the text is neither an id nor a reference text */
    public Vrl(String text) {
        this(-1, text);
    }

    /**
     * @param trs  translation index, used when the text has no translation prefix; an unknown
     *             prefix gives -2, which {@link #isValid()} rejects
     * @param text an id or a reference text
     */
    public Vrl(int trs, String text) {
        this.trs = trs;
        // An id is tried first. If it fails, m is replaced by the reference matcher, and the group
        // reads below use whichever matched.
        Matcher m = ID.matcher(text);
        if (m.matches())
            book = Integer.parseInt(m.group(2));
        else if ((m = REF.matcher(text)).matches() && BOOKS.contains(m.group(2)))
            book = BOOKS.indexOf(m.group(2)) + 1;
        else
            throw new IllegalArgumentException("Not a VRL: " + text);
        // A prefix overrides the trs argument. Any index below -2 is raised to -2, and isValid
        // accepts only -1 and up.
        if (m.group(1) != null)
            this.trs = Math.max(TranslationManager.indexOfCode(m.group(1)), -2);
        // Absent groups give 0. A reference number too long for an int throws
        // NumberFormatException, itself an IllegalArgumentException.
        chapter = toInt(m.group(3));
        verse = toInt(m.group(4));
        endVerse = toInt(m.group(5));
    }

    public Vrl(int code) {
        // Read as unsigned: a code past Integer.MAX_VALUE (always from trs 21 on) is a negative
        // int. E.g. 101644002 gives trs 0, verse 16, book 44, chapter 2; endVerse stays 0.
        long c = code & 0xFFFFFFFFL;
        chapter = (int) (c % 1000);
        book = (int) (c / 1000 % 100);
        verse = (int) (c / 100000 % 1000);
        trs = (int) (c / 100000000) - 1;
    }

    /**
     * Reads in the order writeToParcel writes. Only these five fields travel; flags, instanceId
     * and gate come back at their defaults.
     */
    private Vrl(Parcel in) {
        trs = in.readInt();
        book = in.readInt();
        chapter = in.readInt();
        verse = in.readInt();
        endVerse = in.readInt();
    }

    private static int toInt(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    /** @return true if the path is an id (a track), not the id of another menu */
    public static boolean isVrl(String path) {
        return ID.matcher(path).matches();
    }

    /** @return the path without its translation prefix */
    public static String normalize(String path) {
        // Without '_' indexOf gives -1, and the whole path is returned.
        return path.substring(path.indexOf('_') + 1);
    }

    /** @return the path in the form {@link #toString()} gives, as playlists store it */
    public static String encode(String path) {
        // Non-ids pass unchanged. The current translation's prefix is dropped, and so is an end
        // verse that is no range.
        return isVrl(path) ? new Vrl(path).toString() : path;
    }

    public static boolean isBookPath(String path) {
        Matcher m = ID.matcher(path);
        return m.matches() && m.group(3) == null;
    }

    /** @return true if the path has a chapter (and maybe a verse) after its book */
    public static boolean isVerseSuffixed(String path) {
        Matcher m = ID.matcher(path);
        return m.matches() && m.group(3) != null;
    }

    /** @return the book id of a path, which is also the folder of its html and json files */
    public static String basePath(String path) {
        // Throws IllegalArgumentException for a path that is neither an id nor a reference text.
        return new Vrl(path).getBookId();
    }

    public static boolean isUriPath(String path) {
        return path.contains("://");
    }

    /** @return the chapter number of the path, 0 if it has none */
    public static int chapterOf(String path) {
        Matcher m = ID.matcher(path);
        return m.matches() ? toInt(m.group(3)) : 0;
    }

    /** @return the part letters of the path without its prefix, e.g. "BCV" for a verse */
    public static String flagsOf(String path) {
        // The '-' of a range is dropped too, so a range also gives "BCV".
        return normalize(path).replaceAll("[^A-Z]", "");
    }

    public static int toSid(String chapterId) {
        return new Vrl(chapterId).getSid();
    }

    public int getTrs() {
        return trs;
    }

    public Vrl setTrs(int trs) {
        this.trs = trs;
        return this;
    }

    public int getBook() {
        return book;
    }

    public Vrl setBook(int book) {
        this.book = book;
        return this;
    }

    public int getChapter() {
        return chapter;
    }

    public Vrl setChapter(int chapter) {
        this.chapter = chapter;
        return this;
    }

    public int getVerse() {
        return verse;
    }

    public Vrl setVerse(int verse) {
        this.verse = verse;
        return this;
    }

    /** @return the last verse of a range, 0 if this is no range */
    public int getEndVerse() {
        // A stored end not above verse is kept but reported as 0.
        return isRange() ? endVerse : 0;
    }

    public Vrl setEndVerse(int endVerse) {
        this.endVerse = endVerse;
        return this;
    }

    /** A range ends after its first verse; an end at or before it is a single verse. */
    public boolean isRange() {
        return endVerse > verse;
    }

    public int getVerseCount() {
        // E.g. 12-17 counts 6; a single verse, or none, counts 1.
        return isRange() ? endVerse - verse + 1 : 1;
    }

    /** @return the zero-based index of the verse in its chapter page */
    public int getVerseIndex() {
        return verse - 1;
    }

    public boolean hasVerse() {
        return verse > 0;
    }

    public boolean isBook() {
        return chapter == 0;
    }

    /** @return true for a whole chapter, without a verse */
    public boolean isChapter() {
        return chapter > 0 && verse == 0;
    }

    public boolean isValid() {
        return trs >= -1 && book > 0;
    }

    public String getBookId() {
        return String.format(App.locale, "B%02d", book);
    }

    /** @return the menu id: the chapter id "B<bb>C<ccc>", or the book id for a book */
    public String getChapterId() {
        return chapter > 0 ? getBookId() + String.format(App.locale, "C%03d", chapter) : getBookId();
    }

    /** @return the chapter's SID, book * 1000 + chapter, which is also its int code */
    public int getSid() {
        // Equal to hashCode() only when trs is -1 and verse is 0. Otherwise the code also holds
        // the translation and verse fields.
        return book * 1000 + chapter;
    }

    /** @return the audio key "<TRS>_<chapter id>", as stats and audio files name it */
    public String getFilePath() {
        // The verse is not part of it, so all verses of a chapter share one key.
        return TranslationManager.getCode(trs) + "_" + getChapterId();
    }

    /** @return the audio file name under {@link App#playDir} */
    public String getFileName() {
        return getFilePath() + TranslationManager.getSuffix(trs);
    }

    /** @return the verse times of the chapter, relative to {@link App#rootDir} */
    public String getJsonPath() {
        String id = getChapterId();
        return FileUtils.joinPaths(TranslationManager.getCode(trs), "json", basePath(id)) + id + ".json";
    }

    /** @return the remote audio file name of hosts with the "number" transform, e.g. 43003.mp3 */
    public String getNumber() {
        return String.format(App.locale, "%02d%03d%s", book, chapter, TranslationManager.getSuffix(trs));
    }

    public boolean matches(Vrl other) {
        // Compares audio keys: the same translation code, book and chapter, whatever the verses.
        return other != null && getFilePath().equals(other.getFilePath());
    }

    public boolean isSameBookAs(Vrl other) {
        // trs is compared as stored, so -1 and the current translation's index differ.
        return trs == other.trs && book == other.book;
    }

    /** Takes in another reference of the same book: a different one widens this to the book. */
    public void mergeWith(Vrl other) {
        // Any difference, even of translation or range, clears chapter and verses while trs and
        // book stay. E.g. ROM2:12 with ROM2:13 becomes ROM.
        if (!equals(other))
            chapter = verse = endVerse = 0;
    }

    /** @return true if other is the single verse or range right after this one */
    public boolean canJoin(Vrl other) {
        // The next verse must follow a range's end. E.g. 2:12-14 can join 2:15 or 2:15-18, not
        // 2:16.
        return trs == other.trs && book == other.book && chapter == other.chapter
                && other.verse == (isRange() ? endVerse : verse) + 1;
    }

    public void join(Vrl other) {
        // Does not check canJoin, and verse stays. E.g. 12 joined with 13-17 becomes 12-17.
        endVerse = other.isRange() ? other.endVerse : other.verse;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    /** Not manual means automatic: such a track is not started when "Tap to play" is set. */
    public boolean isManualPlay() {
        return manualPlay;
    }

    public Vrl setManualPlay(boolean manualPlay) {
        this.manualPlay = manualPlay;
        return this;
    }

    public boolean isShared() {
        return instanceId == 0;
    }

    public void setInstanceId(int id) {
        instanceId = id;
    }

    public Vrl setFromChapterList(boolean fromChapterList) {
        this.fromChapterList = fromChapterList;
        return this;
    }

    public boolean isScrollSuppressed() {
        return scrollSuppressed;
    }

    /** @return the start gate attached to this reference, or null */
    public Object getGate() {
        return gate;
    }

    /** @return a copy, without its verses if withVerse is false */
    public Vrl withVerse(boolean withVerse) {
        // A shallow copy: flags and instanceId are copied, and the gate is the same object.
        Vrl copy = clone();
        if (!withVerse)
            copy.verse = copy.endVerse = 0;
        return copy;
    }

    /** @return a copy bound to a translation: the current one if this has none */
    public Vrl withResolvedTitle() {
        // App.trsIndex is read now, so later translation changes do not move the copy.
        return clone().setTrs(trs < 0 ? App.trsIndex : trs);
    }

    @NonNull
    @Override
    public Vrl clone() {
        try {
            return (Vrl) super.clone();
        } catch (CloneNotSupportedException wontHappen) {
            throw new RuntimeException("Vrl clone not supported");
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Vrl)) return false;
        Vrl v = (Vrl) other;
        // Through getEndVerse, a stored end not above verse is ignored. Flags, instanceId and gate
        // do not count.
        return trs == v.trs && book == v.book && chapter == v.chapter && verse == v.verse
                && getEndVerse() == v.getEndVerse();
    }

    @Override
    public int hashCode() {
        // Long arithmetic keeps the sum from overflowing before the cast keeps its low 32 bits.
        // endVerse is left out, so ranges with one start share a code.
        return (int) ((((long) (trs + 1) * 1000 + verse) * 100 + book) * 1000 + chapter);
    }

    /** The id form; the prefix is left out for the current translation. */
    @NonNull
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // The prefix depends on App.trsIndex at call time, and trs below 0 prints none. A string
        // without a prefix parses back to trs -1.
        if (trs >= 0 && trs != App.trsIndex)
            s.append(TranslationManager.getCode(trs)).append('_');
        s.append(getBookId());
        if (chapter > 0) {
            s.append(String.format(App.locale, "C%03d", chapter));
            if (verse > 0) {
                s.append(String.format(App.locale, "V%03d", verse));
                if (isRange())
                    s.append(String.format(App.locale, "-%03d", endVerse));
            }
        }
        return s.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(trs);
        out.writeInt(book);
        out.writeInt(chapter);
        out.writeInt(verse);
        out.writeInt(endVerse);
    }

    public static final Creator<Vrl> CREATOR = new Creator<Vrl>() {
        @Override
        public Vrl createFromParcel(Parcel in) {
            return new Vrl(in);
        }

        @Override
        public Vrl[] newArray(int size) {
            return new Vrl[size];
        }
    };
}
