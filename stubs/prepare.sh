#!/usr/bin/env bash
# Makes what the stub update server (stubs/UpdateServer.java) serves with, into OUT (default target/stub):
# a self-signed key for updates.example and appsite.example, a trust store holding its certificate
# (JVM: -Djavax.net.ssl.trustStore=OUT/stub-truststore.p12), and test APKs built by aapt in
# OUT/site/downloads: app-10.apk (com.mivevex.app, versionCode 10), app-8.apk (versionCode 8) and
# other-10.apk (com.example.other, versionCode 10).
set -eu
OUT=${1:-target/stub}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT/site/downloads" "$OUT/site/api/mobile"
if [ ! -f "$OUT/stub-truststore.p12" ]; then
  rm -f "$OUT/stub-keystore.p12"
  keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example \
    -ext SAN=dns:updates.example,dns:appsite.example -storetype PKCS12 \
    -keystore "$OUT/stub-keystore.p12" -storepass changeit -keypass changeit
  keytool -exportcert -noprompt -alias stub -keystore "$OUT/stub-keystore.p12" -storepass changeit -file "$OUT/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$OUT/stub.cer" -storetype PKCS12 \
    -keystore "$OUT/stub-truststore.p12" -storepass changeit
fi
apk() {  # package versionCode file
  local d; d=$(mktemp -d)
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="1.2.%s"><application /></manifest>\n' \
    "$1" "$2" "$2" > "$d/AndroidManifest.xml"
  aapt package -f -M "$d/AndroidManifest.xml" -I "$FW" -F "$OUT/site/downloads/$3"
  rm -rf "$d"
}
apk com.mivevex.app 10 app-10.apk
apk com.mivevex.app 8 app-8.apk
apk com.example.other 10 other-10.apk
echo '<html><body>Giriş yapın</body></html>' > "$OUT/site/downloads/login.html"
