"""Drops an <attr> that a declare-styleable names twice (old aapt rejects it); build step of resources.sh."""
import pathlib, re, sys

for path in pathlib.Path(sys.argv[1]).rglob('*.xml'):
    text = path.read_text(encoding='utf-8')
    def dedupe(match):
        seen = set()
        def keep(attr):
            name = attr.group(1)
            if name in seen:
                return ''
            seen.add(name)
            return attr.group(0)
        return re.sub(r'<attr name="([^"]+)"\s*/>', keep, match.group(0))
    new = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, text, flags=re.S)
    if new != text:
        path.write_text(new, encoding='utf-8')
