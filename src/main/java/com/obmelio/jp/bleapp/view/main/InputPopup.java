/*
 * Popup for typing one line of text, prefilled with a default value, that passes the text to a
 * listener through the send button or the keyboard's done action. createView inflates the layout
 * and wires the buttons. onAttached then forces the soft keyboard visible, focuses the field and
 * starts tracking edits, and onDetached sets the keyboard mode back to hidden. The activity and
 * the listener are held by weak references, so the caller must keep the listener alive or submits
 * are silently dropped. The activity must be a BaseDeviceActivity, because tapping the backdrop
 * casts it to one to close the popup.
 */
package com.obmelio.jp.bleapp.view.main;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.view.BaseView;
import com.obmelio.pioneer.scsapp.R;

import java.lang.ref.WeakReference;

public class InputPopup extends BaseView {
    /**
     * Must not be null, because createView calls length() on it.
     */
    private final String defaultValue;
    WeakReference<Activity> activityRef;
    WeakReference<InputSubmitListener> listenerRef;
    EditText editText;
    TextView defaultText;
    View sendButton;
    TextView sendButtonText;
    /**
     * Null means no limit. It must be set before createView, since the length filter is applied
     * only there.
     */
    Integer maxLength = null;

    public InputPopup(Activity context, InputSubmitListener listener, String defaultValue) {
        super(context.getApplicationContext());
        this.activityRef = new WeakReference<Activity>(context);
        this.listenerRef = new WeakReference<InputSubmitListener>(listener);
        this.defaultValue = defaultValue;
    }

    /**
     * Switches the placeholder and the send button together: with text the placeholder hides and
     * send is enabled with one text colour, and without text the placeholder shows and send is
     * disabled with the other colour.
     */
    private void setSendEnabled(boolean enabled) {
        if(enabled) {
            defaultText.setVisibility(View.INVISIBLE);
            sendButton.setEnabled(true);
            sendButtonText.setTextColor(ResourceProvider.getInstance().getColor(R.color.Text_005));
        }
        else {
            defaultText.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);
            sendButtonText.setTextColor(ResourceProvider.getInstance().getColor(R.color.Text_007));
        }
    }

    @Override
    protected void onAttached(View view) {
        super.onAttached(view);

        // Needs createView to have run, because editText is assigned there. Needs the activity to
        // still be reachable, because a cleared weak reference makes get() return null and the
        // window call throws.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        this.activityRef.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        if(inputMethodManager != null ) inputMethodManager.showSoftInput(editText, 0);
        editText.requestFocus();

        // Send is re-evaluated after every edit. For example, typing one character into a cleared
        // field enables it, and deleting that character disables it again.
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setSendEnabled(editText.getText().toString().length()>0);
            }
        });

        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on an empty field consumes the action but submits nothing. Unlike the send
                // button, it never falls back to the default value.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String s = editText.getText().toString();
                    if(s.length()>0) {
                        if (listenerRef != null && listenerRef.get() != null)
                            listenerRef.get().onSubmit(s);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void setMaxLength(Integer max) {
        maxLength = max;
    }

    @Override
    protected void onDetached(View view) {
        super.onDetached(view);
        // Returns the keyboard to the always-hidden mode that BaseDeviceActivity sets during
        // setup.
        this.activityRef.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    @Override
    public View createView() {
        View rootView = inflateLayout(R.layout.layout_popup_input);

        // Set close button.
        rootView.findViewById(R.id.root_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ( (BaseDeviceActivity) activityRef.get()).hidePopup();
            }
        });

        editText = (EditText)rootView.findViewById(R.id.text_edit);
        defaultText = (TextView)rootView.findViewById(R.id.default_text);
        sendButton = rootView.findViewById(R.id.send_button);
        sendButtonText = (TextView)rootView.findViewById(R.id.send_button_text);

        // The default prefills both the field and the placeholder, so send starts enabled only
        // when the default is non-empty.
        editText.setText(defaultValue);
        if(maxLength!=null) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filterArray);
        }
        defaultText.setText(defaultValue);
        setSendEnabled(defaultValue.length()>0);

        // Set send button
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listenerRef!=null&&listenerRef.get()!=null) {
                    // An empty field submits the default value instead of an empty string.
                    String s = editText.getText().toString().length() > 0 ? editText.getText().toString() : defaultValue;
                    listenerRef.get().onSubmit(s);
                }
            }
        });
        // Set Delete
        View delButton = rootView.findViewById(R.id.delete_button);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also triggers the watcher, which disables send; the
                // placeholder is made visible here directly as well.
                editText.setText("");
                defaultText.setVisibility(View.VISIBLE);
            }
        });

        return rootView;
    }
    /**
     * Repeats the keyboard and focus steps of onAttached without adding listeners, so the field of
     * an attached popup can be refocused.
     */
    public void focusInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        this.activityRef.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        if(inputMethodManager != null ) inputMethodManager.showSoftInput(editText, 0);
        editText.requestFocus();
    }

    public interface InputSubmitListener {
        void onSubmit(String inputText);
    }
}
