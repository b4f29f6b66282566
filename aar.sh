#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (main and test), puts their classes where
# javac and Robolectric see them, and runs Debian's aapt over the app's and the AARs' res/ to make
# R (for the app and every library package) and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/test-config/com/android/tools
res_args=(); pkgs=()
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for aar in $T/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    out=$T/aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$out"; mkdir -p "$out"
    (cd "$out" && jar xf "$(readlink -f "../../../../$aar")")
    for j in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -e "$j" ] && (cd $dest && jar xf "$(readlink -f "../../$j")")
    done
    if [ $kind = main ]; then
      if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then res_args+=(-S "$out/res"); fi
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -f $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res_args[@]}" -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/resources.apk
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.apk
android_custom_package=com.garmelin.antennatool2
PROPS
