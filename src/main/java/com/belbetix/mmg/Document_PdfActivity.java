/*
 * Lists documents by title in alphabetical order and, when one is tapped, downloads it into a pdf
 * folder on external storage and hands it to another app for viewing. onCreate pairs each title
 * with its server path and sorts both lists together. The click handler then builds the URL and
 * calls createDir, which picks the local file and starts DownloadPdf, whose onPostExecute calls
 * showPdf. The title doubles as the local file name, so downloading a title again overwrites its
 * earlier file of the same type.
 */
package com.belbetix.mmg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbetix.mmg.Adapter.DocumentAdapter;
import com.belbetix.mmg.Utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Document_PdfActivity extends Activity {

    private ListView listview;
    private RelativeLayout header1;
    private TextView headerTxt;
    /**
     * titleArray holds server document paths and list holds display titles, kept parallel by
     * index; note the extra "title" fills list and the extra "list" fills titleArray.
     */
    private ArrayList<String> titleArray, list;
    private String header;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.document_pdf_layout);

        listview = (ListView) findViewById(R.id.documentpdf_list);
        header1 = (RelativeLayout) findViewById(R.id.header1);
        headerTxt = (TextView) findViewById(R.id.header_txt);


        list = getIntent().getStringArrayListExtra("title");
        header = getIntent().getStringExtra("field_category");
        titleArray = getIntent().getStringArrayListExtra("list");

        Log.v("djr", "titleof" + titleArray);
        headerTxt.setText(header);

        if (list != null && list.size() > 0) {

            // The titles are sorted below; each document path follows its title to the same index.
            ArrayList<String> unsorted = new ArrayList<>(list);
            // Sorting ignores case, so "apple" and "Banana" order as a, B rather than by raw
            // character codes.
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String first, String second) {
                    return first.compareToIgnoreCase(second);
                }
            });
            ArrayList<String> documents = new ArrayList<>();
            for (String title : list) {
                // indexOf finds the first copy of the title not yet used, and nulling it makes a
                // duplicate title take the next copy's path; example: titles [b, A, b] with paths
                // [p0, p1, p2] sort to [A, b, b] and produce [p1, p0, p2].
                int index = unsorted.indexOf(title);
                documents.add(titleArray.get(index));
                unsorted.set(index, null);
            }
            titleArray = documents;


            // The adapter gets both lists, already aligned, so a row shows a title backed by the
            // matching path.
            DocumentAdapter adapter = new DocumentAdapter(Document_PdfActivity.this, android.R.layout.simple_spinner_item, list, titleArray);
            listview.setAdapter(adapter);
        }

        header1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes both lists, which onCreate left aligned; the path is appended
                // to the pdf base URL.
                String url = Utility.pdf_url + titleArray.get(position).toString();
                Log.i("Log", "pdf url: " + url);
                String name = list.get(position).toString();

                createDir(url, name);
            }
        });

    }

    private void createDir(String url, String name) {
        // mkdirs also creates any missing parent folders.
        File f = new File(Environment.getExternalStorageDirectory() + "/pdf", "");
        if (!f.exists()) {
            f.mkdirs();
        }

        File file;
        // The extension is chosen by whether ".pdf" appears anywhere in the URL; anything else is
        // saved as docx.
        if (url.contains(".pdf")) {
            file = new File(f, name + "." + "pdf");
        } else {
            file = new File(f, name + "." + "docx");
        }
        // Canonical paths resolve any ".." in a title, so a name like "../x" that would land
        // outside the pdf folder stops here without downloading.
        if (!isInsideDir(f, file)) {
            Log.i("Log", "pdf file outside folder: " + name);
            return;
        }
        try {
            // createNewFile leaves an existing file alone; a failure is only logged and the
            // download still starts.
            file.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
        }
        new DownloadPdf(url, file, name).execute();
    }

    private boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator keeps a sibling folder such as ".../pdfold/a.pdf" from
            // passing as a prefix match of ".../pdf".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the download off the UI thread behind a modal progress dialog and passes "success" or
     * "failed" to onPostExecute.
     */
    private class DownloadPdf extends AsyncTask<String, Void, String> {

        String fileURL;
        File file;
        ProgressDialog dialog;
        String name;


        public DownloadPdf(String link, File file, String name) {
            this.fileURL = link;
            this.file = file;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(Document_PdfActivity.this, null, "Please wait ...", true);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(String... strings) {

            String declaredParam = "failed";
            HttpURLConnection urlConnection = null;
            // The stream truncates any existing file, is opened before connecting and is closed by
            // try-with-resources, so a failed request can leave an empty or partial file.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                URL url = new URL(fileURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ((bufferLength = inputStream.read(buffer)) > 0) {

                    fileOutputStream.write(buffer, 0, bufferLength);
                }
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            return declaredParam;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only acts while the dialog still shows; if it was dismissed elsewhere, neither toast
            // nor viewer appears.
            if (dialog.isShowing()) {
                dialog.dismiss();
                if (s.equals("failed")) {
                    Toast.makeText(Document_PdfActivity.this, "Download failed", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The extension comes from the last URL segment, e.g. ".../files/report.pdf" gives
                // "report.pdf" and so pdf.
                String[] seperator = fileURL.split("/");
                String check = seperator[seperator.length - 1];
                if (!check.contains(".pdf")) {
                    showPdf(name + "." + "docx");
                } else {
                    showPdf(name + "." + "pdf");
                }
            }
        }
    }

    /**
     * Rebuilds the path from createDir's folder and the given name and takes the MIME type from
     * the extension. It then shares the file as a FileProvider content URI, whose authority is the
     * package name plus ".provider", with read permission granted to the receiving app.
     */
    public void showPdf(String name) {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/pdf/" + name);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            Uri pdfPath = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(pdfPath, mimetype);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

        } catch (Exception e) {
            System.out.println("Exception: " + e.toString());
            Toast.makeText(Document_PdfActivity.this, "No app supported this format.", Toast.LENGTH_LONG).show();
        }
    }
}
