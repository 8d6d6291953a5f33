/*
 * Shows the privacy text with an accept button. The text comes from an HTML string resource and is
 * shown in a scrollable TextView. Accepting records that the privacy dialog was shown, starts the
 * main screen through AppUtils with false as the ad-jump flag, and closes this screen so back does
 * not return to it.
 */
package com.melnovio.common.activity;

import android.Manifest;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.R;
import com.melnovio.common.R2;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.view.UserButton;

public class PrivacyActivity extends BaseActivity {
    @BindView(R2.id.btn_accept)
    UserButton btnAccept;
    @BindView(R2.id.tv_content)
    TextView tvContent;

    /**
     * Requests write access to external storage with request code 0x400; the answer arrives in the
     * activity's permission-result callback under that same code.
     */
    private void requestStoragePermission() {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        ActivityCompat.requestPermissions(this, permissions, 0x400);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        ButterKnife.bind(this);

        // Html.fromHtml turns the markup into styled text, and ScrollingMovementMethod lets long
        // text scroll inside the TextView itself without a ScrollView.
        tvContent.setText(Html.fromHtml(getString(R.string.privacy_content)));
        tvContent.setMovementMethod(new ScrollingMovementMethod());
    }

    @OnClick(R2.id.btn_accept)
    public void onViewClicked() {
        AppSettings.getInstance().markPrivacyDialogShown();
        AppUtils.startMainWithAdJump(this, false);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the break key is consumed here; back and all other keys get the default handling,
        // so back leaves without recording acceptance.
        if (keyCode == KeyEvent.KEYCODE_BREAK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
