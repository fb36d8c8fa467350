#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, compiles their resources and the app's with
# Debian's aapt2, links them into target/resources.ap_ (read by Robolectric) and writes the
# libraries' R classes to target/generated-sources/r. The app keeps its committed R.java.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/flat" "$T/generated-sources/r" "$T/android-ext"
mkdir -p "$T/aar" "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/android-ext/res/values"

packages=() flats=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'; done
  [ -d "$dir/res" ] || continue
  # -v30 and above use framework resources that the API-29 framework-res.apk lacks.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  [ -n "$(ls -A "$dir/res")" ] || continue
  aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
  flats+=("$T/flat/$name.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# Framework attributes newer than framework-res.apk, declared with their real ids.
cat > "$T/android-ext/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$T/android-ext/AndroidManifest.xml"
aapt2 compile --dir "$T/android-ext/res" -o "$T/android-ext/res.zip"
aapt2 link -x -o "$T/android-ext/android-ext.apk" --manifest "$T/android-ext/AndroidManifest.xml" \
  -I "$FW" "$T/android-ext/res.zip"

aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$T/resources.ap_" --manifest src/main/AndroidManifest.xml \
  -I "$FW" -I "$T/android-ext/android-ext.apk" --auto-add-overlay \
  --java "$T/generated-sources/r" --extra-packages "$extra" \
  "${flats[@]}" -R "$T/flat/app.zip"
rm -f "$T/generated-sources/r/com/example/par/R.java"
