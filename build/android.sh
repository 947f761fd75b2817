#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by exec-maven-plugin from the project root.
#   android.sh main <framework-res.apk>: puts the classes of the compile AARs into target/classes and runs
#     aapt: R classes into target/generated-sources/r, resources into target/android/resources.ap_.
#   android.sh test: puts the classes of the test AARs (androidx.test:monitor) into target/test-classes.
set -euo pipefail
mode=$1
aars=target/aar/$mode
out=target/classes
[ "$mode" = test ] && out=target/test-classes
mkdir -p "$out"
res=() packages=()
for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
[ "$mode" = main ] || exit 0

apk=target/android/resources.ap_
gen=target/generated-sources/r
# aapt runs only when the manifest or a resource is newer than its last output.
if [ -f "$apk" ] && [ -z "$(find src/main/AndroidManifest.xml src/main/res src/main/assets "$aars" -newer "$apk" 2>/dev/null | head -n 1)" ]; then
    exit 0
fi
mkdir -p "$gen" target/android
extra=com.facebook:com.tushu.ads.sdk:com.aiming.mdt
for p in "${packages[@]}"; do extra="$extra:$p"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$2" -J "$gen" --extra-packages "$extra" -F "$apk"
