#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no .aar on a classpath, so this unpacks the AARs that
# maven-dependency-plugin copied to target/aars: their classes go to target/classes, their res goes with
# src/main/res through Debian's aapt into target/resources.ap_ and the libraries' R classes.
# Robolectric finds the manifest and that APK through com/android/tools/test_config.properties.
set -euo pipefail
t=target
rm -rf $t/aar-res $t/generated-sources/aapt
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
res=() pkgs=()
for aar in $t/aars/*.aar; do
  dir=$t/aar-res/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qqo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || [ $? = 11 ]
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor a format on a declare-styleable's android: attr
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f $t/classes/META-INF/MANIFEST.MF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $t/generated-sources/aapt --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# com.galvedex.R is handwritten (res/values/public.xml pins its ids)
rm -f $t/generated-sources/aapt/com/galvedex/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galvedex\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
