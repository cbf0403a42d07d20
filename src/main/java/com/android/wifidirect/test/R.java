package com.android.wifidirect.test;

public final class R {
    public static final class attr {
        public static final int state_encrypted=0x7f010000;
    }

    public static final class color {
        public static final int layout_border_color=0x7f060001;
        public static final int status_bar_color=0x7f060000;
    }

    public static final class dimen {
        public static final int phone_list_height=0x7f070001;
        public static final int tablet_list_width=0x7f070000;
    }

    public static final class drawable {
        public static final int bt_incomming_file_notification=0x7f020000;
        public static final int btn_bg=0x7f020001;
        public static final int details_view=0x7f020002;
        public static final int download_done=0x7f020003;
        public static final int dropdown_ic_arrow_normal_holo_dark=0x7f020004;
        public static final int dropdown_normal_holo_dark=0x7f020005;
        public static final int ic_action_discover=0x7f020006;
        public static final int ic_action_on_off=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int ic_launcher30=0x7f020009;
        public static final int ic_mark_all=0x7f02000a;
        public static final int ic_mark_all_selected=0x7f02000b;
        public static final int ic_menu_cancel=0x7f02000c;
        public static final int ic_wifi_lock_signal_1=0x7f02000d;
        public static final int ic_wifi_lock_signal_2=0x7f02000e;
        public static final int ic_wifi_lock_signal_3=0x7f02000f;
        public static final int ic_wifi_lock_signal_4=0x7f020010;
        public static final int ic_wifi_signal_1=0x7f020011;
        public static final int ic_wifi_signal_2=0x7f020012;
        public static final int ic_wifi_signal_3=0x7f020013;
        public static final int ic_wifi_signal_4=0x7f020014;
        public static final int icon=0x7f020015;
        public static final int machine=0x7f020016;
        public static final int menu_markall_light=0x7f020017;
        public static final int menu_markall_selected_light=0x7f020018;
        public static final int section_header=0x7f020019;
        public static final int stat_notify_error=0x7f02001a;
        public static final int upload_done=0x7f02001b;
        public static final int wifi_signal=0x7f02001c;
        public static final int wifi_signal_lock=0x7f02001d;
        public static final int wifi_signal_open=0x7f02001e;
    }

    public static final class id {
        public static final int navigation_bar=0x7f0b0000;
        public static final int selection_all=0x7f0b0001;
        public static final int tapToSelectHint=0x7f0b0002;
        public static final int navigation_bar_main=0x7f0b0003;
        public static final int content=0x7f0b0004;
        public static final int btn_disconnect=0x7f0b0006;
        public static final int btn_connect=0x7f0b0005;
        public static final int btn_start_client=0x7f0b0007;
        public static final int device_address=0x7f0b0008;
        public static final int device_info=0x7f0b0009;
        public static final int group_ip=0x7f0b000b;
        public static final int group_owner=0x7f0b000a;
        public static final int status_bar=0x7f0b000c;
        public static final int status_text=0x7f0b000d;
        public static final int icon=0x7f0b000e;
        public static final int my_name=0x7f0b000f;
        public static final int my_status=0x7f0b0010;
        public static final int line1_view=0x7f0b0011;
        public static final int line2_view=0x7f0b0012;
        public static final int line3_view=0x7f0b0013;
        public static final int line4_view=0x7f0b0014;
        public static final int line5_view=0x7f0b0015;
        public static final int progress_percent=0x7f0b0016;
        public static final int progress_transfer=0x7f0b0017;
        public static final int frag_list=0x7f0b0018;
        public static final int newToastText=0x7f0b0019;
        public static final int no_transfers_view=0x7f0b001a;
        public static final int scanning_text=0x7f0b001b;
        public static final int scanning_progress=0x7f0b001c;
        public static final int signal=0x7f0b001d;
        public static final int device_name=0x7f0b001e;
        public static final int device_details=0x7f0b001f;
        public static final int appIcon=0x7f0b0020;
        public static final int description=0x7f0b0022;
        public static final int progress_text=0x7f0b0021;
        public static final int progress_bar=0x7f0b0023;
        public static final int deviceNameTitle=0x7f0b0024;
        public static final int unconnectDeviceName=0x7f0b0025;
        public static final int downloadListItemLayout=0x7f0b0026;
        public static final int select_checkbox=0x7f0b0027;
        public static final int transfer_icon=0x7f0b0028;
        public static final int transfer_title=0x7f0b002a;
        public static final int targetdevice=0x7f0b002b;
        public static final int down_text_layout=0x7f0b0029;
        public static final int complete_text=0x7f0b002d;
        public static final int complete_date=0x7f0b002c;
        public static final int list=0x7f0b002e;
        public static final int empty=0x7f0b002f;
        public static final int atn_direct_enable=0x7f0b0030;
        public static final int atn_direct_discover=0x7f0b0031;
        public static final int options_menu_delete=0x7f0b0032;
        public static final int transfer_menu_clear_all=0x7f0b0033;
        public static final int transfer_menu_open=0x7f0b0034;
        public static final int transfer_menu_clear=0x7f0b0035;
    }

    public static final class layout {
        public static final int action_mode=0x7f030000;
        public static final int action_mode_main=0x7f030001;
        public static final int confirm_dialog=0x7f030002;
        public static final int device_detail=0x7f030003;
        public static final int device_list=0x7f030004;
        public static final int device_lists=0x7f030005;
        public static final int file_transfer=0x7f030006;
        public static final int main=0x7f030007;
        public static final int new_toast=0x7f030008;
        public static final int no_transfers=0x7f030009;
        public static final int preference_empty_list=0x7f03000a;
        public static final int preference_progress_category=0x7f03000b;
        public static final int preference_widget_wifi_signal=0x7f03000c;
        public static final int row_devices=0x7f03000d;
        public static final int status_bar_ongoing_event_progress_bar=0x7f03000e;
        public static final int unconnect_device=0x7f03000f;
        public static final int wifi_transfer_item=0x7f030010;
        public static final int wifi_transfers_page=0x7f030011;
        public static final int word_add_picture_delete=0x7f030012;
    }

    public static final class menu {
        public static final int action_items=0x7f0a0000;
        public static final int operation=0x7f0a0001;
        public static final int transferhistory=0x7f0a0002;
        public static final int transferhistorycontextfinished=0x7f0a0003;
    }

    public static final class string {
        public static final int History=0x7f08007d;
        public static final int HistoryAndFiles=0x7f08007e;
        public static final int airplane_error_msg=0x7f080003;
        public static final int airplane_error_title=0x7f080002;
        public static final int app_name=0x7f080000;
        public static final int bt_error_btn_ok=0x7f080027;
        public static final int bt_sm_2_1=0x7f080038;
        public static final int bt_sm_2_2=0x7f08006e;
        public static final int bt_sm_2_3=0x7f08003b;
        public static final int bt_sm_2_7=0x7f08003a;
        public static final int bt_sm_2_8=0x7f08003c;
        public static final int bt_sm_2_9=0x7f080039;
        public static final int bt_toast_1=0x7f08005b;
        public static final int bt_toast_2=0x7f08005c;
        public static final int bt_toast_3=0x7f08005d;
        public static final int bt_toast_4=0x7f08005e;
        public static final int bt_toast_5=0x7f08005f;
        public static final int bt_toast_6=0x7f080060;
        public static final int clearHistory=0x7f080080;
        public static final int client_text=0x7f080012;
        public static final int connect_peer_button=0x7f08000c;
        public static final int delete=0x7f080083;
        public static final int deleteHistoryHint=0x7f08007f;
        public static final int delete_all=0x7f080082;
        public static final int device_picker=0x7f080005;
        public static final int disconnect_peer_button=0x7f08000d;
        public static final int discover_peers_button=0x7f08000b;
        public static final int download_cancel=0x7f080043;
        public static final int download_fail_line1=0x7f080047;
        public static final int download_fail_line2=0x7f080048;
        public static final int download_fail_line3=0x7f080049;
        public static final int download_fail_ok=0x7f08004a;
        public static final int download_line1=0x7f08003e;
        public static final int download_line2=0x7f08003f;
        public static final int download_line3=0x7f080040;
        public static final int download_line4=0x7f080041;
        public static final int download_line5=0x7f080042;
        public static final int download_ok=0x7f080044;
        public static final int download_succ_line5=0x7f08004b;
        public static final int download_succ_ok=0x7f08004c;
        public static final int download_success=0x7f080062;
        public static final int download_title=0x7f08003d;
        public static final int empty=0x7f08000f;
        public static final int empty_message=0x7f080013;
        public static final int enable_p2p_button=0x7f08000a;
        public static final int get_file_button=0x7f08000e;
        public static final int group_owner_text=0x7f080015;
        public static final int hasselectedhint=0x7f08007c;
        public static final int inbound_history_title=0x7f080064;
        public static final int inbound_noti_title=0x7f08001c;
        public static final int incoming_file_confirm_Notification_caption=0x7f08001f;
        public static final int incoming_file_confirm_Notification_title=0x7f08001e;
        public static final int incoming_file_confirm_cancel=0x7f080023;
        public static final int incoming_file_confirm_content=0x7f080022;
        public static final int incoming_file_confirm_ok=0x7f080024;
        public static final int incoming_file_confirm_timeout_content=0x7f080026;
        public static final int incoming_file_confirm_timeout_ok=0x7f080025;
        public static final int incoming_file_confirm_title=0x7f080021;
        public static final int incoming_file_toast_msg=0x7f080020;
        public static final int label_me=0x7f080016;
        public static final int label_peers=0x7f080017;
        public static final int no=0x7f080011;
        public static final int no_transfers=0x7f080068;
        public static final int not_exist_file=0x7f080029;
        public static final int not_exist_file_desc=0x7f08002a;
        public static final int noti_caption=0x7f08001d;
        public static final int notification_received=0x7f08006b;
        public static final int notification_receiving=0x7f08001a;
        public static final int notification_sending=0x7f080019;
        public static final int notification_sent=0x7f08006a;
        public static final int notification_sent_fail=0x7f080069;
        public static final int outbound_history_title=0x7f080063;
        public static final int outbound_noti_title=0x7f08001b;
        public static final int p2p_off_warning=0x7f080014;
        public static final int permdesc_wifiShareManager=0x7f08006f;
        public static final int permlab_wifiShareManager=0x7f080070;
        public static final int process=0x7f08007a;
        public static final int progress_scanning=0x7f080008;
        public static final int select_all=0x7f080081;
        public static final int status_canceled=0x7f08002c;
        public static final int status_connection_error=0x7f080035;
        public static final int status_error_exchange=0x7f08002d;
        public static final int status_file_error=0x7f080033;
        public static final int status_forbidden=0x7f080032;
        public static final int status_no_sd_card=0x7f080034;
        public static final int status_not_accept=0x7f080031;
        public static final int status_pending=0x7f08002e;
        public static final int status_protocol_error=0x7f080036;
        public static final int status_running=0x7f08002f;
        public static final int status_success=0x7f080030;
        public static final int status_unknown_error=0x7f080037;
        public static final int taptoselecthint=0x7f08007b;
        public static final int transfer_clear_dlg_msg=0x7f08006c;
        public static final int transfer_clear_dlg_title=0x7f08006d;
        public static final int transfer_menu_clear=0x7f080067;
        public static final int transfer_menu_clear_all=0x7f080065;
        public static final int transfer_menu_open=0x7f080066;
        public static final int trashAll=0x7f080085;
        public static final int trashString=0x7f080084;
        public static final int unknown_file=0x7f080018;
        public static final int unknown_file_desc=0x7f08002b;
        public static final int upload_fail_cancel=0x7f08005a;
        public static final int upload_fail_line1=0x7f080057;
        public static final int upload_fail_line1_2=0x7f080058;
        public static final int upload_fail_ok=0x7f080059;
        public static final int upload_line1=0x7f08004d;
        public static final int upload_line3=0x7f08004e;
        public static final int upload_line5=0x7f08004f;
        public static final int upload_succ_line5=0x7f080050;
        public static final int upload_succ_ok=0x7f080051;
        public static final int upload_success=0x7f080061;
        public static final int vcardfile_is_processing=0x7f080076;
        public static final int vcardfile_process_failed=0x7f080078;
        public static final int vcardfile_processed=0x7f080077;
        public static final int wifiDirectDeviceName=0x7f080046;
        public static final int wifiDirectTitle=0x7f080045;
        public static final int wifiDirect_Connection_failed=0x7f080079;
        public static final int wifiDirect_enable_cancel=0x7f080055;
        public static final int wifiDirect_enable_content=0x7f080053;
        public static final int wifiDirect_enable_ok=0x7f080056;
        public static final int wifiDirect_enable_title=0x7f080052;
        public static final int wifi_enable_content=0x7f080054;
        public static final int wifi_no_devices_found=0x7f080009;
        public static final int wifi_p2p_menu_advanced=0x7f080074;
        public static final int wifi_p2p_menu_create_group=0x7f080072;
        public static final int wifi_p2p_menu_enable=0x7f080075;
        public static final int wifi_p2p_menu_remove_group=0x7f080073;
        public static final int wifi_p2p_menu_search=0x7f080071;
        public static final int wifi_preference_found_devices=0x7f080006;
        public static final int wifi_preference_other_title=0x7f080007;
        public static final int wifi_share_file_name=0x7f080004;
        public static final int wifi_share_picker_label=0x7f080001;
        public static final int wifidirect_deviceunconnect_cancel=0x7f080028;
        public static final int wifishareopp_live_folder=0x7f080086;
        public static final int yes=0x7f080010;
    }

    public static final class style {
        public static final int activity_dialog_theme=0x7f090000;
    }

    public static final class xml {
        public static final int wifi_p2p_settings=0x7f040000;
    }

    public static final class array {
        public static final int wifi_p2p_status=0x7f050000;
    }

    public static final class styleable {
        public static final int[] WifiEncryptionState= {0x7f010000};
        public static final int WifiEncryptionState_state_encrypted=0;
    }
}
