/*
 * Groups protocol header values, an event-bus priority, two page sizes and two file-save type
 * codes as interface constants.
 */
package com.velrelin.cloud.value;

public interface SysConstant {

    /**
     * 数据缓存与修改
     */
    String SETTING_GLOBAL                  = "Global";          // 全局（字段格式）

    /**
     * 协议包头
     */
    int PROTOCOL_FLAG                  = 0;            // 标志
    int PROTOCOL_VERSION               = 6;            // 版本
    /**
     * This is a char, so widening it to int gives the character code 48, not 0.
     */
    char PROTOCOL_RESERVED              = '0';            // 预留
    int PROTOCOL_HEADER_LENGTH         = 16;           // 包头长度

    /**
     * 事件总线-优先级
     */
    int SERVICE_EVENTBUS_PRIORITY      = 10;           // 优先级

    /**
     * 翻页大小
     */
    int pageSize                       = 21;           // 翻页大小
    int yayaPageSize                   = 8;            // 翻页大小

    /**
     * 文件保存方式
     */
    int FILE_SAVE_TYPE_IMAGE            = 19;
    int FILE_SAVE_TYPE_AUDIO            = 20;
}
