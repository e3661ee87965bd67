#!/usr/bin/env python3
"""Writes the game's resource files, in the layouts MainMidlet reads, into one folder.

    python3 tools/resources.py OUT_DIR

c        palette: an int count, then that many ints (GameCanvas.palette)
f        fonts: a short count, then short descriptors (MainMidlet.loadFonts)
ldf      language descriptor (MainMidlet.loadLangFile): skipped byte, format, default language
<lang>.<BUNDLE>.lng  text bundles packed from src/main/lang/<lang>.txt (MainMidlet.loadBundle)
NNN.png  a placeholder for each image of MainMidlet.spriteData: columns x rows frames, each
         frame one flat colour
mg/softkeyicons.png  six placeholder icons side by side (MainMidlet.loadLaunchInfo)
mi       the more-games link (MainMidlet.loadLaunchInfo), launch mode 1: its text, then the
         name of the JAD/manifest property that holds its URL
NN.mid   a short plain MIDI file for each sound of MainMidlet.loadClipTable
Art and sounds are blank placeholders.
"""
import os, re, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUNDLES = ["MAIN", "MAIN_ADVANCED", "MAIN_LARGE", "MAIN_LARGE_ADVANCED", "MAIN_POINTER"]

# index: colour; the ones the menus use, the rest a grey
PALETTE = {0: 0x000000, 1: 0x1C2A3A, 2: 0x101820, 3: 0xFFFFFF, 4: 0x000000, 5: 0xD8D8D8,
           6: 0x000000, 7: 0xFFE080, 8: 0x402000, 9: 0xB0B0B0, 11: 0xFFFFFF, 13: 0xFFE080,
           45: 0x80C0FF, 46: 0x000000}

# loadFonts bits: 4 proportional, 16 small, 64 bold
FONTS = [4 | 16, 4 | 64, 4]

# frame width and height of the sprites the menus lay out by; others use DEFAULT_FRAME
FRAMES = {0: (24, 20), 1: (20, 20), 2: (40, 20), 3: (12, 10), 4: (16, 16), 5: (16, 20)}
DEFAULT_FRAME = (24, 24)

# the property of the JAD and the manifest that holds the more-games URL
LINK_PROPERTY = "More-Games-URL"


def png(width, height, colour_at):
    rows = b"".join(b"\0" + b"".join(struct.pack(">I", colour_at(x, y))[1:] for x in range(width))
                    for y in range(height))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def shade(seed, frame):
    base = (seed * 2654435761) & 0xFFFFFF
    r, g, b = base >> 16, (base >> 8) & 0xFF, base & 0xFF
    k = 100 - 15 * (frame % 5)
    return ((r * k // 100) << 16) | ((g * k // 100) << 8) | (b * k // 100)


def colour(image, frame):
    """Walls light grey, doors brown, floors dark, monsters red, the hero blue, others by id."""
    if image in (350, 355, 360):
        return 0xB4B4B4 - 0x101010 * (frame % 3) if frame < 8 else 0x8B5A2B
    if image in (351, 356, 361):
        return 0x3C4032 + 0x040404 * (frame % 4)
    if 500 <= image < 600:
        return 0xC02020 + (((image * 37) % 96) << 8)
    if 600 <= image < 700:
        return 0x3060E0 + 0x0C0C00 * (frame % 4)
    return shade(image + 1, frame)


def java_array(source, name):
    body = re.search(name + r"\s*=\s*\{(.*?)\};", source, re.S).group(1)
    return [int(v) for v in re.findall(r"-?\d+", body)]


def bundle(strings):
    data = [s.encode("utf-8") for s in strings]
    start = 3 + 2 * (len(data) + 1)
    offsets, at = [], start
    for d in data:
        offsets.append(at)
        at += len(d)
    offsets.append(at)
    payload = bytes([2]) + struct.pack("<H", len(data)) + b"".join(struct.pack("<H", o) for o in offsets)
    payload += b"".join(data)
    return struct.pack("<H", len(payload) + 2) + payload


def texts(path):
    """Lines 'bundle:index = text'; \\n stands for a line break, # starts a comment line."""
    found = {}
    with open(path, encoding="utf-8") as fh:
        for line in fh:
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            key, text = line.split("=", 1)
            b, i = (int(v) for v in key.split(":"))
            found.setdefault(b, {})[i] = text.strip().replace("\\n", "\n")
    return found


def midi(note):
    events = bytes([0x00, 0x90, note, 0x60, 0x83, 0x60, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(events))
            + events)


def main(out):
    os.makedirs(os.path.join(out, "mg"), exist_ok=True)
    def write(name, data):
        with open(os.path.join(out, name), "wb") as fh:
            fh.write(data)
    colours = [PALETTE.get(i, 0x808080) for i in range(47)]
    write("c", struct.pack(">i", len(colours)) + b"".join(struct.pack(">i", c) for c in colours))
    write("f", struct.pack(">h", len(FONTS)) + b"".join(struct.pack(">h", d) for d in FONTS))
    langs = sorted(n[:-4] for n in os.listdir(os.path.join(ROOT, "src/main/lang")) if n.endswith(".txt"))
    write("ldf", bytes([0, 1, len(langs[0])]) + langs[0].encode())
    for lang in langs:
        found = texts(os.path.join(ROOT, "src/main/lang", lang + ".txt"))
        for b, name in enumerate(BUNDLES):
            strings = found.get(b, {})
            size = max(strings) + 1 if strings else 0
            write("%s.%s.lng" % (lang, name), bundle([strings.get(i, "") for i in range(size)]))
    midlet = open(os.path.join(ROOT, "src/main/java/MainMidlet.java"), encoding="utf-8").read()
    sprites = java_array(midlet, "spriteData")
    for n in range(len(sprites) // 12):
        image, columns, rows = sprites[n * 12: n * 12 + 3]
        if image < 0:
            continue
        fw, fh = FRAMES.get(n, DEFAULT_FRAME)
        write("%03d.png" % image, png(columns * fw, rows * fh,
                                      lambda x, y: colour(image, (y // fh) * columns + x // fw)))
    def utf(text):
        return struct.pack(">H", len(text.encode())) + text.encode()
    write("mi", utf("More games") + b"1" + utf(LINK_PROPERTY))
    write("mg/softkeyicons.png", png(6 * 16, 16, lambda x, y: shade(7, x // 16)))
    clip_table = re.search(r"loadClipTable\(\)(.*?)int\[\]\[\] tempIds", midlet, re.S).group(1)
    for row in re.findall(r"int\[\] \w+ = \{([^}]*)\};", clip_table):
        sound = int(row.split(",")[1])
        write("%02d.mid" % sound, midi(60 + sound % 24))


if __name__ == "__main__":
    main(sys.argv[1])
