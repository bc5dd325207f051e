#!/bin/bash
# Android build steps that Maven has no plugin for: unpacks the AARs onto the class paths,
# links the resources with Debian's aapt (R classes and the resource apk for Robolectric)
# and copies the sources that are in the build (all of src/main/java less build/outside-build.txt).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = folder of AARs, $2 = classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != $T/aars/main ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      # aapt v1 knows neither android:lStar nor the short <id name=".."/>
      if [ -d "$dir/res" ]; then
        # Debian's framework-res is older than API 31: drop the folders for newer platforms
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/<attr name="android:lStar"/d; s/ android:lStar="[^"]*"//g' || true
        grep -rlE '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
      fi
      touch "$dir/.done"
    fi
    mkdir -p "$2"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]; fi
      # Kotlin finds a library's top-level functions (Column, fadeIn...) through its module file
      if [ -f "$jar" ]; then unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || [ $? -eq 11 ]; fi
    done
  done
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes

# resources: the app's own, then each AAR's
res_args=(-S src/main/res)
packages=ru.jalnezo.simedpatientcommon
for dir in $T/aar/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r $T/assets
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  --extra-packages "$packages" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_
# androidx.core's code reads the attribute that was dropped above
core_r=$T/generated-sources/r/androidx/core/R.java
if [ -f $core_r ] && ! grep -q ColorStateListItem_android_lStar $core_r; then
  sed -i 's/\(\s*\)public static final int ColorStateListItem_lStar=\([^;]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' $core_r
fi

# Robolectric reads the linked resources from here
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ru.jalnezo.donmed
PROPS

# the sources in the build
rm -rf $T/app-sources; mkdir -p $T/app-sources
tar -C src/main/java -cf - --exclude-from=build/outside-build.txt . | tar -C $T/app-sources -xf -
