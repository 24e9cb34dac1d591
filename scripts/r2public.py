#!/usr/bin/env python3
"""Write res/values/public.xml and res/values/ids.xml from the committed R.java.

Only resources that res/ defines get a <public> line (aapt1 stops on a public symbol that
is not defined). Every R.id name is declared in ids.xml, because an id made only by @+id
in a layout or menu does not count as defined for public.xml.
usage: python3 scripts/r2public.py [src/main/java/com/zenrivo/watchcontrol/R.java [src/main/res]]
"""
import os, re, sys
from xml.etree import ElementTree as ET

r_java = sys.argv[1] if len(sys.argv) > 1 else "src/main/java/com/zenrivo/watchcontrol/R.java"
res = sys.argv[2] if len(sys.argv) > 2 else "src/main/res"
text = open(r_java, encoding="utf-8").read()
entries = []  # (type, name, id)
for m in re.finditer(r"static final class (\w+)\s*\{(.*?)\n\s*\}", text, re.S):
    if m.group(1) == "styleable":
        continue
    for name, value in re.findall(r"int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+);", m.group(2)):
        entries.append((m.group(1), name, value))

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "drawable": "drawable", "attr": "attr", "bool": "bool", "integer": "integer",
              "string-array": "array", "integer-array": "array", "array": "array"}
defined = set()  # (type, name)
for d in sorted(os.listdir(res)):
    path = os.path.join(res, d)
    rtype = d.split("-")[0]
    for f in sorted(os.listdir(path)):
        if rtype != "values":
            defined.add((rtype, f.split(".")[0]))
            continue
        if f in ("public.xml", "ids.xml"):
            continue
        for el in ET.parse(os.path.join(path, f)).getroot().iter():
            name = el.get("name")
            if not name or name.startswith("android:"):
                continue
            if el.tag == "item" and el.get("type"):
                defined.add((el.get("type"), name))
            elif el.tag in VALUE_TAGS:
                defined.add((VALUE_TAGS[el.tag], name))

ids = [n for t, n, _ in entries if t == "id" and ("id", n) not in defined]
defined.update(("id", n) for n in ids)
with open(os.path.join(res, "values", "ids.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <item type="id" name="%s" />\n' % n for n in ids)
    out.write("</resources>\n")
pinned = [e for e in entries if (e[0], e[1]) in defined]
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <public type="%s" name="%s" id="%s" />\n' % e for e in pinned)
    out.write("</resources>\n")
print("public.xml: %d pinned, %d in R.java not defined in res/" % (len(pinned), len(entries) - len(pinned)))
