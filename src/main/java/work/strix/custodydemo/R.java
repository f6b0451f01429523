package work.strix.custodydemo;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0007;
        public static int brand = 0x7f0a0013;
        public static int network = 0x7f0a00a6;
        public static int network_mainnet = 0x7f0a00a8;
        public static int home = 0x7f0a0051;
        public static int login = 0x7f0a0069;
        public static int register = 0x7f0a00cf;
        public static int sign_in = 0x7f0a00e2;
        public static int password = 0x7f0a00b5;
        public static int invite_code = 0x7f0a0057;
        public static int history = 0x7f0a0050;
        public static int receive = 0x7f0a00cb;
        public static int settings = 0x7f0a00e1;
        public static int withdraw = 0x7f0a00f8;
        public static int payment = 0x7f0a00b7;
        public static int kyc_title = 0x7f0a005c;
        public static int kyc_photo_error = 0x7f0a0059;
        public static int ask_customer_network = 0x7f0a000c;
        public static int receive_ethereum = 0x7f0a00cc;
        public static int receive_tron = 0x7f0a00cd;
        public static int usdt_on_ethereum = 0x7f0a00f5;
        public static int usdt_on_tron = 0x7f0a00f6;
        public static int no_networks = 0x7f0a00ae;
        public static int token = 0x7f0a00f0;
        public static int copy_address = 0x7f0a002d;
        public static int expected_credit = 0x7f0a0045;
        public static int amount_preview = 0x7f0a0005;
        public static int rate = 0x7f0a00ca;
        public static int expires = 0x7f0a0047;
        public static int check_status = 0x7f0a0021;
        public static int retry = 0x7f0a00d4;
        public static int new_payment = 0x7f0a00aa;
        public static int pending_request = 0x7f0a00c0;
        public static int preparing = 0x7f0a00c4;
        public static int awaiting_payment = 0x7f0a0010;
        public static int confirming_payment = 0x7f0a0029;
        public static int payment_received = 0x7f0a00bc;
        public static int expired = 0x7f0a0046;
        public static int cancelled = 0x7f0a0020;
        public static int failed = 0x7f0a004a;
        public static int completed = 0x7f0a0025;
        public static int rejected_request = 0x7f0a00d1;
        public static int rejected_title = 0x7f0a00d2;
        public static int dismiss_rejected = 0x7f0a003e;
        public static int amount = 0x7f0a0003;
        public static int no_history = 0x7f0a00ad;
        public static int loading = 0x7f0a0068;
        public static int connecting = 0x7f0a002b;
        public static int error_generic = 0x7f0a0043;
        public static int error_connection = 0x7f0a0042;
        public static int no_config = 0x7f0a00ac;
        public static int kyc_required = 0x7f0a005a;
        public static int identity_demo = 0x7f0a0052;
        public static int face_photo = 0x7f0a0049;
        public static int document_photo = 0x7f0a003f;
        public static int take_photo = 0x7f0a00ee;
        public static int choose_photo = 0x7f0a0022;
        public static int photo_selected = 0x7f0a00c2;
        public static int submit_kyc = 0x7f0a00ea;
        public static int session_expired = 0x7f0a00e0;
        public static int confirming = 0x7f0a0028;
        public static int address = 0x7f0a0000;
        public static int qr_address_only = 0x7f0a00c5;
        public static int network_unavailable = 0x7f0a00a9;
        public static int kyc_status = 0x7f0a005b;
        public static int pending_open = 0x7f0a00bf;
        public static int approved_demo = 0x7f0a000a;
        public static int missing_kyc = 0x7f0a00a3;
        public static int enabled_networks = 0x7f0a0041;
        public static int cancel_payment = 0x7f0a001e;
        public static int pending_approval = 0x7f0a00be;
        public static int submitted = 0x7f0a00eb;
        public static int approved = 0x7f0a0009;
        public static int approved_manual = 0x7f0a000b;
        public static int rejected = 0x7f0a00d0;
        public static int needs_review = 0x7f0a00a5;
        public static int not_submitted = 0x7f0a00b2;
        public static int not_available = 0x7f0a00b0;
        public static int payment_closed = 0x7f0a00b9;
        public static int withdrawal = 0x7f0a00f9;
        public static int balance_stale = 0x7f0a0012;
        public static int paste_address = 0x7f0a00b6;
        public static int fee_platform = 0x7f0a004b;
        public static int you_pay = 0x7f0a00ff;
        public static int destination = 0x7f0a003c;
        public static int available = 0x7f0a000f;
        public static int confirm_withdrawal = 0x7f0a0027;
        public static int review_withdrawal = 0x7f0a00d8;
        public static int back = 0x7f0a0011;
        public static int cancel_withdrawal = 0x7f0a001f;
        public static int confirming_payment_detail = 0x7f0a002a;
        public static int withdrawal_status = 0x7f0a00fc;
        public static int you_receive = 0x7f0a0100;
        public static int request_id = 0x7f0a00d3;
        public static int tx_hash = 0x7f0a00f3;
        public static int amount_in = 0x7f0a0004;
        public static int quote_changed = 0x7f0a00c7;
        public static int operation_details = 0x7f0a00b4;
        public static int copy_hash = 0x7f0a002f;
        public static int copy_amount = 0x7f0a002e;
        public static int withdrawal_review = 0x7f0a00fb;
        public static int withdrawal_delayed_detail = 0x7f0a00fa;
        public static int got_it = 0x7f0a004e;
        public static int platform_fee = 0x7f0a00c3;
        public static int withdrawing = 0x7f0a00fd;
        public static int credited = 0x7f0a0032;
        public static int demo_details = 0x7f0a0038;
        public static int scan_qr = 0x7f0a00dd;
        public static int scan_invalid = 0x7f0a00db;
        public static int scan_prompt = 0x7f0a00dc;
        public static int camera_cancelled = 0x7f0a001c;
        public static int camera_denied = 0x7f0a001d;
        public static int address_scanned = 0x7f0a0002;
        public static int broadcasting = 0x7f0a0014;
        public static int retry_safe = 0x7f0a00d6;
        public static int retry_pending = 0x7f0a00d5;
        public static int invalid_amount = 0x7f0a0056;
        public static int signed = 0x7f0a00e4;
        public static int sign_out = 0x7f0a00e3;
        public static int open_kyc = 0x7f0a00b3;
        public static int qr_amount_embedded = 0x7f0a00c6;
        public static int copied = 0x7f0a002c;
        public static int payment_cancel_note = 0x7f0a00b8;
        public static int payment_detail = 0x7f0a00ba;
        public static int confirm_cancel = 0x7f0a0026;
        public static int yes_cancel = 0x7f0a00fe;
        public static int no = 0x7f0a00ab;
        public static int details = 0x7f0a003d;
        public static int hide_details = 0x7f0a004f;
        public static int reference = 0x7f0a00ce;
        public static int gas_wait = 0x7f0a004d;
        public static int liquidity_wait = 0x7f0a0066;
        public static int demo_badge = 0x7f0a0036;
        public static int demo_short = 0x7f0a003b;
        public static int demo_notice = 0x7f0a003a;
        public static int fixture_notice = 0x7f0a004c;
        public static int exact_amount = 0x7f0a0044;
        public static int auth_detail = 0x7f0a000d;
        public static int kyc_detail = 0x7f0a0058;
        public static int demo_detail = 0x7f0a0037;
        public static int pending_title = 0x7f0a00c1;
        public static int payment_details = 0x7f0a00bb;
        public static int created = 0x7f0a0031;
        public static int review_required_detail = 0x7f0a00d7;
        public static int load_more = 0x7f0a0067;
        public static int pending = 0x7f0a00bd;
        public static int explorer = 0x7f0a0048;
        public static int address_hint = 0x7f0a0001;
        public static int create_payment = 0x7f0a0030;
        public static int demo_images = 0x7f0a0039;
        public static int input_currency = 0x7f0a0055;
        public static int network_enable_settings = 0x7f0a00a7;
        public static int no_payout_methods = 0x7f0a00af;
        public static int save_settings = 0x7f0a00d9;
        public static int saved = 0x7f0a00da;
        public static int select_network = 0x7f0a00de;
        public static int unit = 0x7f0a00f4;
        public static int waiting_payment = 0x7f0a00f7;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f04000a;
        public static int ic_launcher_foreground = 0x7f04000b;
        public static int eth_network_logo = 0x7f040000;
        public static int tron_network_logo = 0x7f04001e;
        public static int ic_wallet = 0x7f04000f;
        public static int ic_receive = 0x7f04000c;
        public static int ic_withdraw = 0x7f040010;
        public static int ic_history = 0x7f040009;
        public static int ic_settings = 0x7f04000e;
        public static int ic_scan = 0x7f04000d;
        public static int ic_chevron = 0x7f040007;
        public static int ic_copy = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;
    }

    public static final class style {
        private style() {}
        public static int AppThemeBase = 0x7f0b0001;
        public static int AppTheme = 0x7f0b0000;
    }
}
