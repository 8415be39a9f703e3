#!/usr/bin/env bash
# Android resource step for a Gradle-less Maven build (run by exec-maven-plugin in generate-sources).
# Input : target/aar/main/*.aar, target/aar/all/*.aar (copied by maven-dependency-plugin)
# Output: target/aar-main.jar, target/aar-test.jar (merged classes.jar of compile / test-only AARs)
#         target/generated-sources/r/**/R.java  (app package, com.example.cubeassistant, each AAR package with a non-empty R.txt)
#         target/resources.ap_                  (binary resources for Robolectric)
#         target/test-classes/com/android/tools/test_config.properties
#         target/native/libopencv_java4.so      (for -Djava.library.path)
set -euo pipefail
PKG="$1"; ARCH="$2"; OPENCV_JAR="$3"
BASE="$(pwd)"; T="$BASE/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
EXTRA_PKGS="com.example.cubeassistant"   # the older copy of the screens uses unqualified R too

rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/native" "$T/resources.ap_" "$T/aar-main.jar" "$T/aar-test.jar"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/native" "$T/assets"

manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
unjar() { unzip -q -o "$1" -d "$2"; rm -f "$2/META-INF/MANIFEST.MF"; }

RES_ARGS=()
rm -rf "$T/aar-cls"; mkdir -p "$T/aar-cls/main" "$T/aar-cls/test"
for aar in "$T"/aar/main/*.aar; do             # compile-scope AARs
  d="$T/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  unjar "$d/classes.jar" "$T/aar-cls/main"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unjar "$j" "$T/aar-cls/main"; done
  # an R class for the AAR's own package (from its manifest) if its classes can use one (R.txt non-empty)
  if [ ! -e "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
    EXTRA_PKGS="$EXTRA_PKGS:$(manifest_pkg "$d/AndroidManifest.xml")"
  fi
  if [ -d "$d/res" ]; then
    # aapt2-era AARs write <attr format="x" name="android:y"/> inside declare-styleable;
    # aapt (v1) reads that as a redefinition of a framework attr ("has already been defined").
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
done
for aar in "$T"/aar/all/*.aar; do              # test-scope-only AARs (androidx.test:monitor, ...)
  [ -e "$T/aar/main/$(basename "$aar")" ] && continue
  d="$T/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  unjar "$d/classes.jar" "$T/aar-cls/test"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unjar "$j" "$T/aar-cls/test"; done
done
# One jar per scope. (A jar, not a class directory: kotlin-maven-plugin fails to resolve nested
# supertypes such as TaskStackBuilder.SupportParentable when they sit in target/classes.)
jar cf "$T/aar-main.jar" -C "$T/aar-cls/main" .
jar cf "$T/aar-test.jar" -C "$T/aar-cls/test" .

ASSETS="$T/assets"; [ -d "$BASE/src/main/assets" ] && ASSETS="$BASE/src/main/assets"

# First -S wins; later -S dirs are overlays (--auto-add-overlay adds resources only they define).
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA_PKGS" \
  -F "$T/resources.ap_"
set +x

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS


unzip -p "$OPENCV_JAR" "nu/pattern/opencv/linux/$ARCH/libopencv_java490.so" > "$T/native/libopencv_java4.so"
echo "build-res: $(echo "$EXTRA_PKGS" | tr ':' '\n' | wc -l) extra R packages, ${#RES_ARGS[@]} AAR -S args"
