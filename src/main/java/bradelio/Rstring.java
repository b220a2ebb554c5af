/*
 * Hands out string resource ids from the app's generated R class through methods in package
 * bradelio, so code in this package asks Rstring for an id instead of importing R itself. Each
 * method returns one R.string field. No method keeps state, and they can be called in any order.
 */
package bradelio;

import com.solravo.bradelio.R;

/**
 * Static accessors for Android string resource ids from com.solravo.bradelio.R. Each method
 * returns an int id, not text, so resolve it with Context.getString or pass it to a setter that
 * takes a resource id. Ids are regenerated at build time, so store the method's result only for
 * the running process, never in files or preferences.
 */
public class Rstring {
/**
 * Returns the id for initialize_done. Like every accessor here it has no parameters and no side
 * effects, so calling it repeatedly in a process gives the same id.
 */
static public int initialize_done() {
return R.string.initialize_done;
}
/**
 * The accessors whose names start with ts_type_, from here through ts_type_beiyi_survey, each
 * return the id of the resource with exactly the same name. A numeric or word suffix such as 2, 3,
 * android or motor names a separate resource with its own id, not a variant of one shared id.
 */
static public int ts_type_leica3() {
return R.string.ts_type_leica3;
}
static public int ts_type_leica4() {
return R.string.ts_type_leica4;
}
static public int ts_type_leica_tps() {
return R.string.ts_type_leica_tps;
}
static public int ts_type_leica_geocom() {
return R.string.ts_type_leica_geocom;
}
static public int ts_type_alpha() {
return R.string.ts_type_alpha;
}
static public int ts_type_topcon1() {
return R.string.ts_type_topcon1;
}
static public int ts_type_topcon2() {
return R.string.ts_type_topcon2;
}
static public int ts_type_south1() {
return R.string.ts_type_south1;
}
static public int ts_type_south2() {
return R.string.ts_type_south2;
}
static public int ts_type_south3() {
return R.string.ts_type_south3;
}
static public int ts_type_south4() {
return R.string.ts_type_south4;
}
static public int ts_type_south5() {
return R.string.ts_type_south5;
}
/**
 * Suffixes like _android here name a distinct resource. Choosing between ts_type_south1 and
 * ts_type_south_android is left to the caller, since nothing in this class selects among them.
 */
static public int ts_type_south_android() {
return R.string.ts_type_south_android;
}
static public int ts_type_sanding() {
return R.string.ts_type_sanding;
}
static public int ts_type_sanding2() {
return R.string.ts_type_sanding2;
}
static public int ts_type_ruide() {
return R.string.ts_type_ruide;
}
static public int ts_type_ruide2() {
return R.string.ts_type_ruide2;
}
static public int ts_type_thinrad() {
return R.string.ts_type_thinrad;
}
static public int ts_type_thinrad2() {
return R.string.ts_type_thinrad2;
}
static public int ts_type_thinrad_motor() {
return R.string.ts_type_thinrad_motor;
}
static public int ts_type_qiantu() {
return R.string.ts_type_qiantu;
}
static public int ts_type_qiantu2() {
return R.string.ts_type_qiantu2;
}
static public int ts_type_kolida() {
return R.string.ts_type_kolida;
}
static public int ts_type_kolida2() {
return R.string.ts_type_kolida2;
}
static public int ts_type_gowin() {
return R.string.ts_type_gowin;
}
static public int ts_type_foif1() {
return R.string.ts_type_foif1;
}
static public int ts_type_foif2() {
return R.string.ts_type_foif2;
}
static public int ts_type_foif3() {
return R.string.ts_type_foif3;
}
static public int ts_type_foif4() {
return R.string.ts_type_foif4;
}
static public int ts_type_foif_motor() {
return R.string.ts_type_foif_motor;
}
static public int ts_type_foif_android() {
return R.string.ts_type_foif_android;
}
static public int ts_type_alpha_android() {
return R.string.ts_type_alpha_android;
}
static public int ts_type_ruide_android() {
return R.string.ts_type_ruide_android;
}
static public int ts_type_sokkia() {
return R.string.ts_type_sokkia;
}
static public int ts_type_sokkia_auto() {
return R.string.ts_type_sokkia_auto;
}
static public int ts_type_pentax1() {
return R.string.ts_type_pentax1;
}
static public int ts_type_pentax2() {
return R.string.ts_type_pentax2;
}
static public int ts_type_pentax_atx() {
return R.string.ts_type_pentax_atx;
}
static public int ts_type_pentax_x100() {
return R.string.ts_type_pentax_x100;
}
static public int ts_type_geomax1() {
return R.string.ts_type_geomax1;
}
static public int ts_type_geomax2() {
return R.string.ts_type_geomax2;
}
static public int ts_type_geomax_zt30() {
return R.string.ts_type_geomax_zt30;
}
/**
 * Longer names such as this one map one to one onto the matching R.string field. Renaming the
 * resource means renaming the field reference here too, or the build fails.
 */
static public int ts_type_geomax_zt30_pro_ultra() {
return R.string.ts_type_geomax_zt30_pro_ultra;
}
static public int ts_type_geomax_zt10() {
return R.string.ts_type_geomax_zt10;
}
static public int ts_type_moxing_mt20() {
return R.string.ts_type_moxing_mt20;
}
static public int ts_type_geomax_zoom_75() {
return R.string.ts_type_geomax_zoom_75;
}
static public int ts_type_geomax_zoom_95() {
return R.string.ts_type_geomax_zoom_95;
}
static public int ts_type_nikon() {
return R.string.ts_type_nikon;
}
static public int ts_type_nikon_set() {
return R.string.ts_type_nikon_set;
}
static public int ts_type_johanna() {
return R.string.ts_type_johanna;
}
static public int ts_type_boif() {
return R.string.ts_type_boif;
}
static public int ts_type_bj_boif() {
return R.string.ts_type_bj_boif;
}
static public int ts_type_haiyun_boif() {
return R.string.ts_type_haiyun_boif;
}
static public int ts_type_boif_tongli() {
return R.string.ts_type_boif_tongli;
}
static public int ts_type_hitarget() {
return R.string.ts_type_hitarget;
}
static public int ts_type_mato() {
return R.string.ts_type_mato;
}
static public int ts_type_mato_2() {
return R.string.ts_type_mato_2;
}
static public int ts_type_trimble_c() {
return R.string.ts_type_trimble_c;
}
static public int ts_type_trimble_s8() {
return R.string.ts_type_trimble_s8;
}
static public int ts_type_trimble_tpcom() {
return R.string.ts_type_trimble_tpcom;
}
static public int ts_type_focus() {
return R.string.ts_type_focus;
}
static public int ts_type_newmap() {
return R.string.ts_type_newmap;
}
static public int ts_type_huace() {
return R.string.ts_type_huace;
}
static public int ts_type_tjop() {
return R.string.ts_type_tjop;
}
static public int ts_type_ufo_t5() {
return R.string.ts_type_ufo_t5;
}
static public int ts_type_situoli() {
return R.string.ts_type_situoli;
}
static public int ts_type_situoli_r3() {
return R.string.ts_type_situoli_r3;
}
static public int ts_type_geodimeter() {
return R.string.ts_type_geodimeter;
}
static public int ts_type_geodimeter2() {
return R.string.ts_type_geodimeter2;
}
static public int ts_type_boxin() {
return R.string.ts_type_boxin;
}
static public int ts_type_beiyi_survey() {
return R.string.ts_type_beiyi_survey;
}
/**
 * From here on the accessors return ids for other resources: result and status texts, then option
 * labels grouped by prefix. The mapping stays one name to one field.
 */
static public int instrument_not_support_laser_switch() {
return R.string.instrument_not_support_laser_switch;
}
static public int total_station_hr_sync_success() {
return R.string.total_station_hr_sync_success;
}
/**
 * The method name matches the resource name character for character, so a search for this name
 * finds both the Java accessor and the resource entry.
 */
static public int this_measure_mode_can_only_use_in_phone_setup_station() {
return R.string.this_measure_mode_can_only_use_in_phone_setup_station;
}
static public int change_face_complete() {
return R.string.change_face_complete;
}
static public int zero_ha_success() {
return R.string.zero_ha_success;
}
static public int incline_on() {
return R.string.incline_on;
}
static public int incline_off() {
return R.string.incline_off;
}
static public int modify_prism_constant_success() {
return R.string.modify_prism_constant_success;
}
static public int bluetooth_connect_success() {
return R.string.bluetooth_connect_success;
}
/**
 * Returns the id for the resource named invalid. It is an ordinary id like the others, not a
 * sentinel value, so callers cannot compare it against a number to test for failure.
 */
static public int invalid() {
return R.string.invalid;
}
/**
 * The digits belong to the resource name. The method takes no error code, so code that turns a
 * numeric code into a message must pick between edm_error_139 and edm_error_151 itself.
 */
static public int edm_error_139() {
return R.string.edm_error_139;
}
static public int edm_error_151() {
return R.string.edm_error_151;
}
static public int apply_success() {
return R.string.apply_success;
}
static public int change_reflector_success() {
return R.string.change_reflector_success;
}
/**
 * The prism_ accessors, through prism_any_surface, return one id per labelled option. Code
 * building a choice list from them sets its own order, because this class defines none.
 */
static public int prism_round() {
return R.string.prism_round;
}
static public int prism_mini() {
return R.string.prism_mini;
}
static public int prism_tape() {
return R.string.prism_tape;
}
static public int prism_360() {
return R.string.prism_360;
}
static public int prism_360_mini() {
return R.string.prism_360_mini;
}
static public int prism_mini_zero() {
return R.string.prism_mini_zero;
}
static public int prism_user() {
return R.string.prism_user;
}
static public int prism_nds_tape() {
return R.string.prism_nds_tape;
}
static public int prism_grz121_round() {
return R.string.prism_grz121_round;
}
static public int prism_ma_mpr122() {
return R.string.prism_ma_mpr122;
}
static public int prism_any_surface() {
return R.string.prism_any_surface;
}
/**
 * These prism resources carry a prefix before prism_round_. For example, foif_prism_round_0 and
 * foif_prism_round_30 are two separate ids that differ only in their trailing number.
 */
static public int foif_prism_round_0() {
return R.string.foif_prism_round_0;
}
static public int foif_prism_round_30() {
return R.string.foif_prism_round_30;
}
static public int ruide_prism_round_30() {
return R.string.ruide_prism_round_30;
}
static public int alpha_prism_round_30() {
return R.string.alpha_prism_round_30;
}
static public int zhd_prism_round_30() {
return R.string.zhd_prism_round_30;
}
/**
 * The three incline_type_ ids (off, single_axis, dual_axis) are separate from incline_on and
 * incline_off above. Those two are a different pair of resources.
 */
static public int incline_type_off() {
return R.string.incline_type_off;
}
static public int incline_type_single_axis() {
return R.string.incline_type_single_axis;
}
static public int incline_type_dual_axis() {
return R.string.incline_type_dual_axis;
}
/**
 * Two target_type_ ids, for use and less. A UI offering this choice needs both.
 */
static public int target_type_reflector_use() {
return R.string.target_type_reflector_use;
}
static public int target_type_reflector_less() {
return R.string.target_type_reflector_less;
}
/**
 * Two screen_mode_ ids. As with every accessor, the int returned is a resource id, not the screen
 * mode itself.
 */
static public int screen_mode_double_screen() {
return R.string.screen_mode_double_screen;
}
static public int screen_mode_single_screen() {
return R.string.screen_mode_single_screen;
}
/**
 * Three aim_mode_ ids: manual, auto and with_lock.
 */
static public int aim_mode_manual() {
return R.string.aim_mode_manual;
}
static public int aim_mode_auto() {
return R.string.aim_mode_auto;
}
static public int aim_mode_with_lock() {
return R.string.aim_mode_with_lock;
}
/**
 * Three reflector_type_ ids. The third is named reflector_type_tap, and it returns
 * R.string.reflector_type_tap under that exact spelling.
 */
static public int reflector_type_undefined() {
return R.string.reflector_type_undefined;
}
static public int reflector_type_prism() {
return R.string.reflector_type_prism;
}
static public int reflector_type_tap() {
return R.string.reflector_type_tap;
}
/**
 * setup_station_on_total_station and setup_station_in_application form a pair of separate ids.
 */
static public int setup_station_on_total_station() {
return R.string.setup_station_on_total_station;
}
static public int setup_station_in_application() {
return R.string.setup_station_in_application;
}
/**
 * Here the method name and the resource name differ. The method ends in _bradelio, but the id
 * returned is R.string.this_ts_type_need_setup_station_in_phone, so search the resources for the
 * _in_phone name.
 */
static public int this_ts_type_need_setup_station_in_bradelio() {
return R.string.this_ts_type_need_setup_station_in_phone;
}
/**
 * The setup_station_method_ accessors, through the end of the class, return four separate ids, two
 * with the ts_done prefix and two with the app_setup prefix.
 */
static public int setup_station_method_ts_done_skip() {
return R.string.setup_station_method_ts_done_skip;
}
static public int setup_station_method_ts_done_input_into_app() {
return R.string.setup_station_method_ts_done_input_into_app;
}
static public int setup_station_method_app_setup_known_back_sight() {
return R.string.setup_station_method_app_setup_known_back_sight;
}
static public int setup_station_method_app_setup_resection() {
return R.string.setup_station_method_app_setup_resection;
}
}
