#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, lays out the sources
# that compile (src/main/java and the stand-ins in stubs/android, less pom.xml's excluded.sources), and has
# Debian's aapt make R.java and the resource package that Robolectric loads.
#   prepare.sh TARGET_DIR "EXCLUDED SOURCES"
set -euo pipefail
target=$1 excluded=${2:-}
top=$(cd "$(dirname "$0")/.." && pwd)
src=$target/app-src classes=$target/classes
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$classes"
# the newest version of each AAR (an older one stays in aar-files after a version change)
aars=()
while read -r aar; do
  key=$(basename "$aar" | sed 's/-[0-9][0-9A-Za-z.-]*\.aar$//')
  [ "$key" = "${last:-}" ] && unset 'aars[${#aars[@]}-1]'
  aars+=("$target/aars/$(basename "$aar" .aar)") last=$key
  dir=${aars[${#aars[@]}-1]}
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' 'libs/*' -d "$dir" 2>/dev/null || true; }
done < <(ls "$target"/aar-files/*.aar | sort -V)
for dir in "${aars[@]}"; do
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
done

rm -rf "$src" "$target/generated-r" && mkdir -p "$src" "$target/generated-r"
cp -r "$top/src/main/java/." "$src/"
[ -d "$top/stubs/android" ] && cp -r "$top/stubs/android/." "$src/"
for f in $excluded; do rm -f "$src/com/torviro/troopim/$f"; done

resdirs=() packages=()
for aar in "${aars[@]}"; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && resdirs+=(-S "$aar/res")
  [ -f "$aar/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-r" -F "$target/app.ap_"
# the app's R joins its sources; the libraries' R classes (target/generated-r) only javac reads, since kotlinc
# takes a package that a source root holds as that root's alone
mkdir -p "$src/com/torviro/troopim" && mv "$target/generated-r/com/torviro/troopim/R.java" "$src/com/torviro/troopim/"

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.torviro.troopim
PROPS
