#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that Maven copied to target/aar on
# the class path, links their resources and the app's with Debian's aapt into target/resources.ap_
# and the library R classes, and writes the test config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=()
pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  # Robolectric brings these two for the tests only.
  case $name in monitor-*|espresso-*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids in values only as <item type="id">.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # Debian's framework is API 29, without android:lStar: core gets a local attribute instead.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# The API 29 framework has no "specialUse" service type either: aapt links the manifest without it.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" \
  -S src/main/res "${res[@]}" -I "$FRAMEWORK" --min-sdk-version 24 --target-sdk-version 34 \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R stays the one in src/main/java; public.xml gives it the same ids.
rm "$T/generated-sources/r/com/drarivia/jsq/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.drarivia.jsq
CONFIG
