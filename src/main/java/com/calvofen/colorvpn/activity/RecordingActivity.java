/*
 * Lists reward records of type "1" read from the local database, or shows a no-records message
 * when there are none. onCreate finds the views and lets the action bar's right button open
 * RewardRecordDialog. It then runs the query and shows either the list or the empty text. Within
 * this class, the list is loaded only in onCreate.
 */
package com.calvofen.colorvpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.adapter.RewardRecordAdapter;
import com.calvofen.colorvpn.dialog.RewardRecordDialog;
import com.tordevio.core.util.ListUtils;
import com.melnovio.common.ad.entity.RewardRecordInfo;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.db.DbMigrator;
import com.melnovio.common.widget.TikActionBar;

import butterknife.internal.DebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录
 */
public class RecordingActivity extends BaseActivity {
    private TikActionBar tikActionBar;
    private RecyclerView recyclerView;
    private TextView tvNoRecord;

    /**
     * onCreate replaces this with the query result, so the starting empty list matters only before
     * then.
     */
    private List<RewardRecordInfo> records = new ArrayList<>();
    private RewardRecordAdapter adapter;

    public static void start(Context context) {
        Intent starter = new Intent(context, RecordingActivity.class);
        context.startActivity(starter);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        tikActionBar = findViewById(R.id.tik_action_bar);
        recyclerView = findViewById(R.id.recyclerView);
        tvNoRecord = findViewById(R.id.tv_no_record_yet);

        tikActionBar.setRightClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                new RewardRecordDialog(RecordingActivity.this).show();
            }
        });

        records = DbMigrator.getInstance().queryRecordsByType("1");
        // The list, its layout manager and the adapter are set up only when there are records to
        // show, so adapter stays null in the empty case.
        if (ListUtils.isEmpty(records)) {
            tvNoRecord.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            adapter = new RewardRecordAdapter(records);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
