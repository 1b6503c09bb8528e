#!/usr/bin/env bash
# Unpacks the AAR dependencies' classes onto the class path and runs Debian's aapt,
# which makes R (with the R classes of the AARs that read their own) and the resource package
# that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
T=$1; FRAMEWORK=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
unpack() {  # $1: folder of .aar files, $2: class output folder
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    unzip -qo "$d/classes.jar" -d "$2"
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"
res=(-S "$ROOT/src/main/res")
for d in "$T"/aars/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "${d%/}/res")
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" "${res[@]}" -A "$ROOT/src/main/assets" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview \
  -F "$T/resources.ap_"
cfg="$T/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.lormenix.anydana
PROPS
