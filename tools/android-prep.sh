#!/usr/bin/env bash
# Android build steps Maven lacks: unpacks the AARs copied to target/aar/{main,test} into the class
# folders, links the app's and the AARs' res/ with Debian's aapt (an R for each package) and writes
# Robolectric's test_config.properties. usage: android-prep.sh <basedir> <builddir>
set -euo pipefail
BASE=$(cd "$1" && pwd); mkdir -p "$2"; OUT=$(cd "$2" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$BASE/src/main/AndroidManifest.xml"
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "android-prep: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# AAR res are written for aapt2: rewrite the forms aapt 1 rejects
sanitize_res() {
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  find "$1" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

# android: attrs newer than API 29 (framework-res.apk) get a local stand-in attr android_X
FW_ATTRS="$OUT/framework-attrs.txt"
aapt dump resources "$FRAMEWORK" | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | LC_ALL=C sort -u > "$FW_ATTRS"
STUBS="$OUT/aapt-stub-res"; rm -rf "$STUBS"; mkdir -p "$STUBS/values"
declare -A stubbed=()
stub_unknown_android_attrs() {
  local a
  for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$1" --include='*.xml' | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | LC_ALL=C sort -u | LC_ALL=C comm -23 - "$FW_ATTRS"); do
    find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -e "s#<attr name=\"android:$a\"#<attr name=\"android_$a\"#g"
    stubbed[$a]=1
  done
}

EXPLODED="$OUT/aar-exploded"; rm -rf "$EXPLODED"; mkdir -p "$EXPLODED" "$OUT/classes" "$OUT/test-classes"
res_args=(); packages=()
for scope in main test; do
  dest="$OUT/classes"; [ "$scope" = test ] && dest="$OUT/test-classes"
  for aar in $(ls "$OUT/aar/$scope"/*.aar 2>/dev/null | sort); do
    dir="$EXPLODED/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$dest"; done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      sanitize_res "$dir/res"; stub_unknown_android_attrs "$dir/res"
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf "$OUT/classes/META-INF" "$OUT/test-classes/META-INF"
{ echo '<resources>'
  for a in "${!stubbed[@]}"; do echo "<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"; done
  echo '</resources>'; } > "$STUBS/values/aapt_stub_attrs.xml"

GEN="$OUT/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -S "$BASE/src/main/res" "${res_args[@]}" \
  -S "$STUBS" -A "$BASE/src/main/assets" -I "$FRAMEWORK" -J "$GEN" -F "$OUT/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"

cfg="$OUT/generated-test-resources/robolectric/com/android/tools"; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
PROPS
