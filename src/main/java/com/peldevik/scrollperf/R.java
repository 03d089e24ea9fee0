package com.peldevik.scrollperf;

public final class R {
    public static final class array {
        public static final int ListItems=0x7f040000;
        public static final int album_file_list=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int charcoal_gray=0x7f060000;
        public static final int custom_text_gray=0x7f060001;
    }
    public static final class dimen {
        public static final int graph_height=0x7f070000;
        public static final int grid_column_width=0x7f070001;
    }
    public static final class drawable {
        public static final int adobe_air=0x7f020000;
        public static final int audio=0x7f020001;
        public static final int books=0x7f020002;
        public static final int border=0x7f020003;
        public static final int browser=0x7f020004;
        public static final int bt_share=0x7f020005;
        public static final int button_style=0x7f020006;
        public static final int calculator=0x7f020007;
        public static final int calendar=0x7f020008;
        public static final int camera=0x7f020009;
        public static final int chrome=0x7f02000a;
        public static final int clock=0x7f02000b;
        public static final int contacts=0x7f02000c;
        public static final int currents=0x7f02000d;
        public static final int drive=0x7f02000e;
        public static final int earth=0x7f02000f;
        public static final int email=0x7f020010;
        public static final int encryption=0x7f020011;
        public static final int gallery=0x7f020012;
        public static final int gmail=0x7f020013;
        public static final int google=0x7f020014;
        public static final int grayscale=0x7f020015;
        public static final int ic_bt_cellphone=0x7f020016;
        public static final int ic_bt_headphones_a2dp=0x7f020017;
        public static final int ic_bt_keyboard_hid=0x7f020018;
        public static final int ic_menu_add=0x7f020019;
        public static final int ic_search_api_holo_light=0x7f02001a;
        public static final int ic_settings_about=0x7f02001b;
        public static final int ic_settings_accessibility=0x7f02001c;
        public static final int ic_settings_applications=0x7f02001d;
        public static final int ic_settings_backup=0x7f02001e;
        public static final int ic_settings_battery=0x7f02001f;
        public static final int ic_settings_bluetooth=0x7f020020;
        public static final int ic_settings_data_usage=0x7f020021;
        public static final int ic_settings_date_time=0x7f020022;
        public static final int ic_settings_development=0x7f020023;
        public static final int ic_settings_display=0x7f020024;
        public static final int ic_settings_dock=0x7f020025;
        public static final int ic_settings_hdmi=0x7f020026;
        public static final int ic_settings_hotspot=0x7f020027;
        public static final int ic_settings_language=0x7f020028;
        public static final int ic_settings_location=0x7f020029;
        public static final int ic_settings_multiuser=0x7f02002a;
        public static final int ic_settings_nfc=0x7f02002b;
        public static final int ic_settings_security=0x7f02002c;
        public static final int ic_settings_sensor_calibration=0x7f02002d;
        public static final int ic_settings_sound=0x7f02002e;
        public static final int ic_settings_storage=0x7f02002f;
        public static final int ic_settings_sync=0x7f020030;
        public static final int ic_settings_wireless=0x7f020031;
        public static final int icon=0x7f020032;
        public static final int image1=0x7f020033;
        public static final int image10=0x7f020034;
        public static final int image2=0x7f020035;
        public static final int image3=0x7f020036;
        public static final int image4=0x7f020037;
        public static final int image5=0x7f020038;
        public static final int image6=0x7f020039;
        public static final int image7=0x7f02003a;
        public static final int image8=0x7f02003b;
        public static final int image9=0x7f02003c;
        public static final int image_zoom=0x7f02003d;
        public static final int intel_camera=0x7f02003e;
        public static final int jpeg_icon=0x7f02003f;
        public static final int latitude=0x7f020040;
        public static final int launcher=0x7f020041;
        public static final int left=0x7f020042;
        public static final int lock=0x7f020043;
        public static final int magazines=0x7f020044;
        public static final int maps=0x7f020045;
        public static final int messenger=0x7f020046;
        public static final int moviestudio=0x7f020047;
        public static final int music=0x7f020048;
        public static final int navigation=0x7f020049;
        public static final int news_weather=0x7f02004a;
        public static final int orkut=0x7f02004b;
        public static final int phone=0x7f02004c;
        public static final int piny=0x7f02004d;
        public static final int places=0x7f02004e;
        public static final int play_music=0x7f02004f;
        public static final int play_store=0x7f020050;
        public static final int plus=0x7f020051;
        public static final int right=0x7f020052;
        public static final int sepia=0x7f020053;
        public static final int settings=0x7f020054;
        public static final int sharpen=0x7f020055;
        public static final int shopper=0x7f020056;
        public static final int sms=0x7f020057;
        public static final int social_gallery=0x7f020058;
        public static final int talk=0x7f020059;
        public static final int talk_back=0x7f02005a;
        public static final int translate=0x7f02005b;
        public static final int video=0x7f02005c;
        public static final int video2=0x7f02005d;
        public static final int video_reel=0x7f02005e;
        public static final int vintage=0x7f02005f;
        public static final int voice_search=0x7f020060;
        public static final int webp_icon=0x7f020061;
        public static final int youtube=0x7f020062;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f090016;
        public static final int Product=0x7f09001f;
        public static final int SlideShowImageGrid=0x7f090007;
        public static final int action_settings=0x7f090029;
        public static final int allapps=0x7f090018;
        public static final int app_icon=0x7f090000;
        public static final int app_status=0x7f09000b;
        public static final int app_title=0x7f090001;
        public static final int arrow=0x7f09000e;
        public static final int benchmark_workload=0x7f09000f;
        public static final int botrow=0x7f090012;
        public static final int bottomrow=0x7f090019;
        public static final int continue_button=0x7f090006;
        public static final int detect_button=0x7f090014;
        public static final int effect=0x7f090010;
        public static final int encryption=0x7f09000d;
        public static final int faceDetectImageGrid=0x7f090015;
        public static final int first_screen=0x7f090002;
        public static final int gallery=0x7f090017;
        public static final int graphrow=0x7f090020;
        public static final int grayscale_button=0x7f09001e;
        public static final int image=0x7f090013;
        public static final int imageview=0x7f090024;
        public static final int layout_for_image=0x7f090011;
        public static final int list_image=0x7f090026;
        public static final int list_text=0x7f090027;
        public static final int media=0x7f09000c;
        public static final int myListView=0x7f090025;
        public static final int photosPerSec=0x7f090021;
        public static final int progressBar=0x7f090008;
        public static final int progressBar1=0x7f09001a;
        public static final int result=0x7f090023;
        public static final int select_all_button=0x7f090004;
        public static final int select_none_button=0x7f090005;
        public static final int sepia_button=0x7f09001b;
        public static final int sharpen_button=0x7f09001d;
        public static final int staticPhotosPerSec=0x7f090022;
        public static final int thumbImageView=0x7f090009;
        public static final int thumbText=0x7f09000a;
        public static final int toprow=0x7f090003;
        public static final int vintage_button=0x7f09001c;
        public static final int webview1=0x7f090028;
    }
    public static final class layout {
        public static final int application_layout=0x7f030000;
        public static final int encrypt_first_screen=0x7f030001;
        public static final int encrypt_gridcell=0x7f030002;
        public static final int encrypt_main=0x7f030003;
        public static final int facedetect_activity_image_display=0x7f030004;
        public static final int facedetect_gridcell=0x7f030005;
        public static final int facedetect_main_display=0x7f030006;
        public static final int gallery=0x7f030007;
        public static final int grid_view=0x7f030008;
        public static final int image_effects_first_screen=0x7f030009;
        public static final int image_effects_gridcell=0x7f03000a;
        public static final int image_effects_main=0x7f03000b;
        public static final int image_effects_results=0x7f03000c;
        public static final int imageview=0x7f03000d;
        public static final int list=0x7f03000e;
        public static final int list_row=0x7f03000f;
        public static final int slideshow_first_screen=0x7f030010;
        public static final int slideshow_gridcell=0x7f030011;
        public static final int slideshow_main=0x7f030012;
        public static final int slideshow_results=0x7f030013;
        public static final int webiew=0x7f030014;
    }
    public static final class menu {
        public static final int facedetect_image_display=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f050000;
        public static final int adobe_air=0x7f050001;
        public static final int app_name=0x7f050002;
        public static final int apply_effect=0x7f050003;
        public static final int apply_photo_effects=0x7f050004;
        public static final int applying=0x7f050005;
        public static final int applying_photo_effects=0x7f050006;
        public static final int architecture_not_supported=0x7f050007;
        public static final int benchmark_app_name=0x7f050008;
        public static final int bluetooth=0x7f050009;
        public static final int books=0x7f05000a;
        public static final int browser=0x7f05000b;
        public static final int browser_scroll=0x7f05000c;
        public static final int calculator=0x7f05000d;
        public static final int calendar=0x7f05000e;
        public static final int camera=0x7f05000f;
        public static final int chrome=0x7f050010;
        public static final int clock=0x7f050011;
        public static final int collage=0x7f050012;
        public static final int collage_persec=0x7f050013;
        public static final int contacts=0x7f050014;
        public static final int create_collage=0x7f050015;
        public static final int create_photo_collages=0x7f050016;
        public static final int create_slideshow=0x7f050017;
        public static final int creating_collage=0x7f050018;
        public static final int currents=0x7f050019;
        public static final int decrypt=0x7f05001a;
        public static final int decrypting=0x7f05001b;
        public static final int detect_faces_to_organize_photos=0x7f05001c;
        public static final int detect_text=0x7f05001d;
        public static final int displaying_images=0x7f05001e;
        public static final int drive=0x7f05001f;
        public static final int earth=0x7f050020;
        public static final int email=0x7f050021;
        public static final int encoding_video_elapsed_time=0x7f050022;
        public static final int encrypt=0x7f050023;
        public static final int encrypt_personal_content=0x7f050024;
        public static final int encrypting=0x7f050025;
        public static final int face_detect=0x7f050026;
        public static final int face_detection_in_progress=0x7f050027;
        public static final int faces_detected=0x7f050028;
        public static final int faces_not_detected=0x7f050029;
        public static final int files=0x7f05002a;
        public static final int gallery=0x7f05002b;
        public static final int gallery_scroll=0x7f05002c;
        public static final int generating_video=0x7f05002d;
        public static final int gmail=0x7f05002e;
        public static final int google=0x7f05002f;
        public static final int google_plus=0x7f050030;
        public static final int grayscale=0x7f050031;
        public static final int grid_scroll=0x7f050032;
        public static final int invalid=0x7f050033;
        public static final int invert=0x7f050034;
        public static final int jpeg=0x7f050035;
        public static final int latitude=0x7f050036;
        public static final int launcher=0x7f050037;
        public static final int list_scroll=0x7f050038;
        public static final int magazines=0x7f050039;
        public static final int maps=0x7f05003a;
        public static final int messaging=0x7f05003b;
        public static final int messenger=0x7f05003c;
        public static final int movie_studio=0x7f05003d;
        public static final int music=0x7f05003e;
        public static final int navigation=0x7f05003f;
        public static final int news=0x7f050040;
        public static final int of=0x7f050041;
        public static final int orkut=0x7f050042;
        public static final int phone=0x7f050043;
        public static final int photos_persec=0x7f050044;
        public static final int piny=0x7f050045;
        public static final int places=0x7f050046;
        public static final int play_music=0x7f050047;
        public static final int play_store=0x7f050048;
        public static final int reading_image=0x7f050049;
        public static final int rotation=0x7f05004a;
        public static final int select_all=0x7f05004b;
        public static final int select_none=0x7f05004c;
        public static final int sepia=0x7f05004d;
        public static final int settings=0x7f05004e;
        public static final int sharpen=0x7f05004f;
        public static final int shopper=0x7f050050;
        public static final int snow=0x7f050051;
        public static final int social_camera=0x7f050052;
        public static final int social_gallery=0x7f050053;
        public static final int start_encrypt=0x7f050054;
        public static final int talk=0x7f050055;
        public static final int talk_back=0x7f050056;
        public static final int tint_brightness=0x7f050057;
        public static final int title_message=0x7f050058;
        public static final int translate=0x7f050059;
        public static final int video=0x7f05005a;
        public static final int vignette=0x7f05005b;
        public static final int vintage=0x7f05005c;
        public static final int voice_search=0x7f05005d;
        public static final int webp=0x7f05005e;
        public static final int youtube=0x7f05005f;
        public static final int zoom_and_pinch=0x7f050060;
    }
    public static final class styleable {
        /** Attributes that can be used with a TouchStress.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #TouchStress_android_galleryItemBackground com.peldevik.scrollperf:android_galleryItemBackground}</code></td><td></td></tr>
           </table>
           @see #TouchStress_android_galleryItemBackground
         */
        public static final int[] TouchStress = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #TouchStress} array.


          <p>Description of a background drawable to be used for the
                gallery items.
        @attr name android:galleryItemBackground
        */
        public static final int TouchStress_android_galleryItemBackground = 0;
    }
}
