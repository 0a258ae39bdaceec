/*
 * Displays card numbers of nine or more characters as a bullet group plus the last four
 * characters, and leaves shorter input unchanged.
 */
package com.payment.paymentsdk.ui.mask;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Arrays;

public class CardNumberMaskTransformation implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        StringBuilder mask = new StringBuilder();
        if (source.length() >= 9) {

            mask.append("\u2022\u2022\u2022\u2022").append(" ");
            mask.append(source.subSequence(source.length() - 4, source.length()));
            // Pad the front so the transformed text keeps the length of the source
            char[] numberChars = new char[source.length() - mask.length()];
            Arrays.fill(numberChars, '\0');
            mask.insert(0, numberChars);

            source = mask.toString();
        }

        return source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect) {

    }
}
