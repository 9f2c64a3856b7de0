#!/usr/bin/env python3
"""Stand-in for the reader hardware: the ID-card reader board, its SAM module, the ID module's power
switch and a card, played on a pseudo-terminal. Not part of the library.

Usage: idcard_reader.py PORT POWER CARD
PORT becomes a link to the pseudo-terminal; requests are answered while the file POWER holds 1
(otherwise they are dropped, as by an unpowered module); the card is present while the file CARD
exists, and its bytes are what a read returns (2310 bytes of card data, then 70 of new address).
"""
import os
import sys
import tty

OK, FOUND, NOT_FOUND, FAILED, UNKNOWN = b'\x00\x00\x90', b'\x00\x00\x9f', b'\x00\x00\x80', b'\x00\x00\x81', b'\x00\x00\x91'
SAM_ID = bytes.fromhex('0500010040db3401d202964900286bee')
VERSION = b'V1.02'
CHIP_ID = bytes.fromhex('0123456789abcdef')


def card_bytes(start, count):
    with open(card_path, 'rb') as f:
        data = f.read()[start:start + count]
    return data + bytes(count - len(data))


def answer(cmd):
    card = os.path.exists(card_path)
    if cmd in (0x11FF, 0xFF13):
        return OK
    if cmd == 0x12FF:
        return OK + SAM_ID
    if cmd == 0xFF17:
        return OK + VERSION
    if cmd == 0xFF21:
        return OK + CHIP_ID
    if cmd == 0x2001:
        return FOUND + bytes(4) if card else NOT_FOUND
    if cmd == 0x2002:
        return OK + bytes(8) if card else FAILED
    if cmd == 0x3010 and card:
        return OK + card_bytes(0, 2310)
    if cmd == 0x3003 and card:
        return OK + card_bytes(2310, 70)
    return UNKNOWN


def frame(mode, body):
    length = (len(body) + 1).to_bytes(2, 'big')
    check = 0
    for b in length + body:
        check ^= b
    return b'\xaa\xaa\xaa\x96' + bytes([mode]) + length + body + bytes([check])


def powered():
    try:
        with open(power_path) as f:
            return f.read().strip() == '1'
    except OSError:
        return False


port, power_path, card_path = sys.argv[1:4]
master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(port):
    os.remove(port)
os.symlink(os.ttyname(slave), port)
print('ready', port, flush=True)

pending = b''
while True:
    pending += os.read(master, 4096)
    start = pending.find(b'\xaa\xaa\xaa\x96')
    if start < 0:
        pending = pending[-3:]
        continue
    pending = pending[start:]
    if len(pending) < 7:
        continue
    end = 7 + int.from_bytes(pending[5:7], 'big')
    if len(pending) < end:
        continue
    request, pending = pending[:end], pending[end:]
    if powered():
        os.write(master, frame(request[4], answer(int.from_bytes(request[7:9], 'big'))))
