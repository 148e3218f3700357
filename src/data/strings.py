"""Compiles every strings/*.txt (lines "<id><TAB><text>", \\n a line break) into OUTDIR/s.dia.

Layout: at offset id+1 a 4-byte offset of the text (so ids must be 4 or more apart); a text is a
2-byte character count followed by the characters, 2 bytes each. All numbers big-endian.
"""
import glob
import os
import struct
import sys

here = os.path.dirname(os.path.abspath(__file__))
texts = {}
for path in sorted(glob.glob(os.path.join(here, "strings", "*.txt"))):
    for number, line in enumerate(open(path, encoding="utf-8"), 1):
        line = line.rstrip("\n")
        if not line or line.startswith("#"):
            continue
        sid, text = line.split("\t", 1)
        sid = int(sid)
        assert sid not in texts, "%s:%d: id %d given twice" % (path, number, sid)
        texts[sid] = text.replace("\\n", "\n")
ids = sorted(texts)
for a, b in zip(ids, ids[1:]):
    assert b - a >= 4, "ids %d and %d are less than 4 apart" % (a, b)
table = bytearray(ids[-1] + 5)
body = bytearray()
for sid in ids:
    struct.pack_into(">I", table, sid + 1, len(table) + len(body))
    chars = texts[sid].encode("utf-16-be")
    body += struct.pack(">H", len(chars) // 2) + chars
with open(os.path.join(sys.argv[1], "s.dia"), "wb") as f:
    f.write(table + body)
