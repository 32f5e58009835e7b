package tech.ixrador.leafscope;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090004;
        public static int about_model_credit = 0x7f090002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f04000b;
        public static int ic_launcher_foreground = 0x7f04000c;
        public static int ic_launcher_monochrome = 0x7f04000d;
        public static int pill_bg = 0x7f04002c;
        public static int card_bg = 0x7f040002;
        public static int float_bg = 0x7f040004;
        public static int nav_pill_selected = 0x7f040016;
        public static int nav_pill_unselected = 0x7f040017;
        public static int sheet_bg = 0x7f040031;
    }

    public static final class color {
        private color() {}
        public static int ls_bg = 0x7f020009;
        public static int ls_card = 0x7f02000a;
        public static int ls_card_border = 0x7f02000b;
        public static int ls_bar = 0x7f020008;
        public static int ls_text = 0x7f02000e;
        public static int ls_text_dim = 0x7f02000f;
        public static int ls_red = 0x7f02000d;
        public static int ls_green = 0x7f02000c;
        public static int ls_amber = 0x7f020007;
        public static int ls_accent = 0x7f020004;
        public static int ls_accent_dark = 0x7f020005;
        public static int ls_accent_tint = 0x7f020006;
    }

    public static final class id {
        private id() {}
        public static int screenHost = 0x7f050099;
        public static int appHeader = 0x7f050026;
        public static int headerStatus = 0x7f05006c;

        // Navigation rows and quick actions
        public static int rowBattery = 0x7f050094;
        public static int rowCharging = 0x7f050095;
        public static int rowTrips = 0x7f050098;
        public static int rowService = 0x7f050096;
        public static int rowSettings = 0x7f050097;
        public static int tvRowBatterySub = 0x7f0500ee;
        public static int tvRowChargingSub = 0x7f0500ef;
        public static int tvRowTripsSub = 0x7f0500f0;
        public static int qaCharges = 0x7f050090;
        public static int qaCharger = 0x7f05008f;
        public static int qaBattery = 0x7f05008e;
        public static int qaService = 0x7f050091;

        // Home
        public static int tvHomeSoc = 0x7f0500db;
        public static int tvHomeRange = 0x7f0500d9;
        public static int tvHomeRangeNote = 0x7f0500da;
        public static int heroSlot = 0x7f05006d;
        public static int tvHomeSoh = 0x7f0500dc;
        public static int heroSlotCar = 0x7f05006e;
        public static int carViewCar = 0x7f050054;
        public static int carViewHome = 0x7f050055;
        public static int layoutHomeCharging = 0x7f050077;
        public static int layoutHomeData = 0x7f050078;
        public static int tvHomeEmpty = 0x7f0500d7;
        public static int tvHomeCharge = 0x7f0500d6;
        public static int tvHomeAhr = 0x7f0500d5;
        public static int tvHomeStale = 0x7f0500dd;
        public static int tvHome12v = 0x7f0500d4;
        public static int tvHomeFooter = 0x7f0500d8;
        public static int logTail = 0x7f050086;

        // Battery
        public static int btnBackBattery = 0x7f05002b;
        public static int tvSoh = 0x7f0500f2;
        public static int tvSohDetail = 0x7f0500f3;
        public static int chartChargeCurve = 0x7f050057;
        public static int tvChargeNowSoc = 0x7f0500cb;
        public static int tvChargeNowRate = 0x7f0500ca;
        public static int tvChargeNowKwh = 0x7f0500c9;
        public static int tvChargeNowElapsed = 0x7f0500c6;
        public static int tvChargeNowEta = 0x7f0500c7;
        public static int btnFindCharger = 0x7f050037;
        public static int tvChargeNowFinish = 0x7f0500c8;
        public static int tvAuxV = 0x7f0500b4;
        public static int tvPackV = 0x7f0500ed;
        public static int tvAhr = 0x7f0500b2;
        public static int tvHx = 0x7f0500de;
        public static int tvBatteryNote = 0x7f0500b5;
        public static int tvBatteryUpdated = 0x7f0500b6;
        public static int tvTemp1 = 0x7f0500f4;
        public static int tvTemp2 = 0x7f0500f5;
        public static int tvTemp3 = 0x7f0500f6;
        public static int tvTemp4 = 0x7f0500f7;
        public static int chartLiveCharge = 0x7f05005b;
        public static int tvPackTestLive = 0x7f0500ec;
        public static int btnStartPackTest = 0x7f05004b;
        public static int btnEndPackTest = 0x7f050033;
        public static int layoutPackTestActive = 0x7f05007a;
        public static int layoutPackTestBanner = 0x7f05007b;
        public static int llPackTests = 0x7f050084;
        public static int tvInsul = 0x7f0500df;
        public static int btnHero3dPack = 0x7f050039;
        public static int chartHistorySpread = 0x7f05005a;
        public static int chartHistoryHealth = 0x7f050059;
        public static int chartDeviation = 0x7f050058;
        public static int tvLoadSummary = 0x7f0500e0;
        public static int tvHistorySummary = 0x7f0500d3;
        public static int cellChart = 0x7f050056;
        public static int tvCellSummary = 0x7f0500c2;
        public static int llInsights = 0x7f050080;

        // Charges
        public static int tvChargeActive = 0x7f0500c3;
        public static int btnBackCharges = 0x7f05002c;
        public static int tvChargesHistory = 0x7f0500cf;
        public static int tvChargesCost = 0x7f0500cc;
        public static int tvChargesDetail = 0x7f0500cd;
        public static int llChargeSessions = 0x7f05007f;
        public static int tvChargesEmpty = 0x7f0500ce;
        public static int tvChargeDetailTitle = 0x7f0500c5;
        public static int tvChargeDetailNote = 0x7f0500c4;

        // Service
        public static int btnBackService = 0x7f05002e;
        public static int etHereKey = 0x7f050065;
        public static int etNrelKey = 0x7f050068;
        public static int swCarKeepAwake = 0x7f05009e;
        public static int swHero3d = 0x7f05009f;
        public static int tvHero3dState = 0x7f0500d2;
        public static int btnSaveSettings = 0x7f050047;
        public static int btnReadDtc = 0x7f050043;
        public static int tvVersion = 0x7f0500fc;
        public static int tvAboutCredit = 0x7f0500b1;
        public static int tvDtcResults = 0x7f0500d1;
        public static int btnSaveLog = 0x7f050044;
        public static int btnShareLog = 0x7f05004a;
        public static int tvAnalyticsSummary = 0x7f0500b3;
        public static int tvServiceFooter = 0x7f0500f1;
        public static int tvDongleInfo = 0x7f0500d0;
        public static int btnBackDevices = 0x7f05002d;
        public static int deviceList = 0x7f050060;
        public static int btnDisconnect = 0x7f050032;
        public static int btnForgetDongle = 0x7f050038;
        public static int btnDevicesReconnect = 0x7f050031;
        public static int btnScanBle = 0x7f050048;
        public static int bleKnownList = 0x7f050028;
        public static int bleOtherList = 0x7f050029;

        // Trips
        public static int btnBackTrips = 0x7f05002f;
        public static int tvTripsSummary = 0x7f0500fb;
        public static int llTrips = 0x7f050085;
        public static int layoutTripDetail = 0x7f05007c;
        public static int btnTripDetailBack = 0x7f05004c;
        public static int tvTripDetailTitle = 0x7f0500f9;
        public static int mapTrip = 0x7f050088;
        public static int chartTripSoc = 0x7f05005d;
        public static int chartTripSpread = 0x7f05005e;
        public static int tvTripDetailStats = 0x7f0500f8;
        public static int tvTripRouteNote = 0x7f0500fa;

        // Media controls
        public static int btnVolUp = 0x7f05004e;
        public static int btnVolDown = 0x7f05004d;
        public static int btnMediaPrev = 0x7f050042;
        public static int btnMediaPlayPause = 0x7f050041;
        public static int btnMediaNext = 0x7f050040;
        public static int btnMediaAccess = 0x7f05003f;
        public static int tvMediaTitle = 0x7f0500ea;
        public static int tvMediaSubtitle = 0x7f0500e9;
        public static int tvMediaVolume = 0x7f0500eb;
        public static int tvMediaAccessState = 0x7f0500e7;
        public static int tvMediaHint = 0x7f0500e8;

        // Car
        public static int layoutCarBattery = 0x7f050074;
        public static int tvCarSoh = 0x7f0500bf;
        public static int tvCarSoc = 0x7f0500be;
        public static int tvCarRange = 0x7f0500bd;
        public static int tvCarAhr = 0x7f0500b8;
        public static int tvCar12v = 0x7f0500b7;
        public static int tvCarStatusPill = 0x7f0500c1;
        public static int tvCarDriving = 0x7f0500bc;
        public static int tvCarChargeStats = 0x7f0500bb;
        public static int tvCarChargeFinish = 0x7f0500ba;
        public static int tvCarChargeDetail = 0x7f0500b9;
        public static int tvCarStale = 0x7f0500c0;
        public static int layoutCarCharging = 0x7f050075;
        public static int btnCarFindCharger = 0x7f050030;

        public static int btnHomeReconnect = 0x7f05003a;
        public static int btnShareAnalytics = 0x7f050049;
        public static int chartLiveChargeCar = 0x7f05005c;
        public static int layoutChargeDetail = 0x7f050076;
        public static int layoutMapDetail = 0x7f050079;

        // Map
        public static int mapView = 0x7f050089;
        public static int btnMapRetry = 0x7f05003e;
        public static int btnMapBack = 0x7f05003b;
        public static int mapSheet = 0x7f050087;
        public static int tvMapStatus = 0x7f0500e6;
        public static int tvMapRange = 0x7f0500e5;
        public static int spMapProvider = 0x7f05009d;
        public static int etMapboxToken = 0x7f050066;
        public static int btnSaveMapSettings = 0x7f050045;
        public static int etBtcUsd = 0x7f050063;
        public static int etPriceKwh = 0x7f050069;
        public static int etMiPerKwh = 0x7f050067;
        public static int etEmptySocPct = 0x7f050064;
        public static int etReserveMiles = 0x7f05006a;
        public static int btnSaveRangeSettings = 0x7f050046;
        
        public static int sheetHandle = 0x7f05009a;
        public static int sheetHeader = 0x7f05009b;
        public static int sheetScroll = 0x7f05009c;
        public static int llMapHeader = 0x7f050082;
        public static int llMapFilters = 0x7f050081;
        public static int llMapStations = 0x7f050083;
        public static int btnFilterAll = 0x7f050034;
        public static int btnFilterFast = 0x7f050035;
        public static int btnFilterL2 = 0x7f050036;
        public static int tvMapDetailName = 0x7f0500e3;
        public static int tvMapDetailMeta = 0x7f0500e2;
        public static int btnMapNavigate = 0x7f05003d;
        public static int btnMapDetailBack = 0x7f05003c;

        public static int tvMapKeyNotice = 0x7f0500e4;
        public static int tvMapAttribution = 0x7f0500e1;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
        public static int screen_home = 0x7f07000e;
        public static int screen_home_land = 0x7f07000f;
        public static int screen_battery = 0x7f07000b;
        public static int screen_charges = 0x7f07000c;
        public static int screen_trips = 0x7f070012;
        public static int screen_service = 0x7f070011;
        public static int screen_devices = 0x7f07000d;
        public static int screen_map = 0x7f070010;
    }

    public static final class style {
        private style() {}
        public static int LsButton = 0x7f0a0000;
        public static int LsButtonPrimary = 0x7f0a0001;
        public static int LsTabButton = 0x7f0a0007;
        public static int LsStatValue = 0x7f0a0006;
        public static int LsLabel = 0x7f0a0003;
        public static int LsMuted = 0x7f0a0004;
        public static int LsText = 0x7f0a0008;
        public static int LsSectionTitle = 0x7f0a0005;
        public static int LsHero = 0x7f0a0002;
        public static int Theme_LeafScope = 0x7f0a000e;
    }
}
