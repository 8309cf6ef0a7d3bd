#!/bin/bash
# Unpacks the AAR dependencies into target/ and makes R and the resources file with Debian's aapt.
# The support-library AARs get R classes but no res: AndroidX holds the same names.
set -e
cd target
mkdir -p classes r test-classes/com/android/tools
S=() P=()
for f in aar/*.aar; do
  d=${f%.aar}
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$p" = androidx.cardview ] || P+=("$p")
  case $f in aar/com.android.support.*) continue;; esac
  [ -d "$d/res" ] || continue
  sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml 2>/dev/null || true
  S+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${S[@]}" -J r \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -F app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.belnevia.opdoubleopen\n' \
  "$PWD/app.ap_" "$PWD/../src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
