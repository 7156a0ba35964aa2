#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, builds the asset databases from src/main/sql, links the app's
# resources and assets with the AARs' resources (aapt v1, against the framework-res.apk given as $1), and compiles
# every R class into target/classes.
set -euo pipefail
framework=$1
target=target
rm -rf "$target/aars-x" "$target/generated-sources/r"
mkdir -p "$target/aars-x" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aars-x/$(basename "$aar" .aar)"
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # the META-INF/*.kotlin_module files stay: kotlinc finds the libraries' top-level functions by them
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know the <id name=".."/> tag of newer values files
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Robolectric's test monitor, an AAR too, for the tests only
unzip -qo "$target/tools/test-monitor.aar" classes.jar -d "$target/aars-x/test-monitor"
unzip -qo "$target/aars-x/test-monitor/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
extra=$(IFS=:; echo "${packages[*]}")
# Assets: src/main/assets plus the asset databases built from src/main/sql/<name>.sql (databases/<name>.db)
assets="$target/generated-assets"
rm -rf "$assets" && mkdir -p "$assets/databases"
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets/"
for sql in src/main/sql/*.sql; do
  python3 -c 'import sqlite3, sys; c = sqlite3.connect(sys.argv[2]); c.executescript(open(sys.argv[1], encoding="utf-8").read()); c.commit(); c.close()' \
    "$sql" "$assets/databases/$(basename "$sql" .sql).db"
done
# the app is installed as com.privivik.dictionary (its application id); R and the classes stay in com.privivik.japanese
application_id=com.privivik.dictionary
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml --rename-manifest-package "$application_id" \
  -S src/main/res "${res_args[@]}" -A "$assets" -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
# the Android build names the resource table's package after the application id too (aapt v1 keeps
# com.privivik.japanese there), so the android.resource:// URIs made from resource ids name the installed package
python3 - "$target/resources.ap_" "$application_id" <<'EOF'
import struct, sys, zipfile
path, name = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(path) as apk:
    entries = [(info, apk.read(info)) for info in apk.infolist()]
with zipfile.ZipFile(path, 'w') as apk:
    for info, data in entries:
        if info.filename == 'resources.arsc':
            table = bytearray(data)
            offset = struct.unpack_from('<H', table, 2)[0]
            while offset < len(table):
                kind, _, size, package_id = struct.unpack_from('<HHII', table, offset)
                if kind == 0x0200 and package_id == 0x7f:  # RES_TABLE_PACKAGE_TYPE: id, then name as char16[128]
                    table[offset + 12:offset + 268] = name.encode('utf-16-le').ljust(256, b'\0')
                offset += size
            data = bytes(table)
        apk.writestr(info, data)
EOF
# the APK's res/ entries that the code opens through its class loader by path (PdfHelper's font)
unzip -qo "$target/resources.ap_" 'res/font/*' -d "$target/classes"
# BuildConfig, as the Android build writes it (the code reads DEBUG)
printf 'package com.privivik.japanese;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = false;\n}\n' \
  > "$target/generated-sources/r/com/privivik/japanese/BuildConfig.java"
javac -nowarn -encoding UTF-8 --release 11 -d "$target/classes" $(find "$target/generated-sources/r" -name '*.java')
