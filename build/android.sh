#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the .aar libraries onto the class paths,
# makes every R class and the resource APK with Debian's aapt, and writes the file Robolectric reads
# to find the manifest and that APK.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
X=$T/aar-x
rm -rf "$X" "$T/gen" && mkdir -p "$X" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=() assets=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  out=$T/test-classes; [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=".."/> nor attributes that framework-res lacks.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/ android:lStar="[^"]*"//g' -e '/name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^$' | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$T/gen" -F "$T/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.brivaren.scanner
EOF
