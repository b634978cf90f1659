/*
 * Maps a product type string to capability checks by exact match or prefix, and every check
 * returns false for null. checkBattery calls isAppleDisk, while checkNAS and checkReadCard compare
 * directly against the constants.
 */
package com.velrelin.cloud.activity;

/**
 * 产品相关的辅助工具
 * 
 */
public class ProduceUtils {

    /** NAS或备份盒 */
    public static final String PRODUCT_TYPE_PD4000 = "PD4000";
    public static final String APPLE_BOX_PREFIX = "SC1";

    /** 读卡仪产品型号 */
    public static final String PRODUCT_TYPE_SD100 = "SD100";

    /** 电池盘 */
    public static final String APPLE_CARD_PREFIX = "SD10";
    public static final String APPLE_PAN_PREFIX = "SD11";
    public static final String APPLE_SDC_PREFIX = "SDC";

    /** @return 带读卡器 */
    public static boolean checkReadCard(String mProductType) {
        return PRODUCT_TYPE_SD100.equals(mProductType);
    }

    /** @return true:可以备份 */
    public static boolean checkNAS(String mProductType) {
        if (mProductType == null) {
            return false;
        } else {
            try {
                // True for exactly "PD4000" or any type starting with "SC1"; for example "SC100"
                // passes and "SD100" fails.
                return PRODUCT_TYPE_PD4000.equals(mProductType) || mProductType.startsWith(APPLE_BOX_PREFIX);

            } catch (Exception e) {
            }
            return false;
        }
    }

    /** @return true:可以备份 */
    public static boolean checkBattery(String mProductType) {
        if (mProductType == null) {
            return false;
        } else {
            try {
                // PD4000 counts, as does any type isAppleDisk accepts.
                return PRODUCT_TYPE_PD4000.equals(mProductType) || isAppleDisk(mProductType);
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Accepts types starting with "SD11" or "SDC"; for example "SD110" is true and "SD100" is
     * false.
     */
    public static boolean isAppleDisk(String typeName) {
        if (typeName == null) {
            return false;
        } else {
            try {
                return typeName.startsWith(APPLE_PAN_PREFIX) || typeName.startsWith(APPLE_SDC_PREFIX);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
