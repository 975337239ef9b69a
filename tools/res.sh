#!/usr/bin/env bash
# Android resources for the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks each AAR that maven-dependency-plugin copied to target/aar/{main,test}, puts its classes on
# the class path (target/classes, target/test-classes), lets Debian's aapt 1 read its res/, then makes
# R for the app and each library package, the resource package, Robolectric's test_config, and the
# linked source tree.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# kapt regenerates the Dagger and Room code whole each build: Dagger skips a class that is already
# on the class path (target/classes, where the AAR classes stand too), so last build's go first.
if [ -d $T/generated-sources/kapt/compile ]; then
  (cd $T/generated-sources/kapt/compile && find . -name '*.java') | while read -r f; do
    rm -f "$T/classes/${f%.java}.class" "$T/classes/${f%.java}"\$*.class
  done
fi
rm -rf $T/generated-sources/kapt $T/generated-sources/kaptKotlin $T/kaptStubs $T/kapt-classes
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/res
packages=(io.parking.core)
resdirs=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar); dir=$(dirname "$aar")/$name
  [ -d "$dir" ] && continue
  unzip -qo "$aar" -d "$dir"
  out=$T/classes; [[ $aar = $T/aar/test/* ]] && out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $out; done
done
for dir in $T/aar/main/*/; do
  name=$(basename "$dir")
  if [ ! -d "$dir/res" ]; then
    # No res of its own, but its classes may read R for its dependencies' ids (Conductor: view_tree_*).
    [ ! -s "$dir/R.txt" ] || packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    continue
  fi
  if [ ! -d $T/aar/res/$name ]; then
    # aapt 1 knows neither android:lStar, <macro>, <id> nor a format on a framework attr: drop the attr,
    # inline each macro into its users, write ids and fractions as items, drop the format; declare each
    # layout id ahead of its use; leave out what the API 29 framework lacks (-v31 and later).
    cp -r "$dir/res" $T/aar/res/$name
    python3 - $T/aar/res/$name <<'EOF'
import os, re, shutil, sys
root = sys.argv[1]
macros = {}
for d, _, fs in os.walk(root):
    for f in fs:
        if f.endswith('.xml'):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(d, f)).read()):
                macros[m.group(1)] = m.group(2)
for d in os.listdir(root):
    if re.search(r'-v(3[1-9]|[4-9][0-9])\b', d):
        shutil.rmtree(os.path.join(root, d))
ids, declared = set(), set()
for d, _, fs in os.walk(root):
    for f in fs:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(d, f)
        s = open(p).read()
        t = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', s)
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
        t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
        t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
        t = re.sub(r'<id name="', '<item type="id" name="', t)
        t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
        if t != s:
            open(p, 'w').write(t)
        if os.path.basename(d).startswith('values'):
            declared.update(re.findall(r'type="id" name="([^"]+)"', t))
        else:
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', t))
os.makedirs(os.path.join(root, 'values'), exist_ok=True)
with open(os.path.join(root, 'values', 'aapt_ids.xml'), 'w') as out:
    out.write('<resources>\n%s</resources>\n' % ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids - declared)))
EOF
  fi
  if [ -n "$(ls $T/aar/res/$name)" ]; then
    resdirs+=(-S $T/aar/res/$name)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# One assets folder: the app's and the libraries' (the time-zone rules of threetenabp).
rm -rf $T/assets; mkdir -p $T/assets
for dir in src/main $T/aar/main/*; do [ ! -d "$dir/assets" ] || cp -r "$dir/assets/." $T/assets; done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A $T/assets -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
# The AAR classes read R.styleable.*_android_lStar, which went with the attr: alias it to the
# library's own lStar attr of the same styleable.
find $T/generated-sources/r -name R.java -exec sed -i -E \
  's/^( *public static final int )(\w+)_lStar( *= *[0-9]+;)$/&\n\1\2_android_lStar\3/' {} +
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.veldavik.mobile
EOF
# The sources: src/main/java less the pom's <exclude> list, linked (kotlin-maven-plugin has no excludes).
rm -rf $T/main-java
python3 - <<'EOF2'
import os, re
excluded = set(re.findall(r'<exclude>([^<]+)</exclude>', open('pom.xml').read()))
for d, _, fs in os.walk('src/main/java'):
    for f in fs:
        rel = os.path.relpath(os.path.join(d, f), 'src/main/java')
        if rel not in excluded:
            os.makedirs(os.path.join('target/main-java', os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.abspath(os.path.join(d, f)), os.path.join('target/main-java', rel))
EOF2
