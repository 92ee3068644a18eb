#!/usr/bin/env bash
# Build step for Robolectric (run by Maven, see pom.xml): unpacks the AARs that Maven copied into
# target/aars/<main|test>, their classes into the class folder, and for main builds the app's and
# the libraries' resources with Debian's aapt into target/resources.ap_ and the libraries' R classes.
set -euo pipefail
scope=$1
framework=/usr/share/android-framework-res/framework-res.apk
classes=target/classes
[ "$scope" = test ] && classes=target/test-classes
mkdir -p "$classes" target/aar
for aar in target/aars/"$scope"/*.aar; do
  name=$(basename "$aar" .aar)
  # The test scope holds the main AARs too; they are unpacked once, for main.
  [ "$scope" = test ] && [ -e target/aars/main/"$name".aar ] && continue
  rm -rf target/aar/"$name"
  unzip -q -o "$aar" -d target/aar/"$name"
  for jar in target/aar/"$name"/classes.jar target/aar/"$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
done
[ "$scope" = main ] || exit 0

resources=() packages=()
for aar in target/aars/main/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"/AndroidManifest.xml | head -n 1)")
  [ -d "$dir"/res ] || continue
  # aapt v1 rejects <id name="x"/> in values files.
  find "$dir"/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  resources+=(-S "$dir"/res)
done

# framework-res.apk is API 29 and lacks android:lStar (androidx.core uses it): a tiny "android"
# package holding that one attribute at its real id is given to aapt beside it.
mkdir -p target/lstar/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > target/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101064b"/></resources>' > target/lstar/res/values/values.xml
aapt package -f -x -M target/lstar/AndroidManifest.xml -S target/lstar/res -F target/lstar/lstar.apk

mkdir -p target/generated-sources/aapt
# Its warnings (about 55 "entry count inconsistent" from the lStar package) go to target/aapt.log.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$framework" -I target/lstar/lstar.apk -m -J target/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_ 2> target/aapt.log \
  || { cat target/aapt.log >&2; exit 1; }
# The committed R.java holds the app's ids.
rm -f target/generated-sources/aapt/cn/belnevex/suibo/tv/R.java
