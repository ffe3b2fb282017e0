# Unpacks the libraries of android-libs.txt into target/classes and builds their resources.
set -e
mkdir -p target && cd target
[ -f resources.ap_ ] && exit 0
mkdir -p libs aar classes/com/android/tools generated-sources/r
while read -r artifact; do mvn -q dependency:copy -Dartifact="$artifact" -DoutputDirectory=libs; done < ../android-libs.txt
for jar in libs/*.jar; do unzip -qo "$jar" -d classes; done
res=() packages=
for lib in libs/*.aar; do
    dir=aar/$(basename "$lib" .aar)
    unzip -qo "$lib" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res/values" ] || continue
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$dir"/res/values/*.xml
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "${packages#:}" -F resources.ap_
echo "android_resource_apk=$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
