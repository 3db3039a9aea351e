/*
 * Shows the security questions passed in the launching intent, each followed by an answer field
 * that is masked by default and can be revealed through its right-hand icon. onCreate sets a
 * prompt that depends on the question count, builds the question and answer pairs through
 * populateQuestions, and listens for the editor action on the last answer field. When that action
 * is "next" and every field has text, collectAnswers reads the answers in question order and
 * saveAnswers hands them to the host application before unlockAndFinish closes the screen. Back
 * press and the back-to-menu button both leave through the base class exit helpers with the same
 * message key.
 */
package com.mideria.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;
import com.mideria.util.StringUtils2;

public class SecurityQuestionsActivity extends WorkflowBaseActivity implements View.OnClickListener
{

    /**
     * Gives the field two ways to switch between masked and visible text. The click listener only
     * acts when accessibility is enabled and also announces the new state. The touch listener
     * reacts to a press over the right-hand compound drawable. Both branches swap the input type,
     * move the caret to the end and replace the right drawable with the matching icon.
     */
    private void attachRevealToggle(final EditText answerField)
    {
        answerField.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A plain click does nothing unless an accessibility service is on. In that
                    // case the field is being activated through the service rather than by a touch
                    // on the icon, so the toggle happens here instead.
                    AccessibilityManager accessibilityManager = (AccessibilityManager)getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

                    boolean isEnabled = accessibilityManager.isEnabled();
                    if (isEnabled)
                    {
                        // The announcement event carries the translated text for the new state and
                        // is sent only after the icon has been swapped.
                        AccessibilityEvent event = AccessibilityEvent.obtain();
                        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);

                        Drawable icon;
                        // The check is an exact equality with the bare visible-password variation.
                        // The masked state is set as class text plus password variation, so that
                        // value, or any input type coming from the layout, falls to the else
                        // branch and makes the text visible.
                        if (answerField.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        {
                            answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            // Changing the input type can move the cursor, so the selection is put
                            // back at the end of the current text.
                            answerField.setSelection(answerField.length());
                            icon = getResources().getDrawable(R.drawable.not_revealed_icon);
                            event.getText().add(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000039"));
                        }
                        else
                        {
                            answerField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            answerField.setSelection(answerField.length());
                            icon = getResources().getDrawable(R.drawable.reveal_icon);
                            event.getText().add(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000040"));
                        }
                        // setCompoundDrawables uses whatever bounds the drawable already has, so
                        // the new icon copies the old icon's bounds to take the same space.
                        // Passing null for left, top and bottom clears any drawables there.
                        icon.setBounds(answerField.getCompoundDrawables()[2].getBounds());
                        answerField.setCompoundDrawables(null, null, icon, null);
                        accessibilityManager.sendAccessibilityEvent(event);
                    }
                }
            }
        );

        answerField.setOnTouchListener(
            new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean result = false;

                    // Only ACTION_DOWN counts, and only when the raw X is inside a strip as wide
                    // as the current right icon, measured back from the field's right edge. For
                    // example, with getRight() at 1000 and a 64-pixel icon, presses at X of 936 or
                    // more toggle.
                    if ((event.getAction() == MotionEvent.ACTION_DOWN) && (event.getRawX() >= (answerField.getRight() - answerField.getCompoundDrawables()[2].getBounds().width())))
                    {
                        Drawable icon;
                        if (answerField.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        {
                            answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            answerField.setSelection(answerField.length());
                            icon = getResources().getDrawable(R.drawable.not_revealed_icon);
                        }
                        else
                        {
                            answerField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            answerField.setSelection(answerField.length());
                            icon = getResources().getDrawable(R.drawable.reveal_icon);
                        }
                        icon.setBounds(answerField.getCompoundDrawables()[2].getBounds());
                        answerField.setCompoundDrawables(null, null, icon, null);

                        // Returning true consumes the press, so the EditText's own touch handling
                        // does not see it. Every other event returns false and goes through the
                        // field's normal handling.
                        result = true;
                    }
                    return result;
                }
            }
        );
    }

    /**
     * Populates our UI with Security Questions and editable fields for answers
     * @param fields - array that receives the created answer fields
     * @param questions - string array of questions to add
     */
    private void populateQuestions(EditText []fields, String []questions)
    {
        // fields must be at least as long as questions, and slot i receives the answer field for
        // questions[i]. Labels and fields are appended in pairs, so the panel alternates question,
        // answer, question, answer.
        LinearLayout ll = (LinearLayout) findViewById(R.id.questionPanel);
        for(int i = 0; i < questions.length; i++)
        {
            // Both layouts are inflated with no parent, so the layout attributes on their root
            // elements are not applied. addView gives them the container's default parameters
            // instead.
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.sec_question, null);
            tv.setText(questions[i]);

            fields[i] = ((EditText) getLayoutInflater().inflate(R.layout.seq_answer, null));
            attachRevealToggle(fields[i]);
            // The question doubles as the field's content description, so a screen reader names
            // the field by its question.
            fields[i].setContentDescription(questions[i]);

            ll.addView(tv);
            ll.addView(fields[i]);
        }
    }

    /**
     * Builds the prompt on the UI for number of security questions
     * @param questionNumber - the total number of security questions configured
     * @return prompt - the prompt for security questions
     */
    private String getPromptText( int questionNumber )
    {
        // Zero gives the "unconfigured" text and one gives the single-question text. Above one,
        // the count is filled into the multiple-question template, so 3 produces that template
        // formatted with 3. The count comes from an array length, so the empty default is never
        // returned.
        String prompt = "";

        if ( questionNumber == 0 )
        {
            prompt = TranslateHelper.getTranslationOrDefault(getHostThread(), "891040" , R.string.security_questions_unconfigured);
        }
        else if ( questionNumber == 1 )
        {
            prompt = TranslateHelper.getTranslationOrDefault(getHostThread(), "891440" , R.string.oneConfiguredSecurityQuestion);
        }
        else if ( questionNumber > 1 )
        {
            String tempString = TranslateHelper.getTranslationOrDefault(getHostThread(), "891441", R.string.multipleSecurityQuestions);
            prompt = StringUtils2.format(tempString, questionNumber);
        }


        return prompt;
    }

    /**
     * Gets the answers for the supplied questions
     * @param fields - the collection of answers fields from UI
     * @return result - Strings of the answers
     */
    private String[] collectAnswers(EditText []fields)
    {
        // The answers keep the field order, so result[i] answers questions[i]. The text is copied
        // out as plain strings.
        String []result = new String[fields.length];

        for(int i = 0; i < result.length; i++)
            result[i] = fields[i].getText().toString();
        return result;
    }

    /**
     * Passes the answers to the host application and finishes
     * @param result - the result of the answers from the collection of questions
     */
    public final void saveAnswers(String []result)
    {
        // The answer array is passed to the host application object. unlockAndFinish from the base
        // class then ends the screen.
        getHostThread().getApplication().setSecurityQuestions(result);
        unlockAndFinish();
    }

    /**
     * Ensure that all questions have been answered
     * @param fields - the collection of fields to check
     * @return result - true, if all answered, else false
     */
   public boolean allAnswered(EditText []fields)
    {
        // Returns false at the first field whose text is null or empty. Whitespace-only text
        // counts as answered, and an empty array yields true.
        boolean result = false;

        for(EditText tv : fields)
        {
            if(tv.getText() == null || tv.getText().length() < 1)
                return result;
        }
        result =  true;
        return result;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
        // Instead of the default content, accessibility events populated for this activity carry
        // only the current prompt text. Returning true reports the event as populated.
        final TextView securityQuestionsText = (TextView) findViewById(R.id.TvSecQuestPrompt);
        event.getText().add(securityQuestionsText.getText());
        return true;
    }

    @Override
    public void onBackPressed() { showErrorAndExit("891204", true); }

    @Override
    public void onClick( View v )
    {
        if ( v.getId() == R.id.backToMenuBtn )
        {
            showErrorAndExitQuietly("891204", true );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_security_questions );

        getActionBar().hide();

        final ImageButton backToMenuBtn = (ImageButton) findViewById( R.id.backToMenuBtn );
        backToMenuBtn.setOnClickListener( this );
        // The back button has no visible label, so a translated content description is given for
        // screen readers.
        backToMenuBtn.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));

        // The launching intent must carry a "questions" string array, which is read here without a
        // null check.
        Bundle quest = getIntent().getExtras();

        final String []securityQuestions = quest.getStringArray("questions");
        final int count = securityQuestions.length;

        ((TextView) findViewById( R.id.TvSecQuestPrompt )).setText(getPromptText( count ));

        // With no questions, only the "unconfigured" prompt appears. No fields or listeners are
        // created, so this screen offers no path to saveAnswers.
        if (securityQuestions.length > 0)
        {
            final EditText []answers = new EditText[count];
            populateQuestions(answers,securityQuestions );

            //Last answer completes the action
            answers[count - 1].setOnEditorActionListener
                    (
                            new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                                    // This listener is attached only to the last field, so
                                    // submitting is only possible from that field's keyboard
                                    // action.
                                    boolean result = false;

                                    // The soft keyboard is hidden for any editor action from the
                                    // last field, before the action id is checked.
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(answers[count - 1].getWindowToken(), 0);

                                    if (actionId == EditorInfo.IME_ACTION_NEXT)
                                    {
                                        // If any field is still empty, nothing is saved and false
                                        // is returned, so the user stays on the screen with the
                                        // keyboard hidden.
                                        if (allAnswered(answers))
                                        {
                                            final String[] answer = collectAnswers(answers);
                                            saveAnswers(answer);
                                            result = true;
                                        }
                                    }
                                    return result;
                                }
                            }
                    );

            //disable the context menu used for paste/cut etc
            answers[count-1].setCustomSelectionActionModeCallback(new ActionMode.Callback()
            {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
                {
                    // Returning false here stops the text selection action mode from starting, so
                    // no cut, copy or paste toolbar appears. Only the last answer field gets this
                    // callback; the other fields keep the standard one.
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
                {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
                {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {}
            });
        }


    }
}
