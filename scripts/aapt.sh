#!/bin/bash
# Run by Maven (exec-maven-plugin) after the AARs are copied: unpacks them, puts their classes on the class
# paths and compiles the app's res with the libraries' res through aapt, writing R for the app and
# each library package and target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1 framework=$2
base=$(dirname "$target")
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/lib-res"
for a in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    d=${a%.aar} classes=$target/classes
    [[ $a == */aar-test/* ]] && classes=$target/test-classes
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$classes"
done
res=() pkgs=()
for d in "$target"/aar/*/; do
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    out="$target/lib-res/$(basename "$d")"
    rm -rf "$out" && cp -r "$d/res" "$out"
    # aapt reads API 29 and aapt2's merged XML: drop what only later APIs define and rewrite the
    # rest into aapt's forms (listed in README).
    rm -rf "$out"/*-v3[0-9]*
    find "$out" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' \
        -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/' -e 's/"@id\//"@+id\//g' \
        -e 's/<dimen name="\([^"]*\)">\([0-9.]*%\)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/' {} +
    res+=(-S "$out")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
# Core's compiled code reads the dropped android:lStar's index: give it the app's own lStar slot, which no
# resource sets, so the colour lists keep their API 29 look.
find "$target/generated-sources/r" -name R.java -exec sed -i \
    's/^\( *public static final int ColorStateListItem\)_lStar = \([0-9]*\);/&\n\1_android_lStar = \2;/' {} +
