#!/bin/bash
# Puts the support-library aars into the build: their classes into target/classes
# (androidx.test's into target/test-aar-classes), and R for the app and the support
# packages plus target/resources.ap_ (for Robolectric) made by aapt from all resources.
set -e
target=$1; gen=$2; base=$(dirname "$0")/..
rm -rf "$target/aar-x" "$gen"; mkdir -p "$target/aar-x" "$gen" "$target/classes" "$target/test-aar-classes"
res=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar); dir="$target/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    out="$target/classes"; case $name in monitor-*|espresso-*) out="$target/test-aar-classes";; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview \
    -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
