#!/usr/bin/env bash
# Run by the pom with the AARs: their classes go to target/classes, their resources and the app's to R.
set -euo pipefail
mkdir -p target/aar target/r
res=() packages=()
for aar in "$@"; do
    dir=target/aar/$(basename "$aar")
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J target/r -F target/resources.ap_
