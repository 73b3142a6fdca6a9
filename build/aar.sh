#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks each AAR's
# classes into target/classes, links the app's and the AARs' resources with Debian's aapt into a
# resource apk and R classes, and tells Robolectric where they are (test_config.properties).
set -e
t=target; c=$t/classes; rm -rf $t/res $t/gen; mkdir -p $c/com/android/tools $t/res $t/gen
res=(); [ -d src/main/res ] && res+=(-S src/main/res)
for a in $t/aar/*.aar; do
  d=$t/res/$(basename "$a" .aar)
  unzip -qo "$a" classes.jar 'res/*' -d "$d" 2>/dev/null || true
  unzip -qo "$d/classes.jar" -d $c
  [ -d "$d/res" ] || continue
  # aapt wants <item type="id"> and knows no android:lStar (its framework-res is older).
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e '/android:lStar/d' {} +
  res+=(-S "$d/res")
done
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -m -J $t/gen -F $t/res.apk \
  --extra-packages androidx.media3.session:androidx.media3.exoplayer:androidx.core:androidx.media:androidx.lifecycle.runtime
javac -nowarn -d $c $(find $t/gen -name R.java)
cat > $c/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/res.apk
android_custom_package=app.ytm
P
