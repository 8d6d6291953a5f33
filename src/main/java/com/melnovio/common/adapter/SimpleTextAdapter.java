/*
 * Shows each CharSequence in the platform's single-line list item and gives its text1 view one
 * fixed gravity, which is Gravity.START by default.
 */
package com.melnovio.common.adapter;

import android.view.Gravity;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class SimpleTextAdapter extends BaseQuickAdapter<CharSequence, BaseViewHolder> {
    private final int textGravity;

    public SimpleTextAdapter() {
        this(Gravity.START);
    }

    public SimpleTextAdapter(int textGravity) {
        super(android.R.layout.simple_list_item_1);
        this.textGravity = textGravity;
    }

    @Override
    protected void convert(BaseViewHolder helper, CharSequence item) {
        TextView text = helper.getView(android.R.id.text1);
        // Gravity is written only when it differs, because a recycled view keeps the gravity from
        // its last bind.
        if (text.getGravity() != textGravity) {
            text.setGravity(textGravity);
        }
        text.setText(item);
    }
}
