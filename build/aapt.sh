#!/usr/bin/env bash
# Runs at generate-sources (pom.xml). Unpacks the Android libraries (.aar) that Maven copied to
# target/aars, puts their classes on the classpath (target/classes, tests' ones in
# target/test-classes), and runs Debian's aapt on the app's res plus every library's res: R for the
# app and, with the same ids, for each library package, and the resource apk that Robolectric reads
# through com/android/tools/test_config.properties.
# Usage: build/aapt.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools

if [ ! -f $t/aar-x/.done ]; then
  rm -rf $t/aar-x
  for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for aar in $t/aars/$scope/*.aar; do
      d=$t/aar-x/$scope/$(basename "$aar" .aar)
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
      done
      if [ -d "$d/res" ]; then
        # Debian's aapt predates two forms that newer libraries use: the API 31 attribute
        # android:lStar, and the <id name="x"/> shorthand.
        { grep -rlE 'android:lStar|<id name=' "$d/res" || true; } | xargs -r sed -i -E \
          -e '/<attr name="android:lStar"\/>/d' \
          -e 's|<id name="([^"]*)" */>|<item name="\1" type="id"/>|g'
      fi
    done
  done
  touch $t/aar-x/.done
fi

res=(); pkgs=()
for d in $t/aar-x/main/* $t/aar-x/test/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=net.lanretra.animemaker
PROPS
