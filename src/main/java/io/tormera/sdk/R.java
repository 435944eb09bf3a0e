package io.tormera.sdk;

public final class R {
  private R() {}

  public static final class color {
    public static final int pg_banner_background_color = 2131100603;

    public static final int pg_banner_on_background_color = 2131100604;

    public static final int pg_banner_on_primary_color = 2131100605;

    public static final int pg_banner_primary_color = 2131100606;

    private color() {}
  }

  public static final class dimen {
    public static final int banner_ad_height = 2131165290;

    public static final int banner_ad_view_get_text_size = 2131165291;

    public static final int banner_ad_view_get_vertical_margin = 2131165292;

    public static final int banner_ad_view_icon_size = 2131165293;

    public static final int banner_ad_view_margin = 2131165294;

    public static final int banner_ad_view_rounded_corners = 2131165295;

    public static final int banner_ad_view_text_size = 2131165296;

    public static final int banner_ad_width = 2131165297;

    private dimen() {}
  }

  public static final class drawable {
    public static final int baseline_chevron_left = 2131230912;

    public static final int baseline_close = 2131230913;

    public static final int baseline_notification = 2131230914;

    public static final int close = 2131231094;

    public static final int info = 2131231347;

    public static final int next_reward = 2131231578;

    public static final int no_connection = 2131231579;

    public static final int tormera_ad_rounded = 2131231596;

    public static final int reward = 2131231608;

    public static final int reward_circle = 2131231609;

    public static final int round_button_bg = 2131231610;

    public static final int rounded_outline = 2131231611;

    public static final int skip = 2131231612;

    public static final int sound = 2131231613;

    public static final int sound_off = 2131231614;

    private drawable() {}
  }

  public static final class id {
    public static final int app_icon_tv = 2131361914;

    public static final int app_name_tv = 2131361916;

    public static final int get_fl = 2131362260;

    public static final int get_iv = 2131362261;

    public static final int get_tv = 2131362262;

    public static final int pg_banner_root_view = 2131362995;

    private id() {}
  }

  public static final class layout {
    public static final int tormera_ad_view = 2131558870;

    private layout() {}
  }

  public static final class plurals {
    public static final int claim_rewards = 2131820544;

    public static final int claim_rewards_earned = 2131820545;

    private plurals() {}
  }

  public static final class raw {
    public static final int confetti = 2131886083;

    public static final int confetti_landscape = 2131886084;

    public static final int htmljsbridge = 2131886087;

    public static final int mobile_survey_inline_prototype = 2131886089;

    public static final int playable_ad = 2131886095;

    private raw() {}
  }

  public static final class string {
    public static final int browser_no_connection = 2131951723;

    public static final int buy = 2131951729;

    public static final int buy_for = 2131951730;

    public static final int claim_reward_online = 2131951744;

    public static final int claim_reward_unavailable_message = 2131951745;

    public static final int claim_reward_unavailable_title = 2131951746;

    public static final int claim_rewards_error_ad_showing = 2131951747;

    public static final int claim_rewards_error_force_closed_by_application = 2131951748;

    public static final int claim_rewards_error_force_closed_by_system = 2131951749;

    public static final int claim_rewards_error_internal_error = 2131951750;

    public static final int claim_rewards_error_no_connection = 2131951751;

    public static final int claim_rewards_error_no_unclaimed_rewards = 2131951752;

    public static final int claim_rewards_error_not_initialized = 2131951753;

    public static final int close_and_lose_reward = 2131951755;

    public static final int continue_watching = 2131951876;

    public static final int device_type = 2131951886;

    public static final int init_error_internal_error = 2131952011;

    public static final int init_error_invalid_api_key_for_bundle_id = 2131952012;

    public static final int init_error_invalid_api_key_format = 2131952013;

    public static final int install = 2131952014;

    public static final int lose_reward = 2131952020;

    public static final int no_thank_you = 2131952177;

    public static final int ok = 2131952192;

    public static final int privacy_first = 2131952203;

    public static final int privacy_last = 2131952204;

    public static final int privacy_policy = 2131952205;

    public static final int privacy_policy_link = 2131952206;

    public static final int purchase_after_claim = 2131952208;

    public static final int purchase_no_internet_connection_dialog_cancel_button = 2131952209;

    public static final int purchase_no_internet_connection_dialog_message = 2131952210;

    public static final int purchase_no_internet_connection_dialog_positive_button = 2131952211;

    public static final int purchase_no_internet_connection_dialog_title = 2131952212;

    public static final int reward_granted = 2131952215;

    public static final int show_error_already_showing = 2131952230;

    public static final int show_error_claim_reward_screen_showing = 2131952231;

    public static final int show_error_error_while_showing = 2131952232;

    public static final int show_error_force_closed_by_application = 2131952233;

    public static final int show_error_force_closed_by_system = 2131952234;

    public static final int show_error_internal_error = 2131952235;

    public static final int show_error_media_file_not_found = 2131952236;

    public static final int show_error_media_player_error = 2131952237;

    public static final int show_error_no_ad_available = 2131952238;

    public static final int show_error_not_initialized = 2131952239;

    public static final int show_error_offline_ads_disabled = 2131952240;

    public static final int show_error_online_ads_disabled = 2131952241;

    public static final int show_error_skipped = 2131952242;

    public static final int user_acquisition_no_internet_connection_dialog_cancel_button = 2131952382;

    public static final int user_acquisition_no_internet_connection_dialog_message = 2131952383;

    public static final int user_acquisition_no_internet_connection_dialog_positive_button = 2131952384;

    public static final int user_acquisition_no_internet_connection_dialog_title = 2131952385;

    public static final int watch_to_end = 2131952391;

    public static final int welcome_back_online = 2131952393;

    private string() {}
  }
}
