#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: Maven puts no AAR on a class path and there is no Android
# Gradle plugin here, so this unpacks each AAR's classes into target/classes, links the app's and
# the AARs' resources with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
deps="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
target="$root/target"
aars="$target/aars"
rm -rf "$aars" "$target/r-gen"
mkdir -p "$aars" "$target/classes" "$target/r-gen" "$target/test-classes/com/android/tools"

res_args=()
packages=()
while IFS='=' read -r key path; do
    [[ "$key" == *':aar' && "$path" == *.aar ]] || continue
    name="$(basename "$path" .aar)"
    dir="$aars/$name"
    unzip -q -o "$path" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt is older than these resources: rewrite what it cannot read.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"( )?/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"( )?/>#<attr name="android_lStar" format="float"/>#g' \
            -e 's#@android:color/system_[a-z0-9_]+#\#FF808080#g' \
            -e 's#@android:dimen/system_app_widget_[a-z_]+#16dp#g' {} +
        find "$dir/res" -path '*/values-v3*' -name '*.xml' -exec sed -i -E \
            -e '/<item name="android:clipToOutline">/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done < <(sed 's/\\:/:/g' "$deps")

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$target/r-gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app's own R.java is committed; only the libraries' R classes are compiled here.
rm -f "$target/r-gen/it/ixbenia/fueltrack/R.java"
find "$target/r-gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=it.ixbenia.fueltrack
PROPS
