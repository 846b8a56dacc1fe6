#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin in generate-sources): explodes the support library AARs,
# puts their classes on the main and test class paths, makes R with aapt and the resource apk, and
# tells Robolectric where the manifest and resources are.
# Arguments: the build folder, the JDK's home, Debian's framework-res.apk.
set -euo pipefail
target=$1; jar="$2/bin/jar"; framework=$3
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

explode() { # $1 = aars folder, $2 = classes folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir"; mkdir -p "$dir"
        (cd "$dir" && "$jar" xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$j" ] && (cd "$2" && "$jar" xf "$j")
        done
        rm -rf "$2/META-INF"
    done
}
rm -rf "$target/aar"
explode "$target/aars/main" "$target/classes"
explode "$target/aars/test" "$target/test-classes"

resources=(-S "$base/src/main/res"); packages=()
for aar in "$target/aars/main"/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tormeren.blackpink_kpop_piano
PROPS
