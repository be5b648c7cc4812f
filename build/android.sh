#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources): unpacks the AARs that Maven copied to
# target/aar, puts their classes on the class path (target/classes), runs aapt over the app's and
# the AARs' resources (R sources into target/r, binary resources into target/resources.ap_) and
# tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
target=$top/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools"
rm -rf "$target/r" && mkdir -p "$target/r"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --non-constant-id \
    --extra-packages "$extra" -m -J "$target/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
EOF
# the compile class path, for a quick javac check of single files
grep -q "$target/classes" "$target/cp.txt" || echo ":$target/classes" >> "$target/cp.txt"
exit 0
