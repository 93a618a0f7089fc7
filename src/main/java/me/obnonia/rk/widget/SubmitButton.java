/*
 * initLinked stores the views and gives each CheckBox and EditText a listener that calls refresh.
 * refresh recomputes the enabled state from all stored views. Views of other types are stored but
 * ignored.
 */
package me.obnonia.rk.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A submit button that is enabled only while every linked EditText has text and every linked
 * CheckBox is checked.
 */
public class SubmitButton extends AppCompatTextView {
    /**
     * Calling initLinked with no views leaves the button enabled, since refresh then has nothing
     * to check.
     */
    private View[] linked = new View[0];

    public SubmitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initLinked(View... views) {
        linked = views;
        for (View view : views) {
            // setOnCheckedChangeListener replaces any earlier listener on the CheckBox, while an
            // EditText can collect several watchers.
            if (view instanceof CheckBox) {
                ((CheckBox) view).setOnCheckedChangeListener((buttonView, isChecked) -> refresh());
            } else if (view instanceof EditText) {
                ((EditText) view).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        refresh();
                    }
                });
            }
        }
        // Sets the starting state before any edit; for example, the button is disabled at once
        // when a linked field starts empty.
        refresh();
    }

    private void refresh() {
        boolean enabled = true;
        for (View view : linked) {
            if (view instanceof CheckBox) {
                // &= stays false once any view fails, while the loop still visits the rest.
                enabled &= ((CheckBox) view).isChecked();
            } else if (view instanceof EditText) {
                enabled &= ((EditText) view).getText().length() > 0;
            }
        }
        setEnabled(enabled);
        // Half alpha gives the disabled look.
        setAlpha(enabled ? 1f : 0.5f);
    }
}
