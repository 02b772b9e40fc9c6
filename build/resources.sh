#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory: unpacks every AAR (target/aars, copied there by
# maven-dependency-plugin), puts their classes on the class path through target/classes, compiles the app's
# resources with each AAR's res through Debian's aapt into target/resources.ap_ and writes the
# R classes, and tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=${1:-target}
gen=$out/generated-sources/r
mkdir -p $out/classes $out/aar $gen $out/test-classes/com/android/tools

res=()
pkgs=()
for file in $out/aars/*.aar; do
  dir=$out/aar/$(basename "$file" .aar)
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done
for aar in $out/aar/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  done
  if [ -d "$aar"res ]; then res+=(-S "$aar"res); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $gen && mkdir -p $gen
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F $out/resources.ap_

cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_custom_package=com.solsalio.kl
PROPS
