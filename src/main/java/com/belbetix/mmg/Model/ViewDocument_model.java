package com.belbetix.mmg.Model;

/**
 * A job document (nid, category, file path and title) or a job form (title and field_url). Each
 * use sets only its own fields.
 */
public class ViewDocument_model {

    private String documentId, documentCategory, documentDocumnet, title, field_url;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentCategory() {
        return documentCategory;
    }

    public void setDocumentCategory(String documentCategory) {
        this.documentCategory = documentCategory;
    }

    public String getDocumentDocumnet() {
        return documentDocumnet;
    }

    public void setDocumentDocumnet(String documentDocumnet) {
        this.documentDocumnet = documentDocumnet;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getField_url() {
        return field_url;
    }

    public void setField_url(String field_url) {
        this.field_url = field_url;
    }
}
