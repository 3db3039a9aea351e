/*
 * Collects a free-text reason for a workflow action and hands a WorkflowReasonRequest to the
 * parent fragment. The toolbar submit item starts disabled, and a text watcher enables it only
 * while the input is non-empty. setupContent must run before setupInputTextView, because the
 * watcher uses the submit item that setupContent looks up.
 */
package com.telravio.directcontrol.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.notification.GenericNotification;
import com.telravio.directcontrol.notification.GenericNotificationElement;
import com.telravio.directcontrol.notification.generic.WorkflowReasonRequest;

import org.apache.commons.lang3.StringUtils;

public class WorkflowReasonFragment extends BaseWorkflowFragment {
    public static final String TAG = WorkflowReasonFragment.class.getSimpleName();

    private EditText mTextReason;
    private WorkflowReasonListener mListener;

    private MenuItem mMenuItemSubmit;

    /**
     * Uses the same argument keys as WorkflowGrantFragment.newInstance.
     */
    public static WorkflowReasonFragment newInstance(GenericNotification genericNotification, String buttonIdentifier) {
        WorkflowReasonFragment fragment = new WorkflowReasonFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_generic_notification_item", genericNotification);
        args.putString("extra_button_identifier", buttonIdentifier);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.workflow_reason_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolBarTitle(getString(R.string.workflow_reject));

        TextView reasonTitle = (TextView)view.findViewById(R.id.workflow_reason_title);
        // The label is followed by a coloured asterisk, rendered through HTML, to mark the input
        // as required.
        reasonTitle.setText(Html.fromHtml(getString(R.string.workflow_reason_input_label) + " <font color='#FEAE2A'>*</font>"),
                TextView.BufferType.SPANNABLE);

        setupContent(view);
        setupInputTextView(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails fast if the parent lacks the interface. A null parent leaves mListener null,
            // and submit then does nothing.
            mListener = (WorkflowReasonListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new RuntimeException(getParentFragment().getClass().getSimpleName() + " should implement WorkflowReasonListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    protected void handleSubmitClicked() {
        if (mListener != null) {
            // The reason is sent exactly as typed, without trimming.
            mListener.onWorkflowReasonSubmit(new WorkflowReasonRequest(mGenericNotification, mButtonIdentifier, mTextReason.getText().toString()));
            dismiss();
        }
    }

    private void setupContent(View view) {
        // The confirmation text comes from the element that matches the button id, not from
        // mExtraData.
        GenericNotificationElement buttonItem      = mGenericNotification.getElement(mButtonIdentifier);
        TextView reasonContentText = (TextView)view.findViewById(R.id.workflow_reason_content);
        reasonContentText.setText(Html.fromHtml(buttonItem.getExtData().getConfirmationDialogText()),TextView.BufferType.SPANNABLE);

        mMenuItemSubmit = getToolbar().getMenu().findItem(R.id.action_submit);
        // Disabled at first because the input starts empty.
        mMenuItemSubmit.setEnabled(false);
    }

    private void setupInputTextView(View view) {
        mTextReason = (EditText)view.findViewById(R.id.workflow_reason_input_text);
        mTextReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // isNotEmpty counts whitespace, so a single space is enough to enable submit.
                mMenuItemSubmit.setEnabled(StringUtils.isNotEmpty(s));
            }
        });
    }

    public interface WorkflowReasonListener {
        void onWorkflowReasonSubmit(WorkflowReasonRequest request);
    }
}
