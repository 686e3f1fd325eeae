package com.zenvolia.yazici;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_bildirim = 2131165319;
        public static int ic_launcher_arka = 2131165329;
        public static int ic_launcher_on = 2131165330;

        private drawable() {}
    }

    public static final class id {
        public static int baglan = 2131230801;
        public static int durum = 2131230865;
        public static int durum_baslik = 2131230866;
        public static int durum_metin = 2131230867;
        public static int gelismis = 2131230900;
        public static int kaldir = 2131230928;
        public static int kod = 2131230929;
        public static int kurulum = 2131230930;
        public static int kurulum_hata = 2131230931;
        public static int pil_izni = 2131231044;
        public static int pil_uyarisi = 2131231045;
        public static int sunucu = 2131231118;
        public static int yazici_metin = 2131231185;

        private id() {}
    }

    public static final class layout {
        public static int ana = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class plurals {
        public static int yazici_adet = 2131623937;

        private plurals() {}
    }

    public static final class string {
        public static int adres_sema = 2131689499;
        public static int ag_hatasi = 2131689500;
        public static int alt_baslik = 2131689501;
        public static int app_name = 2131689503;
        public static int baglan = 2131689505;
        public static int bagli = 2131689506;
        public static int baslatiliyor = 2131689507;
        public static int gelismis = 2131689530;
        public static int kaldir = 2131689534;
        public static int kaldir_baslik = 2131689535;
        public static int kaldir_mesaj = 2131689536;
        public static int kanal_aciklama = 2131689537;
        public static int kanal_ad = 2131689538;
        public static int kod_ipucu = 2131689539;
        public static int kod_sekiz = 2131689540;
        public static int kurulum_aciklama = 2131689541;
        public static int pil_ayarla = 2131689647;
        public static int pil_uyari = 2131689648;
        public static int sunucu_ipucu = 2131689656;
        public static int vazgec = 2131689657;
        public static int yazici_taranmadi = 2131689658;
        public static int yazici_yok = 2131689659;

        private string() {}
    }
}
