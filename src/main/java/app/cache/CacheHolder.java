/*
 * Holds one LayerCache for the whole process. The first getCache call creates it while holding a
 * lock on INSTANCE, using the application context when there is one.
 */
package app.cache;

import android.content.Context;

import app.layer.LayerCache;

public final class CacheHolder {
	public static final CacheHolder INSTANCE = new CacheHolder();
	public LayerCache cache = null;

	public static LayerCache getCache(Context context) {
	  synchronized (INSTANCE) {
	    if (INSTANCE.cache == null){
	  		Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	  		if (INSTANCE.cache == null) {
	  			INSTANCE.cache = new LayerCache(ctx);
	  		}
	    }
	    return INSTANCE.cache;
	  }
	}
}
