#!/usr/bin/env bash
# Links src/main/res with the resources of the Android libraries (unpacked by tools/android-libs):
# R.java for the app and for each library that has resources, the resources APK that Robolectric
# loads, and the test_config.properties that tells Robolectric where they are.
set -e
root=$1
out=$2
aars=$root/tools/android-libs/target/aars
res=()
packages=zalneren.media
for dir in "$aars"/*; do
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.viewpager's R is checked in under src/main/java
    if [ "$package" != androidx.viewpager ]; then packages=$packages:$package; fi
  fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
  -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=zalneren.nzrp
PROPERTIES
