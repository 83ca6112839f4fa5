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
 */
var opts = {};
location.search.substring(1).split('?').forEach(function (o) {
  var kv = o.split('=');
  if (kv[0]) opts[kv[0]] = kv.length > 1 ? kv[1].replace(/%25/g, '%') : true;
});

function verseParts(n) {
  var parts = [];
  for (var k = 1, e; (e = document.getElementById(k === 1 ? 'V' + n : 'V' + n + ':' + k)); k++)
    parts.push(e);
  return parts;
}

function pageTop(e) {
  return e.getBoundingClientRect().top + window.pageYOffset;
}

function pageHeight() {
  return Math.max(document.documentElement.scrollHeight, document.body.scrollHeight);
}

function getVerseTop(i) {
  var parts = verseParts(i + 1);
  return parts.length ? pageTop(parts[0]) / pageHeight() : 0;
}

function getVerseTops(i) {
  var tops = [pageHeight()];
  for (var n = i + 1, parts; (parts = verseParts(n)).length; n++)
    tops.push(pageTop(parts[0]));
  return tops;
}

function mark(a, b, cls) {
  for (var n = a; n <= b; n++)
    verseParts(n).forEach(function (e) { e.classList.add(cls); });
}

function unmark(cls) {
  Array.prototype.slice.call(document.getElementsByClassName(cls))
    .forEach(function (e) { e.classList.remove(cls); });
}

var selection = null;

function selectRange(a, b) {
  unmark('sel');
  selection = [Math.min(a, b), Math.max(a, b)];
  mark(selection[0], selection[1], 'sel');
}

function selectVerse(n) { selectRange(n, n); }
function clearSelection() { unmark('sel'); selection = null; }
function hiLiteVerse(n) { unmark('hi'); mark(n, n, 'hi'); }
function unHiLiteVerse() { unmark('hi'); }

function report(x) {
  if (window.android) android.verseSelected(x);
}

function verseOf(e) {
  for (; e && e !== document.body; e = e.parentNode) {
    var m = /^V(\d+)/.exec(e.id || '');
    if (m) return parseInt(m[1], 10);
  }
  return 0;
}

document.addEventListener('DOMContentLoaded', function () {
  if (opts.size) document.body.style.fontSize = opts.size;
  ['night', 'wp', 'psalms'].forEach(function (o) { if (opts[o]) document.body.classList.add(o); });
  document.addEventListener('click', function (ev) {
    var n = verseOf(ev.target);
    if (!opts.select) return report(0);
    if (!n) return report(-1);
    // a second verse after a single one makes a range, any other tap starts a new selection
    if (selection && selection[0] === selection[1] && selection[0] !== n) selectRange(selection[0], n);
    else selectVerse(n);
    report(selection[0] === selection[1] ? n : selection[1] * 1000 + selection[0]);
  });
});
