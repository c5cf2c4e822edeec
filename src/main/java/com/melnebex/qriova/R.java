package com.melnebex.qriova;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131230721;
        private string() {
        }
    }

    public static final class drawable {
        public static int icon = 2130968582;
        private drawable() {
        }
    }

    public static final class color {
        public static int black = 2130837506;
        public static int purple_500 = 2130837511;
        public static int white = 2130837512;
        private color() {
        }
    }

    public static final class style {
        public static int Theme_Qriova = 2131296261;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131427328;
        private xml() {
        }
    }
}
