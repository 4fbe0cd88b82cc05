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


def strip(count, size, hue):
    image = Image.new('RGB', (count * size, size))
    draw = ImageDraw.Draw(image)
    for k in range(count):
        draw.rectangle((k * size, 0, k * size + size - 1, size - 1), fill=colour(hue + k / count, 0))
    out = io.BytesIO()
    image.save(out, 'PNG')
    return out.getvalue()


# Digits 0-9 for the strips too small for the font: five rows of three pixels each.
PIXEL_DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
                '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


SLASH, STAR = '001001010100100', '101010111010101'


def pixel_digits(w, h, glyphs=PIXEL_DIGITS):
    """A vertical strip of w x h cells, glyph n in cell n (digit d in cell d), drawn in pixels: light on black as
    entry 124. In a 4-pixel cell the glyph keeps to its right three columns, clear of a hotkey's label (entry 30)."""
    image = Image.new('RGB', (w, len(glyphs) * h))
    for d, bits in enumerate(glyphs):
        for k, bit in enumerate(bits):
            if bit == '1':
                image.putpixel(((w - 2) // 2 + k % 3, d * h + (h - 5) // 2 + k // 3), (255, 230, 120))
    out = io.BytesIO()
    image.save(out, 'PNG')
    return out.getvalue()


def key_labels():
    """The quick bar's key labels, 4x6 cells across: 1, 3, 7, 9 in cells 0-3 and * in cell 5, white pixels on a
    clear background, so that the item's count beside a label still shows."""
    image = Image.new('RGBA', (24, 6))
    for cell, bits in ((0, PIXEL_DIGITS[1]), (1, PIXEL_DIGITS[3]), (2, PIXEL_DIGITS[7]), (3, PIXEL_DIGITS[9]), (5, STAR)):
        for k, bit in enumerate(bits):
            if bit == '1':
                image.putpixel((cell * 4 + k % 3, k // 3), (255, 255, 255, 255))
    out = io.BytesIO()
    image.save(out, 'PNG')
    return out.getvalue()


def colour(bank_hue, index):
    r, g, b = colorsys.hsv_to_rgb(bank_hue, 0.6, 0.55 + 0.4 * (index % 3) / 2)
    return int(r * 255), int(g * 255), int(b * 255)


def bank(hue, count, sizes={}):
    return [png(*sizes.get(k, (16, 16)), colour(hue, k)) for k in range(count)]


def card_sheet(w, h):
    """The card faces TableScreen.drawTile cuts from: column = suit (0-3), row = rank - 1 (A, 2 ... K),
    and the small and big joker in row 13, columns 0 and 1; a framed white cell with its name each."""
    image = Image.new('RGB', (4 * w, 14 * h), (250, 250, 240))
    draw = ImageDraw.Draw(image)
    cells = [(s, r, 'A23456789TJQK'[r] + 'SHCD'[s]) for s in range(4) for r in range(13)] + [(0, 13, 'sJ'), (1, 13, 'BJ')]
    for s, r, name in cells:
        draw.rectangle((s * w, r * h, s * w + w - 1, r * h + h - 1), outline=(60, 60, 60))
        draw.text((s * w + w // 2, r * h + h // 2), name, fill=(200, 30, 30) if s % 2 else (0, 0, 0), font=FONT, anchor='mm')
    out = io.BytesIO()
    image.save(out, 'PNG')
    return out.getvalue()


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
    map_ids = struct.pack('>hhhhh', 4, 1, 2, 3, 4)
    map_texts = table(['Region 1', 'Map 1', 'Map 1: where new characters start', 'Region 2', 'Map 2', 'Map 2: behind the door',
                       'Region 3', 'Cave', 'A dungeon (level 1)', 'Region 4', 'Tower', 'A dungeon (level 10)'])
    tile_rules = struct.pack('>256h', *([-1] * 256))
    icon_offsets = struct.pack('>h', 64) + bytes(128)
    # Stat rows: (tier, stance, sex), 5 equipment ids, body sheet in 'u', model in 's', an int and
    # 8 stat weights. Every tier has stances 0..3 (a profession change or rebirth may pick any).
    rows = [(t, s, g) for t in range(4) for s in range(4) for g in range(2)]
    stats = struct.pack('>b', len(rows)) + b''.join(
        struct.pack('>bbb5hbbi8b', t, s, g, 0, 0, 0, 0, 0, t * 2 + g, t * 2 + g, 0, *([1] * 8)) for t, s, g in rows)
    stats += struct.pack('>B', 0)
    messages = table(['Message %d [0]' % k for k in range(600)])
    creation = table(['Look %d' % (k + 1) for k in range(4)] + ['Race %d' % (k + 1) for k in range(4)])
    return [angles, map_ids, map_texts, tile_rules, table([]), icon_offsets, stats, messages, table([]), creation]


def model(k):
    points = struct.pack('>h4h', 1, 0, 0, 16, 16)
    cells = struct.pack('>hh4h', 1, 1, 0, -8, -16, 0)
    anims = struct.pack('>h', 16) + struct.pack('>hbhh', 1, 0, 0, 0) * 16
    return points + cells + anims + b'\xff' * (9 if k < 16 else 7)


# UI layouts ('j', read by ListWidget.readFrom). Each row is a list of fields (spec, kind, text): spec
# is the id findCell looks up (None: a caption nobody looks up). Kinds: L label, H hidden label, B
# button, P push button (each touch reports action 1; no key focus), T text input, D digit picker, O
# option selector ('|'-separated options), A tall area other lists are laid over or under, N number
# drawn with the digit strip the layout's label names in field 1, I image the label names in field
# <text>. Focusable fields (B P T D O) sit on a box that lights up with them (same alignY). The
# fields of a row share the 300 pixels between the side paddings. Entry 0 is the picture
# CharacterMenuPanel.drawBoardFrame draws; layouts nobody opens have no rows.
TEXT, CAPTION, BACK, BOX, LIT, EDGE = 0xFFFFFF, 0xA0C8FF, 0x1C2440, 0x34406C, 0x8C5A10, 0x8090C0
FULL, AUTO = 0x4400, -1  # height 480 minus the soft-key bar; height of the rows


def field_data(size, text, fields):
    data = bytearray(size)
    data[0] = text & 0xFF
    for desc, value in fields:  # descriptor: byte offset << 4 | byte count, as Widget.readValue
        count = desc & 15
        data[desc >> 4:(desc >> 4) + count] = (value & (256 ** count - 1)).to_bytes(count, 'big')
    return bytes(data)


def widget(kind, spec, focus, group, data, hover=None):
    head = struct.pack('>bbbbbbbhbB', kind, spec, focus, group, 1, 1, 0, 0, 4 if hover else 0, len(data) - 7)
    return head + data + (hover or b'')


def field(spec, kind, text, width, strings):
    s = -1 if spec is None else spec
    t = -1
    if text and kind not in 'NI':
        strings.append(text)
        t = len(strings) - 1
    size = [(0x12, width), (0x32, -1), (0x61, 1 if kind == 'H' else 0)]
    if kind in 'LHBP':
        out = [widget(8, s, {'B': 1, 'P': 2}.get(kind, 0), s if kind in 'BP' else 127, field_data(18, t, size + [
            (0x71, 1), (0x94, CAPTION if spec is None else TEXT), (0xD4, -1), (0x111, 0x38)]))]
    elif kind == 'T':
        out = [widget(10, s, 1, s, field_data(13, t, size + [(0x71, 15), (0x84, TEXT), (0xC1, 32)]))]
    elif kind == 'D':
        out = [widget(5, s, 1, s, field_data(33, t, size + [(0xB4, 9999), (0xF4, 1), (0x131, 127), (0x141, 127),
                                                           (0x154, TEXT), (0x194, 0x3060C0), (0x1D4, 0xFFD040)]))]
    elif kind == 'O':
        out = [widget(6, s, 1, s, field_data(20, t, size + [(0x71, ord('|')), (0x81, 127), (0x91, 127),
                                                           (0xA4, TEXT), (0xE4, -1), (0x121, 0x38)]))]
    elif kind == 'N':
        out = [widget(13, s, 0, 127, field_data(17, -1, size + [(0x71, ord('p')), (0x82, -1), (0xA1, 11), (0xB4, 0)]))]
    elif kind == 'I':
        out = [widget(3, s, 0, 127, field_data(17, -1, size + [(0x71, ord('p')), (0x82, -int(text))]))]
    else:  # 'A'
        out = [widget(7, s, 0, 127, field_data(18, t, [(0x12, width), (0x32, 200), (0x84, BACK), (0xC4, EDGE),
                                                       (0x102, 0x1111)]))]
    if kind in 'BPTDO':
        box = [(0x12, width), (0x32, 26), (0xC4, EDGE), (0x102, 0x1111)]
        out.insert(0, widget(7, -1, 0, s, field_data(18, -1, box + [(0x84, BOX)]),
                             field_data(18, -1, box + [(0x84, LIT)])))
    return struct.pack('>hhB', -1, 0x2200, len(out)) + b''.join(out)


def layout(rows=(), height=FULL, bar=0, padding=0xAA88):
    strings = []
    data = b''.join(struct.pack('>hhB', -1, 0x0022, len(row)) + b''.join(
        field(spec, kind, text, 300 // len(row) - 4, strings) for spec, kind, text in row) for row in rows)
    return struct.pack('>hhHbbbbiB', 320, height, padding, 0, bar, -1, 0, BACK, len(rows)) + data + table(strings)


def caption(text, spec, kind, value=''):
    return [(None, 'L', text), (spec, kind, value)]


# Which fields each caller looks up after opening the layout (see data.md 2.10).
LAYOUTS = {
    1: [[(None, 'L', 'Order')], [(0, 'L', 'Title')], [(1, 'L', 'Amount')], [(3, 'L', 'Details')], [(9, 'L', 'Note')]],
    2: [[(0, 'L', 'Event text')]],
    3: [[(0, 'L', 'Event text')]],
    4: [[(0, 'L', 'Event text')], [(1, 'L', 'Value name')], caption('Amount', 2, 'D')],
    5: [[(0, 'L', 'Event text')], [(1, 'L', 'Place')], [(2, 'L', 'Position x,y')], [(3, 'L', 'Path')]],
    6: [[(0, 'L', 'Event text')], [(1, 'L', 'Name')]],
    7: [[(0, 'L', 'Event text')], [(6, 'L', 'Bet:'), (2, 'L', 'Choice 1')],
        [(4, 'L', 'Choice 2'), (5, 'L', 'Choice 3')]],
    8: [[(0, 'B', 'Activity')]],
    11: [[(None, 'L', 'Auction')], caption('Duration', 1, 'O', '12 hours|24 hours|48 hours'),
         caption('Currency', 4, 'O', 'Gold|Copper'), caption('Buyout price', 6, 'D'), caption('Starting price', 9, 'D'),
         caption('Count', 12, 'D')],
    12: [[(None, 'L', 'Search')], caption('Name', 0, 'T')],
    13: [[(0, 'L', 'Address:'), (1, 'T', '')], caption('Again:', 2, 'T'), [(3, 'B', 'Confirm')]],
    14: [[(None, 'I', '1'), (7, 'L', 'Page'), (8, 'L', 'Pages')], [(1, 'L', 'Number')], [(2, 'L', 'Gift')],
         [(3, 'L', 'Valid until')], [(4, 'L', 'Description')], [(5, 'H', 'No gifts')]],
    16: [[(0, 'L', 'Title')], [(1, 'A', '')], [(2, 'L', 'Selected player')], [(3, 'L', 'Notes')]],
    17: [[(None, 'L', 'Bind by')], [(0, 'B', 'Email')], [(1, 'B', 'Phone')]],
    18: [[(None, 'L', 'Help')]] + [[(None, 'L', 'Help text, page %d' % (k // 14 + 1))] for k in range(20)],
    20: [[(0, 'B', 'Friend')]],
    21: [[(0, 'B', 'Name'), (1, 'L', 'Value')], [(3, 'L', 'Info')]],
    22: [[(0, 'L', 'Title')], [(1, 'L', 'Name')], [(2, 'L', 'Info'), (3, 'L', 'Selected')], [(4, 'L', 'Contribution')],
         [(6, 'A', '')]],
    25: [[(0, 'L', 'Enter quantity')], caption('Quantity', 1, 'D')],
    26: [[(0, 'P', 'Prev'), (1, 'L', '01'), (2, 'L', '01'), (3, 'P', 'Next')]],
    27: [[(0, 'B', 'Member'), (2, 'L', 'Level'), (3, 'L', 'Rank')]],
    28: [[(0, 'B', 'Sender'), (1, 'L', 'Date')]],
    29: [[(None, 'I', '2'), (None, 'L', 'Gold'), (0, 'N', '')], [(1, 'B', 'Gift list')], [(2, 'B', 'Claim reward')],
         [(3, 'B', 'Recharge')]],
    31: [[(0, 'L', 'Guild name')], caption('Points', 1, 'L'), caption('Level', 2, 'L'),
         [(5, 'L', 'Cost'), (4, 'L', 'Value')], [(6, 'L', 'Description')], [(3, 'L', 'Goods')]],
    32: [[(0, 'B', 'Goods'), (1, 'L', 'Count')], [(5, 'L', 'Cost'), (4, 'L', 'Value'), (6, 'L', 'Info')]],
    33: [caption('Donate (x10000)', 0, 'D')],
    34: [caption('House', 0, 'L'), caption('Since', 1, 'L'), caption('Partner', 2, 'L')],
    35: [[(None, 'L', 'Network connection')], [(0, 'B', 'Direct (socket)')], [(1, 'B', 'HTTP (proxy)')]],
    36: [[(None, 'I', '1'), (None, 'L', 'Change password')], caption('Old password', 0, 'T'), caption('New password', 1, 'T'),
         caption('Again', 2, 'T'), [(3, 'B', 'Change')], [(4, 'B', 'Email or phone')], [(5, 'B', 'Support phone')]],
    37: [[(0, 'L', 'Skill'), (1, 'L', 'Level')], [(2, 'L', 'Cost')], [(3, 'L', 'Experience')],
         [(5, 'I', '2'), (4, 'N', '')], [(7, 'I', '3'), (6, 'N', '')], [(8, 'L', 'Description')]],
    38: [[(None, 'L', 'Sell')], caption('Currency', 1, 'O', 'Copper|Gold'), caption('Price', 3, 'D'),
         caption('Count', 6, 'D')],
    39: [caption('Copper', 0, 'L'), caption('Copper limit', 1, 'D'), caption('Gold', 4, 'L'),
         caption('Gold limit', 5, 'D')],
}
# (height, bar style, padding) where not a full screen with the soft-key bar: the page footer at y 456
# under help text 18 (y 33), and the lists sized by their rows.
SHAPES = {18: (423, 1), 26: (AUTO, 1, 0x2200), 32: (AUTO,), 33: (AUTO,)}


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
ui_bank = bank(0.08, 137)
ui_bank[11] = strip(8, 28, 0.08)  # radial menu icons, 28x28 each
ui_bank[30] = key_labels()  # a hotkey's key at its icon's corner
ui_bank[49] = pixel_digits(5, 7, PIXEL_DIGITS + [SLASH])  # health and mana beside their bars, and the / between two
ui_bank[50] = pixel_digits(4, 5)  # an item's count on its icon
ui_bank[63] = png(196, 40, colour(0.08, 63))  # the map's HUD bar under its chat, menu and map buttons
ui_bank[124] = png(11, 120, (0, 0, 0), list('0123456789'), (255, 230, 120), rows=10)  # digit strip, 11x12 a digit
ui_bank[68] = png(18, 240, (0, 0, 0), list('0123456789'), (255, 230, 120), rows=10)  # a battle's round and seconds
save('p', ui_bank)
save('b', bank(0.6, 10, {2: (200, 50)}) + [png(70, 119, (70, 70, 90), labels, rows=7),
                                            png(70, 119, (230, 180, 40), labels, (0, 0, 0), rows=7),
                                            png(320, 480, (20, 30, 60))])
save('u', bank(0.3, 95))
save('i', bank(0.8, 54))
save('d', bank(0.5, 333))
save('s', [model(k) for k in range(103)])
card_bank = bank(0.95, 71)
card_bank[5], card_bank[6] = card_sheet(34, 48), card_sheet(21, 28)  # big and small card faces
save('m', card_bank)
save('j', [png(150, 170, (90, 70, 40))] + [layout(LAYOUTS.get(k, ()), *SHAPES.get(k, ())) for k in range(1, 40)])
save('n', world_map())
save('f', world_map())
sounds()
