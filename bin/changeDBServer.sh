#!/bin/sh
# Starts ChangeDBServer on an install folder: CHANGEDB_HOME, or by default this repository, whose
# conf/ is the shipped install. Arguments go to the tool: none for the window, --console for the
# console wizard, or the seven install-wizard arguments. Build first with: mvn -B package
here=$(cd "$(dirname "$0")/.." && pwd)
home=${CHANGEDB_HOME:-$here}
exec java $JAVA_OPTS -Dserver.home="$home" -Dapp.home="$home" -cp "$here/target/classes:$here/target/lib/*" com.adventnet.servicedesk.tools.ChangeDBServer "$@"
