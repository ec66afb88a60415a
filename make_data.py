#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: level.bin, sprites.bin, and the placeholder
art zhan.png and num3.png. The art is blank placeholder: plain one-colour figures."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'src', 'main', 'resources')


def png(width, height, pixels, palette):
    """A paletted PNG; palette index 0 is transparent."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', palette) + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def shorts(values):
    return struct.pack('>i%dh' % len(values), len(values), *values)


# The sheet: seven 20x20 figures in a row. Colours: 1 body, 2 face, 3 weapon.
SIZE, FRAMES = 20, 7
sheet = [0] * (SIZE * FRAMES * SIZE)


def fill(frame, x1, y1, x2, y2, colour):
    for y in range(y1, y2):
        for x in range(x1, x2):
            sheet[y * SIZE * FRAMES + frame * SIZE + x] = colour


def figure(frame, dx=0, legs=0):
    fill(frame, 7 + dx, 1, 13 + dx, 7, 2)
    fill(frame, 6 + dx, 7, 14 + dx, 15, 1)
    fill(frame, 6 + dx - legs, 15, 9 + dx - legs, 20, 1)
    fill(frame, 11 + dx + legs, 15, 14 + dx + legs, 20, 1)


figure(0)                                   # 0 standing
figure(1, legs=2)                           # 1 walking
figure(2); fill(2, 14, 9, 20, 11, 3)        # 2 striking: weapon to the right
figure(3, dx=-3)                            # 3 hit: thrown back
fill(4, 2, 13, 16, 19, 1); fill(4, 16, 12, 20, 18, 2)  # 4 fallen
# 5 stays empty: the trigger's transparent frame
figure(6); fill(6, 0, 0, 20, 1, 3); fill(6, 0, 19, 20, 20, 3); fill(6, 0, 0, 1, 20, 3); fill(6, 19, 0, 20, 20, 3)  # 6 spell
PALETTES = bytes([0, 0, 0, 40, 90, 230, 250, 220, 170, 40, 40, 60,     # the hero's colours
                  0, 0, 0, 210, 40, 40, 250, 220, 170, 60, 20, 20])    # the enemies'
SHEET_PNG = png(SIZE * FRAMES, SIZE, sheet, PALETTES[:12])

BOUNDS, HIT, NONE = (-10, -10, 10, 10), (-7, -9, 7, 9), (0, 0, 0, 0)


def frame(image, length, attack=0, counter=0, reach=NONE):
    """image, length, attack, defense, counter, then the boxes of kinds 0, 1 and 2."""
    return (image, length, attack, 0, counter) + BOUNDS + HIT + reach


STRIKE = (4, -10, 26, 10)
ACTIONS = {
    0: [frame(0, 4)],                                                        # idle
    1: [frame(1, 4), frame(0, 4)],                                           # walk
    4: [frame(0, 2), frame(2, 4, 1, 2, STRIKE), frame(0, 2)],                # attack
    5: [frame(0, 1), frame(2, 4, 1, 2, STRIKE), frame(0, 2)],                # combo, first stage
    6: [frame(0, 1), frame(2, 5, 1, 4, STRIKE), frame(0, 2)],                # combo, second stage
    7: [frame(3, 6)], 10: [frame(3, 6)],                                     # hit: enemy, hero
    14: [frame(4, 12)],                                                      # the hero falls
    15: [frame(4, 4), frame(5, 3), frame(4, 3), frame(5, 3), frame(4, 3)],  # an enemy dies and fades
    22: [frame(6, 2), frame(6, 6, 1, 0, (4, -16, 36, 16)), frame(6, 2)],    # spell
}


def sprite(actions, own_frames, palette):
    out = struct.pack('>h', len(actions))
    for frames in actions:
        out += struct.pack('>h', len(frames)) + b''.join(shorts(f) for f in frames)
    # The sheet as SpriteSheet.readFrom reads it, then the palette that shareFrom takes.
    out += struct.pack('>bh', 0 if own_frames else 1, FRAMES)
    if own_frames:
        out += b''.join(struct.pack('>hh', SIZE, SIZE) for i in range(FRAMES))
        out += b''.join(struct.pack('>hh', i * SIZE, 0) for i in range(FRAMES))
    return out + struct.pack('>bh', 2, 12) + PALETTES + struct.pack('>i', len(SHEET_PNG)) + SHEET_PNG + bytes([palette])


character = [ACTIONS.get(a, ACTIONS[0]) for a in range(23)]
trigger = [[(5, 4, 0, 0, 0, -16, -16, 16, 16) + NONE + NONE]]
with open(os.path.join(OUT, 'sprites.bin'), 'wb') as f:
    f.write(bytes([3]) + sprite(character, True, 0) + sprite(character, False, 1) + sprite(trigger, False, 0))

# The level: 40 x 30 cells of 16 pixels.
COLUMNS, ROWS = 40, 30
cells = [[1 if x in (0, COLUMNS - 1) or y in (0, ROWS - 1) else 0 for x in range(COLUMNS)] for y in range(ROWS)]
for x in range(1, 3):
    cells[10][x] = 1
cells[10][3] = 0x40                   # where the edge meets the wall
for x in range(4, 11):
    cells[10][x] = 32                 # the wall edge; 11 to 13 stay open
for x in range(14, COLUMNS - 1):
    cells[10][x] = 1
for y in range(14, 17):
    for x in range(24, 27):
        cells[y][x] = 1
for y in range(18, 27):
    cells[y][30] = 1


def attrs(kind, sprite_index, column, row, flags=0, values=None):
    a = [0] * 62
    a[0], a[2], a[6], a[8], a[9], a[15] = kind, flags, sprite_index, column * 16 + 8, row * 16 + 8, 1
    for index, value in (values or {}).items():
        a[index] = value
    return a


def enemy(column, row, rule, wait=0, link=0, counter=-1):
    # 16 rule, 18 ticks or counter, 19 linked object, 26 step, 28 half hp, 29 experience, 35 death
    # counter, 37 attack / 3, 38 defense, 40 re-aim ticks, 41 chase range, 43 reach, 59 counter
    # chance / 40, 60 dodge chance.
    return b'\1' + shorts(attrs(1, 1, column, row, 0, {16: rule, 18: wait, 19: link, 26: 2, 28: 100, 29: 6,
                                                      35: counter, 37: 10, 38: 10, 40: 8, 41: 48, 43: 16, 59: 1, 60: 15}))


objects = [
    b'\0' + shorts(attrs(0, 0, 8, 14, 2 | 8, {16: 4})),   # the hero, READY and ATTACKING; step 4
    enemy(14, 16, 0, counter=10),                         # 1: wakes at once
    enemy(34, 24, 2, counter=11),                         # 2: wakes when on screen
    enemy(12, 4, 3, link=5, counter=12),                  # 3: wakes at once; its death wakes 5
    enemy(34, 4, 4, wait=100, counter=13),                # 4: wakes after 100 ticks
    enemy(28, 5, 6, counter=14),                          # 5: never wakes by itself
    enemy(20, 24, 5, wait=10, counter=15),                # 6: wakes once 1 has died
    b'\2\1' + shorts(attrs(2, 2, 4, 22, 0, {1: 20})),    # 7 and 8: triggers of kind 1
    b'\2\1' + shorts(attrs(2, 2, 4, 26, 0, {1: 21})),
]
with open(os.path.join(OUT, 'level.bin'), 'wb') as f:
    f.write(struct.pack('>hh', COLUMNS, ROWS) + bytes(v for row in cells for v in row))
    f.write(bytes([3, 32, 1 | 4, 0]))                     # kind flags: hero, enemy, trigger
    f.write(bytes([len(objects)]) + b''.join(objects))

# The combo label and its digits: 11 glyphs of 7 x 10 (0 to 9, then a blank).
with open(os.path.join(OUT, 'zhan.png'), 'wb') as f:
    f.write(png(24, 16, [1] * (24 * 16), bytes([0, 0, 0, 240, 140, 20])))
FONT = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
        '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111', '0' * 15]
digits = [0] * (77 * 10)
for glyph, bits in enumerate(FONT):
    for i, bit in enumerate(bits):
        if bit == '1':
            for y in range(2):
                for x in range(2):
                    digits[((i // 3) * 2 + y) * 77 + glyph * 7 + (i % 3) * 2 + x] = 1
with open(os.path.join(OUT, 'num3.png'), 'wb') as f:
    f.write(png(77, 10, digits, bytes([0, 0, 0, 255, 230, 60])))
