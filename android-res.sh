#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks each AAR that target/aars.txt lists
# (classes into target/classes, resources into target/aars), then Debian's aapt makes the
# R classes and target/android/resources.ap_ from src/main/res merged with the AARs' resources.
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
rm -rf "$T/classes" "$T/aars" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/classes" "$T/aars" "$T/generated-sources/r" "$T/android"

# Framework attrs that the Debian framework-res.apk (API 29) knows.
aapt dump resources "$FRAMEWORK" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$T/android/framework-attrs.txt"

res_dirs=()
packages=()
for aar in $(tr ':' '\n' < "$T/aars.txt"); do
    dir="$T/aars/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$dir/res" ]; then
        for values in "$dir"/res/values*/*.xml; do
            [ -f "$values" ] || continue
            # aapt v1 reads ids only in the <item type="id"> form.
            sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' "$values"
            # Framework attrs newer than framework-res.apk become local attrs of the same R field name.
            for attr in $(grep -o '<attr name="android:[A-Za-z0-9_]*"' "$values" | sed 's/.*android:\([A-Za-z0-9_]*\)"/\1/' | sort -u); do
                if ! grep -qx "$attr" "$T/android/framework-attrs.txt"; then
                    sed -i "s/<attr name=\"android:$attr\"[^>]*\/>/<attr name=\"android_$attr\" format=\"float\"\/>/g" "$values"
                fi
            done
        done
        res_dirs+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/android/resources.ap_"
