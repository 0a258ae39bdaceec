package app.ui.widget;

import android.database.ContentObserver;
import android.os.Handler;

import r.p.a.l_2;

/**
 * Forwards content changes to a callback
 */
public final class ContentChangeObserver extends ContentObserver {
    public final l_2 callback;

    public ContentChangeObserver( l_2 callback, Handler handler ){
        super(handler);

        this.callback = callback;
    }

    @Override
    public void onChange( boolean selfChange ){
        callback.a(selfChange);
    }
}
