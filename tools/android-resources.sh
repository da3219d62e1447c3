#!/usr/bin/env bash
# Maven build step (pom.xml, generate-sources): unpacks the AARs that Maven resolves but puts on
# no class path, links the app's and the AARs' resources with Debian's aapt, and writes the R
# sources and the test_config.properties through which Robolectric finds the resources.
# Usage: android-resources.sh <colon-separated AAR paths> <target dir>
set -euo pipefail
aars=$1 out=$2
rm -rf "$out/aar" "$out/aar-classes" "$out/generated-sources/r"
mkdir -p "$out/aar-classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=() pkgs=() i=0
IFS=: read -ra list <<< "$aars"
for aar in "${list[@]}"; do
  d=$out/aar/$((i++))
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/aar-classes"
  done
  if [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cp -r "$out/aar-classes/." "$out/test-classes/"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$out/resources.ap_" -m -J "$out/generated-sources/r"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=in.ixrotor
PROPS
