#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aars, puts their classes into target/aar-classes and target/classes (Maven puts no AAR on a class path), and runs
# Debian's aapt over the app's and the AARs' res to make R.java and the packaged resources that
# Robolectric loads (target/resources.ap_).
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar" "$out/aar-classes" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/aar-classes" "$out/classes" "$out/generated-sources/r"
args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" -S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/aar-classes"
    fi
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/aar-classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
cp -r "$out/aar-classes/." "$out/classes/"
extra=$(IFS=:; echo "${packages[*]}")
aapt "${args[@]}" --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
