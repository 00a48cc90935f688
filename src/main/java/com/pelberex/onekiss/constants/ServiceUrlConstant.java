/*
 * Builds the full address of each backend endpoint by appending a fixed path to the single prefix
 * ApplicationController.SERVICE_URL. Nothing else goes into an address, so moving these addresses
 * to another server means changing only that prefix. A path string here must match the server's
 * route exactly, letter for letter, because it is used just as written.
 */
package com.pelberex.onekiss.constants;

import com.pelberex.onekiss.ApplicationController;

/**
 * 后台接口地址: ApplicationController.SERVICE_URL 加上接口路径。
 */
public class ServiceUrlConstant {

	/**
	 * Six values in declaration order; ordinal() follows that order, so inserting a value anywhere
	 * but the end shifts the ordinal of each value after it, and anything stored by ordinal would
	 * then map to a different value.
	 */
	public enum Release {
		KISS, KISS_V2, DEV, TEST, DEMO, CHENGDU_METRO
	}

	/**
	 * The path is joined to the prefix with no separator and carries no leading slash, so
	 * SERVICE_URL has to end with "/"; a prefix ending in "api/" gives "api/all_service", while
	 * one ending in "api" gives "apiall_service".
	 */
	public static final String ALL_SERVICE_URL = ApplicationController.SERVICE_URL + "all_service";
	/**
	 * Like every constant in this class, fixed once when the class initializes; a later change to
	 * SERVICE_URL does not reach it.
	 */
	public static final String AUTH = ApplicationController.SERVICE_URL + "auth";
	/**
	 * Only the path string matters to the server; the field name's mixed case has no effect on the
	 * address, which is lower case like the others.
	 */
	public static final String Ad_URL = ApplicationController.SERVICE_URL + "ad";
	public static final String BILL_DETAIL = ApplicationController.SERVICE_URL + "bill_detail";
	public static final String CHECK_VERSION_URL = ApplicationController.SERVICE_URL + "check_version";
	public static final String CITYS_URL = ApplicationController.SERVICE_URL + "citys";
	public static final String CITY_BY_NAME_URL = ApplicationController.SERVICE_URL + "city_by_name";
	public static final String COUPONS_URL = ApplicationController.SERVICE_URL + "coupons";
	public static final String COUPONS_USE_URL = ApplicationController.SERVICE_URL + "coupons_use";
	public static final String DELETE_USERSERVICE_URL = ApplicationController.SERVICE_URL + "delete_userservice";
	public static final String DELETE_USERVCARD_URL = ApplicationController.SERVICE_URL + "delete_uservcard";
	public static final String ETICKET_DETAIL = ApplicationController.SERVICE_URL + "eticket_detail";
	public static final String ETICKET_PACK_URL = ApplicationController.SERVICE_URL + "eticket_pack";
	/**
	 * Each path is lower-case words joined by underscores, and most field names are the same words
	 * in upper case, which helps find the constant for a given route.
	 */
	public static final String GET_INIT_RECHARGE_APDU = ApplicationController.SERVICE_URL + "get_init_recharge_apdu";
	public static final String GET_KEY = ApplicationController.SERVICE_URL + "get_key";
	public static final String LOGIN_URL = ApplicationController.SERVICE_URL + "login";
	public static final String LOG_OUT = ApplicationController.SERVICE_URL + "log_out";
	public static final String MIAN_YANG_RECHARGE = ApplicationController.SERVICE_URL + "mian_yang_recharge";
	public static final String OPEN_SERVICE_REQUEST = ApplicationController.SERVICE_URL + "open_service_request";
	public static final String PAY_COMPLETION_URL = ApplicationController.SERVICE_URL + "pay_completion";
	public static final String PAY_CONFIRM_URL = ApplicationController.SERVICE_URL + "pay_confirm";
	public static final String PAY_REQUEST_URL = ApplicationController.SERVICE_URL + "pay_request";
	public static final String PAY_RESULT_URL = ApplicationController.SERVICE_URL + "pay_result";
	public static final String RECEIVE_COMPLIMENTARY_TICKET = ApplicationController.SERVICE_URL + "receive_complimentary_ticket";
	public static final String RECOMM_BY_SERVICE_URL = ApplicationController.SERVICE_URL + "recomm_by_service";
	public static final String REFUND_APPLY = ApplicationController.SERVICE_URL + "refund_apply";
	public static final String REFUND_CONFONFIRM = ApplicationController.SERVICE_URL + "refund_confonfirm";
	public static final String REFUND_REQUEST = ApplicationController.SERVICE_URL + "refund_request";
	public static final String REGIST_URL = ApplicationController.SERVICE_URL + "regist";
	public static final String RETRIEVE_PASSWORD_URL = ApplicationController.SERVICE_URL + "retrieve_password";
	public static final String SEND_CODE_URL = ApplicationController.SERVICE_URL + "send_code";
	public static final String SERVICE_ETICKET_DETAIL = ApplicationController.SERVICE_URL + "service_eticket_detail";
	public static final String SERVICE_LIST_URL = ApplicationController.SERVICE_URL + "service_list";
	public static final String SERVICE_OPEN = ApplicationController.SERVICE_URL + "service_open";
	public static final String SERVICE_RCARD_RECHARGE_INFO = ApplicationController.SERVICE_URL + "service_rcard_recharge_info";
	/**
	 * Differs from SERVICE_VCARD_OPEN_DETAIL below only by "_open", so pick by exact path.
	 */
	public static final String SERVICE_VCARD_DETAIL = ApplicationController.SERVICE_URL + "service_vcard_detail";
	public static final String SERVICE_VCARD_OPEN = ApplicationController.SERVICE_URL + "service_vcard_open";
	public static final String SERVICE_VCARD_OPEN_DETAIL = ApplicationController.SERVICE_URL + "service_vcard_open_detail";
	public static final String SERVICE_VCARD_RECHARGE_INFO = ApplicationController.SERVICE_URL + "service_vcard_recharge_info";
	public static final String SUBMIT_ORDER_URL = ApplicationController.SERVICE_URL + "submit_order";
	public static final String UNREAD_NEWNO = ApplicationController.SERVICE_URL + "unread_newno";
	public static final String UNREAD_NEWS = ApplicationController.SERVICE_URL + "unread_news";
	public static final String UPDATE_PASSWORD = ApplicationController.SERVICE_URL + "update_password";
	public static final String UPLOAD_USER_PHONE_INFO = ApplicationController.SERVICE_URL + "upload_user_phone_info";
	public static final String USER_INFO = ApplicationController.SERVICE_URL + "user_info";
	public static final String USER_OPERATION = ApplicationController.SERVICE_URL + "user_operation";
	public static final String USER_SERVICE_URL = ApplicationController.SERVICE_URL + "user_service";
	public static final String USREAD_DRAWVOLUME = ApplicationController.SERVICE_URL + "usread_drawvolume";
	public static final String USREAD_ETICKET = ApplicationController.SERVICE_URL + "usread_eticket";
	public static final String VCARD_PACK_URL = ApplicationController.SERVICE_URL + "vcard_pack";
	public static final String ZI_GONG_ONE_AND_TOW = ApplicationController.SERVICE_URL + "zi_gong_one_and_tow";
	public static final String ZI_GONG_RECHARGE = ApplicationController.SERVICE_URL + "zi_gong_recharge";
}
