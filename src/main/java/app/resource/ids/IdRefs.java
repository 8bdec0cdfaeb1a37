/*
 * Groups integer resource identifiers into nested holder classes by kind, so code can refer to
 * them by name. Every field is static and final, and every class has a private constructor, so
 * none of them is instantiated. Id pairs an identifier array with index constants that name each
 * position in it.
 */
package app.resource.ids;

public final class IdRefs {

    private IdRefs() {
    }

    public static final class Drawable2 {

        /**
         * Literal-initialised int fields are compile-time constants that javac copies into the
         * classes that read them, so those classes must be recompiled after a value here changes.
         */
        public static final int _drawable_0_png_ = 2131755021;

        public static final int default_img = 2131755173;

        public static final int laungh = 2131755174;

        public static final int part_one = 2131755175;

        private Drawable2() {
        }
    }

    public static final class Color2 {

        public static final int default_bg_color = 2131099704;

        public static final int default_wave_color = 2131099705;

        public static final int bg_panel = 2131099706;

        public static final int name = 2131099707;

        private Color2() {
        }
    }

    public static final class Dimension {

        public static final int dp3 = 2131165296;

        public static final int HTextSize_1 = 2131165297;

        public static final int MTextSize_1 = 2131165298;

        private Dimension() {
        }
    }

    public static final class Id {

        /**
         * The values are in ascending order. Each RippleBackground_ constant below is a position
         * in this array, so inserting, removing or moving an entry means renumbering them.
         */
        public static final int[] RippleBackground = {
                16843071, 16843072, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673,
                2130968712, 2130968713, 2130968714, 2130968715, 2130968716
        };
        public static final int RippleBackground_android_color = 0;
        public static final int RippleBackground_android_radius = 1;
        public static final int RippleBackground_rb_color = 2;
        public static final int RippleBackground_rb_duration = 3;
        /**
         * Example: RippleBackground_rb_radius is 4, and RippleBackground[4] is 2130968670, the
         * same value as Attr.rb_radius.
         */
        public static final int RippleBackground_rb_radius = 4;
        public static final int RippleBackground_rb_rippleAmount = 5;
        public static final int RippleBackground_rb_scale = 6;
        public static final int RippleBackground_rb_strokeWidth = 7;
        /**
         * Positions 8 to 12 hold the bl_corners values, each equal to the Attr constant of the
         * same name; for example, position 8 holds 2130968712.
         */
        public static final int RippleBackground_bl_corners_bottomLeftRadius = 8;
        public static final int RippleBackground_bl_corners_bottomRightRadius = 9;
        public static final int RippleBackground_bl_corners_radius = 10;
        public static final int RippleBackground_bl_corners_topLeftRadius = 11;
        public static final int RippleBackground_bl_corners_topRightRadius = 12;

        private Id() {
        }
    }

    /**
     * These values match entries of Id.RippleBackground, but the array repeats the literals, so
     * changing a value here needs the same change there.
     */
    public static final class Attr {

        public static final int rb_color = 2130968668;

        public static final int rb_duration = 2130968669;

        public static final int rb_radius = 2130968670;

        public static final int rb_rippleAmount = 2130968671;

        public static final int rb_scale = 2130968672;

        public static final int rb_strokeWidth = 2130968673;

        public static final int rb_type = 2130968674;
        public static final int bl_corners_bottomLeftRadius = 2130968712;
        public static final int bl_corners_bottomRightRadius = 2130968713;

        private Attr() {
        }
        /**
         * These fields come after the private constructor but belong to the same class;
         * declaration order does not change their values.
         */
        public static final int bl_corners_radius = 2130968714;
        public static final int bl_corners_topLeftRadius = 2130968715;
        public static final int bl_corners_topRightRadius = 2130968716;
    }
}
