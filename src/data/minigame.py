"""Writes the minigame's levels rc.b (story levels 1..7) and rcup.b (free play) and its blank images 1034..1051."""
import os
import struct
import sys

from png import blank

out = sys.argv[1]

# Level record as Minigame.loadLevelData reads it, after a length byte that counts itself:
# [0] level [1] spare [2..5] seconds [6] screens (negative: endless, +20 s a screen)
# [7..14] two checker colours [15..22] dialog fill and border colours [23] spare [24] start cell
# [25..26] spare [27] tile kinds 3..5 [28] n, n spare bytes, then path length min and max (7..27)
# and the goal picture 0..6 (Minigame.resourceIds).
def record(level, seconds, screens, kinds, path_min, path_max, goal):
    body = struct.pack(">BBiB4I", level, 0, seconds, screens, 0xFF2E5A2E, 0xFF3C6E3C, 0xFF2A3A60, 0xFF9AB0D8)
    body += bytes([0, 0, 0, 0, kinds, 0, path_min, path_max, goal])
    return bytes([len(body) + 1]) + body

# Story: one level a scene 1..7, with less time and longer paths as the story goes on.
with open(os.path.join(out, "rc.b"), "wb") as f:
    for scene in range(1, 8):
        f.write(record(scene, 130 - 8 * scene, 1 + scene // 4, 4 if scene < 5 else 5, 8 + scene // 2, 11 + scene // 2, scene - 1))

# Free play: level 0 (two screens), then the stages the debug menu's "Load stage" picks.
with open(os.path.join(out, "rcup.b"), "wb") as f:
    f.write(record(0, 120, 2, 4, 9, 12, 0))
    for stage in range(1, 22):
        f.write(record(stage, 120 - 2 * stage, 1 + stage // 5, 4 if stage < 8 else 5, 8 + stage // 3, 11 + stage // 3, stage % 7))

# (id, width, height, colour): banner and gauge strip, reel and bulb icons, ground stripes,
# tiles of kinds 3, 5, 1, 4, 2 (drawn 10 px above their 20 px cell), soft key prompt, goal pictures
# above the board (1043..1049), cursor frames (1050, 1051, loaded packed).
IMAGES = [(1034, 100, 34, (80, 140, 230)), (1035, 28, 25, (250, 220, 60)), (1036, 70, 18, (110, 80, 50)),
          (1037, 20, 30, (240, 220, 40)), (1038, 20, 30, (250, 140, 30)), (1039, 20, 30, (220, 50, 50)),
          (1040, 20, 30, (160, 70, 200)), (1041, 20, 30, (50, 100, 230)), (1042, 40, 14, (240, 240, 240))]
IMAGES += [(1043 + i, 176, 40, (60 + 25 * i, 160, 200 - 20 * i)) for i in range(7)]
IMAGES += [(1050, 20, 20, (255, 255, 255)), (1051, 20, 20, (90, 90, 90))]
for image_id, width, height, colour in IMAGES:
    blank(os.path.join(out, "%d.png" % image_id), width, height, colour + (255,))
