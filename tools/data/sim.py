"""Resource 597: the TycoonSim data (rates, event rules, the 48 units, the clubs' starting status).

How TycoonSim uses it, one turn per second (all sums in 8.8 fixed point):
  income  = sum of the units' "draw" (cost fields) * incomeScale/256      -> HUD box (0..60), morale
  reserve += income * reserveGrowth/256 - reserve * reserveDecay/256    -> the crowd in the club
  crowd   = reserve + sum of the units' "guests" (income fields), capped at 2 x tier cost
            (tier cost 400, or 700/900/1400/2500 with dance floor unit 12/13/14/15 in slot 6)
  funds  += crowd * fundsRate/256 + sum of the units' "running" (expense fields, per turn)
  morale += (income - moraleBaseline) * moraleRate/256   (capped at 50 until the tutorial is over)
A unit's value rises from 0 to its start value over 'ramp' turns, moves to its end value over
'hold' turns and then stays there. A unit with an 'extra' of -1 never expires; otherwise it leaves
after ramp + hold + 0..extra turns and queues its expiry event (0: "... has gone home"/"... has
finished the set", -1: nothing). The DJs' draw (units 29-34) is scaled by a drifting share of
256 (the music in fashion), about a quarter on average.
Mission goals (Party's table) are morale 100..800 in the first club, 100..2000 in the second and
200..4000 in the third; buying the next club costs 20000 and 30000 (TycoonSim).
"""

RESOURCE = 597

RATES = dict(
    incomeScale=256,      # 1.0
    reserveGrowth=256,    # the crowd grows by the income each turn...
    reserveDecay=10,      # ...and 10/256 of it leaves: the crowd settles near 25 x income
    fundsRate=12,         # 3 money per 64 guests per turn
    moraleRate=24,        # 1 morale a turn at income 21, 4 at income 53
    moraleBaseline=2560,  # 10.0: a club drawing less than 10 loses morale
)

# event rules: (type, weight, chance or factor (of 65536), parameter, event, argument)
# Events: 1 a troublemaker (unit 45-47) gets in, 2 equipment breaks down, 5 funds + argument,
# 8 a fight wrecks up to 3 items, 9 a storm (power cut), 10 the bouncer throws troublemaker
# <argument> out, 14 a troublemaker wrecks an item; 3/4, 15 and 16 are crowd animations for one
# turn (workers, the staff going wild, cheering).
# Rules only run while morale is above 50.
RULES = [
    (1, 1, 2000, 0, 1, 0),      # overcrowded (crowd above the tier cost): troublemakers get in
    (0, 1, 4000, 0, 1, 0),      # confetti used too often: annoyed guests make trouble
    (9, 1, 6000, 0, 10, 0),     # a bouncer in slot 12 throws each troublemaker out
    (8, 1, 2500, 0, 14, 0),     # troublemakers left alone wreck equipment...
    (8, 1, 300, 0, 8, 0),       # ...or start a fight
    (10, 1, 100, 0, 2, 0),      # now and then something breaks down
    (7, 1, 1000, 30, 5, 100),   # broke (30 or less): a regular helps out with 100
    (3, 1, 30000, 768, 3, 0),   # income up by 3: staff cheer
    (3, 1, 30000, -768, 4, 0),  # income down by 3: staff worry
    (2, 1, 40, 1, 16, 0),       # a rising income may set the whole floor cheering
    (2, 1, 20, 1, 15, 0),       # ...or the DJ and the staff going wild (their alarmed poses)
    (10, 1, 50, 0, 9, 0),       # a storm cuts the power now and then: the crowd, the DJ and the staff go
]

# units: cost, slot, draw start, draw end, guests start, guests end, running start, running end,
# ramp, hold, extra, expiry event.  Slots: 0 lights, 1 video, 2 effects, 3 spotlights,
# 6 dance floor, 7 speakers, 8 theme night, 9 promotion, 10 unused, 11 DJ, 12 bouncer,
# 13 podium, 18-20 troublemakers, 21 confetti.
NEVER = -1
UNUSED = (0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1)
UNITS = [
    # 0-2 lights (shop chain 0 -> 1 -> 2)
    (150, 0, 4, 3, 0, 0, 0, 0, 3, 180, NEVER, -1),
    (600, 0, 5, 4, 0, 0, 0, 0, 3, 180, NEVER, -1),
    (1800, 0, 8, 6, 0, 0, 0, 0, 3, 180, NEVER, -1),
    # 3-5 video: 3 in the City Disco, 4 in the Palace Club, 5 in the Basement Club
    (1500, 1, 6, 5, 0, 0, 0, 0, 3, 240, NEVER, -1),
    (3000, 1, 9, 7, 0, 0, 0, 0, 3, 240, NEVER, -1),
    (800, 1, 4, 3, 0, 0, 0, 0, 3, 240, NEVER, -1),
    # 6-8 effects: smoke, bubbles, mirror ball
    (300, 2, 3, 2, 0, 0, 0, 0, 3, 180, NEVER, -1),
    (900, 2, 5, 4, 0, 0, 0, 0, 3, 180, NEVER, -1),
    (2500, 2, 8, 6, 0, 0, 0, 0, 3, 180, NEVER, -1),
    # 9-11 spotlights, light ring, laser globe
    (400, 3, 4, 3, 0, 0, 0, 0, 3, 180, NEVER, -1),
    (1200, 3, 6, 5, 0, 0, 0, 0, 3, 180, NEVER, -1),
    (3500, 3, 9, 7, 0, 0, 0, 0, 3, 180, NEVER, -1),
    # 12-15 dance floors (their tier costs 700, 900, 1400, 2500 cap the crowd)
    (300, 6, 3, 3, 0, 0, 0, 0, 3, 0, NEVER, -1),
    (1000, 6, 4, 4, 0, 0, 0, 0, 3, 0, NEVER, -1),
    (2500, 6, 6, 6, 0, 0, 0, 0, 3, 0, NEVER, -1),
    (6000, 6, 8, 8, 0, 0, 0, 0, 3, 0, NEVER, -1),
    # 16-19 speakers
    (200, 7, 4, 3, 0, 0, 0, 0, 3, 180, NEVER, -1),
    (700, 7, 5, 4, 0, 0, 0, 0, 3, 180, NEVER, -1),
    (2000, 7, 8, 6, 0, 0, 0, 0, 3, 180, NEVER, -1),
    (5000, 7, 11, 8, 0, 0, 0, 0, 3, 180, NEVER, -1),
    # 20-22 theme nights: retro, costume, foam (ramp and hold also shape the dancers)
    (500, 8, 8, 0, 100, 0, 0, 0, 10, 60, 10, -1),
    (900, 8, 12, 0, 150, 0, 0, 0, 10, 60, 10, -1),
    (1500, 8, 16, 0, 250, 0, 0, 0, 10, 60, 10, -1),
    # 23-28 unused
    UNUSED, UNUSED, UNUSED, UNUSED, UNUSED, UNUSED,
    # 29-34 DJs: booking fee, draw (scaled by fashion), own fans, fee per turn, a set of 95-125 s
    (150, 11, 36, 24, 30, 20, -1, -1, 5, 90, 30, 0),
    (250, 11, 36, 26, 40, 30, -1, -1, 5, 90, 30, 0),
    (350, 11, 42, 30, 50, 40, -2, -2, 5, 90, 30, 0),
    (450, 11, 48, 34, 60, 45, -2, -2, 5, 90, 30, 0),
    (600, 11, 54, 40, 70, 50, -3, -3, 5, 90, 30, 0),
    (800, 11, 60, 44, 80, 60, -3, -3, 5, 90, 30, 0),
    # 35 star dancer on the podium (the "send to a friend" reward)
    (800, 13, 12, 8, 60, 40, -3, -3, 3, 120, 30, 0),
    # 36, 37 unused
    UNUSED, UNUSED,
    # 38 confetti cannon: a short burst (buying it again stretches it)
    (250, 21, 20, 0, 200, 0, 0, 0, 2, 20, 0, -1),
    # 39 bouncer, 40 podium dancer
    (300, 12, 2, 2, 0, 0, -1, -1, 1, 120, 60, 0),
    (400, 13, 6, 4, 30, 20, -2, -2, 3, 90, 30, 0),
    # 41-43 promotion: flyers, radio advert, a friend's visit (43 is the free SMS reward)
    (150, 9, 2, 0, 150, 0, 0, 0, 5, 60, 20, -1),
    (600, 9, 4, 0, 400, 0, 0, 0, 10, 90, 30, -1),
    (0, 9, 5, 0, 600, 0, 0, 0, 5, 120, 30, -1),
    # 44 unused
    UNUSED,
    # 45-47 troublemakers (placed for free by event 1), in slots 18, 19, 20
    (0, 18, -4, -2, -50, -30, 0, 0, 2, 60, 60, -1),
    (0, 19, -4, -2, -50, -30, 0, 0, 2, 60, 60, -1),
    (0, 20, -4, -2, -50, -30, 0, 0, 2, 60, 60, -1),
]

# Units for sale from the start. The rest are unlocked by missions (3-11, 38), by the tutorial in
# the Basement Club (16 after the lights, 12 after the speakers; Party also enables both when the
# club is restarted) or by "send to a friend" (35).
ALWAYS = {0, 1, 2, 13, 14, 15, 17, 18, 19, 20, 21, 22, 29, 30, 31, 32, 33, 34, 39, 40, 41, 42, 43}
CLUBS = [
    dict(funds=1200, income=0, reserve=40, morale=0, enabled=ALWAYS),             # Basement Club
    dict(funds=2500, income=0, reserve=100, morale=0, enabled=ALWAYS | {12, 16}),  # City Disco
    dict(funds=4000, income=0, reserve=150, morale=0, enabled=ALWAYS | {12, 16}),  # Palace Club
]
