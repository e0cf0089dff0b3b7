#!/usr/bin/env bash
# Called by pom.xml (generate-sources). Takes the classes out of each unpacked AAR, runs Debian's aapt
# over src/main/res and the AARs' resources to make ec.unomas.app.R and target/resources.ap_, writes
# an R for every library package from its R.txt, and points Robolectric at the packed resources.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-classes $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

# Each AAR unpacked once; its classes (classes.jar and libs/*.jar) join target/aar-classes
res_args=()
for file in $T/aar-files/*.aar; do
    aar=$T/aars/$(basename "$file" .aar)
    if [ ! -e "$aar/.extracted" ]; then
        rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
        for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -d $T/aar-classes -x 'META-INF/*' 2>/dev/null || true
        done
        # aapt 1 reads ids only in their older form
        grep -rl '<id ' "$aar/res" 2>/dev/null | xargs -r sed -i 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' || true
        touch "$aar/.extracted"
    fi
    # The old support library's resources clash with AndroidX's, which hold the same names
    case "$(basename "$aar")" in com.android.support.*|android.arch.*) continue ;; esac
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
    fi
done
cp -ru $T/aar-classes/. $T/classes/

# ec.unomas.app.R and the packed resources
rm -rf $T/r-new && mkdir -p $T/r-new
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK -J $T/r-new -F $T/resources.ap_ --output-text-symbols $T
rm -rf $T/generated-sources/r && mv $T/r-new $T/generated-sources/r

# An R for each library package, holding the symbols of its R.txt with the app's values
python3 - "$T" <<'PY'
import os, re, sys
t = sys.argv[1]
values = {}
for line in open(os.path.join(t, "R.txt")):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    values[(typ, name)] = (kind, value)
done = {"ec.unomas.app"}
for aar in sorted(os.listdir(os.path.join(t, "aars"))):
    d = os.path.join(t, "aars", aar)
    rtxt, manifest = os.path.join(d, "R.txt"), os.path.join(d, "AndroidManifest.xml")
    if not (os.path.isfile(rtxt) and os.path.isfile(manifest)):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    if package in done:
        continue
    done.add(package)
    types = {}
    for line in open(rtxt):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in values:
            kind, value = values[(parts[1], parts[2])]
            types.setdefault(parts[1], []).append((kind, parts[2], value))
    out = os.path.join(t, "generated-sources", "r", *package.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for typ, entries in sorted(types.items()):
            f.write("    public static final class %s {\n" % typ)
            for kind, name, value in entries:
                f.write("        public static %s %s = %s;\n" % (kind, name, value.replace("{", "new int[] {") if kind == "int[]" else value))
            f.write("    }\n")
        f.write("}\n")
PY

# Robolectric reads the resources as Android would
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ec.unomas.app
PROPS
echo "$PWD/$T/aar-classes:$(cat $T/cp-jars.txt)" > $T/cp.txt
