/*
 * Checks a text entry against the backend, with the field's regex as a first filter, and reports
 * whether the entry may be used. Each edit goes through afterTextChanged to checkBoxText, which
 * cancels any pending check and, when the text matches the pattern, schedules TEXT_UPDATE one
 * second later on mTextHandler. That message runs checkUser, which sends the subclass's getPayload
 * in the check-user request on a new thread and posts CHECK_COMPLETE or FAIL_MESSAGE back. The
 * handler applies the result to the ValidationBox and progress bar and calls the subclass's
 * checkComplete. The inner views come from onFinishInflate, so inflation must precede setFieldInfo
 * and setRegEx.
 */
package com.drarivio.registration.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.RegistrationField;
import com.drarivio.entity.SecurityToken;
import com.drarivio.entity.Status;
import com.drarivio.http.DrarivioHttpResponse;
import com.drarivio.util.IntentSupport;
import com.drarivio.util.DrarivioQueryBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This abstract class will check to see if the views
 * value exists in the backend. The response will decide
 * if the box is valid or not.
 * 
 * Left up to the subclass is the payload for the request
 * that will be sent to the backend, and what to do when
 * it comes back
 *
 */
public abstract class CheckUserBox extends AbsRegistrationChild implements 
    TextWatcher {
    
    /**
     * Message codes for mTextHandler: schedule a check, deliver a result, show the failure toast.
     */
    private static final int TEXT_UPDATE = 0;
    private static final int CHECK_COMPLETE = 1;
    private static final int FAIL_MESSAGE = 2;

    /**
     * Values carried in arg1 (result is valid) and arg2 (result came from handleEmptyBox rather
     * than the backend). NOT_VALID is 0, the default arg of an obtained Message, so backend
     * results, which set only arg1, report fromRegex as false.
     */
    private static final int IS_VALID = 1;
    private static final int NOT_VALID = 0;
    
    /**
     * Static, so the count of offline failures is shared by every instance. It is reset to 0
     * whenever text matches the pattern and incremented by the worker thread when a request gets
     * no response.
     */
    private static int backoff = 0;
    
    /**
     * Created on the thread that builds the view, so messages posted from the worker thread in
     * checkUser are handled on that thread and only it touches the views.
     */
    Handler mTextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case TEXT_UPDATE:
                // Reads the box text now rather than when the message was scheduled, so the check
                // uses the latest text.
                mProgress.setVisibility(View.VISIBLE);
                checkUser(mBox.getText().toString());
                break;
                
            case CHECK_COMPLETE:
                // Drops a result when a newer TEXT_UPDATE is queued or the text has changed since
                // the check, so an older check can't overwrite the state for newer text.
                if (!hasMessages(TEXT_UPDATE) && mBox.getText().toString().equals(msg.obj)) {
                    // turn off progress and apply the result
                    mProgress.setVisibility(View.GONE);
                    boolean isValid = msg.arg1 == IS_VALID;
                    mBox.setIsValid(isValid);
                    
                    // hasText is true only for non-blank text; for example, three spaces count as
                    // no text.
                    mBox.setHasText(mBox.getText() != null &&
                            !"".equals(mBox.getText().toString().trim()));
                    // arg2 tells the subclass whether the result came from handleEmptyBox, so it
                    // can skip the in-use toast.
                    checkComplete(isValid, msg.arg2 == IS_VALID);
                }
                break;
                
            case FAIL_MESSAGE:
                failMessage();
                mProgress.setVisibility(View.GONE);
                break;
            }
        }
    };
    
    private ValidationBox mBox;
    private ProgressBar mProgress;

    private String mRegEx;
    
    private Pattern mPattern;

    /**
     * String resource set as the field's invalid message when the text fails the pattern; each
     * subclass sets it in its constructor.
     */
    protected int mInvalidMessageId;
    
    public CheckUserBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProgress = (ProgressBar)findViewById(R.id.progressBar1);
        mBox = (ValidationBox)findViewById(R.id.validationBox1);
        mBox.addTextChangedListener(this);
        // Cleared only after the lookup above, which needs this id to find the box.
        mBox.setId(View.NO_ID);
    }
    
    @Override
    public void setFieldInfo(RegistrationField fieldInfo) {
        super.setFieldInfo(fieldInfo);
        // super stores the field and label first; setRegEx then reads mBox, so inflation must
        // already have happened.
        setRegEx(fieldInfo.getRegEx());
        mBox.setHint(fieldInfo.getFieldName());
        mBox.setImeOptions(fieldInfo.getImeOption());
        mBox.setInputType(fieldInfo.getInputType());
    }
    
    /**
     * A null regex leaves any earlier mPattern in place. Non-blank text is checked at once, as if
     * it were typed. Blank text goes to handleEmptyBox with fromRegex true, so the pattern alone
     * judges it.
     */
    public void setRegEx(String regex) {
        mRegEx = regex;
        if (mRegEx != null) {
            mPattern = Pattern.compile(regex);
        }
        if (!mBox.getText().toString().trim().equals("")) {
            checkBoxText(mBox.getText());
        } else {
            handleEmptyBox("", true);
        }
    }
    
    public String getRegEx() {
        return mRegEx;
    }
    
    @Override
    public boolean isValid() {
        return mBox.isValid();
    }

    public String getValue() {
        return mBox.getText().toString();
    }

    public void setValue(String value) {
        mBox.setText(value);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for every edit, including text set through setValue.
        checkBoxText(s);
    }
    
    private void checkBoxText(Editable s) {
        // Drops a check still waiting from an earlier edit, so a request goes out only after a
        // one-second pause; for example, five quick keystrokes yield one request.
        mTextHandler.removeMessages(TEXT_UPDATE);
        // hasText stays false until a CHECK_COMPLETE is applied.
        mBox.setHasText(false);

        if (s.toString().equals("")) {
            mProgress.setVisibility(View.GONE);
        }

        // With no pattern, nothing is scheduled and validity is left unchanged.
        if (mPattern != null) {
            Matcher m = mPattern.matcher(s);
            
            if (m.matches()) {
                backoff = 0;
                mTextHandler.sendEmptyMessageDelayed(TEXT_UPDATE, 1000);
            } else {
                // A mismatch marks the box invalid at once and sets the field's message from
                // mInvalidMessageId, without contacting the backend.
                mBox.setIsValid(false);
                getFieldInfo().setInvalidMessage(getContext().getString(mInvalidMessageId));
            }
        }
    }

    private void checkUser(final String entry) {
        // A null or blank entry skips the request; handleEmptyBox reports a pattern-only result
        // with fromRegex false.
        if (entry != null && !entry.trim().equals("")) {
            // Runs the request off the handler's thread; results reach the views only through
            // mTextHandler messages.
            Thread t = new Thread(new Runnable() {
                // validate entry
                public void run() {
                    SecurityToken token = ApplicationSettingsActivity.getToken_2(getContext());
                    // The payload comes from the subclass, such as the text prefixed with email,
                    // for EmailBoxWidget.
                    String email = getPayload(entry);
                   
                    DrarivioQueryBuilder.QueryInfo info = DrarivioQueryBuilder
                            .buildCheckUserUri(ApplicationSettingsActivity
                                    .getUriInfo(getContext()), token.getSecurityToken(),
                                    email);
                    Intent i = new Intent();
                    i.setData(info.getDrarivioUri());
                    
                    DrarivioHttpResponse response = DrarivioBusinessService.performGetRequest(i,
                            DrarivioBaseApplication.isDebugging());
                    
                    // A null response is treated as offline. The failure is counted in backoff
                    // and, unless a newer check is already queued, either a retry or FAIL_MESSAGE
                    // is posted depending on backoff.
                    if (response == null) {
                        // offline
                        backoff++;
                        if (!mTextHandler.hasMessages(TEXT_UPDATE)) {
                            if (backoff < 1) {
                                mTextHandler.sendEmptyMessage(TEXT_UPDATE);
                            } else {
                                mTextHandler.sendEmptyMessage(FAIL_MESSAGE);
                            }
                        }
                    } else {
                        try {
                            Status s = new Status(response.getResponseBodyAsJSON());
                            // Status type 0 posts a not-valid result and USER_NOT_FOUND a valid
                            // one. Each carries the checked entry, so the handler drops it if the
                            // text has changed.
                            if (s.getStatusType() == 0) {
                                Message m = Message.obtain();
                                m.arg1 = NOT_VALID;
                                m.what = CHECK_COMPLETE;
                                m.obj = entry;
                                mTextHandler.sendMessage(m);
                            }
                            else if (s.getStatusType() == Status.USER_NOT_FOUND) {
                                Message m = Message.obtain();
                                m.arg1 = IS_VALID;
                                m.what = CHECK_COMPLETE;
                                m.obj = entry;
                                mTextHandler.sendMessage(m);
                            } // fail for now
                            else if (s.getStatusType() == Status.NOT_AUTHORIZED || s.getStatusType() == Status.INVALID_AUTHORIZATION_TOKEN) {
                                mTextHandler.sendEmptyMessage(FAIL_MESSAGE);
                            } else {
                                // Any other status is thrown so that it reaches the catch below
                                // along with parsing errors.
                                throw new Exception(s.toString());
                            }
                        } catch (Exception e) {
                            // Any exception from parsing or handling the response opens a help
                            // mail containing its message; no result is posted, so the box keeps
                            // its state.
                            IntentSupport.launchDrarivioHelpMail(getContext(),
                                    String.format("crash on validate user %n%s", e.getMessage()), getContext()
                                            .getResources().getString(R.string.app_name),
                                    getContext().getResources().getString(R.string.support_email));
                            
                        }
                    }
                };
            });

            t.start();
        } else {
            handleEmptyBox(entry, false);
        }
    }

    /**
     * Posts CHECK_COMPLETE without a request. arg1 is whether entry matches the pattern (true when
     * none is set) and arg2 records fromRegex; for example, pattern .+ and empty text give arg1
     * NOT_VALID. obj is the current box text, so the handler's text check passes unless the text
     * changes before delivery.
     */
    private void handleEmptyBox(String entry, boolean fromRegex) {
        boolean match = true;
        if (mPattern != null) {
            Matcher m = mPattern.matcher(entry);
            match = m.matches();
        }
        Message m = Message.obtain();
        m.arg1 = match ? IS_VALID : NOT_VALID;
        m.arg2 = fromRegex ? IS_VALID : NOT_VALID;
        m.what = CHECK_COMPLETE;
        m.obj = mBox.getText().toString();
        mTextHandler.sendMessage(m);
    }
    
    /**
     * Names the field in the toast, so mFieldInfo must be set.
     */
    private void failMessage() {
        Toast.makeText(
                getContext(),
                "Could not validate your " + mFieldInfo.getFieldName()
                        + " right now, please try again later.",
                Toast.LENGTH_LONG).show();
    }
    
    public String getText() {
        return mBox.getText().toString();
    }
    
    /**
     * Builds the query value sent to the backend for entry.
     */
    public abstract String getPayload(String entry);

    /**
     * This is where to update user manager and anything else with
     * this info about the fact that the user exists or not
     * @param isValid
     */
    public abstract void checkComplete(boolean isValid, boolean fromRegex);

}
