#!/usr/bin/env bash
# Build steps Maven runs before compiling (antrun, generate-resources): packages the Android
# resources with aapt and checks R.java against them, compiles the native libraries with gcc,
# and makes the sample card. Usage: build.sh TARGET_DIR
set -euo pipefail
cd "$(dirname "$0")"
target=${1:-target}
mkdir -p "$target/gen" "$target/native"

# 1. Resources: an apk that Robolectric loads, and the R that aapt gives, which must match R.java.
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.apk" -J "$target/gen"
ids() { grep -o 'int [A-Za-z_0-9]*=0x[0-9a-f]*' "$1" | sort; }
if ! diff <(ids src/main/java/com/calvonor/juchebook/R.java) <(ids "$(find "$target/gen" -name R.java | head -1)"); then
  echo "build.sh: the resources give other ids than R.java" >&2
  exit 1
fi

# 2. Native libraries: src/main/jni/<library>/*.c and the stand-in engines stubs/jni/<library>/*.c.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for dir in src/main/jni/*/ stubs/jni/*/; do
  [ -d "$dir" ] || continue
  lib=$(basename "$dir")
  gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/lib$lib.so" "$dir"*.c -lm
done

# 3. The sample card, made from its plain sources.
python3 stubs/makecard.py
