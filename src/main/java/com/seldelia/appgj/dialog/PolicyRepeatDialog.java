/*
 * Shows a two-button confirm dialog whose taps go to the listener: the repeat button calls
 * backDialog and the quit button calls quit. onCreate sets the layout, sizes the window to 80% of
 * the display width, turns off closing by outside touch and wires both buttons. A listener must be
 * set before either button is tapped, and the dialog does not close itself after either choice.
 */
package com.seldelia.appgj.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.seldelia.stanicgj.R;

public class PolicyRepeatDialog extends Dialog implements View.OnClickListener {

    private Button btnQuit;
    private Button btnRepeat;
    private OnRejectListener mOnRejectListener;
    private Context mContext;

    public PolicyRepeatDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_policy_repeat);

        Display defaultDisplay = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        Window window = this.getWindow();
        // On a 720-pixel-wide display this gives a (int)(0.8 * 720) = 576-pixel window, and its
        // height follows the content.
        window.setLayout((int) (0.8 * width), ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {

        btnQuit = findViewById(R.id.btn_quit);
        btnRepeat = findViewById(R.id.btn_repeat);
        btnRepeat.setOnClickListener(this);
        btnQuit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // btn_repeat maps to backDialog and btn_quit maps to quit; the names do not match, so
            // check the id when changing either case.
            case R.id.btn_repeat:
                mOnRejectListener.backDialog();
                break;
            case R.id.btn_quit:
                mOnRejectListener.quit();
                break;

        }

    }

    /**
     * Returns this, so the listener can be set in the same expression that builds the dialog.
     */
    public PolicyRepeatDialog setOnRejectListener(OnRejectListener onRejectListener) {
        this.mOnRejectListener = onRejectListener;
        return this;
    }

    public interface OnRejectListener {
        void quit();

        void backDialog();
    }
}
