#!/bin/bash
# Does for Maven what the Android build would: unpacks the AARs and the apklib that
# maven-dependency-plugin copied into <buildDir>/aar, puts their classes on the class path,
# links every resource folder with Debian's aapt into R classes and <buildDir>/resources.ap_,
# and makes the stand-in servers' self-signed certificate with its trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/generated-sources/apklib" "$out/aar-x"

res_args=()
packages=com.valriria.medsxpress.android
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-x/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qqo "$jar" -x 'META-INF/*' -d "$out/classes" || [ $? = 11 ]; }
        done
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
    fi
done

# Dexter's classes are class version 51 (Java 7) without the stack map frames that version needs,
# which the JVM rejects (VerifyError "Expecting a stackmap frame"); as version 50 the JVM's
# type-inferring verifier checks them (they use nothing newer than Java 6)
for cls in $(find "$out/classes/com/karumi/dexter" -name '*.class'); do
    if [ "$(od -An -tx1 -j7 -N1 "$cls" | tr -d ' ')" = 33 ]; then
        printf '\x32' | dd of="$cls" bs=1 seek=7 conv=notrunc status=none
    fi
done

# ViewPagerIndicator: only CirclePageIndicator and PageIndicator compile against API 35
for apklib in "$out"/aar/*.apklib; do
    dir="$out/aar-x/$(basename "$apklib" .apklib)"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$apklib" -d "$dir" && touch "$dir/.done"
    fi
    for f in CirclePageIndicator PageIndicator; do
        src=$(find "$dir/src" -name "$f.java" | head -1)
        mkdir -p "$out/generated-sources/apklib/com/viewpagerindicator"
        cp "$src" "$out/generated-sources/apklib/com/viewpagerindicator/"
    done
    res_args+=(-S "$dir/res")
    packages="$packages:com.viewpagerindicator"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    --custom-package com.jalleno.lib --extra-packages "$packages" -F "$out/resources.ap_"
# aapt copies the manifest's <permission> names into every package; the given Manifest.java stays
find "$out/generated-sources/r" -name Manifest.java -delete

# one certificate per checkout (in target/, whatever the build folder), so every test JVM trusts
# the stand-in servers whichever JVM started them; made again when it lacks a name now served
if [ ! -f target/standin-trust.p12 ] || ! keytool -list -v -keystore target/standin.p12 -storepass standin \
        | grep api.patient.co.uk > /dev/null; then
    mkdir -p target && rm -f target/standin.p12 target/standin-trust.p12
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
        -ext SAN=dns:api.example,dns:api.patient.co.uk,dns:localhost,ip:127.0.0.1 -keystore target/standin.p12 \
        -storetype PKCS12 -storepass standin -keypass standin
    keytool -exportcert -alias standin -keystore target/standin.p12 -storepass standin -file target/standin.cer
    keytool -importcert -noprompt -alias standin -file target/standin.cer -keystore target/standin-trust.p12 \
        -storetype PKCS12 -storepass standin
fi
