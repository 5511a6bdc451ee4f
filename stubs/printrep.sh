#!/bin/sh
# Stand-in for report printing and faxing: records each job, its arguments, as a line in the spool
# file printrep.spool beside this script, and exits 0.
echo "$*" >> "$(dirname "$0")/printrep.spool"
