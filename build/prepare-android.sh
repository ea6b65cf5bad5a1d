#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root, after maven-dependency-plugin
# copied the AARs to target/aar/{compile,test}.
# 1. unpack each AAR; its classes.jar and libs/*.jar go to target/classes (compile)
#    or target/test-classes (test-only AARs);
# 2. aapt compiles src/main/res + the AARs' res into R.java (one per package) and
#    target/resources.ap_ (with src/main/assets), which Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_args=() extra=()

for scope in compile test; do
  case $scope in compile) out=$T/classes ;; test) out=$T/test-classes ;; esac
  mkdir -p "$out"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -d "$out"
    done
    [ $scope = compile ] || continue
    # resources of compile-scope AARs
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

[ -f src/main/AndroidManifest.xml ] || { echo "no src/main/AndroidManifest.xml" >&2; exit 1; }
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml
      -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_")
[ -d src/main/res ] && args+=(-S src/main/res)
args+=("${res_args[@]}")
[ -d src/main/assets ] && args+=(-A src/main/assets)
[ ${#extra[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt "${args[@]}"
