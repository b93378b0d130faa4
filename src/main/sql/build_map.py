#!/usr/bin/env python3
"""Builds src/main/assets/maps/1001.idp (a zip of indoors.db and the floor tiles) from 1001.sql.

Run from the project root: python3 src/main/sql/build_map.py
"""
import io, os, sqlite3, struct, tempfile, zipfile, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(HERE, '..', 'assets', 'maps', '1001.idp')
TILE = 256
# image size in px at tile size 1, the tile sizes, and a plain colour per floor level
WIDTH, HEIGHT, TILE_SIZES = 800, 600, (1, 2)
COLOURS = {0: (224, 224, 224), 1: (240, 230, 210)}


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def entry(zf, name, data):
    info = zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0))
    info.compress_type = zipfile.ZIP_DEFLATED
    zf.writestr(info, data)


with tempfile.TemporaryDirectory() as tmp:
    db_path = os.path.join(tmp, 'indoors.db')
    db = sqlite3.connect(db_path)
    with open(os.path.join(HERE, '1001.sql')) as f:
        db.executescript(f.read())
    db.commit()
    db.close()
    with open(db_path, 'rb') as f:
        db_data = f.read()

with zipfile.ZipFile(TARGET, 'w') as zf:
    entry(zf, 'indoors.db', db_data)
    for level, colour in sorted(COLOURS.items()):
        for size in TILE_SIZES:
            w, h = -(-WIDTH // size), -(-HEIGHT // size)
            for row in range(-(-h // TILE)):
                for col in range(-(-w // TILE)):
                    tw, th = min(TILE, w - col * TILE), min(TILE, h - row * TILE)
                    entry(zf, 'images/%d/default-map/%d/%d_%d.png' % (level, size, row, col), png(tw, th, colour))
