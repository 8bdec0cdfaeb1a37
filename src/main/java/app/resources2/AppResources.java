/*
 * Groups integer resource identifiers into nested holder classes, one per resource kind, each with
 * a private constructor so none of them can be instantiated. The plain holders map a
 * letter-suffixed name to a fixed number; within each holder the values rise down the list, with
 * gaps. StyleableIds adds int arrays of attribute identifiers plus index constants giving where
 * each attribute sits in its array, and several lettered indexes land on the value of the
 * same-lettered AttrIds constant. Every field is a static final int or int array, so the int
 * constants are inlined into any code that uses them and a changed value only reaches callers that
 * are recompiled.
 */
package app.resources2;

public final class AppResources {

    /**
     * Private so the holder is used only through its static fields.
     */
    private AppResources(){}

    /**
     * Values run from 2130968620 for attrA up to 2130969120 for attrU; several reappear inside the
     * StyleableIds arrays, so changing one here leaves those arrays holding the old number.
     */
    public static final class AttrIds {
        public static final int attrA=2130968620;
        public static final int attrB=2130968719;
        public static final int attrC=2130968796;
        public static final int attrD=2130968798;
        public static final int attrE=2130968799;
        public static final int attrF=2130968800;
        public static final int attrG=2130968801;
        public static final int attrH=2130968802;
        public static final int attrI=2130968803;
        public static final int attrJ=2130968805;
        public static final int attrK=2130968806;
        public static final int attrL=2130968807;
        public static final int attrM=2130968835;
        public static final int attrN=2130968840;
        public static final int attrO=2130968841;
        public static final int attrP=2130968842;
        public static final int attrQ=2130968885;
        public static final int attrR=2130968894;
        public static final int attrS=2130968895;
        public static final int attrT=2130969048;
        public static final int attrU=2130969120;

        /**
         * Blocks instantiation; the class only carries constants.
         */
        private AttrIds(){}
    }

    /**
     * Four constants with a gap between boolB 2131099744 and boolC 2131099757, so the values are
     * not consecutive.
     */
    public static final class BoolIds {
        public static final int boolA=2131099743;
        public static final int boolB=2131099744;
        public static final int boolC=2131099757;
        public static final int boolD=2131099759;

        private BoolIds(){}
    }

    /**
     * dimenA to dimenG are consecutive, 2131165303 to 2131165309, then the sequence jumps to
     * 2131165344 for dimenH.
     */
    public static final class DimenIds {
        public static final int dimenA=2131165303;
        public static final int dimenB=2131165304;
        public static final int dimenC=2131165305;
        public static final int dimenD=2131165306;
        public static final int dimenE=2131165307;
        public static final int dimenF=2131165308;
        public static final int dimenG=2131165309;
        public static final int dimenH=2131165344;
        public static final int dimenI=2131165345;
        public static final int dimenJ=2131165346;
        public static final int dimenK=2131165347;
        public static final int dimenL=2131165348;
        public static final int dimenM=2131165349;
        public static final int dimenN=2131165350;
        public static final int dimenO=2131165351;
        public static final int dimenP=2131165352;
        public static final int dimenQ=2131165353;
        public static final int dimenR=2131165354;
        public static final int dimenS=2131165355;
        public static final int dimenT=2131165356;
        public static final int dimenU=2131165357;
        public static final int dimenV=2131165358;

        private DimenIds(){}
    }

    /**
     * Consecutive except one gap: drawableH is 2131231089 and drawableI is 2131231091.
     */
    public static final class DrawableIds {
        public static final int drawableA=2131231082;
        public static final int drawableB=2131231083;
        public static final int drawableC=2131231084;
        public static final int drawableD=2131231085;
        public static final int drawableE=2131231086;
        public static final int drawableF=2131231087;
        public static final int drawableG=2131231088;
        public static final int drawableH=2131231089;
        public static final int drawableI=2131231091;
        public static final int drawableJ=2131231092;
        public static final int drawableK=2131231093;
        public static final int drawableL=2131231094;

        private DrawableIds(){}
    }

    /**
     * Names viewA to viewZ use all 26 letters, then the sequence carries on as idUpperA to
     * idUpperI, still ascending.
     */
    public static final class IdIds {
        public static final int viewA=2131296327;
        public static final int viewB=2131296329;
        public static final int viewC=2131296330;
        public static final int viewD=2131296336;
        public static final int viewE=2131296337;
        public static final int viewF=2131296356;
        public static final int viewG=2131296369;
        public static final int viewH=2131296380;
        public static final int viewI=2131296430;
        public static final int viewJ=2131296502;
        public static final int viewK=2131296536;
        public static final int viewL=2131296567;
        public static final int viewM=2131296570;
        public static final int viewN=2131296577;
        public static final int viewO=2131296581;
        public static final int viewP=2131296592;
        public static final int viewQ=2131296594;
        public static final int viewR=2131296595;
        public static final int viewS=2131296631;
        public static final int viewT=2131296632;
        public static final int viewU=2131296633;
        public static final int viewV=2131296634;
        public static final int viewW=2131296635;
        public static final int viewX=2131296736;
        public static final int viewY=2131296738;
        public static final int viewZ=2131296739;
        /**
         * First of the idUpper names, 2131296791, above viewZ at 2131296739, so ascending order
         * holds across the change of naming.
         */
        public static final int idUpperA=2131296791;
        public static final int idUpperB=2131296823;
        public static final int idUpperC=2131296824;
        public static final int idUpperD=2131296825;
        public static final int idUpperE=2131296830;
        public static final int idUpperF=2131296831;
        public static final int idUpperG=2131296836;
        public static final int idUpperH=2131296845;
        public static final int idUpperI=2131296860;

        private IdIds(){}
    }

    /**
     * A single constant; the holder exists so every resource kind has its own nested class.
     */
    public static final class AnimIds {
        public static final int animA=2131361796;

        private AnimIds(){}
    }

    /**
     * Six constants in two consecutive pairs and one further pair: 2131492983 and 2131492984,
     * 2131492991 and 2131492992, 2131492996 and 2131492997.
     */
    public static final class LayoutIds {
        public static final int layoutA=2131492983;
        public static final int layoutB=2131492984;
        public static final int layoutC=2131492991;
        public static final int layoutD=2131492992;
        public static final int layoutE=2131492996;
        public static final int layoutF=2131492997;

        private LayoutIds(){}
    }

    /**
     * A single constant, in its own numeric band apart from the other holders.
     */
    public static final class MipmapIds {
        public static final int mipmapA=2131689555;

        private MipmapIds(){}
    }

    /**
     * Ascending with gaps; stringF jumps from 2131755268 to 2131755379.
     */
    public static final class StringIds {
        public static final int stringA=2131755260;
        public static final int stringB=2131755261;
        public static final int stringC=2131755263;
        public static final int stringD=2131755266;
        public static final int stringE=2131755268;
        public static final int stringF=2131755379;
        public static final int stringG=2131755380;
        public static final int stringH=2131755381;

        private StringIds(){}
    }

    /**
     * Each array is in ascending numeric order, and every index constant is tied to that order, so
     * reordering, inserting or removing an entry means renumbering the indexes that follow it.
     */
    public static final class StyleableIds {
        // Index fields give the position of an attribute inside its group array.
        public static final int[] groupA={16843173, 16843551, 2130968620};
        public static final int groupAPlatformIndex0=0;
        public static final int groupAPlatformIndex1=1;
        public static final int groupAIndexA=2;

        /**
         * Both entries match AttrIds: 2130968835 is attrM at index 0 and 2130969048 is attrT at
         * index 1.
         */
        public static final int[] groupE={2130968835, 2130969048};
        public static final int groupEIndexM=0;
        public static final int groupEIndexT=1;

        /**
         * One Platform entry at index 0, then six entries equal to attrN, attrO, attrP, attrQ,
         * attrR and attrS at indexes 1 to 6.
         */
        public static final int[] groupH={16842931, 2130968840, 2130968841, 2130968842, 2130968885, 2130968894, 2130968895};
        public static final int groupHPlatformIndex0=0;
        public static final int groupHIndexN=1;
        public static final int groupHIndexO=2;
        public static final int groupHIndexP=3;
        public static final int groupHIndexQ=4;
        public static final int groupHIndexR=5;
        public static final int groupHIndexS=6;

        /**
         * The first six entries equal attrD to attrI; the seventh, 2130968804, matches no AttrIds
         * constant.
         */
        public static final int[] groupP={2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968803,
                2130968804};
        public static final int groupPIndexD=0;
        public static final int groupPIndexE=1;
        public static final int groupPIndexF=2;
        public static final int groupPIndexG=3;
        public static final int groupPIndexH=4;
        public static final int groupPIndexI=5;
        /**
         * Index 6 points at 2130968804, the entry no AttrIds name covers, so it has no letter.
         */
        public static final int groupPUnlistedAttrIndex=6;

        /**
         * Five Platform values at indexes 0 to 4, then attrC, attrJ, attrK, attrL and attrU at 5
         * to 9; for example groupXIndexU is 9 because 2130969120 is the tenth entry.
         */
        public static final int[] groupX={16844082, 16844083, 16844095, 16844143, 16844144, 2130968796, 2130968805,
                2130968806, 2130968807, 2130969120};
        public static final int groupXPlatformIndex0=0;
        public static final int groupXPlatformIndex1=1;
        public static final int groupXPlatformIndex2=2;
        public static final int groupXPlatformIndex3=3;
        public static final int groupXPlatformIndex4=4;
        public static final int groupXIndexC=5;
        public static final int groupXIndexJ=6;
        public static final int groupXIndexK=7;
        public static final int groupXIndexL=8;
        public static final int groupXIndexU=9;

        /**
         * Twelve values, each with a Platform index from 0 to 11 matching its position; no AttrIds
         * value appears here.
         */
        public static final int[] groupI={16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051};
        public static final int groupIPlatformIndex0=0;
        public static final int groupIPlatformIndex1=1;
        public static final int groupIPlatformIndex2=2;
        public static final int groupIPlatformIndex3=3;
        public static final int groupIPlatformIndex4=4;
        public static final int groupIPlatformIndex5=5;
        public static final int groupIPlatformIndex6=6;
        public static final int groupIPlatformIndex7=7;
        public static final int groupIPlatformIndex8=8;
        public static final int groupIPlatformIndex9=9;
        public static final int groupIPlatformIndex10=10;
        public static final int groupIPlatformIndex11=11;

        /**
         * Two entries; groupVIndexB is 1, pointing at 16844052, the second and larger value.
         */
        public static final int[] groupV={16843173, 16844052};
        public static final int groupVPlatformIndex0=0;
        public static final int groupVIndexB=1;

        /**
         * Blocks instantiation of the styleable holder as for the other holders.
         */
        private StyleableIds(){}
    }
}
