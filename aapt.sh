#!/usr/bin/env bash
# Unpacks the support AARs into target/classes and makes R with Debian's aapt (run by Maven at generate-sources).
set -e
t=${1:-target}
mkdir -p $t/classes/com/android/tools $t/generated-sources/r src/main/assets
res=() pkgs=
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename $a .aar)
  rm -rf $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes -x 'META-INF/*'
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs=$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages $pkgs -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
b=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  $(realpath $t)/resources.ap_ $b/src/main/AndroidManifest.xml $b/src/main/assets > $t/classes/com/android/tools/test_config.properties
