package com.braravio.library;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int main = 2131493045;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2131231115;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886586;

        public static final int hello = 2131886700;
        private string() {
        }
    }
}
