"""Writes the sprite definitions /<id>.bin and their blank frame images /<id>.png (ids 20000..20999).

Definition, big-endian: short image count, short image id each; byte animation count, then per
animation: byte part count, 7 shorts a part (image index, x, y, source x or -1 for a hotspot,
source y, width, height; x, y from the sprite's origin), byte frame count, then per frame: byte
first part, byte part count, short duration in ms.
"""
import os
import struct
import sys

from png import blank

out = sys.argv[1]


def image(id, w, h, rgb):
    blank(os.path.join(out, "%d.png" % id), w, h, rgb + (255,))
    return id


def sprite(id, images, animations):
    # animations: list of (parts, frames); part (image index, x, y, sx, sy, w, h); frame (first, count, ms)
    data = struct.pack(">H", len(images)) + b"".join(struct.pack(">H", i) for i in images)
    data += struct.pack(">B", len(animations))
    for parts, frames in animations:
        data += struct.pack(">B", len(parts)) + b"".join(struct.pack(">7h", *p) for p in parts)
        data += struct.pack(">B", len(frames)) + b"".join(struct.pack(">BBH", *f) for f in frames)
    with open(os.path.join(out, "%d.bin" % id), "wb") as f:
        f.write(data)


def pulse(p, dx, dy, ms=300):
    # two frames: the part, then the part inset by dx, dy on each side
    i, x, y, sx, sy, w, h = p
    return [p, (i, x + dx, y + dy, sx, sy, w - 2 * dx, h - 2 * dy)], [(0, 1, ms), (1, 1, ms)]


# characters (Game.characterSprites): 50x89, origin top left, 32 animations of two frames: the body with a
# hotspot at the head, then the same with a mouth
mouth = image(20013, 10, 4, (40, 20, 20))
body, head = (0, 0, 0, 0, 0, 50, 89), (0, 25, 10, -1, 0, 0, 0)
talk = ([body, head, body, head, (1, 20, 24, 0, 0, 10, 4)], [(0, 2, 400), (2, 3, 400)])
colours = [(200, 80, 80), (80, 160, 80), (80, 80, 200), (200, 160, 60), (160, 80, 200), (60, 160, 160),
           (200, 120, 160), (120, 100, 60), (150, 150, 150), (230, 200, 120), (90, 130, 60), (60, 60, 120),
           (180, 100, 40)]
for n, id in enumerate([3087, 5128, 4109, 5129, 6154, 3089, 3088, 4110, 4111, 4112, 4113, 5130, 4114]):
    sprite(id, [image(20000 + n, 50, 89, colours[n]), mouth], [talk] * 32)

# 3091: the speaker's overlay, 0 a mark over the head, 1 a bar under the feet
mark = image(20014, 50, 12, (250, 230, 60))
sprite(3091, [mark], [pulse((0, 19, -14, 0, 0, 12, 12), 0, 1), pulse((0, 0, 85, 0, 0, 50, 4), 1, 0)])
# 4115: the extras of 4112, a 20x20 prop
sprite(4115, [image(20015, 20, 20, (120, 80, 40))], [pulse((0, 0, 0, 0, 0, 20, 20), 0, 1)])

# minigame, origin at the cell's centre: 1052 the six board tiles (20x20, one colour each)
tiles = [image(20016 + i, 20, 20, c) for i, c in enumerate(
    [(220, 60, 60), (60, 180, 60), (60, 90, 220), (230, 200, 40), (200, 60, 200), (40, 200, 200)])]
sprite(1052, tiles, [pulse((i, -10, -10, 0, 0, 20, 20), 1, 1, 250) for i in range(6)])
# 1053 the hero (16x22), animations 0..7
sprite(1053, [image(20022, 16, 22, (250, 250, 250))], [pulse((0, -8, -14, 0, 0, 16, 22), 0, 1)] * 8)
# 1054 the hero's one-shot (16x22, three frames)
sprite(1054, [image(20023, 16, 22, (250, 150, 40))],
       [([(0, -8, -14, 0, 0, 16, 22), (0, -7, -16, 0, 0, 14, 20), (0, -6, -18, 0, 0, 12, 18)],
         [(0, 1, 250), (1, 1, 250), (2, 1, 250)])])
# 1055 the timer's hand (10x10 image), animations 0 and 1: up, then right
hand = ([(0, -1, -10, 0, 0, 2, 10), (0, 0, -1, 0, 0, 10, 2)], [(0, 1, 500), (1, 1, 500)])
sprite(1055, [image(20024, 10, 10, (20, 20, 20))], [hand, hand])
# 1056 the exit (20x20)
sprite(1056, [image(20025, 20, 20, (100, 60, 20))], [pulse((0, -10, -10, 0, 0, 20, 20), 1, 1)])
# 1057..1061 the cell overlays (16x16 from the cell's top), one-shot animation 0 of three frames
for n, id in enumerate(range(1057, 1062)):
    sprite(id, [image(20026 + n, 16, 16, (255 - 40 * n, 120, 40 * n))],
           [([(0, -8, 2, 0, 0, 16, 16), (0, -7, 3, 0, 0, 14, 14), (0, -6, 4, 0, 0, 12, 12)],
             [(0, 1, 200), (1, 1, 200), (2, 1, 200)])])
