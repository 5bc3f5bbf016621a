#!/bin/sh
# Run by Maven at the start of every build (pom.xml): puts the AndroidX and Hilt libraries, unpacked,
# with R classes made from their R.txt, into target/classes, and packages the manifest for Robolectric.
# $1: the class path that holds Apache Ivy.
set -e
mkdir -p target && cd target
if [ ! -f deps.done ]; then
  rm -rf lib deps r
  java -cp "$1" org.apache.ivy.Main -ivy ../pom.xml -confs runtime \
    -retrieve 'lib/[organisation]_[artifact]-[revision].[ext]' >ivy.log
  mkdir deps r
  unjar() {
    rm -rf x; mkdir x; unzip -qo "$1" -d x; rm -rf x/module-info.class x/META-INF/versions
    if [ -d x/META-INF/services ]; then
      mkdir -p deps/META-INF/services
      for s in x/META-INF/services/*; do cat "$s" >>"deps/META-INF/services/${s##*/}"; echo >>"deps/META-INF/services/${s##*/}"; done
      rm -r x/META-INF/services
    fi
    cp -r x/. deps/
  }
  for f in lib/*; do
    case $f in
      *.aar)
        rm -rf a; mkdir a; unzip -qo "$f" -d a
        for j in a/classes.jar a/libs/*.jar; do [ ! -f "$j" ] || unjar "$j"; done
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' a/AndroidManifest.xml | head -n 1)
        [ ! -s a/R.txt ] || sed "s/^/$p /" a/R.txt >>r/R.txt ;;
      *.jar) unjar "$f" ;;
    esac
  done
  # One id for each (type, name), as in a merged app; styleable arrays and indexes as written.
  awk '!seen[$1, $3, $4]++ {
    if ($2 == "int[]") { v = $0; sub(/^[^{]*/, "", v); t = "int[]" }
    else if ($3 == "styleable") { v = $5; t = "int" }
    else { if (!(($3, $4) in id)) id[$3, $4] = sprintf("0x%x", 2130706432 + ++n); v = id[$3, $4]; t = "int" }
    body[$1, $3] = body[$1, $3] "public static final " t " " $4 " = " v ";\n"; pkg[$1]
  }
  END {
    for (p in pkg) {
      d = "r/" p; system("mkdir -p " d); f = d "/R.java"
      print "package " p ";\npublic final class R {" >f
      for (k in body) { split(k, a, SUBSEP); if (a[1] == p) print "public static final class " a[2] " {\n" body[k] "}" >f }
      print "}" >f; close(f)
    }
  }' r/R.txt
  find r -name R.java >r/files
  javac -nowarn -d deps @r/files
  touch deps.done
fi
rm -rf classes
cp -al deps classes
aapt package -f -M ../001_valvitor/src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_
