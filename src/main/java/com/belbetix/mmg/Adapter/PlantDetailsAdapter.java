/*
 * Shows a job's details as a sectioned list whose section headers stay pinned at the top while
 * scrolling. The constructor takes an ordered list of section titles and a map from title to child
 * models. generateDataset flattens them into header rows (type 1) and child rows (type 0). getView
 * inflates a layout per row kind and fills it from the model. Header buttons either start an
 * activity or swap a fragment into the main activity, passing the job id. A report row's button
 * downloads the document on a background task into external storage and then hands it to a viewer
 * app through a FileProvider URI.
 */
package com.belbetix.mmg.Adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belbetix.mmg.CommentActivity;
import com.belbetix.mmg.Fragment.AddMaterial;
import com.belbetix.mmg.Fragment.AddPlant;
import com.belbetix.mmg.Fragment.HotJobsFragment;
import com.belbetix.mmg.Fragment.TimesheetFragment;
import com.belbetix.mmg.MainActivity;
import com.belbetix.mmg.Model.Joblist_model;
import com.belbetix.mmg.R;
import com.belbetix.mmg.UploadImageActivity;
import com.belbetix.mmg.Utility.Items;
import com.belbetix.mmg.Utility.Utility;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class PlantDetailsAdapter extends ArrayAdapter<Items> implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Used to inflate rows, read string resources, start activities and show dialogs; the
     * fragment-swapping header buttons also cast it to AppCompatActivity and MainActivity, so it
     * must be that activity when those headers appear.
     */
    private Context context;
    /**
     * Keys of the constructor's map in HashMap iteration order, which is not insertion order;
     * stays null when the map is null.
     */
    private ArrayList<String> headerList;
    /**
     * Section title to its child models; when null, childList returns empty lists and only header
     * rows are built.
     */
    private HashMap<String, ArrayList<Joblist_model>> hashmap;
    private ArrayList<Joblist_model> userlist;

    /**
     * These view references are reassigned on every getView call, so they only ever point at the
     * views of the most recently built row.
     */
    public TextView plantName;
    public TextView plantTitle;
    public TextView plantTime;
    public TextView img_des, report_description;
    public TextView commentName, commentdes;
    public TextView commentDate;
    public TextView plantInTime;
    public TextView plantOutTime;
    public TextView job_status;
    public TextView quan_text;
    public TextView report_btn;
    private Button addComment;
    private ImageView job_image;
    /**
     * Sent as the "jobId" intent extra or fragment argument by every header action button.
     */
    String jobId;

    private LinearLayout job_statuslayout;


    /**
     * Resource id 0 is passed to super because getView inflates its own layouts; hashmap must be
     * assigned before generateDataset runs, since childList reads it while rows are added.
     */
    public PlantDetailsAdapter(final Context context, HashMap<String, ArrayList<Joblist_model>> _hashmap, ArrayList<String> itemslist,
                               final String jbID) {
        super(context, 0);

        this.context = context;
        if (_hashmap != null) {
            this.headerList = headerList(_hashmap);
            this.hashmap = _hashmap;
        }
        this.jobId = jbID;
        this.userlist = userlist;
        generateDataset(itemslist);
    }

    /**
     * Walks the map's entries and collects each key's string form; the result's order follows
     * HashMap iteration, not the order the sections were put in.
     */
    public ArrayList<String> headerList(HashMap<String, ArrayList<Joblist_model>> _hashmap) {
        Iterator iterator = _hashmap.entrySet().iterator();
        ArrayList<String> list = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            list.add(pair.getKey().toString());
        }

        return list;
    }

    /**
     * Compares every key to the title ignoring case; if two keys differ only in case, the one
     * iterated last wins. With no match it returns a new empty list, and with a match it returns
     * the list object stored in the map.
     */
    public ArrayList<Joblist_model> childList(String text) {
        ArrayList<Joblist_model> list = new ArrayList<>();

        if (hashmap != null) {
            Iterator<Map.Entry<String, ArrayList<Joblist_model>>> iterator = hashmap.entrySet().iterator();
            Map.Entry<String, ArrayList<Joblist_model>> pair;

            Log.i("Log", "Get section clid: " + hashmap.size());

            while (iterator.hasNext()) {
                pair = iterator.next();
                Log.i("Log", "Get section clid: " + pair.getKey().toString() + "==" + pair.getValue());
                if (pair.getKey().toString().equalsIgnoreCase(text)) {
                    list = pair.getValue();
                }

            }
        }


        return list;
    }

    public void prepareSections(int sectionsNumber) {
    }


    /**
     * Called once per header from generateDataset with the header and its section index; the body
     * does nothing.
     */
    public void onSectionAdded(Items section, int sectionPosition) {

    }

    // Adds a header item for every section followed by its child items
    public void generateDataset(ArrayList<String> _itemList) {
        // Iterates a copy, so the caller's list is never touched; a null argument throws here.
        // Example: titles ["Comments", "Plants"] with two comments and one plant give rows
        // Comments(section 0, pos 0), child(0,1), child(0,2), Plants(1,3), child(1,4).
        ArrayList<String> itemList = new ArrayList<>(_itemList);

        int sectionCount = 0;
        int listPosition = 0;
        for (int i = 0; i < itemList.size(); i++) {
            // The comments/image branch and the other branch add rows the same way: a header, then
            // every child for that title, then the section index advances.
            if (itemList.get(i).equalsIgnoreCase(context.getString(R.string.comments))
                    || itemList.get(i).equalsIgnoreCase(context.getString(R.string.image))) {
                Items section = new Items(1, itemList.get(i));
                section.sectionPosition = sectionCount;
                section.listPosition = listPosition++;
                onSectionAdded(section, sectionCount);

                add(section);

                ArrayList<Joblist_model> chiList = childList(itemList.get(i));
                if (chiList.size() > 0) {
                    int j = 0;
                    int total = chiList.size();
                    if (total > 0) {
                        for (j = 0; j < total; j++) {
                            Items items = new Items(0, chiList.get(j));
                            items.sectionPosition = sectionCount;
                            items.listPosition = listPosition++;
                            add(items);
                        }
                    }
                }
                sectionCount++;
            } else {
                Items section = new Items(1, itemList.get(i));
                section.sectionPosition = sectionCount;
                section.listPosition = listPosition++;
                onSectionAdded(section, sectionCount);

                add(section);

                ArrayList<Joblist_model> chiList = childList(itemList.get(i));
                if (chiList.size() > 0) {
                    int j = 0;
                    int total = chiList.size();
                    if (total > 0) {
                        for (j = 0; j < total; j++) {
                            Items items = new Items(0, chiList.get(j));
                            items.sectionPosition = sectionCount;
                            items.listPosition = listPosition++;
                            add(items);
                        }
                    }
                }
                sectionCount++;
            }
        }

    }

    /**
     * Returns the Items type, 1 for headers and 0 for children, which must stay within 0 to
     * getViewTypeCount() - 1.
     */
    @Override
    public int getItemViewType(int position) {
        Items item = getItem(position);
        return item.type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);

        Log.i("LOg", "Plantadapter section1111: " + position);

        Items item = getItem(position);

        if (item.type == 1) {

            view = inflater.inflate(R.layout.list_header, parent, false);
            plantName = (TextView) view.findViewById(R.id.txt);
            addComment = (Button) view.findViewById(R.id.add_comment);


            // Header titles are matched against fixed English strings ignoring case; a title
            // matching none of them keeps the layout's own button text and gets no click listener.
            if (item.text.equalsIgnoreCase("Comments")) {
                addComment.setPadding(25, 0, 25, 0);
                addComment.setText("Add comment");
                addComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, CommentActivity.class);
                        intent.putExtra("jobId", jobId);
                        context.startActivity(intent);
                    }
                });

            } else if (item.text.equalsIgnoreCase("Images")) {
                addComment.setPadding(25, 0, 25, 0);
                addComment.setText("Upload Image");
                addComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, UploadImageActivity.class);
                        intent.putExtra("jobId", jobId);
                        context.startActivity(intent);
                    }
                });
            } else if (item.text.equalsIgnoreCase("Timesheets")) {
                addComment.setText("Add Timesheet");
                addComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment slideFragment = new TimesheetFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("jobId", jobId);
                        slideFragment.setArguments(bundle);
                        // Replaces whatever fragment sits in container_body with the new screen;
                        // the casts throw ClassCastException if context is not a MainActivity.
                        FragmentTransaction tx = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                        tx.replace(R.id.container_body, slideFragment);
                        tx.commit();

                        ((MainActivity) context).close_job.setVisibility(View.GONE);
                        ((MainActivity) context).clear_sign.setVisibility(View.GONE);
                    }
                });

            } else if (item.text.equalsIgnoreCase("Plants")) {
                addComment.setPadding(50, 0, 50, 0);
                addComment.setText("Add Plant");
                addComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment slideFragment = new AddPlant();
                        Bundle bundle = new Bundle();
                        bundle.putString("jobId", jobId);
                        slideFragment.setArguments(bundle);
                        FragmentTransaction tx = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                        tx.replace(R.id.container_body, slideFragment);
                        tx.commit();

                        ((MainActivity) context).close_job.setVisibility(View.GONE);
                        ((MainActivity) context).clear_sign.setVisibility(View.GONE);
                    }
                });
            } else if (item.text.equalsIgnoreCase("Materials")) {
                addComment.setPadding(25, 0, 25, 0);
                addComment.setText("Add Material");
                addComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment slideFragment = new AddMaterial();
                        Bundle bundle = new Bundle();
                        bundle.putString("jobId", jobId);
                        slideFragment.setArguments(bundle);
                        FragmentTransaction tx = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                        tx.replace(R.id.container_body, slideFragment);
                        tx.commit();

                        ((MainActivity) context).close_job.setVisibility(View.GONE);
                        ((MainActivity) context).clear_sign.setVisibility(View.GONE);
                    }
                });
            } else if (item.text.equalsIgnoreCase("Hot Works")) {
                addComment.setPadding(25, 0, 25, 0);
                addComment.setText("Add Hot Work");
                addComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment slideFragment = new HotJobsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("jobId", jobId);
                        slideFragment.setArguments(bundle);
                        FragmentTransaction tx = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                        tx.replace(R.id.container_body, slideFragment);
                        tx.commit();

                        ((MainActivity) context).close_job.setVisibility(View.GONE);
                        ((MainActivity) context).clear_sign.setVisibility(View.GONE);
                    }
                });
            } else if (item.text.equalsIgnoreCase("Reports")) {
                // The Reports header has no add action, so its button is removed from the layout.
                addComment.setVisibility(View.GONE);
            }

            Log.i("Log", "Header position: " + item.sectionPosition);
            plantName.setText(item.text);
        }

        else if (item.model.getPlantType().equalsIgnoreCase("comment")) {
            view = inflater.inflate(R.layout.comment_list_item, parent, false);
            commentName = (TextView) view.findViewById(R.id.child_comment_name);
            commentdes = (TextView) view.findViewById(R.id.child_comment);
            commentDate = (TextView) view.findViewById(R.id.child_time);


            if (item.model.getCommentName() != null) {
                // Html.fromHtml renders the <b> tag so only the "From:" label is bold.
                String txt = "<b>From: </b> " + item.model.getCommentName();
                commentName.setText(Html.fromHtml(txt));

                Log.i("log", "commentname" + txt);
            }


            if (item.model.getCommentdes() != null) {
                String txt = item.model.getCommentdes();
                String userName = "Comment: " + txt;
                SpannableString spannableStringBuilder = new SpannableString(userName);
                StyleSpan italicSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                // Index 9 is the length of "Comment: " (eight characters plus the space), so the
                // bold span covers just the label.
                spannableStringBuilder.setSpan(italicSpan, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                commentdes.setText(spannableStringBuilder);
            }

            if (item.model.getPlantCreatedDate() != null) {
                String txt = item.model.getPlantCreatedDate();
                // Keeps the text before the first "T", i.e. the date part of a timestamp such as
                // "yyyy-MM-ddTHH:mm:ss", and formats it with the shared utility.
                String[] parts = txt.split("T");
                String part1 = parts[0];
                part1 = Utility.getStringFormatted(part1);
                String date = "<b>Date: </b> " + part1;
                commentDate.setText(Html.fromHtml(date));
            }

        } else if (item.model.getPlantType().equalsIgnoreCase("job_image")) {
            view = inflater.inflate(R.layout.upload_imagelayout, parent, false);
            job_image = (ImageView) view.findViewById(R.id.job_image);
            img_des = (TextView) view.findViewById(R.id.img_des);


            if (item.model.getField_image() != null) {
                // Glide loads the image asynchronously into the ImageView; with no URL the view
                // keeps its layout default.
                Glide.with(context).load(item.model.getField_image()).into(job_image);
            }

            img_des.setText(item.model.getJobDescription());

        }


        else {
            view = inflater.inflate(R.layout.listchild_items, parent, false);
            plantTitle = (TextView) view.findViewById(R.id.child_title);
            plantTime = (TextView) view.findViewById(R.id.child_time);
            plantInTime = (TextView) view.findViewById(R.id.child_in_time);
            plantOutTime = (TextView) view.findViewById(R.id.child_out_time);
            quan_text = (TextView) view.findViewById(R.id.quan_text);
            job_status = (TextView) view.findViewById(R.id.job_status);
            job_statuslayout = (LinearLayout) view.findViewById(R.id.job_statuslayout);
            report_btn = (Button) view.findViewById(R.id.report_btn);
            report_description = (TextView) view.findViewById(R.id.report_description);

            // The title is split on "-" and only the last piece is shown, e.g. "Job 12 -
            // Excavator" shows " Excavator" with its leading space; a title without "-" is shown
            // whole.
            String arr[] = item.model.getPlantTitle().split("-");
            Log.i("Log", "Header position child: " + item.listPosition);

            String plantname = arr[(arr.length - 1)].toString();
            plantTitle.setText(plantname);

            if (item.model.getPlantType().equalsIgnoreCase("timesheet")) {
                plantTime.setVisibility(View.VISIBLE);
                String part1 = Utility.getStringFormatted(item.model.getSignoffdate());
                plantTime.setText(part1);

                if (item.model.getPlantInTime() != null) {
                    plantInTime.setVisibility(View.VISIBLE);
                    // In and out times are stored as minute counts in strings; Integer.parseInt
                    // throws NumberFormatException on non-numeric text. Example: "510" shows "In:
                    // 08:30 AM".
                    String timePlantin = convertMinutesHours(Integer.parseInt(item.model.getPlantInTime()));
                    plantInTime.setText("In: " + timePlantin);
                } else {
                   plantInTime.setVisibility(View.VISIBLE);
                   plantInTime.setText("In: NA");
                }

                if (item.model.getPlantOutTime() != null) {
                    plantOutTime.setVisibility(View.VISIBLE);
                    String timePlantOut = convertMinutesHours(Integer.parseInt(item.model.getPlantOutTime()));
                    Log.i("Log", "Out time: " + timePlantOut);
                    plantOutTime.setText("Out: " + timePlantOut);
                } else {
                    plantOutTime.setVisibility(View.VISIBLE);
                    plantOutTime.setText("Out: NA");
                }
            } else {
                // Every non-timesheet child needs a created date containing the date before any
                // "T"; a null value throws on split.
                String createdAt = item.model.getPlantCreatedDate();
                String[] time = createdAt.split("T");
                plantTime.setVisibility(View.VISIBLE);
                createdAt = Utility.getStringFormatted(time[0]);
                plantTime.setText(createdAt);
            }

            Log.i("LOg", "Plantadapter : " + item.model.getPlantType());
            if (item.model.getPlantType().equalsIgnoreCase("job_plant")) {
                // Plants and materials show "Qty: " plus the stored value, or "Qty: NA" when it is
                // absent.
                if (item.model.getField_quantity() != null) {
                    quan_text.setVisibility(View.VISIBLE);
                    String txt = item.model.getField_quantity();
                    txt = "Qty: " + txt;
                    quan_text.setText(txt);
                } else if (item.model.getField_quantity() == null) {
                    quan_text.setVisibility(View.VISIBLE);
                    quan_text.setText("Qty: NA");
                }
            }

            if (item.model.getPlantType().equalsIgnoreCase("job_material")) {
                if (item.model.getField_quantity() != null) {
                    quan_text.setVisibility(View.VISIBLE);
                    String txt = item.model.getField_quantity();
                    txt = "Qty: " + txt;
                    quan_text.setText(txt);
                } else {
                    quan_text.setVisibility(View.VISIBLE);
                    quan_text.setText("Qty: NA");
                }
            }

            if (item.model.getPlantType().equalsIgnoreCase("hot_work")) {
                if (item.model.getField_permit_number() != null) {
                    // For hot work the permit number replaces the title derived from the split
                    // above.
                    plantTitle.setText(item.model.getField_permit_number());
                }

                if (item.model.getField_datetime_start() != null) {
                    plantInTime.setVisibility(View.VISIBLE);
                    // The start timestamp must contain a "T", or datetime[1] throws; its date goes
                    // to plantTime and its time, e.g. "14:05:00", becomes "Start: 02:05 PM".
                    String[] datetime = item.model.getField_datetime_start().split("T");
                    String part1 = datetime[0];
                    part1 = Utility.getStringFormatted(part1);
                    plantTime.setText(part1);

                    String part2 = datetime[1];
                    part2 = convertInto12Hours(part2);
                    plantInTime.setText("Start: " + part2);
                }

                if (item.model.getField_datetime_end() != null) {
                    plantOutTime.setVisibility(View.VISIBLE);
                    String[] endDate = item.model.getField_datetime_end().split("T");
                    String part2 = endDate[1];
                    part2 = convertInto12Hours(part2);
                    plantOutTime.setText("End: " + part2);
                } else {
                    // When there is no end time, the otherwise unused quantity view shows "N/A"
                    // instead.
                    quan_text.setVisibility(View.VISIBLE);
                    quan_text.setText("N/A");
                }

                if (item.model.getField_status() != null) {
                    job_statuslayout.setVisibility(View.VISIBLE);
                    job_status.setText(item.model.getField_status());
                }
            }

            if (item.model.getPlantType().equalsIgnoreCase("job_form_submission")) {
                // For form submissions the row title becomes the formatted submission date rather
                // than the split title.
                if (item.model.getField_datetime() != null) {
                    String[] datetime = item.model.getField_datetime().split("T");
                    String part1 = datetime[0];
                    part1 = Utility.getStringFormatted(part1);
                    plantTitle.setText(part1);
                }

                if (item.model.getField_po_number() != null) {
                    String txt = "<b>PO No: </b> " + item.model.getField_po_number();
                    plantTime.setText(Html.fromHtml(txt));
                } else {
                    plantTime.setText("");
                }

                if (item.model.getField_description() != null) {
                    report_description.setVisibility(View.VISIBLE);
                    String txt = "<b>Description: </b> " + item.model.getField_description();
                    report_description.setText(Html.fromHtml(txt));
                }

                if (item.model.getField_document() != null) {
                    report_btn.setVisibility(View.VISIBLE);
                    final String url = item.model.getField_document();

                    // The button label source is the last path segment of the document URL; e.g.
                    // ".../files/report.pdf" gives "report.pdf", which createDir then extends with
                    // ".pdf" or ".docx".
                    String[] array = url.split("/");
                    final String name = array[(array.length - 1)];
                    report_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            createDir(url, name);
                        }
                    });
                }
            }
        }
        return view;
    }


    /**
     * Splits a minute count into hours and minutes, zero-pads each to two digits, parses the
     * result as 24-hour "HH:mm" and reformats it as 12-hour "hh:mm aa". Example: 510 gives 8 and
     * 30, "08:30", then "08:30 AM". SimpleDateFormat is lenient by default, so 1500 minutes
     * ("25:00") rolls over to "01:00 AM". A parse failure returns a single space.
     */
    private String convertMinutesHours(int minutes) {

        int hour = minutes / 60;
        int minute = minutes % 60;
        System.out.printf("%d:%02d", hour, minutes);
        String min = String.valueOf(minute);
        String hr = String.valueOf(hour);
        if (min.length() < 2) {
          min = "0"+min;
        }
        if (hr.length() < 2) {
          hr = "0"+hr;
        }

        String time24 = hr + ":" + min;


        String formatted = "";
        try{
        // The display format uses the device's default locale, so the AM/PM marker follows it,
        // while parsing uses English.
        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm aa");
        SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        Date date = parseFormat.parse(time24);
           formatted = displayFormat.format(date);

        } catch (Exception e) {
            System.out.printf("%d:%02d", e.toString());
            formatted = " ";
        }


        return formatted;
    }


    /**
     * Parses "HH:mm:ss" from the start of the input and ignores any trailing text, so
     * "14:05:00.000Z" gives "02:05 PM". On a parse failure it returns an empty string.
     */
    private String convertInto12Hours(String inputText) {
        String final_time = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm aa");
            Date dt = null;

            dt = sdf.parse(inputText);
            return final_time = sdfs.format(dt);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return final_time;
    }


    /**
     * Creates the pdf folder under external storage if needed, then an empty target file named
     * after the URL's last segment, with ".pdf" when the URL contains ".pdf" anywhere and ".docx"
     * otherwise. It then starts the background download into that file.
     */
    private void createDir(String url, final String name) {
        final File dir = new File(Environment.getExternalStorageDirectory() + "/pdf", "");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        final File file;

        if (url.contains(".pdf")) {
            file = new File(dir, name + ".pdf");
        } else {
            file = new File(dir, name + ".docx");
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        DownloadPdf downloadPdf = new DownloadPdf(url, file, name);
        downloadPdf.execute();
    }


    /**
     * Looks up the MIME type from the file's extension and wraps the file in a content URI whose
     * authority is the package name plus ".provider", which must match a FileProvider declared
     * under that authority. The read grant lets the viewer app open the file. Any failure, such as
     * no app handling the type, is caught and shown as a toast.
     */
    public void showPdf(String name) {
        try {
        File file = new File(Environment.getExternalStorageDirectory() + "/pdf/" + name);

        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimetype =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Uri uri = FileProvider.getUriForFile(context,
                context.getApplicationContext()
                        .getPackageName() + ".provider", file);
        target.setDataAndType(uri,mimetype);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(target);
       } catch (Exception e) {
          System.out.println("Exception: "+e.toString());
          Toast.makeText(context, "No app supported this format.", Toast.LENGTH_LONG).show();
       }
    }


    /**
     * Downloads fileURL into the file object held in directory (the target file built by
     * createDir). A modal progress dialog stays up until onPostExecute opens the result or reports
     * failure.
     */
    private class DownloadPdf extends AsyncTask<String, Void, String> {

        String fileURL;
        File directory;
        ProgressDialog dialog;
        String name;

        public DownloadPdf(String fileURL, File directory, String name) {
            this.fileURL = fileURL;
            this.directory = directory;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate dialog shown on the UI thread before the download starts; it needs
            // context to be an activity.
            dialog = ProgressDialog.show(context, null, "Please wait ...", true);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpURLConnection urlConnection = null;
            // Opening the output stream first truncates the target file; try-with-resources closes
            // it and the finally block disconnects on every path.
            try (FileOutputStream stream = new FileOutputStream(directory)) {
                URL url = new URL(fileURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                //connect
                urlConnection.connect();

                // HttpURLConnection throws IOException here for error status codes, so server
                // errors end up in the catch and return "failed".
                InputStream inputStream = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((bufferLength = inputStream.read(buffer)) > 0) {

                    stream.write(buffer, 0, bufferLength);
                }
                return "success";
            } catch (final Exception e) {
                e.printStackTrace();
                return "failed";
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs only if the dialog is still showing; the result string decides between a
            // failure toast and opening the file.
            if (dialog.isShowing()) {
                dialog.dismiss();
                if (s.equals("failed")) {
                    Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Must pick the same extension createDir used so showPdf opens the file that was
                // written; here the check is on the URL's last path segment only.
                String[] array = fileURL.split("/");
                String fileName = array[(array.length - 1)];
                if (!fileName.contains(".pdf")) {
                    showPdf(name+".docx");
                } else {
                    showPdf(name+".pdf");
                }
            }
        }
    }
}
