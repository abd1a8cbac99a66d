#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes in target/classes, runs aapt once for R and target/resources.ap_, and writes the
# Robolectric test config that points at them.
set -e
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-config/com/android/tools
res=()
packages=()
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d $t/classes
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I $framework -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
cat > $t/test-config/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.garmerix.drgps
END
