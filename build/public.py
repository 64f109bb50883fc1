# Writes values/public.xml into a copy of res/: every resource that res/ defines gets the id that
# R.java of the first commit gives it; each "@+id/" gets its <item type="id"/> so aapt accepts the id.
import os, re, sys

rjava, res, out = sys.argv[1], sys.argv[2], sys.argv[3]
ids, kind = {}, None
for line in open(rjava, encoding='utf-8'):
	m = re.match(r'\s*public static final class (\w+)', line)
	if m:
		kind = m.group(1)
	m = re.match(r'\s*public static final int (\w+)=(0x7f[0-9a-f]{6});', line)
	if m and kind != 'styleable':
		ids[(kind, m.group(1))] = m.group(2)

defined, plusIds = set(), set()
valueTags = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'integer': 'integer',
	'bool': 'bool', 'array': 'array', 'string-array': 'array', 'integer-array': 'array', 'attr': 'attr', 'plurals': 'plurals'}
for d in sorted(os.listdir(res)):
	for f in sorted(os.listdir(os.path.join(res, d))):
		path, kind = os.path.join(res, d, f), d.split('-')[0]
		text = open(path, encoding='utf-8', errors='ignore').read() if f.endswith('.xml') else ''
		plusIds.update(re.findall(r'"@\+id/(\w+)"', text))
		if kind != 'values':
			defined.add((kind, f.split('.')[0]))
			continue
		for tag, name, rest in re.findall(r'<([\w-]+)\s+name="(\w+)"([^>]*)>', text):
			if tag == 'item':
				m = re.search(r'type="(\w+)"', rest)
				if m:
					defined.add((m.group(1), name))
			elif tag in valueTags:
				defined.add((valueTags[tag], name))

with open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8') as o:
	o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for name in sorted(plusIds - {n for k, n in defined if k == 'id'}):
		o.write('\t<item type="id" name="%s"/>\n' % name)
		defined.add(('id', name))
	for (kind, name) in sorted(defined):
		if (kind, name) in ids:
			o.write('\t<public type="%s" name="%s" id="%s"/>\n' % (kind, name, ids[(kind, name)]))
	o.write('</resources>\n')
