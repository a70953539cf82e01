#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the resolved AARs to target/aar/main/*.aar and target/aar/test/*.aar. It
#  1. unzips each AAR to target/aar/<scope>/<name>/ and its classes.jar into
#     target/classes (main) or target/test-classes (test): that is how AAR classes get
#     on the compile and test class paths;
#  2. runs aapt over the app res + every main AAR's res (overlays) + src/main/assets: app R.java ->
#     target/generated-sources/r, all symbols -> target/R.txt, resource APK -> target/resources.ap_;
#  3. writes an R.java for each library package: its R.txt symbols with the final ids.
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "aapt.sh: installing Debian's aapt and android-framework-res" >&2
  apt-get install -y aapt android-framework-res >&2 ||
    { apt-get update >&2 && apt-get install -y aapt android-framework-res >&2; }
fi

T=target
mkdir -p $T/classes $T/test-classes
res=(-S src/main/res)
declare -A rtxt   # library package -> its AARs' R.txt files
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    if [ $scope = main ]; then
      if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        # aapt v1 can't read two newer forms in AAR values: <id name=".."/> (write
        # <item type="id" name=".."/>) and a format on a framework attr (drop it)
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' \
          -e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' \
          -e 's#<attr \(name="android:[^"]*"\) format="[^"]*"#<attr \1#g' {} +
      fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -s "$d/R.txt" ] && rtxt[$pkg]+=" $d/R.txt"
    fi
  done
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$FW" \
  --extra-packages com.custom.baselib \
  -m -J $T/generated-sources/r --output-text-symbols $T \
  -F $T/resources.ap_

# AAR classes use <library package>.R, but an AAR ships no R class: write one per package
# with the library's symbols (its R.txt) and the final ids from the app's R.txt.
for pkg in "${!rtxt[@]}"; do
  out=$T/generated-sources/r/${pkg//.//}
  mkdir -p "$out"
  awk -v pkg="$pkg" '
    NR == FNR { id[$2 " " $3] = $0; next }       # app R.txt: type class name value
    !(($2 " " $3) in id) || done[$2 " " $3]++ { next }
    { split(id[$2 " " $3], f, " "); val = id[$2 " " $3]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val)
      if (!(f[2] in body)) order[++n] = f[2]
      body[f[2]] = body[f[2]] "    public static final " f[1] " " f[3] " = " val ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' $T/R.txt ${rtxt[$pkg]} > "$out/R.java"
done

# The layouts' views as kotlinx.android.synthetic accessors (what the Kotlin Android Extensions
# plugin made): for each layout L, package kotlinx.android.synthetic.main.L holds Activity, Fragment
# and Dialog properties, and kotlinx.android.synthetic.main.L.view holds View properties.
for xml in src/main/res/layout/*.xml; do
  L=$(basename "$xml" .xml)
  for v in "" .view; do
    dir=$T/generated-sources/r/kotlinx/android/synthetic/main/$L${v//.//}
    mkdir -p "$dir"
    awk -v pkg="kotlinx.android.synthetic.main.$L$v" -v view="$v" '
      BEGIN { print "@file:Suppress(\"UNCHECKED_CAST\")\npackage " pkg "\n\nimport com.dalmevel.sx.union.R\n" }
      { s = s " " $0 }
      END {
        n = split(s, parts, "<")
        for (i = 2; i <= n; i++) {
          t = parts[i]; tag = t; sub(/[ \t\/>].*/, "", tag)
          if (tag ~ /^[!?\/]/ || tag == "include" || tag == "merge" || tag == "fragment" || tag == "requestFocus") continue
          if (!match(t, /android:id="@\+id\/[A-Za-z0-9_]+"/)) continue
          id = substr(t, RSTART + 17, RLENGTH - 18)
          if (seen[id]++) continue
          cls = tag
          if (cls !~ /\./) cls = (cls ~ /^(View|ViewStub|SurfaceView|TextureView)$/ ? "android.view." : cls == "WebView" ? "android.webkit." : "android.widget.") cls
          if (view != "") print "val android.view.View." id ": " cls " get() = findViewById<" cls ">(R.id." id ")"
          else {
            print "val android.app.Activity." id ": " cls " get() = findViewById<" cls ">(R.id." id ")"
            print "val androidx.fragment.app.Fragment." id ": " cls " get() = requireView().findViewById<" cls ">(R.id." id ")"
            print "val android.app.Dialog." id ": " cls " get() = findViewById<" cls ">(R.id." id ")"
          }
        }
      }' "$xml" > "$dir/$L.kt"
  done
done
