package mdm.simplifyd.remote;

public final class R {
    private R() {
    }

    public static final class string {
        public static int remote_control_description = 2131361819;
        public static int remote_control_label = 2131361820;

        private string() {
        }
    }

    public static final class xml {
        public static int remote_control = 2131558401;

        private xml() {
        }
    }
}
