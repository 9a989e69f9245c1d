#!/bin/bash
# Ivy fetches the AARs; their classes go to target/classes, aapt builds their R and target/qun.ap_.
set -e
ivy=$1; t=target; d=$t/deps
rm -rf $d $t/gen; mkdir -p $d $t/gen $t/classes/com/android/tools
take() { unzip -qqo "$1" -d $t/classes 2>/dev/null || [ $? = 11 ]; }
java -jar "$ivy" -ivy tools/ivy.xml -confs test -retrieve "$d/[organisation]_[artifact]-[revision].[ext]" >$t/ivy.log
for f in $d/*.jar; do take "$f"; done
res=(); pkgs=()
for f in $d/*.aar; do
  x=${f%.aar}; unzip -qo "$f" classes.jar 'libs/*' res/\* R.txt AndroidManifest.xml -d $x 2>/dev/null || true
  for j in $x/classes.jar $x/libs/*.jar; do [ ! -f "$j" ] || take "$j"; done
  if [ -d $x/res ]; then res+=(-S $x/res)
    find $x/res -path '*/values*/*.xml' -exec sed -i -e '/"android:lStar"/d' -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +; fi
  [ -s $x/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay --min-sdk-version 23 -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/qun.ap_ \
  --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velnedor.messenger\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/qun.ap_" >$t/classes/com/android/tools/test_config.properties
