# Unpacks the AAR dependencies into target/classes and writes R with Debian's aapt (run by Maven).
set -e
cd "$(dirname "$0")"
out=target/generated-sources/r; mkdir -p $out target/test-classes/com/android/tools
res=""; pk=""
for f in target/aar/*.aar; do d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d; [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes -x "META-INF/*"; done
for d in target/aar/*/; do d=${d%/};
  [ -d $d/res ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pk="$pk:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $out --extra-packages ${pk#:} -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ixnotor.lamp\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
