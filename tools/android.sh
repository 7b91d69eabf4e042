#!/bin/bash
# Android build steps that plain Maven lacks. Run by exec-maven-plugin in generate-sources.
# usage: tools/android.sh <project basedir> <project build directory>
#  1. unzip each AAR copied by maven-dependency-plugin (target/aar/<groupId>.<artifactId>.aar,
#     test-only ones in target/aar-test/) into the folder of the same name less .aar;
#  2. expand every AAR's classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes),
#     which puts them on the compile, test and exec class paths;
#  3. aapt v1: R.java for the app package and for every AAR package that has resources
#     (target/generated-sources/r), and the binary resource package target/res.ap_ (read by Robolectric).
set -euo pipefail
base=$1
build=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

unpack() { # <folder of .aar files> <folder to expand their classes into>
  local dir=$1 out=$2 aar d name jar
  mkdir -p "$out"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    name=${d##*/}
    if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
      rm -rf "$d"
      unzip -qo "$aar" -d "$d"
      touch "$d/.unpacked"
    fi
    # a marker inside the class folder, so that deleting that folder expands the classes again
    if [ ! -f "$out/.aar-$name" ] || [ "$d/.unpacked" -nt "$out/.aar-$name" ]; then
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
      done
      touch "$out/.aar-$name"
    fi
  done
}
unpack "$build/aar" "$build/classes"
unpack "$build/aar-test" "$build/test-classes"

gen=$build/generated-sources/r
apk=$build/res.ap_
# skip aapt when nothing changed since the last run (keeps javac from recompiling everything)
if [ -f "$apk" ] && [ -d "$gen/com" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" \
     "$build/aar" -newer "$apk" -print -quit)" ] && { [ ! -d "$base/src/main/assets" ] || \
     [ -z "$(find "$base/src/main/assets" -newer "$apk" -print -quit)" ]; }; then
  echo "aapt: up to date"
  exit 0
fi
rm -rf "$gen"
mkdir -p "$gen"
res=(-S "$base/src/main/res")        # the first -S wins on duplicates: the app's own first
pkgs=()
for d in "$build"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "${d%/}/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -J "$gen" \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" "${assets[@]}" \
  -I "$framework" \
  --min-sdk-version 21 --target-sdk-version 28 \
  -F "$apk"
echo "aapt: R for com.evrino.hugo:$extra; $apk"
