#!/usr/bin/env bash
# Unpacks the support library's aars (copied to target/aars by Maven) and runs Debian's aapt once:
# it makes R for the app and for each library, and the resource package that Robolectric loads.
set -eu
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res") &&
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# Robolectric's own aars (androidx.test) give only their classes, to the tests
for aar in "$target"/test-aars/*.aar; do
  mkdir -p "$target/test-classes" && unzip -p "$aar" classes.jar > "$target/test.jar"
  unzip -q -o "$target/test.jar" -d "$target/test-classes" && rm "$target/test.jar"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
