#!/bin/sh
# Stand-in for the outside HTML-to-PDF converter: runs HTML2PDFConverter.java beside this script.
# Usage: HTML2PDFConverter.sh <port> <pid> <max memory>
exec java "$(dirname "$0")/HTML2PDFConverter.java" "$@"
