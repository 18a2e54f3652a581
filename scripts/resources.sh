#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AndroidX AARs, puts their classes where kotlinc, javac and the
# tests see them, and links their resources with the app's through Debian's aapt2 (package aapt) against
# Debian's framework-res.apk (package android-framework-res) into target/resources.ap_ and the R sources.
set -euo pipefail
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
framework=/usr/share/android-framework-res/framework-res.apk
cd "$(dirname "$0")/.."
rm -rf target/res target/generated-sources/r
mkdir -p target/res target/classes target/generated-sources/r
libraries=()
for file in target/aar/*.aar; do
  name=$(basename "$file" .aar) aar=target/aar/$(basename "$file" .aar)
  rm -rf "$aar"; unzip -qo "$file" 'classes.jar' 'res/*' -d "$aar" 2>/dev/null || [ $? = 11 ]
  if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d target/classes; fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # framework-res is API 29; core 1.13 names android:lStar (API 31).
    if [ -f "$aar/res/values/values.xml" ]; then sed -i '/<attr name="android:lStar"\/>/d' "$aar/res/values/values.xml"; fi
    "$aapt2" compile --dir "$aar/res" -o "target/res/$name.zip"
    libraries+=(-R "target/res/$name.zip")
  fi
done
"$aapt2" compile --dir src/main/res -o target/res/app.zip
"$aapt2" link -o target/resources.ap_ -I "$framework" --manifest src/main/AndroidManifest.xml \
  "${libraries[@]}" -R target/res/app.zip -A src/main/assets --auto-add-overlay --java target/generated-sources/r \
  --extra-packages androidx.activity:androidx.autofill:androidx.core:androidx.customview.poolingcontainer:androidx.compose.foundation:androidx.lifecycle.viewmodel:androidx.compose.material3:androidx.savedstate:androidx.startup:androidx.compose.ui
# The app's own R.java stands in src/main/java with the same ids (res/values/public.xml pins them).
rm target/generated-sources/r/id/biz/satset/driver/R.java
