#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aars,
# builds the resource apk with Debian's aapt, writes each library's R class and Robolectric's
# test_config.properties, and pours every classes.jar into target/classes.
set -euo pipefail
t="$PWD/target"
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

packages=()
res=()
for a in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
done

# aapt v1 reads neither <id name=".."/> nor a format on an android: attr.
find "$t/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' {} +

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app's own R is the checked-in src/main/java/bg/studio24/studio24_pro/R.java.
rm "$t/generated-sources/r/bg/studio24/studio24_pro/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=bg.studio24.studio24_pro
EOF
