package nl.jaltetor.warehousemanagement;

import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A TextWatcher that knows the field it watches, so a row's handler can find its row.
 */
public abstract class OutSplitTextWatcher implements TextWatcher {
    private EditText mTextView;

    public OutSplitTextWatcher(EditText textView) {
        mTextView = textView;
    }

    public EditText getTextView() {
        return mTextView;
    }
}
