#!/usr/bin/env bash
# Compiles src/main/res and PullToRefresh's res with aapt2 and links them into target/resources.ap_.
# The ids come from the first commit's R.java (kept as the app's R) through a stable-ids file, so its
# numeric ids keep their values; --java writes only the library's R, with the same values.
set -euo pipefail
t=${AAPT_OUT:-target}
R=src/main/java/droid/juning/li/transport/R.java
mkdir -p $t/generated-sources/r
awk '/static final class /{type=$5} type!="styleable" && /static final int +[A-Za-z_0-9]+ *= *0x/ {
  line=$0; sub(/.*static final int +/,"",line); split(line,a,/ *= */); sub(/;.*/,"",a[2]);
  print "droid.juning.li.transport:" type "/" a[1] " = " a[2] }' $R > $t/stable-ids.txt
rm -f $t/res.zip $t/ptr-res.zip
aapt2 compile --dir target/ptr/res -o $t/ptr-res.zip
aapt2 compile --dir src/main/res -o $t/res.zip
aapt2 link $t/ptr-res.zip $t/res.zip -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids $t/stable-ids.txt --auto-add-overlay \
  -o $t/resources.ap_ --java $t/generated-sources/r --custom-package com.handmark.pulltorefresh.library
