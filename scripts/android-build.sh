#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath
# has listed the AAR files: target/aars-main.txt (compile+runtime), target/aars-test.txt (all).
#  1. unzips every AAR; its classes.jar (+ libs/*.jar) goes into target/classes
#     (test-only AARs into target/test-classes), so javac and surefire see them;
#  2. runs Debian's aapt over src/main/res + every AAR's res/ -> R.java for the app and
#     for every library package, and a resource apk for Robolectric;
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
T="$BASE/target"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-unpacked" "$T/generated-sources/aapt"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
unpack() {  # $1 = aar file, $2 = class output dir
  local aar=$1 out=$2 name dir pkg
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out"; fi
  done
  rm -f "$out/module-info.class" "$out/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # AAR res/ is written for aapt2; make it palatable to aapt (v1):
    #  <id name="x"/>                           -> <item type="id" name="x"/>
    #  <attr format="float" name="android:alpha"/> inside a styleable -> <attr name="android:alpha"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"[[:space:]]*/>#<attr name="\1"/>#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"[[:space:]]*/>#<attr name="\1"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  fi
}
MAIN_AARS=$(tr ':' '\n' < "$T/aars-main.txt" | grep -v '^$' || true)
TEST_AARS=$(tr ':' '\n' < "$T/aars-test.txt" | grep -v '^$' || true)
for aar in $MAIN_AARS; do unpack "$aar" "$T/classes"; done
for aar in $TEST_AARS; do   # test-only AARs (androidx.test:monitor, espresso-idling-resource)
  grep -qxF "$aar" <<<"$MAIN_AARS" || unpack "$aar" "$T/test-classes"
done

# aapt (v1) can't resolve @id/x when x is only created by a @+id/x in another (or a later)
# file; aapt2 can. Declare every id used anywhere in a values file of the lowest priority.
mkdir -p "$T/aapt-ids/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for ((i = 1; i < ${#RES_ARGS[@]}; i += 2)); do grep -rhoE '@\+?id/[A-Za-z0-9_]+' "${RES_ARGS[$i]}" || true; done \
    | sed -E 's#^@\+?id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/aapt-ids/values/ids.xml"
RES_ARGS+=(-S "$T/aapt-ids")

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'com.torlarel.kikupartner' | paste -sd: -)
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/aapt" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.torlarel.kikupartner
EOF
echo "android-build.sh: $(ls "$T"/aar-unpacked | wc -l) AARs, R for ${#PKGS[@]} library packages"
