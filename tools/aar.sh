#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put every AAR (transitively)
# in target/aar-files/all/ (and the non-test ones also in target/aar-files/main/). Needs: unzip, aapt, /usr/share/android-framework-res/framework-res.apk (apt-get install aapt android-framework-res unzip)
#  1) unzips each AAR to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes (test-scoped: target/test-classes),
#     so the compile and test class paths of Maven see the androidx classes;
#  2) aapt: app res + every AAR's res -> app R.java, target/resources.ap_ (for Robolectric), app R.txt;
#  3) a small R.java per library package, holding only the symbols of that library's R.txt (ids from the app's R.txt).
set -euo pipefail
T=$1; FW=$2; B=$3
stamp=$T/aar/.extracted
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar-files" -name '*.aar' -newer "$stamp" | head -1)" ]; then
  rm -rf "$T/aar"; mkdir -p "$T/classes" "$T/test-classes" "$T/aar"
  for f in "$T"/aar-files/all/*.aar; do
    n=$(basename "$f" .aar); d=$T/aar/$n
    out=$T/test-classes; [ -f "$T/aar-files/main/$n.aar" ] && out=$T/classes   # test-scoped AARs -> test class path only
    unzip -q -o "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ $? -eq 11 ]
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
  done
  rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
  # aapt (v1) predates the <id name="x"/> shorthand that AGP writes into AAR values: rewrite it
  find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">\s*</id>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  # ... nor forward references to ids without '+' in layouts
  find "$T/aar" -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  touch "$stamp"
fi
res=(-S "$B/src/main/res")
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
done
# Debian's framework-res.apk is API 29; androidx.core (1.7+) uses android:lStar (API 31). Give aapt a tiny extra
# 'android' package (id 0x01) holding just that attr at its real id (android.R.attr.lStar = 0x01010647 = 16844359).
X=$T/fwx; mkdir -p "$X/res/values"
echo '<manifest package="android"/>' > "$X/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$X/res/values/attrs.xml"
aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -F "$X/fwx.apk"
G=$T/generated-sources/r; rm -rf "$G"; mkdir -p "$G"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "${res[@]}" -I "$FW" -I "$X/fwx.apk" \
  -J "$G" --output-text-symbols "$T" -F "$T/resources.ap_" \
  2> >(grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' >&2)
for d in "$T"/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ ! -f "$G/${p//.//}/R.java" ] || continue
  mkdir -p "$G/${p//.//}"
  awk 'NR==FNR { k=$2" "$3; v[k]=$0; next } { k=$2" "$3; if (k in v) print v[k] }' "$T/R.txt" "$d/R.txt" | sort -k2,2 -s |
  awk -v pkg="$p" 'BEGIN { print "package " pkg ";\npublic final class R {"; t="" }
    { if ($2 != t) { if (t != "") print "  }"; t=$2; print "  public static final class " t " {" }
      name=$3; $1=$1; val=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val)
      print "    public static final " $1 " " name " = " val ";" }
    END { if (t != "") print "  }"; print "}" }' > "$G/${p//.//}/R.java"
done
