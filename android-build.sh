#!/usr/bin/env bash
# Build step for the Android parts that Maven cannot handle: puts each AAR's classes into
# target/classes, links the app's resources with the AARs' (aapt) into target/app.apk and R.java,
# then compiles R.java and the stand-ins in stubs/ into target/classes. $1: the compile class path.
set -euo pipefail
rm -rf target/aar target/gen && mkdir -p target/aar target/gen target/classes
res=() packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/gen -F target/app.apk
javac -nowarn -cp "$1" -d target/classes $(find target/gen stubs/com -name '*.java')
