/*
 * Lets the user pick a class and a due date, then hands both to an OnAssignListener on confirm.
 * The class comes from a ChooseClassDialog opened by the class button, which calls back into
 * onClassSelected, or is passed to the second constructor. The due date starts as today in
 * yyyy-MM-dd form and changes with the radio group or the date picker. Confirming without a class
 * shows a toast asking for one and keeps the dialog open.
 */
package com.privoza.client.ui;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.Classroom;
import com.privoza.client.widget.BottomPopDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HomeworkAssignmentDialog extends BottomPopDialog implements ChooseClassDialog.OnClassSelectedListener {
    private Calendar calendar;

    private TextView classButton;
    private Classroom selectedClass;
    private OnAssignListener listener;
    private int today;
    private String dueDate;
    private BaseActivity context;

    public interface OnAssignListener {
        public void onAssign(Classroom cls, String dueDate);
    }

    public HomeworkAssignmentDialog(BaseActivity context) {
        super(context);
        setupViews();
        this.context = context;
        classButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseClassDialog dialog = new ChooseClassDialog(HomeworkAssignmentDialog.this.context);
                dialog.setOnClassSelectedListener(HomeworkAssignmentDialog.this);
                dialog.show();

            }
        });
    }

    /**
     * Preselects the given class through onClassSelected. This constructor gives the class button
     * no click handler, so the class stays as passed.
     */
    public HomeworkAssignmentDialog(BaseActivity context, Classroom mClassRoom) {
        super(context);
        setupViews();
        this.context = context;

        onClassSelected(mClassRoom);
    }

    private void setupViews() {
        // Back presses and outside taps do not close the dialog, so only the cancel and confirm
        // buttons do.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        View view = this.getLayoutInflater().inflate(R.layout.dialog_homework_assignment, null, false);
        this.setContentView(view);

        classButton = (TextView)view.findViewById(R.id.btn_choose_class);

        calendar = Calendar.getInstance();
        // The day of the month and the starting time are stored. today + 1 and today + 2 rely on Calendar's lenient
        // rollover, so 31 + 1 becomes the 1st of the next month.
        today = calendar.get(Calendar.DAY_OF_MONTH);
        final long baseMillis = calendar.getTimeInMillis();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        dueDate = format.format(calendar.getTime());

        RadioGroup group = (RadioGroup)findViewById(R.id.homework_due_group);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each selection restarts from the time taken at setup, so offsets do not build on
                // a previous pick. For example, on day 30 of a 30-day month, choosing +2 moves to
                // day 2 of the next month; without the reset, a following +1 would set day 31 of
                // that next month.
                calendar.setTimeInMillis(baseMillis);
                switch (checkedId) {
                    case R.id.homework_due_0:
                        calendar.set(Calendar.DAY_OF_MONTH, today);
                        dueDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                        break;
                    case R.id.homework_due_1:
                        calendar.set(Calendar.DAY_OF_MONTH, today + 1);
                        dueDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                        break;
                    case R.id.homework_due_2:
                        calendar.set(Calendar.DAY_OF_MONTH, today + 2);
                        dueDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                        break;
                    // Selecting the picker button only resets the calendar. dueDate keeps its last
                    // value until a date is set in the picker.
                    case R.id.homework_due_date_picker:
                        calendar.set(Calendar.DAY_OF_MONTH, today);
                        break;
                }
            }
        });

        final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
            {
                // DatePicker months are zero-based, so month index 2 is written as "03". %02d also
                // pads the day, so 7 becomes "07", matching the yyyy-MM-dd form used above.
                dueDate = String.format("%d-%02d-%02d", selectedYear, selectedMonth+1, selectedDay);
                ((RadioButton)findViewById(R.id.homework_due_date_picker)).setText(dueDate);
            }
        };

        findViewById(R.id.homework_due_date_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the calendar's current value, which the radio listener last
                // set.
                DatePickerDialog dpd = new DatePickerDialog(HomeworkAssignmentDialog.this.context, datePickerListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // The minimum sits one second in the past so today stays selectable while earlier
                // days are blocked.
                dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dpd.show();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeworkAssignmentDialog.this.dismiss();
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedClass == null) {
                    HomeworkAssignmentDialog.this.context.showToast("请选择班级");
                } else {
                    // The listener is optional; after a valid confirm the dialog closes whether or
                    // not one is set.
                    if (listener != null) {
                        listener.onAssign(selectedClass, dueDate);
                    }
                    HomeworkAssignmentDialog.this.dismiss();
                }
            }
        });
    }

    @Override
    public void onClassSelected(Classroom cls) {
        classButton.setText(cls.getName());
        selectedClass = cls;
    }

    public void setOnAssignListener(OnAssignListener listener) {
        this.listener = listener;
    }
}
