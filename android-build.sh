#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources (see pom.xml):
# unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), links the app's resources with theirs through Debian's aapt into R classes and
# target/resources.ap_, and writes the config that points Robolectric at them.
# Usage: android-build.sh TARGET_DIR RUN_DIR
set -euo pipefail

base=$(cd "$(dirname "$0")" && pwd)
target=$1
run_dir=$2
app_package=com.zenvitor.ble_scan_data_viewer
classes=$target/classes
r_dir=$target/generated-sources/r
config_dir=$target/test-classes/com/android/tools

# On a device the app's data folder exists; DBM opens its database relative to it.
mkdir -p "$target/aar" "$classes" "$r_dir" "$target/assets" "$config_dir" "$run_dir/data/data/$app_package"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then
      # What aapt 1 refuses: the short <id name=…/> form, and a format on an android: attribute
      # inside declare-styleable.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      # Ids that the library's files use without declaring them where aapt 1 looks.
      ids=$(grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$dir/res" | sed -E 's#@\+?id/##' | sort -u || true)
      if [ -n "$ids" ]; then
        mkdir -p "$dir/res/values"
        { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
          for id in $ids; do echo "  <item type=\"id\" name=\"$id\"/>"; done
          echo '</resources>'; } > "$dir/res/values/aapt_declared_ids.xml"
      fi
    fi
  fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$r_dir" -F "$target/resources.ap_"

cat > "$config_dir/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=$app_package
EOF
