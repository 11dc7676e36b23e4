/*
 * Holds fixed tables of integer ids. Each table is an int array, paired with int constants that
 * give the position of one id within that array, so callers can read a value as
 * ATTRS_n[ATTRS_n_INDEX_k] instead of writing a bare offset. The class has no methods, and nothing
 * runs but the array initialisers when the class loads. The same id often appears in several
 * arrays at different positions. Some positions have no constant, so a constant is meaningful only
 * with the array whose name it carries.
 */
package app.resources;

/**
 * Attribute id arrays, each followed by the positions of single attributes within it.
 */
public final class ResourceIds {
    /**
     * Every array in this class lists its ids in ascending numeric order. Each INDEX constant
     * equals a position in its own array, so ATTRS_1[ATTRS_1_INDEX_3] reads 2130968868. Adding or
     * removing an id anywhere but the end moves every later id by one slot. Each INDEX constant
     * past that point must then be renumbered to match, or a lookup quietly reads a neighbouring
     * id instead of failing.
     */
    public static final int[] ATTRS_1 = {16842964, 16843919, 16844096, 2130968868, 2130968893, 2130969070, 2130969071, 2130969252};
    /**
     * The INDEX constants are static final ints set from literals, so Java treats them as
     * compile-time constants and copies their numbers into the code that uses them. After any
     * renumbering, every class that reads them has to be recompiled, or it keeps the old
     * positions.
     */
    public static final int ATTRS_1_INDEX_0 = 0;
    public static final int ATTRS_1_INDEX_1 = 1;
    public static final int ATTRS_1_INDEX_2 = 2;
    public static final int ATTRS_1_INDEX_3 = 3;
    public static final int ATTRS_1_INDEX_4 = 4;
    public static final int ATTRS_1_INDEX_5 = 5;
    public static final int ATTRS_1_INDEX_6 = 6;
    public static final int ATTRS_1_INDEX_7 = 7;

    /**
     * ATTRS_1 holds the next two values, 2130969070 and 2130969071, but these two arrays share no
     * entry, so neither array's constants apply to the other.
     */
    public static final int[] ATTRS_2 = {2130969068, 2130969069};
    public static final int ATTRS_2_INDEX_0 = 0;
    public static final int ATTRS_2_INDEX_1 = 1;

    /**
     * Seven ids with a constant for every position from 0 to 6. Most arrays name every slot in
     * this way, and the ones that skip positions are noted where they occur.
     */
    public static final int[] ATTRS_3 = {2130968637, 2130968647, 2130968649, 2130968952, 2130969116, 2130969134, 2130969395};
    public static final int ATTRS_3_INDEX_0 = 0;
    public static final int ATTRS_3_INDEX_1 = 1;
    public static final int ATTRS_3_INDEX_2 = 2;
    public static final int ATTRS_3_INDEX_3 = 3;
    public static final int ATTRS_3_INDEX_4 = 4;
    public static final int ATTRS_3_INDEX_5 = 5;
    public static final int ATTRS_3_INDEX_6 = 6;

    /**
     * Positions 8 to 10 hold the same three ids that make up ATTRS_15, where they sit at 0 to 2.
     * ATTRS_4_INDEX_8 is 8, but ATTRS_15_INDEX_0 is 0 for the same id, 2130969140.
     */
    public static final int[] ATTRS_4 = {2130968645, 2130968868, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968945, 2130969140, 2130969142, 2130969143};
    public static final int ATTRS_4_INDEX_0 = 0;
    public static final int ATTRS_4_INDEX_1 = 1;
    public static final int ATTRS_4_INDEX_2 = 2;
    public static final int ATTRS_4_INDEX_3 = 3;
    public static final int ATTRS_4_INDEX_4 = 4;
    public static final int ATTRS_4_INDEX_5 = 5;
    public static final int ATTRS_4_INDEX_6 = 6;
    public static final int ATTRS_4_INDEX_7 = 7;
    public static final int ATTRS_4_INDEX_8 = 8;
    public static final int ATTRS_4_INDEX_9 = 9;
    public static final int ATTRS_4_INDEX_10 = 10;

    /**
     * Thirteen ids, but constants cover only positions 0 to 11, so the last id, 2130969213 at
     * position 12, has no named position. The first id, 16843840, is followed by 2130968645, which
     * is position 1 here but position 0 in ATTRS_4.
     */
    public static final int[] ATTRS_5 = {16843840, 2130968645, 2130968655, 2130968656, 2130968657, 2130968658, 2130968659, 2130968661, 2130968662, 2130968663, 2130968932, 2130969210, 2130969213};
    public static final int ATTRS_5_INDEX_0 = 0;
    public static final int ATTRS_5_INDEX_1 = 1;
    public static final int ATTRS_5_INDEX_2 = 2;
    public static final int ATTRS_5_INDEX_3 = 3;
    public static final int ATTRS_5_INDEX_4 = 4;
    public static final int ATTRS_5_INDEX_5 = 5;
    public static final int ATTRS_5_INDEX_6 = 6;
    public static final int ATTRS_5_INDEX_7 = 7;
    public static final int ATTRS_5_INDEX_8 = 8;
    public static final int ATTRS_5_INDEX_9 = 9;
    public static final int ATTRS_5_INDEX_10 = 10;
    public static final int ATTRS_5_INDEX_11 = 11;

    public static final int[] ATTRS_6 = {16843071, 16843072, 2130968719, 2130968720, 2130968721, 2130968723, 2130968724, 2130968725, 2130968804, 2130968805, 2130968806, 2130968807, 2130968808};
    /**
     * Only position 3, which holds 2130968720, is named among the thirteen ids. Any other slot of
     * ATTRS_6 can be reached only by a literal number.
     */
    public static final int ATTRS_6_INDEX_3 = 3;

    /**
     * At 41 ids, positions 0 to 40, this is the second longest array after ATTRS_36. Its first six
     * values are eight-digit ids, and ascending order puts them ahead of all the ten-digit ones,
     * as in every array that mixes the two sizes.
     */
    public static final int[] ATTRS_7 = {16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968732, 2130968733, 2130968734, 2130968735, 2130968737, 2130968738, 2130968739, 2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968752, 2130968753, 2130968754, 2130968756, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968882, 2130968943, 2130968955, 2130968960, 2130969192, 2130969210, 2130969213, 2130969219, 2130969329, 2130969333};
    public static final int ATTRS_7_INDEX_0 = 0;
    public static final int ATTRS_7_INDEX_1 = 1;
    public static final int ATTRS_7_INDEX_2 = 2;
    public static final int ATTRS_7_INDEX_3 = 3;
    public static final int ATTRS_7_INDEX_4 = 4;
    public static final int ATTRS_7_INDEX_5 = 5;
    public static final int ATTRS_7_INDEX_6 = 6;
    public static final int ATTRS_7_INDEX_7 = 7;
    public static final int ATTRS_7_INDEX_8 = 8;
    public static final int ATTRS_7_INDEX_9 = 9;
    public static final int ATTRS_7_INDEX_10 = 10;
    public static final int ATTRS_7_INDEX_11 = 11;
    public static final int ATTRS_7_INDEX_12 = 12;
    public static final int ATTRS_7_INDEX_13 = 13;
    public static final int ATTRS_7_INDEX_14 = 14;
    public static final int ATTRS_7_INDEX_15 = 15;
    public static final int ATTRS_7_INDEX_16 = 16;
    public static final int ATTRS_7_INDEX_17 = 17;
    public static final int ATTRS_7_INDEX_18 = 18;
    public static final int ATTRS_7_INDEX_19 = 19;
    public static final int ATTRS_7_INDEX_20 = 20;
    public static final int ATTRS_7_INDEX_21 = 21;
    public static final int ATTRS_7_INDEX_22 = 22;
    public static final int ATTRS_7_INDEX_23 = 23;
    public static final int ATTRS_7_INDEX_24 = 24;
    public static final int ATTRS_7_INDEX_25 = 25;
    public static final int ATTRS_7_INDEX_26 = 26;
    public static final int ATTRS_7_INDEX_27 = 27;
    public static final int ATTRS_7_INDEX_28 = 28;
    public static final int ATTRS_7_INDEX_29 = 29;
    public static final int ATTRS_7_INDEX_30 = 30;
    public static final int ATTRS_7_INDEX_31 = 31;
    public static final int ATTRS_7_INDEX_32 = 32;
    public static final int ATTRS_7_INDEX_33 = 33;
    public static final int ATTRS_7_INDEX_34 = 34;
    public static final int ATTRS_7_INDEX_35 = 35;
    public static final int ATTRS_7_INDEX_36 = 36;
    /**
     * Position 37 is skipped: ATTRS_7_INDEX_36 names 2130969210 and ATTRS_7_INDEX_38 names
     * 2130969219, while 2130969213 at position 37 has no constant. That id also has no constant in
     * ATTRS_5, ATTRS_11, ATTRS_17, ATTRS_20, ATTRS_30 and ATTRS_36. Only ATTRS_23 names its
     * position.
     */
    public static final int ATTRS_7_INDEX_38 = 38;
    public static final int ATTRS_7_INDEX_39 = 39;
    public static final int ATTRS_7_INDEX_40 = 40;

    /**
     * Seven ids, all named. Positions 1 to 3 hold the consecutive ids 2130968748 to 2130968750,
     * but the step from position 0 (2130968731) to position 1 is seventeen. An id therefore cannot
     * be derived from its position by adding a fixed offset.
     */
    public static final int[] ATTRS_8 = {2130968731, 2130968748, 2130968749, 2130968750, 2130969209, 2130969226, 2130969228};
    public static final int ATTRS_8_INDEX_0 = 0;
    public static final int ATTRS_8_INDEX_1 = 1;
    public static final int ATTRS_8_INDEX_2 = 2;
    public static final int ATTRS_8_INDEX_3 = 3;
    public static final int ATTRS_8_INDEX_4 = 4;
    public static final int ATTRS_8_INDEX_5 = 5;
    public static final int ATTRS_8_INDEX_6 = 6;

    /**
     * No constant names position 0, which holds 2130968868. That same id is at position 3 in
     * ATTRS_1, 1 in ATTRS_4, 4 in ATTRS_11, 9 in ATTRS_17, 3 in ATTRS_26 and 6 in ATTRS_31, so
     * copying a constant from one of those arrays would read a different id here.
     */
    public static final int[] ATTRS_9 = {2130968868, 2130968901, 2130968943, 2130969219, 2130969224};
    public static final int ATTRS_9_INDEX_1 = 1;
    public static final int ATTRS_9_INDEX_2 = 2;
    public static final int ATTRS_9_INDEX_3 = 3;
    public static final int ATTRS_9_INDEX_4 = 4;

    public static final int[] ATTRS_10 = {2130968653, 2130968654};
    public static final int ATTRS_10_INDEX_0 = 0;
    public static final int ATTRS_10_INDEX_1 = 1;

    /**
     * Seventeen ids. Position 0 holds 16842766, which is also position 0 of ATTRS_36, and
     * positions 1 and 2 match positions 6 and 7 of ATTRS_17. The matching of values holds across
     * arrays, but the matching of positions does not.
     */
    public static final int[] ATTRS_11 = {16842766, 2130968645, 2130968646, 2130968664, 2130968868, 2130968882, 2130968908, 2130968909, 2130968943, 2130968953, 2130969118, 2130969177, 2130969192, 2130969210, 2130969213, 2130969219, 2130969388};
    public static final int ATTRS_11_INDEX_0 = 0;
    public static final int ATTRS_11_INDEX_1 = 1;
    public static final int ATTRS_11_INDEX_2 = 2;
    public static final int ATTRS_11_INDEX_3 = 3;
    public static final int ATTRS_11_INDEX_4 = 4;
    public static final int ATTRS_11_INDEX_5 = 5;
    public static final int ATTRS_11_INDEX_6 = 6;
    public static final int ATTRS_11_INDEX_7 = 7;
    public static final int ATTRS_11_INDEX_8 = 8;
    public static final int ATTRS_11_INDEX_9 = 9;
    public static final int ATTRS_11_INDEX_10 = 10;
    public static final int ATTRS_11_INDEX_11 = 11;
    public static final int ATTRS_11_INDEX_12 = 12;
    /**
     * Positions 13 and 14, holding 2130969210 and 2130969213, have no constant, so the named
     * positions jump from 12 (2130969192) to 15 (2130969219).
     */
    public static final int ATTRS_11_INDEX_15 = 15;
    public static final int ATTRS_11_INDEX_16 = 16;

    /**
     * Holds only the first id of ATTRS_10, 2130968653, at position 0 in both arrays. The two
     * initialisers create separate arrays, so a write to one is not seen through the other.
     */
    public static final int[] ATTRS_12 = {2130968653};
    public static final int ATTRS_12_INDEX_0 = 0;

    public static final int[] ATTRS_13 = {2130968991, 2130969073};
    public static final int ATTRS_13_INDEX_0 = 0;
    public static final int ATTRS_13_INDEX_1 = 1;

    /**
     * Three ids, each with its own constant. Index 2 is the single ten-digit value, 2130968928.
     */
    public static final int[] ATTRS_14 = {16843017, 16843264, 2130968928};
    public static final int ATTRS_14_INDEX_0 = 0;
    public static final int ATTRS_14_INDEX_1 = 1;
    public static final int ATTRS_14_INDEX_2 = 2;

    /**
     * These are the same three ids as the tail of ATTRS_4, in the same order. Reading this array
     * with an ATTRS_4 constant such as ATTRS_4_INDEX_8 would go past its length of 3 and throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ATTRS_15 = {2130969140, 2130969142, 2130969143};
    public static final int ATTRS_15_INDEX_0 = 0;
    public static final int ATTRS_15_INDEX_1 = 1;
    public static final int ATTRS_15_INDEX_2 = 2;

    public static final int[] ATTRS_16 = {16843296};
    public static final int ATTRS_16_INDEX_0 = 0;

    /**
     * Twenty-one ids. Positions 1 to 4 hold the same four ids that open ATTRS_19 at 0 to 3, so
     * ATTRS_17_INDEX_1 and ATTRS_19_INDEX_0 both lead to 16843191.
     */
    public static final int[] ATTRS_17 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968645, 2130968646, 2130968817, 2130968868, 2130968954, 2130968956, 2130968957, 2130968958, 2130968961, 2130968962, 2130969192, 2130969210, 2130969213, 2130969255, 2130969256};
    public static final int ATTRS_17_INDEX_0 = 0;
    public static final int ATTRS_17_INDEX_1 = 1;
    public static final int ATTRS_17_INDEX_2 = 2;
    public static final int ATTRS_17_INDEX_3 = 3;
    public static final int ATTRS_17_INDEX_4 = 4;
    public static final int ATTRS_17_INDEX_5 = 5;
    public static final int ATTRS_17_INDEX_6 = 6;
    public static final int ATTRS_17_INDEX_7 = 7;
    public static final int ATTRS_17_INDEX_8 = 8;
    public static final int ATTRS_17_INDEX_9 = 9;
    public static final int ATTRS_17_INDEX_10 = 10;
    public static final int ATTRS_17_INDEX_11 = 11;
    public static final int ATTRS_17_INDEX_12 = 12;
    public static final int ATTRS_17_INDEX_13 = 13;
    public static final int ATTRS_17_INDEX_14 = 14;
    public static final int ATTRS_17_INDEX_15 = 15;
    public static final int ATTRS_17_INDEX_16 = 16;
    /**
     * Positions 17 and 18, holding 2130969210 and 2130969213, have no constant, so the named
     * positions go from 16 straight to 19.
     */
    public static final int ATTRS_17_INDEX_19 = 19;
    public static final int ATTRS_17_INDEX_20 = 20;

    public static final int[] ATTRS_18 = {16843277, 2130968830, 2130968831, 2130968832, 2130968833, 2130969186, 2130969409, 2130969410, 2130969411};
    /**
     * Position 0, which holds 16843277, is not named, so the constants for these nine ids run from
     * 1 to 8.
     */
    public static final int ATTRS_18_INDEX_1 = 1;
    public static final int ATTRS_18_INDEX_2 = 2;
    public static final int ATTRS_18_INDEX_3 = 3;
    public static final int ATTRS_18_INDEX_4 = 4;
    public static final int ATTRS_18_INDEX_5 = 5;
    public static final int ATTRS_18_INDEX_6 = 6;
    public static final int ATTRS_18_INDEX_7 = 7;
    public static final int ATTRS_18_INDEX_8 = 8;

    /**
     * The last six values are not consecutive (2130968975, 2130968984, 2130968985, 2130968992,
     * 2130968993, 2130968997), which again rules out working out an id from its position.
     */
    public static final int[] ATTRS_19 = {16843191, 16843192, 16843193, 16843194, 2130968975, 2130968984, 2130968985, 2130968992, 2130968993, 2130968997};
    public static final int ATTRS_19_INDEX_0 = 0;
    public static final int ATTRS_19_INDEX_1 = 1;
    public static final int ATTRS_19_INDEX_2 = 2;
    public static final int ATTRS_19_INDEX_3 = 3;
    public static final int ATTRS_19_INDEX_4 = 4;
    public static final int ATTRS_19_INDEX_5 = 5;
    public static final int ATTRS_19_INDEX_6 = 6;
    public static final int ATTRS_19_INDEX_7 = 7;
    public static final int ATTRS_19_INDEX_8 = 8;
    public static final int ATTRS_19_INDEX_9 = 9;

    public static final int[] ATTRS_20 = {16843237, 2130968722, 2130968732, 2130968734, 2130969192, 2130969210, 2130969213, 2130969248, 2130969255, 2130969256};
    public static final int ATTRS_20_INDEX_0 = 0;
    public static final int ATTRS_20_INDEX_1 = 1;
    public static final int ATTRS_20_INDEX_2 = 2;
    public static final int ATTRS_20_INDEX_3 = 3;
    public static final int ATTRS_20_INDEX_4 = 4;
    /**
     * Positions 5 to 7, holding 2130969210, 2130969213 and 2130969248, have no constant. The named
     * positions are therefore 0 to 4 followed by 8 and 9.
     */
    public static final int ATTRS_20_INDEX_8 = 8;
    public static final int ATTRS_20_INDEX_9 = 9;

    public static final int[] ATTRS_21 = {2130968697, 2130969389};
    public static final int ATTRS_21_INDEX_0 = 0;
    public static final int ATTRS_21_INDEX_1 = 1;

    /**
     * Same two ids in the same order as ATTRS_21, with equal constant values, yet a separate
     * array. Code that picks one of the two gets its own array object.
     */
    public static final int[] ATTRS_22 = {2130968697, 2130969389};
    public static final int ATTRS_22_INDEX_0 = 0;
    public static final int ATTRS_22_INDEX_1 = 1;

    /**
     * The only array that names a position for 2130969213, at 1. The same pair opens ATTRS_30 at
     * positions 0 and 1, which that array leaves unnamed.
     */
    public static final int[] ATTRS_23 = {2130969210, 2130969213};
    public static final int ATTRS_23_INDEX_0 = 0;
    public static final int ATTRS_23_INDEX_1 = 1;

    public static final int[] ATTRS_24 = {16844159, 2130969072};
    public static final int ATTRS_24_INDEX_0 = 0;
    public static final int ATTRS_24_INDEX_1 = 1;

    /**
     * This is ATTRS_24 with 16842804 added in front, so each shared id sits one slot later. For
     * example, 16844159 is at ATTRS_24_INDEX_0 but at ATTRS_25_INDEX_1, and 2130969072 moves from
     * 1 to 2.
     */
    public static final int[] ATTRS_25 = {16842804, 16844159, 2130969072};
    public static final int ATTRS_25_INDEX_0 = 0;
    public static final int ATTRS_25_INDEX_1 = 1;
    public static final int ATTRS_25_INDEX_2 = 2;

    /**
     * Twenty-one ids, all named. From position 5 the ids rise in uneven steps (2130968974,
     * 2130968976, 2130968978 to 2130968981, then 2130968984), so each gap in values has to be
     * checked against its position.
     */
    public static final int[] ATTRS_26 = {16842964, 16842973, 16843039, 2130968868, 2130968937, 2130968974, 2130968976, 2130968978, 2130968979, 2130968980, 2130968981, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968994, 2130968997, 2130969123};
    public static final int ATTRS_26_INDEX_0 = 0;
    public static final int ATTRS_26_INDEX_1 = 1;
    public static final int ATTRS_26_INDEX_2 = 2;
    public static final int ATTRS_26_INDEX_3 = 3;
    public static final int ATTRS_26_INDEX_4 = 4;
    public static final int ATTRS_26_INDEX_5 = 5;
    public static final int ATTRS_26_INDEX_6 = 6;
    public static final int ATTRS_26_INDEX_7 = 7;
    public static final int ATTRS_26_INDEX_8 = 8;
    public static final int ATTRS_26_INDEX_9 = 9;
    public static final int ATTRS_26_INDEX_10 = 10;
    public static final int ATTRS_26_INDEX_11 = 11;
    public static final int ATTRS_26_INDEX_12 = 12;
    public static final int ATTRS_26_INDEX_13 = 13;
    public static final int ATTRS_26_INDEX_14 = 14;
    public static final int ATTRS_26_INDEX_15 = 15;
    public static final int ATTRS_26_INDEX_16 = 16;
    public static final int ATTRS_26_INDEX_17 = 17;
    public static final int ATTRS_26_INDEX_18 = 18;
    public static final int ATTRS_26_INDEX_19 = 19;
    public static final int ATTRS_26_INDEX_20 = 20;

    public static final int[] ATTRS_27 = {2130968970};
    public static final int ATTRS_27_INDEX_0 = 0;

    /**
     * Single-id array, read only through ATTRS_28_INDEX_0. Any other index is out of bounds.
     */
    public static final int[] ATTRS_28 = {2130968660};
    public static final int ATTRS_28_INDEX_0 = 0;

    /**
     * Ten ids running from 2130968812 to 2130968822, with 2130968817 left out. For positions 0 to
     * 4 the id is 2130968812 plus the position, but from position 5 on it is one more than that:
     * position 5 holds 2130968818. The missing id sits at position 8 of ATTRS_17.
     */
    public static final int[] ATTRS_29 = {2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822};
    public static final int ATTRS_29_INDEX_0 = 0;
    public static final int ATTRS_29_INDEX_1 = 1;
    public static final int ATTRS_29_INDEX_2 = 2;
    public static final int ATTRS_29_INDEX_3 = 3;
    public static final int ATTRS_29_INDEX_4 = 4;
    public static final int ATTRS_29_INDEX_5 = 5;
    public static final int ATTRS_29_INDEX_6 = 6;
    public static final int ATTRS_29_INDEX_7 = 7;
    public static final int ATTRS_29_INDEX_8 = 8;
    public static final int ATTRS_29_INDEX_9 = 9;

    public static final int[] ATTRS_30 = {2130969210, 2130969213, 2130969255, 2130969256};
    /**
     * Only positions 2 and 3, holding 2130969255 and 2130969256, are named. Positions 0 and 1 hold
     * the pair found in ATTRS_23.
     */
    public static final int ATTRS_30_INDEX_2 = 2;
    public static final int ATTRS_30_INDEX_3 = 3;

    /**
     * Eight ids, all named. Position 6 holds 2130968868 and position 4 holds 2130968645, both of
     * which recur in many other arrays at other positions.
     */
    public static final int[] ATTRS_31 = {16843039, 2130968608, 2130968626, 2130968642, 2130968645, 2130968646, 2130968868, 2130969114};
    public static final int ATTRS_31_INDEX_0 = 0;
    public static final int ATTRS_31_INDEX_1 = 1;
    public static final int ATTRS_31_INDEX_2 = 2;
    public static final int ATTRS_31_INDEX_3 = 3;
    public static final int ATTRS_31_INDEX_4 = 4;
    public static final int ATTRS_31_INDEX_5 = 5;
    public static final int ATTRS_31_INDEX_6 = 6;
    public static final int ATTRS_31_INDEX_7 = 7;

    public static final int[] ATTRS_32 = {16842754, 16842994, 16843087};
    public static final int ATTRS_32_INDEX_0 = 0;
    public static final int ATTRS_32_INDEX_1 = 1;
    public static final int ATTRS_32_INDEX_2 = 2;

    /**
     * Twenty-five ids. The values 2130969278 to 2130969299 fill positions 0 to 21, and 2130969300
     * is absent. Position 22 therefore holds 2130969301, and position 24 holds the last id,
     * 2130969303.
     */
    public static final int[] ATTRS_33 = {2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969301, 2130969302, 2130969303};
    public static final int ATTRS_33_INDEX_0 = 0;
    public static final int ATTRS_33_INDEX_1 = 1;
    public static final int ATTRS_33_INDEX_2 = 2;
    public static final int ATTRS_33_INDEX_3 = 3;
    public static final int ATTRS_33_INDEX_4 = 4;
    public static final int ATTRS_33_INDEX_5 = 5;
    public static final int ATTRS_33_INDEX_6 = 6;
    public static final int ATTRS_33_INDEX_7 = 7;
    public static final int ATTRS_33_INDEX_8 = 8;
    public static final int ATTRS_33_INDEX_9 = 9;
    public static final int ATTRS_33_INDEX_10 = 10;
    public static final int ATTRS_33_INDEX_11 = 11;
    public static final int ATTRS_33_INDEX_12 = 12;
    public static final int ATTRS_33_INDEX_13 = 13;
    public static final int ATTRS_33_INDEX_14 = 14;
    public static final int ATTRS_33_INDEX_15 = 15;
    public static final int ATTRS_33_INDEX_16 = 16;
    public static final int ATTRS_33_INDEX_17 = 17;
    public static final int ATTRS_33_INDEX_18 = 18;
    public static final int ATTRS_33_INDEX_19 = 19;
    public static final int ATTRS_33_INDEX_20 = 20;
    public static final int ATTRS_33_INDEX_21 = 21;
    public static final int ATTRS_33_INDEX_22 = 22;
    public static final int ATTRS_33_INDEX_23 = 23;
    public static final int ATTRS_33_INDEX_24 = 24;

    public static final int[] ATTRS_34 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968918, 2130968926, 2130969304, 2130969332};
    public static final int ATTRS_34_INDEX_0 = 0;
    public static final int ATTRS_34_INDEX_1 = 1;
    public static final int ATTRS_34_INDEX_2 = 2;
    public static final int ATTRS_34_INDEX_3 = 3;
    public static final int ATTRS_34_INDEX_4 = 4;
    public static final int ATTRS_34_INDEX_5 = 5;
    public static final int ATTRS_34_INDEX_6 = 6;
    public static final int ATTRS_34_INDEX_7 = 7;
    public static final int ATTRS_34_INDEX_8 = 8;
    public static final int ATTRS_34_INDEX_9 = 9;
    public static final int ATTRS_34_INDEX_10 = 10;
    /**
     * Positions 11, 13 and 15, holding 16844165, 2130968926 and 2130969332, have no constant. As a
     * result ATTRS_34_INDEX_10 is followed by INDEX_12, and INDEX_14 is the last named position
     * among these sixteen ids.
     */
    public static final int ATTRS_34_INDEX_12 = 12;
    public static final int ATTRS_34_INDEX_14 = 14;

    public static final int[] ATTRS_35 = {2130969330};
    /**
     * Single-id array whose only position is 0.
     */
    public static final int ATTRS_35_INDEX_0 = 0;

    /**
     * The longest array, with 62 ids at positions 0 to 61. It is built from runs of consecutive
     * ids separated by gaps: 2130968670 to 2130968680 fill positions 3 to 13, and the next id,
     * 2130968823, is at 14.
     */
    public static final int[] ATTRS_36 = {16842766, 16842906, 16843088, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130968828, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878, 2130968879, 2130968885, 2130968886, 2130968887, 2130968888, 2130968889, 2130968890, 2130968891, 2130968939, 2130968940, 2130968941, 2130968942, 2130968946, 2130968947, 2130968948, 2130968949, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969155, 2130969156, 2130969157, 2130969173, 2130969174, 2130969175, 2130969210, 2130969213, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969263, 2130969264, 2130969265};
    public static final int ATTRS_36_INDEX_0 = 0;
    public static final int ATTRS_36_INDEX_1 = 1;
    public static final int ATTRS_36_INDEX_2 = 2;
    public static final int ATTRS_36_INDEX_3 = 3;
    public static final int ATTRS_36_INDEX_4 = 4;
    public static final int ATTRS_36_INDEX_5 = 5;
    public static final int ATTRS_36_INDEX_6 = 6;
    public static final int ATTRS_36_INDEX_7 = 7;
    public static final int ATTRS_36_INDEX_8 = 8;
    public static final int ATTRS_36_INDEX_9 = 9;
    public static final int ATTRS_36_INDEX_10 = 10;
    public static final int ATTRS_36_INDEX_11 = 11;
    public static final int ATTRS_36_INDEX_12 = 12;
    public static final int ATTRS_36_INDEX_13 = 13;
    public static final int ATTRS_36_INDEX_14 = 14;
    public static final int ATTRS_36_INDEX_15 = 15;
    public static final int ATTRS_36_INDEX_16 = 16;
    public static final int ATTRS_36_INDEX_17 = 17;
    public static final int ATTRS_36_INDEX_18 = 18;
    public static final int ATTRS_36_INDEX_19 = 19;
    public static final int ATTRS_36_INDEX_20 = 20;
    public static final int ATTRS_36_INDEX_21 = 21;
    public static final int ATTRS_36_INDEX_22 = 22;
    public static final int ATTRS_36_INDEX_23 = 23;
    public static final int ATTRS_36_INDEX_24 = 24;
    public static final int ATTRS_36_INDEX_25 = 25;
    public static final int ATTRS_36_INDEX_26 = 26;
    public static final int ATTRS_36_INDEX_27 = 27;
    public static final int ATTRS_36_INDEX_28 = 28;
    public static final int ATTRS_36_INDEX_29 = 29;
    public static final int ATTRS_36_INDEX_30 = 30;
    public static final int ATTRS_36_INDEX_31 = 31;
    public static final int ATTRS_36_INDEX_32 = 32;
    public static final int ATTRS_36_INDEX_33 = 33;
    public static final int ATTRS_36_INDEX_34 = 34;
    public static final int ATTRS_36_INDEX_35 = 35;
    public static final int ATTRS_36_INDEX_36 = 36;
    public static final int ATTRS_36_INDEX_37 = 37;
    public static final int ATTRS_36_INDEX_38 = 38;
    public static final int ATTRS_36_INDEX_39 = 39;
    public static final int ATTRS_36_INDEX_40 = 40;
    public static final int ATTRS_36_INDEX_41 = 41;
    public static final int ATTRS_36_INDEX_42 = 42;
    public static final int ATTRS_36_INDEX_43 = 43;
    public static final int ATTRS_36_INDEX_44 = 44;
    public static final int ATTRS_36_INDEX_45 = 45;
    public static final int ATTRS_36_INDEX_46 = 46;
    public static final int ATTRS_36_INDEX_47 = 47;
    public static final int ATTRS_36_INDEX_48 = 48;
    public static final int ATTRS_36_INDEX_49 = 49;
    public static final int ATTRS_36_INDEX_50 = 50;
    public static final int ATTRS_36_INDEX_51 = 51;
    /**
     * Positions 52 and 53, holding 2130969210 and 2130969213, are not named, so INDEX_51 is
     * followed directly by INDEX_54.
     */
    public static final int ATTRS_36_INDEX_54 = 54;
    public static final int ATTRS_36_INDEX_55 = 55;
    public static final int ATTRS_36_INDEX_56 = 56;
    public static final int ATTRS_36_INDEX_57 = 57;
    public static final int ATTRS_36_INDEX_58 = 58;
    public static final int ATTRS_36_INDEX_59 = 59;
    public static final int ATTRS_36_INDEX_60 = 60;
    public static final int ATTRS_36_INDEX_61 = 61;

    /**
     * Three ids, all named. Its first id, 16842804, is also position 0 in ATTRS_7 and ATTRS_25.
     * The two ids after it, 2130968880 and 2130968881, appear in no other array.
     */
    public static final int[] ATTRS_37 = {16842804, 2130968880, 2130968881};
    public static final int ATTRS_37_INDEX_0 = 0;
    public static final int ATTRS_37_INDEX_1 = 1;
    public static final int ATTRS_37_INDEX_2 = 2;
}
