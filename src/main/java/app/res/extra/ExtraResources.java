/*
 * Holds one int, assigned in a static block and larger than every AppResources.Id value.
 */
package app.res.extra;

public final class ExtraResources {

    private ExtraResources() {
    }

    public static final class ExtraId {
        public static final int idValue;

        static {
            idValue = 2131296897;
        }

        private ExtraId() {
        }
    }

}
