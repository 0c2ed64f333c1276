#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs (their classes
# into the class path, their res for aapt), makes R.java and the resources apk with Debian's aapt,
# writes Robolectric's test_config.properties, and makes the keystore of the stand-in backend
# (stubs/) for every host name in stubs/hosts.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for kind in main test; do
  dest=$T/classes
  [ $kind = test ] && dest=$T/test-classes
  for a in "$T"/aars/$kind/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ $kind = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.eldevo.smartseeker
PROPS
if [ ! -f "$T/stubs.jks" ]; then
  san=$(grep -v '^#' stubs/hosts | tr ' ' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -noprompt -keystore "$T/stubs.jks" -storepass changeit -keypass changeit \
    -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "SAN=$san" >/dev/null
fi
