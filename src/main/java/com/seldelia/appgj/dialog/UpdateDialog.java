/*
 * Shows a titled update message with a single update button that calls the listener's update
 * method. The constructor stores the title and message, and onCreate copies them into the text
 * views, so both must be passed in up front. The back key and outside touches cannot cancel the
 * dialog, and it stays open after the tap unless the listener's code closes it.
 */
package com.seldelia.appgj.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.seldelia.stanicgj.R;

import java.util.List;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private Button btnUpdate;

    private String title;
    private String message;
    private TextView tvMessage;
    private TextView tvTitle;
    private OnexitListener onexitListener;

    public UpdateDialog(Context context, int themeResId, String message, String title) {
        super(context, R.style.exitdialog);
        this.title = title;
        this.message = message;
        // With cancelable false, neither the back key nor an outside touch closes the dialog; the
        // code that handles update, or other calling code, must dismiss it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        tvMessage = findViewById(R.id.tv_message);
        tvTitle = findViewById(R.id.tv_title);
        // Null title or message values become empty text here, because the stored strings are
        // copied as they are.
        tvTitle.setText(title);
        tvMessage.setText(message);
        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                // Called without a null check, so setOnexitListener must run before the dialog is
                // shown.
                onexitListener.update();
                break;
        }
    }

    public interface OnexitListener {
        void update();
    }

    /**
     * Unlike the setters on the other dialogs, this one returns nothing, so it cannot be chained.
     */
    public void setOnexitListener(OnexitListener onexitListener) {
        this.onexitListener = onexitListener;
    }

    /**
     * This method and the next have empty bodies, so this dialog does nothing when pointer capture
     * changes or keyboard shortcuts are requested.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
    }

}
