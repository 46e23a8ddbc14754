#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that every resource defined under src/main/res
gets the number that the first commit's R.java gives it. Run it after adding or removing a resource."""
import glob, os, re, xml.etree.ElementTree as ET

top = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
res = os.path.join(top, "src/main/res")
rjava = open(os.path.join(top, "src/main/java/tv/altetra/rinch/R.java")).read()

ids = {}
for cls, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", rjava, re.S):
    if cls == "styleable":
        continue
    for name, num in re.findall(r"public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", body):
        ids[(cls, name)] = num

defined = set((("id", n) for (t, n) in ids if t == "id"))
for path in glob.glob(os.path.join(res, "*", "*")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    name = os.path.basename(path).split(".")[0]
    if folder != "values":
        defined.add((folder, name))
        continue
    if os.path.basename(path) in ("public.xml", "ids.xml"):
        continue
    for el in ET.parse(path).getroot().iter():
        tag, name = el.tag, el.get("name")
        if not name:
            continue
        kind = {"string-array": "array", "integer-array": "array", "declare-styleable": None,
                "item": el.get("type")}.get(tag, tag)
        if kind:
            defined.add((kind, name.replace(".", "_")))

pub, names = [], {}
for (t, n), num in sorted(ids.items(), key=lambda kv: kv[1]):
    if (t, n) in defined:
        pub.append('    <public type="%s" name="%s" id="%s"/>' % (t, n, num))
styles = {}
for path in glob.glob(os.path.join(res, "values*", "*.xml")):
    for el in ET.parse(path).getroot().iter("style"):
        styles[el.get("name").replace(".", "_")] = el.get("name")
pub = [re.sub(r'(type="style" name=")([^"]+)"', lambda m: m.group(1) + styles.get(m.group(2), m.group(2)) + '"', l)
       for l in pub]
with open(os.path.join(res, "values/public.xml"), "w") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + "\n".join(pub) + "\n</resources>\n")
with open(os.path.join(res, "values/ids.xml"), "w") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
            + "\n".join('    <item type="id" name="%s"/>' % n for (t, n) in sorted(ids) if t == "id")
            + "\n</resources>\n")
