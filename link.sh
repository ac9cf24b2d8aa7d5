#!/usr/bin/env bash
# Run by pom.xml before compiling: installs Capacitor (package.json), puts the AARs'
# classes on the class path, links the app's, Capacitor's and the AARs' resources with
# Debian's aapt v1 into target/app.apk and their R classes, and makes the portal
# stand-in's certificate.
set -e
npm install --no-audit --no-fund --silent
cap=../node_modules/@capacitor/android/capacitor/src/main
cd target
S="-S ../src/main/res -S $cap/res" P=com.getcapacitor.android
for f in aar/*.aar; do
  a=${f%.aar}
  unzip -qo $f -d $a
  unzip -qo $a/classes.jar -d classes
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml)
  [ -d $a/res ] || continue
  # aapt v1 reads neither <id name=..> nor android:lStar (not in API 29's framework).
  find $a/res -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' {} +
  S="$S -S $a/res"
done
mkdir -p assets r
cp ../src/main/assets/* $cap/assets/* assets
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml $S \
  --extra-packages $P -A assets -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
# The app's R is the committed src/main/java/il/co/melvano/merchant/R.java.
rm r/il/co/melvano/merchant/R.java
rm -f portal.p12
keytool -genkeypair -keystore portal.p12 -storepass changeit -alias portal -keyalg RSA \
  -dname CN=merchant-portal.example -ext SAN=dns:merchant-portal.example 2>/dev/null
