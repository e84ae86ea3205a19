/*
 * Holds fixed tables of int ids, one public int[] per styled group, plus public int positions that
 * point into those tables. Every field is filled exactly once by the static initializer when the
 * class is first initialized, and the class declares no methods. Each int field whose name is an
 * array name plus an underscore and a number holds that same number. It is read as the array's
 * slot, for example fortyTwoAttrs[fortyTwoAttrs_24]. A position only has meaning for the array it
 * is named after, so any edit to an array's contents must be matched by its position fields.
 */
package app.resources;

// Attribute resource id arrays for styled views, and the positions of single attributes within them.
public final class ResourceIds {
    /**
     * Names slot 24 of fortyTwoAttrs, so fortyTwoAttrs[fortyTwoAttrs_24] yields 2130968772. All
     * positions are blank finals assigned in the static block rather than in their declarations.
     * By the Java rules they are therefore not compile-time constants: they cannot serve as switch
     * case labels, are not inlined into other classes, and reading one triggers initialization of
     * this class.
     */
    public static final int fortyTwoAttrs_24;
    /**
     * Names slot 19 of twentyThreeAttrs, which holds 2130969735. The count, 19, is taken from the
     * start of that array, with slot 0 holding 2130968798.
     */
    public static final int twentyThreeAttrs_19;
    public static final int tenAttrs_6;
    public static final int fiveAttrsSecond_1;
    /**
     * This is the highest valid slot of thirtyFiveAttrs, because that array has 35 entries (0 to
     * 34). Here it reads 2130969755. An index of 35 would throw ArrayIndexOutOfBoundsException.
     */
    public static final int thirtyFiveAttrs_34;
    public static final int twentySixAttrs_24;
    /**
     * Names slot 33 of sixtySevenAttrs, giving 2130968981. The position is fixed by the array's
     * order, not by the id, so inserting an entry earlier in that array shifts this slot's
     * meaning.
     */
    public static final int sixtySevenAttrs_33;
    /**
     * Reads 16843072 from twoAttrs. That same id also sits at thirteenAttrs[1], so a position is
     * tied to its named array and cannot be reused with another one that happens to contain the
     * id.
     */
    public static final int twoAttrs_0;
    public static final int fortyTwoAttrs_25;
    public static final int twentyThreeAttrs_20;
    public static final int tenAttrs_7;
    public static final int fiveAttrsSecond_2;
    public static final int twentySixAttrs_25;
    public static final int sixtySevenAttrs_34;
    public static final int twoAttrs_1;
    public static final int fortyTwoAttrs_26;
    public static final int twentyThreeAttrs_21;
    public static final int tenAttrs_8;
    public static final int fiveAttrsSecond_3;
    /**
     * oneAttrSecond has a single entry, so 0 is its only valid slot. The id there, 2130969294, is
     * also threeAttrsSecond[1]. The same id is therefore reached through oneAttrSecond_0 in one
     * array and through threeAttrsSecond_1 in the other.
     */
    public static final int oneAttrSecond_0;
    public static final int sixtySevenAttrs_35;
    public static final int fortyTwoAttrs_27;
    public static final int twentyThreeAttrs_22;
    public static final int tenAttrs_9;
    public static final int fiveAttrsSecond_4;
    public static final int sixteenAttrs_0;
    public static final int sixtySevenAttrs_36;
    public static final int twentyTwoAttrs_0;
    public static final int fortyTwoAttrs_28;
    public static final int oneAttrThird_0;
    public static final int sixteenAttrs_1;
    public static final int sixtySevenAttrs_37;
    public static final int twentyTwoAttrs_1;
    public static final int fortyTwoAttrs_29;
    public static final int twoAttrsThird_0;
    public static final int tenAttrsSecond_0;
    public static final int fourteenAttrs_0;
    public static final int sixteenAttrs_2;
    public static final int sixtySevenAttrs_38;
    public static final int twentyTwoAttrs_2;
    public static final int fortyTwoAttrs_30;
    public static final int twoAttrsThird_1;
    public static final int tenAttrsSecond_1;
    public static final int fourteenAttrs_1;
    public static final int oneAttrFourth_0;
    public static final int sixteenAttrs_3;
    public static final int sixtySevenAttrs_39;
    public static final int twentyTwoAttrs_3;
    public static final int fortyTwoAttrs_31;
    public static final int tenAttrsSecond_2;
    public static final int fourteenAttrs_2;
    public static final int sixteenAttrs_4;
    public static final int sixtySevenAttrs_40;
    public static final int twentyTwoAttrs_4;
    public static final int fortyTwoAttrs_32;
    public static final int twoAttrsFourth_0;
    public static final int tenAttrsSecond_3;
    public static final int fourteenAttrs_3;
    public static final int tenAttrsThird_0;
    public static final int sixteenAttrs_5;
    public static final int sixtySevenAttrs_41;
    public static final int twentyTwoAttrs_5;
    public static final int fortyTwoAttrs_33;
    public static final int twoAttrsFourth_1;
    public static final int tenAttrsSecond_4;
    public static final int fourteenAttrs_4;
    public static final int tenAttrsThird_1;
    public static final int sixteenAttrs_6;
    public static final int sixtySevenAttrs_42;
    public static final int twentyTwoAttrs_6;
    public static final int fortyTwoAttrs_34;
    public static final int tenAttrsSecond_5;
    public static final int fourteenAttrs_5;
    public static final int tenAttrsThird_2;
    public static final int sixteenAttrs_7;
    public static final int sixtySevenAttrs_43;
    public static final int twentyTwoAttrs_7;
    public static final int fortyTwoAttrs_35;
    /**
     * Slot 0 of the one-entry oneAttr, holding 2130968670. twoAttrsFourth_0 reaches the same id,
     * since twoAttrsFourth begins with it.
     */
    public static final int oneAttr_0;
    public static final int tenAttrsSecond_6;
    public static final int fourteenAttrs_6;
    public static final int tenAttrsThird_3;
    public static final int sixteenAttrs_8;
    public static final int sixtySevenAttrs_44;
    public static final int twentyTwoAttrs_8;
    public static final int fortyTwoAttrs_36;
    public static final int tenAttrsSecond_7;
    public static final int fourteenAttrs_7;
    public static final int tenAttrsThird_4;
    public static final int sixteenAttrs_9;
    public static final int sixtySevenAttrs_45;
    public static final int twentyTwoAttrs_9;
    public static final int fortyTwoAttrs_37;
    public static final int twoAttrsFifth_0;
    public static final int tenAttrsSecond_8;
    public static final int fourteenAttrs_8;
    public static final int tenAttrsThird_5;
    public static final int sixteenAttrs_10;
    public static final int sixtySevenAttrs_46;
    public static final int twentyTwoAttrs_10;
    public static final int fortyTwoAttrs_39;
    public static final int twoAttrsFifth_1;
    public static final int tenAttrsSecond_9;
    public static final int fourteenAttrs_9;
    public static final int tenAttrsThird_6;
    /**
     * Names slot 12 of sixteenAttrs, which holds 2130969050. Slots 0 to 11 of that array hold the
     * lower-valued ids.
     */
    public static final int sixteenAttrs_12;
    public static final int sixtySevenAttrs_47;
    public static final int twentyTwoAttrs_11;
    public static final int fortyTwoAttrs_40;
    public static final int fourteenAttrs_10;
    public static final int tenAttrsThird_7;
    public static final int sixteenAttrs_14;
    public static final int sixtySevenAttrs_48;
    public static final int twentyTwoAttrs_12;
    public static final int fortyTwoAttrs_41;
    public static final int threeAttrsThird_0;
    public static final int thirteenAttrsSecond_0;
    public static final int fourteenAttrs_11;
    public static final int tenAttrsThird_8;
    public static final int sixtySevenAttrs_49;
    public static final int twentyTwoAttrs_13;
    public static final int threeAttrsThird_1;
    public static final int thirteenAttrsSecond_1;
    public static final int fourteenAttrs_12;
    public static final int tenAttrsThird_9;
    public static final int oneAttrFifth_0;
    public static final int sixtySevenAttrs_50;
    public static final int twentyTwoAttrs_14;
    public static final int sevenAttrs_0;
    public static final int threeAttrsThird_2;
    public static final int thirteenAttrsSecond_2;
    public static final int fourteenAttrs_13;
    public static final int sixtySevenAttrs_51;
    public static final int twentyTwoAttrs_15;
    public static final int sevenAttrs_1;
    public static final int thirteenAttrsSecond_3;
    public static final int eightAttrsSecond_0;
    /**
     * Position fields of one array are declared interleaved with those of others and out of
     * numeric order; this slot-0 field, for instance, is declared after sixtySevenAttrs_51.
     * Declaration order carries no meaning, and each field is located by its name alone.
     */
    public static final int sixtySevenAttrs_0;
    public static final int sixtySevenAttrs_52;
    public static final int twentyTwoAttrs_16;
    public static final int sevenAttrs_2;
    public static final int threeAttrsFourth_0;
    public static final int thirteenAttrsSecond_4;
    public static final int thirtyFiveAttrs_0;
    public static final int eightAttrsSecond_1;
    public static final int sixtySevenAttrs_1;
    public static final int sixtySevenAttrs_53;
    public static final int twentyTwoAttrs_17;
    public static final int sevenAttrs_3;
    public static final int threeAttrsFourth_1;
    public static final int thirteenAttrsSecond_5;
    public static final int thirtyFiveAttrs_1;
    public static final int eightAttrsSecond_2;
    public static final int sixtySevenAttrs_2;
    public static final int sixtySevenAttrs_54;
    public static final int twentyTwoAttrs_18;
    public static final int sevenAttrs_4;
    public static final int threeAttrsFourth_2;
    public static final int thirteenAttrsSecond_6;
    public static final int thirtyFiveAttrs_2;
    public static final int eightAttrsSecond_3;
    public static final int sixtySevenAttrs_3;
    public static final int sixtySevenAttrs_55;
    public static final int twentyTwoAttrs_19;
    public static final int sevenAttrs_5;
    public static final int thirteenAttrsSecond_7;
    public static final int thirtyFiveAttrs_3;
    public static final int eightAttrsSecond_4;
    public static final int sixtySevenAttrs_4;
    public static final int sixtySevenAttrs_56;
    public static final int twentyTwoAttrs_20;
    public static final int sevenAttrs_6;
    public static final int twentyOneAttrs_0;
    public static final int thirteenAttrsSecond_11;
    public static final int thirtyFiveAttrs_4;
    public static final int eightAttrsSecond_5;
    public static final int sixtySevenAttrs_5;
    public static final int sixtySevenAttrs_59;
    public static final int twentyOneAttrs_1;
    public static final int thirteenAttrsSecond_12;
    public static final int thirtyFiveAttrs_5;
    public static final int eightAttrsSecond_6;
    public static final int sixtySevenAttrs_6;
    public static final int sixtySevenAttrs_60;
    /**
     * Names slot 3 of thirteenAttrs, holding 2130968719; slot 2 next to it holds 2130968718.
     */
    public static final int thirteenAttrs_3;
    public static final int twoAttrsSecond_0;
    public static final int twentyOneAttrs_2;
    public static final int thirtyFiveAttrs_6;
    public static final int eightAttrsSecond_7;
    public static final int sixtySevenAttrs_7;
    public static final int sixtySevenAttrs_61;
    public static final int eightAttrs_0;
    public static final int twoAttrsSecond_1;
    public static final int twentyOneAttrs_3;
    public static final int threeAttrsSixth_0;
    public static final int thirtyFiveAttrs_7;
    public static final int sixtySevenAttrs_8;
    public static final int sixtySevenAttrs_62;
    public static final int eightAttrs_1;
    public static final int fortyTwoAttrs_0;
    public static final int twentyOneAttrs_4;
    public static final int threeAttrsSixth_1;
    public static final int thirtyFiveAttrs_8;
    public static final int twentySixAttrs_0;
    public static final int sixtySevenAttrs_9;
    public static final int sixtySevenAttrs_63;
    public static final int eightAttrs_2;
    public static final int fortyTwoAttrs_1;
    public static final int threeAttrsSecond_0;
    public static final int twentyOneAttrs_5;
    public static final int threeAttrsSixth_2;
    public static final int thirtyFiveAttrs_9;
    public static final int twentySixAttrs_1;
    public static final int sixtySevenAttrs_10;
    public static final int sixtySevenAttrs_64;
    public static final int eightAttrs_3;
    public static final int fortyTwoAttrs_2;
    public static final int threeAttrsSecond_1;
    public static final int twentyOneAttrs_6;
    public static final int thirtyFiveAttrs_10;
    public static final int twentySixAttrs_2;
    public static final int sixtySevenAttrs_11;
    public static final int sixtySevenAttrs_65;
    public static final int eightAttrs_4;
    public static final int fortyTwoAttrs_3;
    public static final int threeAttrsSecond_2;
    public static final int twentyOneAttrs_7;
    public static final int twoAttrsSixth_0;
    public static final int thirtyFiveAttrs_11;
    public static final int twentySixAttrs_3;
    public static final int sixtySevenAttrs_12;
    public static final int sixtySevenAttrs_66;
    public static final int eightAttrs_5;
    public static final int fortyTwoAttrs_4;
    public static final int twentyOneAttrs_8;
    public static final int twoAttrsSixth_1;
    public static final int thirtyFiveAttrs_12;
    public static final int twentySixAttrs_4;
    public static final int sixtySevenAttrs_13;
    public static final int eightAttrs_6;
    public static final int fortyTwoAttrs_5;
    public static final int twentyThreeAttrs_0;
    public static final int twentyOneAttrs_9;
    public static final int thirtyFiveAttrs_13;
    public static final int twentySixAttrs_5;
    public static final int sixtySevenAttrs_14;
    public static final int threeAttrsNinth_0;
    public static final int eightAttrs_7;
    public static final int fortyTwoAttrs_6;
    public static final int twentyThreeAttrs_1;
    public static final int twentyOneAttrs_10;
    public static final int twoAttrsSeventh_0;
    public static final int thirtyFiveAttrs_14;
    public static final int twentySixAttrs_6;
    public static final int sixtySevenAttrs_15;
    public static final int threeAttrsNinth_1;
    public static final int fortyTwoAttrs_7;
    public static final int twentyThreeAttrs_2;
    public static final int twentyOneAttrs_11;
    public static final int twoAttrsSeventh_1;
    public static final int thirtyFiveAttrs_15;
    public static final int twentySixAttrs_7;
    public static final int sixtySevenAttrs_16;
    public static final int threeAttrsNinth_2;
    public static final int threeAttrs_0;
    public static final int fortyTwoAttrs_8;
    public static final int twentyThreeAttrs_3;
    public static final int twentyOneAttrs_12;
    public static final int thirtyFiveAttrs_16;
    public static final int twentySixAttrs_8;
    public static final int sixtySevenAttrs_17;
    public static final int threeAttrs_1;
    public static final int fortyTwoAttrs_9;
    public static final int twentyThreeAttrs_4;
    public static final int twentyOneAttrs_13;
    public static final int threeAttrsSeventh_0;
    public static final int thirtyFiveAttrs_17;
    public static final int twentySixAttrs_9;
    public static final int sixtySevenAttrs_18;
    public static final int threeAttrs_2;
    public static final int fortyTwoAttrs_10;
    public static final int twentyThreeAttrs_5;
    public static final int twentyOneAttrs_14;
    public static final int threeAttrsSeventh_1;
    public static final int thirtyFiveAttrs_18;
    public static final int twentySixAttrs_10;
    public static final int sixtySevenAttrs_19;
    public static final int fortyTwoAttrs_11;
    public static final int twentyThreeAttrs_6;
    public static final int twentyOneAttrs_15;
    public static final int threeAttrsSeventh_2;
    public static final int thirtyFiveAttrs_19;
    public static final int twentySixAttrs_11;
    public static final int sixtySevenAttrs_20;
    public static final int twelveAttrs_0;
    public static final int fortyTwoAttrs_12;
    public static final int twentyThreeAttrs_7;
    public static final int twentyOneAttrs_16;
    public static final int thirtyFiveAttrs_20;
    public static final int twentySixAttrs_12;
    public static final int sixtySevenAttrs_21;
    public static final int twelveAttrs_1;
    public static final int fortyTwoAttrs_13;
    public static final int twentyThreeAttrs_8;
    /**
     * Names slot 19 of twentyOneAttrs, which holds 2130969593. Slot 20, the last of its 21, holds
     * 2130969594.
     */
    public static final int twentyOneAttrs_19;
    public static final int threeAttrsEighth_0;
    public static final int thirtyFiveAttrs_21;
    public static final int twentySixAttrs_13;
    public static final int sixtySevenAttrs_22;
    public static final int twelveAttrs_2;
    public static final int fortyTwoAttrs_14;
    public static final int twentyThreeAttrs_9;
    public static final int twentyOneAttrs_20;
    public static final int threeAttrsEighth_1;
    public static final int thirtyFiveAttrs_22;
    public static final int twentySixAttrs_14;
    public static final int sixtySevenAttrs_23;
    public static final int twelveAttrs_3;
    public static final int fortyTwoAttrs_15;
    public static final int twentyThreeAttrs_10;
    public static final int threeAttrsEighth_2;
    public static final int thirtyFiveAttrs_23;
    public static final int twentySixAttrs_15;
    public static final int sixtySevenAttrs_24;
    public static final int twelveAttrs_4;
    public static final int fortyTwoAttrs_16;
    public static final int twentyThreeAttrs_11;
    public static final int threeAttrsFifth_0;
    public static final int thirtyFiveAttrs_24;
    public static final int twentySixAttrs_16;
    public static final int sixtySevenAttrs_25;
    public static final int twelveAttrs_5;
    public static final int fortyTwoAttrs_17;
    public static final int twentyThreeAttrs_12;
    public static final int threeAttrsFifth_1;
    public static final int fiveAttrs_0;
    public static final int thirtyFiveAttrs_25;
    public static final int twentySixAttrs_17;
    public static final int sixtySevenAttrs_26;
    public static final int twelveAttrs_6;
    public static final int fortyTwoAttrs_18;
    public static final int twentyThreeAttrs_13;
    public static final int threeAttrsFifth_2;
    public static final int fiveAttrs_1;
    public static final int thirtyFiveAttrs_26;
    public static final int twentySixAttrs_18;
    public static final int sixtySevenAttrs_27;
    public static final int twelveAttrs_7;
    public static final int fortyTwoAttrs_19;
    public static final int twentyThreeAttrs_14;
    public static final int fiveAttrs_2;
    public static final int thirtyFiveAttrs_27;
    public static final int twentySixAttrs_19;
    public static final int sixtySevenAttrs_28;
    public static final int twelveAttrs_8;
    public static final int fortyTwoAttrs_20;
    public static final int twentyThreeAttrs_15;
    public static final int tenAttrs_1;
    public static final int fiveAttrs_3;
    /**
     * Names slot 30 of thirtyFiveAttrs, holding 2130969596. Slots 28 and 29 before it hold
     * 2130969511 and 2130969514.
     */
    public static final int thirtyFiveAttrs_30;
    public static final int twentySixAttrs_20;
    public static final int sixtySevenAttrs_29;
    public static final int twelveAttrs_9;
    public static final int fortyTwoAttrs_21;
    public static final int twentyThreeAttrs_16;
    public static final int tenAttrs_2;
    public static final int fiveAttrs_4;
    public static final int thirtyFiveAttrs_31;
    public static final int twentySixAttrs_21;
    public static final int sixtySevenAttrs_30;
    public static final int twelveAttrs_10;
    public static final int fortyTwoAttrs_22;
    public static final int twentyThreeAttrs_17;
    public static final int tenAttrs_3;
    public static final int thirtyFiveAttrs_32;
    public static final int twentySixAttrs_22;
    public static final int sixtySevenAttrs_31;
    public static final int twelveAttrs_11;
    public static final int fortyTwoAttrs_23;
    public static final int twentyThreeAttrs_18;
    public static final int tenAttrs_4;
    public static final int fiveAttrsSecond_0;
    public static final int thirtyFiveAttrs_33;
    public static final int twentySixAttrs_23;
    public static final int sixtySevenAttrs_32;
    /**
     * The array fields start here. final fixes only the reference: a write such as eightAttrs[0] =
     * x changes the shared array for every reader in the same class loader. For the arrays whose
     * lengths were counted against their names (for example eightAttrs, twentyTwoAttrs,
     * fortyTwoAttrs, sixtySevenAttrs), the number word equals the length. Their entries also run
     * in ascending order.
     */
    public static final int[] eightAttrs;
    public static final int[] threeAttrs;
    public static final int[] twelveAttrs;
    public static final int[] twoAttrs;
    public static final int[] twentyTwoAttrs;
    public static final int[] thirteenAttrs;
    /**
     * Holds 42 ids, so its position fields range over 0 to 41. The block assigns it a single new
     * array, so every read returns that one object.
     */
    public static final int[] fortyTwoAttrs;
    public static final int[] sevenAttrs;
    public static final int[] twoAttrsSecond;
    public static final int[] threeAttrsSecond;
    public static final int[] twentyThreeAttrs;
    public static final int[] twoAttrsThird;
    public static final int[] twoAttrsFourth;
    /**
     * A one-entry array whose sole id is also the first entry of twoAttrsFourth. The two are
     * separate objects with equal contents at that slot.
     */
    public static final int[] oneAttr;
    public static final int[] twoAttrsFifth;
    public static final int[] threeAttrsThird;
    public static final int[] threeAttrsFourth;
    public static final int[] twentyOneAttrs;
    public static final int[] threeAttrsFifth;
    public static final int[] tenAttrs;
    public static final int[] tenAttrsSecond;
    public static final int[] thirteenAttrsSecond;
    public static final int[] threeAttrsSixth;
    public static final int[] twoAttrsSixth;
    public static final int[] twoAttrsSeventh;
    public static final int[] threeAttrsSeventh;
    public static final int[] threeAttrsEighth;
    public static final int[] fiveAttrs;
    public static final int[] fiveAttrsSecond;
    public static final int[] fourteenAttrs;
    public static final int[] thirtyFiveAttrs;
    public static final int[] oneAttrSecond;
    public static final int[] oneAttrThird;
    public static final int[] oneAttrFourth;
    public static final int[] tenAttrsThird;
    public static final int[] eightAttrsSecond;
    /**
     * Holds 26 ids, counting upward from 2130969615 but not in steps of one throughout. Because of
     * this, a slot cannot be computed as id minus the first id. Slot 24 holds 2130969641, not
     * 2130969639.
     */
    public static final int[] twentySixAttrs;
    public static final int[] sixteenAttrs;
    public static final int[] oneAttrFifth;
    /**
     * The largest table, with 67 ids. Its position fields run from sixtySevenAttrs_0 to
     * sixtySevenAttrs_66.
     */
    public static final int[] sixtySevenAttrs;
    public static final int[] threeAttrsNinth;

    static {
        // Runs once, when the class is first initialized, and completes before any other class can
        // read these fields. Java requires each blank static final to be definitely assigned
        // exactly once in this block, so deleting or duplicating an assignment is a compile error.
        // The position assignments read nothing else, so their order among themselves does not
        // affect any value.
        fortyTwoAttrs_24 = 24;
        twentyThreeAttrs_19 = 19;
        tenAttrs_6 = 6;
        fiveAttrsSecond_1 = 1;
        thirtyFiveAttrs_34 = 34;
        twentySixAttrs_24 = 24;
        sixtySevenAttrs_33 = 33;
        // Zero here is a real slot number (the first entry of twoAttrs), not an "unset" marker.
        // Every array's slot 0 is named the same way.
        twoAttrs_0 = 0;
        fortyTwoAttrs_25 = 25;
        twentyThreeAttrs_20 = 20;
        tenAttrs_7 = 7;
        fiveAttrsSecond_2 = 2;
        twentySixAttrs_25 = 25;
        sixtySevenAttrs_34 = 34;
        twoAttrs_1 = 1;
        fortyTwoAttrs_26 = 26;
        twentyThreeAttrs_21 = 21;
        tenAttrs_8 = 8;
        fiveAttrsSecond_3 = 3;
        oneAttrSecond_0 = 0;
        sixtySevenAttrs_35 = 35;
        fortyTwoAttrs_27 = 27;
        twentyThreeAttrs_22 = 22;
        tenAttrs_9 = 9;
        fiveAttrsSecond_4 = 4;
        sixteenAttrs_0 = 0;
        sixtySevenAttrs_36 = 36;
        twentyTwoAttrs_0 = 0;
        fortyTwoAttrs_28 = 28;
        oneAttrThird_0 = 0;
        sixteenAttrs_1 = 1;
        sixtySevenAttrs_37 = 37;
        twentyTwoAttrs_1 = 1;
        fortyTwoAttrs_29 = 29;
        twoAttrsThird_0 = 0;
        tenAttrsSecond_0 = 0;
        fourteenAttrs_0 = 0;
        sixteenAttrs_2 = 2;
        sixtySevenAttrs_38 = 38;
        twentyTwoAttrs_2 = 2;
        fortyTwoAttrs_30 = 30;
        twoAttrsThird_1 = 1;
        tenAttrsSecond_1 = 1;
        fourteenAttrs_1 = 1;
        oneAttrFourth_0 = 0;
        sixteenAttrs_3 = 3;
        sixtySevenAttrs_39 = 39;
        twentyTwoAttrs_3 = 3;
        fortyTwoAttrs_31 = 31;
        tenAttrsSecond_2 = 2;
        fourteenAttrs_2 = 2;
        sixteenAttrs_4 = 4;
        sixtySevenAttrs_40 = 40;
        twentyTwoAttrs_4 = 4;
        fortyTwoAttrs_32 = 32;
        twoAttrsFourth_0 = 0;
        tenAttrsSecond_3 = 3;
        fourteenAttrs_3 = 3;
        tenAttrsThird_0 = 0;
        sixteenAttrs_5 = 5;
        sixtySevenAttrs_41 = 41;
        twentyTwoAttrs_5 = 5;
        fortyTwoAttrs_33 = 33;
        twoAttrsFourth_1 = 1;
        tenAttrsSecond_4 = 4;
        fourteenAttrs_4 = 4;
        tenAttrsThird_1 = 1;
        sixteenAttrs_6 = 6;
        sixtySevenAttrs_42 = 42;
        twentyTwoAttrs_6 = 6;
        fortyTwoAttrs_34 = 34;
        tenAttrsSecond_5 = 5;
        fourteenAttrs_5 = 5;
        tenAttrsThird_2 = 2;
        sixteenAttrs_7 = 7;
        sixtySevenAttrs_43 = 43;
        twentyTwoAttrs_7 = 7;
        fortyTwoAttrs_35 = 35;
        oneAttr_0 = 0;
        tenAttrsSecond_6 = 6;
        fourteenAttrs_6 = 6;
        tenAttrsThird_3 = 3;
        sixteenAttrs_8 = 8;
        sixtySevenAttrs_44 = 44;
        twentyTwoAttrs_8 = 8;
        fortyTwoAttrs_36 = 36;
        tenAttrsSecond_7 = 7;
        fourteenAttrs_7 = 7;
        tenAttrsThird_4 = 4;
        sixteenAttrs_9 = 9;
        sixtySevenAttrs_45 = 45;
        twentyTwoAttrs_9 = 9;
        fortyTwoAttrs_37 = 37;
        twoAttrsFifth_0 = 0;
        tenAttrsSecond_8 = 8;
        fourteenAttrs_8 = 8;
        tenAttrsThird_5 = 5;
        sixteenAttrs_10 = 10;
        sixtySevenAttrs_46 = 46;
        twentyTwoAttrs_10 = 10;
        fortyTwoAttrs_39 = 39;
        twoAttrsFifth_1 = 1;
        tenAttrsSecond_9 = 9;
        fourteenAttrs_9 = 9;
        tenAttrsThird_6 = 6;
        sixteenAttrs_12 = 12;
        sixtySevenAttrs_47 = 47;
        twentyTwoAttrs_11 = 11;
        fortyTwoAttrs_40 = 40;
        fourteenAttrs_10 = 10;
        tenAttrsThird_7 = 7;
        sixteenAttrs_14 = 14;
        sixtySevenAttrs_48 = 48;
        twentyTwoAttrs_12 = 12;
        fortyTwoAttrs_41 = 41;
        threeAttrsThird_0 = 0;
        thirteenAttrsSecond_0 = 0;
        fourteenAttrs_11 = 11;
        tenAttrsThird_8 = 8;
        sixtySevenAttrs_49 = 49;
        twentyTwoAttrs_13 = 13;
        threeAttrsThird_1 = 1;
        thirteenAttrsSecond_1 = 1;
        fourteenAttrs_12 = 12;
        tenAttrsThird_9 = 9;
        oneAttrFifth_0 = 0;
        sixtySevenAttrs_50 = 50;
        twentyTwoAttrs_14 = 14;
        sevenAttrs_0 = 0;
        threeAttrsThird_2 = 2;
        thirteenAttrsSecond_2 = 2;
        fourteenAttrs_13 = 13;
        sixtySevenAttrs_51 = 51;
        twentyTwoAttrs_15 = 15;
        sevenAttrs_1 = 1;
        thirteenAttrsSecond_3 = 3;
        eightAttrsSecond_0 = 0;
        // Assigned in the same way as the other positions. Its value 0 selects the first of
        // sixtySevenAttrs' 67 entries, 16842766.
        sixtySevenAttrs_0 = 0;
        sixtySevenAttrs_52 = 52;
        twentyTwoAttrs_16 = 16;
        sevenAttrs_2 = 2;
        threeAttrsFourth_0 = 0;
        thirteenAttrsSecond_4 = 4;
        thirtyFiveAttrs_0 = 0;
        eightAttrsSecond_1 = 1;
        sixtySevenAttrs_1 = 1;
        sixtySevenAttrs_53 = 53;
        twentyTwoAttrs_17 = 17;
        sevenAttrs_3 = 3;
        threeAttrsFourth_1 = 1;
        thirteenAttrsSecond_5 = 5;
        thirtyFiveAttrs_1 = 1;
        eightAttrsSecond_2 = 2;
        sixtySevenAttrs_2 = 2;
        sixtySevenAttrs_54 = 54;
        twentyTwoAttrs_18 = 18;
        sevenAttrs_4 = 4;
        threeAttrsFourth_2 = 2;
        thirteenAttrsSecond_6 = 6;
        thirtyFiveAttrs_2 = 2;
        eightAttrsSecond_3 = 3;
        sixtySevenAttrs_3 = 3;
        sixtySevenAttrs_55 = 55;
        twentyTwoAttrs_19 = 19;
        sevenAttrs_5 = 5;
        thirteenAttrsSecond_7 = 7;
        thirtyFiveAttrs_3 = 3;
        eightAttrsSecond_4 = 4;
        sixtySevenAttrs_4 = 4;
        sixtySevenAttrs_56 = 56;
        twentyTwoAttrs_20 = 20;
        sevenAttrs_6 = 6;
        twentyOneAttrs_0 = 0;
        thirteenAttrsSecond_11 = 11;
        thirtyFiveAttrs_4 = 4;
        eightAttrsSecond_5 = 5;
        sixtySevenAttrs_5 = 5;
        sixtySevenAttrs_59 = 59;
        twentyOneAttrs_1 = 1;
        thirteenAttrsSecond_12 = 12;
        thirtyFiveAttrs_5 = 5;
        eightAttrsSecond_6 = 6;
        sixtySevenAttrs_6 = 6;
        sixtySevenAttrs_60 = 60;
        // The only position field given for thirteenAttrs. Its value 3 selects 2130968719 from
        // that 13-entry array.
        thirteenAttrs_3 = 3;
        twoAttrsSecond_0 = 0;
        twentyOneAttrs_2 = 2;
        thirtyFiveAttrs_6 = 6;
        eightAttrsSecond_7 = 7;
        sixtySevenAttrs_7 = 7;
        sixtySevenAttrs_61 = 61;
        eightAttrs_0 = 0;
        twoAttrsSecond_1 = 1;
        twentyOneAttrs_3 = 3;
        threeAttrsSixth_0 = 0;
        thirtyFiveAttrs_7 = 7;
        sixtySevenAttrs_8 = 8;
        sixtySevenAttrs_62 = 62;
        eightAttrs_1 = 1;
        fortyTwoAttrs_0 = 0;
        twentyOneAttrs_4 = 4;
        threeAttrsSixth_1 = 1;
        thirtyFiveAttrs_8 = 8;
        twentySixAttrs_0 = 0;
        sixtySevenAttrs_9 = 9;
        sixtySevenAttrs_63 = 63;
        eightAttrs_2 = 2;
        fortyTwoAttrs_1 = 1;
        threeAttrsSecond_0 = 0;
        twentyOneAttrs_5 = 5;
        threeAttrsSixth_2 = 2;
        thirtyFiveAttrs_9 = 9;
        twentySixAttrs_1 = 1;
        sixtySevenAttrs_10 = 10;
        sixtySevenAttrs_64 = 64;
        eightAttrs_3 = 3;
        fortyTwoAttrs_2 = 2;
        threeAttrsSecond_1 = 1;
        twentyOneAttrs_6 = 6;
        thirtyFiveAttrs_10 = 10;
        twentySixAttrs_2 = 2;
        sixtySevenAttrs_11 = 11;
        sixtySevenAttrs_65 = 65;
        eightAttrs_4 = 4;
        fortyTwoAttrs_3 = 3;
        threeAttrsSecond_2 = 2;
        twentyOneAttrs_7 = 7;
        twoAttrsSixth_0 = 0;
        thirtyFiveAttrs_11 = 11;
        twentySixAttrs_3 = 3;
        sixtySevenAttrs_12 = 12;
        // The largest position value in the block. It is valid because sixtySevenAttrs holds 67
        // entries, making 66 its final slot.
        sixtySevenAttrs_66 = 66;
        eightAttrs_5 = 5;
        fortyTwoAttrs_4 = 4;
        twentyOneAttrs_8 = 8;
        twoAttrsSixth_1 = 1;
        thirtyFiveAttrs_12 = 12;
        twentySixAttrs_4 = 4;
        sixtySevenAttrs_13 = 13;
        eightAttrs_6 = 6;
        fortyTwoAttrs_5 = 5;
        twentyThreeAttrs_0 = 0;
        twentyOneAttrs_9 = 9;
        thirtyFiveAttrs_13 = 13;
        twentySixAttrs_5 = 5;
        sixtySevenAttrs_14 = 14;
        threeAttrsNinth_0 = 0;
        eightAttrs_7 = 7;
        fortyTwoAttrs_6 = 6;
        twentyThreeAttrs_1 = 1;
        twentyOneAttrs_10 = 10;
        twoAttrsSeventh_0 = 0;
        thirtyFiveAttrs_14 = 14;
        twentySixAttrs_6 = 6;
        sixtySevenAttrs_15 = 15;
        threeAttrsNinth_1 = 1;
        fortyTwoAttrs_7 = 7;
        twentyThreeAttrs_2 = 2;
        twentyOneAttrs_11 = 11;
        twoAttrsSeventh_1 = 1;
        thirtyFiveAttrs_15 = 15;
        twentySixAttrs_7 = 7;
        sixtySevenAttrs_16 = 16;
        threeAttrsNinth_2 = 2;
        threeAttrs_0 = 0;
        fortyTwoAttrs_8 = 8;
        twentyThreeAttrs_3 = 3;
        twentyOneAttrs_12 = 12;
        thirtyFiveAttrs_16 = 16;
        twentySixAttrs_8 = 8;
        sixtySevenAttrs_17 = 17;
        threeAttrs_1 = 1;
        fortyTwoAttrs_9 = 9;
        twentyThreeAttrs_4 = 4;
        twentyOneAttrs_13 = 13;
        threeAttrsSeventh_0 = 0;
        thirtyFiveAttrs_17 = 17;
        twentySixAttrs_9 = 9;
        sixtySevenAttrs_18 = 18;
        threeAttrs_2 = 2;
        fortyTwoAttrs_10 = 10;
        twentyThreeAttrs_5 = 5;
        twentyOneAttrs_14 = 14;
        threeAttrsSeventh_1 = 1;
        thirtyFiveAttrs_18 = 18;
        twentySixAttrs_10 = 10;
        sixtySevenAttrs_19 = 19;
        fortyTwoAttrs_11 = 11;
        twentyThreeAttrs_6 = 6;
        twentyOneAttrs_15 = 15;
        threeAttrsSeventh_2 = 2;
        thirtyFiveAttrs_19 = 19;
        twentySixAttrs_11 = 11;
        sixtySevenAttrs_20 = 20;
        twelveAttrs_0 = 0;
        fortyTwoAttrs_12 = 12;
        twentyThreeAttrs_7 = 7;
        twentyOneAttrs_16 = 16;
        thirtyFiveAttrs_20 = 20;
        twentySixAttrs_12 = 12;
        sixtySevenAttrs_21 = 21;
        twelveAttrs_1 = 1;
        fortyTwoAttrs_13 = 13;
        twentyThreeAttrs_8 = 8;
        twentyOneAttrs_19 = 19;
        threeAttrsEighth_0 = 0;
        thirtyFiveAttrs_21 = 21;
        twentySixAttrs_13 = 13;
        sixtySevenAttrs_22 = 22;
        twelveAttrs_2 = 2;
        fortyTwoAttrs_14 = 14;
        twentyThreeAttrs_9 = 9;
        twentyOneAttrs_20 = 20;
        threeAttrsEighth_1 = 1;
        thirtyFiveAttrs_22 = 22;
        twentySixAttrs_14 = 14;
        sixtySevenAttrs_23 = 23;
        twelveAttrs_3 = 3;
        fortyTwoAttrs_15 = 15;
        twentyThreeAttrs_10 = 10;
        threeAttrsEighth_2 = 2;
        thirtyFiveAttrs_23 = 23;
        twentySixAttrs_15 = 15;
        sixtySevenAttrs_24 = 24;
        twelveAttrs_4 = 4;
        fortyTwoAttrs_16 = 16;
        twentyThreeAttrs_11 = 11;
        threeAttrsFifth_0 = 0;
        thirtyFiveAttrs_24 = 24;
        twentySixAttrs_16 = 16;
        sixtySevenAttrs_25 = 25;
        twelveAttrs_5 = 5;
        fortyTwoAttrs_17 = 17;
        twentyThreeAttrs_12 = 12;
        threeAttrsFifth_1 = 1;
        fiveAttrs_0 = 0;
        thirtyFiveAttrs_25 = 25;
        twentySixAttrs_17 = 17;
        sixtySevenAttrs_26 = 26;
        twelveAttrs_6 = 6;
        fortyTwoAttrs_18 = 18;
        twentyThreeAttrs_13 = 13;
        threeAttrsFifth_2 = 2;
        fiveAttrs_1 = 1;
        thirtyFiveAttrs_26 = 26;
        twentySixAttrs_18 = 18;
        sixtySevenAttrs_27 = 27;
        twelveAttrs_7 = 7;
        fortyTwoAttrs_19 = 19;
        twentyThreeAttrs_14 = 14;
        fiveAttrs_2 = 2;
        thirtyFiveAttrs_27 = 27;
        twentySixAttrs_19 = 19;
        sixtySevenAttrs_28 = 28;
        twelveAttrs_8 = 8;
        fortyTwoAttrs_20 = 20;
        twentyThreeAttrs_15 = 15;
        tenAttrs_1 = 1;
        fiveAttrs_3 = 3;
        thirtyFiveAttrs_30 = 30;
        twentySixAttrs_20 = 20;
        sixtySevenAttrs_29 = 29;
        twelveAttrs_9 = 9;
        fortyTwoAttrs_21 = 21;
        twentyThreeAttrs_16 = 16;
        tenAttrs_2 = 2;
        fiveAttrs_4 = 4;
        thirtyFiveAttrs_31 = 31;
        twentySixAttrs_21 = 21;
        sixtySevenAttrs_30 = 30;
        twelveAttrs_10 = 10;
        fortyTwoAttrs_22 = 22;
        twentyThreeAttrs_17 = 17;
        tenAttrs_3 = 3;
        thirtyFiveAttrs_32 = 32;
        twentySixAttrs_22 = 22;
        sixtySevenAttrs_31 = 31;
        twelveAttrs_11 = 11;
        fortyTwoAttrs_23 = 23;
        twentyThreeAttrs_18 = 18;
        tenAttrs_4 = 4;
        fiveAttrsSecond_0 = 0;
        thirtyFiveAttrs_33 = 33;
        twentySixAttrs_23 = 23;
        sixtySevenAttrs_32 = 32;
        // The array assignments follow all the position assignments. They depend on none of them,
        // so this ordering affects no value. Each new int[] expression runs once, and the field
        // keeps that same array for the life of the class.
        eightAttrs = new int[]{16842964, 16843919, 16844096, 2130968963, 2130968986, 2130969236, 2130969237, 2130969591};
        threeAttrs = new int[]{2130969232, 2130969233, 2130969234};
        twelveAttrs = new int[]{2130968648, 2130968659, 2130968660, 2130968662, 2130968663, 2130968664, 2130969090, 2130969091,
                2130969306, 2130969380, 2130969788, 2130969789};
        // Two entries, reached as twoAttrs_0 and twoAttrs_1. The first value also appears as slot
        // 1 of thirteenAttrs.
        twoAttrs = new int[]{16843072, 2130969128};
        twentyTwoAttrs = new int[]{16843039, 16843040, 16843840, 2130968657, 2130968672, 2130968673, 2130968674, 2130968675,
                2130968676, 2130968678, 2130968679, 2130968680, 2130969067, 2130969263, 2130969264, 2130969265,
                2130969393, 2130969395, 2130969396, 2130969399, 2130969511, 2130969514};
        thirteenAttrs = new int[]{16843071, 16843072, 2130968718, 2130968719, 2130968720, 2130968722, 2130968723, 2130968724,
                2130968875, 2130968876, 2130968878, 2130968879, 2130968881};
        // Worked slot: counting from 0, the 25th value here is 2130968772, which is what
        // fortyTwoAttrs_24 selects. Slots 37 and 38 hold 2130969511 and 2130969514. The same pair
        // appears at other positions in other arrays.
        fortyTwoAttrs = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968745, 2130968746,
                2130968750, 2130968751, 2130968753, 2130968754, 2130968755, 2130968757, 2130968758, 2130968759,
                2130968760, 2130968761, 2130968762, 2130968763, 2130968768, 2130968769, 2130968770, 2130968772,
                2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968977,
                2130969079, 2130969094, 2130969098, 2130969471, 2130969511, 2130969514, 2130969541, 2130969692,
                2130969707};
        sevenAttrs = new int[]{2130968744, 2130968764, 2130968765, 2130968766, 2130969508, 2130969559, 2130969560};
        twoAttrsSecond = new int[]{2130968783, 2130968786};
        threeAttrsSecond = new int[]{2130968784, 2130969294, 2130969509};
        twentyThreeAttrs = new int[]{2130968798, 2130968799, 2130968800, 2130968882, 2130968988, 2130968989, 2130968990, 2130968991,
                2130968992, 2130968993, 2130968994, 2130968995, 2130969002, 2130969062, 2130969309, 2130969493,
                2130969495, 2130969592, 2130969733, 2130969735, 2130969736, 2130969743, 2130969747};
        twoAttrsThird = new int[]{2130969170, 2130969171};
        twoAttrsFourth = new int[]{2130968670, 2130968671};
        // Its single entry equals twoAttrsFourth[0], so code holding either array reaches that id
        // at slot 0.
        oneAttr = new int[]{2130968670};
        twoAttrsFifth = new int[]{2130969145, 2130969240};
        threeAttrsThird = new int[]{16843017, 16843264, 2130969063};
        threeAttrsFourth = new int[]{16843296, 2130969556, 2130969557};
        // Slots 1 to 4 here hold 16843191 to 16843194. The same four ids sit at slots 0 to 3 of
        // tenAttrsSecond, so twentyOneAttrs_1 and tenAttrsSecond_0 select the same id from
        // different tables.
        twentyOneAttrs = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657, 2130968658, 2130968892,
                2130968963, 2130969093, 2130969095, 2130969096, 2130969097, 2130969099, 2130969100, 2130969471,
                2130969511, 2130969514, 2130969593, 2130969594};
        threeAttrsFifth = new int[]{2130968743, 2130969508, 2130969560};
        tenAttrs = new int[]{16843277, 2130968917, 2130968918, 2130968919, 2130968920, 2130969379, 2130969448, 2130969815,
                2130969816, 2130969817};
        tenAttrsSecond = new int[]{16843191, 16843192, 16843193, 16843194, 2130969126, 2130969138, 2130969139, 2130969146,
                2130969147, 2130969151};
        // 2130969511 sits at slot 8 here, against slot 37 in fortyTwoAttrs and slot 57 in
        // sixtySevenAttrs. This shows why a position cannot be carried from one table to another.
        thirteenAttrsSecond = new int[]{16843237, 2130968721, 2130968745, 2130968747, 2130968748, 2130968749, 2130968750, 2130969471,
                2130969511, 2130969514, 2130969587, 2130969593, 2130969594};
        // Three entries. twoAttrsSixth below repeats the first and last of them.
        threeAttrsSixth = new int[]{2130968716, 2130968736, 2130969783};
        // Holds the first and third ids of threeAttrsSixth without the middle one. 2130969783 is
        // therefore at slot 1 here but at slot 2 there, matching twoAttrsSixth_1 and
        // threeAttrsSixth_2.
        twoAttrsSixth = new int[]{2130968716, 2130969783};
        // This pair recurs inside several larger tables, each time at its own positions. Examples
        // are 37 and 38 in fortyTwoAttrs, 20 and 21 in twentyTwoAttrs, and 28 and 29 in
        // thirtyFiveAttrs.
        twoAttrsSeventh = new int[]{2130969511, 2130969514};
        // Shares slots 1 and 2 with threeAttrsEighth, which follows, and differs only at slot 0. A
        // position from either of the two tables yields the same id for slots 1 and 2, but not for
        // slot 0.
        threeAttrsSeventh = new int[]{16843958, 16844159, 2130969239};
        // Its slot 0, 16842804, is also slot 0 of fortyTwoAttrs and of threeAttrsNinth.
        threeAttrsEighth = new int[]{16842804, 16844159, 2130969239};
        fiveAttrs = new int[]{2130969259, 2130969261, 2130969372, 2130969602, 2130969734};
        // Slot 4 holds 2130969511, read through fiveAttrsSecond_4. The position fields for this
        // array cover 0 to 4.
        fiveAttrsSecond = new int[]{16843093, 16843097, 16843173, 2130969262, 2130969511};
        fourteenAttrs = new int[]{2130968657, 2130968963, 2130969124, 2130969125, 2130969130, 2130969131, 2130969135, 2130969136,
                2130969137, 2130969149, 2130969150, 2130969151, 2130969160, 2130969313};
        // Holds 35 ids. Slot 30 holds 2130969596, selected by thirtyFiveAttrs_30, and slot 34, the
        // last, holds 2130969755.
        thirtyFiveAttrs = new int[]{16842931, 16842964, 16842973, 16843039, 2130968687, 2130968935, 2130968936, 2130968954,
                2130968963, 2130969072, 2130969125, 2130969127, 2130969129, 2130969130, 2130969131, 2130969132,
                2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144,
                2130969148, 2130969151, 2130969152, 2130969313, 2130969511, 2130969514, 2130969596, 2130969597,
                2130969598, 2130969599, 2130969755};
        oneAttrSecond = new int[]{2130969294};
        oneAttrThird = new int[]{2130969120};
        oneAttrFourth = new int[]{2130968677};
        // The ids run 2130968887 to 2130968891 and then resume at 2130968893. Worked example:
        // tenAttrsThird_5 selects 2130968893, and tenAttrsThird_9 selects 2130968897.
        tenAttrsThird = new int[]{2130968887, 2130968888, 2130968889, 2130968890, 2130968891, 2130968893, 2130968894, 2130968895,
                2130968896, 2130968897};
        // Slot 0 holds 16843039, the same id found at slot 4 of fortyTwoAttrs and slot 2 of
        // sixtySevenAttrs.
        eightAttrsSecond = new int[]{16843039, 2130968612, 2130968630, 2130968654, 2130968657, 2130968658, 2130968963, 2130969304};
        twentySixAttrs = new int[]{2130969615, 2130969616, 2130969617, 2130969618, 2130969619, 2130969620, 2130969621, 2130969622,
                2130969623, 2130969624, 2130969625, 2130969626, 2130969627, 2130969628, 2130969629, 2130969630,
                2130969631, 2130969632, 2130969633, 2130969634, 2130969635, 2130969636, 2130969638, 2130969640,
                2130969641, 2130969642};
        // Holds 16 ids, the first twelve below 2130968576. Slot 12 holds 2130969050 and slot 14
        // holds 2130969647, matching sixteenAttrs_12 and sixteenAttrs_14.
        sixteenAttrs = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130969050, 2130969060, 2130969647, 2130969702};
        oneAttrFifth = new int[]{2130969697};
        // Its 67 entries make it the longest table. Worked example: sixtySevenAttrs_33 selects
        // 2130968981. The pair 2130969511 and 2130969514 lands at slots 57 and 58.
        sixtySevenAttrs = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968691, 2130968692,
                2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700,
                2130968701, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968969,
                2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968978, 2130968979, 2130968980,
                2130968981, 2130968982, 2130968983, 2130968984, 2130968987, 2130969074, 2130969075, 2130969076,
                2130969077, 2130969084, 2130969085, 2130969086, 2130969087, 2130969403, 2130969404, 2130969405,
                2130969406, 2130969407, 2130969418, 2130969419, 2130969420, 2130969430, 2130969431, 2130969432,
                2130969511, 2130969514, 2130969579, 2130969580, 2130969581, 2130969582, 2130969583, 2130969606,
                2130969607, 2130969608};
        // The last assignment in the block. Once it finishes, every blank final has its value and
        // class initialization is complete. The table's first id matches slot 0 of fortyTwoAttrs
        // and of threeAttrsEighth.
        threeAttrsNinth = new int[]{16842804, 2130968975, 2130968976};
    }
}
