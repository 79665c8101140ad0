#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks every AAR
# dependency, puts its classes.jar and libs/*.jar into the class output folders, and links the app's resources
# with the AARs' ones through Debian's aapt: R.java for the app and each AAR package, and the resource package
# and manifest that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$(readlink -f "$1")
base=$(cd "$(dirname "$0")/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # unpack <aar folder> <classes folder>; prints "<package> <res folder>" for each AAR
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aars/unpacked/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qq -o "$jar" -x "META-INF/*" -d "$2" 2>/dev/null || true
    done
    echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1) $dir/res"
  done
}

main=$(unpack "$target/aars/main" "$target/classes")
unpack "$target/aars/test" "$target/test-classes" > /dev/null

args=(-S "$base/src/main/res")
packages=()
while read -r package res; do
  [ -n "$package" ] && packages+=("$package")
  # play-services' androidx AARs declare the support library's resources again, with other formats:
  # their classes are used, their resources are not.
  case "$res" in */unpacked/androidx.*) continue ;; esac
  [ -d "$res" ] && [ -n "$(ls -A "$res")" ] && args+=(-S "$res")
done <<< "$main"
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${packages[@]}" | grep -vx com.prirero.android | sort -u | paste -sd: -)

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${args[@]}" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/prirero.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/prirero.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.prirero.android
EOF
