/*
 * Holds two integer identifier constants in a nested Ids class; neither class can be instantiated.
 */
package resources2;

public final class Res {
    private Res() {
    }

    public static final class Ids {
        private Ids() {
        }

        public static final int firstId = 0x7f090282;
        public static final int secondId = 0x7f090283;
    }
}
