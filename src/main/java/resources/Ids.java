/*
 * Holds one int resource id in a nested constants class; private constructors block instantiation
 * of both classes.
 */
package resources;

public final class Ids {

    private Ids() {

    }

    /**
     * Constants.
     */
    public static final class IdValues {

        /**
         * resource id.
         */
        public static final int resourceId = 2131296899;

        private IdValues() {

        }
    }

}
