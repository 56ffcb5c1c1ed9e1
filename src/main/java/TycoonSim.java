/*
 * Runs a turn-based economy in 8-bit fixed point. Units bought into numbered slots ramp their
 * three contributions over time, and advanceTurn sums those contributions into income, reserve,
 * funds and morale, then rolls configured rules that queue events. Rates and rules are static:
 * readTurnState loads them and every instance shares them. It must run before any turn that
 * evaluates rules, since the rule arrays start null. Unit tables and status come from restoreState
 * or loadState, and saveState writes the layout loadState reads. Each advanceTurn hands back at
 * most one queued event after applying it, and every chance roll comes from one seed, so results
 * follow from the seed and the call order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TycoonSim {
    /**
     * Caps the reserve by tier. Index 0 applies when slot 6 is empty, and index n applies to unit
     * 11 + n in slot 6; see getTierCost.
     */
    public static final int[] tierCosts = new int[] {400, 700, 900, 1400, 2500};

    /**
     * Funds, income, reserve, upkeep and morale are 8-bit fixed point: 256 means one whole unit,
     * and the getters shift right by 8.
     */
    private int funds;
    private int income;
    private int reserve;
    private int upkeep;
    private int morale;
    /**
     * Events wait in a FIFO of at most 8 entries, held in the two parallel arrays below.
     */
    private int queuedEventCount = 0;
    private int[] eventTypes = new int[8];
    private int[] eventArgs = new int[8];
    /**
     * Each rule row holds a type, a weight used by event 13, a chance or factor, and a signed
     * threshold or divisor. The matching target row holds an event type and argument.
     */
    private static int[][] eventRules;
    private static int[][] eventTargets;
    /**
     * Every dequeueEvent call reuses this array, so a caller that keeps a result must copy it
     * before the next turn.
     */
    private int[] eventResult = new int[2];
    // Set for one turn by a rule of type 3 that fires: 2 for target 3, 1 for target 4, else 0.
    public int workerAction;
    /**
     * When true, advanceTurn leaves morale above 12800 (50 whole points). Only then can morale
     * pass 50 and let the rules run.
     */
    public boolean moraleUncapped;
    /**
     * Slot rows hold 8 fields: unit id or -1, elapsed turns, end time or -1, ramp length, hold
     * length, then start values for cost, income and expense. Unit rows hold cost, slot index,
     * start/end pairs in fields 2 to 7, ramp, hold, extra random range, expiry event type and the
     * enabled flag.
     */
    private int[][] slots;
    private int[][] units;
    /**
     * Read as unsigned shorts. All but moraleBaseline are multiplied in and then shifted right 8,
     * so 256 stands for a factor of one.
     */
    private static int incomeScale;
    private static int reserveGrowth;
    private static int reserveDecay;
    private static int fundsRate;
    private static int moraleRate;
    private static int moraleBaseline;
    private static final int[] clearableSlots = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int[][] slotGroups = new int[48][];
    public int previousIncome; // income of the previous turn
    // Set for one turn by rule type 2: target 16 makes every dancer react, target 15 switches the
    // scene to its alternate sprites.
    public boolean crowdExcited;
    public boolean useAltSprites;
    /**
     * Ranges 0 to 100. applyDamage lowers it, each undamaged turn restores 5, and the gap below
     * 100 scales rule type 0.
     */
    public int reactionRating;
    private boolean damagedThisTurn;
    /**
     * Counted in tenths: 10 leaves income unchanged and 12 multiplies it by 1.2. Effects 49 and 51
     * step it, and 51 never takes it below 10.
     */
    private int incomeModifier;
    /**
     * The cost of trackedUnits[k] is scaled by weights[k+1]. Index 0 of each weight array holds
     * only the unassigned share, so each target set sums to 256.
     */
    private int[] trackedUnits;
    private int[] targetWeights;
    private int[] previousWeights;
    public int[] weights;
    /**
     * Turns since the last reshuffle; 0 to 44 after each advanceTurn.
     */
    private int tick;
    /**
     * Every nextRandom call advances it, so the same seed and call order give the same rolls.
     */
    public int seed;

    /**
     * Units start all zero and every slot starts empty, so isSlotOccupiedBy finds no tracked unit
     * during the two reshuffles. The first reshuffle fills targets from zeros, and the second
     * moves them into previousWeights, so blending starts from a real set.
     */
    public TycoonSim(int seed, int[] trackedUnits) {
        this.slotGroups[0] = this.slotGroups[1] = this.slotGroups[2] = new int[] {0, 1, 2};
        this.slotGroups[6] = this.slotGroups[7] = this.slotGroups[8] = new int[] {6, 7, 8};
        this.slotGroups[12] = this.slotGroups[13] = this.slotGroups[14] = this.slotGroups[15] = new int[] {12, 13, 14, 15};
        this.slotGroups[16] = this.slotGroups[17] = this.slotGroups[18] = this.slotGroups[19] = new int[] {16, 17, 18, 19};
        this.slotGroups[9] = this.slotGroups[10] = this.slotGroups[11] = new int[] {9, 10, 11}; 
        this.incomeModifier = 10;
        this.seed = 0;
        this.units = new int[48][];
        for(int i = 0; i < this.units.length; i++) {
            this.units[i] = new int[13];
        }
        this.slots = new int[22][];
        for(int i = 0; i < this.slots.length; i++) {
            this.slots[i] = new int[8];
            this.slots[i][0] = -1;
        }
        this.seed = seed;
        this.trackedUnits = trackedUnits;
        this.targetWeights = new int[trackedUnits.length + 1];
        this.previousWeights = new int[trackedUnits.length + 1];
        this.weights = new int[trackedUnits.length + 1];
        this.reshuffleWeights();
        this.reshuffleWeights();
    }

    /**
     * Reads the config length, then the config. The result is that length plus the two bytes of
     * the length field. Because the config is static, this changes rules and rates for every
     * instance.
     */
    public final int readTurnState(DataInputStream stream) throws IOException {
        short configLength = stream.readShort();
        readConfig(stream);
        return configLength + 2;
    }

    /**
     * Reads and ignores a leading short, reads the 48 unit tables, skips the block chosen by
     * clubOffset, then reads status. Slots are not stored in this layout, so all are emptied and
     * reactionRating returns to 100.
     */
    public final void restoreState(int clubOffset, DataInputStream stream) throws IOException {
        stream.readShort();
        readUnits(stream);
        // The club index is multiplied by a short from the stream to get a byte count, and
        // that many bytes are skipped.
        clubOffset *= stream.readShort();

        // skip() may skip fewer bytes than asked, so it is repeated until the full count is
        // consumed. Where it skips none, one byte is read instead, which throws at the end of the
        // stream.
        while (clubOffset > 0) {
            long skipped = stream.skip(clubOffset);
            if (skipped == 0) {
                stream.readByte();
                skipped = 1;
            }
            clubOffset = (int) (clubOffset - skipped);
        }

        this.readStatus(stream);
        this.reactionRating = 100;
        this.clearAllSlots();
    }
    
    /**
     * Reads the sections in the order saveState writes them: 48x12 unit shorts, 48 enabled flags
     * plus four status ints, then 22x8 slot shorts. Upkeep, previousIncome, weights, seed and the
     * event queue are not part of this layout.
     */
    public final void loadState(DataInputStream stream) throws IOException {
        this.readUnits(stream);
        this.readStatus(stream);
        this.readSlots(stream);
    }

    /**
     * Every value except the four status ints goes out as a 16-bit short, so unit and slot fields
     * outside -32768..32767 do not round-trip.
     */
    public final void saveState(DataOutputStream stream) throws IOException {
        this.writeUnits(stream);
        this.writeStatus(stream);
        this.writeSlots(stream);
    }

    public final void setUnitEnabled(int unitId, boolean enabled) {
        // Field 12 is the enabled flag. The status section stores it, not the unit section.
        this.units[unitId][12] = enabled ? 1 : 0;
    }

    public final boolean isUnitEnabled(int unitId) {
        return this.units[unitId][12] != 0;
    }

    /**
     * True only when the slot named by the unit's field 1 holds this very unit; any other occupant
     * gives false.
     */
    public final boolean isSlotOccupiedBy(int unitId) {
        return this.slots[this.units[unitId][1]][0] == unitId;
    }

    /**
     * Ids 1000 and 1001 have fixed costs outside the unit table. Costs are in whole units and
     * funds are fixed point, so a cost of 400 needs funds of at least 102400.
     */
    public final boolean canAfford(int unitId) {
        int cost = 0;
        if(unitId == 1000) {
            cost = 20000;
        } else if(unitId == 1001) {
            cost = 30000;
        } else {
            cost = this.units[unitId][0];
        }

        return this.funds >= cost * 256;
    }

    /**
     * Places the unit in its slot and deducts its cost, returning that cost in whole units. Funds
     * are not checked here, so the balance can go negative until advanceTurn floors it. Ids 1000
     * and 1001 only deduct their fixed cost.
     */
    public final int purchaseUnit(int unitId) {
        int cost = 0;
        if(unitId == 1000) {
            cost = 20000;
        } else if(unitId == 1001) {
            cost = 30000;
        } else {
            int[] unit = this.units[unitId];
            int slotIndex = unit[1];
            cost = unit[0];
            int[] slot = this.slots[slotIndex];
            // Unit 38 over an occupied slot stacks onto the running entry instead of replacing it.
            if(unitId == 38 && slot[0] != -1) {
                // Still ramping: the ramp and hold get longer and the start values rise, while
                // elapsed is kept so progress carries on.
                if(slot[1] < slot[3]) {
                    slot[3] += unit[8];
                    slot[4] += unit[9];
                    slot[2] = slot[3] + slot[4];
                    slot[5] += unit[2];
                    slot[6] += unit[4];
                    slot[7] += unit[6];
                } else {
                    // Past the ramp: a new ramp is built. The current values are read from slot 21
                    // before any field changes.
                    int baseCost = this.computeCost(21) >> 8;
                    int baseIncome = this.getIncome(21) >> 8;
                    int baseExpense = this.getExpense(21) >> 8;
                    // remaining is the time left before the old end, carried into the new hold.
                    int remaining = slot[2] - slot[1];
                    // Elapsed is set where the new ramp yields baseCost. Example: baseCost 30,
                    // unit[2] 20 and unit[8] 10 give elapsed 15, ramp 25 and start 50, and
                    // 50*15/25 = 30. unit[2] must be nonzero.
                    slot[1] = baseCost * unit[8] / unit[2];
                    slot[3] = slot[1] + unit[8];
                    slot[4] = remaining + unit[9];
                    slot[2] = slot[3] + slot[4];
                    slot[5] = baseCost + unit[2];
                    slot[6] = baseIncome + unit[4];
                    slot[7] = baseExpense + unit[6];
                }
            } else {
                // Units 41 to 43 over an occupied slot start at the elapsed point where their own
                // income ramp equals the current income. Example: income 6, unit[4] 12 and unit[8]
                // 10 give elapsed 5. This reads the old occupant, so it must come before slot[0]
                // is overwritten.
                if((unitId == 41 || unitId == 42 || unitId == 43) && slot[0] != -1) {
                    slot[1] = (this.getIncome(slotIndex) >> 8) * unit[8] / unit[4];
                } else {
                    slot[1] = 0;
                }

                slot[0] = unitId;
                int rampTime = unit[8];
                int holdTime = unit[9];
                int extraRange = unit[10];
                slot[3] = rampTime;
                slot[4] = holdTime;
                // An extraRange of -1 means no end time: advanceTurn never expires the slot and
                // remainingTime reports 1000. Otherwise the end falls 0 to extraRange turns after
                // ramp plus hold.
                if(extraRange == -1) {
                    slot[2] = -1;
                } else {
                    slot[2] = rampTime + holdTime + this.nextRandom(extraRange + 1);
                }

                slot[5] = unit[2];
                slot[6] = unit[4];
                slot[7] = unit[6];
            }
        }

        // The cost is shifted into fixed point, so id 1000 removes 20000 whole units.
        this.funds -= cost << 8;
        return cost;
    }

    public final int remainingTime(int slotIndex) {
        // Turns until expiry, or 1000 for a slot with no end time. It reads the fields even when
        // the slot is empty.
        return this.slots[slotIndex][2] == -1 ? 1000 : this.slots[slotIndex][2] - this.slots[slotIndex][1];
    }

    public final int getSlot(int slotIndex, int field) {
        return this.slots[slotIndex][field];
    }

    public final int getUnitStat(int unitId, int field) {
        return this.units[unitId][field];
    }

    /**
     * Sums the slot contributions and updates income, reserve, funds and morale in that order. It
     * then restores reactionRating, rolls the rules and moves the weight blend. The next queued
     * event comes back as {type, arg}, with type -1 when there is none.
     */
    public final int[] advanceTurn() {
        int costTotal = 0;
        int incomeTotal = 0;
        int expenseTotal = 0;

        for(int slotIndex = 0; slotIndex < this.slots.length; ++slotIndex) {
            int[] slot = this.slots[slotIndex];
            int unitId = slot[0];
            if(unitId != -1) {
                int[] unit = this.units[unitId];
                int rampTime = unit[8];
                int holdTime = unit[9];
                int extraRange = unit[10];
                // Units whose three timing fields are all zero neither contribute nor age.
                if(rampTime != 0 || holdTime != 0 || extraRange != 0) {
                    // Values are taken before the elapsed counter moves, so an expiring slot still
                    // counts on its last turn.
                    costTotal += this.computeCost(slotIndex);
                    incomeTotal += this.getIncome(slotIndex);
                    expenseTotal += this.getExpense(slotIndex);
                    // elapsed is the value before the increment: with end time 5, the slot expires
                    // on the turn it enters with 5, leaving 6.
                    int elapsed = slot[1]++;
                    // the slot expires when its elapsed time reaches the end time
                    if(slot[2] >= 0 && elapsed == slot[2]) {
                        // The unit's field 11 becomes the queued event type, with the unit id as
                        // argument.
                        int expiryEvent = unit[11];
                        slot[0] = -1;
                        this.enqueueEvent(expiryEvent, unitId);
                    }
                }
            }
        }

        this.previousIncome = this.income;
        // Example: costTotal 5120 (20.0) with incomeScale 384 gives 7680, which is 30.0.
        this.income = costTotal * incomeScale >> 8;
        // The divide is skipped when the modifier is neutral; a modifier of 11 turns 7680 into
        // 8448.
        if(this.incomeModifier != 10) {
            this.income = this.income * this.incomeModifier / 10;
        }

        if(this.income < 0) {
            this.income = 0;
        }

        // The reserve grows by a share of income and decays by a share of itself, both scaled by
        // 256.
        int growth = this.income * reserveGrowth >> 8;
        int decay = this.reserve * reserveDecay >> 8;
        this.reserve += growth - decay;
        this.upkeep = incomeTotal;
        // The cap is twice the tier cost in fixed point: tier 400 allows reserve plus upkeep up to
        // 204800, which is 800.0.
        int reserveCap = this.getTierCost() << 9;
        if(this.reserve + this.upkeep > reserveCap) {
            this.reserve = reserveCap - this.upkeep;
        }

        // The floor of 1.0 comes after the cap, so it wins when upkeep alone exceeds the cap.
        if(this.reserve < 256) {
            this.reserve = 256;
        }

        // Funds gain a share of reserve plus upkeep, then the raw expense sum. The ceiling
        // 25599744 is 99999 whole units.
        this.funds += (this.reserve + this.upkeep) * fundsRate >> 8;
        this.funds += expenseTotal;
        if(this.funds < 0) {
            this.funds = 0;
        } else if(this.funds > 25599744) {
            this.funds = 25599744;
        }

        // Morale moves by income above or below moraleBaseline.
        this.morale += (this.income - moraleBaseline) * moraleRate >> 8;
        if(this.morale < 0) {
            this.morale = 0;
        } else if(!this.moraleUncapped) {
            // Without the uncapped flag, morale stays at most 50.0, so the rule check below can
            // never pass.
            if(this.morale > 12800) {
                this.morale = 12800;
            }
        }

        // A turn with no applyDamage call restores 5 points, up to 100.
        if(!this.damagedThisTurn) {
            this.reactionRating += 5;
            if(this.reactionRating > 100) {
                this.reactionRating = 100;
            }
        }

        // The one-turn flags are cleared here, so the rules below set them only for this turn.
        this.damagedThisTurn = false;
        this.workerAction = 0;
        this.crowdExcited = false;
        this.useAltSprites = false;
        // Each rule rolls against nextRandom(65536), so a chance c fires with probability c/65536
        // and 65536 always fires. Some rules draw a number whether or not their condition holds,
        // so the rule order shifts every later roll.
        if(this.morale >> 8 > 50) {
            for(int ruleIndex = 0; ruleIndex < eventRules.length; ++ruleIndex) {
                int[] rule = eventRules[ruleIndex];
                int[] target = eventTargets[ruleIndex];
                switch(rule[0]) {
                case 0: {
                    // Example: reactionRating 60 with rule[2] 10000 gives 4000, about 6 percent.
                    // At full rating this rule never fires.
                    int chance = (100 - this.reactionRating) * rule[2] / 100;
                    if(this.nextRandom(65536) < chance) {
                        this.enqueueEvent(target[0], target[1]);
                    }
                    break;
                }
                case 1: {
                    int factor = rule[2];
                    int tierCost = this.getTierCost();
                    int reserveTotal = this.getReserveTotal();
                    // Needs slot 6 not holding unit 15, a reserve above the tier cost, and at
                    // least one of units 45 to 47 out of its slot. The loop with an empty body
                    // stops at the first such unit.
                    if(this.slots[6][0] != 15 && reserveTotal > tierCost) {
                        int freeIndex;
                        for(freeIndex = 0; freeIndex < 3 && this.isSlotOccupiedBy(45 + freeIndex); ++freeIndex);
                        if(freeIndex < 3) {
                            // Example: factor 32768 with reserve 600 over tier 400 gives
                            // 32768*200/400 = 16384, a one-in-four chance.
                            int chance = factor * (reserveTotal - tierCost) / tierCost;
                            if(this.nextRandom(65536) < chance) {
                                this.enqueueEvent(target[0], target[1]);
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    int factor = rule[2];
                    int divisor = rule[3];
                    int roll = this.nextRandom(65536);
                    int chance;
                    // A divisor of 0 makes the roll always succeed. Otherwise a rise in income
                    // raises the chance, and a fall gives a negative chance that never fires.
                    if(divisor == 0) {
                        chance = 65536;
                    } else {
                        chance = (this.income - this.previousIncome) * factor / divisor;
                    }

                    if(roll < chance) {
                        switch(target[0]) {
                        case 15:
                            this.useAltSprites = true;
                            break;
                        case 16:
                            this.crowdExcited = true;
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    int chance = rule[2];
                    int threshold = rule[3];
                    int roll = this.nextRandom(65536);
                    // A non-negative threshold needs income to rise by at least that much; a
                    // negative one needs income to fall by at least its size. The roll is drawn
                    // even when this test fails.
                    if((threshold >= 0 && this.income - this.previousIncome >= threshold || threshold < 0 && this.income - this.previousIncome <= threshold) && roll < chance) {
                        switch(target[0]) {
                        case 3:
                            this.workerAction = 2;
                            break;
                        case 4:
                            this.workerAction = 1;
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    int chance = rule[2];
                    int threshold = rule[3];
                    int roll = this.nextRandom(65536);
                    // Compares whole-unit funds with the signed threshold. The roll is drawn even
                    // below the threshold.
                    if(this.getFunds() >= threshold && roll < chance) {
                        this.enqueueEvent(target[0], target[1]);
                    }
                    break;
                }
                case 7: {
                    int chance = rule[2];
                    int threshold = rule[3];
                    // Here the roll is drawn only when funds are at or under the threshold, so
                    // this rule uses up a random number only in that case.
                    if(this.getFunds() <= threshold && this.nextRandom(65536) < chance) {
                        this.enqueueEvent(target[0], target[1]);
                    }
                    break;
                }
                case 8: {
                    int factor = rule[2];
                    // The limit is three times unit 45's ramp, hold and extra range. The chance
                    // grows with the elapsed time of the slots assigned to units 45 to 47,
                    // counting any occupant.
                    int maxElapsed = 3 * (this.units[45][8] + this.units[45][9] + this.units[45][10]);
                    int elapsedTotal = 0;

                    for(int k = 0; k < 3; ++k) {
                        int[] slot = this.slots[this.units[45 + k][1]];
                        if(slot[0] != -1) {
                            elapsedTotal += slot[1];
                        }
                    }

                    int chance = factor * elapsedTotal / maxElapsed;
                    if(this.nextRandom(65536) < chance) {
                        this.enqueueEvent(target[0], target[1]);
                    }
                    break;
                }
                case 9: {
                    // Runs only while slot 12 is occupied. For each of units 45 to 47 whose slot
                    // is occupied with more than one turn left, the rule may queue target[0] with
                    // that unit's index k as argument instead of target[1].
                    if(this.slots[12][0] != -1) {
                        int chance = rule[2];

                        for(int k = 0; k < 3; ++k) {
                            int slotIndex = this.units[45 + k][1];
                            if(this.slots[slotIndex][0] != -1 && this.remainingTime(slotIndex) > 1 && this.nextRandom(65536) < chance) {
                                this.enqueueEvent(target[0], k);
                            }
                        }
                    }
                    break;
                }
                case 10: {
                    int chance = rule[2];
                    if(this.nextRandom(65536) < chance) {
                        this.enqueueEvent(target[0], target[1]);
                    }
                    break;
                }
                // Any other type, such as 4 or 5, does nothing.
                default:
                    break;
                }
            }
        }

        // weights blend from the previous targets to the new ones over 45 turns
        ++this.tick;
        // Reaching 45 picks new targets and resets tick to 0, so that turn's weights equal the old
        // targets.
        if(this.tick == 45) {
            this.reshuffleWeights();
        }

        for(int i = 0; i < this.weights.length; ++i) {
            // Example: previous 40, target 130 and tick 9 give 40 + 90*9/45 = 58.
            this.weights[i] = this.previousWeights[i] + (this.targetWeights[i] - this.previousWeights[i]) * this.tick / 45;
        }

        // Only one event leaves the queue per turn; the rest wait for later turns.
        return this.dequeueEvent();
    }

    /**
     * Once 8 events are waiting, further ones are silently dropped.
     */
    public final void enqueueEvent(int type, int arg) {
        if(this.queuedEventCount >= this.eventTypes.length) {
            return;
        }

        this.eventTypes[this.queuedEventCount] = type;
        this.eventArgs[this.queuedEventCount++] = arg;
    }

    /**
     * Interpolates slot field 5 toward unit field 3, then scales by the blended weight when the
     * occupant is a tracked unit: weight 256 leaves the value unchanged and 128 halves it. The
     * slot must be occupied.
     */
    public final int computeCost(int slotIndex) {
        int cost = this.interpolate(slotIndex, 5, 3);
        int unitId = this.slots[slotIndex][0];

        for(int k = 0; k < this.trackedUnits.length; ++k) {
            if(unitId == this.trackedUnits[k]) {
                cost = cost * this.weights[k + 1] >> 8;
            }
        }

        return cost;
    }

    /**
     * Income goes from slot field 6 toward unit field 5; the expense below goes from field 7
     * toward field 7.
     */
    public final int getIncome(int slotIndex) {
        return this.interpolate(slotIndex, 6, 5);
    }

    public final int getExpense(int slotIndex) {
        return this.interpolate(slotIndex, 7, 7);
    }

    /**
     * The whole-unit sum of reserve and upkeep; the shift applies after the add.
     */
    public final int getReserveTotal() {
        return this.reserve + this.upkeep >> 8;
    }

    public final int getMorale() {
        return this.morale >> 8;
    }

    /**
     * An empty slot 6 gives 400. An occupant with id n indexes tierCosts[n - 11], so ids 12 to 15
     * give 700 through 2500 and any other id is out of range.
     */
    public final int getTierCost() {
        int tierUnit = this.slots[6][0];
        return tierCosts[tierUnit == -1 ? 0 : tierUnit - 12 + 1];
    }

    public final int getIncomeRate() {
        return this.income >> 8;
    }

    public final int getFunds() {
        return this.funds >> 8;
    }

    /**
     * Takes whole units. A negative amount is floored at 0, and there is no upper cap here.
     */
    public final void addFunds(int amount) {
        this.funds += amount << 8;
        if(this.funds < 0) {
            this.funds = 0;
        }
    }

    /**
     * Marks the turn as damaged even when nothing is taken, which blocks that turn's recovery.
     * Returns false when reactionRating is already 0; otherwise lowers it, floored at 0.
     */
    public final boolean applyDamage(int damage) {
        this.damagedThisTurn = true;
        if(this.reactionRating <= 0) {
            return false;
        } else {
            this.reactionRating -= damage;
            if(this.reactionRating < 0) {
                this.reactionRating = 0;
            }
            return true;
        }
    }

    public final int nextRandom(int bound) {
        // A linear congruential step that wraps in 32-bit arithmetic. The multiplier and increment
        // are equal, so the new seed is that constant times (seed + 1).
        this.seed = -1644122275 * this.seed - 1644122275;
        // Scales the low 16 bits into 0..bound-1. For example, bound = 100 and low bits 32768 give
        // 50. bound = 0 always gives 0.
        return bound * (this.seed & 0xffff) >>> 16;
    }

    /**
     * Unknown effects do nothing. The funds and reserve changes here are not clamped.
     */
    public final void applyEffect(int effect, int variant) {
		switch (effect) {
		case 49:
			this.incomeModifier++;
			break;
		case 52:
			// Effects 52 and 54 move the reserve by a tenth, rounding toward zero.
			this.reserve += (this.reserve / 10);
			break;
		case 54:
			this.reserve -= (this.reserve / 10);
			break;
		case 55:
			// Effects 55 and 57 add or remove 10000 whole units.
			this.funds += 2560000;
			break;
		case 57:
			this.funds -= 2560000;
			break;
		case 42:
			// Adds 200 whole morale points; unless moraleUncapped is set, the next advanceTurn
			// cuts morale back to 50.
			this.morale += 51200;
			break;
		case 51:
			if (this.incomeModifier > 10) {
				this.incomeModifier--;
			}
			break;
		case 48:
			
			// reset funds and purchase a full set of units
			this.funds = 25600000;

			this.slots[0][0] = -1;

			this.purchaseUnit(0);
			this.purchaseUnit(1);
			this.purchaseUnit(2);
			this.slots[2][0] = -1;
			this.purchaseUnit(6);
			this.slots[3][0] = -1;
			this.purchaseUnit(9);
			this.slots[4][0] = -1;
			this.purchaseUnit(10);
			this.slots[5][0] = -1;
			this.purchaseUnit(11);
			
			this.slots[6][0] = -1;
			
			this.purchaseUnit(12);
			this.purchaseUnit(13);
			this.purchaseUnit(14);
			this.purchaseUnit(15);
			
			this.slots[7][0] = -1;
			
			this.purchaseUnit(16);
			this.purchaseUnit(17);
			this.purchaseUnit(18);
			this.purchaseUnit(19);
			
			this.purchaseUnit(29);
			this.purchaseUnit(39);
			this.purchaseUnit(40);
			
			this.purchaseUnit(41);
			this.purchaseUnit(42);
			
			// Variant 1 adds unit 3, variant 2 adds unit 4, and any other value adds unit 5.
			if(variant == 1) {
				this.purchaseUnit(3);
			} else if(variant == 2) {
				this.purchaseUnit(4);
			} else {
				this.purchaseUnit(5);
			}
			break;
		default:
			break;
		}
	}

    /**
     * Empties the unit's assigned slot whatever occupies it; the callers here check
     * isSlotOccupiedBy first.
     */
    private void releaseSlot(int unitId) {
        int[] unit = this.units[unitId];
        this.slots[unit[1]][0] = -1;
    }

    /**
     * Pops the head of the queue, shifts the rest forward, then applies the event's effect. The
     * type comes back as -1 when the queue is empty, and also for a type 1 event that placed
     * nothing.
     */
    private int[] dequeueEvent() {
        int type = -1;
        int arg = 0;
        if(this.queuedEventCount > 0) {
            type = this.eventTypes[0];
            arg = this.eventArgs[0];
            --this.queuedEventCount;

            for(int k = 0; k < this.queuedEventCount; ++k) {
                this.eventTypes[k] = this.eventTypes[k + 1];
                this.eventArgs[k] = this.eventArgs[k + 1];
            }

            switch(type) {
            case 1: {
                int placed = 0;
                // Type 1 acts only while slot 12 is empty. It places the first of units 45 to 47
                // not in its slot, paying its cost, and arg becomes that unit's index, 0 to 2.
                if(this.slots[12][0] == -1) {
                    arg = -1;

                    for(int k = 0; k < 3; ++k) {
                        if(!this.isSlotOccupiedBy(45 + k)) {
                            this.purchaseUnit(45 + k);
                            placed = 1;
                            arg = k;
                            break;
                        }
                    }
                }

                if(placed == 0) {
                    type = -1;
                }
                break;
            }
            case 2:
            case 14: {
                int occupied = 0;

                // Only slots 0 to 7 are candidates.
                for(int k = 0; k < clearableSlots.length; ++k) {
                    if(this.slots[clearableSlots[k]][0] != -1) {
                        ++occupied;
                    }
                }

                if(occupied > 0) {
                    // pick a random occupied slot and clear it
                    int pick = this.nextRandom(occupied);
                    int found = 0;
                    int chosen = 0;

                    // Stops at the (pick+1)-th occupied slot. Example: with slots 1, 4 and 6
                    // occupied, pick 1 selects slot 4.
                    for(int k = 0; found <= pick; ++k) {
                        if(this.slots[clearableSlots[k]][0] != -1) {
                            ++found;
                            chosen = k;
                        }
                    }

                    int slotIndex = clearableSlots[chosen];
                    // arg carries the removed unit id back to the caller.
                    arg = this.slots[slotIndex][0];
                    this.slots[slotIndex][0] = -1;
                } else {
                    arg = -1;
                }
                break;
            }
            case 5:
                // Types 5 and 7 move arg whole units of funds, with no clamp until the next
                // advanceTurn.
                this.funds += arg << 8;
                break;
            case 7:
                this.funds -= arg << 8;
                break;
            case 8: {
                int occupied = 0;

                for(int k = 0; k < clearableSlots.length; ++k) {
                    if(this.slots[clearableSlots[k]][0] != -1) {
                        ++occupied;
                    }
                }

                int toClear;
                // Clears up to three random occupied slots from 0 to 7. occupied shrinks after
                // each clear, so every pick lands on a slot still occupied, and arg reports how
                // many were cleared.
                if(occupied < 3) {
                    toClear = occupied;
                } else {
                    toClear = 3;
                }

                for(int n = 0; n < toClear; ++n) {
                    int pick = this.nextRandom(occupied);
                    int found = 0;
                    int chosen = 0;

                    for(int k = 0; found <= pick; ++k) {
                        if(this.slots[clearableSlots[k]][0] != -1) {
                            ++found;
                            chosen = k;
                        }
                    }

                    int slotIndex = clearableSlots[chosen];
                    this.slots[slotIndex][0] = -1;
                    --occupied;
                }
                arg = toClear;
                break;
            }
            case 9:
                // Resets the reserve to 1.0, frees units 45 to 47 where they hold their slots, and
                // empties slots 11 to 13.
                this.reserve = 256;

                for(int k = 0; k < 3; ++k) {
                    if(this.isSlotOccupiedBy(45 + k)) {
                        this.releaseSlot(45 + k);
                    }
                }

                this.slots[11][0] = -1;
                this.slots[13][0] = -1;
                this.slots[12][0] = -1;
                break;
            case 10:
                // arg is the index 0 to 2 that rule type 9 queued.
                if(this.isSlotOccupiedBy(45 + arg)) {
                    this.releaseSlot(45 + arg);
                }
                break;
            case 13: {
                // pick a rule at random, weighted by its second field
                int totalWeight = 0;

                for(int k = 0; k < eventRules.length; ++k) {
                    totalWeight += eventRules[k][1];
                }

                int pick = this.nextRandom(totalWeight);
                int accumulated = 0;

                for(int k = 0; k < eventRules.length; ++k) {
                    int ruleWeight = eventRules[k][1];
                    // Picks the rule whose range (accumulated, accumulated + weight] contains
                    // pick. Example: weights 3 and 5 give a total of 8; pick 4 skips the first and
                    // takes the second. The chosen target is queued, so a later turn handles it.
                    if(accumulated < pick && accumulated + ruleWeight >= pick) {
                        int[] target = eventTargets[k];
                        this.enqueueEvent(target[0], target[1]);
                        break;
                    }

                    accumulated += ruleWeight;
                }
                break;
            }
            default:
                break;
            }
        }

        this.eventResult[0] = type;
        this.eventResult[1] = arg;
        return this.eventResult;
    }

    /**
     * Six unsigned rates, then a signed rule count. Each rule has three unsigned shorts and a
     * signed fourth, so thresholds can be negative, followed by two unsigned target fields.
     */
    private static void readConfig(DataInputStream stream) throws IOException {
        // rates
        incomeScale = stream.readUnsignedShort();
        reserveGrowth = stream.readUnsignedShort();
        reserveDecay = stream.readUnsignedShort();
        fundsRate = stream.readUnsignedShort();
        moraleRate = stream.readUnsignedShort();
        moraleBaseline = stream.readUnsignedShort();
        
        // rules
        short ruleCount;
        eventRules = new int[ruleCount = stream.readShort()][4];
        eventTargets = new int[ruleCount][2];
        for(int i = 0; i < ruleCount; i++) {
            for(int j = 0; j < 4; j++) {
                if(j == 3) {
                    eventRules[i][j] = stream.readShort();
                } else {
                    eventRules[i][j] = stream.readUnsignedShort();
                }
            }

            eventTargets[i][0] = stream.readUnsignedShort();
            eventTargets[i][1] = stream.readUnsignedShort();
        }
    }

    /**
     * Reads fields 0 to 11 of all 48 units; field 12 comes from readStatus.
     */
    private void readUnits(DataInputStream stream) throws IOException {
        for(int i = 0; i < 48; ++i) {
            int[] unit = this.units[i];

            for(int field = 0; field < 12; ++field) {
                unit[field] = stream.readShort();
            }
        }
    }

    private void writeUnits(DataOutputStream stream) throws IOException {
        for(int i = 0; i < 48; ++i) {
            int[] unit = this.units[i];

            for(int field = 0; field < 12; ++field) {
                stream.writeShort(unit[field]);
            }
        }
    }

    /**
     * One short per unit for the enabled flag, then funds, income, reserve and morale as raw
     * fixed-point ints.
     */
    private void readStatus(DataInputStream stream) throws IOException {
        for(int i = 0; i < 48; ++i) {
            int[] unit = this.units[i];

            for(int field = 0; field < 1; ++field) {
                unit[12 + field] = stream.readShort();
            }
        }

        this.funds = stream.readInt();
        this.income = stream.readInt();
        this.reserve = stream.readInt();
        this.morale = stream.readInt();
    }

    private void writeStatus(DataOutputStream stream) throws IOException {
        for(int i = 0; i < 48; ++i) {
            int[] unit = this.units[i];

            for(int field = 0; field < 1; ++field) {
                stream.writeShort(unit[12 + field]);
            }
        }

        stream.writeInt(this.funds);
        stream.writeInt(this.income);
        stream.writeInt(this.reserve);
        stream.writeInt(this.morale);
    }

    /**
     * Only field 0 is reset; the other slot fields keep their old values until a purchase rewrites
     * them.
     */
    private void clearAllSlots() {
        for(int i = 0; i < 22; ++i) {
            this.slots[i][0] = -1;
        }

    }

    /**
     * Each field is sign-extended from a short, so -1 markers survive the round trip.
     */
    private void readSlots(DataInputStream stream) throws IOException {
        for(int i = 0; i < 22; ++i) {
            for(int field = 0; field < 8; ++field) {
                this.slots[i][field] = stream.readShort();
            }
        }

    }

    private void writeSlots(DataOutputStream stream) throws IOException {
        for(int i = 0; i < 22; ++i) {
            for(int field = 0; field < 8; ++field) {
                stream.writeShort(this.slots[i][field]);
            }
        }

    }

    // 8-bit fixed point: ramps up from 0 to the slot's value, then moves toward the unit's value
    private int interpolate(int slotIndex, int slotField, int unitField) {
        // slot[0] must be a unit id; an empty slot would index units[-1] and throw.
        int[] slot = this.slots[slotIndex];
        int[] unit = this.units[slot[0]];
        int rampTime = slot[3];
        int holdTime = slot[4];
        int elapsed = slot[1];
        int startValue = slot[slotField];
        int endValue = unit[unitField];
        // Ramp phase example: start 10, ramp 4 and elapsed 2 give (20 << 8)/4 = 1280, which is
        // 5.0.
        if(elapsed < rampTime) {
            return (startValue * elapsed << 8) / rampTime;
        }
        // A hold of 0 returns here right after the ramp, so the division by holdTime below is not
        // reached.
        if(elapsed >= rampTime + holdTime) {
            return endValue << 8;
        }
        // Hold phase: moves linearly from start to end over holdTime turns. Start 10, end 30, hold
        // 4 and two turns in give 20.0.
        return (startValue << 8) + ((elapsed - rampTime) * (endValue - startValue) << 8) / holdTime;
    }

    /**
     * Moves the current targets into previousWeights and deals out 256 again. Index 0 gets a fixed
     * 32, random shares of the remaining 224 go to the tracked entries in random order, and
     * whatever is left goes back to index 0.
     */
    private void reshuffleWeights() {
        for(int i = 0; i < this.targetWeights.length; ++i) {
            this.previousWeights[i] = this.targetWeights[i];
            this.targetWeights[i] = -1;
        }

        this.targetWeights[0] = 32;
        int remaining = 224;
        int occupiedIndex = -1;

        int i;
        for(i = 0; i < this.trackedUnits.length; i++) {
            // Records the last tracked unit found in its own slot, as a 1-based weight index.
            if(this.isSlotOccupiedBy(this.trackedUnits[i])) {
                occupiedIndex = i + 1;
            }
        }

        for(i = this.trackedUnits.length; i > 0; --i) {
            // nextRandom(remaining) is below remaining, so remaining stays at least 1 and no share
            // is negative.
            int share = 0 + this.nextRandom(Math.min(remaining, 256) - 0);
            int count = this.nextRandom(i) + 1;

            int entry;
            // On the second pass, an occupied tracked unit still unassigned gets this share.
            // Otherwise count picks among the i entries still unassigned.
            if(i != this.trackedUnits.length - 1 || occupiedIndex == -1 || this.targetWeights[occupiedIndex] != -1) {
                // step to the count-th unassigned entry
                for(entry = 1; entry <= count; ++entry) {
                    // Each assigned entry passed over pushes the stop one further, so the loop
                    // ends on the count-th entry still at -1.
                    if(this.targetWeights[entry] != -1) {
                        ++count;
                    }
                }
            } else {
                count = occupiedIndex;
            }

            this.targetWeights[count] = share;
            remaining -= share;
        }

        // Adding the leftover keeps the total at 256.
        this.targetWeights[0] += remaining;
        this.tick = 0;
    }
}
