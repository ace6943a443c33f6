#!/usr/bin/env bash
# Runs at generate-sources: unpacks the aar dependencies that Maven copied to target/aar, puts
# their classes in target/classes, and has Debian's aapt make R and target/resources.ap_ from the
# app's resources and those of the support libraries (the androidx ones clash with them in aapt).
set -e
cd "$(dirname "$0")"
rm -rf target/aar-unpacked
mkdir -p target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    if [[ $package == android.support.* && -d $dir/res ]]; then
        res+=(-S "$dir/res")
        packages+=("$package")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
