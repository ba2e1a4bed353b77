#!/bin/sh
# Stand-in for the Windows registry tool reg.exe, installed by the build as "reg" in stubs/target/bin.
# It answers "reg query <hive\key> /v <name>" from the file REG_FILE (default: the "registry" file
# beside it), one value per line: key, name and data, separated by tabs. Every value is a REG_SZ.
# A key or value that the file lacks gives reg's error and exit 1.
file=${REG_FILE:-$(dirname "$0")/registry}
if [ "$1" != query ] || [ "$3" != /v ]; then
    echo "ERROR: Invalid syntax." >&2
    exit 1
fi
data=$(KEY=$2 NAME=$4 awk -F '\t' 'tolower($1) == tolower(ENVIRON["KEY"]) && tolower($2) == tolower(ENVIRON["NAME"]) { print $3; found = 1; exit }
    END { exit !found }' "$file") || {
    echo "ERROR: The system was unable to find the specified registry key or value." >&2
    exit 1
}
echo ""
echo "$2"
echo "    $4    REG_SZ    $data"
echo ""
