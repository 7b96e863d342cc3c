/*
 * Holds data for one item in a list. It groups fields for job details, comments, sign-off,
 * employee and plant entries in a single flat bean, so one model type can back several kinds of
 * list rows. Each field has a plain getter and setter with no checks or conversion. A caller fills
 * only the group it needs; the other String fields stay null and field_user stays 0.
 */
package com.belbetix.mmg.Model;

public class Joblist_model {
    /**
     * Fields for the purchase-order number, document, a single date-time and a description, all
     * kept as raw strings.
     */
    private String field_po_number, field_document, field_datetime, field_description;
    /**
     * The only numeric field; it reads as 0 until setField_user is called.
     */
    private int field_user;
    /**
     * Comment author, text and date for a comment row.
     */
    private String commentName, commentdes, commentDate;
    /**
     * Image, name, hours-after and status values, each stored as given.
     */
    private String field_image, field_name, field_hours_after, field_status;

    /**
     * Start/end date-times, permit number and quantity; quantity is a String, so any arithmetic
     * needs the caller to parse it.
     */
    private String field_datetime_start, field_datetime_end, field_permit_number, field_quantity;

    /**
     * Job id, job name and employee name.
     */
    private String jobid,jobName,empName;

    /**
     * Node id, sign-off date, job description and employee id; empId is a String while field_user
     * is an int.
     */
    private String nid, signoffdate, jobDescription,empId;

    /**
     * Plant entry fields: title, type, created date and in/out times, all strings with no format
     * enforced here.
     */
    private  String plantTitle, plantType, plantCreatedDate, plantInTime, plantOutTime;

    public String getField_po_number() {
        return field_po_number;
    }

    public void setField_po_number(String field_po_number) {
        this.field_po_number = field_po_number;
    }

    public String getField_document() {
        return field_document;
    }

    public void setField_document(String field_document) {
        this.field_document = field_document;
    }

    public String getField_datetime() {
        return field_datetime;
    }

    public void setField_datetime(String field_datetime) {
        this.field_datetime = field_datetime;
    }

    public String getField_description() {
        return field_description;
    }

    public void setField_description(String field_description) {
        this.field_description = field_description;
    }

    /**
     * Returns the primitive int, so an unset value cannot be told apart from an explicit 0.
     */
    public int getField_user() {
        return field_user;
    }

    public void setField_user(int field_user) {
        this.field_user = field_user;
    }

    public String getCommentName() {
        return commentName;
    }

    public void setCommentName(String commentName) {
        this.commentName = commentName;
    }

    public String getCommentdes() {
        return commentdes;
    }

    public void setCommentdes(String commentdes) {
        this.commentdes = commentdes;
    }

    public String getCommentDate() {
        return commentDate;
    }

    public void setCommentDate(String commentDate) {
        this.commentDate = commentDate;
    }

    public String getField_image() {
        return field_image;
    }

    public void setField_image(String field_image) {
        this.field_image = field_image;
    }

    public String getField_name() {
        return field_name;
    }

    public void setField_name(String field_name) {
        this.field_name = field_name;
    }

    public String getField_hours_after() {
        return field_hours_after;
    }

    public void setField_hours_after(String field_hours_after) {
        this.field_hours_after = field_hours_after;
    }

    public String getField_status() {
        return field_status;
    }

    public void setField_status(String field_status) {
        this.field_status = field_status;
    }

    public String getField_datetime_start() {
        return field_datetime_start;
    }

    public void setField_datetime_start(String field_datetime_start) {
        this.field_datetime_start = field_datetime_start;
    }

    public String getField_datetime_end() {
        return field_datetime_end;
    }

    public void setField_datetime_end(String field_datetime_end) {
        this.field_datetime_end = field_datetime_end;
    }

    public String getField_permit_number() {
        return field_permit_number;
    }

    public void setField_permit_number(String field_permit_number) {
        this.field_permit_number = field_permit_number;
    }

    public String getField_quantity() {
        return field_quantity;
    }

    public void setField_quantity(String field_quantity) {
        this.field_quantity = field_quantity;
    }

    /**
     * The setter comes before its getter here; the order has no effect.
     */
    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getNid() {
        return nid;
    }

    public String getSignoffdate() {
        return signoffdate;
    }

    public void setSignoffdate(String signoffdate) {
        this.signoffdate = signoffdate;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public String getEmpName() {
        return empName;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    public String getJobid() {
        return jobid;
    }

    public void setJobid(String jobid) {
        this.jobid = jobid;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }


    /**
     * The plant accessors follow the same plain get/set pattern as the rest.
     */
    public String getPlantType() {
        return plantType;
    }

    public void setPlantType(String plantType) {
        this.plantType = plantType;
    }

    public String getPlantTitle() {
        return plantTitle;
    }

    public void setPlantTitle(String plantTitle) {
        this.plantTitle = plantTitle;
    }

    public String getPlantCreatedDate() {
        return plantCreatedDate;
    }

    public void setPlantCreatedDate(String plantCreatedDate) {
        this.plantCreatedDate = plantCreatedDate;
    }

    public String getPlantInTime() {
        return plantInTime;
    }

    public void setPlantInTime(String plantInTime) {
        this.plantInTime = plantInTime;
    }

    public String getPlantOutTime() {
        return plantOutTime;
    }

    public void setPlantOutTime(String plantOutTime) {
        this.plantOutTime = plantOutTime;
    }
}
