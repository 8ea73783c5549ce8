#!/usr/bin/env bash
# Unpacks the AARs that Maven copied and puts their classes on the classpath; then one aapt run
# makes R for the app and for every library, and the resources apk that Robolectric reads.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK   (main AARs)
#        android-resources.sh TARGET_DIR test                (androidx.test AARs, test classpath)
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # aar folder, classes destination
    local from=$1 into=$2
    mkdir -p "$into"
    for aar in "$from"/*.aar; do
        [ -e "$aar" ] || continue
        local dir="$from/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$into"; fi
        done
    done
}

if [ "$2" = test ]; then
    unpack "$target/test-aars" "$target/test-aar-classes"
    exit 0
fi

unpack "$target/aars" "$target/classes"
packages=""; resdirs=()
for dir in "$target"/aars/unpacked/*/; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages${packages:+:}$pkg"
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$2" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages" -S "$base/src/main/res" "${resdirs[@]}"
