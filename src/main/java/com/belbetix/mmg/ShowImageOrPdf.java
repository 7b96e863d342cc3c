/*
 * Shows an attachment from a message full screen. It reads the title and attachedFileUrl from the
 * intent, and picks PDFView when the URL contains ".pdf" or Glide in an ImageView otherwise; both
 * paths prefix the URL with Utility.IMG_BASE_URL. Tapping the header reopens
 * MessageDetailListActivity with the same model and then closes this screen.
 */
package com.belbetix.mmg;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belbetix.mmg.Model.Message_model;
import com.belbetix.mmg.Utility.Utility;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

public class ShowImageOrPdf extends AppCompatActivity {

    private ImageView ViewSelectImage;
    private PDFView pdfView;
    TextView center_title;
    RelativeLayout backLayout;
    Message_model model;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_image_or_pdf);
        ViewSelectImage = (ImageView) findViewById(R.id.selectimage);
        pdfView = (PDFView)findViewById(R.id.pdfView);
        backLayout = (RelativeLayout)findViewById(R.id.header1);
        center_title = (TextView)findViewById(R.id.center_title);

       String title= getIntent().getStringExtra("header");
       String url= getIntent().getStringExtra("attachedFileUrl");
       center_title.setText(title);

       model = (Message_model)getIntent().getSerializableExtra("model");

        // This is a substring test, not a suffix test: "docs/a.pdf" and "a.pdf.jpg" both take the
        // PDF branch.
        if(url.contains(".pdf")){
            pdfView.setVisibility(View.VISIBLE);
            ViewSelectImage.setVisibility(View.GONE);
            pdfView.fromAsset(Utility.IMG_BASE_URL+url).enableSwipe(true).swipeHorizontal(false).enableAnnotationRendering(true)
                    .scrollHandle(new DefaultScrollHandle(this)).load();
        }else {
            ViewSelectImage.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
            Glide.with(this).load(Utility.IMG_BASE_URL + url).into(ViewSelectImage);
        }

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(ShowImageOrPdf.this);
                // Passes the model back so the list screen can reopen the same conversation.
                Intent i = new Intent(ShowImageOrPdf.this,MessageDetailListActivity.class);
                i.putExtra("model",model);
                i.putExtra("isBack",true);
                startActivity(i);
                finish();
            }
        });

        // An "imageUri" extra hides the image view even after the image branch above made it
        // visible.
        if(getIntent().getExtras().getString("imageUri")!=null) {
            ViewSelectImage.setVisibility(View.GONE);
        }else {
            String imageurl = getIntent().getExtras().getString("BitmapImageUri");
        }
    }
}
