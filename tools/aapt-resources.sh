#!/usr/bin/env bash
# Android part of the Maven build; exec-maven-plugin runs it in generate-sources.
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}/*.aar:
#       classes.jar + libs/*.jar of main AARs -> target/classes       (compile and test class path)
#       classes.jar + libs/*.jar of test AARs -> target/test-classes  (test class path only)
#  2. runs aapt (v1) once over src/main/res + every AAR's res/ (+ assets), which writes
#       target/generated-sources/r/**/R.java  R of the app package and of every AAR package
#       target/resources.ap_                  resources.arsc + compiled XML + binary manifest + assets;
#                                             Robolectric loads it (test_config.properties: android_resource_apk)
# Usage: aapt-resources.sh <project basedir> <build directory>
# Env:   AAPT (default aapt), ANDROID_FRAMEWORK_RES (default Debian's framework-res.apk = API 29)
set -euo pipefail

basedir=${1:?basedir}
builddir=${2:?build directory}
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest="$basedir/src/main/AndroidManifest.xml"    # aapt -M wants a file named AndroidManifest.xml
gen="$builddir/generated-sources/r"
apk="$builddir/resources.ap_"

command -v "$aapt" >/dev/null || { echo "ERROR: $aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "ERROR: $framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

extract() {  # ZIP DEST: with unzip if present, else with the JDK's jar (slower)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
package_of() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }

# 1. unpack the AARs
shopt -s nullglob
for scope in main test; do
  classes="$builddir/classes"; [ "$scope" = test ] && classes="$builddir/test-classes"
  for aar in "$builddir/aar/$scope"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    extract "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && extract "$jar" "$classes"
    done
    # AARs are built by aapt2, which accepts <id name="x"/>; aapt v1 only knows <item type="id" name="x"/>
    for xml in "$dir"/res/values*/*.xml; do
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$xml"
    done
  done
done

# 2. aapt
app_pkg=$(package_of "$manifest")
res_args=()
[ -d "$basedir/src/main/res" ] && res_args+=(-S "$basedir/src/main/res")   # first -S wins; the rest are overlays
asset_args=()
[ -d "$basedir/src/main/assets" ] && asset_args+=(-A "$basedir/src/main/assets")
pkgs=()
for aar in "$builddir"/aar/main/*.aar; do
  dir="${aar%.aar}"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  # a non-empty R.txt: the AAR's classes read an R class of the AAR's own package -> --extra-packages
  if [ -s "$dir/R.txt" ]; then
    pkg=$(package_of "$dir/AndroidManifest.xml")
    [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && pkgs+=("$pkg")
  fi
done
extra=""
[ ${#pkgs[@]} -gt 0 ] && extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# androidx.core >= 1.7 declares android:attr/lStar (API 31), which API 29's framework-res lacks.
# A stub "android" package that declares it at its real public ID (android.R.attr.lStar = 0x01010647),
# given as a second -I, lets aapt link. Nothing of the stub goes into resources.ap_; at run time the
# real framework (Robolectric sdk 35) has the attribute. Add lines here if another android:attr is missing.
stub="$builddir/framework-stub"
mkdir -p "$stub/res/values"
echo '<manifest package="android"/>' > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
"$aapt" package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub.apk"

rm -rf "$gen" && mkdir -p "$gen"
set +o pipefail   # the stub makes aapt print harmless "ResourceType W ..." lines: filter them, keep aapt's exit code
"$aapt" package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" \
  -I "$framework" -I "$stub.apk" \
  "${res_args[@]}" \
  ${asset_args[@]+"${asset_args[@]}"} \
  ${extra:+--extra-packages "$extra"} \
  -J "$gen" \
  -F "$apk" 2>&1 | { grep -v '^ResourceType W' || true; }
rc=${PIPESTATUS[0]}
set -o pipefail
[ "$rc" -eq 0 ] || { echo "ERROR: aapt failed (exit $rc)" >&2; exit "$rc"; }

echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R for $app_pkg${extra:+:$extra} -> $apk"

# The code names the app's resources through res.StringRes, res.IdRes, ... : those are R's inner classes
# under other names. Copy each one out of the app's R, so that ids live in R alone.
r_java="$gen/${app_pkg//.//}/R.java"
mkdir -p "$gen/res"
for pair in string:StringRes id:IdRes layout:LayoutRes drawable:DrawableRes color:ColorRes style:StyleRes raw:SoundEffects; do
  type=${pair%%:*} name=${pair##*:}
  { echo "package res;"; echo; echo "public final class $name {"
    awk -v t="$type" '$0 ~ "public static final class " t " \\{" {on=1; next} on && /^    }/ {exit} on' "$r_java"
    echo "}"; } > "$gen/res/$name.java"
done
