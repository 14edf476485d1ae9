package com.obvirio.receiving;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_login = 0x7f0b001d;
        public static int activity_document_list = 0x7f0b001c;
        public static int activity_scan = 0x7f0b001e;

        private layout() {
        }
    }

    public static final class id {
        public static int usernameInput = 0x7f0801c8;
        public static int loginButton = 0x7f0800dc;
        public static int passwordInput = 0x7f08013e;
        public static int appVersionText = 0x7f08004a;
        public static int linesListView = 0x7f0800d9;
        public static int lastOutcomeText = 0x7f0800d1;
        public static int screenTitle = 0x7f08015d;
        public static int scanInput = 0x7f08015b;
        public static int refreshButton = 0x7f08014e;
        public static int queueStatusText = 0x7f08014a;
        public static int documentListView = 0x7f08008c;
        public static int documentHeader = 0x7f08008b;
        public static int finalizeButton = 0x7f0800a9;
        public static int statusText = 0x7f08018c;
        public static int updateStatusText = 0x7f0801c6;
        public static int checkUpdateButton = 0x7f080062;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ReceivingTsd = 0x7f0f0274;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;

        private xml() {
        }
    }
}
