#!/usr/bin/env bash
# Unpacks the library AARs, compiles the app's resources with Debian's aapt (which also makes R for
# the app and for every library package) and tells Robolectric where the manifest and resources are.
# Run by Maven (generate-sources) from the project's root.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    # javac never sees an AAR: its classes (the test libraries' too) join the class path
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] || continue
    # aapt v1 can't read three things these AARs hold; plain text rewrites of the unpacked copy:
    # <id name="x"/> in values, a format on an android: attr in a styleable, and @id/x defined further down
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^meltetor.ework$' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/ework.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/ework.ap_
android_custom_package=meltetor.ework
PROPS
