#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars (their classes onto the class
# path, their res/ for aapt), then makes R and the resource apk that Robolectric reads.
set -euo pipefail
framework_apk="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-res"
res_args=()
unpack() { # aar, classes dir
  local aar="$1" dir="$t/aar-res/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x "META-INF/*"; fi
  done
}
for aar in "$t"/aars/main/*.aar; do
  unpack "$aar" "$t/classes"
  dir="$t/aar-res/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
done
# Test-only AARs (androidx.test's monitor, which Robolectric needs): classes only.
for aar in "$t"/aars/test/*.aar; do
  if [ ! -f "$t/aars/main/$(basename "$aar")" ]; then unpack "$aar" "$t/test-classes"; fi
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework_apk" -J "$t/generated-sources/r" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
  -F "$t/resources.ap_"
