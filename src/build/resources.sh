#!/usr/bin/env bash
# Puts the AARs' classes where javac and Surefire see them and links the app's resources with
# Debian's aapt: R for the app in package support and for each library package with resources.
# Called by Maven (antrun, generate-sources) as: resources.sh <project dir> <target dir>
set -euo pipefail
base=$1 target=$2
unpack() { # unpack <folder of copied AARs> <folder to unpack them into> <classes folder>
  for aar in $(find "$1" -name '*.aar' | sort); do
    dir=$2/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$3"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # exit code 11: the jar has no manifest to leave out
      if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$3" 2>/dev/null || [ $? -eq 11 ]; fi
    done
  done
}
unpack "$target/aars/main" "$target/aar" "$target/classes"
unpack "$target/aars/test" "$target/aar-test" "$target/test-classes"
# aapt v1 takes no <id name="x"/> shorthand
grep -rlE '<id name=' "$target/aar" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
res=() packages=()
for dir in $(find "$target/aar" -mindepth 1 -maxdepth 1 -type d | sort); do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$target/android-14" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" --custom-package support \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=support
PROPS
