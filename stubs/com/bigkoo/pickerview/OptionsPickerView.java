/* Replacement for the Android-PickerView library (not served here): plain system dialogs that show the choices and hand the choice to the caller. */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Picks one option from a list. */
public class OptionsPickerView {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        final Context context;
        final OnOptionsSelectListener listener;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    final Builder b;
    List<String> options = new ArrayList<>();

    OptionsPickerView(Builder b) {
        this.b = b;
    }

    public void setPicker(List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void show() {
        new AlertDialog.Builder(b.context)
                .setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        b.listener.onOptionsSelect(which, 0, 0, null);
                    }
                }).show();
    }
}
