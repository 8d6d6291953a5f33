/*
 * Lets the user pick the VPN protocol mode from four setting items. On create, the saved mode name
 * from LineManager decides which item is checked. Clicking an item that is not yet checked saves
 * that item's mode string and closes the screen. The item named tcp maps to the mode string "SS",
 * while the other three items save their own names.
 */
package com.melnovio.common.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvofen.colorvpn.R;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.view.SettingItemView;

import com.melnovio.common.line.entity.ProtocolInfo;

import org.greenrobot.eventbus.EventBus;

@SuppressLint({"NonConstantResourceId"})
public class ProtocolActivity extends BaseActivity {
    // Mode name read from LineManager by refreshSelection when the screen is created.
    private String selectedProtocol;

    @BindView(R.id.proto_auto)
    SettingItemView protoAuto;
    @BindView(R.id.proto_ssw)
    SettingItemView protoSsw;
    @BindView(R.id.proto_tcp)
    SettingItemView protoTcp;
    @BindView(R.id.proto_gts)
    SettingItemView protoGts;

    private void refreshSelection() {
        // A switch on a String throws NullPointerException if getName returns null. Any value
        // other than the four cases leaves every item unchecked.
        selectedProtocol = LineManager.getInstance().getVpnMode().getName();
        switch (selectedProtocol) {
            case "auto":
                protoAuto.setCheck(true);
                break;
            case "SS":
                // The tcp item stands for mode "SS", and onProtoTcpClicked saves the same string,
                // so these two mappings must change together.
                protoTcp.setCheck(true);
                break;
            case "SSW":
                protoSsw.setCheck(true);
                break;
            case "GTS":
                protoGts.setCheck(true);
                break;
        }
    }

    // Saves, then broadcasts the change, then closes. Subscribers to ProtoChangeEvent
    // see the value already saved.
    private void saveProtocol(String protocol) {
        LineManager.getInstance().saveVpnMode(protocol);
        EventBus.getDefault().post(new ProtocolInfo.ProtoChangeEvent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        ButterKnife.bind(this);
        refreshSelection();
    }

    @OnClick(R.id.proto_auto)
    public void onProtoAutoClicked() {
        // Tapping the item that is already checked does nothing: the screen stays open and no
        // event is posted for an unchanged mode.
        if (!protoAuto.isChecked()) {
            saveProtocol("auto");
        }
    }

    @OnClick(R.id.proto_ssw)
    public void onProtoSswClicked() {
        if (!protoSsw.isChecked()) {
            saveProtocol("SSW");
        }
    }

    @OnClick(R.id.proto_tcp)
    public void onProtoTcpClicked() {
        if (!protoTcp.isChecked()) {
            saveProtocol("SS");
        }
    }

    @OnClick(R.id.proto_gts)
    public void onProtoGtsClicked() {
        if (!protoGts.isChecked()) {
            saveProtocol("GTS");
        }
    }

    @Override
    protected boolean isLightStatusBar() {
        return false;
    }
}
