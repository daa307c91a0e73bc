#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs it copied on the class paths, links
# all resources with aapt into target/res.apk and R.java, and tells Robolectric where they are.
set -e
cd target
root=$(cd .. && pwd) cap=$(cd ../node_modules/@capacitor/android/capacitor/src/main && pwd)
res=(-S "$cap/res") packages=com.getcapacitor.android
for aar in aar/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  classes=classes && [[ $aar == aar/test/* ]] && classes=test-classes
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $classes
  if [ -d "$dir/res" ]; then
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res") packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
mkdir -p gen test-classes/com/android/tools
aapt package -f -m -I /usr/share/android-framework-res/framework-res.apk -M "$root/src/main/AndroidManifest.xml" \
  "${res[@]}" --auto-add-overlay --extra-packages $packages -J gen -F res.apk
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/res.apk
android_merged_assets=$cap/assets
android_custom_package=com.valvimex.app
END
