#!/usr/bin/env bash
# Unpacks every AAR dependency (its classes into target/classes, where javac and surefire see them) and links
# the app's resources with every AAR's resources through Debian's aapt: R.java (the app's and each AAR's
# package) into target/generated-sources/r, the resource APK that Robolectric reads into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes src/main/assets
res=()
pkgs=()
for f in target/aar/*.aar; do
  d="$out/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -d target/classes -x 'META-INF/*'
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F target/resources.ap_ --extra-packages "$extra"
