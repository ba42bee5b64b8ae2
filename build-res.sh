#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts each AAR's classes into target/classes, then has aapt
# write R (for the app's package, the R aliases the code imports and each AAR's own package) and the
# resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
packages=(com.ixlevia.lib com.ixlevia.resources com.ixlevia.res com.ixlevia.library com.ixlevia.library.core
          com.ixlevia.core com.appsflyer.adx com.appsflyer.adx.custom androidx.appcompat androidx.core androidx.loader)
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    if [ ! -f "$dir/AndroidManifest.xml" ] || [ "$aar" -nt "$dir/AndroidManifest.xml" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../../aar/$name.aar")
        if [ -f "$dir/classes.jar" ]; then (cd $T/classes && jar xf "../aar-x/$name/classes.jar"); fi
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf $T/generated-sources/r/*
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    "${res[@]}" "${assets[@]}" -I $FRAMEWORK -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bestselfie.camerahd.filter
PROPS
