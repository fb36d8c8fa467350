#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that src/main/res defines to the id
that the committed R.java gives it. Run it after adding a resource: python3 build/public.py"""
import os, re, sys

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
res = os.path.join(root, 'src/main/res')
rjava = open(os.path.join(root, 'src/main/java/com/example/par/R.java')).read()
ids = {}
for cls, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    for name, value in re.findall(r'int (\w+) = (0x[0-9a-f]+);', body):
        ids[(cls, name)] = value

found = set()
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, f)
        text = open(path, encoding='utf-8', errors='ignore').read() if f.endswith('.xml') else ''
        if kind == 'values':
            if f == 'public.xml':
                continue
            for tag, name in re.findall(r'<(color|dimen|string|style|string-array|array|integer-array|attr|bool|integer)\s+name="([^"]+)"', text):
                found.add(({'string-array': 'array', 'integer-array': 'array'}.get(tag, tag), name))
        else:
            found.add((kind, f.split('.')[0]))
        found.update(('id', n) for n in re.findall(r'@\+id/(\w+)', text))

out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by build/public.py: each resource at its R.java id. -->', '<resources>']
missing = []
for kind, name in sorted(found, key=lambda k: ids.get((k[0], k[1].replace('.', '_')), '')):
    value = ids.get((kind, name.replace('.', '_')))
    if value is None:
        missing.append(f'{kind}/{name}')
    else:
        out.append(f'    <public type="{kind}" name="{name}" id="{value}" />')
out.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w').write('\n'.join(out) + '\n')
if missing:
    sys.exit('not in R.java: ' + ', '.join(missing))
