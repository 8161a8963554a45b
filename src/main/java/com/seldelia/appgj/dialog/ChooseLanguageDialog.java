/*
 * Shows a full-width language picker and reports the tapped option to a listener as a LanguageType
 * language code. The heading text is chosen from the current language code passed to the
 * constructor. onCreate sets the layout and window size, then initView looks up the views and
 * wires their clicks, so taps are handled only once the dialog has been created.
 * setOnSelectListener can be called before or after showing, and a tap with no listener set is
 * ignored.
 */
package com.seldelia.appgj.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldelia.appgj.bean.LanguageType;
import com.seldelia.stanicgj.R;

public class ChooseLanguageDialog extends Dialog implements View.OnClickListener {
    private TextView tvLanguageSet;
    private TextView tvCh;
    private TextView tvEn;
    private TextView tvJp;
    private TextView tvKo;
    private OnSelectListener onSelectListener;
    /**
     * Compared with each LanguageType code to pick the heading; a null or unmatched code leaves
     * the heading text the layout already has.
     */
    private String currentLanguage;

    public ChooseLanguageDialog(Context context, String currentLanguage) {
        super(context, R.style.ChooseLanguageDialog);
        this.currentLanguage = currentLanguage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_language);
        // Runs after setContentView, so the window already holds its content; the dialog spans the
        // screen width and its height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        tvLanguageSet = findViewById(R.id.tv_languageSetting);

        // The four checks exclude each other, so only the first match sets the heading, written in
        // that language.
        if (TextUtils.equals(currentLanguage, LanguageType.CHINESE.getLanguage())) {
            tvLanguageSet.setText("语言设置");
        } else if (TextUtils.equals(currentLanguage, LanguageType.ENGLISH.getLanguage())) {
            tvLanguageSet.setText("Language settings");
        } else if (TextUtils.equals(currentLanguage, LanguageType.JAPANESE.getLanguage())) {
            tvLanguageSet.setText("言語の設定");
        } else if (TextUtils.equals(currentLanguage, LanguageType.KOREAN.getLanguage())) {
            tvLanguageSet.setText("언어 설정");
        }
        tvCh = findViewById(R.id.tv_ch);
        tvEn = findViewById(R.id.tv_en);
        tvJp = findViewById(R.id.tv_jp);
        tvKo = findViewById(R.id.tv_ko);
        // All four options share this dialog as their click handler, and onClick tells them apart
        // by view id.
        tvCh.setOnClickListener(this);
        tvEn.setOnClickListener(this);
        tvKo.setOnClickListener(this);
        tvJp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case maps one view id to one LanguageType; the dialog does not dismiss itself here,
        // so closing it after a choice is left to the listener or to a touch outside.
        switch (v.getId()) {
            case R.id.tv_ch:
                if (onSelectListener != null) {
                    onSelectListener.selected(LanguageType.CHINESE.getLanguage());
                }
                break;
            case R.id.tv_en:
                if (onSelectListener != null) {
                    onSelectListener.selected(LanguageType.ENGLISH.getLanguage());
                }
                break;
            case R.id.tv_jp:
                if (onSelectListener != null) {
                    onSelectListener.selected(LanguageType.JAPANESE.getLanguage());
                }
                break;
            case R.id.tv_ko:
                if (onSelectListener != null) {
                    onSelectListener.selected(LanguageType.KOREAN.getLanguage());
                }
                break;

        }
    }

    /**
     * Returns this, so the listener can be set in the same expression that builds the dialog.
     */
    public ChooseLanguageDialog setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
        return this;
    }

    public interface OnSelectListener {
        void selected(String selectLanguage);
    }
}
