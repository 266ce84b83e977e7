#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (compile) and target/test-aars (test only)
# onto the class paths, then runs Debian's aapt: R for the app and the libraries, and the
# resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r
res_args=()
packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes; done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  # androidx.core's resources repeat support-compat's; aapt stops on the doubled enum attributes.
  if [ -d "$dir/res" ] && [ "$(ls -A "$dir/res")" ] && [[ "$name" != androidx.core.* ]]; then
    res_args+=(-S "$dir/res")
  fi
done
for aar in $t/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  [ -f "$t/aars/$name.aar" ] && continue
  dir=$t/aar/test-$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/test-classes
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.selnetro.android | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
