/*
 * Builds toasts whose view is the common_toast layout, centred with a y offset of 200. The static
 * makeText overloads hide Toast's own: text goes to makeText_2 and a resource id goes to
 * makeText_3. Both factories keep the inner TextView in mShowText so that the setText overrides
 * can update it.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivo.watchcontrol.R;

public class CommonToast extends Toast {

    private TextView mShowText;

    /**
     * Resources.NotFoundException arises from setting a resource id that does not exist.
     */
    public static Toast makeText(Context context, int resId, int duration)
            throws Resources.NotFoundException {
        return makeText_3(context, resId, duration);
    }

    public static Toast makeText(Context context, CharSequence text,
            int duration) {
        return makeText_2(context, text, duration);
    }

    /**
     * An instance made only through this constructor has a null mShowText, so setText throws until
     * one of the factories has set it.
     */
    public CommonToast(Context context) {
        super(context);
    }

    public static CommonToast makeText_2(Context context, CharSequence text,
            int duration) {
        CommonToast result = new CommonToast(context);

        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.common_toast, null);
        TextView mText = (TextView) view.findViewById(R.id.showtoast);
        mText.setText(text);
        result.setGravity(Gravity.CENTER, 0, 200);

        result.mShowText = mText;
        result.setView(view);
        result.setDuration(duration);

        return result;
    }

    public static CommonToast makeText_3(Context context, int res, int duration) {
        CommonToast result = new CommonToast(context);

        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.common_toast, null);
        TextView mText = (TextView) view.findViewById(R.id.showtoast);
        mText.setText(res);

        result.mShowText = mText;
        result.setGravity(Gravity.CENTER, 0, 200);

        result.setView(view);
        result.setDuration(duration);

        return result;
    }

    /**
     * Sends text updates to the custom layout's TextView instead of Toast's default view.
     */
    @Override
    public void setText(int resId) {
        mShowText.setText(resId);
    }

    @Override
    public void setText(CharSequence s) {
        mShowText.setText(s);
    }
}
