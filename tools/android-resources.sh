#!/usr/bin/env bash
# Turns the AARs that Maven copied to target/aars into what javac and Robolectric need:
# their classes into target/classes (test-only AARs into target/test-classes), their resources
# and the app's into R sources and target/resources.ap_ with Debian's aapt, and the config that
# tells Robolectric where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")/.."
BASE=$PWD
T=$BASE/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ] || ! command -v unzip >/dev/null; then
  SUDO=$([ "$(id -u)" = 0 ] && echo "" || echo sudo)
  $SUDO apt-get update -q && $SUDO apt-get install -y -q aapt android-framework-res unzip
fi

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/generated-sources/r" "$T/assets"
RES_ARGS=()
PACKAGES=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  case "$aar" in */test-aars/*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  work=$T/aar-res/$name
  if [ ! -d "$work" ]; then
    mkdir -p "$work"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
  fi
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$dest" >/dev/null || [ $? = 11 ]; fi
  done
  if [ "$dest" = "$T/classes" ] && [ -d "$work/assets" ]; then
    cp -r "$work/assets/." "$T/assets/"
  fi
  if [ "$dest" = "$T/classes" ] && [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    RES_ARGS+=(-S "$work/res")
    pkg=$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
  fi
done

[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" \
  -A "$T/assets" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.beldavex.mobile
PROPS
