/*
 * Lets the user grant a workflow request either for a time window or permanently, then hands a
 * WorkflowGrantRequest to the parent fragment. onCreate seeds two calendars from the dialog UI
 * data, and onViewCreated maps the assignment type to a list index, binds the date and time fields
 * and shows or hides the window rows. The date and time pickers edit those shared calendars in
 * place. handleSubmitClicked validates the type and times, passes the request to the parent
 * listener and dismisses. The view setup must run before updateTimeBoundTypeSelected, which uses
 * the bound views and rows.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.view.InfoText;
import com.telravio.directcontrol.notification.GenericNotification;
import com.telravio.directcontrol.notification.GenericNotificationExtraData;
import com.telravio.directcontrol.notification.generic.WorkflowGrantRequest;
import com.telravio.directcontrol.utilities.DateTimeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WorkflowGrantFragment extends BaseWorkflowFragment {
    public static final String TAG = WorkflowGrantFragment.class.getSimpleName();

    /**
     * Incoming times are parsed with the ISO pattern first and with this day-name pattern only as
     * a fallback.
     */
    private static final String ISO_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String UTC_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
    /**
     * Shared static formatters whose locale is fixed once, when the class loads. TF uses a 12-hour
     * clock with a marker, so 21:05 shows as 9:05 PM.
     */
    private static final DateFormat DF = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    private static final DateFormat TF = new SimpleDateFormat("h:mm a", Locale.getDefault());

    /**
     * Mutable calendars that the pickers change in place and that handleSubmitClicked reads as the
     * request's start and end.
     */
    private Calendar mInputStartCalendar;
    private Calendar mInputEndCalendar;

    private TableRow mRowTimeBoundStart;
    private TableRow mRowTimeBoundEnd;
    private TextView mTextTimeBoundStartDate;
    private TextView mTextTimeBoundEndDate;
    private TextView mTextTimeBoundStartTime;
    private TextView mTextTimeBoundEndTime;

    private InfoText mTextTimeBoundType;
    /**
     * Used both as an index into R.array.workflow_time_bound_type and into
     * AssignmentType.values(), so the array order must match the enum order. It stays 0 (window)
     * unless setup or the dialog changes it.
     */
    private int mSelectedType;

    private WorkflowGrantListener mListener;

    /**
     * Puts the notification and button id into the arguments under the same keys that
     * WorkflowReasonFragment.newInstance uses.
     */
    public static WorkflowGrantFragment newInstance(GenericNotification genericNotification, String buttonIdentifier) {
        WorkflowGrantFragment fragment = new WorkflowGrantFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_generic_notification_item", genericNotification);
        args.putString("extra_button_identifier", buttonIdentifier);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onViewCreated, which formats these calendars into the four date and time
        // fields.
        setStartEndCalendar(mExtraData.getConfirmationDialogUiData());
    }

    /**
     * Default range is now to one hour later, e.g. opened at 9:15 gives 9:15 to 10:15. For a
     * window assignment it is replaced by the times supplied in uiData that can be parsed.
     */
    private void setStartEndCalendar(GenericNotificationExtraData.UiData uiData) {
        mInputStartCalendar = Calendar.getInstance();
        mInputEndCalendar = Calendar.getInstance();
        mInputEndCalendar.add(Calendar.HOUR, 1);

        if (uiData.getAssignmentType() == GenericNotificationExtraData.UiData.AssignmentType.window) {
            // A bound that fails both parses keeps its default. If only the start parses to a
            // later time, the end can fall before the start, and getErrorMsgResId then rejects it.
            Date start = doGetTime(uiData.getStartTime());
            if (start != null) {
                mInputStartCalendar.setTime(start);
            }
            Date end = doGetTime(uiData.getEndTime());
            if (end != null) {
                mInputEndCalendar.setTime(end);
            }
        }
    }

    /**
     * Returns null when neither pattern parses rawTime. The patterns are built with
     * DateTimeUtil.getSimpleDateFormatUTC.
     */
    private Date doGetTime(String rawTime) {
        Date out = DateTimeUtil.getTime(rawTime, DateTimeUtil.getSimpleDateFormatUTC(ISO_TIME_FORMAT));
        if (out == null) {
            out = DateTimeUtil.getTime(rawTime, DateTimeUtil.getSimpleDateFormatUTC(UTC_TIME_FORMAT));
        }
        return out;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        return LayoutInflater.from(getActivity()).inflate(R.layout.workflow_grant_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolBarTitle(getString(R.string.workflow_approve));
        // Sets mSelectedType from the UI data before updateTimeBoundTypeSelected applies it.
        setupTimeBoundOption();
        setupTimeBoundOptionViews(view);
        setupContent(view);
        updateTimeBoundTypeSelected(mSelectedType);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A parent that lacks the interface fails fast here. A null parent casts to null,
            // which leaves mListener null, and submit then does nothing.
            mListener = (WorkflowGrantListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new RuntimeException(getParentFragment().getClass().getSimpleName() + " should implement WorkflowGrantListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a submit after detach cannot reach the old parent.
        mListener = null;
    }

    private void setupContent(View view) {
        TextView textContent = (TextView)view.findViewById(R.id.workflow_approve_content);
        if (mExtraData != null) {
            textContent.setText(Html.fromHtml(mExtraData.getConfirmationDialogText()), TextView.BufferType.SPANNABLE);
        }
    }

    private void setupTimeBoundOption() {
        if (mExtraData != null) {
            GenericNotificationExtraData.UiData uiData = mExtraData.getConfirmationDialogUiData();
            if (uiData != null) {
                // Unknown or unmatched types only log or fall through, leaving mSelectedType at
                // its current value, which is window (0) on first setup.
                switch (uiData.getAssignmentType()) {
                case window:
                    mSelectedType = 0;
                    break;
                case perm:
                    mSelectedType = 1;
                    break;
                case unknown:
                    LogUtil.error(TAG, "unknown assignment type");
                    break;
                default:
                    break;
                }
            }
        }

    }

    private void setupTimeBoundOptionViews(View view) {
        // Read-only requests get no click listeners, so the type and times shown cannot be
        // changed.
        boolean readOnly = mExtraData.getConfirmationDialogUiData().isReadOnly();

        mTextTimeBoundType = (InfoText)view.findViewById(R.id.workflow_time_bound_type_text);

        mTextTimeBoundStartDate = (TextView)view.findViewById(R.id.workflow_time_bound_start_date);
        mTextTimeBoundStartDate.setText(DF.format(mInputStartCalendar.getTime()));
        mTextTimeBoundStartTime = (TextView)view.findViewById(R.id.workflow_time_bound_start_time);
        mTextTimeBoundStartTime.setText(TF.format(mInputStartCalendar.getTime()));
        mTextTimeBoundEndDate = (TextView)view.findViewById(R.id.workflow_time_bound_end_date);
        mTextTimeBoundEndDate.setText(DF.format(mInputEndCalendar.getTime()));
        mTextTimeBoundEndTime = (TextView)view.findViewById(R.id.workflow_time_bound_end_time);
        mTextTimeBoundEndTime.setText(TF.format(mInputEndCalendar.getTime()));

        mRowTimeBoundStart = (TableRow)view.findViewById(R.id.workflow_time_bound_start_row);
        mRowTimeBoundEnd = (TableRow)view.findViewById(R.id.workflow_time_bound_end_row);

        if (!readOnly) {
            // The dialog opens with the current type checked. The choice is applied only on OK,
            // and Cancel leaves mSelectedType as it was.
            mTextTimeBoundType.setOnClickListener(v -> {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.workflow_time_bound_type_label)
                        .setSingleChoiceItems(R.array.workflow_time_bound_type, mSelectedType, null)
                        .setPositiveButton(R.string.alert_ok, (dialog, which) -> {
                            // 'which' is the positive button id here, not the checked item
                            AlertDialog alert = (AlertDialog)dialog;
                            int selected = alert.getListView().getCheckedItemPosition();
                            updateTimeBoundTypeSelected(selected);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                alertDialog.show();
            });

            // Each picker is given the label it refreshes and the calendar it edits.
            mTextTimeBoundStartDate.setOnClickListener(v -> {
                showDatePickerDialog(mTextTimeBoundStartDate, mInputStartCalendar);
            });
            mTextTimeBoundStartTime.setOnClickListener(v -> {
                showTimePickerDialog(mTextTimeBoundStartTime, mInputStartCalendar);
            });
            mTextTimeBoundEndDate.setOnClickListener(v -> {
                showDatePickerDialog(mTextTimeBoundEndDate, mInputEndCalendar);
            });
            mTextTimeBoundEndTime.setOnClickListener(v -> {
                showTimePickerDialog(mTextTimeBoundEndTime, mInputEndCalendar);
            });
        } else {
            // Read-only fields are restyled to the plain main text colour and label style.
            int readOnlyTextColor = ContextCompat.getColor(getContext(), R.color.main_text);
            mTextTimeBoundType.setInfoTextStyle(R.style.InfoTextStyle_WorkflowLabel_ReadOnly);

            mTextTimeBoundStartDate.setTextColor(readOnlyTextColor);
            mTextTimeBoundStartTime.setTextColor(readOnlyTextColor);
            mTextTimeBoundEndDate.setTextColor(readOnlyTextColor);
            mTextTimeBoundEndTime.setTextColor(readOnlyTextColor);
        }
    }

    /**
     * which is an index into the type array. For example, 1 (perm) shows that label and hides both
     * rows, while the calendars keep their values.
     */
    private void updateTimeBoundTypeSelected(int which) {
        String[] timeBoundTypeArray = getResources().getStringArray(R.array.workflow_time_bound_type);
        mSelectedType = which;
        mTextTimeBoundType.setContentText(timeBoundTypeArray[which]);

        // Rows are shown only when the index equals window's ordinal.
        int visible = (which == GenericNotificationExtraData.UiData.AssignmentType.window.ordinal()) ? View.VISIBLE : View.GONE;
        mRowTimeBoundStart.setVisibility(visible);
        mRowTimeBoundEnd.setVisibility(visible);
    }

    /**
     * The picker opens at the calendar's current date. Setting a date changes only year, month and
     * day, so the time of day is kept. monthOfYear is 0-based like Calendar.MONTH and is passed
     * through unchanged.
     */
    private void showDatePickerDialog(TextView targetView, Calendar targetCal) {
        DatePickerDialog picker = new DatePickerDialog(getContext(), R.style.Workflow_PickerDialog,(view, year, monthOfYear, dayOfMonth) -> {
            targetView.setText(getSelectedDate(year, monthOfYear, dayOfMonth));
            targetCal.set(Calendar.YEAR, year);
            targetCal.set(Calendar.MONTH, monthOfYear);
            targetCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }, targetCal.get(Calendar.YEAR), targetCal.get(Calendar.MONTH), targetCal.get(Calendar.DAY_OF_MONTH));

        picker.show();
    }

    private void showTimePickerDialog(TextView targetView, Calendar targetCal) {
        TimePickerDialog picker = new TimePickerDialog(getContext(), R.style.Workflow_PickerDialog, (view, hourOfDay, minute) -> {
            targetView.setText(getSelectedTime(hourOfDay, minute));
            targetCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            targetCal.set(Calendar.MINUTE, minute);
        }, targetCal.get(Calendar.HOUR_OF_DAY), targetCal.get(Calendar.MINUTE), false);
        picker.show();
    }

    /**
     * Formats on a throwaway calendar, so the input calendars are not touched here.
     */
    private String getSelectedTime(int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        return TF.format(cal.getTime());
    }

    /**
     * Formats on a throwaway calendar using DF, so only the date part matters for the label.
     */
    private String getSelectedDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        return DF.format(cal.getTime());
    }

    @Override
    protected void handleSubmitClicked() {
        // Nothing happens without an attached listener. On a validation error the fragment stays
        // open for correction.
        if (mListener != null) {
            int errorMsgResId = getErrorMsgResId();
            if (errorMsgResId == 0) {
                // The index becomes the enum type. Both times are sent even for a permanent
                // assignment.
                WorkflowGrantRequest request = new WorkflowGrantRequest(mGenericNotification,
                        mButtonIdentifier,
                        GenericNotificationExtraData.UiData.AssignmentType.values()[mSelectedType],
                        mInputStartCalendar.getTime(),
                        mInputEndCalendar.getTime());
                mListener.onWorkflowGrantSubmitClicked(request);
                dismiss();
            } else {
                showValidationDialog(errorMsgResId);
            }
        }
    }

    /**
     * Returns 0 when valid, and checks window requests only. For example, start 9:00 and end 9:00
     * fails the first test. Start 8:00 and end 9:00 with now at 9:30 fails the second. A permanent
     * assignment always returns 0.
     */
    private int getErrorMsgResId() {
        if (GenericNotificationExtraData.UiData.AssignmentType.values()[mSelectedType] == GenericNotificationExtraData.UiData.AssignmentType.window) {
            Calendar nowCal = Calendar.getInstance();
            if (!mInputEndCalendar.after(mInputStartCalendar)) {
                return R.string.workflow_invalid_end_time;
            } else if (!mInputEndCalendar.after(nowCal)) {
                boolean isReadOnly = mExtraData.getConfirmationDialogUiData().isReadOnly();
                // show user a different error message based on whether the request is expired or still editable
                return isReadOnly ? R.string.workflow_request_is_expired : R.string.workflow_invalid_start_end_time;
            }
        }

        return 0;
    }

    /**
     * OK only closes this message, so the user returns to the form.
     */
    private void showValidationDialog(@StringRes int errorMsgResId) {
        new AlertDialog.Builder(getContext())
                .setMessage(errorMsgResId)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Must be implemented by the parent fragment and receives the built request on a valid submit.
     */
    public interface WorkflowGrantListener {
        void onWorkflowGrantSubmitClicked(WorkflowGrantRequest request);
    }
}
