#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied into target/aars, puts their classes on the class path,
# normalises their res/ for Debian's aapt, links src/main/res with them into the resource apk,
# writes the R classes and the properties file through which Robolectric finds the apk.
set -euo pipefail
cd "$(dirname "$0")/.."
BASE=$PWD
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=cz.dorvezo.softphone.aliengroundwire
APP_EXTRA=cz.dorvezo.gui:cz.dorvezo.gui.softphone:cz.dorvezo.libsoftphone

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
	echo "android-res.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
	exit 1
fi

unpack() { # zip dir
	mkdir -p "$2"
	if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# 1. AARs: unpack each, its classes into the output folder of its scope
for scope in main test; do
	out=$T/classes; [ $scope = test ] && out=$T/test-classes
	mkdir -p "$out"
	for aar in "$T"/aars/$scope/*.aar; do
		[ -e "$aar" ] || continue
		dir=${aar%.aar}
		if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
			rm -rf "$dir"
			unpack "$BASE/$aar" "$dir"
			for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
				[ -f "$jar" ] && unpack "$BASE/$jar" "$out"
			done
			touch "$dir/.stamp"
		fi
	done
	rm -f "$out/META-INF/MANIFEST.MF"
done

# 2. Resources, only when something changed since the last link
mkdir -p $T/android $T/generated-sources/r $T/generated-test-resources/android
STAMP=$T/android/resources.stamp
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml build $T/aars/main -newer "$STAMP" 2>/dev/null | head -1)" ]; then
	echo "android-res.sh: resources up to date"
else
	res_args=() pkgs=()
	for dir in "$T"/aars/main/*/; do
		dir=${dir%/}
		if [ -s "$dir/R.txt" ]; then
			pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
		fi
		[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	done
	if [ ! -f "$T/aars/main/.normalized" ] || [ -n "$(find $T/aars/main -name '*.aar' -newer $T/aars/main/.normalized | head -1)" ]; then
		java build/AarResNormalizer.java $(printf '%s\n' "${res_args[@]}" | grep -v '^-S$')
		touch "$T/aars/main/.normalized"
	fi
	filter='Package not found for resource #0101\|ResourceType\|entry count inconsistent\|beyond type entryCount'
	aapt package -x -f -M build/framework-extra/AndroidManifest.xml -S build/framework-extra/res \
		-F $T/android/framework-extra.apk 2>&1 | { grep -v "$filter" || true; }
	extra=$(IFS=:; echo "${pkgs[*]}"):$APP_EXTRA
	assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
	res=(); [ -d src/main/res ] && res=(-S src/main/res)
	rm -rf $T/generated-sources/r/*
	aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${res[@]}" "${res_args[@]}" "${assets[@]}" \
		-I "$FRAMEWORK" -I $T/android/framework-extra.apk -J $T/generated-sources/r \
		--extra-packages "$extra" -F $T/android/resources.ap_ 2>&1 | { grep -v "$filter" || true; }
	[ -f $T/android/resources.ap_ ] || { echo "android-res.sh: aapt failed" >&2; exit 1; }
	touch "$STAMP"
fi
mkdir -p $T/generated-test-resources/android/com/android/tools
cat > $T/generated-test-resources/android/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$BASE/$T/android/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
