/*
 * Holds the app's shared constants: the two-byte identifiers of each tag kind and the one-byte
 * field tags nested inside them, 3DES and RSA key material, UI prompt texts, integer return and
 * message codes, timeouts and string keys. Almost every value is a literal. The exceptions are
 * DES3_KEY, which is Base64-decoded during class initialisation, and the colour IDs, which are
 * read from the generated R class. The byte arrays are public and mutable, and BaseInfo's tag
 * fields point to these same array objects, so writing an element through either name changes
 * both.
 */
package com.melrevik.appsys.nfctag.nfc.base;

import android.util.Base64;

import com.brinezo.usaproactive2.R;

public class Const {

    // nfc信息存储对应的默认格式化key与初始向量
    public static final byte[] DES3_KEY = Base64
            .decode("12345678901234567890123456789000", Base64.DEFAULT);
    /**
     * The 8-byte length matches the 64-bit block size of 3DES.
     */
    public static final byte[] IV = {
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08
    };
    // new Des
    public static final byte[] NEW_DES3_KEY_APPENDIX = {
            0x0, 0x0, 0x0, 0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8
    };
    /**
     * Has the same 8-byte length as IV, one 3DES block.
     */
    public static final byte[] NEW_IV = {
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0
    };

    // 默认颜色
    public static final String DEFAULT_COLOR = "darkblue";
    /**
     * DEFAULT_COLOR and DARKBLUE_COLOR hold the same text, so the default cannot be told apart
     * from an explicit dark blue choice.
     */
    public static final String COLOR_KEY = "color";
    public static final String DARKBLUE_COLOR = "darkblue";
    public static final String ORANGE_COLOR = "orange";
    /**
     * These resource IDs are assigned at build time by the Android resource tools, so they can
     * change between builds and must not be persisted.
     */
    public static final int RESOURCE_COLOR_DARKBLUE = R.color.darkblue;
    public static final int RESOURCE_COLOR_ORANGE = R.color.orange;
    public static final int RESOURCE_COLOR_BLACK = R.color.black;
    public static final int RESOURCE_COLOR_WHITE = R.color.white;
    
    public static final int PICK_TEL_RETCODE = 1;
    // 添加模板
    public static final String BASEINFO = "baseinfo";
    public static final String TEMPLATE_TO_BE_EDIT = "template.to.be.edit";
    /**
     * ADD_TEMPLATE and EDIT_TEMPLATE are the two distinct mode values 0 and 1.
     */
    public static final int ADD_TEMPLATE = 0;
    public static final int EDIT_TEMPLATE = 1;
    // 鬧鐘定義
    public static final String ALARM_DATE_VALUE = "dateValue";
    public static final String ALARM_START_TIME = "startTime";
    // Vcard存儲
    public static final String VCARD_BUNDLE = "VcardBundle";
    public static final String VCARD_INFO = "VCardInfo";

    /**
     * Every single-function tag starts with 0x10 and differs only in its second byte, from 0x01
     * for ring to 0x07 for Wi-Fi AP. TAG_MULTI below uses 0x20 0x00. A new kind needs a pair that
     * is not already taken.
     */
    public static final byte[] TAG_RING = {
            0x10, 0x01
    };
    public static final byte[] TAG_SCREEN = {
            0x10, 0x02
    };
    public static final byte[] TAG_ALARM = {
            0x10, 0x03
    };
    public static final byte[] TAG_SMS = {
            0x10, 0x05
    };
    // Wifi-AP用TLV結構
    public static final byte[] TAG_WIFI_AP = {
            0x10, 0x07
    };
    /**
     * Field tags are unique only inside one parent tag's value. For example, 0x1 is the SSID here
     * but also the SMS name, ring name, screen name, alarm action and text content, so a field can
     * be read only once its parent tag is known.
     */
    public static final byte TAG_WIFI_AP_SSID = 0x1;
    // 密碼
    public static final byte TAG_WIFI_AP_PWD = 0x2;
    // 加密方式
    public static final byte TAG_WIFI_AP_TYPE = 0x3;
    public static final byte TAG_SMS_NAME = 0x1;
    public static final byte TAG_SMS_NUMBER = 0x2;
    public static final byte TAG_SMS_CONTENT = 0x3;
    public static final byte TAG_RING_NAME = 0x1;
    public static final byte TAG_SCREEN_NAME = 0x1;
    public static final byte TAG_ALARM_PERIOD = 0x2;
    public static final byte TAG_ALARM_TIME = 0x3;
    public static final byte TAG_ALARM_ACTION = 0x1;
    /**
     * 0x2 is also TAG_ALARM_PERIOD, TAG_BRIGHTNESS, TAG_SMS_NUMBER and TAG_WIFI_AP_PWD. BaseInfo
     * repeats these values, so any change has to be made in both classes.
     */
    public static final byte TAG_RING_MODE = 0x2;
    public static final byte TAG_TEXT_CONTENT = 0x1;
    // BRIGHTNESS參數,0x2
    public static final byte TAG_BRIGHTNESS = 0x2;
    // 是否自動調节功能標識，0x3
    public static final byte TAG_AUTO_ADJUST = 0x3;

    // 情景模式
    public static final int RING_MODE_NORMAL = 0;
    /**
     * The three ring modes take the contiguous values 0, 1 and 2.
     */
    public static final int RING_MODE_VIBRATE = 1;
    public static final int RING_MODE_SILENT = 2;

    // Wifi加密方式
    public static final int WIFI_ENCRYPT_TYPE_NONE = 1;
    /**
     * The encryption types 1, 2 and 8 are not contiguous, so they work for comparison but not as
     * array indexes.
     */
    public static final int WIFI_ENCRYPT_TYPE_WEP = 2;
    public static final int WIFI_ENCRYPT_TYPE_WPA = 8;

    // multi
    public static final byte[] TAG_MULTI = {
            0x20, 0x00
    };
    /**
     * Unlike the other kinds, TAG_BLUETOOTH and TAG_TEXT have no copy in BaseInfo.
     */
    public static final byte[] TAG_BLUETOOTH = {
            0x10, 0x04
    };
    public static final byte[] TAG_TEXT = {
            0x10, 0x06
    };
    /**
     * Multi field tags run from 0x11 to 0x17, plus 0x1F, and none of them overlaps the 0x1 to 0x3
     * field tags of the single kinds.
     */
    public static final byte TAG_MULTI_NAME = 0x11;
    public static final byte TAG_MULTI_BT = 0x13;
    public static final byte TAG_MULTI_WIFI = 0x12;
    public static final byte TAG_MULTI_AIR = 0x14;
    public static final byte TAG_MULTI_RING_MODE = 0x16;
    public static final byte TAG_MULTI_DATA = 0x15;
    public static final byte TAG_MULTI_PKG_STARTER = 0x1F; // 啟動包名
    public static final byte TAG_MULTI_PKG = 0x17; // 包名

    public static final int QUIT_APP_INTERVAL = 2000;
    // 是否从指导界面跳转到nfcTag界面生成标签
    public static final String INTENT_FROM_GUIDE = "intent_from_guide";
    // 未找到NFC芯片
    public static final String PROMPT_TAG_ON = "Please put a Tag into the detectable area behind the phone, then click the “Write to an NFC Tag” button";
    // 未写入信息提示
    public static final String PROMPT_NO_ENTITY = "请先填写信息，并点击<完成设置>按钮";
    /**
     * Write result codes are 0 for success and -1 to -5 for failures, with -4 and -5 further down.
     * Each failure code has a prompt string of matching name.
     */
    public static final int RET_PROMPT_OK = 0;
    public static final String PROMPT_WRITER_NULL = "Failed to write!";
    public static final int RET_PROMPT_WRITER_NULL = -1;
    /**
     * This text equals PROMPT_WRITER_NULL, so only the codes -1 and -3 tell these two failures
     * apart.
     */
    public static final String PROMPT_FORMAT_ERROR = "Failed to write!";
    public static final int RET_PROMPT_FORMAT_ERROR = -3;
    public static final String PROMPT_TAG_KEEP_ON = "Tag Read or write operation is underway, do not move the Tag";
    public static final int RET_PROMPT_TAG_KEEP_ON = -2;
    /**
     * Has the same text as PROMPT_NO_FORMATTABLE_TAG further down.
     */
    public static final String PROMPT_NO_TAG = "There is no formatting tag detected in RF field, please try again";
    public static final String PROMPT_BACK = "Succeed to write\n Tips: return to home page and tap the Tag";
    // 读的时候存在未定义TLV,提示
    public static final String PROMPT_TAG_INFO_UNKNOWN = "There is unknown NDEF weight in this NFC Tag";
    // 再次点击返回退出
    public static final String PROMPT_QUIT_APP = "Click the return button again to exit the application";
    // #非NDEF格式标签
    public static final String PROMPT_NOT_NDEF = "This NFC Tag do not support NDEF mechanisms";
    // #标签中没有NDEF数据
    public static final String PROMPT_NDEF_EMPTY = "There is no NDEF weight in this Tag";
    // #内容解析失败
    public static final String PROMPT_UNKNOWN_DATA = PROMPT_TAG_INFO_UNKNOWN;
    // #标签未格式化
    public static final String PROMPT_NEED_FORMATABLE = "This NFC Tag should be formatted first";
    // #可写格式化标签已格式化
    public static final String PROMPT_ALREADY_FORMATABLE = "This NFC Tag has been formatted";
    // #无可格式化标签
    public static final String PROMPT_NO_FORMATTABLE_TAG = "There is no formatting tag detected in RF field, please try again";
    // #进入启动格式化提示
    public static final String PROMPT_START_FORMAT = "Detected unformatted Tag, please click button to start formatting";
    // #信息不完整
    public static final String PROMPT_TAG_INFO_NOT_COMPLETE = " The weight in this NFC Tag is incomplete";
    public static final String PROMPT_TAG_NOT_WRITABLE = "The NFC Tag is read-only, and can not be written";// #标签不可写
    // 空間不夠
    public static final String PROMPT_EXCEED_MAX_SIZE = "This Tag is too small to store the weight";
    /**
     * Has the same text as PROMPT_TAG_INFO_UNKNOWN, which PROMPT_UNKNOWN_DATA also reuses, so
     * three names show one message.
     */
    public static final String PROMPT_PARSE_ERROR = "There is unknown NDEF weight in this NFC Tag";
    // 转换失败
    public static final String PROMPT_CONVERT_MSG_FAIL = "An error occurs during the weight transforming, please check whether the weight filled in is correct";
    // Wifi连接超时
    public static final String WIFI_PROMPT_OPERATION_TIMEOUT = "启用Wifi链接失败\r\n请检查wifi链接是否可用";
    public static final int RET_PROMPT_TAG_NOT_WRITABLE = -4;
    public static final int RET_PROMPT_EXCEED_MSG_MAX_SIZE = -5;
    public static final String PROMPT_UPDATE_TEMPLATE_SUCCESS = "更新模板成功";
    /**
     * This key is paired with DEFAULT_AUTO_FORMAT below, which is false.
     */
    public static final String AUTO_FORMAT_KEY = "autoFormat";

    public static final String PROMPT_SEARCH_DEVICE_NAME = "Please enter device name before search";
    /**
     * The exponent and modulus are hexadecimal text and must be parsed into numbers before a key
     * can be built from them.
     */
    public static final String RSA_KEY_EXPONENT_1024 = "010001";
    public static final String RSA_KEY_MODULUS_1024 = "CDB3E6302FCA8E850A8222F4763A6C6603366E84C1846D7A65C415E1DC082BE3D03B9A741C58252F39F51ECEB52B57B675AAED528D98C718AC689D5B388BB4A821073C8D1C3CD989C9BD9552773444A53AEF386B76AF2D5FA2884F23D5AEB0F6F150CD3F747AB4776563088380A3B21364543D9803E60DB7C244F854C008CA53";
    public static final boolean DEFAULT_AUTO_FORMAT = false;

    public static final String PROMPT_INVALID_FIELD = "存在不合法属性值";
    public static final String PROMPT_TOO_LONG_FIELD = "属性值过长";
    public static final String PROMPT_TOO_LONG_FIELD_BLUETOOTH = "设备名称过长";
    public static final String PROMPT_INVALID_FIELD_SMS_ALL = "短信号码不合法且短信目标(最多20个字符)及内容超出最大(含中文最多70字符/不含中文最多160字符)";
    public static final String ALARM_ACTION = "com.android.alarmclock.action.ALARM_ALERT";

    /**
     * Action and extra names here are plain strings, matched by exact text against what the
     * broadcasting side uses.
     */
    public static final String ACTION_ADAPTER_STATE_CHANGE = "android.nfc.action.ADAPTER_STATE_CHANGE";
    public static final String EXTRA_NEW_BOOLEAN_STATE = "android.nfc.isEnabled";

    public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

    // TIPS要開啟藍牙
    public static final String TIPS_TURNING_ON_BT = "launching Bluetooth";
    public static final String TIPS_START_SEARCHING_BT = "Searching for Bluetooth device";
    public static final String PROMPT_INSERT_TEMPLATE_SUCCESS = "新建模板成功";
    public static final String PROMPT_INSERT_TEMPLATE_FAILURE = "新建模板失败";
    public static final String PROMPT_DELETE_TEMPLATE_SUCCESS = "删除模板成功";
    public static final int WIFI_TIMEOUT_INTERVAL = 4000;
    /**
     * Message code 14 stays clear of the Bluetooth message codes 0 to 8 below, so it does not
     * collide with them.
     */
    public static final int MSG_WIFI_TIMEOUT = 14;
    /**
     * FIELD_INVALID and FIELD_TOO_LONG, together with SUCCESS 0 below, form three distinct
     * outcomes.
     */
    public static final int FIELD_INVALID = 1;
    public static final int FIELD_TOO_LONG = 2;
    public static final String PROMPT_INVALID_FIELD_SMS_CONTENT_SIZE = "短信内容为空或超出最大长度(含中文最多70字符/不含中文最多160字符)";// CONTENT_ERROR
    public static final String PROMPT_INVALID_FIELD_SMS_NUMBER = "短信号码不合法";// NUMBER_ERROR
    public static final String PROMPT_INVALID_FIELD_SMS_NAME_SIZE = "短信目标名称过长(最多20个字符)";// NAME_ERROR
    // TIMES
    public static final int BLUETOOTH_ENABLING_TIMEOUT = 1000;
    public static final int SUCCESS = 0;
    public static final int BLUETOOTH_SEARCHING_TIMEOUT = 12500;
    
    //蓝牙
    public static final int MSG_BLUETOOTH_START_SEARCHING = 0;
    /**
     * Bluetooth message codes run from 0 to 8 without gaps. Code 0 is also the value of SUCCESS
     * and RET_PROMPT_OK, so these codes mean something only within their own message stream.
     */
    public static final int MSG_BLUETOOTH_OPERATION_TIMEOUT = 1;
    public static final int MSG_BLUETOOTH_FINISH_SEARCHING = 2;
    public static final int MSG_BLUETOOTH_ERROR= 3;
    public static final int MSG_BLUETOOTH_DISCOVERY_ERROR = 4;
    public static final int MSG_BLUETOOTH_ENABLE_ERROR = 5;
    public static final int MSG_BLUETOOTH_TURNING_ON = 6;
    public static final int MSG_BLUETOOTH_TURNED_ON = 7;
    public static final int MSG_BLUETOOTH_DESTROY_ALL_PAIR = 8;
    public static final String PROMPT_DESTROY_ALL_PAIR = "Succeed to depair";
    public static final String PROMPT_OPERATION_TIMEOUT = "Bluetooth operation is overtime";
    public static final String PROMPT_SEARCH_FAILED = "Can not find the Bluetooth device, please check the device name";

    // VCard
    public static final String PROMPT_VCARD_FAILED = "VCard名片解析失败";
    
    // SQLite约束错误信息
    public static final String ERROR_19 = "error code 19: constraint failed";
    
    //屏幕
    public static final String PROMPT_SCREEN_BACK = "NFC Tag 制作成功\n提示：返回主页面即可扫描以设置屏幕亮度";
}
