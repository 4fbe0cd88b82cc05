#!/usr/bin/python3
"""Makes the game's data: the archives src/main/assets/<letter>.bin that BinArchive reads and the
silent sounds src/main/res/raw/a0..a7.wav that SoundClip plays. Run it from the project root with
Debian's Python and python3-pil: /usr/bin/python3 src/main/assets/make.py

Archive: u16 entry count, u32 length of each entry, then the entries (big-endian, as
DataInputStream reads them). Image entries are PNGs: one solid shape each, in a colour per bank
that changes with the index. Text tables (StringUtil) are a u16 count and that many writeUTF
strings. Each stream holds exactly what its reader in the game takes, in order."""
import colorsys, io, math, os, struct, wave
from PIL import Image, ImageDraw, ImageFont

ASSETS = 'src/main/assets'
FONT = ImageFont.truetype('/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf', 12)


def png(w, h, rgb, words=None, text_rgb=(255, 255, 255), rows=1):
    image = Image.new('RGB', (w, h), rgb)
    if words:
        draw = ImageDraw.Draw(image)
        for n, word in enumerate(words):
            draw.text((w // 2, n * h // rows + h // rows // 2), word, fill=text_rgb, font=FONT, anchor='mm')
    out = io.BytesIO()
    image.save(out, 'PNG')
    return out.getvalue()


def colour(bank_hue, index):
    r, g, b = colorsys.hsv_to_rgb(bank_hue, 0.6, 0.55 + 0.4 * (index % 3) / 2)
    return int(r * 255), int(g * 255), int(b * 255)


def bank(hue, count, sizes={}):
    return [png(*sizes.get(k, (16, 16)), colour(hue, k)) for k in range(count)]


def table(strings):
    return struct.pack('>H', len(strings)) + b''.join(
        struct.pack('>H', len(s.encode('utf-8'))) + s.encode('utf-8') for s in strings)


def save(letter, entries):
    data = struct.pack('>H', len(entries)) + b''.join(struct.pack('>I', len(e)) for e in entries)
    with open(os.path.join(ASSETS, letter + '.bin'), 'wb') as f:
        f.write(data + b''.join(entries))


def resources():
    angles = b''.join(struct.pack('>H', round(math.sin(math.radians(i)) * 1024)) for i in range(91))
    angles += b''.join(struct.pack('>H', min(65535, round(math.tan(math.radians(i)) * 1024))) for i in range(90))
    map_ids = struct.pack('>hh', 1, 1)
    map_texts = table(['Region 1', 'Map 1', 'Map 1: where new characters start'])
    tile_rules = struct.pack('>256h', *([-1] * 256))
    icon_offsets = struct.pack('>h', 64) + bytes(128)
    # Stat rows: (tier, stance, sex), 5 equipment ids, body sheet in 'u', model in 's', an int and
    # 8 stat weights. Tiers 0 and 2 use stances 0/1, tiers 1 and 3 stances 2/3.
    rows = [(t, s, g) for t in range(4) for s in ((0, 1) if t % 2 == 0 else (2, 3)) for g in range(2)]
    stats = struct.pack('>b', len(rows)) + b''.join(
        struct.pack('>bbb5hbbi8b', t, s, g, 0, 0, 0, 0, 0, t * 2 + g, t * 2 + g, 0, *([1] * 8)) for t, s, g in rows)
    stats += struct.pack('>B', 0)
    messages = table(['Message %d [0]' % k for k in range(600)])
    creation = table(['Look %d' % (k + 1) for k in range(4)] + ['Race %d' % (k + 1) for k in range(4)])
    return [angles, map_ids, map_texts, tile_rules, table([]), icon_offsets, stats, messages, table([]), creation]


def model(k):
    points = struct.pack('>h4h', 1, 0, 0, 16, 16)
    cells = struct.pack('>hh4h', 1, 1, 0, -8, -16, 0)
    anims = struct.pack('>h', 8) + struct.pack('>hbhh', 1, 0, 0, 0) * 8
    return points + cells + anims + b'\xff' * (9 if k < 16 else 7)


def layout():
    return struct.pack('>hhhbbbbiB', 320, 480, 0, 0, 0, 0, 0, -1, 0) + table([])


def world_map():
    tiles = struct.pack('>HBBBB', 0, 0, 0, 21, 30) + bytes(21 * 30) + struct.pack('>H', 0)
    objects = struct.pack('>h', 0) + bytes(20)
    frames = bytes(256) + bytes(3)
    return [tiles + objects, frames, png(16, 16, (60, 140, 60))]


def sounds():
    for k in range(8):
        with wave.open('src/main/res/raw/a%d.wav' % k, 'wb') as w:
            w.setnchannels(1)
            w.setsampwidth(1)
            w.setframerate(8000)
            w.writeframes(b'\x80' * 800)


labels = ['Quick play', 'Log in', 'Register', 'About', 'Menu 4', 'Menu 5', 'Exit']
save('l', [png(160, 80, (200, 40, 40)), png(160, 80, (40, 70, 200))])
save('r', resources())
save('p', bank(0.08, 137))
save('b', bank(0.6, 10, {2: (200, 50)}) + [png(70, 119, (70, 70, 90), labels, rows=7),
                                            png(70, 119, (230, 180, 40), labels, (0, 0, 0), rows=7),
                                            png(320, 480, (20, 30, 60))])
save('u', bank(0.3, 95))
save('i', bank(0.8, 54))
save('d', bank(0.5, 333))
save('s', [model(k) for k in range(103)])
save('m', bank(0.95, 71))
save('j', [layout() for k in range(40)])
save('n', world_map())
save('f', world_map())
sounds()
