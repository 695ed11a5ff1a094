#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AARs are copied to target/aar/{main,test}:
# unpacks each AAR, puts its classes on the class path, builds R and target/resources.ap_
# with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target

for scope in main test; do
    rm -rf "$t/aar-unpacked/$scope"
    mkdir -p "$t/aar-unpacked/$scope" "$t/aar/$scope"
    # Sorted, so com.android.support copies of shared android.support classes are written last.
    for aar in $(ls "$t/aar/$scope"/*.aar 2>/dev/null | sort); do
        name=$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$t/aar-unpacked/$scope/$name"
    done
done

mkdir -p "$t/classes" "$t/test-classes"
for dir in $(ls -d "$t"/aar-unpacked/main/* | sort); do
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
done
for dir in $(ls -d "$t"/aar-unpacked/test/* 2>/dev/null | sort); do
    # Only what the tests add: the main AARs are in target/classes already.
    [ -e "$t/aar/main/$(basename "$dir").aar" ] && continue
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/test-classes"
    done
done

# Library res (androidx.* left out: support 28 defines the same symbols) and every library package.
res_args=()
packages=()
for dir in $(ls -d "$t"/aar-unpacked/main/* | sort); do
    name=$(basename "$dir")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        [ -n "$pkg" ] && packages+=("$pkg")
        case "$name" in
            androidx.*) ;;
            *) res_args+=(-S "$dir/res") ;;
        esac
    fi
done

rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.selrira.lockphotovideo
EOF
