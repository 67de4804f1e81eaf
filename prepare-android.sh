#!/usr/bin/env bash
# Run by Maven before compiling: brings Capacitor's Android source from npm, puts the AARs' classes in
# target/classes, makes their R classes and the resource APK with Debian's aapt, and tells Robolectric
# where the APK and the manifest are.
set -euo pipefail
cap=target/npm/package/capacitor/src/main fw=/usr/share/android-framework-res/framework-res.apk
[ -d $cap ] || (mkdir -p target/npm && cd target/npm && npm pack -q @capacitor/android@6.2.1 && tar xzf capacitor-android-*.tgz)
res=() pkgs=com.getcapacitor.android
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -q $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || { res+=(-S $d/res); find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +; }
  [ ! -s $d/R.txt ] || pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# framework-res is API 29: a tiny package "android" adds API 31's attr lStar at its real id.
mkdir -p target/lstar/res/values target/r
echo '<manifest package="android"/>' > target/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > target/lstar/res/values/a.xml
aapt package -f -x -M target/lstar/AndroidManifest.xml -S target/lstar/res -I $fw -F target/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A src/main/assets -A $cap/assets -I $fw -I target/lstar.apk -J target/r --extra-packages $pkgs -F target/app.apk \
  2> target/aapt.log || { cat target/aapt.log; exit 1; } # on success the log holds only lStar's id warnings
rm target/r/app/solvevik/R.java # the app's R is src/main/java/app/solvevik/R.java
mkdir -p target/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.solvevik\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/target/app.apk > target/test-classes/com/android/tools/test_config.properties
