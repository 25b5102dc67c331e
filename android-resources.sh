#!/usr/bin/env bash
# Puts each unpacked AAR's classes on the class path and makes R and the resource package
# (for Robolectric) with Debian's aapt, as Maven itself knows nothing of Android resources.
set -euo pipefail
cd "$(dirname "$0")"
aar=target/aar
mkdir -p target/classes target/generated-sources/r
args=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=com.getcapacitor.android
for file in "$aar"/*.aar; do
    dir=${file%.aar}
    [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
    # aapt 1 does not take <id name="x"/>.
    { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0r sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g'
    args+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml \
    -I target/android-all-14.jar "${args[@]}" -J target/generated-sources/r -F target/resources.ap_
