#!/bin/bash
# Called by the build from target/: unpacks the AARs that Maven copied (aar/ for the app, test-aar/
# for the tests), puts their classes beside the app's and the tests' classes, and lets Debian's aapt
# make R for the app and every library, and resources.ap_, the resource apk that Robolectric reads.
# Arguments: the app's main folder (AndroidManifest.xml, res/), framework-res.apk, R's folder.
set -e
main=$1 framework=$2 r=$3
unpack() { # unpack <aar folder> <classes folder>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../$(basename "$aar")")
        [ -e "$dir/classes.jar" ] && (cd "$2" && jar xf "../$dir/classes.jar")
    done
}
unpack aar classes
unpack test-aar test-classes
args=() packages=()
for dir in aar/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
    -I "$framework" -J "$r" -F resources.ap_ --extra-packages "$extra"
