package de.garvadex.child;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int garvadex_grund = 0x7f06003d;

    public static int ic_launcher_background = 0x7f060042;
  }

  public static final class drawable {
    private drawable() {}

    public static int fluegel = 0x7f08006c;

    public static int ic_launcher_foreground = 0x7f080075;

    public static int pin_bild_0 = 0x7f080083;

    public static int pin_bild_1 = 0x7f080084;

    public static int pin_bild_2 = 0x7f080085;

    public static int pin_bild_3 = 0x7f080086;

    public static int pin_bild_4 = 0x7f080087;

    public static int pin_bild_5 = 0x7f080088;

    public static int pin_bild_6 = 0x7f080089;

    public static int pin_bild_7 = 0x7f08008a;

    public static int pin_bild_8 = 0x7f08008b;

    public static int symbol_add = 0x7f08008c;

    public static int symbol_arrow_back_ios_new = 0x7f08008d;

    public static int symbol_cameraswitch = 0x7f08008e;

    public static int symbol_chat_bubble = 0x7f08008f;

    public static int symbol_chevron_right = 0x7f080090;

    public static int symbol_close = 0x7f080091;

    public static int symbol_download = 0x7f080092;

    public static int symbol_expand_more = 0x7f080093;

    public static int symbol_group = 0x7f080094;

    public static int symbol_hourglass_empty = 0x7f080095;

    public static int symbol_image = 0x7f080096;

    public static int symbol_logout = 0x7f080097;

    public static int symbol_mic = 0x7f080098;

    public static int symbol_pause = 0x7f080099;

    public static int symbol_person = 0x7f08009a;

    public static int symbol_photo_camera = 0x7f08009b;

    public static int symbol_play_arrow = 0x7f08009c;

    public static int symbol_qr_code_scanner = 0x7f08009d;

    public static int symbol_send = 0x7f08009e;

    public static int symbol_settings = 0x7f08009f;

    public static int symbol_shield = 0x7f0800a0;

    public static int symbol_smartphone = 0x7f0800a1;

    public static int symbol_stop = 0x7f0800a2;

    public static int symbol_system_update = 0x7f0800a3;
  }

  public static final class font {
    private font() {}

    public static int baloo2_bold = 0x7f090000;

    public static int baloo2_extrabold = 0x7f090001;

    public static int baloo2_semibold = 0x7f090002;

    public static int figtree_bold = 0x7f090003;

    public static int figtree_medium = 0x7f090004;

    public static int figtree_regular = 0x7f090005;

    public static int figtree_semibold = 0x7f090006;
  }

  public static final class id {
    private id() {}

    public static int angezeigter_chat = 0x7f0a003f;

    public static int randfarbe = 0x7f0a0088;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class plurals {
    private plurals() {}

    public static int benachrichtigung_fuer = 0x7f0f0000;

    public static int benachrichtigung_in_garvadex = 0x7f0f0001;

    public static int benachrichtigung_neue_nachrichten = 0x7f0f0002;

    public static int gruppe_mitglieder_anzahl = 0x7f0f0003;
  }

  public static final class string {
    private string() {}

    public static int abbrechen = 0x7f110000;

    public static int abgelehnt = 0x7f11001c;

    public static int abgelehnt_bei = 0x7f11001d;

    public static int abmelden = 0x7f11001e;

    public static int abspielen = 0x7f11001f;

    public static int angemeldet_als = 0x7f110021;

    public static int anhaengen = 0x7f110022;

    public static int app_name = 0x7f110023;

    public static int aufnahme_starten = 0x7f110025;

    public static int aufnahme_zeit = 0x7f110026;

    public static int benachrichtigung_aus = 0x7f110027;

    public static int chat_leer = 0x7f11002f;

    public static int chat_loeschen_folge_andere = 0x7f110030;

    public static int chat_loeschen_folge_verlauf = 0x7f110031;

    public static int chat_loeschen_titel = 0x7f110032;

    public static int chatliste_leer = 0x7f110033;

    public static int datei_unlesbar = 0x7f110047;

    public static int datei_zu_gross = 0x7f110048;

    public static int einloesen = 0x7f11004b;

    public static int entfernen = 0x7f11004c;

    public static int ereignis_austritt = 0x7f11004d;

    public static int ereignis_beitritt = 0x7f11004e;

    public static int ereignis_entfernt = 0x7f11004f;

    public static int ereignis_gegangen = 0x7f110050;

    public static int ereignis_gruppen_guardian = 0x7f110051;

    public static int ereignis_gruppen_guardian_abgegeben = 0x7f110052;

    public static int ereignis_gruppen_guardian_abgesetzt = 0x7f110053;

    public static int ereignis_gruppen_guardian_hinzu = 0x7f110054;

    public static int ereignis_guardian_umbenannt = 0x7f110055;

    public static int ereignis_nest_verlassen = 0x7f110056;

    public static int ereignis_umbenannt = 0x7f110057;

    public static int erneut_pruefen = 0x7f110058;

    public static int erneut_versuchen = 0x7f110059;

    public static int etwas_anderes = 0x7f11005a;

    public static int freigabe_erklaerung = 0x7f11006c;

    public static int freigabe_fehlt = 0x7f11006d;

    public static int freigabe_nur_garvadex = 0x7f11006e;

    public static int freigabe_oeffnen = 0x7f11006f;

    public static int freigabe_titel = 0x7f110070;

    public static int freigabestufen = 0x7f110071;

    public static int freigabestufen_untertitel = 0x7f110072;

    public static int galerie_senden_n = 0x7f110073;

    public static int gcm_defaultSenderId = 0x7f110074;

    public static int geraet_verbietet = 0x7f110078;

    public static int gespeichert = 0x7f110079;

    public static int gestern = 0x7f11007a;

    public static int google_api_key = 0x7f11007b;

    public static int google_app_id = 0x7f11007c;

    public static int google_crash_reporting_api_key = 0x7f11007d;

    public static int google_storage_bucket = 0x7f11007e;

    public static int gruppe = 0x7f11007f;

    public static int gruppe_beendet = 0x7f110080;

    public static int gruppe_beendet_liste = 0x7f110081;

    public static int gruppe_gruppen_guardians = 0x7f110082;

    public static int gruppe_guardians_verwalten = 0x7f110083;

    public static int gruppe_kein_verlauf = 0x7f110084;

    public static int gruppe_loeschen = 0x7f110085;

    public static int gruppe_loeschen_folge_andere = 0x7f110086;

    public static int gruppe_loeschen_folge_endgueltig = 0x7f110087;

    public static int gruppe_loeschen_folge_galerie = 0x7f110088;

    public static int gruppe_loeschen_folge_verlauf = 0x7f110089;

    public static int gruppe_loeschen_titel = 0x7f11008a;

    public static int gruppe_mitglied = 0x7f11008b;

    public static int gruppe_mitglieder = 0x7f11008c;

    public static int gruppe_uebertragung_ausstehend = 0x7f11008d;

    public static int gruppe_verlauf = 0x7f11008e;

    public static int guardian = 0x7f11008f;

    public static int guardian_geloest = 0x7f110090;

    public static int guardian_geloest_fuss = 0x7f110091;

    public static int guardian_geloest_liste = 0x7f110092;

    public static int guardians_verwalten = 0x7f110093;

    public static int herausnehmen = 0x7f110094;

    public static int heute = 0x7f110095;

    public static int hinweis_neue_version = 0x7f110096;

    public static int ich = 0x7f110097;

    public static int install_meldung = 0x7f110098;

    public static int ja = 0x7f110099;

    public static int jetzt_aktualisieren = 0x7f11009a;

    public static int kamera_ausloesen = 0x7f11009c;

    public static int kamera_fehlt = 0x7f11009d;

    public static int kamera_foto = 0x7f11009e;

    public static int kamera_stoppen = 0x7f11009f;

    public static int kamera_verboten = 0x7f1100a0;

    public static int kamera_video = 0x7f1100a1;

    public static int kamera_wechseln = 0x7f1100a2;

    public static int kanal_nachrichten = 0x7f1100a3;

    public static int kein_store = 0x7f1100a4;

    public static int keine_verbindung = 0x7f1100a5;

    public static int kontakt_getrennt = 0x7f1100a6;

    public static int kontakt_getrennt_fuss = 0x7f1100a7;

    public static int kontakt_getrennt_ohne_namen = 0x7f1100a8;

    public static int kontakt_getrennt_von = 0x7f1100a9;

    public static int kontakt_guardian = 0x7f1100aa;

    public static int kontakt_kind = 0x7f1100ab;

    public static int kontakt_name_fehlt = 0x7f1100ac;

    public static int kontakte_hinweis = 0x7f1100ad;

    public static int kontakte_leer = 0x7f1100ae;

    public static int kontakte_leer_hinweis = 0x7f1100af;

    public static int kopplung_erklaerung = 0x7f1100b0;

    public static int kopplung_titel = 0x7f1100b1;

    public static int kopplungscode = 0x7f1100b2;

    public static int lade_abgebrochen = 0x7f1100b3;

    public static int lade_angebot = 0x7f1100b4;

    public static int lade_fehler = 0x7f1100b5;

    public static int lade_fortschritt = 0x7f1100b6;

    public static int lade_geprueft = 0x7f1100b7;

    public static int lade_pruefsumme_falsch = 0x7f1100b8;

    public static int laden = 0x7f1100b9;

    public static int loeschen = 0x7f1100c3;

    public static int medien_aus_galerie = 0x7f1100c4;

    public static int medien_bild = 0x7f1100c5;

    public static int medien_foto_video = 0x7f1100c6;

    public static int medien_galerie = 0x7f1100c7;

    public static int medien_kamera = 0x7f1100c8;

    public static int medien_nichts = 0x7f1100c9;

    public static int medien_sprachnachricht = 0x7f1100ca;

    public static int medien_video = 0x7f1100cb;

    public static int mein_geraet = 0x7f1100cc;

    public static int mein_geraet_gekoppelt_seit = 0x7f1100cd;

    public static int mein_geraet_untertitel = 0x7f1100ce;

    public static int meine_guardians = 0x7f1100cf;

    public static int mikrofon_verboten = 0x7f1100d0;

    public static int mitglied_guardian = 0x7f1100d1;

    public static int mitglied_kind = 0x7f1100d2;

    public static int nachricht = 0x7f1100d3;

    public static int nein = 0x7f1100d4;

    public static int nest_ereignis_kontakt = 0x7f1100d5;

    public static int nest_ereignis_selbst = 0x7f1100d6;

    public static int nest_fuss = 0x7f1100d7;

    public static int nest_fuss_kontakt = 0x7f1100d8;

    public static int nest_hinweis = 0x7f1100d9;

    public static int nest_kontakte_leer = 0x7f1100da;

    public static int nest_liste = 0x7f1100db;

    public static int nest_liste_kontakt = 0x7f1100dc;

    public static int nicht_erlaubt = 0x7f1100dd;

    public static int nicht_gesendet_eins = 0x7f1100de;

    public static int nicht_gesendet_n = 0x7f1100df;

    public static int nicht_mehr_freigegeben = 0x7f1100e0;

    public static int nicht_mehr_verfuegbar = 0x7f1100e1;

    public static int nochmal = 0x7f1100e2;

    public static int oder = 0x7f1100e3;

    public static int pausieren = 0x7f1100e4;

    public static int pin_art_erklaerung = 0x7f1100e5;

    public static int pin_art_titel = 0x7f1100e6;

    public static int pin_art_wechseln = 0x7f1100e7;

    public static int pin_bilder = 0x7f1100e8;

    public static int pin_bilder_untertitel = 0x7f1100e9;

    public static int pin_eingeben = 0x7f1100ea;

    public static int pin_erste_eingabe = 0x7f1100eb;

    public static int pin_falsch = 0x7f1100ec;

    public static int pin_stimmt_nicht = 0x7f1100ed;

    public static int pin_titel = 0x7f1100ee;

    public static int pin_wiederholen = 0x7f1100ef;

    public static int pin_ziffern = 0x7f1100f0;

    public static int pin_ziffern_untertitel = 0x7f1100f1;

    public static int profil_entfernen = 0x7f1100f2;

    public static int profil_entfernen_folge_andere = 0x7f1100f3;

    public static int profil_entfernen_folge_chats = 0x7f1100f4;

    public static int profil_entfernen_folge_galerie = 0x7f1100f5;

    public static int profil_entfernen_hinweis = 0x7f1100f6;

    public static int profil_entfernen_titel = 0x7f1100f7;

    public static int profilwahl_titel = 0x7f1100f8;

    public static int project_id = 0x7f1100f9;

    public static int qr_hinweis = 0x7f1100fa;

    public static int qr_kein_code = 0x7f1100fb;

    public static int qr_scannen = 0x7f1100fc;

    public static int regel_bilder_videos = 0x7f1100fd;

    public static int regel_medienkontrolle = 0x7f1100fe;

    public static int regel_mitlesen = 0x7f1100ff;

    public static int regel_speichern = 0x7f110100;

    public static int regel_sprachnachrichten = 0x7f110101;

    public static int regel_text_immer = 0x7f110102;

    public static int senden = 0x7f110104;

    public static int speichern = 0x7f110105;

    public static int stimme_aufnehmen = 0x7f110107;

    public static int tab_chats = 0x7f110108;

    public static int tab_einstellungen = 0x7f110109;

    public static int tab_kontakte = 0x7f11010a;

    public static int version_installiert = 0x7f11010b;

    public static int verwerfen = 0x7f11010c;

    public static int video_zu_gross = 0x7f11010d;

    public static int video_zu_lang = 0x7f11010e;

    public static int video_zu_lang_eins = 0x7f11010f;

    public static int video_zu_lang_n = 0x7f110110;

    public static int vorschau_bild_n = 0x7f110111;

    public static int vorschau_video_n = 0x7f110112;

    public static int warten_auf_guardian = 0x7f110113;

    public static int warten_erklaerung = 0x7f110114;

    public static int wartet_auf_freigabe = 0x7f110115;

    public static int wartet_bei = 0x7f110116;

    public static int wartet_nicht_mehr = 0x7f110117;

    public static int weiter_warten = 0x7f110118;

    public static int weiteres_kind_koppeln = 0x7f110119;

    public static int wird_geladen = 0x7f11011a;

    public static int wird_vorbereitet = 0x7f11011b;

    public static int wird_vorbereitet_n = 0x7f11011c;

    public static int zaehlmarke_neu = 0x7f11011d;

    public static int zeichen_uebrig = 0x7f11011e;

    public static int zurueck = 0x7f11011f;

    public static int zustand_aktuell = 0x7f110120;

    public static int zustand_delivered = 0x7f110121;

    public static int zustand_kein_build = 0x7f110122;

    public static int zustand_nicht_gesendet = 0x7f110123;

    public static int zustand_nicht_gesendet_geloest = 0x7f110124;

    public static int zustand_nicht_pruefbar = 0x7f110125;

    public static int zustand_pending = 0x7f110126;

    public static int zustand_sent = 0x7f110127;

    public static int zustand_update = 0x7f110128;
  }

  public static final class style {
    private style() {}

    public static int Theme_Garvadex = 0x7f12010a;
  }
}
