/*
 * A non-cancelable dialog that shows a title and three content lines taken from its Builder, with
 * two buttons that stay inert during a short countdown and then report "cancel" or "ok" to the
 * Builder's listener. Views and the countdown are created in onCreate, the countdown starts on
 * each show, and dismiss cancels it. The timeUp flag, written by the tick and finish handlers and
 * read by the click handlers, is the gate between the countdown and the buttons.
 */
package com.dalmevel.sx.union.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.dalmevel.sx.union.R;
import com.dalmevel.sx.union.weight.TimeCount;

import kotlin.Unit;

public class CutTimeDialog extends Dialog {

    /**
     * Supplies the texts and listener that are read when the views are set up.
     */
    Builder builder;
    private TextView title,content1,content2,content3;
    private Button cancelButton,okButton;

    TimeCount timer;

    /**
     * Button clicks are ignored while this is false; it is reset on each show.
     */
    private boolean timeUp = false;

    /**
     * Builder.context must be set, since it is passed to Dialog.
     */
    public CutTimeDialog(Builder builder) {
        super(builder.context,R.style.MyDialogStyle);
        this.builder = builder;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancelling after the window closes stops further ticks from relabelling the buttons.
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_show_cut_time_layout);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setupViews();
    }


    @Override
    public void show() {
        // On the first show, super.show runs onCreate, which creates the timer, so it is non-null
        // by the next line.
        super.show();
        if(timer != null){
            timer.start();
        }
        // Cleared after starting, so a dialog shown again waits for a fresh countdown.
        timeUp = false;
    }

    private void setupViews(){
        title = findViewById(R.id.show_title_tv);
        content1 = findViewById(R.id.show_content_tv1);
        content2 = findViewById(R.id.show_content_tv2);
        content3 = findViewById(R.id.show_content_tv3);
        cancelButton = findViewById(R.id.dialog_cancel_bt);
        okButton = findViewById(R.id.dialog_ok_bt);

        title.setText(builder.title);
        content1.setText(builder.content1);
        content2.setText(builder.content2);
        content3.setText(builder.content3);
        // Starting labels, shown until the first tick arrives.
        cancelButton.setText("放弃认证 5秒");
        okButton.setText("自动认证 5秒");
        cancelButton.setOnClickListener(view -> {
            if(timeUp){
                builder.listener.onAction("cancel");
            }
        });
        okButton.setOnClickListener(view -> {
            if(timeUp){
                builder.listener.onAction("ok");
            }
        });
        // 创建倒计时，在 show() 中启动
        timer = new TimeCount(6000,1000);
        // Times are in milliseconds, as the division by 1000 shows: a tick of 4000 labels both
        // buttons with 4, and a tick at 0 or below unlocks them.
        timer.setTickListener(time -> {
                long leftTime = time / 1000;
                if(time > 0) {
                    cancelButton.setText("放弃认证" + leftTime + "秒");
                    okButton.setText("自动认证" + leftTime + "秒");
                    timeUp = false;
                }else{
                    cancelButton.setText("取消认证");
                    okButton.setText("自动认证");
                    timeUp = true;
                }
                return Unit.INSTANCE;
        });
        // Finish repeats the tick's zero case, so the buttons unlock even if no zero tick is
        // delivered.
        timer.setFinishListener(() -> {
                cancelButton.setText("取消认证");
                okButton.setText("自动认证");
                timeUp = true;
                return Unit.INSTANCE;
        });
    }
    /**
     * build returns this same Builder; the dialog is made by passing it to the constructor.
     */
    public static class Builder {
        Context context = null;
        // title
        String title = "";
        // description
        String content1 = "";
        /**
         * The content texts default to empty strings, not null.
         */
        String content2 = "";
        String content3 = "";
        // listener
        OnActionListener listener = null;

        public CutTimeDialog.Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public CutTimeDialog.Builder setContent2(String content2) {
            this.content2 = content2;
            return this;
        }

        public CutTimeDialog.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public CutTimeDialog.Builder setContent1(String content1) {
            this.content1 = content1;
            return this;
        }

        /**
         * A null listener is replaced by one that ignores every action.
         */
        public CutTimeDialog.Builder setListener(OnActionListener listener) {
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

        public CutTimeDialog.Builder build() {
            return this;
        }


    }
}
