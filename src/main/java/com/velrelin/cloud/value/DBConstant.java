package com.velrelin.cloud.value;

/**
 * Numeric codes grouped by the field they describe. The same number means different things in
 * different groups, so compare a value only against its own group.
 */
public interface DBConstant {

    /**
     * 设备状态
     */
    int DEVICE_WORK_STATUS_DISCONNECTED = 0; // 离线
    int DEVICE_WORK_STATUS_CONNECTED = 1; // 连接

    /**
     * 设备开关状态
     */
    int DEVICE_SWITCH_STATUS_CLOSED = 0; // 关闭
    int DEVICE_SWITCH_STATUS_OPEN = 1; // 开启
    int DEVICE_SWITCH_STATUS_DISCONNECTED = 2; // 断开

    /**
     * 有效状态
     */
    int DEVICE_STATUS_INVALID = 0; // 删除（无效）
    int DEVICE_STATUS_VALID = 1; // 有效
    int DEVICE_STATUS_MOUNT = 2; // 挂起
    int DEVICE_STATUS_EXPIRED = 3; // 到期

    /**
     * 设备类型
     */
    int DEVICE_TYPE_ALL 							      = 0x00000000; // 所有
    int DEVICE_TYPE_NORMAL_LIGHT 				          = 0x00000001; // 普通灯
    int DEVICE_TYPE_SWITCH 					              = 0x00000002; // 开关
    int DEVICE_TYPE_433 								  = 0x00000003; // 433 设备
    int DEVICE_TYPE_AIR_CONDITIONED 			          = 0x00000004; // 空调
    int DEVICE_TYPE_CURTAIN 				          	  = 0x00000005; // 窗帘
    int DEVICE_TYPE_WINDOW 				                  = 0x00000006; // 窗户
    int DEVICE_TYPE_LOCK 				                  = 0x00000007; // 锁
    int DEVICE_TYPE_INFRARED                             = 0x00000008;// 红外设备
    int DEVICE_TYPE_GATEWAY                              = 0x00000009; // 网关设备
    int DEVICE_TYPE_FREEPASTE_KEY_A                      = 0x0000000A; // 无线开关A类（一路开关）
    int DEVICE_TYPE_FREEPASTE_KEY_B                      = 0x0000000B; // 无线开关B类（二路开关）
    int DEVICE_TYPE_STEREO                               = 0x0000000C; // 音响
    int DEVICE_TYPE_FAN                                  = 0x0000000D; // 风扇
    int DEVICE_TYPE_COLOR_LIGHT                          = 0x0000000E; // 彩灯
    int DEVICE_TYPE_NIGHT_LIGHT                          = 0x0000000F; // 夜光灯
    int DEVICE_TYPE_LONG_LIGHT                           = 0x00000010; // 长条灯

    /**
     * Sensor subtypes sit from 0xA1 to 0xA8 under the 0xA0 base. They are listed out of numeric
     * order: rainwater is 0xA4 and light is 0xA5.
     */
    int DEVICE_TYPE_SENSER                               = 0x000000A0; // 传感器
    int DEVICE_TYPE_SENSER_TEMPERATURE                   = 0x000000A1; // 温度传感器
    int DEVICE_TYPE_SENSER_HUMIDITY                      = 0x000000A2; // 湿度
    int DEVICE_TYPE_SENSER_AIR_QUALITY                   = 0x000000A3; // 空气质量

    int DEVICE_TYPE_SENSER_LIGHT                         = 0x000000A5; //光照度传感器
    int DEVICE_TYPE_SENSER_RAINWATER                     = 0x000000A4; //雨水传感器
    int DEVICE_TYPE_SENSER_DOOR                          = 0x000000A7; // 门磁
    int DEVICE_TYPE_SENSER_RADAR                         = 0x000000A6; // 雷达
    int DEVICE_TYPE_SENSER_FIRE                          = 0x000000A8;// 烟雾传感器

    /**
     * 设备类别
     */
    int DEVICE_CATEGORY_ALL								  = 0x00000000;
    int DEVICE_CATEGORY_LIGHT 					          = 0x00000100; // 灯
    int DEVICE_CATEGORY_SWITCH 					          = 0x00000200; // 开关
    int DEVICE_CATEGORY_433           					  = 0x00000300; // 433 设备
    int DEVICE_CATEGORY_AIR_CONDITIONED 	              = 0x00000400; // 空调
    int DEVICE_CATEGORY_CURTAIN                           = 0x00000500; // 窗帘
    int DEVICE_CATEGORY_WINDOW                            = 0x00000600; // 窗户
    int DEVICE_CATEGORY_LOCK                              = 0x00000700; // 锁
    int DEVICE_CATEGORY_INFRARED                          = 0x00000800; // 红外设备
    int DEVICE_CATEGORY_GATEWAY                           = 0x00000900; // 网关设备
    int DEVICE_CATEGORY_FREECONTROL                       = 0x00000A00; // 一路开关
    int DEVICE_CATEGORY_STEREO                            = 0x00000B00; // 音响
    int DEVICE_CATEGORY_FAN                               = 0x00000C00; // 风扇
    int DEVICE_CATEGORY_SENSER                            = 0x00000D00; // 传感器
    int DEVICE_CATEGORY_SOCKET                            = 0x00000E00; // 插座

    /**
     * 红外设备类型
     */
    int INFRARED_DEVICE_TYPE_MULTI              = 0; // 多功能
    int INFRARED_DEVICE_TYPE_AC                 = 1; // 空调
    int INFRARED_DEVICE_TYPE_ACL                = 2; // 空调灯
    int INFRARED_DEVICE_TYPE_DVD                = 3; // DVD
    int INFRARED_DEVICE_TYPE_FAN                = 4; // 风扇
    int INFRARED_DEVICE_TYPE_IPTV               = 5; // IPTV
    int INFRARED_DEVICE_TYPE_STB                = 6; // 机顶盒
    int INFRARED_DEVICE_TYPE_TV                 = 7; // 电视
    int INFRARED_DEVICE_TYPE_LIGHT              = 8; // 灯光
    int INFRARED_DEVICE_TYPE_STEREO             = 9; // 音响

    /**
     * 匹配模式：手动匹配与自动匹配模式
     */
    int INFRARED_MATCH_MODE_FALSE = 0; // 自动匹配
    int INFRARED_MATCH_MODE_TRUE = 1; // 手动匹配

    /**
     * 发送方式
     */
    int INFRARED_SEND_TYPE_ONLINE = 0; // 在线
    int INFRARED_SEND_TYPE_OFFLINE = 1; // 离线
    int INFRARED_SEND_TYPE_LEARN = 2; //红外学习
    int INFRARED_SEND_TYPE_ZIGBEE = 3; //Zigbee
    int INFRARED_SEND_TYPE_433 = 4; // 433

    /**
     * 组状态
     */
    int GROUP_STATUS_INVALID = 0; // 删除（无效）
    int GROUP_STATUS_VALID = 1; // 有效
    int GROUP_STATUS_PAUSE = 2; // 挂起
    int GROUP_STATUS_EXPIRED = 3; // 到期

    /**
     * 组类型
     */
    int GROUP_TYPE_ALL = 0; // 所有
    int GROUP_TYPE_NORMAL = 1; // 普通组
    int GROUP_TYPE_TMP = 2; // 临时组

    /**
     * 组成员修改类型
     */
    int GROUP_MODIFY_TYPE_ADD = 0; // 添加
    int GROUP_MODIFY_TYPE_DEL = 1; // 删除

    /**
     * 组成员变更类型
     */
    int MEMBER_CHANGE_TYPE_EDIT = 0; // 编辑
    int MEMBER_CHANGE_TYPE_ADD = 1; // 添加
    int MEMBER_CHANGE_TYPE_DEL = 2; // 删除

    /**
     * 组成员类型
     */
    int GROUP_MEMBER_ENDPOINT = 0; // 终端（即：多路开关）
    int GROUP_MEMBER_FREE_PASTE = 1; // 一对一
    int GROUP_MEMBER_FREE_CONTROLLER = 2; // 一对多

    /**
     * 组开关类型
     */
    int GROUP_SWITCH_TYPE_CLOSE = 0; // 关闭
    int GROUP_SWITCH_TYPE_OPEN = 1; // 开启
    int GROUP_SWITCH_TYPE_REVERSE = 2; // 反转

    /**
     * 房间状态
     */
    int ROOM_STATUS_INVALID = 0; // 删除（无效）
    int ROOM_STATUS_VALID = 1; // 有效
    int ROOM_STATUS_PAUSE = 2; // 挂起
    int ROOM_STATUS_EXPIRED = 3; // 到期

    // 室内定时状态
    int ROOM_SHIELD_STATUS_UNDISTURB_CLOSE  =    0; // 免打扰关
    int ROOM_SHIELD_STATUS_UNDISTURB_OPEN   =    1; // 免打扰开
    int ROOM_SHIELD_STATUS_CLEANING         =    2; // 清洗

    /**
     * 区域码
     */
    int REGION_CODE_CN = 0; // 中国
    int REGION_CODE_US = 1; // 美国
    int REGION_CODE_CA = 2; // 加拿大
    int REGION_CODE_JP = 3; // 日本
    int REGION_CODE_AU = 4; // 澳大利亚
    int REGION_CODE_NZ = 5; // 新西兰
    int REGION_CODE_DE = 6; // 德国
    int REGION_CODE_FR = 7; // 法国
    int REGION_CODE_UK = 8; // 英国
    int REGION_CODE_HK = 9; // 中国-香港
    int REGION_CODE_TW = 10; // 中国-台湾
    int REGION_CODE_SG = 11; // 新加坡
    int REGION_CODE_KR = 12; // 韩国
    int REGION_CODE_TH = 13; // 泰国

    /**
     * 登录后使用的状态
     */
    int USED_STATUS_INVALID = 0; // 禁用 0
    int USED_STATUS_VALID = 1; // 正常
    int USED_STATUS_PAUSE = 2; // 暂停
    int USED_STATUS_EXPIRED = 3; // 到期

    /**
     * 用户状态
     */
    int USER_STATUS_INVALID = 0; // 删除（无效）
    int USER_STATUS_VALID = 1; // 有效
    int USER_STATUS_PAUSE = 2; // 挂起
    int USER_STATUS_EXPIRED = 3; // 到期

    /**
     * 性别
     */
    int GENDER_MALE = 0; // 男
    int GENDER_FEMALE = 1; // 女
    int GENDER_UNKNOW = 2; // 保密/未知

    /**
     * 验证码类型
     */
    int VERIFY_CODE_TYPE_TELEPHONE = 0; // 手机
    int VERIFY_CODE_TYPE_EMAIL = 1; // 邮件

    /**
     * 验证码模板
     */
    int VERIFY_CODE_TEMPLET_ID_CONFIRM = 1; // 身份确认
    int VERIFY_CODE_TEMPLET_RESET_PWD = 2; // 忘记密码
    int VERIFY_CODE_TEMPLET_REGISTER = 3; // 注册
    int VERIFY_CODE_TEMPLET_BIND_EMAIL = 4; // 绑定邮箱
    int VERIFY_CODE_TEMPLET_BIND_PHONE = 5; // 绑定手机

    /**
     * 会话类型
     */
    int SESSION_TYPE_SINGLE = 1; // 1 人会话
    int SESSION_TYPE_GROUP = 2; // 群会话
    int SESSION_TYPE_ERROR = 3; // 异常会话

    /**
     * 资源状态
     */
    int DEVICE_HISTORY_STATUS_CLOSED = 0; // 关
    int DEVICE_HISTORY_STATUS_OPEN = 1; // 开
    int DEVICE_HISTORY_STATUS_FLASH = 2; // 闪烁
    int DEVICE_HISTORY_STATUS_DISCOLOR = 3; // 变色
    int DEVICE_HISTORY_STATUS_VOL_UP = 4; // 音量加
    int DEVICE_HISTORY_STATUS_VOL_DOWN = 5; // 音量减

    /**
     * 历史数据的查询日期范围
     */
    int DATE_PERIOD_HOUR = 0; // 一小时
    int DATE_PERIOD_DAY = 1; // 一天
    int DATE_PERIOD_MONTH = 2; // 一个月
    int DATE_PERIOD_YEAR = 3; // 一年

    /**
     * 消息模板-消息类型
     */
    int MSG_TYPE_SINGLE_TEXT = 0x01;           // 单聊（文本）
    int MSG_TYPE_SINGLE_AUDIO = 0x02;          // 单聊（音频）
    int MSG_TYPE_GROUP_TEXT = 0x11;            // 群聊（文本）
    int MSG_TYPE_GROUP_AUDIO = 0x12;           // 群聊（音频）

    /**
     * 重复频率
     */
    int REPEAT_RATE_NOREPEAT = 0;               //不重复
    int REPEAT_RATE_REPEAT_DAILY = 1;           //每天重复
    int REPEAT_RATE_REPEAT_WORKWEEK = 2;        //每个工作日重复
    int REPEAT_RATE_REPEAT_WEEKEND = 3;         //每个周末重复
    int REPEAT_RATE_REPEAT_CUSTOMIZE = 4;       //自定义重复

    /**
     * 设备红外匹配成功与失败
     */
    int IS_ENABLED_NO = 0; // 失败
    int IS_ENABLED_YES = 1; // 成功

    /**
     * 联动触发类型
     */
    int TRIGGER_TYPE_NONE  = 0; // 此条件始终成立
    int TRIGGER_TYPE_EQUAL  = 1; // 相等
    int TRIGGER_TYPE_MORE  = 2; // 大于
    int TRIGGER_TYPE_EQUAL_OR_MORE = 3; // 大于等于
    int TRIGGER_TYPE_LESS = 4; // 小于
    int TRIGGER_TYPE_EQUAL_OR_LESS = 5; // 小于等于

    /**
     * 成员对象类型
     */
    int MEMBER_OBJECT_TYPE_DEVICE = 0;  // 设备
    int MEMBER_OBJECT_TYPE_GROUP = 1;   // 组
    int MEMBER_OBJECT_TYPE_SCENE_MODE = 2; // 场景模式
}
