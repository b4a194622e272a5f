#!/usr/bin/env bash
# Build step (maven-antrun): puts each AAR's classes on the class path, makes R with aapt from the app's and the
# AARs' resources, writes Robolectric's test config, and the stand-in server's keystore and host names. $1: keystore password.
set -euo pipefail
t=target
mkdir -p $t/classes $t/gen $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # Debian's aapt (v1) reads no aapt2 syntax: <id name>, forward @id/ references, formats on android: attrs
    find "$d/res" -name '*.xml' -exec sed -i -E -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' \
      -e 's/"@id\//"@+id\//g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.garnoro.spendabor\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
echo '127.0.0.1 presensi.example portal.example' > $t/hosts
if [ ! -f $t/stub.p12 ]; then
  k=(-keystore $t/stub.p12 -storetype PKCS12 -storepass "$1")
  keytool -genkeypair -alias server -keyalg RSA -validity 3650 -dname CN=presensi.example \
    -ext SAN=dns:presensi.example,dns:portal.example "${k[@]}"
  keytool -exportcert -alias server -file $t/stub.crt "${k[@]}"
  keytool -importcert -noprompt -alias trusted -file $t/stub.crt "${k[@]}"
fi
