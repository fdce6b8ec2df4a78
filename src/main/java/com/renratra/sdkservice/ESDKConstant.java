package com.renratra.sdkservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Constant holder for SDK results, event codes and printer settings. Different families reuse the
 * same numbers: 0 is success in several of them and also PLAINTEXT_PIN, and 1 is
 * MSG_DONOT_CONFIRM, LAYOUT_REQ and several first options. A value can only be read against the
 * call or event it came from.
 */
public class ESDKConstant {
    /**
     * Function Return Values
     */
    public static final int PRINTER_SUCCESS = 0;
    /**
     * Printer results sit in their own band, -51 to -57, apart from the general -1 to -25 codes.
     * PRINTER_BUSY (-53) and BUSY (-5001) are different values.
     */
    public static final int PRINTER_PAPER_OUT = -51;
    public static final int PRINTER_LOW_POWER = -52;
    public static final int PRINTER_BUSY = -53;
    public static final int PRINTER_FAILURE = -54;
    public static final int PRINTER_LIMIT_EXCEED = -55;
    public static final int PRINTER_NO_RESPONSE = -56;
    public static final int PRINTER_IMAGE_SIZE_NOT_SUPPORTED = -57;

    /**
     * These success variants are positive and differ from PROCESS_SUCCESS (0). A test for exactly
     * 0 treats them as not successful.
     */
    public static final int PROCESS_SUCCESS_WITH_MIN_DEFAULT = 10;
    public static final int PROCESS_SUCCESS_WITH_MAX_DEFAULT = 11;
    public static final int PROCESS_SUCCESS_WITH_MIN_MAX_DEFAULT = 12;
    public static final int PROCESS_SUCCESS_WITH_CAPTION_DEFAULT = 13;

    public static final int SIMPLY_TRANS_PROCESS_TIME_OUT = -504;

    public static final int PROCESS_SUCCESS = 0; /* 成功             */
    public static final int NOT_CONNECTED = -1; /* 设备或服务未连接 */
    public static final int RECEIVE_TIMEOUT = -2; /* 接收数据超时 */
    public static final int CHECK_CARD_TIME_OUT = -4; /* 检卡超时 */
    public static final int PROCESS_ABORT = -5; /* 操作异常中断       */
    public static final int FIRMWARE_FILE_NOT_EXIST = -7; /* 固件文件不存在 */
    public static final int FIRMWARE_FILE_READ_ERROR = -8; /* 固件文件读取错误 */
    public static final int AMOUNT_ERROR = -9; /* 金额有误 */
    public static final int PARAM_ERROR = -10; /* 参数错误 */
    /**
     * Catch-all codes are placed far below the numbered errors, so they do not collide as the -1
     * to -25 range grows.
     */
    public static final int OTHER = -5000; /* 其它错误*/
    public static final int BUSY = -5001; /* 忙 */
    public static final int TRANSACT_IN_PROCESS = -11; /* 交易正在进行中 */

    public static final int INPUT_PIN_CANCEL=-12;/*取消输入PIN*/
    public static final int INPUT_PIN_TIMEOUT=-13;/*输入PIN超时*/
    public static final int INPUT_PIN_ERROR=-14;/*输入PIN错误*/
    public static final int ACCESS_DEVICE_ERROR = -20;/*连接IC卡读卡器异常*/
    public static final int DEVICE_RECEIVE_TIMEOUT = -21;/*IC卡读卡器响应超时*/
    public static final int DEVICE_RECEIVE_TOOLONG = -22;/*数据太长*/
    public static final int DEVICE_RECEIVE_ERROR = -23;/*IC卡读卡器通讯异常*/
    public static final int DEVICE_PACKAGE_INDEX = -24;/*IC卡读卡器通讯，数据包顺序错误*/
    public static final int DEVICE_PACKAGE_VERIFICATION = -25;/*IC卡读卡器通讯，数据包校验有误*/

    public static final int MULTI_INVOKE_ERROR = -100;/*IC卡读卡器多次调用错误*/

    /**
     * These confirmation flags share 1 and 2 with LAYOUT_REQ and PRESS_NUMBER, so read them only
     * against message confirmation.
     */
    public static final int MSG_DONOT_CONFIRM = 1;/* 命令未确认 */
    public static final int MSG_NEED_CONFIRM = 2;/* 命令需要确认 */

    /**
     * Key and PIN event codes run 0 to 6. CIPHERTEXT_PIN jumps to 10, leaving 7 to 9 unassigned.
     */
    public static final int PLAINTEXT_PIN = 0; //明文
    public static final int LAYOUT_REQ = 1;//布局请求
    public static final int PRESS_NUMBER = 2;//输入，非0~9数字按键，忽略，不需要返回
    public static final int PRESS_DELETE = 3;//删除
    public static final int PRESS_CANCEL = 4;//取消
    public static final int PRESS_ENTER = 5;//确认
    public static final int INPUT_TIMEOUT = 6;//超时
    public static final int CIPHERTEXT_PIN = 10;


    public static final String POS_ALARM = "android.intent.action.POS_IN_ATTACKED";

    public static final int EMVERR_MAXNB = 0x53;
    /**
     * EMV codes run from 0x00 to 0xFF, one unsigned byte. If a code arrives as a Java byte, mask
     * it with 0xFF before comparing: 0xD0 read as a signed byte is -48 and never equals
     * EMVERR_TIMEOUT.
     */
    public static final int EMVERR_SUCCESS = 0x0;
    /**
     * class definition
     */
    public static final int EMVERR_CLASS = 0x0;    			/*0x00 ~ 0x0F*/
    public static final int EMVERR_CANCEL = 0x01;    		/*0x01*/
    public static final int EMVERR_DEVERR = 0x02;    		/*0x02*/
    public static final int EMVERR_DATAERR = 0x03;			/*0x03*/
    public static final int EMVERR_OVERBUF = 0x04;    		/*0x04*/
    public static final int EMVERR_NOTAG = 0x05;    		/*0x05*/
    public static final int EMVERR_TAGUNPACK = 0x06;		/*0x06*/
    public static final int EMVERR_TAGLEN = 0x07;			/*0x07*/
    public static final int EMVERR_TAGNOLENBYTE = 0x08;		/*0x08*/
    public static final int EMVERR_TAGNOENOUGHDATA = 0x09;	/*0x09*/
    public static final int EMVERR_TAGNOBUF = 0x0A;			/*0x0A*/
    public static final int EMVERR_TAGDATAEXIST = 0x0B;		/*0x0B*/
    public static final int EMVERR_TAGNODATA = 0x0C;		/*0x0C*/
    public static final int EMVERR_CFGUPDATE = 0x0D;		/*0x0D*/
    public static final int EMVERR_CFGMISS = 0x0E;			/*0x0E*/
    public static final int EMVERR_CARDERR = 0x0F; 			/*0x0F*/

    /**
     * APDUFIRST shares 0x10 with APDUINVALIDINS. Together with APDULAST it bounds the APDU group,
     * so a range test APDUFIRST <= code <= APDULAST also covers the unassigned 0x1C to 0x1F.
     */
    public static final int EMVERR_APDUFIRST = 0x10;        /*0x10 ~ 0x1F*/
    public static final int EMVERR_APDUINVALIDINS = 0x10;
    public static final int EMVERR_APDUBADSW = 0x11;
    public static final int EMVERR_APDUINVALIDFILE = 0x12;
    public static final int EMVERR_APDUAUTHFAILED = 0x13;
    public static final int EMVERR_APDUPINFAILED = 0x14;
    public static final int EMVERR_APDUAUTHBLOCKED = 0x15;
    public static final int EMVERR_APDUINVALIDREFDATA = 0x16;
    public static final int EMVERR_APDUCONDITIONS = 0x17;
    public static final int EMVERR_APDUFUNCTIONNOTSUPPORT = 0x18;
    public static final int EMVERR_APDUFILENOTFOUND = 0x19;
    public static final int EMVERR_APDURECORDNOTFOUND = 0x1A;
    public static final int EMVERR_APDUREFDATANOTFOUND = 0x1B;
    /**
     * Upper bound of the APDU group, not a distinct error. Keep new APDU codes at or below 0x1F or
     * range tests will miss them.
     */
    public static final int EMVERR_APDULAST = 0x1F;

    public static final int EMVERR_APPNOTEXIST = 0x20;         /*0x20*/

    /**
     * for offline data auth
     */
    public static final int EMVERR_AUTHFAILED = 0x30; 			/*0x30*/
    public static final int EMVERR_INVALIDPKTYPE = 0x31;		/*0x31*/
    public static final int EMVERR_PKNOTFOUND = 0x32; 			/*0x32*/
    public static final int EMVERR_CAPKINDEXNOTFOUND = 0x33; 	/*0x33*/
    public static final int EMVERR_CAMISSDATA = 0x34; 			/*0x34*/
    public static final int EMVERR_CALENNOTMATCH = 0x35; 		/*0x35*/
    public static final int EMVERR_CAHASH = 0x36; 			    /*0x36*/
    public static final int EMVERR_CAEXPIRED = 0x37; 			/*0x37*/
    public static final int EMVERR_CAINCRL = 0x38; 			    /*0x38*/
    public static final int EMVERR_AUTHPANNOTMATCH = 0x39; 	    /*0x39 signed data does not match the pan in ICC*/
    public static final int EMVERR_AUTHCALENNOTMATCH = 0x3A; 	/*0x3A keylen in cert does not match the keylen in capk*/
    public static final int EMVERR_CARDEXPIRED = 0x3B; 	        /*0x3B Card Expiration Date Check*/

    public static final int EMVERR_CVVERIFY = 0x40;  			/*0x40*/
    public static final int EMVERR_CVCONDITION = 0x41;  		/*0x41*/

    public static final int EMVERR_VERIFYFAIL = 0x42;
    public static final int EMVERR_VERIFYPLAINPIN = 0x43;
    public static final int EMVERR_VERIFYONLINEENPIN = 0x44;
    public static final int EMVERR_VERIFYPLAINPINANDSIGN = 0x45;
    public static final int EMVERR_VERIFYENCIPHERPIN = 0x46;
    public static final int EMVERR_VERIFYENCIPHERPINANDSIGN = 0x47;
    public static final int EMVERR_VERIFYSIGN = 0x48;
    public static final int EMVERR_VERIFYNOCVM = 0x49;
    public static final int EMVERR_VERIFYNOTMATCH = 0x4A;
    public static final int EMVERR_VERIFYPARAM = 0x4B;
    public static final int EMVERR_VERIFYMALFUNCTION = 0x4C;
    public static final int EMVERR_VERIFYBYPASS = 0x4D;
    public static final int EMVERR_VERIFYPINBLOCKED = 0x4E;
    public static final int EMVERR_VERIFYLIMITEXCEEDED = 0x4F;

    public static final int EMVERR_VERIFYCANCEL = 0x50;
    public static final int EMVERR_VERIFYPINNOTPRESENT = 0x51;
    public static final int EMVERR_VERIFYREVERIFY = 0x52;
    public static final int EMVERR_VERIFYICCCOMMAND = 0x53;
    public static final int EMVERR_VERIFYUNRECOGNISED = 0x54;
    public static final int EMVERR_VERIFYICCDATA = 0x55;
    public static final int EMVERR_VERIFYCONDITION  = 0x56;
    public static final int EMVERR_VERIFYIDCARD  = 0x57;

    public static final int EMVERR_VERIFYCVMNOTSUPPORT  = 0x58;


    public static final int EMVERR_NEEDRESUME = 0x70;  			/*0x70 EMV not finished, should vpp resume*/


    public static final int EMVERR_UNKNOWNTRANSTYPE = 0x80;  	/*Transaction-Type error 0x80*/

    /**
     * Transaction entry error code definition
     * */
    public static final int EMVERR_TRONRECOVERNO = 0x90;		/*Recover identifier failed.Continue card-check.*/


    /**
     * Library internal error 0xD0~0xDF
     */
    public static final int EMVERR_TIMEOUT = 0xD0; 	/*0x D0 transaction process time out*/
    public static final int EMVERR_STOP = 0xD1;		/*0x D1 transaction stop at present phase*/

    /**
     * Kernel internal error definition
     */
    public static final int EMVERR_KERNELINIT = 0xE0;                   /*0xE0 Kernel initialization failed*/
    /**
     * Same value as EMVERR_KERNELINIT (0xE0), so a result cannot tell the two apart. A switch
     * cannot use both as case labels, because duplicate case constants do not compile.
     */
    public static final int EMVERR_MAGSTRIPENOTSUPPORT = 0xE0;          /*0xE0 Kernel does not support magstripe mode*/
    public static final int EMVERR_AMOUNTNOTPRESENT = 0xE1;             /*0xE1 Amount parameter is not set.*/
    public static final int EMVERR_OVERAMOUNTLIMIT = 0xE2;              /*0xE2 Transaction amount exceeds the predefined limit*/
    public static final int EMVERR_NOTACCEPTZEROAMOUNT = 0xE8;          /*0xE8 Kernel does not support zero amount*/
    public static final int EMVERR_POLLINGAGAIN = 0xE9;                 /*0xE9 the card requests polling card again*/
    public static final int EMVERR_POLLINGAGAINAFTER1S = 0xEA;          /*0xEA the card requests polling card again after 1 second*/
    public static final int EMVERR_INVALIDPAN = 0xEB;	                /*0xEB Application Primary Account Number in Luhn verify failed*/
    public static final int EMVERR_UNABLEONLINE = 0xED;                 /*0xED Can not perform online transaction*/


    /**
     * Kernel analyze error definition
     */
    public static final int EMVERR_FALLBACK = 0xEE;                 /*0xEE IC card pan does not match magstripe information, perform fallback*/
    public static final int EMVERR_RESELECT = 0xEF;                 /*0xEF IC Card has no second payWave application Select Application Again*/
    public static final int EMVERR_INVALIDPARAM = 0xF0;             /*0xF0 Invalid parameter*/
    public static final int EMVERR_INVALIDDATE = 0xF1;              /*0xF1 Invalid date*/
    public static final int EMVERR_INVALIDCARDDATA = 0xF2;          /*0xF2 Inter card data is not matched with data received from card*/
    public static final int EMVERR_DOLPROCESS = 0xF3;               /*0xF3 DOL process error*/
    public static final int EMVERR_CARDMISSDATA = 0xF4;             /*0xF4 miss important card data*/
    public static final int EMVERR_TERMINALMISSDATA = 0xF5;         /*0xF5 miss important terminal data*/
    public static final int EMVERR_MALFUNCTION = 0xF6;              /*0xF6 kernel internal error*/
    public static final int EMVERR_SKIP = 0xF7;                     /*0xF7 kernel skip entry point*/
    public static final int EMVERR_NOTIMPLEMENT = 0xF8;             /*0xF8 user does not implement callback function*/
    public static final int EMVERR_INVALIDSERVICE  = 0xF9;          /*0xF9 unsupported function*/
    public static final int EMVERR_CID = 0xFA;                      /*0xFA card response CID-format erro */
    public static final int EMVERR_NEEDARQC = 0xFB;                 /*0xFB need ARQC*/
    public static final int EMVERR_NOLICNESE = 0xFC;                /*0xFC Can not call kernel function*/

    public static final int EMVERR_USECONTACT = 0xFD;               /*0xFD please use contact interface*/
    public static final int EMVERR_TRANSFINISHED = 0xFE;            /*0xFE finish EMV process*/
    public static final int EMVERR_CHANGEINTERFACE = 0xFF;          /*0xFF changes a new interface*/

    /**
     * Same value as EMVERR_CHANGEINTERFACE (0xFF), so only the context of the call tells which one
     * was meant. The same switch restriction applies.
     */
    public static final int EMVERR_EXTMSGLEN = 0xFF;                /*0xFF External authentication data length error*/
    /**
     * External Printer Constants
     */
    public static final int EXT_PTR_CONNECT_PROPER_PRINTER = 100;
    public static final int EXT_PTR_CONNECTED = 101;
    public static final int EXT_PTR_NOT_CONNECTED = 102;
    public static final int EXT_PTR_PASSBOOK_LOAD = 103;
    public static final int EXT_PTR_PASSBOOK_EJECT = 104;
    public static final int EXT_PTR_PRINT_SUCCESS = 105;
    public static final int EXT_PTR_PRINT_FAIL = 106;
    public static final int EXT_PTR_IMPROPER_MESSAGE = 107;

    /**
     * The default length equals the 10 CPI length (75). A line at 12 CPI allows 90 characters.
     */
    public static final int EXT_PTR_MAX_MESSAGE_LENGTH_CPI_DEFAULT = 75;
    public static final int EXT_PTR_MAX_MESSAGE_LENGTH_CPI_10 = 75;
    public static final int EXT_PTR_MAX_MESSAGE_LENGTH_CPI_12 = 90;
    public static final int EXT_PTR_MAX_MESSAGE_LENGTH_CPI_13 = 97;
    public static final int EXT_PTR_MAX_MESSAGE_LENGTH_CPI_15 = 113;
    public static final int EXT_PTR_MAX_MESSAGE_LENGTH_CPI_16 = 125;
    public static final int EXT_PTR_MAX_MESSAGE_LENGTH_CPI_17 = 129;

    public static final int INT_EXT_PTR_FONT_DEFAULT = 1;
    public static final int INT_EXT_PTR_FONT_NORMAL = 2;
    public static final int INT_EXT_PTR_FONT_MEDIUM = 3;
    public static final int INT_EXT_PTR_FONT_MEDIUM_BOLD_SANS = 4;
    public static final int INT_EXT_PTR_FONT_MEDIUM_BOLD_ITALIC_SANS = 5;
    public static final int INT_EXT_PTR_FONT_NORMAL_ITALIC = 6;
    public static final int INT_EXT_PTR_FONT_NORMAL_BOLD = 7;
    public static final int INT_EXT_PTR_FONT_NORMAL_BOLD_SANS = 8;
    public static final int INT_EXT_PTR_FONT_MEDIUM_ITALIC = 9;
    public static final int INT_EXT_PTR_FONT_NORMAL_BOLD_ITALIC_SANS = 10;

    /**
     * The code numbers do not follow density: 13 and 17 CPI were given 6 and 7 after 16 CPI (5).
     * Compare by name, not by numeric order.
     */
    public static final int INT_CPI_DEFAULT = 1;
    public static final int INT_CPI_10_CHAR_INCH = 2;
    public static final int INT_CPI_12_CHAR_INCH = 3;
    public static final int INT_CPI_15_CHAR_INCH = 4;
    public static final int INT_CPI_16_CHAR_INCH = 5;
    public static final int INT_CPI_13_CHAR_INCH = 6;
    public static final int INT_CPI_17_CHAR_INCH = 7;

    public static final int INT_LPI_3_LINE_INCH = 1;
    /**
     * The default is 5, after the four explicit spacings 1 to 4, so the numeric order does not
     * match the listing order.
     */
    public static final int INT_LPI_DEFAULT = 5;
    public static final int INT_LPI_4_LINE_INCH = 2;
    public static final int INT_LPI_5_LINE_INCH = 3;
    public static final int INT_LPI_6_LINE_INCH = 4;

    /**
     * An inner (non-static) class. It holds only compile-time constants, which such classes allow;
     * a non-constant static field here would not compile before Java 16.
     */
    public class DEVICE_DETAILS {
        public static final String SDK_VERSION = "SDK_Version";
        public static final String FPS_SENSOR_NAME = "FPS_Sensor_Name";
        public static final String FPS_SENSOR_SERIAL_NO = "FPS_Sensor_Serial_No";
        public static final String IRIS_SENSOR_NAME = "IRIS_Sensor_Name";
        public static final String IRIS_SENSOR_SERIAL_NO = "IRIS_Sensor_Serial_No";
        public static final String OS_VERSION = "OS_VERSION";
        public static final String DEVICE_SERIAL_NUMBER = "Device_Serial_Number";
        public static final String UNIPOS_SDK_VERSION = "UniPOS_SDK_Version";
        public static final String SECURE_CHIP_VERSION = "SecureChip_Version";
        public static final String PRINTER_VERSION = "Printer_Version";
    }

    public static final int EXTERNAL_PRINTER_EPSON = 1;

    public class ImageWidth {
        /**
         * 图片宽度为1英寸
         */
        public static final int Inch_1 = 1;
        /**
         * 图片宽度为2英寸
         */
        public static final int Inch_2 = 2;
    }

    public class ImageAlignment {
        /**
         * 图片居中
         */
        public static final int ALIGN_CENTER = 0;
        /**
         * 图片居左
         */
        public static final int ALIGN_LEFT = 1;
        /**
         * 图片居右
         */
        public static final int ALIGN_RIGHT = 2;
    }

    /**
     * The four base types are distinct single bits (1, 2, 4, 8), so any OR of them, such as MAG|IC
     * = 3, stays unambiguous.
     */
    public class CardType {
        /**
         * Magnetic Stripe Card.
         */
        public static final int CARDTYPE_MAG = 1;

        /**
         * Integrated Chip Card.
         */
        public static final int CARDTYPE_IC = 2;

        /**
         * Contactless READER.
         */
        public static final int CARDTYPE_NFC = 4;

        /**
         * Secure Access Module Card.
         */
        public static final int CARDTYPE_SAM = 8;

        /**
         * 0x12 keeps CARDTYPE_IC in its low four bits. 0x14 and 0x24 keep CARDTYPE_NFC there.
         * Masking with 0x0F recovers the base type, and the high bits pick the variant.
         */
        public static final int CARDTYPE_IC_SYNC = 0x12;
        public static final int CARDTYPE_NFC_TYPE_A = 0x14;
        public static final int CARDTYPE_NFC_TYPE_B = 0x24;
    }

    public class KernelType {
        /** Kernel Type EMV **/
        public static final int KERNEL_TYPE_EMV = 0;

        /** For PayWave **/
        public static final int KERNEL_TYPE_PAYWAVE = 1;

        public static final int KERNEL_TYPE_QPBOC = 2;

        public static final int KERNEL_TYPE_QUICS = 3;
    }

    public class TransType {
        /**
         * 现金交易
         */
        public static final int TRANSTYPE_CASH = 0x00;
        /**
         * 货物交易
         */
        public static final int TRANSTYPE_GOODS = 0x01;
        /**
         * 服务交易
         */
        public static final int TRANSTYPE_SERVICES = 0x02;
        /**
         * 出金交易
         */
        public static final int TRANSTYPE_CASHBACK = 0x03;
        /**
         * 查询交易
         */
        public static final int TRANSTYPE_INQUIRY = 0x04;
        /**
         * 圈存交易
         */
        public static final int TRANSTYPE_TRANSFER = 0x05;
        /**
         * 支付交易
         */
        public static final int TRANSTYPE_PAYMENT = 0x06;
        /**
         * 管理交易
         */
        public static final int TRANSTYPE_ADMIN = 0x07;
        /**
         * 入账交易
         */
        public static final int TRANSTYPE_DEPOSIT = 0x08;
        public static final int TRANSTYPE_PREAUTH = 0x09;

        /**
         * 存款交易
         */
        public static final int TRANSTYPE_DEPOSITCASH  = 0x0A;
        /**
         * 指定帐号存款交易
         */
        public static final int TRANSTYPE_DEPOSITSPECACCOUNT  = 0x0B;
        /**
         * 现金支出
         */
        public static final int TRANSTYPE_CASHDISBURSEMENT  = 0x17;

        /**
         * 退货交易 Refund transaction
         */
        public static final int TRANSTYPE_REFUND  = 0x20;

        /**
         * Types from 0x80 up are RuPay specific and sit apart from the general types 0x00 to 0x20.
         */
        public static final int TRANSTYPE_MONEYADD_RUPAY = 0x80;
        public static final int TRANSTYPE_VOID_RUPAY = 0x81;
        public static final int TRANSTYPE_TRANSIT_RUPAY = 0x82;
        public static final int TRANSTYPE_ONLINEADJUSTMENT_RUPAY = 0x83;
        public static final int TRANSTYPE_SERVICEUPDATE_RUPAY = 0x84;
        public static final int TRANSTYPE_SERVICECREATION_RUPAY = 0x85;
    }

    /** EMV L2 message ids */
    public class EMVL2MSGID {
        /**
         * Ids are listed out of numeric order, for example CALLYOURBANK (0x04) appears after
         * TRYAGAIN (0x13). Only the values matter, so check for reuse by value before adding one.
         */
        public static final int EMVL2MSGID_AMOUNT = 0x00000001;

        public static final int EMVL2MSGID_AMOUNTOK = 0x00000002;

        public static final int EMVL2MSGID_APPROVED = 0x00000003;

        public static final int EMVL2MSGID_CANCELORENTER = 0x00000005;

        public static final int EMVL2MSGID_CARDERROR = 0x00000006;

        public static final int EMVL2MSGID_DECLINED = 0x00000007;

        public static final int EMVL2MSGID_ENTERAMOUNT = 0x00000008;

        public static final int EMVL2MSGID_ENTERPIN = 0x00000009;

        public static final int EMVL2MSGID_INSERTCARD = 0x0000000B;

        public static final int EMVL2MSGID_PINOK = 0x0000000D;

        public static final int EMVL2MSGID_PLEASEWAIT = 0x0000000E;

        public static final int EMVL2MSGID_PROCESSINGERROR = 0x0000000F;

        public static final int EMVL2MSGID_USECHIPREADER = 0x00000011;

        public static final int EMVL2MSGID_USEMAGSTRIPE = 0x00000012;

        public static final int EMVL2MSGID_TRYAGAIN = 0x00000013;

        public static final int EMVL2MSGID_CALLYOURBANK = 0x00000004;

        public static final int EMVL2MSGID_INCORRECTPIN = 0x0000000A;

        public static final int EMVL2MSGID_NOTACCEPTED = 0x0000000C;

        public static final int EMVL2MSGID_REMOVECARD = 0x00000010;

        public static final int EMVL2MSGID_LASTPIN = 0x00008001;

        /**
         * The top byte separates extended id families: 0x20 for identity documents, 0x30 for card
         * and amount info, 0x40 for processing. Plain messages stay below 0x10000.
         */
        public static final int EMVL2MSGID_IDCARD = 0x2000A000;
        public static final int EMVL2MSGID_ARMYCARD = 0x2000A001;
        public static final int EMVL2MSGID_PASSPORT = 0x2000A002;
        public static final int EMVL2MSGID_ENTRYCARD = 0x2000A003;
        public static final int EMVL2MSGID_TEMPIDCARD = 0x2000A004;
        public static final int EMVL2MSGID_OTHERCARD = 0x2000A005;

        public static final int EMVL2MSGID_TRACK2INFO = 0x3000A000;

        public static final int EMVL2MSGID_PROCESSING = 0x4000A000;

        public static final int EMVL2MSGID_AIDINFO = 0x3000A001;

        public static final int EMVL2MSGID_TOTALAMOUNT = 0x3000A002;

        /**
         * Pin entry time out
         */
        public static final int PIN_MSGID_TIMEOUT = 0x00222222;

        /**
         * Cancel Pin Entry
         */
        public static final int PIN_MSGID_CANCEL = 0x00333333;
    }

    public class LEDCOLOR{
        /** 指示灯颜色 蓝色 */
        public static final int BLUE = 1;
        /** 指示灯颜色 橙色 */
        public static final int ORANGE = 2;
        /** 指示灯颜色 绿色 */
        public static final int GREEN = 3;
        /** 指示灯颜色 红色 */
        public static final int RED = 4;
    }

    /**
     * 打印字体大小：高四位为字宽倍数，低四位为字高倍数
     */
    public enum FontSize {
        /* 字宽为一倍，字高为一倍 */
        Width_x_Height_1x1(0x11),
        /* 字宽为一倍，字高为二倍 */
        Width_x_Height_1x2(0x12),
        /* 字宽为一倍，字高为三倍 */
        Width_x_Height_1x3(0x13),
        /* 字宽为一倍，字高为四倍 */
        Width_x_Height_1x4(0x14),
        /* 字宽为二倍，字高为一倍 */
        Width_x_Height_2x1(0x21),
        /* 字宽为二倍，字高为二倍 */
        Width_x_Height_2x2(0x22),
        /* 字宽为二倍，字高为三倍 */
        Width_x_Height_2x3(0x23),
        /* 字宽为二倍，字高为四倍 */
        Width_x_Height_2x4(0x24),
        /* 字宽为三倍，字高为一倍 */
        Width_x_Height_3x1(0x31),
        /* 字宽为三倍，字高为二倍 */
        Width_x_Height_3x2(0x32),
        /* 字宽为三倍，字高为三倍 */
        Width_x_Height_3x3(0x33),
        /* 字宽为三倍，字高为四倍 */
        Width_x_Height_3x4(0x34),
        /* 字宽为四倍，字高为一倍 */
        Width_x_Height_4x1(0x41),
        /* 字宽为四倍，字高为二倍 */
        Width_x_Height_4x2(0x42),
        /* 字宽为四倍，字高为三倍 */
        Width_x_Height_4x3(0x43),
        /* 字宽为四倍，字高为四倍 */
        Width_x_Height_4x4(0x44);

        /**
         * Raw printer byte. The high nibble is the width multiple and the low nibble the height
         * multiple, so 0x23 is width 2 and height 3.
         */
        private final int value;
        /**
         * Raw Map types, so lookups need the casts below. Keys are boxed Integer values.
         */
        private static final Map fontMap = new HashMap();

        static {
            // Runs after all enum constants are built, so values() is complete here. Two constants
            // with the same value would leave only the later one in the map.
            for (FontSize tmp : FontSize.values()) {
                fontMap.put(Integer.valueOf(tmp.value), tmp);
            }
        }

        private FontSize(int value) {
            this.value = value;
        }

        /**
         * Overloads the implicit valueOf(String). Returns null for any value not listed, such as
         * 0x15 or 0x00, so callers must check for null.
         */
        public static FontSize valueOf(int fontType) {
            return (FontSize) fontMap.get(Integer.valueOf(fontType));
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * 印刷对齐
     */
    public enum TextAlignment {
        /**
         *左对齐
         */
        Left(0),
        /**
         *居中
         */
        Center(1),
        /**
         *右对齐
         */
        Right(2);

        private final int value;

        /**
         * Raw map from the int code to the constant, filled once in the static block below.
         */
        private static final Map alignMap = new HashMap();

        static {
            for (TextAlignment tmp : TextAlignment.values()) {
                // The int key is autoboxed to Integer, matching the boxed lookup in valueOf.
                alignMap.put(tmp.value, tmp);
            }
        }

        private TextAlignment(int value) {
            this.value = value;
        }

        /**
         * Get enum object from command value.
         */
        public static TextAlignment valueOf(int alignmentType) {
            // Returns null for anything other than 0, 1 or 2.
            return (TextAlignment) alignMap.get(alignmentType);
        }

        /**
         * Get enum detailed value
         */
        public int getValue() {
            return value;
        }
    }
}
