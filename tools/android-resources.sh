#!/usr/bin/env bash
# Build step (run by the pom at generate-sources): unpacks the androidx libraries that
# maven-dependency-plugin copied to target/aars, runs Debian's aapt to make R for the app
# and every library package plus the resource table (resources.ap_) Robolectric loads, and
# unpacks the libraries' classes into target/classes for javac and the tests.
set -euo pipefail
target=$(realpath -m "${1:-target}")
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
unpacked="$target/aar-unpacked"
classes="$target/classes"
gen="$target/generated-sources/r"
mkdir -p "$unpacked" "$classes" "$gen"
resdirs=()
packages=()
for lib in "$target"/aars/*; do
  name=$(basename "$lib")
  dir="$unpacked/${name%.*}"
  if [[ $lib == *.jar ]]; then
    (cd "$classes" && jar xf "$lib")
    continue
  fi
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$lib")
    # aapt v1 rejects <id name="x"/> in values
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$classes/META-INF"
# Zip archives of the shipped content are built from plain folders (src/main/zips/<asset path>/).
assets="$target/assets"
rm -rf "$assets"; mkdir -p "$assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets"/
if [ -d src/main/zips ]; then
  for folder in $(cd src/main/zips && find . -mindepth 1 -type d -name '*.zip' | sed 's#^\./##'); do
    mkdir -p "$assets/$(dirname "$folder")"
    (cd "src/main/zips/$folder" && rm -f "$assets/$folder" && jar cfM "$assets/$folder" .)
  done
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A "$assets" -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
