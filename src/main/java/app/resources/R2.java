/*
 * Holds integer constants grouped by kind into final nested classes: attributes, booleans,
 * dimensions, drawables, ids, integers, layouts, raw files, strings and styleables. Every class
 * here is final with a private constructor, so each serves only as a namespace of static
 * constants. Styleable adds int arrays, partly built from Attr values, plus small index constants.
 */
package app.resources;

public final class R2 {
	/**
	 * The private constructor means no code outside can create an R2, and none needs one, since
	 * every member is static.
	 */
	private R2() {
	}

	public static final class Attr {
		private Attr() {
		}

		/**
		 * Each field is a compile-time constant, so javac copies its value into any class that
		 * reads it; a changed value takes effect in those classes only after they are recompiled
		 * too.
		 */
		public static final int attrA = 2130968620;
		public static final int attrB = 2130968796;
		public static final int attrC = 2130968798;
		public static final int attrD = 2130968799;
		public static final int attrE = 2130968800;
		public static final int attrF = 2130968801;
		public static final int attrG = 2130968802;
		public static final int attrH = 2130968803;
		public static final int attrI = 2130968804;
		public static final int attrJ = 2130968805;
		public static final int attrK = 2130968806;
		public static final int attrL = 2130968807;
		public static final int attrM = 2130969120;
	}

	public static final class Bool {
		private Bool() {
		}

		public static final int boolA = 2131099684;
		public static final int boolB = 2131099685;
		public static final int boolC = 2131099743;
		public static final int boolD = 2131099744;
	}

	public static final class Dimen {
		private Dimen() {
		}

		public static final int dimenA = 2131165303;
		public static final int dimenB = 2131165304;
		public static final int dimenC = 2131165305;
		public static final int dimenD = 2131165306;
		public static final int dimenE = 2131165307;
		public static final int dimenF = 2131165308;
		public static final int dimenG = 2131165309;
		public static final int dimenH = 2131165344;
		public static final int dimenI = 2131165345;
		public static final int dimenJ = 2131165346;
		public static final int dimenK = 2131165347;
		public static final int dimenL = 2131165348;
		public static final int dimenM = 2131165349;
		public static final int dimenN = 2131165350;
		public static final int dimenO = 2131165351;
		public static final int dimenP = 2131165352;
		public static final int dimenQ = 2131165353;
		public static final int dimenR = 2131165354;
		public static final int dimenS = 2131165355;
		public static final int dimenT = 2131165356;
		public static final int dimenU = 2131165357;
		public static final int dimenV = 2131165358;
	}

	/**
	 * Same pattern as the other groups, with the private constructor placed after the fields; its
	 * position does not change its effect.
	 */
	public static final class Drawable {
		public static final int drawableA = 2131231082;
		public static final int drawableB = 2131231083;
		public static final int drawableC = 2131231084;
		public static final int drawableD = 2131231085;
		public static final int drawableE = 2131231086;
		public static final int drawableF = 2131231087;
		public static final int drawableG = 2131231088;
		public static final int drawableH = 2131231089;
		public static final int drawableI = 2131231091;
		public static final int drawableJ = 2131231092;
		public static final int drawableK = 2131231093;
		public static final int drawableL = 2131231094;

		private Drawable() {
		}
	}

	public static final class Id {
		private Id() {
		}

		public static final int idUpperA = 2131296312;
		public static final int idUpperB = 2131296313;
		public static final int idUpperC = 2131296314;
		public static final int idUpperD = 2131296315;
		public static final int idUpperE = 2131296316;
		public static final int idUpperF = 2131296317;
		public static final int idUpperG = 2131296318;
		public static final int idUpperH = 2131296327;
		public static final int idUpperI = 2131296329;
		public static final int idUpperJ = 2131296330;
		public static final int idUpperK = 2131296336;
		public static final int idUpperL = 2131296337;
		public static final int idUpperM = 2131296356;
		public static final int idUpperN = 2131296369;
		public static final int idUpperO = 2131296430;
		public static final int idUpperP = 2131296475;
		public static final int idUpperQ = 2131296536;
		public static final int idUpperR = 2131296567;
		public static final int idUpperS = 2131296570;
		public static final int idUpperT = 2131296577;
		public static final int idUpperU = 2131296581;
		public static final int idUpperV = 2131296594;
		public static final int idUpperW = 2131296595;
		public static final int idUpperX = 2131296632;
		public static final int idUpperY = 2131296633;
		public static final int idUpperZ = 2131296634;
		public static final int idLowerA = 2131296286;
		public static final int idLowerB = 2131296287;
		public static final int idLowerC = 2131296288;
		public static final int idLowerD = 2131296289;
		public static final int idLowerE = 2131296290;
		public static final int idLowerF = 2131296291;
		public static final int idLowerG = 2131296292;
		public static final int idLowerH = 2131296293;
		public static final int idLowerI = 2131296294;
		public static final int idLowerJ = 2131296295;
		public static final int idLowerK = 2131296296;
		public static final int idLowerL = 2131296297;
		public static final int idLowerM = 2131296298;
		public static final int idLowerN = 2131296299;
		public static final int idLowerO = 2131296300;
		public static final int idLowerP = 2131296301;
		public static final int idLowerQ = 2131296302;
		public static final int idLowerR = 2131296303;
		public static final int idLowerS = 2131296304;
		public static final int idLowerT = 2131296305;
		public static final int idLowerU = 2131296306;
		public static final int idLowerV = 2131296307;
		public static final int idLowerW = 2131296308;
		public static final int idLowerX = 2131296309;
		public static final int idLowerY = 2131296310;
		public static final int idLowerZ = 2131296311;
		public static final int idLowerA0 = 2131296635;
		public static final int idLowerB0 = 2131296738;
		public static final int idLowerC0 = 2131296739;
		public static final int idLowerD0 = 2131296814;
		public static final int idLowerE0 = 2131296815;
		public static final int idLowerF0 = 2131296816;
		public static final int idLowerG0 = 2131296817;
		public static final int idLowerH0 = 2131296818;
		public static final int idLowerI0 = 2131296819;
		public static final int idLowerJ0 = 2131296820;
		public static final int idLowerK0 = 2131296821;
		public static final int idLowerL0 = 2131296822;
		public static final int idLowerM0 = 2131296823;
		public static final int idLowerN0 = 2131296824;
		public static final int idLowerO0 = 2131296825;
		public static final int idLowerP0 = 2131296826;
		public static final int idLowerQ0 = 2131296830;
		public static final int idLowerR0 = 2131296831;
		public static final int idLowerS0 = 2131296836;
		public static final int idLowerT0 = 2131296845;
	}

	/**
	 * A nested class named Integer would shadow java.lang.Integer throughout R2; this name does
	 * not.
	 */
	public static final class IntegerRes {
		private IntegerRes() {
		}

		public static final int integerA = 2131361796;
	}

	public static final class Layout {
		private Layout() {
		}

		public static final int layoutA = 2131492906;
		public static final int layoutB = 2131492983;
		public static final int layoutC = 2131492984;
		public static final int layoutD = 2131492991;
		public static final int layoutE = 2131492992;
		public static final int layoutF = 2131492996;
		public static final int layoutG = 2131492997;
	}

	public static final class Raw {
		private Raw() {
		}

		public static final int rawA = 2131689555;
	}

	/**
	 * As with IntegerRes, a nested class named String would shadow java.lang.String inside R2.
	 */
	public static final class StringRes {
		private StringRes() {
		}

		public static final int stringA = 2131755260;
		public static final int stringB = 2131755261;
		public static final int stringC = 2131755263;
		public static final int stringD = 2131755266;
		public static final int stringE = 2131755268;
		public static final int stringF = 2131755379;
		public static final int stringG = 2131755380;
	}

	public static final class Styleable {
		private Styleable() {
		}

		/**
		 * final fixes only the array reference; any code holding the array can still overwrite its
		 * elements. Attr.attrA is a compile-time constant, so the array stores its numeric value,
		 * not a link to the field.
		 */
		public static final int[] styleableArrayA = { 16843173, 16843551, Attr.attrA };

		public static final int[] styleableArrayE = { Attr.attrC, Attr.attrD, 
				Attr.attrE, Attr.attrF, Attr.attrG, Attr.attrH, 
				Attr.attrI };

		public static final int[] styleableArrayM = { 16844082, 16844083, 
				16844095, 16844143, 16844144, Attr.attrB, 
				Attr.attrJ, Attr.attrK, Attr.attrL, Attr.attrM };

		/**
		 * Each run of index constants restarts at 0: UpperL, UpperM and UpperA to UpperJ cover 0
		 * to 11; B to D cover 0 to 2; F to L cover 0 to 6; N to W cover 0 to 9; Y and Z cover 0 to
		 * 1. Their lengths of 12, 3, 7, 10 and 2 equal those of styleableArrayX, styleableArrayA,
		 * styleableArrayE, styleableArrayM and styleableArrayUpperK. Nothing here ties a run to an
		 * array or checks bounds, so a stale index fails only at run time.
		 */
		public static final int styleableUpperA = 2;
		public static final int[] styleableArrayX = { 16843165, 16843166, 
				16843169, 16843170, 16843171, 16843172, 
				16843265, 16843275, 16844048, 16844049, 
				16844050, 16844051 };

		public static final int styleableUpperB = 3;
		public static final int styleableUpperC = 4;
		public static final int styleableUpperD = 5;
		public static final int styleableUpperE = 6;
		public static final int styleableUpperF = 7;
		public static final int styleableUpperG = 8;
		public static final int styleableUpperH = 9;
		public static final int styleableUpperI = 10;
		public static final int styleableUpperJ = 11;
		/**
		 * Built from plain literals only, like styleableArrayX; it uses no Attr value.
		 */
		public static final int[] styleableArrayUpperK = { 16843173, 16844052 };

		public static final int styleableUpperL = 0;
		public static final int styleableUpperM = 1;
		public static final int styleableB = 0;
		public static final int styleableC = 1;
		public static final int styleableD = 2;
		public static final int styleableF = 0;
		public static final int styleableG = 1;
		public static final int styleableH = 2;
		public static final int styleableI = 3;
		public static final int styleableJ = 4;
		public static final int styleableK = 5;
		public static final int styleableL = 6;
		public static final int styleableN = 0;
		public static final int styleableO = 1;
		public static final int styleableP = 2;
		public static final int styleableQ = 3;
		public static final int styleableR = 4;
		public static final int styleableS = 5;
		public static final int styleableT = 6;
		public static final int styleableU = 7;
		public static final int styleableV = 8;
		public static final int styleableW = 9;
		public static final int styleableY = 0;
		public static final int styleableZ = 1;
	}
}
