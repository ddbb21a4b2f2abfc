#!/bin/sh
# Called by Maven (generate-sources) from ${basedir}, after dependency:copy-dependencies
# copied the AARs to target/aar/<scope>/<groupId>.<artifactId>-<version>.aar: unzips their
# classes onto the class paths and makes R for the app and the libraries with Debian's aapt.
set -e
T=target; S=; P=
for a in $T/aar/*/*.aar; do
  d=${a%.aar}; unzip -qo "$a" -d "$d"
  case $a in */test/*) unzip -qo "$d/classes.jar" -d $T/test-classes; continue;; esac
  unzip -qo "$d/classes.jar" -d $T/classes
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p $T/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets -0 wav \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" -J $T/r -F $T/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lannotra.murottal.abu.bakar.alshatri\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
