#!/usr/bin/env bash
# Lays out the folder that stubs/ContentServer.java serves, the way the app's content hosts
# lay out theirs (paths as the index in stubs/content/1.7/index.template.json names them):
#   1.7/index.template.json   the index; the server fills in its own URL for both hosts
#   KJV/, WEB/                each translation's aux path: menu.zip/, html.zip/, json.zip/ and
#                             playlists.zip/ as folders, which the server zips on request,
#                             and WEB/disclaimer.html
#   audio/KJV/, audio/WEB/    chapter audio under the names the app asks for (transform "!"):
#                             "<Book> <chapter>.mp3", or "<Book>.mp3" for a one-chapter book
# The KJV is the app's own bundled copy (src/main/assets/KJV, src/main/zips/KJV), the WEB comes
# from stubs/content. Each chapter page is read aloud by espeak-ng, joined by sox and encoded by
# lame; the verse start times measured on the way are written as that chapter's json.zip verse
# timings (the KJV ones bundled in src/main/zips/KJV/json.zip were made by this script).
# Needs espeak-ng, sox and lame. Usage: stubs/make-content.sh [out-folder]  (default
# target/stub-content)
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$base/target/stub-content}
rm -rf "$out"
mkdir -p "$out/KJV/menu.zip"
cp -r "$base/stubs/content/." "$out/"
cp -r "$base/src/main/zips/KJV/." "$out/KJV/"
cp "$base/src/main/assets/KJV/menu.xml" "$out/KJV/menu.zip/"
for t in KJV WEB; do
  # files the app installs from its assets for the bundled KJV only: downloading.html goes in
  # menu.zip, the archive unpacked into the translation folder itself; the WEB shares the KJV's styles
  cp "$base/src/main/assets/KJV/downloading.html" "$out/$t/menu.zip/"
  cp "$base/src/main/assets/single_span.js" "$base/src/main/assets/multi_span.js" "$out/$t/html.zip/html/"
done
cp "$out/KJV/html.zip/html/"*.css "$out/WEB/html.zip/html/"

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
speak() { espeak-ng -v en-us -s 160 -w "$2" "$(sed 's/LORD/Lord/g' <<<"$1")"; }
for t in KJV WEB; do
  menu="$out/$t/menu.zip/menu.xml"
  mkdir -p "$out/audio/$t"
  for page in "$out/$t/html.zip/html/"B*/B*.html; do
    id=$(basename "$page" .html)
    book=${id:0:3}
    name=$(sed -n "s#.*<menu id=\"$book\" [^>]*name=\"\([^\"/]*\).*#\1#p" "$menu")
    if [ "$(grep -c "layout=\"AUDIO\" parent=\"$book\"" "$menu")" -gt 1 ]; then
      name="$name $((10#${id:4:3}))"
    fi
    rm -f "$tmp"/*.wav
    # the heading and a psalm's title, then each verse with its parts joined
    speak "$(sed -n 's#.*<h2>\(.*\)</h2>.*#\1.#p; s#.*<div class="d">\(.*\)</div>.*#\1#p' "$page")" "$tmp/0000.wav"
    awk '/<span id=V/ { n = $0; sub(/.*<span id=V/, "", n); sub(/[^0-9].*/, "", n)
                        s = $0; gsub(/<v>[0-9]+<\/v>/, "", s); gsub(/<[^>]*>/, "", s)
                        text[n + 0] = text[n + 0] s; if (n + 0 > last) last = n + 0 }
         END { for (i = 1; i <= last; i++) print text[i] }' "$page" > "$tmp/verses"
    n=0
    while IFS= read -r verse; do
      n=$((n + 1))
      speak "$verse" "$tmp/$(printf %04d $n).wav"
    done < "$tmp/verses"
    times=$(for f in "$tmp"/*.wav; do soxi -D "$f"; done |
            awk '{ if (NR > 1) printf "%s%d", (NR > 2 ? "," : ""), t * 1000 + 0.5; t += $1 }')
    mkdir -p "$out/$t/json.zip/json/$book"
    echo "[$times]" > "$out/$t/json.zip/json/$book/$id.json"
    sox "$tmp"/*.wav "$tmp/chapter.wav"
    lame --quiet -m m -b 24 "$tmp/chapter.wav" "$out/audio/$t/$name.mp3"
  done
done
echo "stub content in $out"
