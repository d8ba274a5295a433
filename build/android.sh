#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): unpacks the AARs that the dependency plugin
# copied to target/aars (main) and target/aars-test (test only), puts their classes on the class
# paths, makes R with Debian's aapt and tells Robolectric where the linked resources are.
set -euo pipefail
cd target
rm -rf aar && mkdir -p aar classes test-classes/com/android/tools generated-sources/r
RES=()
unpack() { # $1 = the .aar, $2 = where its classes go
    local dir="aar/$(basename "$1" .aar)"
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && RES+=(-S "$dir/res")
    return 0
}
for aar in aars/*.aar; do unpack "$aar" classes; done
for aar in aars-test/*.aar; do
    [ -f "aars/$(basename "$aar")" ] || unpack "$aar" test-classes
done
PACKAGES=android.support.v7.appcompat:android.support.design:android.support.constraint:android.support.compat
PACKAGES=$PACKAGES:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview
PACKAGES=$PACKAGES:android.support.v7.recyclerview:com.google.zxing.client.android
PACKAGES=$PACKAGES:com.prolificinteractive.materialcalendarview:com.jjoe64.graphview
aapt package -f -m --auto-add-overlay --extra-packages "$PACKAGES" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_custom_package=tellavan.milklab.com.tellavan_pt
PROPS
