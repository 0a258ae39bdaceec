/*
 * Serializes any non-null object to a JSON string with a fresh Gson, and defers a callback by 80
 * milliseconds on a Handler.
 */
package com.payment.paymentsdk.json;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.StringWriter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class JsonUtilsKt {
    public static final String toJson(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "$this$toJson");
        Gson gson = new Gson();
        // Using the runtime class rather than a declared type means the fields of the concrete
        // subclass are written.
        Class type = obj.getClass();

        StringWriter writer = new StringWriter();
        try {
            gson.toJson(obj, type, gson.newJsonWriter(writer));
            return writer.toString();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    public static final void runDelayed(final Function0<Unit> func ) {
        Intrinsics.checkNotNullParameter(func , "func");
        // The no-argument Handler binds to the calling thread's Looper, so the callback later runs
        // on that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                func.invoke();
            }
        }, 80);
    }
}
