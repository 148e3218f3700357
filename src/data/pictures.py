"""Writes mc.b (result pictures), esc.b (gallery titles) and their blank backgrounds and props."""
import os
import struct
import sys

from png import blank

out = sys.argv[1]

# Actors per scene and outcome 1..3, as indexes into Game.characterSprites
# (0 Lucy, 1 Kimberly, 2 Sandra, 3 Mom, 4 Dad, 5 Many, 6 Greg, 7 Dallas, 8 Amber, 9 paparazzi,
# 10 Stephano, 11 Nate, 12 Baumberg).
ACTORS = {
    1: ([0, 2, 9], [0, 2], [0]),
    2: ([0, 1, 10], [0, 10], [0]),
    3: ([0, 6, 7], [0, 7], [0]),
    4: ([0, 4, 3], [0, 8], [0]),
    5: ([0, 11, 12], [0, 11], [0]),
    6: ([0, 2, 5], [0, 5], [0]),
    7: ([0, 1, 11], [4, 3], [6]),
    8: ([0, 2, 10], [7, 8], [12]),
}
# Actor x% for 1, 2 and 3 actors; y% 0 puts feet on the 86% line (Many and Greg are not moved there).
X = {1: [40], 2: [15, 60], 3: [5, 37, 69]}
# Props per outcome: (image id, x%, y%), drawn centred.
PROPS = ([(21101, 90, 12), (21110, 50, 80)], [(21102, 90, 12)], [])

# One background per scene (21001..21008), one colour each; outcome markers and a table.
for scene in range(1, 9):
    blank(os.path.join(out, "%d.png" % (21000 + scene)), 176, 180, (40 * (scene % 3), 30 * scene, 200 - 20 * scene, 255))
blank(os.path.join(out, "21101.png"), 16, 16, (0, 220, 0, 255))
blank(os.path.join(out, "21102.png"), 16, 16, (230, 220, 0, 255))
blank(os.path.join(out, "21110.png"), 40, 24, (120, 70, 20, 255))

# mc.b: version 1, then per picture [size][actors<<4|props][scene<<4|outcome][char, anim, x%, y%, facing]*
# [caption id 2][caption x%][spare][background key 4][prop id 2, x%, y%]*; size counts itself.
data = bytearray([1])
for scene in range(1, 9):
    for outcome in range(1, 4):
        actors, props = ACTORS[scene][outcome - 1], PROPS[outcome - 1]
        body = bytearray([len(actors) << 4 | len(props), scene << 4 | outcome])
        for i, actor in enumerate(actors):
            # the rightmost of several actors faces left (facing 0 draws flipped)
            body += bytes([actor, 0, X[len(actors)][i], 50 if actor in (5, 6) else 0,
                           0 if len(actors) > 1 and i == len(actors) - 1 else 1])
        body += struct.pack(">HBBI", 15000 + 4 * (3 * (scene - 1) + outcome - 1), 5, 0, (21000 + scene) << 16)
        for prop in props:
            body += struct.pack(">HBB", *prop)
        data += bytes([len(body) + 1]) + body
with open(os.path.join(out, "mc.b"), "wb") as f:
    f.write(data)

# esc.b: per gallery page 0..10 [header 0][9 title ids], the titles 15100 + 4 * (page * 9 + item).
with open(os.path.join(out, "esc.b"), "wb") as f:
    for page in range(11):
        f.write(struct.pack(">B9H", 0, *[15100 + 4 * (page * 9 + item) for item in range(9)]))
