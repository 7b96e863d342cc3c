#!/usr/bin/env bash
# Unpacks the AARs (classes to target/classes, res to aapt), runs Debian's aapt for R and the
# resource apk, and writes the config that Robolectric reads.
# Usage: android-prep.sh <basedir> <app-package>
set -euo pipefail
B=$(cd "${1:-.}" && pwd); APP_PKG=${2:?app package}; T=$B/target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S_ARGS=(); [ -d "$B/src/main/res" ] && S_ARGS=(-S "$B/src/main/res")   # app res first: it wins
PKGS=()
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do          # AAR classes -> target/classes
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
  done
  case "$(basename "$d")" in androidx.*) ;; *)            # androidx res clash with the support res
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi ;;
  esac
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${S_ARGS[@]}" "${ASSETS[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA"
find "$T/generated-sources/r" -name Manifest.java -delete   # the sources hold com.belbetix.mmg.Manifest
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
