#!/usr/bin/env bash
# Starts the headless Eclipse host with the plug-in, the stand-ins from stubs/ and the example
# application, which reads its commands from standard input. Builds first when needed. Each start
# gets a fresh copy of the sample server (stubs/sample-server) and a fresh workspace.
set -euo pipefail
cd "$(dirname "$0")/.."
target=launch/target
[ -f "$target/eclipse/plugins/io.toro.coder.filesystem.resources.example.jar" ] || mvn -q -B install -DskipTests >&2
rm -rf "$target/server" "$target/workspace" "$target/eclipse/configuration"
cp -r stubs/sample-server "$target/server"
mkdir -p "$target/eclipse/configuration"
bundles=$(cd "$target/eclipse/plugins" && ls *.jar | grep -v -e '^org.eclipse.osgi.jar$' -e '^org.eclipse.equinox.launcher.jar$' |
  sed -e 's/^/reference:file:/' -e 's/\(equinox.common\|felix.scr\|equinox.event\).jar$/&@2:start/' -e 's/core.runtime.jar$/&@4:start/' | paste -sd, -)
cat > "$target/eclipse/configuration/config.ini" <<INI
osgi.framework=file:plugins/org.eclipse.osgi.jar
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
osgi.clean=true
INI
exec java -Dcoder.server.dir="$target/server" -jar "$target/eclipse/plugins/org.eclipse.equinox.launcher.jar" \
  -configuration "$target/eclipse/configuration" -data "$target/workspace" -consoleLog \
  -application io.toro.coder.filesystem.resources.example.app
