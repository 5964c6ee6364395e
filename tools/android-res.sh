#!/usr/bin/env bash
# Called by exec-maven-plugin at generate-sources:
#   android-res.sh <basedir> <build dir> <android package>
# Needs (apt): aapt unzip python3.  Inputs prepared by maven-dependency-plugin at initialize:
#   target/aar-files/main/*.aar    compile/runtime AARs (copy-dependencies)
#   target/aar-files/test/*.aar    test-scope AARs (androidx.test:monitor)
#   the framework resources: Debian's framework-res.apk (4th argument)
set -euo pipefail
BASE=$1; T=$2; PKG=$3
FRAMEWORK=${4:-$T/android/framework}   # dir or apk holding the framework resources.arsc
A=$T/android; GEN=$T/generated-sources/r; TR=$T/generated-test-resources/robolectric
rm -rf "$GEN" "$TR" "$A/resources.ap_" "$A/AndroidManifest.xml"
mkdir -p "$A" "$GEN" "$TR" "$T/classes" "$T/test-classes"

# 0. unpack the AARs copied by maven-dependency-plugin:copy-dependencies
unpack_aars() { # kind
  local f n; rm -rf "$T/aars-$1"; mkdir -p "$T/aars-$1"
  for f in "$T/aar-files/$1"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); unzip -q -o "$f" -d "$T/aars-$1/$n"
  done
}
unpack_aars main; unpack_aars test

# 1. classes of every AAR onto the class path: unzip classes.jar (and libs/*.jar)
#    into target/classes (main) or target/test-classes (test); keep META-INF/*.kotlin_module.
explode() { # dir dest
  local d=$1 dest=$2 j
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$dest"
  done
  rm -f "$dest"/META-INF/MANIFEST.MF "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
  find "$dest" -name module-info.class -delete
}
for d in "$T"/aars-main/*/; do explode "$d" "$T/classes"; done
for d in "$T"/aars-test/*/; do [ -d "$d" ] && explode "$d" "$T/test-classes"; done

# 2. resource dirs (app first = highest priority) and the R packages of the libraries
RES=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aars-main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
  fi
done
# aapt2-only syntax in AAR res -> aapt v1 syntax
python3 "$BASE/tools/aar-res-compat.py" "$T"/aars-main/*/res
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

# 3. manifest placeholders
sed -e "s/\${packageName}/$PKG/g" -e "s/\${applicationId}/$PKG/g" "$BASE/src/main/AndroidManifest.xml" > "$A/AndroidManifest.xml"

ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

# 4. one aapt run: R.java for the app package and every library package + the resource APK
aapt package -f -m --auto-add-overlay \
  --min-sdk-version 21 --target-sdk-version 34 \
  -M "$A/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  --custom-package "$PKG" --extra-packages "$EXTRA" \
  -J "$GEN" -F "$A/resources.ap_"

# 5. Robolectric build-system config
mkdir -p "$TR/com/android/tools"
cat > "$TR/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res: $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R packages, $(find "$GEN" -name R.java | wc -l) R.java files"
