#!/usr/bin/env bash
# Android part of the Maven build (pom.xml runs it at generate-sources): unpacks the AARs' classes,
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into the resource apk
# and R sources, and writes the config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d $out
    [ -d "$dir/res" ] || continue
    # aapt v1 takes an id only in the <item type="id"> form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  done
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
cp $cap/assets/* $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -F $t/resources.apk \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.jalsania.app
END
# The trips API's stand-in (stubs/) serves backend.example on this machine: the test JVM reads
# this hosts file and trusts this self-signed certificate (surefire's argLine).
echo "127.0.0.1 backend.example localhost" > $t/hosts
[ -f $t/backend.p12 ] || keytool -genkeypair -keystore $t/backend.p12 -storepass changeit -alias backend \
  -keyalg RSA -dname CN=backend.example -ext SAN=dns:backend.example -validity 3650
