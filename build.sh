#!/bin/sh
# Builds and tests: AARs' classes into target/classes, R and Robolectric's resource package from aapt.
set -e
mvn -B -q dependency:copy-dependencies -DincludeTypes=aar
mkdir -p target/gen
cd target
for a in dependency/*.aar; do
    d=${a%.aar}
    unzip -qo $a -d $d
    unzip -qo $d/classes.jar -d classes
    [ -d $d/res ] && res="$res -S $d/res"
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
m=$PWD/../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $m -S ../src/main/res $res --extra-packages ${pkgs#:} \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk
javac -d classes $(find gen -name '*.java')
mkdir -p test-classes/com/android/tools
printf "android_resource_apk=$PWD/res.apk\nandroid_merged_manifest=$m\n" >test-classes/com/android/tools/test_config.properties
cd ..
mvn -B test
