#!/bin/bash
# Build step for the Android parts Maven has no plugin for: puts the classes of each unpacked AAR
# on the class path, links the app's and the libraries' resources with Debian's aapt into R and
# an .ap_ file, and tells Robolectric where they are.
set -e
T="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=(-S "$ROOT/src/main/res")
PKGS=()
for a in "$T"/aar/*.aar; do
  d="${a%.aar}/"
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    # Debian's aapt knows ids only in the <item type="id"> form.
    find "$d" -path '*/res/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  fi
  out="$T/classes"
  case "$d" in *monitor*) out="$T/test-classes";; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*' >/dev/null || true; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" "${RES[@]}" -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.milatro.stringeex
PROPS
# The stand-in servers: a certificate for the test domains that the test JVM trusts, and a hosts
# file that sends those domains to this machine.
STUB_IP="${2:-127.0.0.1}"
if [ ! -f "$T/stub.jks" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=softphone.example \
    -ext SAN=dns:softphone.example,dns:*.softphone.example,dns:localhost \
    -storepass changeit -keypass changeit -keystore "$T/stub.jks" >/dev/null 2>&1
fi
{
  echo "127.0.0.1 localhost"
  for name in acme unknown signal; do echo "$STUB_IP $name.softphone.example"; done
} > "$T/hosts"
