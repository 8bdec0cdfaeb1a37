/*
 * Groups int resource identifiers and attribute arrays as public static final constants, with one
 * nested class per resource kind. Private constructors keep the outer class and every nested class
 * from being instantiated. Callers read fields such as ResourceIds.Layout.layoutId1 directly. The
 * int fields are compile-time constants, so Java copies their values into calling classes, and a
 * changed value takes effect only where those callers are recompiled. The Styleable section pairs
 * each int array with index constants that give positions within that array.
 */
package app.res2;

public final class ResourceIds {

    /**
     * The private constructor stops instances from being created outside the class; every member
     * is static.
     */
    private ResourceIds() {
    }

    public static final class Anim {
        private Anim() {
        }

        public static final int animId1 = 0x7f01001a;
    }

    public static final class Animator {
        private Animator() {
        }

        /**
         * animatorId1 to animatorId6 are consecutive values, so here the suffix order matches the
         * value order exactly, unlike several groups below.
         */
        public static final int animatorId1 = 0x7f020000;
        public static final int animatorId2 = 0x7f020001;
        public static final int animatorId3 = 0x7f020002;
        public static final int animatorId4 = 0x7f020003;
        public static final int animatorId5 = 0x7f020004;
        public static final int animatorId6 = 0x7f020005;
    }

    public static final class Attr {
        private Attr() {
        }

        /**
         * Values rise with the suffix but not evenly. attrId1 and attrId2 are far apart, and
         * between attrId8 and attrId9 the value 0x7f0400e4 is skipped; that value appears only in
         * Styleable.styleableAttrs2.
         */
        public static final int attrId1 = 0x7f04002c;
        public static final int attrId2 = 0x7f0400dc;
        public static final int attrId3 = 0x7f0400de;
        public static final int attrId4 = 0x7f0400df;
        public static final int attrId5 = 0x7f0400e0;
        public static final int attrId6 = 0x7f0400e1;
        public static final int attrId7 = 0x7f0400e2;
        public static final int attrId8 = 0x7f0400e3;
        public static final int attrId9 = 0x7f0400e5;
        public static final int attrId10 = 0x7f0400e6;
        public static final int attrId11 = 0x7f0400e7;
        public static final int attrId12 = 0x7f040220;

    }

    public static final class Color2 {
        private Color2() {
        }

        /**
         * colorId1 and colorId2 are consecutive, but gaps follow, so the suffix is only an ordinal
         * and cannot be computed from the value.
         */
        public static final int colorId1 = 0x7f06005f;
        public static final int colorId2 = 0x7f060060;
        public static final int colorId3 = 0x7f06006d;
        public static final int colorId4 = 0x7f06006f;
    }

    public static final class Dimen {
        private Dimen() {
        }

        /**
         * dimenId1 to dimenId7 are consecutive values, and so are dimenId8 to dimenId22. The jump
         * between the two runs means a value cannot be derived from its suffix.
         */
        public static final int dimenId1 = 0x7f070077;
        public static final int dimenId2 = 0x7f070078;
        public static final int dimenId3 = 0x7f070079;
        public static final int dimenId4 = 0x7f07007a;
        public static final int dimenId5 = 0x7f07007b;
        public static final int dimenId6 = 0x7f07007c;
        public static final int dimenId7 = 0x7f07007d;
        public static final int dimenId8 = 0x7f0700a0;
        public static final int dimenId9 = 0x7f0700a1;
        public static final int dimenId10 = 0x7f0700a2;
        public static final int dimenId11 = 0x7f0700a3;
        public static final int dimenId12 = 0x7f0700a4;
        public static final int dimenId13 = 0x7f0700a5;
        public static final int dimenId14 = 0x7f0700a6;
        public static final int dimenId15 = 0x7f0700a7;
        public static final int dimenId16 = 0x7f0700a8;
        public static final int dimenId17 = 0x7f0700a9;
        public static final int dimenId18 = 0x7f0700aa;
        public static final int dimenId19 = 0x7f0700ab;
        public static final int dimenId20 = 0x7f0700ac;
        public static final int dimenId21 = 0x7f0700ad;
        public static final int dimenId22 = 0x7f0700ae;
    }

    public static final class Drawable2 {
        private Drawable2() {
        }

        /**
         * The values are consecutive except between drawableId8 and drawableId9, where one value
         * is skipped.
         */
        public static final int drawableId1 = 0x7f08016a;
        public static final int drawableId2 = 0x7f08016b;
        public static final int drawableId3 = 0x7f08016c;
        public static final int drawableId4 = 0x7f08016d;
        public static final int drawableId5 = 0x7f08016e;
        public static final int drawableId6 = 0x7f08016f;
        public static final int drawableId7 = 0x7f080170;
        public static final int drawableId8 = 0x7f080171;
        public static final int drawableId9 = 0x7f080173;
        public static final int drawableId10 = 0x7f080174;
        public static final int drawableId11 = 0x7f080175;
        public static final int drawableId12 = 0x7f080176;
    }

    public static final class Id {
        private Id() {
        }

        /**
         * viewId1 to viewId33 run consecutively from 0x7f09001e to 0x7f09003e. From viewId34 on,
         * the values only ascend, with gaps of varying size.
         */
        public static final int viewId1 = 0x7f09001e;
        public static final int viewId2 = 0x7f09001f;
        public static final int viewId3 = 0x7f090020;
        public static final int viewId4 = 0x7f090021;
        public static final int viewId5 = 0x7f090022;
        public static final int viewId6 = 0x7f090023;
        public static final int viewId7 = 0x7f090024;
        public static final int viewId8 = 0x7f090025;
        public static final int viewId9 = 0x7f090026;
        public static final int viewId10 = 0x7f090027;
        public static final int viewId11 = 0x7f090028;
        public static final int viewId12 = 0x7f090029;
        public static final int viewId13 = 0x7f09002a;
        public static final int viewId14 = 0x7f09002b;
        public static final int viewId15 = 0x7f09002c;
        public static final int viewId16 = 0x7f09002d;
        public static final int viewId17 = 0x7f09002e;
        public static final int viewId18 = 0x7f09002f;
        public static final int viewId19 = 0x7f090030;
        public static final int viewId20 = 0x7f090031;
        public static final int viewId21 = 0x7f090032;
        public static final int viewId22 = 0x7f090033;
        public static final int viewId23 = 0x7f090034;
        public static final int viewId24 = 0x7f090035;
        public static final int viewId25 = 0x7f090036;
        public static final int viewId26 = 0x7f090037;
        public static final int viewId27 = 0x7f090038;
        public static final int viewId28 = 0x7f090039;
        public static final int viewId29 = 0x7f09003a;
        public static final int viewId30 = 0x7f09003b;
        public static final int viewId31 = 0x7f09003c;
        public static final int viewId32 = 0x7f09003d;
        public static final int viewId33 = 0x7f09003e;
        public static final int viewId34 = 0x7f090047;
        public static final int viewId35 = 0x7f090049;
        public static final int viewId36 = 0x7f09004a;
        public static final int viewId37 = 0x7f090050;
        public static final int viewId38 = 0x7f090051;
        public static final int viewId39 = 0x7f090064;
        public static final int viewId40 = 0x7f090071;
        public static final int viewId41 = 0x7f0900ae;
        public static final int viewId42 = 0x7f0900db;
        public static final int viewId43 = 0x7f090118;
        public static final int viewId44 = 0x7f09011a;
        public static final int viewId45 = 0x7f090137;
        public static final int viewId46 = 0x7f09013a;
        public static final int viewId47 = 0x7f090141;
        public static final int viewId48 = 0x7f090145;
        public static final int viewId49 = 0x7f090152;
        public static final int viewId50 = 0x7f090153;
        public static final int viewId51 = 0x7f090178;
        public static final int viewId52 = 0x7f090179;
        public static final int viewId53 = 0x7f09017a;
        public static final int viewId54 = 0x7f09017b;
        public static final int viewId55 = 0x7f0901e2;
        public static final int viewId56 = 0x7f0901e3;
        public static final int viewId57 = 0x7f09020a;
        public static final int viewId58 = 0x7f09022e;
        public static final int viewId59 = 0x7f09022f;
        public static final int viewId60 = 0x7f090230;
        public static final int viewId61 = 0x7f090231;
        public static final int viewId62 = 0x7f090235;
        public static final int viewId63 = 0x7f090237;
        public static final int viewId64 = 0x7f090238;
        public static final int viewId65 = 0x7f090239;
        public static final int viewId66 = 0x7f09023e;
        public static final int viewId67 = 0x7f09023f;
        public static final int viewId68 = 0x7f090244;
        public static final int viewId69 = 0x7f09024d;
        public static final int viewId70 = 0x7f090281;
        public static final int viewId71 = 0x7f090282;
        public static final int viewId72 = 0x7f090283;
        public static final int viewId73 = 0x7f090285;
    }

    /**
     * Inside ResourceIds this nested class shadows java.lang.Integer by simple name, so any code
     * in this file that needs the standard class must use its full name.
     */
    public static final class Integer {
        private Integer() {
        }

        public static final int integerId1 = 0x7f0a0004;
    }

    public static final class Layout {
        private Layout() {
        }

        public static final int layoutId1 = 0x7f0c002a;
        public static final int layoutId2 = 0x7f0c0077;
        public static final int layoutId3 = 0x7f0c0078;
        public static final int layoutId4 = 0x7f0c007e;
        public static final int layoutId5 = 0x7f0c007f;
        public static final int layoutId6 = 0x7f0c0082;
        public static final int layoutId7 = 0x7f0c0083;
    }

    /**
     * Shadows java.lang.String by simple name throughout ResourceIds. The existing fields are int
     * and int[] and are unaffected, but a new text field here would have to be declared as
     * java.lang.String.
     */
    public static final class String {
        private String() {
        }

        public static final int stringId1 = 0x7f0f0053;
    }

    public static final class Style {
        private Style() {}

        /**
         * styleId1 and styleId2 are consecutive, and so are styleId6 and styleId7; the rest ascend
         * with gaps.
         */
        public static final int styleId1 = 0x7f1000fc;
        public static final int styleId2 = 0x7f1000fd;
        public static final int styleId3 = 0x7f1000ff;
        public static final int styleId4 = 0x7f100102;
        public static final int styleId5 = 0x7f100104;
        public static final int styleId6 = 0x7f100173;
        public static final int styleId7 = 0x7f100174;
    }

    /**
     * Each int[] lists attribute ids in ascending numeric order. The attrIndex constants after
     * each array hold positions 0, 1, 2 and so on within that array. Inserting an entry anywhere
     * but at the end shifts every later position, so those index constants must be renumbered with
     * it.
     */
    public static final class Styleable {
        private Styleable() {
        }

        /**
         * attrIndex1 to attrIndex3 point at positions 0 to 2. For example, attrIndex3 = 2 selects
         * 0x7f04002c, the same value as Attr.attrId1.
         */
        public static final int[] styleableAttrs1 = {0x010101a5, 0x0101031f, 0x7f04002c};
        public static final int attrIndex1 = 0;
        public static final int attrIndex2 = 1;
        public static final int attrIndex3 = 2;

        /**
         * Positions 0 to 5 hold the values of Attr.attrId3 to Attr.attrId8. Position 6, reached by
         * attrIndex10, holds 0x7f0400e4, which has no constant in Attr.
         */
        public static final int[] styleableAttrs2 = {0x7f0400de, 0x7f0400df, 0x7f0400e0, 0x7f0400e1, 0x7f0400e2, 0x7f0400e3, 0x7f0400e4};
        public static final int attrIndex4 = 0;
        public static final int attrIndex5 = 1;
        public static final int attrIndex6 = 2;
        public static final int attrIndex7 = 3;
        public static final int attrIndex8 = 4;
        public static final int attrIndex9 = 5;
        public static final int attrIndex10 = 6;

        /**
         * The first five entries have no counterpart in Attr. Positions 5 to 9, from attrIndex16 =
         * 5 on, hold the values of Attr.attrId2 and then Attr.attrId9 to Attr.attrId12.
         */
        public static final int[] styleableAttrs3 = {0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0400dc, 0x7f0400e5, 0x7f0400e6, 0x7f0400e7, 0x7f040220};
        public static final int attrIndex11 = 0;
        public static final int attrIndex12 = 1;
        public static final int attrIndex13 = 2;
        public static final int attrIndex14 = 3;
        public static final int attrIndex15 = 4;
        public static final int attrIndex16 = 5;
        public static final int attrIndex17 = 6;
        public static final int attrIndex18 = 7;
        public static final int attrIndex19 = 8;
        public static final int attrIndex20 = 9;

        /**
         * Shares 0x01010003 and 0x010100d1 with styleableAttrs5. Here 0x010100d1 sits at position
         * 2 (attrIndex23); in styleableAttrs5 it sits at position 1 (attrIndex25). So an index
         * constant is valid only with its own array.
         */
        public static final int[] styleableAttrs4 = {0x01010003, 0x010100d0, 0x010100d1};
        public static final int attrIndex21 = 0;
        public static final int attrIndex22 = 1;
        public static final int attrIndex23 = 2;

        public static final int[] styleableAttrs5 = {0x01010003, 0x010100d1};
        public static final int attrIndex24 = 0;
        public static final int attrIndex25 = 1;

        /**
         * Twelve entries, read by attrIndex26 to attrIndex37 at positions 0 to 11; the last index
         * equals the array length minus one.
         */
        public static final int[] styleableAttrs6 = {0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
        public static final int attrIndex26 = 0;
        public static final int attrIndex27 = 1;
        public static final int attrIndex28 = 2;
        public static final int attrIndex29 = 3;
        public static final int attrIndex30 = 4;
        public static final int attrIndex31 = 5;
        public static final int attrIndex32 = 6;
        public static final int attrIndex33 = 7;
        public static final int attrIndex34 = 8;
        public static final int attrIndex35 = 9;
        public static final int attrIndex36 = 10;
        public static final int attrIndex37 = 11;

        /**
         * Starts with 0x010101a5, the same first entry as styleableAttrs1, so attrIndex38 and
         * attrIndex1 both select it at position 0 of their own arrays.
         */
        public static final int[] styleableAttrs7 = {0x010101a5, 0x01010514};
        public static final int attrIndex38 = 0;
        public static final int attrIndex39 = 1;
    }

}
