#!/bin/bash
# Gradle's part: AAR classes onto the class path; all res into target/app.apk, with each R.java.
set -e
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
[ -d node_modules ] || npm ci
mkdir -p $T/classes $T/r $T/aars $T/lstar/res/values
res="-S $CAP/res" pkgs=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  d=$T/aars/$(basename $aar .aar)
  rm -rf $d && unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d $T/classes; done
  [ -n "$(ls -A $d/res 2>/dev/null)" ] || continue
  # Debian's aapt takes <id name="x"/> only in its <item type="id"/> form.
  grep -rl '<id name=' $d/res | xargs -r sed -i 's|<id name=|<item type="id" name=|g'
  res="$res -S $d/res" pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# framework-res.apk is API 29; androidx.core names android:lStar (API 31) at its real id.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
aapt package -f -m --auto-add-overlay --extra-packages $pkgs -M src/main/AndroidManifest.xml -I $FW -I $T/lstar.apk \
  -S src/main/res $res -A $CAP/assets -J $T/r --output-text-symbols $T -F $T/app.apk 2> $T/aapt.log || { cat $T/aapt.log; exit 1; }
# The app keeps its own R.java, which must name the ids that aapt gave.
awk '/class /{t=$(NF-1)} / = [0-9]+;/{id[t" "$4]=sprintf("0x%x", $6)}
  FNR<NR && ($2" "$3) in id && $4!=id[$2" "$3] {print "R.java disagrees with aapt:", $2, $3; bad=1} END{exit bad}' \
  src/main/java/com/lantezo/app/R.java $T/R.txt
rm $T/r/com/lantezo/app/R.java
