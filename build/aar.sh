#!/bin/sh
# 解包 AAR：classes.jar 与 libs/*.jar 进 target/classes（测试用的进 target/test-classes），
# 再用 Debian 的 aapt 合并 src/main/res 与各 AAR 的 res，生成 R.java 与 target/resources.ap_。
set -e
cd "$(dirname "$0")/.."
T=target
AARS=$T/aars
rm -rf "$AARS" && mkdir -p "$AARS" $T/classes $T/test-classes $T/generated-sources/r

unpack() { # $1 = ':' 分隔的 AAR 路径, $2 = 类输出目录
    echo "$1" | tr ':' '\n' | while read -r aar; do
        [ -n "$aar" ] || continue
        d=$AARS/$(basename "$aar" .aar)
        mkdir -p "$d" && (cd "$d" && jar xf "$aar")
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$2" && jar xf "$OLDPWD/$j"); fi
        done
    done
}
unpack "$1" $T/classes
unpack "$2" $T/test-classes

RES="" ; PKGS=""
for d in $AARS/*; do
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        PKGS="$PKGS:$p"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    -S src/main/res $RES --extra-packages "${PKGS#:}"
