/*
 * Shows a fixed agreement page whose title and text come from string resources chosen by the
 * "type" extra; the back icon closes it.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;

/**
 * 协议界面：type为“1”显示服务协议，为“2”显示个人信息保护政策
 */
public class ProtocalActivity extends BaseActivity {
    public ImageView backView;
    public TextView titleView;
    public TextView contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocal);
        backView = (ImageView) findViewById(R.id.iv_protocal_back);
        titleView = (TextView) findViewById(R.id.tv_protocal_title);
        contentView = (TextView) findViewById(R.id.tv_protocal_content);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProtocalActivity.this.finish();
            }
        });

        String type = getIntent().getStringExtra("type");
        // Only "2" selects the personal-information policy; a missing extra or any other value
        // shows the service agreement.
        if ("2".equals(type)) {
            titleView.setText(R.string.protocal_infor_title);
            contentView.setText(R.string.protocal_infor_content);
        } else {
            titleView.setText(R.string.protocal_service_title);
            contentView.setText(R.string.protocal_service_content);
        }
    }
}
