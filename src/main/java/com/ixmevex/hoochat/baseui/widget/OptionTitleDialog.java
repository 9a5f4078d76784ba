/*
 * Builds the option dialog entirely in code: a vertical LinearLayout with an optional centred
 * title over a ListView of the items becomes the dialog's content. The private constructor leaves
 * the Builder methods as the only way to get one, and the caller still calls show() on what they
 * return.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Dialog with a title and a list of options. A tap on an option reports its index as position
 * and closes the dialog.
 */
public class OptionTitleDialog extends Dialog {

    private OptionTitleDialog(Context context) {
        super(context);
        // Has to run before setContentView, which the Builder calls later; Android rejects window
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static OptionTitleDialog Builder(Context context, String title, String[] items, View contentView,
                                            AdapterView.OnItemClickListener listener) {
        // A null dismiss listener simply leaves the dialog with no dismiss callback.
        return Builder(context, title, items, contentView, listener, null);
    }

    /**
     * contentView is the view the options are about; the dialog itself shows only the title and
     * the options.
     */
    public static OptionTitleDialog Builder(Context context, String title, String[] items, View contentView,
                                            AdapterView.OnItemClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        OptionTitleDialog dialog = new OptionTitleDialog(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. 32 px at density 2.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(padding, padding, padding, padding);
        // TextUtils.isEmpty also counts a null title as empty, so the title leaves the layout
        // instead of showing as a padded blank row.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        root.addView(titleView);
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The caller's listener runs first, then the dialog closes, even when no listener was
            // given.
            if (listener != null) listener.onItemClick(parent, view, position, id);
            dialog.dismiss();
        });
        root.addView(listView);
        dialog.setContentView(root);
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }
}
