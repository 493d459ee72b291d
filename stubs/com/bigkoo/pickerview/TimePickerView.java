/* Replacement for the Android-PickerView library (not served here): plain system dialogs that show the choices and hand the choice to the caller. */
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/** Picks a date, then (when the type asks for hours) a time. */
public class TimePickerView {
    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);

        void onCancel();
    }

    public static class Builder {
        final Context context;
        final OnTimeSelectListener listener;
        boolean[] type = {true, true, true, false, false, false};
        boolean cancelable = true;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Which of year, month, day, hour, minute and second are picked. */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    final Builder b;
    final Calendar date = Calendar.getInstance();

    TimePickerView(Builder b) {
        this.b = b;
    }

    public void setDate(Calendar c) {
        date.setTimeInMillis(c.getTimeInMillis());
    }

    public void show() {
        DatePickerDialog d = new DatePickerDialog(b.context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int day) {
                date.set(y, m, day);
                if (b.type.length > 3 && b.type[3])
                    pickTime();
                else
                    b.listener.onTimeSelect(date.getTime(), null);
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        d.setCanceledOnTouchOutside(b.cancelable);
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                b.listener.onCancel();
            }
        });
        d.show();
    }

    void pickTime() {
        new TimePickerDialog(b.context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h, int min) {
                date.set(Calendar.HOUR_OF_DAY, h);
                date.set(Calendar.MINUTE, min);
                date.set(Calendar.SECOND, 0);
                b.listener.onTimeSelect(date.getTime(), null);
            }
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true).show();
    }
}
