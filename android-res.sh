#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources. androidx POMs don't
# resolve under Maven, so their flat closure is listed here (scope group:artifact:version[:type]),
# fetched through a throwaway pom with no transitives, and unpacked onto the classpaths; then Debian's
# aapt v1 compiles the resources with every app resource at the id that the given R.java holds.
set -euo pipefail
T=target D=target/deps FW=/usr/share/android-framework-res/framework-res.apk R=src/main/java/work/strix/custodydemo/R.java
X=androidx A=1.7.6 L=2.8.7
read -r -d '' LIST <<DEPS || true
compile $X.activity:activity:1.9.3:aar $X.activity:activity-compose:1.9.3:aar $X.activity:activity-ktx:1.9.3:aar
compile $X.annotation:annotation-experimental:1.4.1:aar $X.annotation:annotation-jvm:1.8.1 $X.arch.core:core-common:2.2.0
compile $X.arch.core:core-runtime:2.2.0:aar $X.autofill:autofill:1.0.0:aar $X.collection:collection-jvm:1.4.4
compile $X.compose.animation:animation-android:$A:aar $X.compose.animation:animation-core-android:$A:aar
compile $X.compose.foundation:foundation-android:$A:aar $X.compose.foundation:foundation-layout-android:$A:aar
compile $X.compose.material3:material3-android:1.3.1:aar $X.compose.material:material-icons-core-android:$A:aar
compile $X.compose.material:material-ripple-android:$A:aar $X.compose.runtime:runtime-android:$A:aar
compile $X.compose.runtime:runtime-saveable-android:$A:aar $X.compose.ui:ui-android:$A:aar $X.compose.ui:ui-geometry-android:$A:aar
compile $X.compose.ui:ui-graphics-android:$A:aar $X.compose.ui:ui-text-android:$A:aar $X.compose.ui:ui-unit-android:$A:aar
compile $X.compose.ui:ui-util-android:$A:aar $X.concurrent:concurrent-futures:1.2.0 $X.core:core:1.13.1:aar $X.core:core-ktx:1.13.1:aar
compile $X.customview:customview-poolingcontainer:1.0.0:aar $X.emoji2:emoji2:1.3.0:aar $X.graphics:graphics-path:1.0.1:aar
compile $X.interpolator:interpolator:1.0.0:aar $X.lifecycle:lifecycle-common-jvm:$L $X.lifecycle:lifecycle-livedata-core:$L:aar
compile $X.lifecycle:lifecycle-process:$L:aar $X.lifecycle:lifecycle-runtime-android:$L:aar $X.lifecycle:lifecycle-runtime-compose-android:$L:aar
compile $X.lifecycle:lifecycle-runtime-ktx-android:$L:aar $X.lifecycle:lifecycle-viewmodel-android:$L:aar
compile $X.lifecycle:lifecycle-viewmodel-compose-android:$L:aar $X.lifecycle:lifecycle-viewmodel-ktx:$L:aar
compile $X.lifecycle:lifecycle-viewmodel-savedstate:$L:aar $X.profileinstaller:profileinstaller:1.3.1:aar $X.savedstate:savedstate:1.2.1:aar
compile $X.savedstate:savedstate-ktx:1.2.1:aar $X.startup:startup-runtime:1.1.1:aar $X.tracing:tracing:1.1.0:aar
compile $X.versionedparcelable:versionedparcelable:1.1.1:aar com.journeyapps:zxing-android-embedded:4.3.0:aar
test $X.compose.ui:ui-test-android:$A:aar $X.compose.ui:ui-test-junit4-android:$A:aar $X.concurrent:concurrent-futures-ktx:1.2.0
test $X.test:core:1.7.0:aar $X.test:runner:1.7.0:aar $X.test.ext:junit:1.3.0:aar $X.test.espresso:espresso-core:3.7.0:aar
test $X.test.services:storage:1.6.0:aar $X.test:monitor:1.8.0:aar $X.test.espresso:espresso-idling-resource:3.7.0:aar
DEPS

# 1. a throwaway pom with each library and no transitives; copy them all to target/deps/<scope>/
mkdir -p $D $T/classes $T/test-classes
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  echo "$LIST" | while read -r scope coords; do for c in $coords; do IFS=: read -r g a v t <<< "$c"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type><scope>$scope</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; done
  echo '</dependencies></project>'; } > $D/pom.xml
if [ ! -f $D/done ] || [ $D/done -ot "$0" ]; then
  rm -rf $D/compile $D/test
  mvn -q -B -f $D/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory=. -Dmdep.useSubDirectoryPerScope=true -Dmdep.prependGroupId=true
  touch $D/done
fi

# 2. classes onto the Maven classpaths (META-INF kept: Kotlin needs it); each AAR's resources kept
for f in $D/*/*.[ja][ar][rr]; do
  case $f in $D/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $out; continue; fi
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" classes.jar R.txt AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
done

# 3. aapt v1 (Android 10) rejects aapt2-only syntax and framework attributes newer than API 29
sed -i -E -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|' -e '/<(attr|item) name="android:lStar"/d' $D/*/*/res/values*/*.xml
sed '/dataExtractionRules/d' src/main/AndroidManifest.xml > $T/AndroidManifest.xml

# 4. app resources plus a values/public.xml derived from R.java, so each gets the id R.java gives
rm -rf $T/res && cp -r src/main/res $T/res
awk 'BEGIN { print "<resources>" }
  /class [A-Za-z_]+/ { for (i = 1; i < NF; i++) if ($i == "class") { type = $(i + 1); sub(/[{].*/, "", type) } }
  /static int [A-Za-z0-9_]+ *= *0x/ { s = $0; sub(/.*static int */, "", s); split(s, kv, /[ =;]+/)
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, kv[1], kv[2] }
  END { print "</resources>" }' $R > $T/res/values/public.xml

# 5. one resource table for app and libraries, an R class for each library package; the app's R is the given one
S=() P=()
for d in $D/*/*/; do
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
rm -rf $T/r && mkdir -p $T/r
aapt package -f --auto-add-overlay -M $T/AndroidManifest.xml -I $FW -S $T/res "${S[@]}" \
  -m --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" -J $T/r -F $T/resources.ap_
rm $T/r/work/strix/custodydemo/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
