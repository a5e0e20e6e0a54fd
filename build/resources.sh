#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes into target/classes and
# makes R and target/resources.ap_ with Debian's aapt from the app's and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
out=$target/aar
gen=$target/generated-sources/r
mkdir -p "$out" "$target/classes" "$gen"

packages=()
res=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
        if [ -d "$dir/res" ]; then
            # Old aapt rejects some forms that newer tools accept: rewrite them in the copy.
            rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v3[0-9]-*
            find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
                -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' \
                -e '/<attr name="android:lStar"/d'
            if [ -d "$dir/res/layout" ]; then
                find "$dir/res" -path '*layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
            fi
            python3 build/dedupe_attrs.py "$dir/res"
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        res+=(-S "$dir/res")
        packages+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$gen" && mkdir -p "$gen"
# The app's id is com.dortaria.mallya.prod (BuildConfig.APPLICATION_ID), as Gradle's applicationId would make it;
# R and the classes stay in com.dortaria.mallya.
aapt package -f -m --auto-add-overlay --rename-manifest-package com.dortaria.mallya.prod --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" "${assets[@]}" -S src/main/res "${res[@]}"
# The framework-res that aapt links against predates android:lStar, so that styleable entry was dropped above;
# the libraries still read ColorStateListItem_android_lStar: point it at the app's lStar entry of the same item.
grep -rl 'int ColorStateListItem_lStar' "$gen" | xargs -r sed -i -E \
    's#^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#'
