"""Writes placeholder images, RGBA PNG: blank ones of one plain colour, or any pixel by pixel."""
import struct
import zlib


def pixels(path, width, height, pixel):
    """Writes an RGBA PNG whose pixel (x, y) is pixel(x, y)."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def blank(path, width, height, rgba=(128, 128, 128, 255)):
    pixels(path, width, height, lambda x, y: rgba)
