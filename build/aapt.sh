#!/usr/bin/env bash
# Links the app's res/ and assets with the res/ of the libraries' AARs (unpacked by Maven into
# target/aar/) using Debian's aapt (v1), into target/resources.ap_ for Robolectric, and generates
# R.java for the app and for every library package into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

# aapt v1 rejects some aapt2 idioms in the libraries' values files: rewrite them.
for f in "$target"/aar/*/res/values*/*.xml; do
    sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
        -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' \
        "$f"
done

# The support library AARs (needed by material-dialogs' classes) clash with androidx's res/.
libs=()
packages=()
for dir in "$target"/aar/*/; do
    name=$(basename "$dir")
    case "$name" in appcompat-v7-*|recyclerview-v7-*|support-compat-*) ;; *) [ -d "$dir/res" ] && libs+=(-S "$dir/res") ;; esac
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

# Ids that library layouts name with @id/ before any file defines them.
mkdir -p "$target/aar-ids/res/values"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$target"/aar/*/res --include='*.xml' | sed -E 's#@\+?id/##' | sort -u |
        sed -E 's#(.*)#    <item type="id" name="\1"/>#'
    echo '</resources>'
} > "$target/aar-ids/res/values/ids.xml"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${libs[@]}" -S "$target/aar-ids/res" \
    -A src/main/assets \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --custom-package org.torteren.enablevaani \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
