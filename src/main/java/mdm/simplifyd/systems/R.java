package mdm.simplifyd.systems;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int device_admin = 2131558400;

        private xml() {
        }
    }
}
