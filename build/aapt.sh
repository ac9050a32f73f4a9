#!/usr/bin/env bash
# Makes the resource package that Robolectric loads, as the Android build would: the app's res and
# assets with the res of every AAR (copied by maven-dependency-plugin into target/aar), compiled
# by Debian's aapt against Debian's framework-res.apk. Puts each AAR's classes.jar on the class path
# (unzipped into target/classes) and writes Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt
fixed=$target/aar-res
rm -rf "$gen" "$fixed"

mkdir -p "$gen" "$fixed" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aar/$name
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  [ -d "$aar/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  # This framework-res is API 29: drop android:lStar (API 31) and write ids as this aapt reads them.
  mkdir -p "$fixed/$name"
  cp -r "$aar/res" "$fixed/$name/"
  find "$fixed/$name/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e '/android:lStar/d' \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res_args+=(-S "$fixed/$name/res")
  packages+=("$pkg")
done

assets=; [ -d "$root/src/main/assets" ] && assets="-A $root/src/main/assets"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" $assets \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
# src/main/java/com/fh/fh_tpl/R.java is the app's one R; aapt pins its ids through res/values/public.xml.
rm -f "$gen/com/fh/fh_tpl/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_custom_package=com.fh.fh_tpl
android_merged_manifest=$root/src/main/AndroidManifest.xml
PROPS
