"""The menu script "m" that ScriptScreen runs, as screens numbered 1 to SCREEN_COUNT.

Screen kinds (ScriptScreen modes): 'list' (mode 0), 'locales' (mode 0 on screen 21, the list of
locale files), 'message' (1), 'page' (2, a boxed page: 5, fire or down at the end leave it),
'game' (4, starts the club game) and 'scores' (5, the high scores screen). Numbers not defined
here lead to the main menu; screen 5 is never read (ScriptScreen quits on it).

An item's flags are ScriptScreen's action bits: 1 go to its target, 2 quit (on screen 6 after
opening the "more games" link), 4 cycle its option, 32 write its (int slot, value) pairs.
Command types are MIDP's: 2 BACK, 4 OK, 7 EXIT. Labels are string ids of tools/data/strings.txt.
"""

SCREEN_COUNT = 21   # also the number of remembered cursors; screen 21 is the locale list
MAIN = 4            # the start screen; GameScoreController and SmsScreen come back to it

GO, QUIT, CYCLE, PAIRS = 1, 2, 4, 32
BACK, OK, EXIT = 2, 4, 7

# int slots: 3 sound off, 10 high scores opened from the menu (one shot), 11 hints off
SOUND_SLOT, SCORES_FROM_MENU_SLOT, HINTS_SLOT = 3, 10, 11

# ScriptScreen.getValues(): read, never used
VALUES = [0] * 9

# letters of the number keys 0 to 9 for text entry (multi-tap), Latin-1
LETTERS = [' 0', '.,?!-1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']

PLAY, MORE_GAMES, SCORES, OPTIONS, HELP, ABOUT, SEND_TO_FRIEND, LANGUAGE = 7, 6, 8, 9, 10, 11, 14, 21


def screens(sms):
    """sms: the "send to a friend" feature is on (p tag 6); screen 14 then starts it (Party's
    startGame checks for level 14), otherwise the item is left out."""
    items = [
        dict(label=15, target=PLAY, flags=GO),
        dict(label=16, target=SCORES, flags=PAIRS | GO, pairs=[(SCORES_FROM_MENU_SLOT, 1)]),
        dict(label=41, target=OPTIONS, flags=GO),
        dict(label=17, target=LANGUAGE, flags=GO),
        dict(label=18, target=HELP, flags=GO),
        dict(label=19, target=ABOUT, flags=GO),
    ]
    if sms:
        items.append(dict(label=147, target=SEND_TO_FRIEND, flags=GO))
    items += [
        dict(label=20, target=MORE_GAMES, flags=GO),
        dict(label=21, target=MAIN, flags=QUIT),
    ]
    s = {
        MAIN: dict(kind='list', primary=MAIN, secondary=MAIN, title=0,
                   commands=[(4, OK), (21, EXIT)], items=items),
        # the game leaves by its secondary target: the scores screen shows the result waiting
        # there (after a new best, the name entry) or, online, reports; then on to MAIN
        PLAY: dict(kind='game', primary=MAIN, secondary=SCORES),
        SCORES: dict(kind='scores', primary=MAIN, secondary=MAIN),
        OPTIONS: dict(kind='list', primary=MAIN, secondary=MAIN, title=41,
                      commands=[(4, OK), (7, BACK)], items=[
                          dict(label=22, target=OPTIONS, flags=CYCLE, options=(SOUND_SLOT, [13, 14])),
                          dict(label=44, target=OPTIONS, flags=CYCLE, options=(HINTS_SLOT, [13, 14])),
                      ]),
        LANGUAGE: dict(kind='locales', primary=MAIN, secondary=MAIN, title=17,
                       commands=[(4, OK), (7, BACK)]),
        HELP: dict(kind='message', primary=MAIN, secondary=MAIN, title=18,
                   commands=[(7, BACK)], text=23, flags=GO),
        ABOUT: dict(kind='page', primary=MAIN, secondary=MAIN, text=24),
        MORE_GAMES: dict(kind='message', primary=MAIN, secondary=MAIN, title=20,
                         commands=[(5, OK), (7, BACK)], text=25, flags=QUIT),
    }
    if sms:
        s[SEND_TO_FRIEND] = dict(kind='game', primary=MAIN, secondary=MAIN)
    return s
