#!/usr/bin/env bash
# Runs a Robocode battle with SurfBot: ./run.sh [battle] [robocode options, e.g. -nodisplay -results r.txt]
set -euo pipefail
cd "$(dirname "$0")"
battle=${1:-battles/duel.battle}
[ $# -gt 0 ] && shift
jar=target/surfbot-1.0.jar
[ -f "$jar" ] || mvn -q -DskipTests package
home=target/robocode
if [ ! -d "$home" ]; then
  mkdir -p "$home"
  cp -r /usr/share/games/robocode/{battles,compilers,config,robots,templates,theme} "$home"/
fi
cp "$jar" "$home/robots/"
# Java 17 needs the first opening to read the robot repository, the second for robots to start in the GUI
exec java -Xmx512M --add-opens java.base/sun.net.www.protocol.jar=ALL-UNNAMED \
  --add-opens java.desktop/sun.awt=ALL-UNNAMED -DWORKINGDIRECTORY="$PWD/$home" -cp /usr/share/java/robocode.jar \
  robocode.Robocode -battle "$PWD/$battle" "$@"
