/*
 * Declares only int and int[] constants, grouped into final nested holder classes whose private
 * constructors keep them from being instantiated; there are no methods or logic. Most values are
 * literal initializers and so are compile-time constants, while a few are assigned in static
 * blocks instead. Styleable pairs attribute arrays with index constants into them, and every value
 * in Attr reappears as an element of one of those arrays.
 */
package app.res;

/**
 * The outer class holds no fields of its own; it only namespaces the nested holders, so callers
 * write names such as AppResources.Id.id_7f09001e.
 */
public final class AppResources {
    // This class is not publicly instantiable.
    private AppResources() {
    }

    /**
     * Each of these twelve values also sits inside Styleable: attr_7f04002c at index 2 of
     * attrs_010101a5_7f04002c, attr_7f0400dc and attr_7f0400e5 to attr_7f0400e7 at indices 5 to 8
     * of attrs_01010532_7f040220, attr_7f040220 at its index 9, and attr_7f0400de to attr_7f0400e3
     * at indices 0 to 5 of attrs_7f0400de_7f0400e4. Changing one here without the matching array
     * element leaves the two disagreeing.
     */
    public static final class Attr {
        /**
         * A static final int with a literal initializer is a compile-time constant, so the Java
         * compiler copies its value into every class that reads it; after changing a value, those
         * classes must be recompiled or they keep the old number.
         */
        public static final int attr_7f04002c = 2130968620;
        public static final int attr_7f0400dc = 2130968796;
        public static final int attr_7f0400de = 2130968798;
        public static final int attr_7f0400df = 2130968799;
        public static final int attr_7f0400e0 = 2130968800;
        public static final int attr_7f0400e1 = 2130968801;
        public static final int attr_7f0400e2 = 2130968802;
        public static final int attr_7f0400e3 = 2130968803;
        public static final int attr_7f0400e5 = 2130968805;
        public static final int attr_7f0400e6 = 2130968806;
        public static final int attr_7f0400e7 = 2130968807;
        public static final int attr_7f040220 = 2130969120;

        private Attr() {
        }
    }

    /**
     * The values are not contiguous, so code cannot step from one constant to the next by adding
     * one.
     */
    public static final class Bool {
        public static final int bool_7f06005f = 2131099743;
        public static final int bool_7f060060 = 2131099744;
        public static final int bool_7f06006d = 2131099757;
        public static final int bool_7f06006f = 2131099759;

        private Bool() {
        }
    }

    /**
     * dimen_7f070077 to dimen_7f07007d and dimen_7f0700a0 to dimen_7f0700ae each form an unbroken
     * run of consecutive values, seven and fifteen long, with a gap between the two runs.
     */
    public static final class Dimen {
        public static final int dimen_7f070077 = 2131165303;
        public static final int dimen_7f070078 = 2131165304;
        public static final int dimen_7f070079 = 2131165305;
        public static final int dimen_7f07007a = 2131165306;
        public static final int dimen_7f07007b = 2131165307;
        public static final int dimen_7f07007c = 2131165308;
        public static final int dimen_7f07007d = 2131165309;
        public static final int dimen_7f0700a0 = 2131165344;
        public static final int dimen_7f0700a1 = 2131165345;
        public static final int dimen_7f0700a2 = 2131165346;
        public static final int dimen_7f0700a3 = 2131165347;
        public static final int dimen_7f0700a4 = 2131165348;
        public static final int dimen_7f0700a5 = 2131165349;
        public static final int dimen_7f0700a6 = 2131165350;
        public static final int dimen_7f0700a7 = 2131165351;
        public static final int dimen_7f0700a8 = 2131165352;
        public static final int dimen_7f0700a9 = 2131165353;
        public static final int dimen_7f0700aa = 2131165354;
        public static final int dimen_7f0700ab = 2131165355;
        public static final int dimen_7f0700ac = 2131165356;
        public static final int dimen_7f0700ad = 2131165357;
        public static final int dimen_7f0700ae = 2131165358;

        private Dimen() {
        }
    }

    public static final class Drawable2 {
        /**
         * Unlike its neighbours this field has no initializer and is assigned in the static block
         * below, so it is not a compile-time constant: callers read it from this class at run time
         * instead of getting a copy, and it cannot serve as a switch case label or an annotation
         * value.
         */
        public static final int drawable_7f08004f;
        public static final int drawable_7f08016a = 2131231082;
        public static final int drawable_7f08016b = 2131231083;
        public static final int drawable_7f08016c = 2131231084;
        public static final int drawable_7f08016d = 2131231085;
        public static final int drawable_7f08016e = 2131231086;
        public static final int drawable_7f08016f = 2131231087;
        public static final int drawable_7f080170 = 2131231088;
        public static final int drawable_7f080171 = 2131231089;
        public static final int drawable_7f080173 = 2131231091;
        public static final int drawable_7f080174 = 2131231092;
        public static final int drawable_7f080175 = 2131231093;
        public static final int drawable_7f080176 = 2131231094;

        static {
            // A blank static final must be assigned exactly once in a static initializer, so
            // deleting this line or assigning the field twice fails to compile.
            drawable_7f08004f = 2131230799;
        }

        private Drawable2() {
        }
    }

    /**
     * Every value here is below ExtraResources.ExtraId.idValue, so the two holders share no id
     * value.
     */
    public static final class Id {
        /**
         * id_7f09001e to id_7f09003e form a run of 33 consecutive values; after that run the
         * values are sparse.
         */
        public static final int id_7f09001e = 2131296286;
        public static final int id_7f09001f = 2131296287;
        public static final int id_7f090020 = 2131296288;
        public static final int id_7f090021 = 2131296289;
        public static final int id_7f090022 = 2131296290;
        public static final int id_7f090023 = 2131296291;
        public static final int id_7f090024 = 2131296292;
        public static final int id_7f090025 = 2131296293;
        public static final int id_7f090026 = 2131296294;
        public static final int id_7f090027 = 2131296295;
        public static final int id_7f090028 = 2131296296;
        public static final int id_7f090029 = 2131296297;
        public static final int id_7f09002a = 2131296298;
        public static final int id_7f09002b = 2131296299;
        public static final int id_7f09002c = 2131296300;
        public static final int id_7f09002d = 2131296301;
        public static final int id_7f09002e = 2131296302;
        public static final int id_7f09002f = 2131296303;
        public static final int id_7f090030 = 2131296304;
        public static final int id_7f090031 = 2131296305;
        public static final int id_7f090032 = 2131296306;
        public static final int id_7f090033 = 2131296307;
        public static final int id_7f090034 = 2131296308;
        public static final int id_7f090035 = 2131296309;
        public static final int id_7f090036 = 2131296310;
        public static final int id_7f090037 = 2131296311;
        public static final int id_7f090038 = 2131296312;
        public static final int id_7f090039 = 2131296313;
        public static final int id_7f09003a = 2131296314;
        public static final int id_7f09003b = 2131296315;
        public static final int id_7f09003c = 2131296316;
        public static final int id_7f09003d = 2131296317;
        public static final int id_7f09003e = 2131296318;
        public static final int id_7f090047 = 2131296327;
        public static final int id_7f090049 = 2131296329;
        public static final int id_7f09004a = 2131296330;
        public static final int id_7f090050 = 2131296336;
        public static final int id_7f090051 = 2131296337;
        public static final int id_7f090064 = 2131296356;
        public static final int id_7f090071 = 2131296369;
        public static final int id_7f0900ae = 2131296430;
        public static final int id_7f0900db = 2131296475;
        public static final int id_7f090118 = 2131296536;
        public static final int id_7f090137 = 2131296567;
        public static final int id_7f09013a = 2131296570;
        public static final int id_7f090141 = 2131296577;
        public static final int id_7f090145 = 2131296581;
        public static final int id_7f090152 = 2131296594;
        public static final int id_7f090153 = 2131296595;
        public static final int id_7f090178 = 2131296632;
        public static final int id_7f090179 = 2131296633;
        public static final int id_7f09017a = 2131296634;
        public static final int id_7f09017b = 2131296635;
        public static final int id_7f0901e2 = 2131296738;
        public static final int id_7f0901e3 = 2131296739;
        public static final int id_7f09022e = 2131296814;
        public static final int id_7f09022f = 2131296815;
        public static final int id_7f090230 = 2131296816;
        public static final int id_7f090231 = 2131296817;
        public static final int id_7f090235 = 2131296821;
        public static final int id_7f090237 = 2131296823;
        public static final int id_7f090238 = 2131296824;
        public static final int id_7f090239 = 2131296825;
        public static final int id_7f09023e = 2131296830;
        public static final int id_7f09023f = 2131296831;
        public static final int id_7f090244 = 2131296836;
        public static final int id_7f09024d = 2131296845;

        private Id() {
        }
    }

    public static final class Integers {
        public static final int integer_7f0a0004 = 2131361796;

        private Integers() {
        }
    }

    public static final class Layout {
        public static final int layout_7f0c002a = 2131492906;
        public static final int layout_7f0c0077 = 2131492983;
        public static final int layout_7f0c0078 = 2131492984;
        public static final int layout_7f0c007f = 2131492991;
        public static final int layout_7f0c0080 = 2131492992;
        public static final int layout_7f0c0084 = 2131492996;
        public static final int layout_7f0c0085 = 2131492997;

        private Layout() {
        }
    }

    public static final class Strings {
        public static final int string_7f0f0053 = 2131689555;

        private Strings() {
        }
    }

    public static final class Style {
        public static final int style_7f1000fc = 2131755260;
        public static final int style_7f1000fd = 2131755261;
        public static final int style_7f1000ff = 2131755263;
        public static final int style_7f100102 = 2131755266;
        public static final int style_7f100104 = 2131755268;
        public static final int style_7f100173 = 2131755379;
        public static final int style_7f100174 = 2131755380;

        private Style() {
        }
    }

    // Attribute arrays; each index constant is named after its array and the attribute at that index.
    public static final class Styleable {
        /**
         * Every array here is public static final, which fixes only the reference: any code can
         * still overwrite an element, and every other reader of the array then sees the change.
         */
        public static final int[] attrs_0101011c_0101030d;
        /**
         * The index constants of this array are blank finals assigned in the static block, while
         * those of later arrays such as attrs_010101a5_7f04002c have literal initializers; only
         * the literal ones are compile-time constants.
         */
        public static final int attrs_0101011c_0101030d_0101011c;
        public static final int attrs_0101011c_0101030d_01010194;
        public static final int attrs_0101011c_0101030d_01010195;
        public static final int attrs_0101011c_0101030d_01010196;
        public static final int attrs_0101011c_0101030d_0101030c;
        public static final int attrs_0101011c_0101030d_0101030d;

        /**
         * Index 1 of this array, index 0 of attrs_01010199_0101044b and the single element of
         * attrs_01010199 all hold 16843161, so the same value is reachable through three arrays
         * under three index constants.
         */
        public static final int[] attrs_010100d0_01010199;
        public static final int attrs_010100d0_01010199_010100d0;
        public static final int attrs_010100d0_01010199_01010199;

        public static final int[] attrs_01010199_0101044b;
        public static final int attrs_01010199_0101044b_01010199;
        public static final int attrs_01010199_0101044b_01010449;
        public static final int attrs_01010199_0101044b_0101044a;
        public static final int attrs_01010199_0101044b_0101044b;

        /**
         * Index 2 holds the same value as Attr.attr_7f04002c, and the constants 0, 1 and 2 follow
         * the array's three elements in order.
         */
        public static final int[] attrs_010101a5_7f04002c;
        public static final int attrs_010101a5_7f04002c_010101a5 = 0;
        public static final int attrs_010101a5_7f04002c_0101031f = 1;
        public static final int attrs_010101a5_7f04002c_7f04002c = 2;

        /**
         * Elements 0 to 5 equal Attr.attr_7f0400de to Attr.attr_7f0400e3, and index 6 is read
         * through attrs_7f0400de_7f0400e4_7f0400e4.
         */
        public static final int[] attrs_7f0400de_7f0400e4;
        public static final int attrs_7f0400de_7f0400e4_7f0400de = 0;
        public static final int attrs_7f0400de_7f0400e4_7f0400df = 1;
        public static final int attrs_7f0400de_7f0400e4_7f0400e0 = 2;
        public static final int attrs_7f0400de_7f0400e4_7f0400e1 = 3;
        public static final int attrs_7f0400de_7f0400e4_7f0400e2 = 4;
        public static final int attrs_7f0400de_7f0400e4_7f0400e3 = 5;
        public static final int attrs_7f0400de_7f0400e4_7f0400e4 = 6;

        /**
         * Ten elements with indices 0 to 9, where elements 5 to 9 equal Attr constants. Each index
         * constant must stay equal to its attribute's position, so inserting or reordering
         * elements means renumbering every index constant after the change.
         */
        public static final int[] attrs_01010532_7f040220;
        public static final int attrs_01010532_7f040220_01010532 = 0;
        public static final int attrs_01010532_7f040220_01010533 = 1;
        public static final int attrs_01010532_7f040220_0101053f = 2;
        public static final int attrs_01010532_7f040220_0101056f = 3;
        public static final int attrs_01010532_7f040220_01010570 = 4;
        public static final int attrs_01010532_7f040220_7f0400dc = 5;
        public static final int attrs_01010532_7f040220_7f0400e5 = 6;
        public static final int attrs_01010532_7f040220_7f0400e6 = 7;
        public static final int attrs_01010532_7f040220_7f0400e7 = 8;
        public static final int attrs_01010532_7f040220_7f040220 = 9;

        /**
         * Twelve elements with indices 0 to 11. Like every array in this class, it lists its
         * values in ascending numeric order.
         */
        public static final int[] attrs_0101019d_01010513;
        public static final int attrs_0101019d_01010513_0101019d = 0;
        public static final int attrs_0101019d_01010513_0101019e = 1;
        public static final int attrs_0101019d_01010513_010101a1 = 2;
        public static final int attrs_0101019d_01010513_010101a2 = 3;
        public static final int attrs_0101019d_01010513_010101a3 = 4;
        public static final int attrs_0101019d_01010513_010101a4 = 5;
        public static final int attrs_0101019d_01010513_01010201 = 6;
        public static final int attrs_0101019d_01010513_0101020b = 7;
        public static final int attrs_0101019d_01010513_01010510 = 8;
        public static final int attrs_0101019d_01010513_01010511 = 9;
        public static final int attrs_0101019d_01010513_01010512 = 10;
        public static final int attrs_0101019d_01010513_01010513 = 11;

        /**
         * Shares its first element, 16843173, with attrs_010101a5_7f04002c, but the two arrays are
         * separate objects and their index constants are declared independently.
         */
        public static final int[] attrs_010101a5_01010514;
        public static final int attrs_010101a5_01010514_010101a5 = 0;
        public static final int attrs_010101a5_01010514_01010514 = 1;

        /**
         * Holds the same six values as attrs_0101011c_0101030d but is a separate array object, so
         * == between them is false and writing an element of one leaves the other unchanged. Its
         * index constants mirror the other array's 0 to 5.
         */
        public static final int[] attrs_0101011c_0101030d_alt;
        public static final int attrs_0101011c_0101030d_alt_0101011c;
        public static final int attrs_0101011c_0101030d_alt_01010194;
        public static final int attrs_0101011c_0101030d_alt_01010195;
        public static final int attrs_0101011c_0101030d_alt_01010196;
        public static final int attrs_0101011c_0101030d_alt_0101030c;
        public static final int attrs_0101011c_0101030d_alt_0101030d;

        public static final int[] attrs_01010199;
        public static final int attrs_01010199_01010199;

        static {
            // Assignment order inside this block does not matter because nothing reads the fields
            // here; Java only requires each blank final to be assigned exactly once, and this
            // block runs on the first read of a non-constant field of Styleable.
            attrs_0101011c_0101030d_0101011c = 0;
            attrs_0101011c_0101030d_01010194 = 1;
            attrs_0101011c_0101030d_01010195 = 2;
            attrs_0101011c_0101030d_alt_0101011c = 0;
            attrs_0101011c_0101030d_01010196 = 3;
            attrs_0101011c_0101030d_alt_01010194 = 1;
            attrs_0101011c_0101030d_0101030c = 4;
            attrs_0101011c_0101030d_alt_01010195 = 2;
            attrs_0101011c_0101030d_0101030d = 5;
            attrs_0101011c_0101030d_alt_01010196 = 3;
            attrs_0101011c_0101030d_alt_0101030c = 4;
            attrs_010100d0_01010199_010100d0 = 0;
            attrs_0101011c_0101030d_alt_0101030d = 5;
            attrs_010100d0_01010199_01010199 = 1;
            attrs_01010199_01010199 = 0;
            attrs_01010199_0101044b_01010199 = 0;
            attrs_01010199_0101044b_01010449 = 1;
            attrs_01010199_0101044b_0101044a = 2;
            attrs_01010199_0101044b_0101044b = 3;
            // The arrays are built last, after all the index constants, and each array literal
            // creates a new array when the class initializes.
            attrs_0101011c_0101030d = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
            attrs_010100d0_01010199 = new int[]{16842960, 16843161};
            attrs_01010199_0101044b = new int[]{16843161, 16843849, 16843850, 16843851};
            attrs_010101a5_7f04002c = new int[]{16843173, 16843551, 2130968620};
            attrs_7f0400de_7f0400e4 = new int[]{2130968798, 2130968799, 2130968800, 2130968801, 2130968802,
                    2130968803, 2130968804};
            attrs_01010532_7f040220 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968796,
                    2130968805, 2130968806, 2130968807, 2130969120};
            attrs_0101019d_01010513 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
                    16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            attrs_010101a5_01010514 = new int[]{16843173, 16844052};
            attrs_0101011c_0101030d_alt = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
            attrs_01010199 = new int[]{16843161};
        }

        private Styleable() {
        }
    }
}
