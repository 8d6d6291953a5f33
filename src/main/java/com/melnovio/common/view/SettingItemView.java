/*
 * A setting row that inflates its own layout into this FrameLayout, binds a check image and two
 * text views, and fills them once from SettingSelectItem XML attributes in the constructor. The
 * checked state is held only in the check image's selected flag, which isChecked and setCheck read
 * and write.
 */
package com.melnovio.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.R;
import com.melnovio.common.R2;

public class SettingItemView extends FrameLayout {
    @BindView(R2.id.iv_proto_check)
    ImageView ivProtoCheck;
    @BindView(R2.id.tv_proto_title)
    TextView tvProtoTitle;
    @BindView(R2.id.tv_proto_content)
    TextView tvProtoContent;


    /**
     * Only constructors taking attributes exist, and this one passes defStyleAttr 0, so no theme
     * default style applies.
     */
    public SettingItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation must come first, because binding looks up the three children inside this view
        // and fails if they are absent.
        LayoutInflater.from(context).inflate(R.layout.view_protocol_item, this);
        ButterKnife.bind(this);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingSelectItem);
        String title = array.getString(R.styleable.SettingSelectItem_title);
        String content = array.getString(R.styleable.SettingSelectItem_content);
        boolean isTopRadius = array.getBoolean(R.styleable.SettingSelectItem_is_show_top_radius, false);
        boolean isBottomRadius = array.getBoolean(R.styleable.SettingSelectItem_is_show_bootom_radius, false);
        // The content text shows unless is_show_content is set to false. When hidden it is GONE,
        // so it takes no layout space.
        boolean isShowContent = array.getBoolean(R.styleable.SettingSelectItem_is_show_content, true);
        // Every value is read before recycling, since the TypedArray must not be used afterwards.
        array.recycle();
        tvProtoTitle.setText(title);
        if (isShowContent) {
            tvProtoContent.setText(content);
            tvProtoContent.setVisibility(VISIBLE);
        } else {
            tvProtoContent.setVisibility(GONE);
        }
        onInit();
    }

    private void onInit() {
    }

    public boolean isChecked() {
        return ivProtoCheck.isSelected();
    }

    /**
     * Only the selected flag changes; no listener is notified.
     */
    public void setCheck(boolean check) {
        ivProtoCheck.setSelected(check);
    }
}
