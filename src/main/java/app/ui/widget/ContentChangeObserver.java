/*
 * Adapts a callback to ContentObserver: each onChange hands its selfChange flag to the callback,
 * and dispatch goes through the Handler given to the constructor.
 */
package app.ui.widget;

import android.database.ContentObserver;
import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Forwards content changes to a callback
 */
public final class ContentChangeObserver extends ContentObserver {
    public final Function1<Boolean, Unit> callback;

    public ContentChangeObserver( Function1<Boolean, Unit> callback, Handler handler ){
        super(handler);

        this.callback = callback;
    }

    @Override
    public void onChange( boolean selfChange ){
        callback.invoke(selfChange);
    }
}
