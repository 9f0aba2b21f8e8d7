#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources; args: basedir, build dir) after
# maven-dependency-plugin (initialize) has copied the AARs into target/aar-files/ and
# target/test-aar-files/ and the tool jars into target/tools/.
#  1. makes a copy of kotlin-android-extensions-1.7.21.jar whose shaded IntelliJ references
#     (org.jetbrains.kotlin.com.intellij.*) point at com.intellij.* as in kotlin-compiler;
#  2. explodes every AAR's classes.jar (and libs/*.jar) into target/classes, the only compile
#     class path entry a build can fill during the same Maven 3.8 run (test AARs: into
#     target/test-aar-classes, which surefire adds);
#  3. runs aapt once to make R.java (app + every AAR package) and the resources apk
#     that Robolectric loads (android_resource_apk in test_config.properties);
#  4. runs aidl over src/main/aidl.
set -euo pipefail
BASEDIR=$1
TARGET=$2
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
TOOLS=$TARGET/tools

# 1. relocated compiler plugin
java -cp "$TOOLS/asm.jar:$TOOLS/asm-commons.jar" "$BASEDIR/tools/Relocate.java" \
  "$TOOLS/kotlin-android-extensions.jar" "$TOOLS/kotlin-android-extensions-unshaded.jar"

# 2. AARs: unzip each (copied by maven-dependency-plugin:copy-dependencies), explode its classes
unzip_aars() { # $1 = dir of .aar files, $2 = dir to unzip them into (one sub dir each)
  rm -rf "$2"; mkdir -p "$2"
  for f in "$1"/*.aar; do
    if [ -f "$f" ]; then unzip -o -q "$f" -d "$2/$(basename "$f" .aar)"; fi
  done
}
unzip_aars "$TARGET/aar-files" "$TARGET/aars"
unzip_aars "$TARGET/test-aar-files" "$TARGET/test-aars"
explode() { # $1 = dir holding unpacked AARs, $2 = destination
  mkdir -p "$2"
  for aar in "$1"/*/; do
    for j in "$aar/classes.jar" "$aar"/libs/*.jar; do
      # exit code 11 = nothing to extract (e.g. support-v4's classes.jar holds only META-INF)
      if [ -f "$j" ]; then
        unzip -o -q "$j" -d "$2" -x 'META-INF/*' >/dev/null 2> >(grep -v 'filename not matched' >&2) \
          || [ $? -eq 11 ]
      fi
    done
  done
}
explode "$TARGET/aars" "$TARGET/classes"
explode "$TARGET/test-aars" "$TARGET/test-aar-classes"

# 3. aapt
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
rm -rf "$GEN" && mkdir -p "$GEN" "$OUT"
RES_ARGS=(-S "$BASEDIR/src/main/res")
PKGS=()
for aar in "$TARGET"/aars/*/; do
  if [ -d "$aar/res" ]; then RES_ARGS+=(-S "$aar/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  # me.dm7.barcodescanner.zxing.R is kept in src/main/java as it is
  if [ -n "$pkg" ] && [ "$pkg" != me.dm7.barcodescanner.zxing ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(printf "%s\n" "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

# 4. aidl
AIDL_GEN=$TARGET/generated-sources/aidl
rm -rf "$AIDL_GEN" && mkdir -p "$AIDL_GEN"
find "$BASEDIR/src/main/aidl" -name 'I*.aidl' | while read -r f; do
  aidl -I"$BASEDIR/src/main/aidl" -o"$AIDL_GEN" "$f"
done
