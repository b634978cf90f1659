/*
 * Chainable flags for BaseActivity.onCreate: instances come only from build(), with EventBus
 * registration off and ButterKnife binding on by default, and each setter returns the same
 * instance.
 */
package com.velrelin.cloud.activity.lib;

public final class ActivityOptions {

    private ActivityOptions() {
    }

    public boolean isSupportEventBus;
    public boolean isSupportButterKnife = true;

    public ActivityOptions supportEventBus(boolean supportEventBus) {
        this.isSupportEventBus = supportEventBus;
        return this;
    }

    public ActivityOptions supportButterKnife(boolean supportButterKnife) {
        this.isSupportButterKnife = supportButterKnife;
        return this;
    }

    public static ActivityOptions build() {
        return new ActivityOptions();
    }

}
