/*
 * Builds a Toast whose view is the inflated new_toast layout, with the given text in newToastText.
 * The caller still has to call show(), since makeText only returns the configured toast.
 */
package com.android.wifidirect.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast that shows its text in the layout new_toast.
 */
public class NewToast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        View view = LayoutInflater.from(context).inflate(R.layout.new_toast, null);
        ((TextView) view.findViewById(R.id.newToastText)).setText(text);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
