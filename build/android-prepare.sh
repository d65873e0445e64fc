#!/usr/bin/env bash
# Puts the AndroidX AARs on Maven's class path and builds R and the resource table with Debian's aapt2.
# Called by maven-antrun-plugin in the initialize phase: android-prepare.sh <basedir> <target dir>.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$target/android-prepare.stamp

if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$target/aars" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi

unpack() { # <aar folder> <classes folder>
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
rm -rf "$target/aar"
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

flat=$target/aapt
rm -rf "$flat"; mkdir -p "$flat"
packages=()
inputs=()
for aar in "$target"/aars/main/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  # framework-res.apk is API 29 and lacks android:lStar (API 31), which Compose never reads.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
  aapt2 compile --dir "$dir/res" -o "$flat/$(basename "$dir").flata"
  inputs+=(-R "$flat/$(basename "$dir").flata")
done
aapt2 compile --dir "$base/src/main/res" -o "$flat/app.flata"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)

rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt2 link --auto-add-overlay --non-final-ids -I "$framework" \
  --manifest "$base/src/main/AndroidManifest.xml" \
  --custom-package com.ralderel.mototaller --extra-packages "$extra" \
  --java "$target/generated-sources/r" -o "$target/resources.ap_" \
  "${inputs[@]}" -R "$flat/app.flata"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ralderel.mototaller
EOF
touch "$stamp"
