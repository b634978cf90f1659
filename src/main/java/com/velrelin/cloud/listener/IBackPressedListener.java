package com.velrelin.cloud.listener;

/**
 * Fragment返回键处理接口
 */
public interface IBackPressedListener {

    //自定义Fragment按下返回键事件
    public boolean onBack();
}
