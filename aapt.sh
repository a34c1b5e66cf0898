#!/usr/bin/env bash
# Run by Maven (generate-sources), after it copied the AARs to target/aar: installs Capacitor from
# npm when missing, unpacks each AAR, puts its classes in target/classes, and links the app's,
# Capacitor's and the AARs' resources and assets with aapt into target/app.apk, writing the
# libraries' R classes (the app's own R.java is committed) to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
capacitor=node_modules/@capacitor/android/capacitor/src/main
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    [ -s "$dir/R.txt" ] || continue
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    # Their <id name=.../> declarations stand in src/main/res/values/ids.xml instead.
    case "$dir" in */lifecycle-runtime-*|*/lifecycle-viewmodel-*|*/savedstate-*) continue ;; esac
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${resources[@]}" -A src/main/assets -A "$capacitor/assets" \
    -J target/generated-sources/r --custom-package "${packages%%:*}" --extra-packages "${packages#*:}" \
    -F target/app.apk
