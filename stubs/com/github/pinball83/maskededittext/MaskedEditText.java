// Stand-in for pinball83's MaskedEditText: an EditText with a mask from the XML attribute app:mask
// in which '#' is a digit slot; setMaskedText lays digits into the slots.
package com.github.pinball83.maskededittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {
    private String mask = "";

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The app's R class is not visible here, so the attribute id is looked up by name.
        int id = context.getResources().getIdentifier("mask", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
        if (a.getString(0) != null) mask = a.getString(0);
        a.recycle();
    }

    /**
     * Puts the digits into the mask's '#' slots in order and '_' into the slots left over, e.g.
     * "521346" in "##°##'##\"" gives 52°13'46". Digits beyond the last slot are dropped.
     */
    public void setMaskedText(String digits) {
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c != '#') text.append(c);
            else if (next < digits.length()) text.append(digits.charAt(next++));
            else text.append('_');
        }
        setText(text);
    }
}
