package io.github.beltatec.schlaukopf;

/**
 * Von Hand gepflegte Ressourcen-IDs.
 */
public final class R {

    private R() {
    }

    public static final class style {
        public static int Theme_Schlaukopf = 0x7f090005;

        private style() {
        }
    }

    public static final class drawable {
        public static int banner = 0x7f040000;
        public static int icon = 0x7f040007;

        private drawable() {
        }
    }

    public static final class color {
        public static int accent = 0x7f020000;

        public static int background = 0x7f020003;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {
        }
    }

    public static final class xml {
        public static int updates = 0x7f0b0000;

        private xml() {
        }
    }
}
