package app.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.Nullable;

import app.core.App;
import app.core.TranslationManager;
import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.ui.AppDialogs;

public class VerseHtml {

    public static String bookFilePath (String book) {
       return FileUtils.joinPaths (App.curTRS, "html", Vrl.basePath(book)) + book + ".html";
    }

    @Nullable
    private static Range findElement(String body, String item, int begin) {
        while (true) {
            Range range = findTag (body, begin, true);
            if (range == null)
                return null;

            // Only the tag's leading text has to match, so attributes after the given ones are
            // allowed.
            if (body.substring(range.start + 1, range.end).startsWith(item)) {
                int start = range.start;
                // The closing tag uses only the element name. For example, "span id=V3" gives
                // "/span".
                int indx = item.indexOf(' ');
                if (indx >= 0) {
                    item = item.substring (0, indx);
                }
                String closing = "/" + item;
                // The first closing tag with that name ends the element; nested elements of the
                // same name are not counted.
                while (true) {
                    range = findTag (body, range.end, true);
                    if (range == null) return null;
                    if (body.substring(range.start + 1, range.end).startsWith(closing)) {
                        // The result spans from the opening '<' to just past the closing '>'.
                        range.start = start;
                        return range;
                    }
                }
            }
            begin = range.end;
        }
    }

    @Nullable
    private static Range findTag (String body, int begin, boolean forward) {
        if (forward) {
            int start = body.indexOf('<', begin);
            // The Range end is exclusive: end + 1 includes the '>'.
            if (start >= 0) {                          // the beginning of the element
                int end = body.indexOf('>', start + 1);
                if (end > start)
                    return new Range (start, end + 1);
            }
        }
        else {
            // lastIndexOf includes index begin itself, so a '>' at begin is found.
            int end = body.lastIndexOf('>', begin);  // the end of the element
            if (end > 0) {
                int start = body.lastIndexOf('<', end - 1);
                if (start < end)
                    return new Range (start, end + 1);
            }
        }
        return null;
    }

    @Nullable
    public static Range findElementReverse (String body, String item, int begin) {
        // The opening tag is searched backwards, the closing tag forwards from begin.
        int back = begin;
        while (true) {
            Range range = findTag (body, back, false);
            if (range == null)
                return null;

            if (body.substring(range.start + 1, range.end).startsWith(item)) {
                int start = range.start;
                int indx = item.indexOf(' ');
                if (indx >= 0) {
                    item = item.substring (0, indx);
                }
                String closing = "/" + item;
                while (true) {
                    range = findTag (body, begin, true);
                    if (range == null) return null;
                    if (body.substring(range.start + 1, range.end).startsWith(closing)) {
                        range.start = start;
                        return range;
                    }
                    begin = range.end;
                }
            }
            back = range.start;
        }
    }

    public static Spanned toSpanned (String html) {
        if (html == null) return null;
        // The flags overload of Html.fromHtml exists only from API 24.
        if (App.sdkVersion >= Build.VERSION_CODES.N)
            return Html.fromHtml (html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml (html);
    }

    public static List<Spanned> toSpannedList (List<String> snippets) {
        List<Spanned> result = new ArrayList<>(snippets.size());
        for (String snip : snippets) {
            if (App.sdkVersion >= Build.VERSION_CODES.N)
                result.add (Html.fromHtml (snip, Html.FROM_HTML_MODE_LEGACY));
            else
                result.add (Html.fromHtml (snip));
        }
        return result;
    }

    /**
     * Range.end is exclusive, so end - 2 is the last character before the closing '>'. Scanning
     * back from there finds the '<' of the closing tag, and 'a' points just past the opening tag's
     * '>'. For "<span id=V3>abc</span>" this returns "abc". It throws when no '<' lies after the
     * opening tag.
     */
    private static String getElementText (String txt, Range elem) {
        int a = txt.indexOf ('>', elem.start + 1) + 1;
        int i = elem.end - 2;
        while (i > a) {
            if (txt.charAt (i) == '<') {
                return txt.substring (a, i);
            }
            --i;
        }
        throw new IllegalArgumentException("Bad element");
    }

    /**
     * Takes range from the Vrl (maybe the entire menu or chapter. If the Vrl
     * is for an entire menu then all verses of the menu are read.)
     * @param vrl - Vrl of verse.
     * @param firstVerseOnly - If true then only the first verse of the range is retrieved.
     *                     This is useful for one line in the results list.
     * @param highColor - If not null, HTML is returned and, when red letters are shown, red
     *                  markers use this color in #RRGGBB format.
     */
    public static String getVerseText (Vrl vrl, boolean firstVerseOnly, String highColor) {
        if (vrl.isBook())
            throw new IllegalStateException("Cannot be a book VRL");

        AppLog.logDebug("vrl=%s", vrl);
        String html;
        try {
            TranslationManager tm = TranslationManager.getInstance();
            html = FileUtils.joinPaths(App.rootDir,
                    tm.getCodeOrCurrent(vrl.getTrs()), "html",
                    vrl.getBookId(), vrl.getChapterId() + ".html");
            html = readBody(html);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Iterate over the verses requested and collect the text of all the verse spans
        // being read.
        Range elem;

        StringBuilder strbld = new StringBuilder ();

        int vrsstart, vrsend;
        // A menu item covers every verse of its node, numbered from 1.
        if (vrl.isChapter()) {
            TreeNode tn = MenuDb.find (vrl.getTrs(), vrl.getChapterId());
            if (tn == null)
                return "";
            vrsstart = 1;
            vrsend = tn.getVerseCount();
        }
        else {
            vrsstart = vrl.getVerse();
            // When only the first verse is wanted, the loop reads just one verse, even for a
            // range.
            vrsend = !vrl.isRange() || firstVerseOnly ? vrsstart : vrl.getEndVerse();
        }

        for (int vrsnum = vrsstart; vrsnum <= vrsend; ++vrsnum) {
            String fileitem = "span id=V" + vrsnum;
            elem = findElement (html, fileitem, 0);
            if (elem == null) {
                // verses may also be enclosed in a p element.
                fileitem = "p id=V" + vrsnum;
                elem = findElement (html, fileitem, 0);
                if (elem == null) {
                    // If a verse is found neither as a span nor as a p element, the whole result
                    // is empty, not partial.
                    AppDialogs.reportError(36, R.string.trsErr);
                    return "";
                }
            }
            strbld.append (getElementText(html, elem));

            // get the rest of the sections if this verse is broken up.
            for (int vd = 2;; ++vd) {
                elem = findElement (html, fileitem + ":" + vd, elem.end);
                if (elem == null) break;
                strbld.append (getElementText(html, elem));
            }
        }

        String r, f;
        // <r> markers become a font colour only when red letters are on and HTML output was
        // requested. Otherwise they are dropped.
        if (App.showRed && highColor != null) {
            f = String.format(App.locale, "<font color=\"%s\">", highColor);
            r = "</font>";
        }
        else {
            f = r = "";
        }

        if (vrl.isRange() && firstVerseOnly) {
            // The ellipsis shows that verses after the first were left out.
            strbld.append(" <b>\u2026</b>");
        }

        // Now clean up the concatenated string
        String trimmed = strbld.toString()
                .replaceAll("<br>", "")
                .replaceAll("&nbsp;", " ")
                .replaceAll("<v.*?</v>", "")
                .replaceAll("<r>", f)
                .replaceAll("</r>", r);

        // With no colour given, the HTML is rendered and flattened to plain text.
        return highColor == null? toSpanned(trimmed).toString(): trimmed;
    }

    /**
     * Only the lines after the line starting with "<body>" are kept, up to "</body>" or end of
     * file; a file with no such line gives an empty body. Lines are joined without newlines, so a
     * tag split across lines becomes contiguous.
     */
    public static String readBody (String fn) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(fn))) {
            while (true) {
                String s = br.readLine();
                if (s == null || s.startsWith ("<body>"))
                    break;
            }
            StringBuilder buf = new StringBuilder ();
            while (true) {
                String s = br.readLine();
                if (s == null) {
                    AppLog.logError ("%s ends without a </body>.", fn);
                    break;
                }
                if (s.startsWith ("</body>"))
                    break;
                buf.append (s);
            }
            return buf.toString ();
        }
    }

    /////////////////////////////////////////// Classes /////////////////////////////////////////////
    public static class Range {
        /**
         * start is not final because the element search widens a closing-tag range back to its
         * opening tag.
         */
        public int start;
        public final int end;
        private Range (int s, int e) { start=s; end=e; }
    }
}
