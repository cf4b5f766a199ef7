#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs and the
# ViewPagerIndicator apklib, puts their classes on the class paths, links all resources with
# Debian's aapt (which writes R for the app and both libraries) and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
LIBS=$T/android-libs
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets
res_dirs=()
for aar in $LIBS/main/*.aar; do
  d=$LIBS/unpacked/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && res_dirs+=(-S "$d/res")
done
for aar in $LIBS/test/*.aar; do
  d=$LIBS/unpacked/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/test-classes
done
vpi=$LIBS/viewpagerindicator
rm -rf $vpi; mkdir -p $vpi; unzip -q -o $LIBS/main/library-*.apklib -d $vpi
# Its private hasDividerBeforeChildAt(int) clashes with a hidden method of android-all's LinearLayout.
sed -i 's/hasDividerBeforeChildAt/vpiHasDividerBeforeChildAt/g' $vpi/src/com/viewpagerindicator/IcsLinearLayout.java
# The app's resources come first so that they win over the libraries'.
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:com.viewpagerindicator \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -S $vpi/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=org.zalvafen.easycall
PROPS
