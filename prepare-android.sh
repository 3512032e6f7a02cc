#!/usr/bin/env bash
# Run by Maven (generate-sources). Fetches Capacitor's Android core from the npm registry, unpacks
# the AARs that Maven copied into target/aar (classes into target/classes, test ones into
# target/test-classes), links every resource with Debian's aapt into target/res.apk, and tells
# Robolectric where the APK, manifest and assets are.
set -euo pipefail
cd target
if [ ! -d npm ]; then
  npm pack -q @capacitor/android@3.9.0
  mkdir npm && tar xzf capacitor-android-3.9.0.tgz -C npm
fi
cap=npm/package/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
pkgs=
for a in aar/*.aar test-aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -q "$a" -d "$d"
  out=classes; [ "${a%%/*}" = test-aar ] && out=test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  if [ "$out" = classes ] && [ -d "$d/res" ]; then
    # Debian's aapt rejects <id name="x"/>; <item type="id" name="x"/> means the same.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
    pkgs+=${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
rm -rf assets && mkdir -p assets gen && cp -r ../src/main/assets/. $cap/assets/. assets/
# R.java for jp.galdalor.places is given; aapt writes R only for Capacitor and the libraries.
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A assets -F res.apk -J gen \
  --custom-package com.getcapacitor.android --extra-packages "$pkgs"
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/res.apk
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_custom_package=jp.galdalor.places
EOF
