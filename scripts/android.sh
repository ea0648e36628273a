#!/usr/bin/env bash
# Android part of the build: unpacks each AAR, puts its classes.jar into target/classes,
# links the resources with Debian's aapt (R.java for the app and each library package, and
# the resource apk that Robolectric loads), and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1
target=$base/target
fwres=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar file, folder, classes folder
  local dir=$2/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then (cd "$3" && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]); fi
}
for aar in "$target"/aar/*.aar; do unpack "$aar" "$target/aar" "$target/classes"; done
for aar in "$target"/aar-test/*.aar; do [ -e "$aar" ] && unpack "$aar" "$target/aar-test" "$target/test-classes"; done

res=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -d "$dir/res" ] && [ -n "$pkg" ] && packages+=("$pkg")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$fwres" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1 | grep -v 'Invalid ID 0x00000000' || true
[ -f "$target/resources.ap_" ]

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.brarodor.acc
PROPS
