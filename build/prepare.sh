#!/bin/bash
# Run by Maven (process-resources): puts the AARs' classes on the class path and packages
# the resources with Debian's aapt into target/handymen.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes
for aar in target/aars/*.aar; do
	rm -rf target/aar-tmp && mkdir -p target/aar-tmp
	(cd target/aar-tmp && jar xf "../../$aar" classes.jar && cd ../classes && jar xf ../aar-tmp/classes.jar)
done
rm -rf target/aar-tmp target/res && mkdir -p target && cp -r src/main/res target/res
python3 build/public.py src/main/java/com/lorlalix/handymen/R.java target/res target/res
aapt package -f -M src/main/AndroidManifest.xml -S target/res -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -F target/handymen.ap_
