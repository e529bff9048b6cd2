#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths, and makes R with
# Debian's aapt v1: the app's R (nested classes non-final) and a small R per library package.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
app_package=sk.obdelio.app.kalendarsk
mkdir -p "$target/classes" "$target/test-classes" "$target/gen"

res_args=()
packages=()
for aar in "$target"/aar/main/*/*.aar "$target"/aar/test/*/*.aar; do
    name=$(basename "$aar" .aar)
    scope=$(basename "$(dirname "$(dirname "$aar")")")
    [ "$scope" = test ] && [ -d "$target/aar/main/$name-aar" ] && continue
    out="$target/aar/x/$name"
    if [ ! -d "$out" ]; then
        mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        if [ -d "$out/res" ]; then
            # aapt v1 rejects three forms that aapt2 accepts.
            find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find "$out/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
        fi
    fi
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    [ -f "$out/classes.jar" ] && unzip -qq -o "$out/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -d "$out/res" ]; then
        res_args+=(-S "$out/res")
    fi
    if [ "$scope" = main ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$target/gen" -F "$target/resources.ap_" -S "$base/src/main/res" "${res_args[@]}"

app_r="$target/gen/${app_package//.//}/R.java"
sed -i 's/public static final class/public static class/' "$app_r"
nested=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' "$app_r")
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$package" = "$app_package" ] && continue
    dir="$target/gen/${package//.//}"
    mkdir -p "$dir"
    {
        echo "package $package;"
        echo "public final class R {"
        for n in $nested; do echo "    public static final class $n extends $app_package.R.$n {}"; done
        echo "}"
    } > "$dir/R.java"
done
