/*
 * Turns an EditTextPreference into an integer setting: the value lives in mValue, is saved with
 * persistInt, and getText/setText convert it to and from the dialog's text. When the dialog opens,
 * its OK button is rewired so the typed number is checked against the min and max from the XML
 * attributes before it is accepted. While the field is empty, the OK button is disabled. A summary
 * set at construction is used as a format pattern for the current value.
 */
package com.telravio.directcontrol.preference;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;

public class NumberTextPreference extends EditTextPreference 
{

  private static final String TAG = "NumberTextPreference";

  private int mMinValue;
  private int mMaxValue;
  private String mErrorMsgForInvalidFormat;
  private String mErrorMsgForMin;
  private String mErrorMsgForMax;

  private int mValue;
  private String mSummary;

  public NumberTextPreference( Context context )
  {
    super( context );
    setupResources( context, null, 0 , 0);
  }

  public NumberTextPreference( Context context, AttributeSet attrs )
  {
    super( context, attrs );
    setupResources( context, attrs, 0, 0 );
  }

  public NumberTextPreference( Context context, AttributeSet attrs, int defStyle )
  {
    super( context, attrs, defStyle );
    setupResources( context, attrs, defStyle, 0 );
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public NumberTextPreference( Context context, AttributeSet attrs, int defStyle, int defStyleRes )
  {
    super( context, attrs, defStyle, defStyleRes );
    setupResources( context, attrs, defStyle, defStyleRes );
  }

  @Override
  public CharSequence getSummary()
  {
    // The summary works as a format string, e.g. "Every %d min" with value 5 shows "Every 5 min";
    // without a summary the base summary is used.
    return ( mSummary == null ) ? super.getSummary() : String.format( mSummary, getValue() );
  }

  @Override
  protected Object onGetDefaultValue( TypedArray a, int index )
  {
    // A missing default attribute yields 0, so the Integer cast in onSetInitialValue always
    // receives a boxed int.
    return a.getInt( index, 0 );
  }

  @Override
  protected void onSetInitialValue( boolean restoreValue, Object defaultValue )
  {
    // On restore, the current mValue is the fallback if nothing has been persisted yet.
    setValue(restoreValue ? getPersistedInt( mValue ) : (Integer) defaultValue);
  }

  @Override
  protected void showDialog( Bundle state )
  {
    super.showDialog( state );

    // The button can only be fetched here because the dialog exists only after super.showDialog
    // has run.
    final Button positiveButton = ( (AlertDialog) getDialog() ).getButton( DialogInterface.BUTTON_POSITIVE );

    // Replacing the listener keeps the dialog open on bad input; only valid input is passed on as
    // a positive click, so the base class stores it, and the dialog is then dismissed by hand.
    positiveButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View v )
      {
        if( validateInput() )
        {
          getEditText().setError( null );
          NumberTextPreference.this.onClick( getDialog(), DialogInterface.BUTTON_POSITIVE );
          getDialog().dismiss();
        }
      }
    } );

    getEditText().setError( null );
    // Disables OK while the field is empty.
    getEditText().addTextChangedListener( new TextWatcher()
    {
      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after )
      {
        // no need to process input
      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count )
      {
        // no need to process input
      }

      @Override
      public void afterTextChanged( Editable s )
      {
        if (TextUtils.isEmpty(s))
        {
          positiveButton.setEnabled( false );
        }
        else 
        {
          positiveButton.setEnabled( true );
        }
      }
    } );
  }

  /**
   * Parsing as long lets values past int range be compared against the bounds, e.g. "3000000000"
   * fails the max check rather than the format check; empty text gets the min message, and
   * unparsable text such as too many digits gets the format message.
   */
  private boolean validateInput()
  {
    boolean validInput = false;

    try
    {

      if( TextUtils.isEmpty( getEditText().getText() ) )
      {
        getEditText().setError( mErrorMsgForMin );
      }
      else 
      {
        long number = Long.parseLong( getEditText().getText().toString() );
        if( number < mMinValue) 
        {
          getEditText().setError( mErrorMsgForMin );
        }
        else if( number > mMaxValue )
        {
          getEditText().setError( mErrorMsgForMax );
        }
        else 
        {
          validInput = true;
        }
      }
    }
    catch( NumberFormatException nfe )
    {
      LogUtil.warning( TAG, nfe );
      getEditText().setError( mErrorMsgForInvalidFormat );
    }

    return validInput;
  }

  public void setValue( int value )
  {
    // Dependents are notified only when the blocking state actually flips, so it is sampled before
    // and after the change.
    boolean wasBlocking = shouldDisableDependents();

    mValue = value;

    persistInt( mValue );

    boolean isBlocking = shouldDisableDependents();
    if ( isBlocking != wasBlocking )
    {
      notifyDependencyChange( isBlocking );
    }

    notifyChanged();
  }

  public int getValue()
  {
    return mValue;
  }

  @Override
  public String getText()
  {
    return Integer.toString( mValue );
  }

  /**
   * Text that does not parse as an int is logged and leaves the value unchanged.
   */
  @Override
  public void setText( String text )
  {
    try 
    {
      int number = Integer.parseInt( text );
      setValue( number );
    }
    catch( NumberFormatException nfe )
    {
      LogUtil.warning( TAG, nfe );
    }
  }

  private void setupResources( Context context, AttributeSet attrs, int defStyle, int defStyleRes )
  {
    TypedArray ta = context.obtainStyledAttributes( attrs, R.styleable.NumberTextPreference, defStyle, defStyleRes );
    mMinValue = ta.getInt( R.styleable.NumberTextPreference_minValue, 0 );
    // Bounds default to 0 and Integer.MAX_VALUE, so validated input always fits setText's int
    // parse.
    mMaxValue = ta.getInt( R.styleable.NumberTextPreference_maxValue, Integer.MAX_VALUE );
    mErrorMsgForInvalidFormat = ta.getString( R.styleable.NumberTextPreference_invalidFormatMessage );
    mErrorMsgForMin = ta.getString( R.styleable.NumberTextPreference_minMessage );
    mErrorMsgForMax = ta.getString( R.styleable.NumberTextPreference_maxMessage );
    ta.recycle();

    // The summary is captured once, here, to serve as the format pattern.
    CharSequence summary = super.getSummary();
    mSummary = ( summary == null ) ? null : summary.toString();

    // Plain number input type without the signed flag, so the keyboard offers digits only.
    getEditText().setInputType( InputType.TYPE_CLASS_NUMBER );
  }
}
