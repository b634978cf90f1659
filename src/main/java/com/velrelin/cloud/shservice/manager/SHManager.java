/*
 * Base for the service managers: onStartIMManager stores a non-null Context, then runs the
 * subclass's doOnStart; reset clears subclass state.
 */
package com.velrelin.cloud.shservice.manager;

import android.content.Context;

public abstract class SHManager {

    protected Context ctx;

	protected void setContext(Context ctx){
	    if(ctx==null){
	        throw new RuntimeException("context is null");
        }
		this.ctx = ctx;
	}

    public void onStartIMManager(Context ctx)
    {
        setContext(ctx);
        doOnStart();
    }

    public abstract void doOnStart();

	public abstract void reset();
}
