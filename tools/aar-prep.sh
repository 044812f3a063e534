#!/usr/bin/env bash
# Prepares AARs for a plain Maven build. maven-dependency-plugin:copy-dependencies has copied them
# to <aars-dir>/*.aar (it cannot unpack type aar itself); each x.aar is unzipped into <aars-dir>/x/.
#   classes   <aars-dir> <classes-out>
#       unzips every classes.jar and libs/*.jar of the AARs into <classes-out>
#   resources <aars-dir> <manifest> <r-java-out> <resource-apk-out> [<own-res-dir>]
#       runs aapt over the project's own res/ dir and the AARs' res/ dirs: R.java for each AAR
#       package (--extra-packages) and a resource APK that Robolectric can load (android_resource_apk in test_config.properties)
set -euo pipefail
shopt -s nullglob
mode=$1; aars=$2
for a in "$aars"/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; touch "$d"
  fi
done
case "$mode" in
  classes)
    out=$3; mkdir -p "$out"
    for a in "$aars"/*.aar; do
      d=${a%.aar}
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi
      done
    done
    ;;
  resources)
    manifest=$3; gen=$4; apk=$5; own=${6:-}
    framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
    command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt" >&2; exit 1; }
    [ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }
    res_args=(); pkgs=()
    if [ -n "$own" ] && [ -d "$own" ]; then res_args+=(-S "$own"); fi
    for a in "$aars"/*.aar; do
      d=${a%.aar}
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # Debian's aapt is aapt1 (Android 10) and links against the API 29 framework-res.apk:
        # rewrite aapt2-only <id name=".."/> tags and drop references to attrs newer than API 29.
        rm -rf "$d/res-aapt1"; cp -r "$d/res" "$d/res-aapt1"
        find "$d/res-aapt1" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
          -e 's#[[:space:]]android:lStar="[^"]*"##g' {} +
        res_args+=(-S "$d/res-aapt1")
      fi
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
      if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
    done
    extra=$(IFS=:; echo "${pkgs[*]}")
    rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
    aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" -I "$framework" \
      "${res_args[@]}" -J "$gen" --extra-packages "$extra" -F "$apk"
    # core's classes reference R.styleable.ColorStateListItem_android_lStar, dropped above: alias it
    # to the library's own lStar index so that the field exists.
    find "$gen" -name R.java -exec sed -i -E \
      's#^([[:space:]]*)public static int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' {} +
    ;;
  *) echo "usage: $0 classes|resources ..." >&2; exit 2;;
esac
