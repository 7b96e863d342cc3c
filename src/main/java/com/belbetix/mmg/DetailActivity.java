/*
 * Shows one item's title and description from the launching intent, with the header reading
 * "PLANT" when the type extra is "job_plant". A missing or empty description is shown as "N/A",
 * and tapping the header closes the screen.
 */
package com.belbetix.mmg;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DetailActivity extends Activity {
    private RelativeLayout header1;
    private TextView header_material;
    private TextView title_txt;
    private TextView des_txt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_layout);
        header1 = findViewById(R.id.header1);
        header_material = findViewById(R.id.header_material);
        title_txt = findViewById(R.id.title_txt);
        des_txt = findViewById(R.id.editdesc);
        String type = getIntent().getStringExtra("type");
        String title = getIntent().getStringExtra("title");
        String des = getIntent().getStringExtra("des");
        // The "type" extra must be present, since equalsIgnoreCase is called on it; any other type
        // keeps the layout's header text.
        if (type.equalsIgnoreCase("job_plant")) {
            header_material.setText("PLANT");
        }
        title_txt.setText(title);
        if(des!=null && !des.equalsIgnoreCase("")) {
            des_txt.setText(des);
        }else{
            des_txt.setText("N/A");
        }
        header1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
