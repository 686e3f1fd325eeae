#!/usr/bin/env bash
# Puts the AARs' classes on the class path and compiles the resources with Debian's aapt into
# the resource APK that Robolectric loads (target/yazici.ap_), with the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
kaynak=(-S src/main/res)
paketler=()
for aar in $t/aars/*/*.aar; do
    kapsam=$(basename "$(dirname "$aar")")
    hedef=$t/classes
    [ "$kapsam" = test ] && hedef=$t/test-classes
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$hedef"
    done
    if [ "$kapsam" != test ] && [ -d "$d/res" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand.
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g'
        kaynak+=(-S "$d/res")
        paketler+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${kaynak[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${paketler[*]}")" -m -J $t/r -F $t/yazici.ap_
# The hand-written R.java in src/main/java stays the app's own.
rm $t/r/com/zenvolia/yazici/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/yazici.ap_
android_custom_package=com.zenvolia.yazici
END
