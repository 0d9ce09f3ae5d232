package com.samsung.android.app.FileShareClient;

public final class R {
    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_width = 0x7f050001;
        public static final int activity_width_land = 0x7f050000;
    }

    public static final class drawable {
        public static final int device_icon_background = 0x7f020000;
        public static final int fileshare_amr_thumb = 0x7f020001;
        public static final int fileshare_doc_thumb = 0x7f020002;
        public static final int fileshare_eml_thumb = 0x7f020003;
        public static final int fileshare_eml_thumb_att = 0x7f020004;
        public static final int fileshare_etc_thumb = 0x7f020005;
        public static final int fileshare_failed_thumb = 0x7f020006;
        public static final int fileshare_image_thumb = 0x7f020007;
        public static final int fileshare_music_thumb = 0x7f020008;
        public static final int fileshare_vcalender_thumb = 0x7f020009;
        public static final int fileshare_vcard_thumb = 0x7f02000a;
        public static final int fileshare_video_palyicon = 0x7f02000b;
        public static final int fileshare_video_playicon = 0x7f02000c;
        public static final int fileshare_video_thumb = 0x7f02000d;
        public static final int ic_wifi_direct_audio = 0x7f02000e;
        public static final int ic_wifi_direct_camera = 0x7f02000f;
        public static final int ic_wifi_direct_computer = 0x7f020010;
        public static final int ic_wifi_direct_displays = 0x7f020011;
        public static final int ic_wifi_direct_game_deivces = 0x7f020012;
        public static final int ic_wifi_direct_input_device = 0x7f020013;
        public static final int ic_wifi_direct_multimedia = 0x7f020014;
        public static final int ic_wifi_direct_network_infra = 0x7f020015;
        public static final int ic_wifi_direct_printer = 0x7f020016;
        public static final int ic_wifi_direct_storage = 0x7f020017;
        public static final int ic_wifi_direct_telephone = 0x7f020018;
        public static final int image_border = 0x7f020019;
        public static final int tw_fullscreen_background_dark = 0x7f02001a;
        public static final int tw_fullscreen_background_left_dark = 0x7f02001b;
        public static final int tw_fullscreen_background_left_light = 0x7f02001c;
        public static final int tw_fullscreen_background_right_dark = 0x7f02001d;
        public static final int tw_fullscreen_background_right_light = 0x7f02001e;
        public static final int tw_list_pressed = 0x7f02001f;
    }

    public static final class id {
        public static final int blank_layout = 0x7f08001c;
        public static final int border_imageView = 0x7f08003b;
        public static final int center_container = 0x7f08001e;
        public static final int complete_item_left_layout = 0x7f08000d;
        public static final int complete_item_middle_layout = 0x7f08000f;
        public static final int connecting_progress = 0x7f080011;
        public static final int count_textView = 0x7f08001a;
        public static final int device_type_imageView = 0x7f08000e;
        public static final int dialogLinearLayout1 = 0x7f080001;
        public static final int dialogLinearLayout2 = 0x7f080003;
        public static final int dialogScrollView1 = 0x7f080000;
        public static final int dialogScrollView2 = 0x7f080002;
        public static final int dialog_item_fileName = 0x7f080037;
        public static final int dialog_item_filesize = 0x7f080039;
        public static final int dialog_item_filetype = 0x7f080038;
        public static final int dialog_item_textView = 0x7f080036;
        public static final int divider = 0x7f080013;
        public static final int fileName_textview = 0x7f080006;
        public static final int item_complete = 0x7f080022;
        public static final int item_progress = 0x7f08000c;
        public static final int left_container = 0x7f08001d;
        public static final int linearLayout3 = 0x7f08002f;
        public static final int listAdapter_fileName_textView = 0x7f08003d;
        public static final int listAdapter_fileSize_textView = 0x7f08003f;
        public static final int listAdapter_fileStatus_textView = 0x7f08003e;
        public static final int outbound_fragment = 0x7f08001f;
        public static final int outbound_progressRate_textView = 0x7f080009;
        public static final int outbound_status_layout = 0x7f080004;
        public static final int outbound_subheader = 0x7f08000a;
        public static final int outbound_upload_progressBar = 0x7f080008;
        public static final int outbound_uploadicon_imageView = 0x7f080015;
        public static final int progressRate_textView = 0x7f08001b;
        public static final int progress_item_left_layout = 0x7f080014;
        public static final int progress_item_middle_layout = 0x7f080016;
        public static final int receiverName_textView1 = 0x7f080017;
        public static final int receiverName_textView2 = 0x7f080010;
        public static final int receiver_complete_item_middle_layout = 0x7f080028;
        public static final int receiver_connecting_progress = 0x7f08002a;
        public static final int receiver_count_textView = 0x7f080034;
        public static final int receiver_currentFileName_textInfo1 = 0x7f080030;
        public static final int receiver_currentFileName_textInfo2 = 0x7f080031;
        public static final int receiver_currentFileName_textView1 = 0x7f08002e;
        public static final int receiver_currentFileName_textView2 = 0x7f080029;
        public static final int receiver_fragment = 0x7f080020;
        public static final int receiver_item_complete = 0x7f080025;
        public static final int receiver_item_progress = 0x7f080024;
        public static final int receiver_layout = 0x7f080019;
        public static final int receiver_progressRate_textView = 0x7f080035;
        public static final int receiver_progress_item_middle_layout = 0x7f08002d;
        public static final int receiver_receiver_layout = 0x7f080033;
        public static final int receiver_status_layout = 0x7f080023;
        public static final int receiver_subheader = 0x7f080026;
        public static final int receiver_transferInfo_textView = 0x7f08002b;
        public static final int receiver_upload_progressBar = 0x7f080032;
        public static final int right_container = 0x7f080021;
        public static final int sendingFiles_TextView = 0x7f08000b;
        public static final int sendingFiles_listView = 0x7f080027;
        public static final int skip_dialog = 0x7f080040;
        public static final int thumbNail_imageView = 0x7f08003a;
        public static final int totalsize_text = 0x7f08002c;
        public static final int totalsize_textView = 0x7f080007;
        public static final int totalstatus_textview = 0x7f080005;
        public static final int transferInfo_textView = 0x7f080012;
        public static final int upload_progressBar = 0x7f080018;
        public static final int videoThumbnail_imageView = 0x7f08003c;
    }

    public static final class layout {
        public static final int outbound_filelist_dialog = 0x7f040000;
        public static final int outbound_fragment = 0x7f040001;
        public static final int outbound_item_complete = 0x7f040002;
        public static final int outbound_item_progress = 0x7f040003;
        public static final int outbound_layout = 0x7f040004;
        public static final int outbound_list_item_adapter = 0x7f040005;
        public static final int receiver_fragment = 0x7f040006;
        public static final int receiver_item_complete = 0x7f040007;
        public static final int receiver_item_progress = 0x7f040008;
        public static final int receiver_list_dialog_item = 0x7f040009;
        public static final int receiver_list_dialog_layout = 0x7f04000a;
        public static final int receiver_list_item_adapter = 0x7f04000b;
        public static final int turnon_wifi_checkbox = 0x7f04000c;
    }

    public static final class mipmap {
        public static final int wireless = 0x7f030000;
    }

    public static final class string {
        public static final int all_file_transfers_will_be_canceled = 0x7f06001d;
        public static final int cancel = 0x7f060000;
        public static final int cancel_all = 0x7f060015;
        public static final int cancel_all_transfer = 0x7f060001;
        public static final int cancel_connection = 0x7f060016;
        public static final int cancel_connection_popup = 0x7f06001e;
        public static final int cancel_connection_popup_multiple = 0x7f06001f;
        public static final int cancel_transfer = 0x7f060002;
        public static final int checking_files_to_send_ing = 0x7f060003;
        public static final int clear_history = 0x7f060017;
        public static final int connected = 0x7f060029;
        public static final int connecting = 0x7f06002a;
        public static final int connection_failed = 0x7f06002d;
        public static final int do_not_show_again = 0x7f060020;
        public static final int failed = 0x7f06002e;
        public static final int failed_to_generate_data = 0x7f060004;
        public static final int failed_to_send_file = 0x7f06002f;
        public static final int failed_to_send_file_toast = 0x7f060030;
        public static final int failed_to_send_some_files = 0x7f060031;
        public static final int failed_to_send_the_file = 0x7f060021;
        public static final int file_details = 0x7f060006;
        public static final int file_ps = 0x7f06001a;
        public static final int file_sending_completed = 0x7f060032;
        public static final int file_sending_completed_toast = 0x7f060033;
        public static final int file_sent_to_ps = 0x7f060034;
        public static final int file_share_service_not_available = 0x7f060036;
        public static final int file_size_pd = 0x7f06001b;
        public static final int file_transfer = 0x7f060005;
        public static final int file_type_ps = 0x7f06001c;
        public static final int files = 0x7f060007;
        public static final int files_sent_to_ps = 0x7f060035;
        public static final int guide_to_connect_to_device = 0x7f06002c;
        public static final int hotspot_already_turn_on_usc = 0x7f060023;
        public static final int hotspot_alreay_turn_on = 0x7f060022;
        public static final int ok = 0x7f060008;
        public static final int outbound_transfer = 0x7f060009;
        public static final int pd_cancelled = 0x7f060037;
        public static final int pd_failed = 0x7f060038;
        public static final int pd_more = 0x7f06000a;
        public static final int pd_sent = 0x7f060039;
        public static final int permission_description = 0x7f060041;
        public static final int permission_label = 0x7f060040;
        public static final int ps_and_pd_1_more_file = 0x7f06000d;
        public static final int ps_and_pd_more = 0x7f06000b;
        public static final int ps_and_pd_more_files = 0x7f06000c;
        public static final int resend_failed_files = 0x7f060018;
        public static final int resend_failed_files_to_device = 0x7f060024;
        public static final int resend_files = 0x7f060019;
        public static final int retry = 0x7f06000e;
        public static final int saved_file_name = 0x7f060042;
        public static final int sending = 0x7f06003a;
        public static final int sending_cancelled = 0x7f06003b;
        public static final int sending_files = 0x7f06000f;
        public static final int sending_files_to = 0x7f060010;
        public static final int sending_ps_ing = 0x7f060011;
        public static final int sent = 0x7f06003c;
        public static final int stms_appgroup = 0x7f060044;
        public static final int stms_version = 0x7f060043;
        public static final int to_resend_failed_files_to_ps_currently_connected_devices_will_be_disconnected = 0x7f060025;
        public static final int total = 0x7f060012;
        public static final int transfer_will_be_cancelled = 0x7f060026;
        public static final int turn_on_wifi = 0x7f060027;
        public static final int unable_to_connect_to_device = 0x7f06002b;
        public static final int unable_to_share_toast = 0x7f06003e;
        public static final int waiting_to_send_files_ing = 0x7f060013;
        public static final int waiting_to_send_files_ing_toast = 0x7f060014;
        public static final int wating_to_be_sent = 0x7f06003d;
        public static final int wifi_direct = 0x7f06003f;
        public static final int your_outgoing_transfer_history_will_be_cleared = 0x7f060028;
    }

    public static final class style {
        public static final int DeviceList = 0x7f07001d;
        public static final int DialogLayout = 0x7f07000f;
        public static final int DialogText = 0x7f07001c;
        public static final int FileListLayout1 = 0x7f070010;
        public static final int FileListLayout2 = 0x7f070011;
        public static final int HorizontalLayout = 0x7f070006;
        public static final int LargeFont = 0x7f070013;
        public static final int Layout0 = 0x7f070002;
        public static final int Layout1 = 0x7f070003;
        public static final int Layout2 = 0x7f070004;
        public static final int Layout3 = 0x7f070005;
        public static final int ListBackground = 0x7f070016;
        public static final int MediumFont = 0x7f070014;
        public static final int My_AlertDialog = 0x7f070001;
        public static final int OutboundListAdapterLayout = 0x7f07000a;
        public static final int OutboundListDivider = 0x7f07000e;
        public static final int OutboundThumbnailImage = 0x7f07001e;
        public static final int ReceiverListAdapterLayout = 0x7f07000b;
        public static final int ReceiverThumbnailImage = 0x7f07001f;
        public static final int RecieverListDivider = 0x7f07000d;
        public static final int SectionDivider = 0x7f07000c;
        public static final int StatusLayout = 0x7f070008;
        public static final int SubHeader = 0x7f07001a;
        public static final int SubHeaderText = 0x7f07001b;
        public static final int SubText1 = 0x7f070018;
        public static final int SubText2 = 0x7f070019;
        public static final int SubtitleFont = 0x7f070015;
        public static final int Text = 0x7f070012;
        public static final int Theme_App = 0x7f070000;
        public static final int ThumbnailLayout = 0x7f070009;
        public static final int TitleText = 0x7f070017;
        public static final int VerticalLayout = 0x7f070007;
        public static final int VideoThumbNailPlayImage = 0x7f070020;
    }

}
