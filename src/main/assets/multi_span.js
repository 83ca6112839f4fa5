/*
 * Verse positions and selection for a chapter page whose verses may be split into parts:
 * <span id=V1>...</span> then <span id=V1:2>...</span>, <span id=V1:3>... (or p elements), as
 * in poetry. The app's WebView (WebViewX) calls
 *   getVerseTop(i)   top of verse i+1 as a fraction of the page height (i counts verses from 0)
 *   getVerseTops(i)  [page height, top of verse i+1, top of verse i+2, ...] in page pixels
 *   selectVerse(n), selectRange(a, b), clearSelection(), hiLiteVerse(n), unHiLiteVerse()
 * and hears back through android.verseSelected(x): 0 is a tap for navigation, -1 no change,
 * n verse n selected, b*1000+a verses a to b selected. Options follow '?' in the page URL:
 * size=<font size>, select (taps select verses), night, wp, psalms.
 * Loaded after single_span.js, whose functions it serves: only the verse parts differ.
 */

function verseParts(n) {
  var parts = [];
  for (var k = 1, e; (e = document.getElementById(k === 1 ? 'V' + n : 'V' + n + ':' + k)); k++)
    parts.push(e);
  return parts;
}
