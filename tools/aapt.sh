#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes (classes.jar and libs/*.jar) into the
# build's classes folder, and makes R.java for the app and for every AAR package that has
# resources, with the resources APK that Robolectric reads.
# Usage: aapt.sh AARS_DIR CLASSES_DIR GENERATED_SOURCES_DIR OUTPUT_APK FRAMEWORK_RES_APK
set -euo pipefail
aars="$1"; classes="$2"; gen="$3"; apk="$4"; framework="$5"
root="$(cd "$(dirname "$0")/.." && pwd)"
args=(); packages=()
mkdir -p "$classes" "$gen" "$(dirname "$apk")"
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  if [ ! -f "$dir/.unpacked" ] || [ ! -d "$classes/androidx" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d "$classes" 2>/dev/null || true; fi
    done
    touch "$dir/.unpacked"
  fi
  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$framework" -J "$gen" -F "$apk"
