/*
 * Shows modal Android dialogs (PIN, password, yes/no, message, cancel-only, fingerprint,
 * credential list, insert-credential and credential rename) to a caller that blocks until the user
 * answers. Each Create*Dialog method records the request in shared fields and prepares an
 * AlertDialog.Builder with its button listeners. It then posts a Runnable that builds the content
 * and shows the dialog on the main looper, and blocks in WaitForAnswer until a listener, a
 * fingerprint runnable, a credential broadcast or DismissDialog calls SignalAnswered. The answer
 * comes back through _dialogResponse or _certSelected, and _dialog is cleared afterwards. The
 * flags _dialogComplete, _dialogCreationStarted and _dialogCreationCancelled let DismissDialog
 * stop a request before, during or after the dialog is created.
 */
package com.mideria.myIDSecurityLibrary;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;

/**
 * Implements SignallingInterface so that the WaitAndSignal built in the constructor with this
 * instance gets _dialogComplete as its signalling value, through getCurrentSignallingValue and
 * setNewSignallingValue.
 */
final public class AndroidUI implements ConcurrencyUtilities.SignallingInterface
{

    /**
     * The dialog now on screen, or null. Runnables assign it on the main thread just before show,
     * and each Create*Dialog method sets it back to null after its wait returns. The fingerprint
     * callbacks and runnables check it for null, so once it is cleared they do nothing.
     */
    private AlertDialog _dialog;

    /**
     * Kinds of dialog that CreatePINDialog and the fingerprint path compare _dialogType against.
     * The kind picks the buttons (OK unless CANCEL, Cancel unless MESSAGE), whether there is an
     * edit field (PIN and PASSWORD only) and the answer OKClicked stores.
     */
    private interface DialogType
    {
        int MESSAGE = 0;
        int PIN = 1;
        int PASSWORD = 2;
        int YES_NO = 3;
        int CANCEL = 4;
        int FINGERPRINT = 5;
    }

    /**
     * Edge length and stroke width in dp of the drawn fingerprint status icons; both go through
     * ToPixels, so at density 2 the icon is 100 px across with an 8 px stroke.
     */
    private final static int FINGER_PRINT_DP_SIZE = 50;
    private final static int FINGER_PRINT_STROKE_WIDTH = 4;
    private final static int LOGO_DP_SIZE = 50;

    /**
     * View ids set on dialog views so later code can find them with findViewById.
     * MYID_ROUNDEL_IMAGE_ID and FINGERPRINT_IMAGE_ID are also passed to CreateBitmapForIcon as
     * image ids for getNativeImageData.
     */
    public interface DialogIDs
    {
        int MYID_ROUNDEL_IMAGE_ID = 1;
        int RAPID_ROUNDEL_IMAGE_ID = 5;
        int FINGERPRINT_IMAGE_ID = 6;
        /**
         * Base of the per-row ids built in CertAdapter.getView, which adds three per row position.
         */
        int CERT_NAME_TEXT = 1300;
        int FINGERPRINT_TEXTVIEW_ID = 1401;
        int FINGERPRINT_IMAGEVIEW_ID = 1400;
        /**
         * Looked up by hidePinEditTextViewsKeyboard, which lets the OK handler read the typed PIN
         * or password.
         */
        int PIN_EDIT_TEXT = 1234;
    }

    /**
     * Image id that createCustomTitle asks CreateBitmapForIcon for. It is static and not final, so
     * one value is shared by all instances, and it is only read while _myIDRoundel is still null.
     */
    static int imageResourceID = 1;

    /**
     * Logging level shared with the native library, on the SecurityLibraryLogging scale (5 is
     * noLogging).
     */
    static int g_current_logging_state;

    /**
     * Set by CreatePINDialog and CreateFingerprintDialog before the runnable is posted. It is then
     * read on the main thread by the layout runnables, the OK handler and the fingerprint
     * callbacks.
     */
    private int _dialogType;
    /**
     * Answer returned by CreatePINDialog and CreateFingerprintDialog. It is reset to null per
     * request, and a cancel only signals, so a cancelled dialog yields null.
     */
    private String _dialogResponse;
    private ConcurrencyUtilities.WaitAndSignal _waitAndSignal;

    /**
     * CreateDialog resets this to false for each request. DismissDialog ignores a dismiss while it
     * is true, and sets it itself when no dialog has been started.
     */
    private boolean _dialogComplete = false;
    /**
     * True from CreateDialog until the runnable is about to show the dialog. It tells
     * DismissDialog that a dialog is queued on the main thread but _dialog is not yet set.
     */
    private boolean _dialogCreationStarted = false;
    /**
     * Set by DismissDialog for a queued dialog. Each runnable checks it before building the view,
     * before create and before show, so the dialog stops at the next check.
     */
    private boolean _dialogCreationCancelled = false;

    /**
     * Line shown above the prompt. An empty string hides it and lets the expiry notice appear
     * instead. The PIN and fingerprint layouts call length() on it, so those layouts need it
     * non-null.
     */
    private String _subTitle;
    private Context _context;
    /**
     * Row index tapped in the credential list, or -1 when the dialog was cancelled or the wait
     * interrupted; CreateCertDialog returns it.
     */
    private int _certSelected = -1;
    /**
     * Expiry shown in the PIN and fingerprint dialogs, or null when the caller passed 0 seconds.
     */
    private Date _expiryDate;
    /**
     * One String[] per credential, as given to CreateCertDialog or CreateInsertCredentialDialog.
     * CertData.set reads elements 0 to 3, and the long-press rename reads 0, 2, 4 and 5 and writes
     * the new name back into element 2.
     */
    private Object[] _properties;
    private String  _title;
    /**
     * Display density of the themed context, read once in the constructor and used by every
     * ToPixels call.
     */
    private float _scale;

    /**
     * Icon drawables built on first use and kept for the life of this instance. A failed load
     * leaves the field null, so the next layout tries again and shows no image meanwhile.
     */
    private BitmapDrawable _myIDRoundel;
    private BitmapDrawable _fingerPrint;
    private BitmapDrawable _fingerPrintLogo;

    /**
     * Fingerprint scanner driver. prepareFingerprintAuthentication receives this instance before
     * each fingerprint dialog, and displayFingerprintDialog returns the result it holds.
     */
    private FingerprintAuthenticator mFingerprintAuthenticator = null;

    /**
     * Registered by InsertCredentialDialogRunnable while the insert-credential dialog is up. It is
     * unregistered by DismissDialog and after the wait in CreateInsertCredentialDialog, and only
     * the latter sets the field back to null.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Posted with a delay by onAuthenticationSucceeded, so the success icon stays visible before
     * the dialog closes. It stores "success", dismisses and wakes the waiting thread. The null and
     * type checks make a late run do nothing once the dialog has been cleared or a different kind
     * is showing.
     */
    private Runnable mFingerprintSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            if (_dialog != null) {
                if (_dialogType == DialogType.FINGERPRINT) {
                    _dialogResponse = "success";
                    _dialog.dismiss();
                    SignalAnswered();
                }
            }
        }
    };

    /**
     * Posted by showLockout after its delay. It stores "failed" and ends the fingerprint dialog in
     * the same way as the success runnable.
     */
    private Runnable mFingerprintFailureRunnable = new Runnable() {
        @Override
        public void run() {
            if (_dialog != null) {
                if (_dialogType == DialogType.FINGERPRINT) {
                    _dialogResponse = "failed";
                    _dialog.dismiss();
                    SignalAnswered();
                }
            }
        }
    };

    /**
     * Wraps the given context in the dialog theme, so every view built from _context inherits it,
     * and reads the density once for ToPixels. The fingerprint authenticator is given the
     * unwrapped context.
     */
    public AndroidUI(Context context)
    {
        _context = new ContextThemeWrapper(context, GetDialogTheme());
        _scale = _context.getResources().getDisplayMetrics().density;

        _waitAndSignal = new ConcurrencyUtilities.WaitAndSignal(this);
        mFingerprintAuthenticator = new FingerprintAuthenticator(context);
    }


    /**
     * Adds one line of small, white, centred text across the full width, with 20 dp side margins
     * and a 10 dp top margin. The PIN and fingerprint layouts use it for the subtitle and the
     * expiry notice.
     */
    private void AddHeadlineText(LinearLayout linear, String text)
    {
        TextView textView = NewTextViewWithMessage(text, GetSmallInverseTextAppearance());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(ToPixels(20), ToPixels(10), ToPixels(20), 0);
        linear.addView(textView, params);
    }

    /**
     * Shared by every Cancel button and cancel listener. It only wakes the waiting thread and
     * leaves the answer fields as they were, so the caller sees null from PIN dialogs and -1 from
     * the credential list.
     */
    private void CancelClicked()
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Dialog cancel clicked");
        SignalAnswered();
    }

    /**
     * Decodes the native image data for resource and scales it to a square of dp converted to
     * pixels; for example 50 dp at density 3 gives 150 x 150. The scaling is done without
     * filtering. Returns null when GetImageData has nothing for that id.
     */
    private static Bitmap CreateBitmapForIcon(float scale, int resource, int dp)
    {
        Bitmap result = null;
        byte[] myIDRoundelData = GetImageData(resource);
        if (myIDRoundelData != null)
        {
            ByteArrayInputStream roundelInputStream = new ByteArrayInputStream(myIDRoundelData);
            BitmapDrawable roundel = new BitmapDrawable(Resources.getSystem(), roundelInputStream);
            int size = ToPixels(scale, dp);
            result = Bitmap.createScaledBitmap(roundel.getBitmap(), size, size, false);

        }
        return result;
    }

    /**
     * Instance form that uses the density captured in the constructor.
     */
    private Bitmap CreateBitmapForIcon(int resource, int dp)
    {
        return CreateBitmapForIcon(_scale, resource, dp);
    }

    /**
     * Shows the credentials in properties under the title options[0] and blocks until a row is
     * tapped or the dialog is cancelled. The caller must not be on the main thread, because the
     * dialog is built by a Runnable posted to the main looper while this thread waits. Returns the
     * tapped row index, or -1.
     */
    private int CreateCertDialog(String[] options, Object[] properties)
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering CreateCertDialog");
        int result = -1;

        if (CreateDialog(options[0]))
        {
            // Kept in a field because CertDialogRunnable and the long-press rename read it later
            // on the main thread.
            _properties = properties;

            Runnable notification = null;
            // Reset before posting, so a cancel, which does not touch it, yields -1.
            _certSelected = -1;

            // Sets the light theme on the shared context; the views built from _context after this
            // point pick it up.
            _context.setTheme(GetLightTheme());

            // The title bar is built on the calling thread before posting; the list content is
            // built later on the main thread by CertDialogRunnable.
            LinearLayout linearLayout = createCustomTitle(_title, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context, GetLightTheme());

            alertDialogBuilder.setCustomTitle(linearLayout)
                    .setNegativeButton(TextStrings.getText(3), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            CancelClicked();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            CancelClicked();
                        }
                    });

            notification = new CertDialogRunnable(alertDialogBuilder);

            // The dialog is created and shown on the main thread while this thread goes on to wait
            // for the answer.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(notification);

            try
            {
                // Returns once SignalAnswered is called by a row tap, a cancel or DismissDialog.
                WaitForAnswer();
            }
            catch (InterruptedException e)
            {
                // An interrupted wait is reported the same way as a cancel.
                _certSelected = -1;
            }

            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Got answer exiting CreateCertDialog");
            // Call to DismissDialog might have caused the dialog to be completed
            // This is not a problem as we know WaitForAnswer has returned and so DismissDialog can't do anything more

            _dialog = null;
            // Read after _dialog is cleared; the tap handler set it before signalling.
            result = _certSelected;
        }

        return result;
    }

    /**
     * Resets the state shared with DismissDialog for a new request: not complete, creation under
     * way, not cancelled. It returns true in every case, so each Create*Dialog caller goes on to
     * build its dialog.
     */
    private boolean CreateDialog(String title)
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering CreateDialog");
        _dialogComplete = false;
        _dialogCreationStarted = true;
        _dialogCreationCancelled = false;
        _title = title;
        return true;
    }

    /**
     * Shows the fingerprint prompt, starts the authenticator and blocks until a fingerprint
     * runnable, a cancel or DismissDialog wakes it. Returns "success" or "failed" from the
     * runnables, the string given to DismissDialog, or null after a cancel or a failed wait.
     * expiryDateSeconds counts seconds since the epoch, and 0 means there is no expiry date.
     */
    private String CreateFingerprintDialog(String title, String text, String fakePinPrompt, String cancel, boolean showTitle, long expiryDateSeconds)
    {
        String result = null;

        if (CreateDialog(title))
        {
            Runnable notification;

            _dialogType = DialogType.FINGERPRINT;
            // Date takes milliseconds, so the seconds are multiplied by 1000; for example 1000
            // seconds becomes 1,000,000 ms.
            if(expiryDateSeconds != 0)
                _expiryDate = new Date(expiryDateSeconds * 1000);
            else
                _expiryDate = null;

            // The prompt text becomes the subtitle line. When it is empty, the layout may show the
            // expiry notice instead.
            _subTitle = fakePinPrompt;
            _dialogResponse = null;

            _context.setTheme(GetDialogTheme());

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context, GetDialogTheme());

            // custom dialog
            if(showTitle)
            {
                // The header comes from createFingerprintTitle, which uses its own logo cache and
                // no top or bottom margin on the title text.
                LinearLayout linearLayout = createFingerprintTitle(_title, false);
                alertDialogBuilder.setCustomTitle(linearLayout);
            }
            else
            {
                // Without a title, the message under the icon is blanked as well, leaving only the
                // icon and any subtitle.
                text = "";
            }
            alertDialogBuilder
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            CancelClicked();
                        }

                    });
            // A back press or a touch outside ends the dialog in the same way as the Cancel
            // button.
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    CancelClicked();
                }
            });

            notification = new FingerprintDialogRunnable(alertDialogBuilder, text);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(notification);

            // Authentication starts right after posting, so its callbacks may arrive before the
            // runnable has set _dialog. Each callback checks _dialog for null and skips its work
            // until then.
            mFingerprintAuthenticator.startFingerprintAuthentication();

            try
            {
                WaitForAnswer();
            }
            catch (Exception e)
            {
                // Any failure in the wait, not only an interruption, is reported as no answer.
                _dialogResponse = null;
            }

            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Got answer exiting CreateFingerprintDialog");
            // Call to DismissDialog might have caused the dialog to be completed
            // This is not a problem as we know WaitForAnswer has returned and so DismissDialog can't do anything more

            _dialog = null;

            // _dialog was cleared just above, so fingerprint callbacks or delayed runnables still
            // queued find null and do nothing.
            result = _dialogResponse;
        }

        return result;
    }


    /**
     * Asks the user to present the credential described by properties[0], with options[0] as the
     * title, and blocks. The wait ends when the user cancels, DismissDialog is called, or the
     * broadcast receiver sees that credential added. The same main-thread rule as CreateCertDialog
     * applies.
     */
    private int CreateInsertCredentialDialog(String[] options, Object[] properties)
    {
        int result = -1;

        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering CreateInsertCredentialDialog");
        if (CreateDialog(options[0]))
        {
            _properties = properties;

            Runnable notification = null;
            _certSelected = -1;

            _context.setTheme(GetLightTheme());

            // options needs at least two entries: the title and the line shown under the headline.
            _subTitle = options[1];

            LinearLayout linearLayout = createCustomTitle(_title, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context, GetLightTheme());

            alertDialogBuilder.setCustomTitle(linearLayout);
            alertDialogBuilder
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            CancelClicked();
                        }
                    })
                    .setNegativeButton(TextStrings.getText(3), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            CancelClicked();
                        }
                    })
            ;

            notification = new InsertCredentialDialogRunnable(alertDialogBuilder);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(notification);

            try
            {
                WaitForAnswer();
            }
            catch (InterruptedException e)
            {
                _certSelected = -1;
            }

            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Got answer exiting CreateInsertCredentialDialog");
            // Unregistered and cleared here as well, because a cancel ends the wait without going
            // through DismissDialog, the other place the receiver is unregistered.
            if (broadcastReceiver != null)
            {
                LocalBroadcastManager.getInstance(_context).unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
            // Call to DismissDialog might have caused the dialog to be completed
            // This is not a problem as we know WaitForAnswer has returned and so DismissDialog can't do anything more

            _dialog = null;
            // Returns 0 whichever way the dialog ended.
            result = 0;
        }

        return result;
    }

    /**
     * Shows the DialogType kind given by type and blocks until it is answered. Returns the typed
     * text for PIN and PASSWORD, "1" for OK on MESSAGE or YES_NO, the string given to
     * DismissDialog when that closed a shown dialog, and null after a cancel or a failed wait.
     */
    private String CreatePINDialog(int type,
                                   String title,
                                   String text,
                                   String fakePinPrompt,
                                   String okay,
                                   String cancel,
                                   boolean showTitle,
                                   long expiryDateSeconds)
    {
        String result = null;

        if (CreateDialog(title))
        {
            Runnable notification;

            // Same conversion as in the fingerprint dialog: seconds times 1000 gives the
            // milliseconds Date needs, and 0 means no expiry.
            if(expiryDateSeconds != 0)
                _expiryDate = new Date(expiryDateSeconds * 1000);
            else
                _expiryDate = null;

            _subTitle = fakePinPrompt;

            _dialogType = type;
            _dialogResponse = null;

            _context.setTheme(GetDialogTheme());

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context, GetDialogTheme());

            // custom dialog
            if(showTitle)
            {
                LinearLayout linearLayout = createCustomTitle(_title, false);
                alertDialogBuilder.setCustomTitle(linearLayout);
            }
            // Hides the soft keyboard before cancelling. The null check avoids a findViewById on a
            // dialog that has already been cleared.
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if(_dialog != null) {
                        hidePinEditTextViewsKeyboard();
                    }
                    CancelClicked();
                }
            });


            // CANCEL dialogs get no OK button and MESSAGE dialogs no Cancel button; YES_NO, PIN
            // and PASSWORD get both.
            if (_dialogType != DialogType.CANCEL)
                alertDialogBuilder.setPositiveButton(okay, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A click after _dialog has been cleared cannot read the edit field, so it
                        // counts as a cancel.
                        if(_dialog == null)
                            CancelClicked();
                        else
                        {
                            // The edit field is null for types built without one, so s is null
                            // there, and OKClicked stores "1" instead for MESSAGE and YES_NO.
                            EditText editText = hidePinEditTextViewsKeyboard();
                            String s = editText == null ? null : editText.getText().toString();
                            OKClicked(s);
                        }
                    }
                });

            if (_dialogType != DialogType.MESSAGE)
                alertDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        hidePinEditTextViewsKeyboard();
                        CancelClicked();
                    }
                });

            // The message text is carried to the main thread inside the runnable, which builds the
            // prompt line from it.
            notification = new PINDialogRunnable(alertDialogBuilder, text);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(notification);

            try
            {
                WaitForAnswer();
            }
            catch (Exception e)
            {
                _dialogResponse = null;
            }

            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Got answer exiting CreatePINDialog");
            // Call to DismissDialog might have caused the dialog to be completed
            // This is not a problem as we know WaitForAnswer has returned and so DismissDialog can't do anything more

            _dialog = null;

            result = _dialogResponse;
        }

        return result;
    }

    /**
     * Ends the current request from outside the dialog, at whatever stage it is. If the dialog is
     * already finishing, nothing happens. If a dialog is shown, result becomes the answer, the
     * credential receiver is unregistered, and the dialog is dismissed and the waiter woken. If a
     * dialog is queued but not shown, the cancel flag stops the runnable at its next check and the
     * waiter is woken. With no request under way, it only sets _dialogComplete, which the next
     * CreateDialog resets.
     */
    private void DismissDialog(String result)
    {
        if(_dialogComplete)
        {
            // Nothing to do, dialog is going away
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "DismissDialog: Calling dismiss on a dialog that is already going away");
        }
        else if(_dialog != null)
        {
            _dialogResponse = result;
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "DismissDialog: Have dialog to dismiss");
            if (broadcastReceiver != null) {
                LocalBroadcastManager.getInstance(_context).unregisterReceiver(broadcastReceiver);
            }
            // dismiss does not run the OnCancelListener, so SignalAnswered is called here
            // directly, and CancelClicked does not signal a second time.
            _dialog.dismiss();
            SignalAnswered();
        }
        else if(_dialogCreationStarted)
        {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "DismissDialog: Dismissing a future dialog");
            _dialogCreationCancelled = true;
            SignalAnswered();
        }
        else
        {
            _dialogComplete = true; //stop dialog from happening
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "DismissDialog: No active dialog to dismiss");
        }
    }

    /**
     * API 23 and later (above LOLLIPOP_MR1) get the Material alert theme, older releases the Holo
     * dark theme. The other theme and text appearance getters split on the same check.
     */
    private @TargetApi(Build.VERSION_CODES.LOLLIPOP) int GetDarkTheme()
    {
        int darkTheme;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            darkTheme = android.R.style.Theme_Material_Dialog_Alert;
        else
            darkTheme = AlertDialog.THEME_HOLO_DARK;
        return darkTheme;
    }

    /**
     * Theme for the PIN and fingerprint dialogs and for the context wrapper made in the
     * constructor.
     */
    private @TargetApi(Build.VERSION_CODES.LOLLIPOP) int GetDialogTheme()
    {
        int dialogTheme;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            dialogTheme = android.R.style.Theme_Material_Dialog;
        else
            dialogTheme = android.R.style.Theme_Holo_Dialog;
        return dialogTheme;
    }

    /**
     * Title text style used by both custom title bars.
     */
    private @TargetApi(Build.VERSION_CODES.LOLLIPOP) int GetDialogWindowTitle()
    {
        int dialogWindowTitle;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            dialogWindowTitle = android.R.style.TextAppearance_Material_DialogWindowTitle;
        else
            dialogWindowTitle = android.R.style.TextAppearance_Holo_DialogWindowTitle;
        return dialogWindowTitle;
    }

    /**
     * Turns the ASCII hex text from getNativeImageData into bytes. Each group of four digits gives
     * two bytes, high byte first, and any digits left after the last full group are read two at a
     * time. The output length is half the digit count, so the text is expected to hold an even
     * number of digits. For example, "0A1BFF" gives 0x0A and 0x1B from the group and 0xFF from the
     * pair. When native code supplies nothing, it logs and returns null.
     */
    private static byte[] GetImageData(int id)
    {
        final byte[] nativeImageData = getNativeImageData(id);

        if(nativeImageData == null)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to get native image data (" + id + ")");
            return null;
        }

        final String nativeResult = new String(nativeImageData, Charset.forName("US-ASCII"));

        byte[] result = new byte[nativeResult.length() / 2];
        StringBuilder workBuilder = new StringBuilder();
        int outPos = 0;

        int i;
        // (length / 4) * 4 rounds down to a multiple of four; six digits give 4, so this loop
        // stops before the leftover pair.
        for(i = 0 ; i < (nativeResult.length() / 4) * 4 ; i += 4)
        {
            workBuilder.setLength(0);
            workBuilder.insert(0, nativeResult, i, i + 4);

            // Four hex digits parse to a value from 0 to 65535, and the shift and the mask split
            // it into its two bytes.
            int twoBytes = Integer.parseInt(workBuilder.toString(), 16);
            result[outPos++] = (byte)(twoBytes >> 8);
            result[outPos++] = (byte)(twoBytes & 0xff);
        }

        for(; i < nativeResult.length() ; i += 2)
        {
            workBuilder.setLength(0);
            workBuilder.insert(0, nativeResult, i, i + 2);

            // Short.valueOf accepts a value such as FF (255), which is too large for a signed byte
            // parse; byteValue then keeps the low eight bits.
            result[outPos++] = Short.valueOf(workBuilder.toString(), 16).byteValue();
        }

        return result;
    }

    /**
     * Style of the PIN and password edit field.
     */
    private @TargetApi(Build.VERSION_CODES.LOLLIPOP) int GetLargeInverseTextAppearance()
    {
        int largeInverseTextAppearance;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            largeInverseTextAppearance = android.R.style.TextAppearance_Material_Large_Inverse;
        else
            largeInverseTextAppearance = android.R.style.TextAppearance_Holo_Large_Inverse;
        return largeInverseTextAppearance;
    }

    /**
     * Theme for the credential list, insert-credential and rename dialogs.
     */
    private @TargetApi(Build.VERSION_CODES.LOLLIPOP) int GetLightTheme()
    {
        int lightTheme;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            lightTheme = android.R.style.Theme_Material_Light_Dialog_Alert;
        else
            lightTheme = AlertDialog.THEME_HOLO_LIGHT;
        return lightTheme;
    }

    /**
     * Style of the fingerprint subtitle and of the PIN dialog prompt line.
     */
    private @TargetApi(Build.VERSION_CODES.LOLLIPOP) int GetMediumInverseTextAppearance()
    {
        int mediumInverseTextAppearance;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            mediumInverseTextAppearance = android.R.style.TextAppearance_Material_Medium_Inverse;
        else
            mediumInverseTextAppearance = android.R.style.TextAppearance_Holo_Medium_Inverse;
        return mediumInverseTextAppearance;
    }

    /**
     * Style of the insert-credential headlines, whose colour is then set to black.
     */
    private @TargetApi(Build.VERSION_CODES.LOLLIPOP) int GetMediumTextAppearance()
    {
        int mediumTextAppearance;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            mediumTextAppearance = android.R.style.TextAppearance_Material_Medium;
        else
            mediumTextAppearance = android.R.style.TextAppearance_Holo_Medium;
        return mediumTextAppearance;
    }

    /**
     * Style of the headline text, the expiry notices and the fingerprint status line.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private int GetSmallInverseTextAppearance()
    {
        int smallInverseTextAppearance;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            smallInverseTextAppearance = android.R.style.TextAppearance_Material_Small_Inverse;
        else
            smallInverseTextAppearance = android.R.style.TextAppearance_Holo_Small_Inverse;
        return smallInverseTextAppearance;
    }

    /**
     * White, centred text in the given style. The colour is set after the appearance so that it
     * overrides the style's own colour.
     */
    private TextView NewTextViewWithMessage(String text, int resid)
    {
        TextView newTV = new TextView(_context);
        newTV.setText(text);
        SetTextAppearance(newTV, resid);
        newTV.setTextColor(Color.WHITE);
        newTV.setGravity(Gravity.CENTER);
        return newTV;
    }

    /**
     * YES_NO and MESSAGE store "1" for OK whatever s holds; PIN and PASSWORD store the typed text.
     */
    private void OKClicked(String s)
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "PIN dialog OK clicked");
        if((_dialogType == DialogType.YES_NO) || (_dialogType == DialogType.MESSAGE))
            _dialogResponse = "1";
        else
            _dialogResponse = s;
        SignalAnswered();
    }

    /**
     * The setTextAppearance(int) form exists from API 23 on. Earlier releases need the form that
     * takes a Context, so the same version split as the theme getters picks between them.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void SetTextAppearance(TextView textView, int resourceId)
    {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            textView.setTextAppearance(resourceId);
        else
            textView.setTextAppearance(_context, resourceId);
    }

    /**
     * The one place where a thread waiting in WaitForAnswer is released; every button, cancel
     * path, dismiss, broadcast and fingerprint runnable ends here.
     */
    private void SignalAnswered()
    {
        _waitAndSignal.doSignal();
    }

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel for non-negative values. For
     * example, 15 dp at density 1.5 is 22.5 + 0.5 = 23, and 50 dp at 2.625 is 131.25 + 0.5 =
     * 131.75, truncated to 131.
     */
    public static int ToPixels(float scale, int dp)
    {
        return (int) (dp * scale + 0.5f);
    }

    private int ToPixels(int dp)
    {
        return ToPixels(_scale, dp);
    }

    /**
     * Blocks the calling thread on the WaitAndSignal until SignalAnswered is called. Each caller
     * turns an InterruptedException into its cancel answer.
     */
    private void WaitForAnswer() throws InterruptedException
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering waitForAnswer");
        _waitAndSignal.doWait();
    }

    /**
     * Implemented in native code; returns the image for id as ASCII hex text, or null when there
     * is none.
     */
    private static native byte[] getNativeImageData(int id);

    private Context getContext()
    {
        return _context;
    }

    /**
     * Replaces the context used for all later views, themes and system services; _scale is not
     * read again.
     */
    private void setContext( Context c)
    {
        Log.v("myIDSecurityLibrary","AndroidUI: context changing" );
        _context = c;
    }

    /**
     * One credential row: a serial number, a first line, and a left and a right second line.
     */
    private static class CertData
    {
        String serialNumber;
        String line1;
        String line2Left;
        String line2Right;

        /**
         * Takes the first four strings in order. A null or shorter array leaves every field
         * unchanged, which on a new object means all null.
         */
        void set(String[] values)
        {
            if(values != null && values.length > 3)
            {
                serialNumber = values[0];
                line1 = values[1];
                line2Left = values[2];
                line2Right = values[3];
            }
        }
    }

    /**
     * ArrayAdapter over CertData that draws each row as a CredentialDisplay. getView is overridden
     * and builds its own view, so the 0 resource passed to super is not used there.
     */
    private static class CertAdapter extends ArrayAdapter<CertData>
    {
        /**
         * Single-row form used by the insert-credential dialog.
         */
        CertAdapter(Context context, CertData cert)
        {
            super(context, 0);
            add(cert);
        }

        /**
         * One row per element of certs. Each element must be a String[], since the cast throws
         * ClassCastException for anything else.
         */
        CertAdapter(Context context, Object[] certs)
        {
            super(context, 0);
            for (Object cert: certs)
            {
                CertData certData = new CertData();
                certData.set((String[])cert);
                add(certData);
            }
        }

        void Add(CertData cert)
        {
            add(cert);
        }
        
        /**
         * A new CredentialDisplay is built on every call, and convertView is not reused.
         */
        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            // Get the data item for this position
            CertData cert = getItem(position);

            // unique position so the caller can identify which index the user
            // chose
            int viewId = DialogIDs.CERT_NAME_TEXT + position * 3;

            // Row 2 gets the id 1300 + 2 * 3 = 1306, and the same id is passed for all three lines
            // of the row.
            CredentialDisplay credentialDisplay = new CredentialDisplay(getContext());
            credentialDisplay.DisplayLine1(viewId, cert.line1);
            credentialDisplay.DisplayLine2Left(viewId, cert.line2Left);
            credentialDisplay.DisplayLine2Right(viewId, cert.line2Right);

            // Return the completed view to render on screen
            return credentialDisplay;
        }

        /**
         * Every row uses the same single view type.
         */
        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        /**
         * Replaces the row at index with one built from values while keeping its position. With
         * the adapter's default notify setting, remove and insert each notify the list, so the
         * renamed row redraws.
         */
        void update(String[] values, int index)
        {
            remove(getItem(index));
            CertData cert = new CertData();
            cert.set(values);
            insert(cert, index);
        }
    }

    /**
     * Builds and shows the insert-credential dialog on the main thread, and registers a receiver
     * that closes it when the awaited credential is added. The awaited credential is read from
     * _properties[0] when the runnable is constructed; if _properties is null or empty, data stays
     * null.
     */
    private class InsertCredentialDialogRunnable implements Runnable
    {
        private CertData data;

        private AlertDialog.Builder _alertDialogBuilder;

        InsertCredentialDialogRunnable(AlertDialog.Builder alertDialogBuilder)
        {
            _alertDialogBuilder = alertDialogBuilder;
            if(_properties != null && _properties.length > 0)
            {
                data = new CertData();
                data.set((String[])_properties[0]);
            }
        }

        /**
         * Stacks a headline from TextStrings.getText(4), the subtitle and a one-row list showing
         * the awaited credential, all in black text for the light theme.
         */
        private LinearLayout CreateInsertCredentialDialogLinearLayout(CertAdapter certDialogAdapter)
        {
            //--LINEAR LAYOUT--
            LinearLayout linear = new LinearLayout(_context);
            linear.setOrientation(LinearLayout.VERTICAL);

            {
                TextView headlineText = new TextView(_context);
                headlineText.setText(TextStrings.getText(4));
                SetTextAppearance(headlineText, GetMediumTextAppearance());
                headlineText.setTextColor(Color.BLACK);
                headlineText.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                params.setMargins(ToPixels(15), ToPixels(15), ToPixels(15), ToPixels(15));
                headlineText.setLayoutParams(params);
                linear.addView(headlineText);
            }
            {
                TextView headlineText = new TextView(_context);
                headlineText.setText(_subTitle);
                SetTextAppearance(headlineText, GetMediumTextAppearance());
                headlineText.setTextColor(Color.BLACK);
                headlineText.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                params.setMargins(ToPixels(15), ToPixels(10), ToPixels(15), ToPixels(10));
                headlineText.setLayoutParams(params);
                linear.addView(headlineText);
            }
            
            ListView listView = new ListView(_context);
            listView.setAdapter(certDialogAdapter);
            linear.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return linear;
        }

        @Override
        public void run()
        {
            // Checks the cancel flag before building the view, before create, and before
            // registering and showing, so a DismissDialog that lands between the steps stops the
            // dialog.
            if(!_dialogCreationCancelled)
            {
                CertAdapter insertCredentialAdapter = new CertAdapter(_context, data);
                LinearLayout linearLayout = CreateInsertCredentialDialogLinearLayout(insertCredentialAdapter);
                _alertDialogBuilder.setView(linearLayout);

                if(!_dialogCreationCancelled)
                {
                    _dialog = _alertDialogBuilder.create();
                    if(!_dialogCreationCancelled)
                    {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("com.mideria.myIDSecurityLibrary.CredentialNotify.Add");
                        // Closes the dialog with an empty answer once a broadcast reports that the
                        // awaited credential, matched by serial number, has been added.
                        // The receiver is unregistered once the dialog has been answered.
                        broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String intentAction = intent.getAction();
                                if (intentAction.equals("com.mideria.myIDSecurityLibrary.CredentialNotify.Add")) {
                                    String credentialId = intent.getStringExtra("com.mideria.myIDSecurityLibrary.CredentialId");
                                    Credential credential = Credential.Get(credentialId, EnumSet.of(Credential.DesiredCredential.ALL));
                                    // Only an addition whose serial equals the awaited serial
                                    // closes the dialog; any other addition is ignored.
                                    if (credential.serial.equals(data.serialNumber)) {
                                        String result = "";
                                        // The empty string becomes _dialogResponse, and
                                        // CreateInsertCredentialDialog returns 0 in either case.
                                        DismissDialog(result);
                                    }
                                }
                            }
                        };
                        LocalBroadcastManager.getInstance(_context).registerReceiver(broadcastReceiver, intentFilter);
                        // Cleared once the dialog is about to show, so that after
                        // CreateInsertCredentialDialog sets _dialog to null, a later DismissDialog
                        // no longer takes the queued-dialog branch.
                        _dialogCreationStarted = false;
                        _dialog.show();
                    }
                }
            }
        }
    }

    /**
     * Builds the list of credentials on the main thread and shows the dialog. The first time, it
     * also shows a hint dialog over it.
     */
    private class CertDialogRunnable implements Runnable
    {
        private AlertDialog.Builder _alertDialogBuilder;

        CertDialogRunnable(AlertDialog.Builder alertDialogBuilder)
        {
            _alertDialogBuilder = alertDialogBuilder;
        }

        /**
         * A tap records the row and ends the dialog. A long press opens the rename dialog on top
         * of it without ending the wait.
         */
        private LinearLayout CreateCertDialogLinearLayout(CertAdapter certDialogAdapter)
        {
            LinearLayout linear = new LinearLayout(_context);
            linear.setOrientation(LinearLayout.VERTICAL);

            ListView listView = new ListView(_context);
            listView.setAdapter(certDialogAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Get selected cert credential number
                    _certSelected = position;
                    // The row index is stored before dismiss and signal, so it is in place when
                    // the waiting thread wakes.
                    _dialog.dismiss();
                    SignalAnswered();
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id)
                {
                    // The row's String[] needs at least six entries here: the serial at 0, the
                    // current name at 2, the persona identifier at 4 and the default name at 5.
                    final String[] values = (String[])_properties[pos];

                    String serialNumber = values[0];
                    String userName = values[2];
                    String personaIdentifier = values[4];
                    String defaultUserName = values[5];

                    EditCredentialName editCredentialName = new EditCredentialName();
                    editCredentialName.Edit(userName, defaultUserName, serialNumber, personaIdentifier, new EditCredentialNameListener()
                    {
                        @Override
                        public void Ok(String newUserName)
                        {
                            // Writing into values changes the array held in _properties, so the
                            // new name stays for the rest of this dialog. update then redraws the
                            // row, whose left second line comes from element 2.
                            values[2] = newUserName;
                            certDialogAdapter.update(values, pos);
                        }
                    });

                    return true;
                }
            });
            linear.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return linear;
        }

        @Override
        public void run()
        {
            if(!_dialogCreationCancelled)
            {
                CertAdapter certAdapter = new CertAdapter(_context, _properties);
                LinearLayout linearLayout = CreateCertDialogLinearLayout(certAdapter);
                _alertDialogBuilder.setView(linearLayout);

                if(!_dialogCreationCancelled)
                {
                    _dialog = _alertDialogBuilder.create();
                    if(!_dialogCreationCancelled)
                    {
                        _dialogCreationStarted = false;
                        _dialog.show();
                        // The hint appears each time until its OK button is pressed once. Only
                        // that press stores true under "dialogShown" in the "settings"
                        // preferences, so closing the hint any other way shows it again next time.
                        final SharedPreferences settings = _context.getSharedPreferences("settings", 0);
                        if (!settings.getBoolean("dialogShown", false)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                            builder.setMessage("Press to select credential. Press and hold to rename credential.");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("dialogShown", true);
                                    // commit writes the flag synchronously before the hint is
                                    // closed.
                                    editor.commit();
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds and shows the fingerprint dialog on the main thread from the builder and message
     * prepared by CreateFingerprintDialog.
     */
    private class FingerprintDialogRunnable implements Runnable
    {
        private AlertDialog.Builder _alertDialogBuilder;
        private String _message;

        FingerprintDialogRunnable(AlertDialog.Builder alertDialogBuilder, String message)
        {
            _alertDialogBuilder = alertDialogBuilder;
            _message = message;
        }

        /**
         * Puts TextStrings.getText(1) before the expiry date, formatted with the default locale's
         * date format, and shows the result as headline text.
         */
        private void AddExpiryNotice(LinearLayout linear)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(TextStrings.getText(1));
            sb.append(" ");
            sb.append(DateFormat.getDateInstance().format(_expiryDate));
            String text = sb.toString();

            AddHeadlineText(linear, text);
        }

        /**
         * Stacks an optional subtitle or expiry notice, the fingerprint image and the status line.
         * The fingerprint callbacks later find the image by FINGERPRINT_IMAGEVIEW_ID and the
         * status line by FINGERPRINT_TEXTVIEW_ID.
         */
        private LinearLayout CreateFingerprintDialogLinearLayout(String text)
        {
            //--LINEAR LAYOUT--
            LinearLayout linear = new LinearLayout(_context);
            linear.setOrientation(LinearLayout.VERTICAL);

            //--TEXT VIEW SUBTITLE--
            if (_subTitle.length() != 0)
            {
                TextView textView = NewTextViewWithMessage(_subTitle, GetMediumInverseTextAppearance());
                textView.setId(DialogIDs.MYID_ROUNDEL_IMAGE_ID);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(ToPixels(20), ToPixels(10), ToPixels(20), 0);
                linear.addView(textView, params);
            }
            else if (_expiryDate != null)
            {
                Date now = new Date();
                // The expiry notice appears only when there is no subtitle and the expiry date is
                // still in the future.
                if (now.before(_expiryDate))
                {
                    AddExpiryNotice(linear);
                }
            }

            if (_fingerPrint == null)
            {
                // Loaded once and cached. mResetErrorTextRunnable puts the same drawable back
                // after an error.
                Bitmap roundel = CreateBitmapForIcon(DialogIDs.FINGERPRINT_IMAGE_ID, FINGER_PRINT_DP_SIZE);
                if (roundel != null)
                {
                    _fingerPrint = new BitmapDrawable(Resources.getSystem(), roundel);
                }
            }

            ImageView image_view = new ImageView(_context);
            image_view.setId(DialogIDs.FINGERPRINT_IMAGEVIEW_ID);
            image_view.setImageDrawable(_fingerPrint);
            image_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(ToPixels(10), ToPixels(10), ToPixels(10), ToPixels(10));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            image_view.setLayoutParams(params);


            TextView fingerprintMessage = NewTextViewWithMessage(text, GetSmallInverseTextAppearance());
            fingerprintMessage.setId(DialogIDs.FINGERPRINT_TEXTVIEW_ID);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            fingerprintMessage.setLayoutParams(params2);

            linear.addView(image_view);
            linear.addView(fingerprintMessage);
            return linear;
        }

        @Override
        public void run()
        {
            if(!_dialogCreationCancelled)
            {
                // _message is the text passed to CreateFingerprintDialog, which is empty when
                // showTitle was false.
                LinearLayout linearLayout = CreateFingerprintDialogLinearLayout(_message);
                _alertDialogBuilder.setView(linearLayout);

                if(!_dialogCreationCancelled)
                {
                    _dialog = _alertDialogBuilder.create();
                    if (!_dialogCreationCancelled)
                    {
                        _dialogCreationStarted = false;

                        // On API 22 and earlier, the window background is made transparent before
                        // showing.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                            _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        _dialog.show();

                    }
                }
            }
        }
    }

    /**
     * Builds and shows the PIN, password, yes/no, message or cancel-only dialog on the main
     * thread, using the builder and message prepared by CreatePINDialog.
     */
    private class PINDialogRunnable implements Runnable
    {
        private AlertDialog.Builder _alertDialogBuilder;
        private String _message;

        PINDialogRunnable(AlertDialog.Builder alertDialogBuilder, String message)
        {
            _alertDialogBuilder = alertDialogBuilder;
            _message = message;
        }

        private void AddExpiryNotice(LinearLayout linear)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(TextStrings.getText(1));
            sb.append(" ");
            sb.append(DateFormat.getDateInstance().format(_expiryDate));
            String text = sb.toString();

            AddHeadlineText(linear, text);
        }

        /**
         * PASSWORD takes any text, while every other type given here takes a numeric password;
         * both mask the input. The field is 64 dp tall.
         */
        private void AddPINEditText(LinearLayout linear, int dialogType)
        {
            EditText editText = new EditText(_context);
            editText.setId(DialogIDs.PIN_EDIT_TEXT);

            SetTextAppearance(editText, GetLargeInverseTextAppearance());
            editText.setTextColor(Color.WHITE);
            if (dialogType == DialogType.PASSWORD)
            {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else
            {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToPixels(64));
            params.setMargins(ToPixels(15), 0, ToPixels(15), 0);
            linear.addView(editText, params);

            // Keeps OK enabled only while the field is non-empty. run disables OK when the dialog
            // is shown, and typing can only happen after that, so _dialog is set by then.
            if ((dialogType ==  DialogType.PASSWORD) || (dialogType == DialogType.PIN)) {
                editText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        boolean disableOkButton = s.toString().isEmpty();
                        _dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!disableOkButton);
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }
        }

        /**
         * Adds the prompt line in the medium inverse style; its bottom margin depends on whether
         * an edit field follows.
         */
        private void AddPleaseEnterYourPINTextView(LinearLayout linear, String text, int dialogType)
        {
            TextView pleaseEnterYourPIN = NewTextViewWithMessage(text, GetMediumInverseTextAppearance());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // When we add the PIN editor or indeed the icon we want the key/icon to be just under the "enter your pin". If the PIN editor is missing we want more space around the text
            if ((dialogType == DialogType.PIN) || (dialogType == DialogType.PASSWORD)) {
                params.setMargins(ToPixels(20), ToPixels(10), ToPixels(20), 0);
            } else
                params.setMargins(ToPixels(20), ToPixels(10), ToPixels(20), ToPixels(10));

            linear.addView(pleaseEnterYourPIN, params);
        }

        /**
         * From top to bottom: the subtitle or expiry notice, the prompt, then the edit field for
         * PIN and PASSWORD.
         */
        private LinearLayout CreatePINDialogLinearLayout(int dialogType, String text)
        {
            //--LINEAR LAYOUT--
            LinearLayout linear = new LinearLayout(_context);
            linear.setOrientation(LinearLayout.VERTICAL);

            // The expiry notice shows only when there is no subtitle and the date is still in the
            // future.
            if (_subTitle.length() != 0)
            {
                AddHeadlineText(linear, _subTitle);
            } else if (_expiryDate != null)
            {
                Date now = new Date();
                if (now.before(_expiryDate))
                {
                    AddExpiryNotice(linear);
                }
            }

            AddPleaseEnterYourPINTextView(linear, text, dialogType);

            // don't add the pin editor if we are just asking for Yes/No
            if ((dialogType == DialogType.PIN) || (dialogType == DialogType.PASSWORD)) {
                AddPINEditText(linear, dialogType);
            }

            return linear;
        }

        @Override
        public void run()
        {
            // Same three cancel checks as the other runnables, so a DismissDialog between the
            // steps stops the dialog.
            if(!_dialogCreationCancelled)
            {
                LinearLayout linearLayout = CreatePINDialogLinearLayout(_dialogType, _message);
                _alertDialogBuilder.setView(linearLayout);

                if(!_dialogCreationCancelled)
                {
                    _dialog = _alertDialogBuilder.create();
                    if(!_dialogCreationCancelled)
                    {
                        _dialogCreationStarted = false;

                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                            _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        // getButton returns the dialog's buttons only once the dialog has been
                        // shown, so the button changes below must come after show.
                        _dialog.show();

                        // disable OK button as default
                        if ((_dialogType == DialogType.PASSWORD) ||  (_dialogType == DialogType.PIN))
                            _dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                        // Override talkback descriptions on the buttons so they vocalize 'OK' and 'cancel' rather than 'button'
                        if ((_dialogType == DialogType.PASSWORD) ||  (_dialogType == DialogType.PIN))
                        {
                            _dialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription("OK");
                            _dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription("Cancel");
                            // Show keyboard
                            _dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }

                        if (_dialogType == DialogType.MESSAGE)
                            _dialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription("OK");
                    }
                }
            }
        }
    }

    /**
     * Rename dialog opened by a long press in the credential list. It shows the default name, an
     * editable name limited to 50 characters and a reset button. On OK it stores the name through
     * AndroidUserSettings and hands it to the listener. It does not block, so the result arrives
     * only through the listener.
     */
    public class EditCredentialName
    {
        /**
         * Ids local to this dialog's layout; the OK handler finds the edit field by ID_NAME.
         */
        private int ID_DEFAULT_NAME_LABEL = 1;
        private int ID_DEFAULT_NAME = 2;
        private int ID_NAME_LABEL = 3;
        private int ID_NAME = 4;
        private int ID_RESET = 5;

        /**
         * Stacks the default-name label and value, the name label, and a row holding the edit
         * field and the reset button, all black on white.
         */
        private LinearLayout createLayout(String userName, final String defaultUserName)
        {
            LinearLayout dialogLinearLayout = new LinearLayout(_context);
            dialogLinearLayout.setBackgroundColor(Color.WHITE);
            dialogLinearLayout.setOrientation(LinearLayout.VERTICAL);
            dialogLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout.LayoutParams layoutParamsLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsLabel.setMargins(ToPixels(10), ToPixels(10), ToPixels(10), ToPixels(0));

            LinearLayout.LayoutParams layoutParamsValue = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsValue.setMargins(ToPixels(10), ToPixels(3), ToPixels(10), ToPixels(0));

            TextView label = new TextView(_context);
            label.setTextColor(Color.BLACK);
            label.setId(ID_DEFAULT_NAME_LABEL);
            label.setText(TextStrings.getText(8));
            label.setLayoutParams(layoutParamsLabel);
            label.setTypeface(null, Typeface.BOLD);
            TextView value = new TextView(_context);
            value.setTextColor(Color.BLACK);

            value.setId(ID_DEFAULT_NAME);
            value.setText(defaultUserName);
            value.setSingleLine(true);
            value.setEllipsize(TextUtils.TruncateAt.END);
            value.setLayoutParams(layoutParamsValue);

            TextView nameLabel = new TextView(_context);
            nameLabel.setTextColor(Color.BLACK);
            nameLabel.setId(ID_NAME_LABEL);
            nameLabel.setText(TextStrings.getText(7));
            nameLabel.setLayoutParams(layoutParamsLabel);
            nameLabel.setTypeface(null, Typeface.BOLD);

            LinearLayout linearLayoutName = new LinearLayout(_context);
            LinearLayout.LayoutParams layoutParamsNewName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsNewName.setMargins(ToPixels(0), ToPixels(0), ToPixels(0), ToPixels(10));
            linearLayoutName.setLayoutParams(layoutParamsNewName);

            final EditText editNameId = new EditText(_context);
            editNameId.setId(ID_NAME);
            editNameId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            editNameId.setText(userName);
            editNameId.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editNameId.setSingleLine(false);
            editNameId.setLines(2);

            editNameId.setTextColor(Color.BLACK);
            final int MAX_LENGTH = 50;
            editNameId.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});

            LinearLayout.LayoutParams layoutParamsEdit = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layoutParamsEdit.setMargins(ToPixels(10), ToPixels(0), ToPixels(0), ToPixels(0));
            editNameId.setLayoutParams(layoutParamsEdit);

            ImageButton deleteName = new ImageButton(_context);

            // Draws the reset button image: a 100 dp white square crossed by two grey diagonals 12
            // dp wide, shrunk to fit the button by CENTER_INSIDE.
            Bitmap bitmap = Bitmap.createBitmap(ToPixels(100), ToPixels(100), Bitmap.Config.RGB_565);
            Canvas tempCanvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            Paint paint2 = new Paint();
            paint2.setColor(Color.argb(255, 170, 170, 170));
            paint2.setStrokeWidth(ToPixels(12));
            tempCanvas.drawRect(0, 0, ToPixels(100), ToPixels(100), paint);

            tempCanvas.drawLine(0, 0, ToPixels(100), ToPixels(100), paint2);
            tempCanvas.drawLine(0, ToPixels(100), ToPixels(100), 0, paint2);

            deleteName.setImageBitmap(bitmap);
            deleteName.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Reset clears the field and shows the default name as a hint; pressing OK with the
            // field empty then stores the default name.
            deleteName.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    editNameId.setText("");
                    editNameId.setHint(defaultUserName);
                }
            });

            LinearLayout.LayoutParams layoutParamsDelete = new LinearLayout.LayoutParams(ToPixels(90), LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParamsDelete.setMargins(ToPixels(0), ToPixels(0), ToPixels(10), ToPixels(0));
            deleteName.setLayoutParams(layoutParamsDelete);
            deleteName.setBackgroundColor(Color.WHITE);
            deleteName.setId(ID_RESET);

            dialogLinearLayout.addView(label);
            dialogLinearLayout.addView(value);
            dialogLinearLayout.addView(nameLabel);

            dialogLinearLayout.addView(linearLayoutName);
            linearLayoutName.addView(editNameId);
            linearLayoutName.addView(deleteName);

            return dialogLinearLayout;
        }

        /**
         * Saves the new name for this persona and serial through AndroidUserSettings.
         */
        private void updateUserDefinedName(String personaIdentifier, String serialNumber, String newName)
        {
            AndroidUserSettings uds = new AndroidUserSettings();
            uds.SetUserDefinedName(personaIdentifier, serialNumber, newName);
        }

        /**
         * Every button and cancel path sets the light theme on _context again, and only OK saves.
         */
        void Edit(String userName, final String defaultUserName, final String serialNumber, final String personaIdentifier, final EditCredentialNameListener editCredentialNameListener)
        {
            _context.setTheme(GetLightTheme());
            LinearLayout newLayout = createLayout(userName, defaultUserName);

            LinearLayout linearLayout = createCustomTitle(TextStrings.getText(6), true);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context, GetLightTheme());

            alertDialogBuilder
                    //Buttons OK and Cancel
                    .setCustomTitle(linearLayout)
                    .setNegativeButton(TextStrings.getText(3), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            _context.setTheme(GetLightTheme());
                        }
                    })
                    .setPositiveButton(TextStrings.getText(2), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            _context.setTheme(GetLightTheme());

                            EditText edit = (EditText) (newLayout.findViewById(ID_NAME));
                            String newName = edit.getText().toString();
                            // An empty name falls back to the default, so the stored name is empty
                            // only if the default is.
                            if (newName.length() == 0)
                                newName = defaultUserName;

                            updateUserDefinedName(personaIdentifier, serialNumber, newName);

                            editCredentialNameListener.Ok(newName);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            _context.setTheme(GetLightTheme());
                        }
                    });

            alertDialogBuilder.setView(newLayout);
            // Runs from the long-press handler, on the main thread, over the credential list
            // dialog.
            alertDialogBuilder.show();
        }
    }

    /**
     * Callback given the saved name after OK; it is not called on cancel.
     */
    public interface EditCredentialNameListener
    {
        void Ok(String newName);
    }

    /**
     * Replaces the fingerprint image with a filled circle and a white stroked mark. At 100 px with
     * an 8 px stroke, the dot runs along x = 50 from y = 66.7 up to 58.7, and the bar from y = 50
     * up to 25. _dialog must hold the fingerprint layout, since the ImageView is found by id and
     * cast directly.
     */
    private void fingerPrintErrorIcon() {
        int fingerPrintSize = ToPixels(FINGER_PRINT_DP_SIZE);
        int fingerPrintStrokeWidth = ToPixels(FINGER_PRINT_STROKE_WIDTH);
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicHeight(fingerPrintSize);
        oval.setIntrinsicWidth(fingerPrintSize);
        Rect rect = new Rect(0,0,fingerPrintSize,fingerPrintSize);
        oval.setBounds(rect);
        oval.getPaint().setColor(0xFFF4511E);

        // Create error mark drawable
        Path errorPath = new Path();
        errorPath.moveTo(fingerPrintSize / 2.0f, 2 *fingerPrintSize / 3.0f);
        errorPath.lineTo(fingerPrintSize / 2.0f, 2 *fingerPrintSize / 3.0f - fingerPrintStrokeWidth);
        errorPath.moveTo(fingerPrintSize / 2.0f, fingerPrintSize / 2.0f);
        errorPath.lineTo(fingerPrintSize / 2.0f, fingerPrintSize / 4.0f);

        ShapeDrawable errorMark = new ShapeDrawable(new PathShape(errorPath, fingerPrintSize, fingerPrintSize));
        errorMark.setIntrinsicHeight(fingerPrintSize);
        errorMark.setIntrinsicWidth(fingerPrintSize);
        errorMark.getPaint().setColor(0xFFFFFFFF);
        errorMark.getPaint().setStyle(Paint.Style.STROKE);
        errorMark.getPaint().setStrokeWidth(fingerPrintStrokeWidth);

        Drawable[] layers = {
                oval, errorMark
        };
        // The circle is drawn first and the mark on top of it.
        LayerDrawable layement = new LayerDrawable(layers);

        ((ImageView)_dialog.findViewById(DialogIDs.FINGERPRINT_IMAGEVIEW_ID)).setImageDrawable(layement);
    }

    /**
     * Built the same way as the error icon, with a different fill colour and a tick. At 100 px the
     * path runs from (25, 50) to (50, 75) to (75, 25).
     */
    private void fingerPrintSuccessIcon() {
        int fingerPrintSize = ToPixels(FINGER_PRINT_DP_SIZE);
        int fingerPrintStrokeWidth = ToPixels(FINGER_PRINT_STROKE_WIDTH);
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicHeight(fingerPrintSize);
        oval.setIntrinsicWidth(fingerPrintSize);
        Rect rect = new Rect(0,0,fingerPrintSize,fingerPrintSize);
        oval.setBounds(rect);
        oval.getPaint().setColor(0xFF009688);

        // Create check mark drawable
        Path checkPath = new Path();
        checkPath.moveTo(fingerPrintSize / 4.0f, fingerPrintSize / 2.0f);
        checkPath.lineTo(fingerPrintSize / 2.0f, 3 * fingerPrintSize / 4.0f);
        checkPath.lineTo(3 * fingerPrintSize/ 4.0f, fingerPrintSize / 4.0f);
        ShapeDrawable checkMark = new ShapeDrawable(new PathShape(checkPath, fingerPrintSize, fingerPrintSize));

        checkMark.setIntrinsicHeight(fingerPrintSize);
        checkMark.setIntrinsicWidth(fingerPrintSize);
        checkMark.getPaint().setColor(0xFFFFFFFF);
        checkMark.getPaint().setStyle(Paint.Style.STROKE);
        checkMark.getPaint().setStrokeWidth(fingerPrintStrokeWidth);

        Drawable[] layers = {oval, checkMark};
        LayerDrawable layement = new LayerDrawable(layers);

        ((ImageView)_dialog.findViewById(DialogIDs.FINGERPRINT_IMAGEVIEW_ID)).setImageDrawable(layement);
    }

    /**
     * Runs the whole fingerprint flow: prepares the authenticator with this instance, shows the
     * dialog and waits, then stops listening. The value returned is the authenticator's result as
     * a string; the answer CreateFingerprintDialog returns is not used here.
     */
    private String displayFingerprintDialog(String title, String text, String fakePINprompt, String cancelCaption, boolean showTitle, long expiry) {
        mFingerprintAuthenticator.prepareFingerprintAuthentication(this);
        CreateFingerprintDialog(title, text, fakePINprompt, cancelCaption, showTitle, expiry);
        mFingerprintAuthenticator.stopListening();
        return String.valueOf(mFingerprintAuthenticator.getFingerprintResult());
    }

    /**
     * Builds the one-line title bar with the logo used by the credential list, insert-credential,
     * PIN and rename dialogs. The logo is loaded once from imageResourceID and gets 10 dp margins,
     * and the title text auto-sizes uniformly. Only the rename dialog passes true for the white
     * background.
     */
    private LinearLayout createCustomTitle(String titleText, Boolean backgroundColorWhite) {
        LinearLayout titleBar = new LinearLayout(_context);
        if (backgroundColorWhite)
            titleBar.setBackgroundColor(Color.WHITE);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (_myIDRoundel == null) {
            {
                Bitmap roundel = CreateBitmapForIcon(imageResourceID, LOGO_DP_SIZE);
                if (roundel != null) {
                    _myIDRoundel = new BitmapDrawable(Resources.getSystem(), roundel);
                }
            }
        }

        ImageView image_view = new ImageView(_context);
        image_view.setId(DialogIDs.MYID_ROUNDEL_IMAGE_ID);
        image_view.setImageDrawable(_myIDRoundel);
        image_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(ToPixels(10), ToPixels(10), ToPixels(10), ToPixels(10));
        image_view.setLayoutParams(params);


        TextView dialogName = new TextView(_context);
        dialogName.setId(2);
        dialogName.setText(titleText);
        dialogName.setMaxLines(1);
        dialogName.setGravity(Gravity.CENTER_VERTICAL);

        SetTextAppearance(dialogName, GetDialogWindowTitle());
        TextViewCompat.setAutoSizeTextTypeWithDefaults(dialogName, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params2.setMargins(ToPixels(0), ToPixels(20), ToPixels(10), ToPixels(20));
        dialogName.setLayoutParams(params2);

        titleBar.addView(image_view);
        titleBar.addView(dialogName);

        return titleBar;
    }

    /**
     * Same bar as createCustomTitle, but the logo is loaded from image id MYID_ROUNDEL_IMAGE_ID
     * into its own cache, _fingerPrintLogo, and the title has no top or bottom margin.
     */
    private LinearLayout createFingerprintTitle(String titleText, Boolean backgroundColorWhite) {
        LinearLayout titleBar = new LinearLayout(_context);
        if (backgroundColorWhite)
            titleBar.setBackgroundColor(Color.WHITE);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if(_fingerPrintLogo == null) {
            Bitmap roundel = CreateBitmapForIcon(DialogIDs.MYID_ROUNDEL_IMAGE_ID, LOGO_DP_SIZE);
            if (roundel != null) {
                _fingerPrintLogo = new BitmapDrawable(Resources.getSystem(), roundel);
            }
        }

        ImageView image_view = new ImageView(_context);
        image_view.setId(DialogIDs.MYID_ROUNDEL_IMAGE_ID);
        image_view.setImageDrawable(_fingerPrintLogo);
        image_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(ToPixels(10), ToPixels(10), ToPixels(10), ToPixels(10));
        image_view.setLayoutParams(params);


        TextView dialogName = new TextView(_context);
        dialogName.setId(2);
        dialogName.setText(titleText);
        dialogName.setMaxLines(1);
        dialogName.setGravity(Gravity.CENTER_VERTICAL);

        SetTextAppearance(dialogName, GetDialogWindowTitle());
        TextViewCompat.setAutoSizeTextTypeWithDefaults(dialogName, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params2.setMargins(0, 0, ToPixels(10), 0);
        dialogName.setLayoutParams(params2);
        dialogName.setGravity(Gravity.CENTER_VERTICAL);

        titleBar.addView(image_view);
        titleBar.addView(dialogName);

        return titleBar;
    }

    /**
     * Finds the PIN field in the shown dialog, hides the soft keyboard for its window and returns
     * the field. Returns null for dialog types built without the field. _dialog must be non-null.
     */
    private EditText hidePinEditTextViewsKeyboard()
    {
        EditText editText = (EditText) _dialog.findViewById(DialogIDs.PIN_EDIT_TEXT);
        if(editText != null){
            InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        return editText;
    }

    /**
     * Exposes _dialogComplete as the signalling value of the WaitAndSignal built with this
     * instance.
     */
    @Override
    public boolean getCurrentSignallingValue()
    {
        return _dialogComplete;
    }

    /**
     * Called when a fingerprint is recognized.
     */
    void onAuthenticationSucceeded(long durationMillis) {
        // Shows the success icon and message, and cancels a pending error reset so it cannot
        // overwrite them. After durationMillis, mFingerprintSuccessRunnable closes the dialog with
        // "success".
        if (_dialog != null) {
            if (_dialogType == DialogType.FINGERPRINT) {
                fingerPrintSuccessIcon();
                TextView textView = ((TextView) _dialog.findViewById(DialogIDs.FINGERPRINT_TEXTVIEW_ID));
                textView.removeCallbacks(mResetErrorTextRunnable);
                textView.setTextColor(0xFF009688);
                textView.setText("Fingerprint recognized");
                textView.postDelayed(mFingerprintSuccessRunnable , durationMillis);
            }
        }
    }

    /**
     * Lets the WaitAndSignal write _dialogComplete, the same flag that CreateDialog resets and
     * DismissDialog reads.
     */
    @Override
    public void setNewSignallingValue(boolean value)
    {
        _dialogComplete = value;
    }


    /**
     * Restores the normal fingerprint image and the touch prompt once an error message has been
     * shown for its delay, loading the image first if it was never cached.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            if (_dialog != null) {
                if ( _dialogType == DialogType.FINGERPRINT) {
                    if (_fingerPrint == null) {
                        Bitmap roundel = CreateBitmapForIcon(DialogIDs.FINGERPRINT_IMAGE_ID, FINGER_PRINT_DP_SIZE);
                        if (roundel != null) {
                            _fingerPrint = new BitmapDrawable(Resources.getSystem(), roundel);
                        }
                    }
                    ((ImageView) _dialog.findViewById(DialogIDs.FINGERPRINT_IMAGEVIEW_ID)).setImageDrawable(_fingerPrint);
                    TextView textView = ((TextView) _dialog.findViewById(DialogIDs.FINGERPRINT_TEXTVIEW_ID));
                    textView.setTextColor(Color.WHITE);
                    textView.setText("Please touch to authorize");
                }
            }
        }
    };

    /**
     * Called when a fingerprint is not recognized. Shows the error and resets the message after a delay.
     */
    void showFail(CharSequence text, long durationMillis) {
        // The error icon and message stay for durationMillis. Removing the earlier reset first
        // means only the newest message's timer restores the prompt.
        if (_dialog != null) {
            if (_dialogType == DialogType.FINGERPRINT) {
                fingerPrintErrorIcon();
                TextView textView = ((TextView) _dialog.findViewById(DialogIDs.FINGERPRINT_TEXTVIEW_ID));
                textView.setText(text);
                textView.setTextColor(0xFFF4511E);
                textView.removeCallbacks(mResetErrorTextRunnable);
                textView.postDelayed(mResetErrorTextRunnable, durationMillis);
            }
        }
    }


    /**
     * Called when a non-fatal error has occurred. Provides additional information about the error.
     */
    void showHelp(CharSequence text, long durationMillis) {
        // Displays exactly as showFail does; the dialog stays open and the prompt returns after
        // the delay.
        if (_dialog != null) {
            if (_dialogType == DialogType.FINGERPRINT) {
                fingerPrintErrorIcon();
                TextView textView = ((TextView) _dialog.findViewById(DialogIDs.FINGERPRINT_TEXTVIEW_ID));
                textView.setText(text);
                textView.setTextColor(0xFFF4511E);
                textView.removeCallbacks(mResetErrorTextRunnable);
                textView.postDelayed(mResetErrorTextRunnable, durationMillis);
            }
        }
    }

    /**
     * Called when fingerprint input is currently not possible due to lockout.
     */
    void showLockout(CharSequence text, long durationMillis) {
        // After durationMillis, both the reset and the failure runnable run. The failure runnable
        // stores "failed" and ends the wait, so a lockout closes the dialog unless it has already
        // been cleared.
        if (_dialog != null) {
            if (_dialogType == DialogType.FINGERPRINT) {
                fingerPrintErrorIcon();
                TextView textView = ((TextView) _dialog.findViewById(DialogIDs.FINGERPRINT_TEXTVIEW_ID));
                textView.setText(text);
                textView.setTextColor(0xFFF4511E);
                textView.removeCallbacks(mResetErrorTextRunnable);
                textView.postDelayed(mResetErrorTextRunnable, durationMillis);
                textView.postDelayed(mFingerprintFailureRunnable , durationMillis);
            }
        }
    }
}
