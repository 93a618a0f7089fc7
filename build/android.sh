#!/bin/bash
# Unpacks the AARs (classes onto the class path, res for aapt) and links the app's resources with
# theirs into R classes and target/resources.ap_ (Debian's aapt 1).
set -e
target=$1; framework=$2
args=(); pkgs="cn.net.dalralor.mobius.ad:com.quavavo.moduleopenscreen"
mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' -d "$dir" 2>/dev/null || true
    # aapt 1 knows no <id> tag: write such ids as <item type="id">.
    [ -d "$dir/res/values" ] && sed -i 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' "$dir"/res/values/*.xml
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -x "META-INF/*" -d "$target/classes" >/dev/null 2>&1 || true
      unzip -q -o "$jar" -x "META-INF/*" -d "$target/aar-classes" >/dev/null 2>&1 || true
    done
  fi
  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res -S build/res-overlay "${args[@]}" -I "$framework" --extra-packages "$pkgs" \
  -F "$target/resources.ap_"
