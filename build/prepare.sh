#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, makes R and target/resources.ap_ with Debian's aapt,
# builds the JNI stand-in libraries from stubs/native and tells Robolectric where the app's resources are.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-x"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"
res=()
pkgs=()
for f in "$T"/aar/*.aar; do
    d=$T/aar-x/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    case $(basename "$f") in
        monitor-*|tracing-*|espresso-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x META-INF/MANIFEST.MF 2>/dev/null
    if [ -s "$d/R.txt" ]; then
        # Debian's aapt does not know the <id> tag of newer AARs
        [ -d "$d/res" ] && res+=(-S "$d/res") && find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for lib in MyDataProcess pl_droidsonroids_gif; do
    gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$T/native/lib$lib.so" "stubs/native/$lib.c"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.seldelia.stanicgj
PROPS
