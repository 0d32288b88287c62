#!/usr/bin/env bash
# Android build step for plain Maven (run by the pom in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar/{main,test}, puts their classes on the class path,
# makes R for the app and every library with Debian's aapt, and writes the config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/r-new

unpack() { # $1 = aar folder, $2 = where its classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    [ -e "$dir/.done" ] && continue
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # aapt v1 rejects the short form <id name="x"/>
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    touch "$dir/.done"
  done
}
unpack $t/aar/main $t/classes
unpack $t/aar/test $t/test-classes

res=() pkgs=()
for dir in $(ls -d $t/aar-unpacked/* | sort); do
  case " $(ls $t/aar/test) " in *" $(basename "$dir").aar "*) continue;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)

rm -rf $t/r-new && mkdir -p $t/r-new
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $framework -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $t/r-new -F $t/resources.ap_

# copy R only where it changed, so an unchanged rebuild recompiles nothing
(cd $t/r-new && find . -name R.java) | while read -r f; do
  mkdir -p "$t/generated-sources/r/$(dirname "$f")"
  cmp -s "$t/r-new/$f" "$t/generated-sources/r/$f" || cp "$t/r-new/$f" "$t/generated-sources/r/$f"
done

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=it.rawfish.virtualphone
EOF
