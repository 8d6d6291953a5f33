/*
 * Title bar that inflates item_action_bar into itself and binds its child views with ButterKnife.
 * It sets the title text, colour, icons and the optional right text and icons from ActionBarTitle
 * attributes. The back icon finishes the host Activity unless setOnLeftClickListener replaces its
 * listener. The other setters change text, icons, listeners and visibility after construction.
 */
package com.melnovio.common.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.R;
import com.melnovio.common.R2;

@SuppressLint("NonConstantResourceId")
public class TikActionBar extends FrameLayout {
  @BindView(R2.id.back) ImageView mBack;
  @BindView(R2.id.title) TextView tvTiTle;
  @BindView(R2.id.right_title) TextView rightTitle;
  @BindView(R2.id.iv_sub_left_icon) ImageView ivSubLeftIcon;
  @BindView(R2.id.iv_right) ImageView ivRight;

  private boolean showRightText;

  private boolean showSubIcon;

  private boolean showRightIcon;

  @BindView(R2.id.content) FrameLayout content;

  /**
   * Every constructor leads to the three-argument one, where inflation and binding happen.
   */
  public TikActionBar(@NonNull Context context) {
    this(context, null);
  }

  public void setRightTitleVisible(boolean visible) {
    if (!visible) {
      rightTitle.setVisibility(GONE);
    } else {
      rightTitle.setVisibility(VISIBLE);
    }
  }

  /**
   * The right text and the right icon share one listener.
   */
  public void setRightClickListener(OnClickListener onClickListener) {
    rightTitle.setOnClickListener(onClickListener);
    ivRight.setOnClickListener(onClickListener);
  }

  public TikActionBar(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TikActionBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Inflation must come before ButterKnife.bind, which looks up the child views by id and throws
    // if one is absent.
    LayoutInflater.from(context).inflate(R.layout.item_action_bar, this);
    ButterKnife.bind(this);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBarTitle);
    String title = typedArray.getString(R.styleable.ActionBarTitle_title);
    // Unset attributes fall back to a white title and the back, exit and more drawables.
    int titleColor = typedArray.getColor(R.styleable.ActionBarTitle_title_color, getResources().getColor(R.color.white));
    int leftIcon = typedArray.getResourceId(R.styleable.ActionBarTitle_left_icon, R.drawable.nav_icon_back);
    int leftSubIcon = typedArray.getResourceId(R.styleable.ActionBarTitle_left_sub_icon, R.drawable.nav_icon_exit);
    int rightIcon = typedArray.getResourceId(R.styleable.ActionBarTitle_right_icon, R.drawable.web_more);

    showRightIcon = typedArray.getBoolean(R.styleable.ActionBarTitle_is_show_right_icon, false);
    showSubIcon = typedArray.getBoolean(R.styleable.ActionBarTitle_is_show_sub_icon, false);
    showRightText = typedArray.getBoolean(R.styleable.ActionBarTitle_is_show_right_text, false);
    String rightText = typedArray.getString(R.styleable.ActionBarTitle_right_text);
    typedArray.recycle();
    tvTiTle = (TextView) findViewById(R.id.title);
    tvTiTle.setText(title);
    tvTiTle.setTextColor(titleColor);
    mBack.setImageResource(leftIcon);
    ivRight.setImageResource(rightIcon);
    // Non-empty right text, or the flag, makes the right title visible; these flags only show
    // views, so hidden ones keep the visibility set in the layout.
    if (!TextUtils.isEmpty(rightText)) {
      rightTitle.setText(rightText);
      rightTitle.setVisibility(VISIBLE);
    }

    if (showRightText) {
      rightTitle.setVisibility(VISIBLE);
    }
    if (showSubIcon) {
      ivSubLeftIcon.setVisibility(VISIBLE);
    }
    if (showRightIcon) {
      ivRight.setVisibility(VISIBLE);
    }
  }

  //设置返回点击事件
  @OnClick(R2.id.back)
  public void onViewClicked() {
    // Requires the view's context to be an Activity; any other context makes the cast throw
    // ClassCastException.
    Activity activity = (Activity) getContext();
    activity.finish();
  }

  public void setOnLeftClickListener(OnClickListener onClickListener) {
    mBack.setOnClickListener(onClickListener);
  }

  public void setRightImageDrawable(int rightImageDrawable) {
    // A value of -1 leaves the current icon in place.
    if (rightImageDrawable != -1) {
      ivRight.setImageResource(rightImageDrawable);
    }
  }

  public void setRightTitleColor(int color) {
    rightTitle.setTextColor(color);
  }

  public void setSubIconClickListener(OnClickListener onClickListener) {
    ivSubLeftIcon.setOnClickListener(onClickListener);
  }

  /**
   * Takes a View visibility constant such as VISIBLE or GONE.
   */
  public void setSubLeftIconVisable(int visable) {
    ivSubLeftIcon.setVisibility(visable);
  }

  public void setTitle(String title) {
    tvTiTle.setText(title);
  }
}
