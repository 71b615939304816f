#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into $1/aars: their classes.jar and libs/*.jar
# into $1/classes, their res and manifests into $1/aar-res. Then links the app's resources ($2/res,
# $2/AndroidManifest.xml) with every AAR's res through Debian's aapt into $1/app.apk and writes R.java
# for each library package into $1/generated-sources/r (the app's own R.java is committed, so the
# generated one of com.calsatec is dropped).
set -euo pipefail
target=$1
main=$2
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes
res_root=$target/aar-res
gen=$target/generated-sources/r
mkdir -p "$classes" "$res_root"
rm -rf "$gen" && mkdir -p "$gen"

stamp=$target/aars.unpacked
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aars" -newer "$stamp" -name '*.aar' | head -1)" ]; then
  rm -rf "$res_root" && mkdir -p "$res_root"
  for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$res_root/$name
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' -d "$classes"
    done
    rm -rf "$dir"/classes.jar "$dir"/libs
    if [ -d "$dir/res" ]; then
      # aapt 1 rejects <id name="x"/>, and this framework-res (API 29) lacks android:lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d'
    fi
  done
  touch "$stamp"
fi

args=()
packages=()
for dir in "$res_root"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.calsatec | paste -sd: -)

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$main/AndroidManifest.xml" -I "$framework" \
  -S "$main/res" "${args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/app.apk"
rm -rf "$gen/com/calsatec"
