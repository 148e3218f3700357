"""Writes the platform's placeholder images (ids 0..11, 6153) and the font pack 00.fpak."""
import os
import sys

from png import blank, pixels

out = sys.argv[1]
CLEAR = (0, 0, 0, 0)
BAYER = [[0, 8, 2, 10], [12, 4, 14, 6], [3, 11, 1, 9], [15, 7, 13, 5]]


def path(image_id):
    return os.path.join(out, "%d.png" % image_id)


# 0 stipple: 32 bands of 4 rows; band k covers about k/15 of a 4x4 dither, 0..15 black, 16..31 white
pixels(path(0), 176, 128, lambda x, y: ((0, 0, 0, 255) if y < 64 else (255, 255, 255, 255))
       if BAYER[y % 4][x % 4] * 15 < (y // 4 % 16) * 16 else CLEAR)
blank(path(1), 128, 64, (230, 120, 30, 255))        # splash, on white
blank(path(2), 160, 96, (70, 90, 140, 255))         # info splash, on black
blank(path(3), 24, 36, (220, 220, 220, 255))        # centre soft key: 3 frames of 24x12
blank(path(4), 24, 36, (200, 200, 120, 255))        # right soft key: 3 frames of 24x12
# 5 dialog box, drawn at 0,0: a box around the menus at 26,95 130x74
pixels(path(5), 176, 208, lambda x, y: (40, 40, 90, 255) if 20 <= x < 162 and 89 <= y < 175 else CLEAR)
blank(path(6), 8, 10, (255, 220, 0, 255))           # cursor, left of a menu line
blank(path(7), 14, 13, (255, 255, 255, 255))        # scene select marker behind a letter
# 8 gallery frame, drawn at 0,126: a ring around the middle portrait (61,139 54x52)
pixels(path(8), 176, 70, lambda x, y: (220, 180, 60, 255) if 58 <= x < 118 and 10 <= y < 68
       and not (61 <= x < 115 and 13 <= y < 65) else CLEAR)
blank(path(9), 11 * 54, 52, (180, 150, 130, 255))   # 11 portraits of 54x52
blank(path(10), 176, 87, (40, 40, 70, 255))         # bottom bar, below the top bar
blank(path(11), 176, 121, (90, 100, 170, 255))      # top bar, behind the menus down to the gallery band
blank(path(6153), 128, 56, (240, 200, 80, 255))     # logo, centred at y 28
# the font pack holds no glyph art: text is drawn with the platform font
open(os.path.join(out, "00.fpak"), "wb").close()
