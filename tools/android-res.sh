#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) from the project root.
# Input: target/aar/*.aar (copied there by maven-dependency-plugin).
#  1. unpacks each AAR's classes.jar into target/classes (androidx.test ones, which Robolectric needs,
#     into target/test-classes),
#  2. compiles src/main/res + every AAR's res/ with aapt into target/resources.ap_ and R.java files
#     (the app's R plus one R per AAR package) under target/generated-sources/aapt,
#  3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Needs Debian's packages aapt and android-framework-res.
set -euo pipefail
T="$PWD/target"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"
  unzip -qo "$aar" -d "$x"
  case "$name" in
    androidx.test*) classes="$T/test-classes" ;;
    *) classes="$T/classes" ;;
  esac
  unzip -qo "$x/classes.jar" -d "$classes"
  for lib in "$x"/libs/*.jar; do
    if [ -e "$lib" ]; then unzip -qo "$lib" -d "$classes"; fi
  done
  [ "$classes" = "$T/classes" ] || continue
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then res_args+=(-S "$x/res"); fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# The first -S wins when a resource is defined twice: the app's own res comes first.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
