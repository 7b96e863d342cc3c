/*
 * Holds one record of six string values: name, permit number, node id, start and end date-times,
 * and status. It is a plain bean with a getter and setter for each value. It does no parsing or
 * checking, so callers get back exactly what they stored, or null if nothing was set.
 */
package com.belbetix.mmg.Model;

public class HotJob_model {

    /**
     * The start and end date-times are kept as strings, so their format is whatever the caller
     * provides.
     */
    private String name,field_permit_number,nid,field_datetime_start,field_datetime_end,field_status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getField_permit_number() {
        return field_permit_number;
    }

    public void setField_permit_number(String field_permit_number) {
        this.field_permit_number = field_permit_number;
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

    public String getField_status() {
        return field_status;
    }

    public void setField_status(String field_status) {
        this.field_status = field_status;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }
}
