/*
 * Shows the privacy screen with a back button and two entries, each opening ProtocalActivity with
 * a type extra that selects what it shows. initViews runs after setContentView so the views it
 * looks up exist.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;

public class PrivacyActivity extends BaseActivity {
    public ImageView backView;
    public ImageView serviceView;
    public ImageView inforView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        initViews();
    }

    private void initViews(){
        backView = (ImageView)findViewById(R.id.iv_privacy_back);
        serviceView = (ImageView)findViewById(R.id.iv_privacy_service);
        inforView = (ImageView)findViewById(R.id.iv_privacy_infor);
        backView.setOnClickListener(new PrivacyClickListener());
        serviceView.setOnClickListener(new PrivacyClickListener());
        inforView.setOnClickListener(new PrivacyClickListener());
    }

    /**
     * One listener serves all three views and dispatches on view id. The service entry passes type
     * "1" and the information entry passes "2", both as strings, to ProtocalActivity; back only
     * finishes this screen.
     */
    public class PrivacyClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case (R.id.iv_privacy_back):
                    PrivacyActivity.this.finish();
                    break;
                case (R.id.iv_privacy_service):
                    Intent intent = new Intent(PrivacyActivity.this,ProtocalActivity.class);
                    intent.putExtra("type","1");
                    startActivity(intent);
                    break;
                case (R.id.iv_privacy_infor):
                    Intent intent2 = new Intent(PrivacyActivity.this,ProtocalActivity.class);
                    intent2.putExtra("type","2");
                    startActivity(intent2);
                    break;
            }
        }
    }

}
