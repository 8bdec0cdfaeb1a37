/*
 * Collects integer resource identifiers in nested holder classes by kind, in the same style as
 * IdRefs. Styleable pairs each identifier array with index constants that name positions in it,
 * and several arrays repeat values declared in Attr. The names Attr, Id and Dimension also occur
 * in IdRefs, so a file importing both must qualify them. The nested String and Integer classes
 * hide java.lang.String and java.lang.Integer inside this class.
 */
package app.resource.values;

public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * These values reappear as literals in the Styleable arrays; for example, alpha is the last
     * entry of ColorStateListItem, and name and age make up AppMsgView. Changing one here without
     * changing its array copy leaves the two out of step.
     */
    public static final class Attr {

        /**
         * Each literal-initialised field is a compile-time constant that javac inlines into its
         * readers, so those readers need recompiling after a value changes.
         */
        public static final int alpha = 2130968620;
        public static final int tint = 2130968719;
        public static final int doubleClick = 2130968796;
        /**
         * The pp_ values run consecutively from 2130968798 to 2130968803 and fill the first six
         * positions of PProgressBar.
         */
        public static final int pp_max = 2130968798;
        public static final int pp_progress = 2130968799;
        public static final int pp_progress_background = 2130968800;
        public static final int pp_progress_primary = 2130968801;
        public static final int pp_progress_secondary = 2130968802;
        public static final int pp_progress_tertiary = 2130968803;
        /**
         * Together with doubleClick above, double_jmp, longClick, singleClick and swipe fill
         * positions 5 to 9 of GestureDetectorView.
         */
        public static final int double_jmp = 2130968805;
        public static final int longClick = 2130968806;
        public static final int singleClick = 2130968807;
        public static final int name = 2130968835;
        /**
         * The flex and max/min layout values fill positions 1 to 6 of FlexboxLayout_Layout, in
         * this same order.
         */
        public static final int layout_flexBasisPercent = 2130968840;
        public static final int layout_flexGrow = 2130968841;
        public static final int layout_flexShrink = 2130968842;
        public static final int layout_maxHeight = 2130968885;
        public static final int layout_maxWidth = 2130968894;
        public static final int layout_minHeight = 2130968895;
        public static final int age = 2130969048;
        public static final int swipe = 2130969120;

        private Attr() {
        }
    }

    public static final class Color {

        public static final int background = 2131099743;
        public static final int foreground = 2131099744;
        public static final int ripple = 2131099757;
        public static final int secondary_text = 2131099759;

        private Color() {
        }
    }

    /**
     * Within ResourceIds this class hides java.lang.Integer, so code added here that needs the
     * boxed type must write java.lang.Integer in full.
     */
    public static final class Integer {

        public static final int status_bar_notification_info_maxnum = 2131361796;

        private Integer() {
        }
    }

    /**
     * Each int array lists its values in ascending order, and the int constants after it are
     * positions in that array, named Array_attribute. Inserting, removing or reordering an entry
     * shifts every later position, so that array's index constants must be renumbered with it.
     */
    public static final class Styleable {

        /**
         * Position 0 holds Attr.name and position 1 holds Attr.age, which AppMsgView_name and
         * AppMsgView_age address.
         */
        public static final int[] AppMsgView = {
                2130968835,
                2130969048
        };
        public static final int AppMsgView_name = 0;
        public static final int AppMsgView_age = 1;
        /**
         * Position 0 is a value not declared in Attr, addressed as android_layout_width; positions
         * 1 to 6 repeat the Attr layout values.
         */
        public static final int[] FlexboxLayout_Layout = {
                16842931,
                2130968840,
                2130968841,
                2130968842,
                2130968885,
                2130968894,
                2130968895
        };
        /**
         * Example: FlexboxLayout_Layout_layout_maxWidth is 5, and FlexboxLayout_Layout[5] is
         * 2130968894, which equals Attr.layout_maxWidth.
         */
        public static final int FlexboxLayout_Layout_android_layout_width = 0;
        public static final int FlexboxLayout_Layout_layout_flexBasisPercent = 1;
        public static final int FlexboxLayout_Layout_layout_flexGrow = 2;
        public static final int FlexboxLayout_Layout_layout_flexShrink = 3;
        public static final int FlexboxLayout_Layout_layout_maxHeight = 4;
        public static final int FlexboxLayout_Layout_layout_maxWidth = 5;
        public static final int FlexboxLayout_Layout_layout_minHeight = 6;
        /**
         * Seven entries: the six consecutive pp_ values from Attr, then 2130968804, which
         * PProgressBar_pp_type addresses.
         */
        public static final int[] PProgressBar = {
                2130968798,
                2130968799,
                2130968800,
                2130968801,
                2130968802,
                2130968803,
                2130968804
        };
        /**
         * PProgressBar_pp_max is 0 and selects 2130968798, equal to Attr.pp_max; each following
         * constant is one higher.
         */
        public static final int PProgressBar_pp_max = 0;
        public static final int PProgressBar_pp_progress = 1;
        public static final int PProgressBar_pp_progress_background = 2;
        public static final int PProgressBar_pp_progress_primary = 3;
        public static final int PProgressBar_pp_progress_secondary = 4;
        public static final int PProgressBar_pp_progress_tertiary = 5;
        public static final int PProgressBar_pp_type = 6;
        /**
         * The first five entries are addressed by the android_ constants and the last five by the
         * gesture constants; both groups are declared below in a different order from the array.
         */
        public static final int[] GestureDetectorView = {
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                2130968796,
                2130968805,
                2130968806,
                2130968807,
                2130969120
        };
        /**
         * Only the values matter, not the order of declaration. Example: GestureDetectorView_swipe
         * is 9, and GestureDetectorView[9] is 2130969120, which equals Attr.swipe.
         */
        public static final int GestureDetectorView_doubleClick = 5;
        public static final int GestureDetectorView_double_jmp = 6;
        public static final int GestureDetectorView_longClick = 7;
        public static final int GestureDetectorView_singleClick = 8;
        public static final int GestureDetectorView_swipe = 9;
        /**
         * The android_ positions are clickable 0, longClickable 1, focusable 2,
         * focusableInTouchMode 3 and gravity 4.
         */
        public static final int GestureDetectorView_android_focusableInTouchMode = 3;
        public static final int GestureDetectorView_android_clickable = 0;
        public static final int GestureDetectorView_android_longClickable = 1;
        public static final int GestureDetectorView_android_focusable = 2;
        public static final int GestureDetectorView_android_gravity = 4;
        /**
         * Twelve ascending values, addressed by the View_android_ constants 0 to 11.
         */
        public static final int[] View = {
                16843165,
                16843166,
                16843169,
                16843170,
                16843171,
                16843172,
                16843265,
                16843275,
                16844048,
                16844049,
                16844050,
                16844051
        };
        /**
         * View_android_focusable is 0 here, while GestureDetectorView_android_focusable is 2. Each
         * index constant is a position in its own array only and must not be used with another.
         */
        public static final int View_android_focusable = 0;
        public static final int View_android_focusableInTouchMode = 1;
        public static final int View_android_theme = 2;
        public static final int View_android_tag = 3;
        public static final int View_android_contentDescription = 4;
        public static final int View_android_id = 5;
        public static final int View_android_visibility = 6;
        public static final int View_android_layout_width = 7;
        public static final int View_android_layout_height = 8;
        public static final int View_android_layout_marginLeft = 9;
        public static final int View_android_layout_marginTop = 10;
        public static final int View_android_layout_marginRight = 11;
        /**
         * Two entries: Progress_android_max addresses position 0 and Progress_numberFormat
         * addresses position 1.
         */
        public static final int[] Progress = {
                16843173,
                16844052
        };
        public static final int Progress_android_max = 0;
        public static final int Progress_numberFormat = 1;
        /**
         * The third entry is Attr.alpha, so ColorStateListItem_alpha is 2, while
         * ColorStateListItem_android_alpha, at position 1, addresses a different value.
         */
        public static final int[] ColorStateListItem = {
                16843173,
                16843551,
                2130968620
        };
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_alpha = 2;

        private Styleable() {
        }
    }

    public static final class Menu2 {

        public static final int icon_toolbar = 2131689555;

        private Menu2() {
        }
    }

    /**
     * Within ResourceIds this class hides java.lang.String, so any member added to ResourceIds or
     * to its nested classes that needs text must write java.lang.String.
     */
    public static final class String {

        /**
         * Layout.capture has a different value under the same name, so the holder class decides
         * which value is read.
         */
        public static final int capture = 2131755260;

        public static final int image_selector = 2131755261;

        public static final int s_load_failed_tip = 2131755263;

        public static final int s_load_success_tip = 2131755266;

        public static final int s_load_tip = 2131755268;

        public static final int cancle_select = 2131755379;

        public static final int bottom_tab_title1 = 2131755380;

        public static final int abc_search_hint = 2131755381;

        private String() {
        }
    }

    public static final class Layout {

        public static final int capture = 2131492983;

        public static final int custom_expandable_list_item = 2131492984;

        public static final int custom_spinner_popu_item = 2131492991;

        public static final int custom_spinner_popu_item2 = 2131492992;
        public static final int item_spinner = 2131492996;
        public static final int item_spinner_dropdown = 2131492997;
        private Layout() {
        }
    }

    /**
     * This shares its simple name with IdRefs.Dimension, so a file using both must qualify at
     * least one of them.
     */
    public static final class Dimension {

        public static final int abc_action_bar_default_height_material = 2131165303;
        public static final int abc_action_bar_default_padding_end_material = 2131165304;
        public static final int abc_action_bar_default_padding_start_material = 2131165305;
        public static final int abc_action_bar_elevation_material = 2131165306;
        public static final int abc_action_bar_expanded_action_views_exist_height_material = 2131165307;
        public static final int abc_action_bar_icon_vertical_padding_material = 2131165308;
        public static final int abc_action_bar_overflow_padding_end_material = 2131165309;
        public static final int abc_action_bar_subtitle_text_size_material = 2131165344;
        public static final int text_size_small = 2131165345;
        public static final int text_size_medium = 2131165346;
        public static final int text_size_large = 2131165347;
        public static final int icon_size_small = 2131165348;
        public static final int icon_size_large = 2131165349;
        public static final int padding_small = 2131165350;
        public static final int padding_medium = 2131165351;
        public static final int padding_large = 2131165352;
        public static final int margin_small = 2131165353;
        public static final int margin_medium = 2131165354;
        public static final int margin_large = 2131165355;
        public static final int corner_radius = 2131165356;
        public static final int divider_height = 2131165357;
        public static final int elevation = 2131165358;

        private Dimension() {
        }
    }

    public static final class Drawable {

        public static final int icon_background = 2131231082;
        public static final int icon_foreground = 2131231083;
        public static final int action_background = 2131231084;
        public static final int action_pressed = 2131231085;
        public static final int item_background = 2131231086;
        public static final int item_pressed = 2131231087;
        public static final int panel_background = 2131231088;
        public static final int panel_border = 2131231089;
        public static final int tile_background = 2131231091;
        public static final int tile_pressed = 2131231092;
        public static final int bar_background = 2131231093;
        public static final int bar_shadow = 2131231094;

        private Drawable() {
        }
    }

    /**
     * This shares its simple name with IdRefs.Id, but it holds plain identifiers instead of an
     * array with index constants.
     */
    public static final class Id {

        public static final int container = 2131296327;
        public static final int divider = 2131296329;
        public static final int image = 2131296330;
        public static final int text = 2131296336;
        public static final int title = 2131296337;
        public static final int subtitle = 2131296356;
        public static final int icon = 2131296369;
        public static final int icon_group = 2131296380;
        public static final int info = 2131296430;
        public static final int header = 2131296502;
        public static final int footer = 2131296536;
        public static final int content = 2131296567;
        public static final int list = 2131296570;
        public static final int button_ok = 2131296577;
        public static final int button_cancel = 2131296581;
        public static final int progress = 2131296592;
        public static final int badge = 2131296594;
        public static final int label = 2131296595;
        public static final int summary = 2131296631;
        public static final int avatar = 2131296632;
        /**
         * Attr.name and IdRefs.Color2.name hold different values under the same name, so callers
         * must name the holder class.
         */
        public static final int name = 2131296633;
        public static final int time = 2131296634;
        public static final int score = 2131296635;
        public static final int play = 2131296736;
        public static final int pause = 2131296738;
        public static final int record = 2131296739;
        public static final int stop = 2131296791;
        public static final int back = 2131296823;
        public static final int menu = 2131296824;
        public static final int search = 2131296825;
        public static final int share = 2131296830;
        public static final int close = 2131296831;
        public static final int toolbar = 2131296836;
        public static final int tabs = 2131296845;
        public static final int pager = 2131296860;

        private Id() {
        }
    }
}
