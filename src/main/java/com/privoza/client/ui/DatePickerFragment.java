/*
 * Wraps a DatePickerDialog in a DialogFragment and passes the chosen date on to an optional
 * listener. The starting date comes from the year, month and day arguments that newInstance
 * stores. Without arguments, the picker opens on today's month and day, two years back.
 */
package com.privoza.client.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
  private DatePickerDialog.OnDateSetListener dateSetListener;

  public static DatePickerFragment newInstance(int year, int month, int day) {
    DatePickerFragment f = new DatePickerFragment();

    Bundle args = new Bundle();
    args.putInt("year", year);
    args.putInt("month", month);
    args.putInt("day", day);
    f.setArguments(args);

    return f;
  }

  public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
    dateSetListener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Calendar c = Calendar.getInstance();
    Bundle args = getArguments();
    // Month follows Calendar numbering, so 0 is January. A missing key reads as 0.
    if (args != null) {
      int year = args.getInt("year", 0);
      int month = args.getInt("month", 0);
      int day = args.getInt("day", 0);
      return new DatePickerDialog(getActivity(), this, year, month, day);
    } else {
      int year = c.get(Calendar.YEAR) - 2;
      int month = c.get(Calendar.MONTH);
      int day = c.get(Calendar.DAY_OF_MONTH);
      return new DatePickerDialog(getActivity(), this, year, month, day);
    }
 }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    // With no listener set, the chosen date is dropped.
    if (dateSetListener != null) {
      dateSetListener.onDateSet(view, year, month, day);
    }
  }
}
