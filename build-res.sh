#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that copy-dependencies put in target/aar (one folder
# per scope), puts their classes on the class path, and links the app's and the libraries' resources
# with Debian's aapt v1 into target/resources.ap_ (R classes in target/gen), for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aarx" "$t/gen"
mkdir -p "$t/aarx" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar/*/*.aar; do
    d=$t/aarx/$(basename "$a" .aar)
    out=$t/classes
    [[ $a == */test/* ]] && out=$t/test-classes
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -d "$d/res" ] && [ "$out" = "$t/classes" ]; then
        # aapt v1 does not know three newer forms that these libraries use.
        find "$d/res" -name '*.xml' -exec perl -pi -e \
            's/<id name=/<item type="id" name=/g; s/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/$1$2/g;
             s/(<attr[^>]*name="android:[^"]*")\s+format="[^"]*"/$1/g; s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout}' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
# The app's own R.java is the committed one.
rm "$t/gen/net/torlavia/agent/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.torlavia.agent
EOF
