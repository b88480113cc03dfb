#!/usr/bin/env bash
# Unpacks the AAR libraries Maven copied into target/, puts their classes on the class path
# (target/classes, target/test-classes) and runs aapt over the app's and the libraries'
# resources: R.java for every package into target/generated-sources/r, resources into
# target/resources.ap_ (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of AARs, $2: class output folder
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    echo "$dir"
  done
}

unpack "$target/test-aar-files" "$target/test-classes" > /dev/null
dirs=$(unpack "$target/aar-files" "$target/classes")

res_args=()
packages=(jp.prirabex.chai)
for dir in $dirs; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')
  [ -n "$pkg" ] && packages+=("$pkg")
done

# aapt 1 refuses an attr defined twice with other formats (the support library and AndroidX both
# define some): in the unpacked copies, a later definition inside a styleable becomes a plain
# reference and a later top-level one is dropped.
python3 - $(for dir in $dirs; do ls "$dir"/res/values/*.xml 2>/dev/null || true; done) <<'PY'
import re, sys
seen = set()
attr = re.compile(r'<attr\s+([^>]*?)(/>|>(.*?)</attr>)', re.S)
def dedupe(m, later):
    name = re.search(r'name="([^"]+)"', m.group(1))
    body = m.group(3) or ''
    if not name or name.group(1).startswith('android:'):
        return m.group(0)
    if 'format=' not in m.group(1) and '<enum' not in body and '<flag' not in body:
        return m.group(0)
    if name.group(1) in seen:
        return later.replace('%s', name.group(1))
    seen.add(name.group(1))
    return m.group(0)
block = re.compile(r'(<declare-styleable\b.*?</declare-styleable>)|<attr\s+([^>]*?)(/>|>(.*?)</attr>)', re.S)
for path in sys.argv[1:]:
    text = open(path, encoding='utf-8').read()
    def repl(m):
        if m.group(1):
            return attr.sub(lambda a: dedupe(a, '<attr name="%s"/>'), m.group(1))
        return dedupe(attr.match(m.group(0)), '')
    new = block.sub(repl, text)
    if new != text:
        open(path, 'w', encoding='utf-8').write(new)
PY
mkdir -p "$target/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
