"""Writes the scene scripts Intro.dia, lvl1.dia .. lvl8.dia, Endings.dia and their backdrops 22000..22009.

Script, big-endian (read by Story): 6 bytes, the Story.sceneResults slot of meters[3..8] (-1 for
none); short backdrop image id; byte part count, then 2 bytes a part (the two result slots whose pair
picks the part's variant, -1 -1 for a part without a gallery page). Then beats to the end: byte part,
byte variant (-1 -1: always); bytes speaker, npc1, npc2, active, pose, mood, actorAnimation; short
scroll; short text id; byte option count, then per option a short text id and 9 bytes added to
meters[0..8]. Texts are in strings/story.txt.
"""
import os
import struct
import sys

from png import blank

out = sys.argv[1]
here = os.path.dirname(os.path.abspath(__file__))
TEXTS = {int(line.split("\t")[0]) for line in open(os.path.join(here, "strings", "story.txt"), encoding="utf-8")
         if line[0].isdigit()}

# indexes into Game.characterSprites
LUCY, KIMBERLY, SANDRA, MOM, DAD, MANY, GREG, DALLAS, AMBER, PAPARAZZI, STEPHANO, NATE, BAUMBERG = range(13)
NONE = (-1, -1, -1)
# meters[4..8], the people of scenes 7 and 8; a person's result 1 is the closest to Lucy, 3 the furthest
KIM, NAT, DA, MO, GRE = 4, 5, 6, 7, 8
SAN, STE, DAL, AMB, BAU = 4, 5, 6, 7, 8


def beat(text, cast=NONE, who=-1, options=(), pose=24, scroll=0, part=-1, variant=-1):
    # options: (text id, {meter: amount}); Lucy's overlay talks (animation 1) on her own lines
    assert text in TEXTS and all(o in TEXTS for o, _ in options), text
    data = struct.pack(">9bhhb", part, variant, *cast, who, pose, 0, 1 if who == LUCY else 0, scroll, text,
                       len(options))
    for option, moves in options:
        data += struct.pack(">h9b", option, *[moves.get(i, 0) for i in range(9)])
    return data


def choice(first):
    # the three options from text id first on, each counting towards result 1, 2 or 3
    return [(first + 4 * i, {i: 1}) for i in range(3)]


def script(name, backdrop, colour, beats, slots=(-1,) * 6, parts=()):
    # backdrops are wider than the screen, so the stage can scroll
    blank(os.path.join(out, "%d.png" % backdrop), 264, 208, colour + (255,))
    data = struct.pack(">6bhb", *slots, backdrop, len(parts)) + b"".join(struct.pack(">2b", *p) for p in parts)
    with open(os.path.join(out, name), "wb") as f:
        f.write(data + b"".join(beats))


script("Intro.dia", 22000, (230, 200, 150), [
    beat(10000, (LUCY, DAD, NATE)),
    beat(10004, (LUCY, DAD, NATE), DAD, pose=1),
    beat(10008, (LUCY, DAD, NATE), LUCY),
    beat(10012, (LUCY, DAD, NATE), NATE, pose=1),
    beat(10016, (LUCY, KIMBERLY, MOM), KIMBERLY, scroll=88),
    beat(10020, (LUCY, KIMBERLY, MOM), MOM, scroll=88),
    beat(10024, (LUCY, KIMBERLY, MOM), LUCY, scroll=88)])

script("lvl1.dia", 22001, (150, 190, 230), [
    beat(10400, (LUCY, SANDRA, AMBER)),
    beat(10404, (LUCY, SANDRA, AMBER), SANDRA),
    beat(10408, (LUCY, SANDRA, AMBER), AMBER),
    beat(10412, (LUCY, SANDRA, AMBER), LUCY, choice(10416)),
    beat(10428, (LUCY, SANDRA, AMBER), SANDRA)], (0, -1, -1, -1, -1, -1))

script("lvl2.dia", 22002, (240, 170, 200), [
    beat(10800, (LUCY, MOM, -1)),
    beat(10804, (LUCY, MOM, -1), MOM),
    beat(10808, (LUCY, MOM, -1), LUCY),
    beat(10812, (LUCY, STEPHANO, -1), STEPHANO),
    beat(10816, (LUCY, STEPHANO, -1), LUCY, choice(10820)),
    beat(10832, (LUCY, STEPHANO, MOM), MOM)], (1, -1, -1, -1, -1, -1))

script("lvl3.dia", 22003, (120, 200, 110), [
    beat(11200, (LUCY, GREG, DALLAS)),
    beat(11204, (LUCY, GREG, DALLAS), GREG),
    beat(11208, (LUCY, GREG, DALLAS), DALLAS),
    beat(11212, (LUCY, GREG, DALLAS), LUCY, choice(11216)),
    beat(11228, (LUCY, GREG, DALLAS), DALLAS)], (2, -1, -1, -1, -1, -1))

script("lvl4.dia", 22004, (90, 60, 120), [
    beat(11600, (LUCY, KIMBERLY, AMBER)),
    beat(11604, (LUCY, KIMBERLY, AMBER), KIMBERLY),
    beat(11608, (LUCY, KIMBERLY, AMBER), AMBER),
    beat(11612, (LUCY, KIMBERLY, AMBER), LUCY, choice(11616)),
    beat(11628, (LUCY, KIMBERLY, NATE), NATE)], (3, -1, -1, -1, -1, -1))

script("lvl5.dia", 22005, (200, 200, 170), [
    beat(12000, (LUCY, DAD, BAUMBERG)),
    beat(12004, (LUCY, DAD, BAUMBERG), BAUMBERG),
    beat(12008, (LUCY, DAD, BAUMBERG), DAD),
    beat(12012, (LUCY, DAD, BAUMBERG), LUCY, choice(12016)),
    beat(12028, (LUCY, DAD, BAUMBERG), BAUMBERG)], (4, -1, -1, -1, -1, -1))

script("lvl6.dia", 22006, (110, 120, 140), [
    beat(12400, (LUCY, SANDRA, -1)),
    beat(12404, (LUCY, SANDRA, -1), SANDRA),
    beat(12408, (LUCY, SANDRA, -1), LUCY),
    beat(12412, (LUCY, SANDRA, -1), SANDRA, choice(12416)),
    beat(12428, (LUCY, SANDRA, -1), SANDRA)], (5, -1, -1, -1, -1, -1))

# scene 7: overall result to slot 6; Kimberly, Nate, Dad, Mom, Greg to slots 10, 11, 9, 8, 12
script("lvl7.dia", 22007, (220, 170, 110), [
    beat(12800, (LUCY, MOM, DAD)),
    beat(12804, (LUCY, MOM, DAD), MOM),
    beat(12808, (LUCY, MOM, DAD), DAD, [(12812, {0: 1, DA: -1, MO: -1}), (12816, {1: 1}),
                                        (12820, {2: 1, DA: 1, MO: 1})]),
    beat(12824, (LUCY, KIMBERLY, NATE), KIMBERLY, scroll=88),
    beat(12828, (LUCY, KIMBERLY, NATE), NATE, scroll=88),
    beat(12832, (LUCY, GREG, NATE), GREG, [(12836, {GRE: -1, NAT: -1, KIM: 1}), (12840, {}),
                                           (12844, {GRE: 1, NAT: 1, KIM: -1})], scroll=88),
    beat(12848, (LUCY, MOM, GREG), MOM)], (6, 10, 11, 9, 8, 12))

# scene 8: overall result to slot 7; Sandra, Stephano, Dallas, Amber, Baumberg to slots 13..17
script("lvl8.dia", 22008, (60, 40, 90), [
    beat(13200, (LUCY, PAPARAZZI, SANDRA)),
    beat(13204, (LUCY, PAPARAZZI, SANDRA), PAPARAZZI),
    beat(13208, (LUCY, PAPARAZZI, SANDRA), SANDRA),
    beat(13212, (LUCY, STEPHANO, DALLAS), STEPHANO, scroll=88),
    beat(13216, (LUCY, STEPHANO, DALLAS), DALLAS, [(13220, {0: 1, STE: -1, DAL: 1}), (13224, {1: 1, SAN: -1}),
                                                   (13228, {2: 1, DAL: -1, STE: 1})], scroll=88),
    beat(13232, (LUCY, AMBER, BAUMBERG), AMBER),
    beat(13236, (LUCY, AMBER, BAUMBERG), BAUMBERG, [(13240, {SAN: -1, AMB: -1, BAU: -1}), (13244, {}),
                                                    (13248, {SAN: 1, AMB: 1, BAU: 1})]),
    beat(13252, (LUCY, AMBER, BAUMBERG), BAUMBERG)], (7, 13, 14, 15, 16, 17))

# Endings: the parts in Game.sceneFlagOffsets order, with the result slots Game's state 43 pairs for
# their gallery page (-1 -1: no page), and who stands by Lucy; part p's texts start at 13600 + 40 * p
PARTS = [((6, 7), -1), ((3, 10), KIMBERLY), ((5, 13), SANDRA), ((1, 8), MOM), ((4, 9), DAD), ((-1, -1), -1),
         ((2, 12), GREG), ((2, 15), DALLAS), ((3, 16), AMBER), ((-1, -1), -1), ((1, 14), STEPHANO),
         ((3, 11), NATE), ((4, 17), BAUMBERG), ((-1, -1), -1), ((-1, -1), -1)]
beats = []
for part, (slots, who) in enumerate(PARTS):
    if slots[0] == -1:
        beats.append(beat(13600 + 40 * part, part=part))
    else:
        beats += [beat(13600 + 40 * part + 4 * variant, (LUCY, who, -1), part=part, variant=variant)
                  for variant in range(9)]
script("Endings.dia", 22009, (250, 230, 190), beats, parts=[slots for slots, _ in PARTS])
