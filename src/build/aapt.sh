#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR, expands its classes into the class
# output (androidx.test's monitor into the test classes), then compiles the app's resources with
# the AARs' resources through Debian's aapt into R.java files and target/zainet.apk (read by
# Robolectric through test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/../.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes"
res=(); pkgs=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  dest=$target/classes
  [ "$(basename "$aar")" = androidx.test.monitor ] && dest=$target/test-classes
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$dest" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF)
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res+=(-S "$aar"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/zainet.apk"
