#!/usr/bin/env bash
# Unpacks each AAR that the dependency plugin copied to <build dir>/aar-files: its classes go to the
# class path (target/classes; androidx.test's monitor to target/test-classes, for Robolectric), its
# res/ and manifest to <build dir>/aars/<name>. Then builds the app's resources with Debian's aapt
# (aapt 1, framework-res of API 29), together with the AARs' resources.
# Writes R.java for the app's package and each library's package (generated-sources/r), and the
# resource package Robolectric reads (aapt/app.ap_). The ids of R$id, R$string, R$dimen and R$drawable
# in src/main/java/com/galsatro/app are pinned through a public.xml, so the generated R keeps them.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
work=$out/aapt
gen=$out/generated-sources/r
rm -rf "$work" "$gen" "$out/aars"
mkdir -p "$work/libres" "$work/pin/values" "$gen" "$out/classes" "$out/test-classes"

for aar in "$out"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$out/aars/$name"
  unzip -qo "$aar" -d "$out/aars/$name" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true
  [ -f "$out/aars/$name/classes.jar" ] || continue
  if [ "$name" = monitor ]; then dest=$out/test-classes; else dest=$out/classes; fi
  unzip -qo "$out/aars/$name/classes.jar" -d "$dest"
done

# aapt 1 takes the AARs' resources only after these edits (see shared/ANDROID-BUILD.md)
pkgs=()
libs=()
for dir in "$out"/aars/*/; do
  name=$(basename "$dir")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkgs+=("$(perl -0ne 'print $1 if /<manifest\b[^>]*?\bpackage="([^"]+)"/s' "$dir/AndroidManifest.xml")")
  fi
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$work/libres/$name"
  find "$work/libres/$name" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
    -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
  libs+=(-S "$work/libres/$name")
done
macros=$(find "$work/libres" -name '*.xml' -print0 | xargs -0 perl -0ne '
  print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g')
export macros
find "$work/libres" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  BEGIN { %m = map { split /\t/ } split /\n/, $ENV{macros} }
  s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
  s/\@macro\/([\w.]+)/$m{$1}/g;
  s/<id name=/<item type="id" name=/g;
  s/\s*<attr name="android:lStar"\s*\/>//g;
  s/\s+android:lStar="[^"]*"//g;
  s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
  s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g;
  s/<dimen name="([^"]+)">(-?[\d.]+%p?)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
  s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
'

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com\.galsatro\.app$' | sort -u | paste -sd: -)
mkdir -p "$root/src/main/res"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
# framework-res of API 29 knows no foregroundServiceType="specialUse" (API 34): aapt gets a copy
# without it, Robolectric reads the manifest itself
perl -pe 's/\s+android:foregroundServiceType="specialUse"//' "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
run_aapt() {
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$work/AndroidManifest.xml" \
    -S "$work/pin" -S "$root/src/main/res" "${libs[@]}" "${assets[@]}" -I "$fw" \
    -J "$1" -F "$work/app.ap_" --extra-packages "$extra"
}

# first pass: which names are defined; second pass: those of the four files pinned to their ids
mkdir -p "$work/gen0"
run_aapt "$work/gen0"
perl -e '
  my ($rjava, $src) = @ARGV; my %have; my $type;
  open my $r, "<", $rjava or die; while (<$r>) {
    $type = $1 if /public static final class (\w+)/;
    $have{"$type/$1"} = 1 if /public static final int (\w+)=/;
  }
  print qq(<?xml version="1.0" encoding="utf-8"?>\n<resources>\n);
  for my $t (qw(dimen drawable id string)) {
    open my $f, "<", "$src/R\$$t.java" or die;
    while (<$f>) {
      next unless /public static final int (\w+) = (\d+);/;
      next unless $have{"$t/$1"};
      printf qq(  <public type="%s" name="%s" id="0x%08x"/>\n), $t, $1, $2;
      # an id that only an @+id in a layout makes is not defined yet when aapt checks public.xml
      print qq(  <item type="id" name="$1"/>\n) if $t eq "id";
    }
  }
  print "</resources>\n";
' "$work/gen0/com/galsatro/app/R.java" "$root/src/main/java/com/galsatro/app" > "$work/pin/values/public.xml"
run_aapt "$gen"
# aapt 1 drops android:lStar (API 31) from androidx.core's ColorStateListItem, but core's compiled
# ColorStateListInflaterCompat reads ColorStateListItem_android_lStar: give it the index of the
# styleable's own lStar, so inflating a colour state list finds the field
find "$gen" -name R.java -print0 | xargs -0 perl -pi -e \
  's/^(\s*public static (?:final )?int )ColorStateListItem_lStar( ?= ?)(\d+);/$&\n$1ColorStateListItem_android_lStar$2$3;/'
