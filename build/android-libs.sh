#!/bin/sh
# generate-sources step for the AAR dependencies, after maven-dependency-plugin (phase initialize) copied every
# compile/runtime AAR into target/aar/ and androidx.test:monitor into target/aar-test/.
#  1. each AAR's classes.jar (and libs/*.jar) is unzipped into target/classes, which Maven puts on the main
#     compile class path and on every run class path
#  2. aapt compiles src/main/res (first, so it wins) overlaid with every AAR's res/ into one resource table and
#     writes R for the app, for com.misarel.hei.core and for each AAR package with resources (androidx.work.R ...);
#     packages whose R.java the first commit already holds (androidx.core) are left out
# usage: android-libs.sh <project.build.directory> <project.basedir> <framework-res.apk>
set -eu
T=$1; B=$2; FW=$3
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/android"
S=""; P="com.misarel.hei.core"
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qq -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt (v1) rejects the <id name=".."/> that newer AARs use in values: write it the old way
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
    S="$S -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ "$p" != "androidx.core" ]; then P="$P:$p"; fi
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
for a in "$T"/aar-test/*.aar; do
  if [ -f "$a" ]; then unzip -qq -o "$a" classes.jar -d "${a%.aar}"; fi
done
exec aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $S -A "$B/src/main/assets" \
  -I "$FW" --extra-packages "$P" -J "$T/generated-sources/r" -F "$T/android/resources.ap_"
