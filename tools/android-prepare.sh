#!/usr/bin/env bash
# Build step of both Android modules (run by maven-antrun at generate-sources, in the module dir):
# unpacks each .aar that maven-dependency copied to target/aar (classes into target/classes),
# runs Debian's aapt once over the module's res/ and every library's res/ (R classes + resource apk),
# writes Robolectric's test_config.properties, and links the sources that are built
# (src/main/java less the paths listed in the excludes file) into target/src.
set -euo pipefail
t="$1"            # the module's build directory
exfile="$2"       # paths of src/main/java left out of the build, one a line
extra="${3:-}"    # more R packages (':'-joined)
mod=$(pwd)
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/unpacked
fw=/usr/share/android-framework-res/framework-res.apk

resdirs=()
pkgs=()
for aar in $t/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=$t/unpacked/$(basename "$aar" .aar)
  if [ ! -e $d/.done ]; then
    rm -rf $d; mkdir -p $d
    unzip -q -o "$aar" -d $d
    [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes
    for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes; done
    if [ -d $d/res ]; then
      # aapt2 syntax that aapt 1 lacks
      find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr)( format="[^"]*")( name="android:[^"]*")#\1\3#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
      find $d/res -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch $d/.done
  fi
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then resdirs+=(-S $d/res); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
[ -n "$extra" ] && pkgs+=("$extra")
joined=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

app=()
[ -d $mod/src/main/res ] && app+=(-S $mod/src/main/res)
assets=()
[ -d $mod/src/main/assets ] && assets+=(-A $mod/src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -J $t/generated-sources/r \
  -M $mod/src/main/AndroidManifest.xml "${app[@]}" "${resdirs[@]}" "${assets[@]}" \
  -I $fw --extra-packages "$joined" -F $t/resources.ap_

mpkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $mod/src/main/AndroidManifest.xml | head -1)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$mod/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$mod/src/main/assets
android_custom_package=$mpkg
PROPS

# sources that are built: all of src/main/java but what excluded-sources.txt names
rm -rf $t/src; mkdir -p $t/src
excl=()
[ -f "$exfile" ] && mapfile -t excl < <(grep -v '^\s*#' "$exfile" | sed '/^\s*$/d')
(cd $mod/src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \)) | sed 's#^\./##' | while read -r f; do
  skip=0
  for e in "${excl[@]}"; do case "$f" in $e|$e/*) skip=1; break;; esac; done
  [ $skip = 1 ] && continue
  mkdir -p "$t/src/$(dirname "$f")"
  ln -s "$mod/src/main/java/$f" "$t/src/$f"
done
