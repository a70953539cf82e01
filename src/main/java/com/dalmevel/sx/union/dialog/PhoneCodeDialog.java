/*
 * A non-cancelable dialog for entering a phone verification code, with a title, an input field, a
 * get-code link and a confirm button; each user step reaches the Builder's listener as a string
 * action. The confirm button is enabled only while the input is non-empty, and canGetCode locks
 * the get-code link while a 60-second countdown runs. Views and the countdown are created in
 * onCreate, so startTimer and getInputCode need the dialog to have been shown first.
 */
package com.dalmevel.sx.union.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevel.sx.union.R;
import com.dalmevel.sx.union.weight.TimeCount;

import kotlin.Unit;

public class PhoneCodeDialog extends Dialog {

    Builder builder;

    private TextView contentView,getCodeView;
    private EditText codeInput;
    private Button confirmButton;
    private ImageView closeIcon;

    TimeCount timer;

    /**
     * True until startTimer or a positive tick clears it; set again by the finish handler or a
     * zero tick.
     */
    private boolean canGetCode = true;

    public PhoneCodeDialog(Builder builder) {
        super(builder.context, R.style.MyDialogStyle);
        this.builder = builder;
    }

    private void setupViews(){
        closeIcon = findViewById(R.id.close_dialog_iv);
        contentView = findViewById(R.id.show_content_tv);
        codeInput = findViewById(R.id.dialog_et_code);
        getCodeView = findViewById(R.id.dialog_tv_get_code);
        confirmButton = findViewById(R.id.dialog_bt);
        contentView.setText(builder.title);
        // Starts disabled because the input begins empty.
        confirmButton.setEnabled(false);
        confirmButton.setBackgroundResource(R.drawable.code_btn_unenable);
        getCodeView.setOnClickListener(view -> {
            if(canGetCode) {
                builder.listener.onAction("getCode");
            }
        });
        confirmButton.setOnClickListener(view -> {
            // Confirming with empty text sends "showToast" instead of "ok", so the caller can warn
            // the user.
            if(codeInput.getText().toString().length()  > 0) {
                builder.listener.onAction("ok");
            }else{
                builder.listener.onAction("showToast");
            }
        });
        closeIcon.setOnClickListener(view -> {
            // Dismisses first, which also cancels the countdown, then tells the listener.
            dismiss();
            builder.listener.onAction("close");
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each edit recomputes the button state from the whole current text.
                updateConfirmButton(charSequence.toString());
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // 创建倒计时，在 startTimer() 中启动
         timer = new TimeCount(60 * 1000,1000);
        // The 60 * 1000 total is in milliseconds: with 45000 left the link shows 45s and stays
        // locked.
        timer.setTickListener(time -> {
                if(time > 0) {
                    getCodeView.setText(time / 1000 + "s");
                    canGetCode = false;
                }else{
                    getCodeView.setText("重新获取");
                    canGetCode = true;
                }
                return Unit.INSTANCE;
        });
        // Unlocks the link and restores its text when the countdown ends.
        timer.setFinishListener(() -> {
                getCodeView.setText("重新获取");
                canGetCode = true;
                return Unit.INSTANCE;
        });
    }
    @Override
    public void dismiss() {
        // Stops the countdown before the window is dismissed; a dialog never shown has none yet.
        if (timer != null) timer.cancel();
        super.dismiss();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_show_phone_code_layout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setupViews();
    }

    /**
     * Needs onCreate to have run, since the timer is created there. It locks the link at once, so
     * a second click before the first tick sends no second request.
     */
    public void startTimer(){
        timer.start();
        canGetCode = false;
    }
    /**
     * Resets to disabled, then re-enables only for non-empty text, so null or empty text keeps it
     * disabled.
     */
    private void updateConfirmButton(String code){
        // 确定该按钮状态
		confirmButton.setBackgroundResource(R.drawable.code_btn_unenable);
        confirmButton.setEnabled(false);
        if(code == null || code.length() == 0) {
        }else{
            confirmButton.setBackgroundResource(R.drawable.code_btn_bg);
            confirmButton.setEnabled(true);
        }
    }
    /**
     * Returns the field's current text, which may be empty.
     */
    public String getInputCode(){
        return codeInput.getText().toString();
    }
    public static class Builder {
        Context context = null;
        // title
        String title = null;

        // listener
        OnActionListener listener = null;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Null is replaced by a no-op listener, so the click handlers can call it without a check.
         */
        public Builder setListener(OnActionListener listener) {
            this.listener = listener;
            if(this.listener == null){
                this.listener = new OnActionListener() {
                    @Override
                    public void onAction(String action) {

                    }
                };
            }
            return this;
        }

        /**
         * Returns this; pass the Builder to the constructor.
         */
        public Builder build() {
            return this;
        }


    }
}
