#!/usr/bin/env bash
# Android build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, lays out the assets (src/main/assets plus the
# http-server package from npm), compiles the resources with aapt into target/resources.ap_ and
# the libraries' R classes into target/generated-sources/r, and writes Robolectric's test_config.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
pkg=org.dortanix.fileserver

rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets"
rm -rf "$t/classes/org/dortanix" "$t/test-classes/org/dortanix"  # rebuilt
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/assets"

# AARs: classes into target/classes, res rewritten for aapt1
ress=()
extra=()
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar/$n
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' \
      -e 's#android:lStar="[^"]*"##g' {} +
    ress+=(-S "$d/res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Assets: the app's own, then http-server and its dependencies under nodejs-project
cp -r "$base/src/main/assets/." "$t/assets/"
npmdir=$t/npm
if [ ! -d "$npmdir/node_modules/http-server" ]; then
  mkdir -p "$npmdir"
  cp "$base/tools/nodejs/package.json" "$base/tools/nodejs/package-lock.json" "$npmdir/"
  (cd "$npmdir" && npm ci --omit=dev --no-audit --no-fund --loglevel=error)
fi
mkdir -p "$t/assets/nodejs-project/http-server" "$t/assets/nodejs-project/node_modules"
cp -r "$npmdir/node_modules/http-server/." "$t/assets/nodejs-project/http-server/"
for m in "$npmdir"/node_modules/*; do
  [ "$(basename "$m")" = http-server ] || cp -r "$m" "$t/assets/nodejs-project/node_modules/"
done
cp -r "$base/src/main/assets/nodejs-project/." "$t/assets/nodejs-project/" 2>/dev/null || true

aapt package -f -m --auto-add-overlay \
  --ignore-assets '!.svn:!.git:!.ds_store:!*.scc:!CVS:!thumbs.db:!picasa.ini:!*~' \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${ress[@]}" -A "$t/assets" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

# The committed R.java is the app's R
rm -f "$t/generated-sources/r/${pkg//.//}/R.java"
# androidx.core reads ColorStateListItem_android_lStar, which aapt1 cannot make (API 31)
grep -rl 'ColorStateListItem_lStar' "$t/generated-sources/r" | while read -r f; do
  v=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9x]*\);.*/\1/p' "$f" | head -1)
  grep -q ColorStateListItem_android_lStar "$f" ||
    sed -i "0,/int ColorStateListItem_lStar/s//int ColorStateListItem_android_lStar = $v; public static final int ColorStateListItem_lStar/" "$f"
done

# Explicit folder entries, so AssetManager.list() sees the asset folders under Robolectric
(cd "$t" && find assets -mindepth 1 -type d | sort | zip -q resources.ap_ -@)

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
