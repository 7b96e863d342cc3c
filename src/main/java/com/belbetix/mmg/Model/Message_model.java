/*
 * Holds one message thread entry for the messaging screens. It stores a thread title, id, owner,
 * members, created and updated values and message text, plus a parallel set of "_export" string
 * fields, a sender name, an attached image URL, a list of user roles and a group flag. It
 * implements Serializable, and its fields are all Strings, a boolean and an ArrayList of Strings,
 * so the whole object can go through Java serialization.
 */
package com.belbetix.mmg.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implements Serializable with no serialVersionUID declared, so the runtime computes one from the
 * class shape.
 */
public class Message_model implements Serializable {

    /**
     * Each field is declared near its accessors instead of at the top of the class.
     */
    private String field_thread_title;

    public String getAttached_img_url() {
        return attached_img_url;
    }

    public void setAttached_img_url(String attached_img_url) {
        this.attached_img_url = attached_img_url;
    }

    private String attached_img_url;

    /**
     * Returns the stored list itself; changes made through it show up in this model.
     */
    public ArrayList<String> getUserRole() {
        return userRole;
    }

    /**
     * Keeps a reference to the caller's list; it does not copy it.
     */
    public void setUserRole(ArrayList<String> userRole) {
        this.userRole = userRole;
    }

    /**
     * The getter is named isGroup and the setter setGroup, which follows the JavaBean naming for a
     * boolean property "group".
     */
    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    /**
     * Starts as false, so a message counts as non-group until setGroup(true) is called.
     */
    private boolean isGroup = false;
    private ArrayList<String> userRole;

    public String getField_thread_title() {
        return field_thread_title;
    }

    public void setField_thread_title(String field_thread_title) {
        this.field_thread_title = field_thread_title;
    }

    public String getId_export() {
        return id_export;
    }

    public void setId_export(String id_export) {
        this.id_export = id_export;
    }

    private String id_export;

    public String getCreated_export() {
        return created_export;
    }

    public void setCreated_export(String created_export) {
        this.created_export = created_export;
    }

    private String created_export;

    public String getOwner_export() {
        return owner_export;
    }

    public void setOwner_export(String owner_export) {

        this.owner_export = owner_export;
    }

    private String owner_export;

    public String getMembers_target_id() {
        return members_target_id;
    }

    public void setMembers_target_id(String members_target_id) {
        this.members_target_id = members_target_id;
    }

    private String members_target_id;

    /**
     * Pairs with getMessage__value; the two message strings are stored separately and never
     * derived from each other here.
     */
    public String getMessage__value_export() {
        return message__value_export;
    }

    public void setMessage__value_export(String message__value_export) {
        this.message__value_export = message__value_export;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    private String message__value_export;
    private String sender_name;

    /**
     * The plain owner, created, id and message__value fields sit beside the "_export" fields;
     * nothing here keeps the two sets in sync.
     */
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    private String owner;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    private String created;

    public String getMessage__value() {
        return message__value;
    }

    public void setMessage__value(String message__value) {
        this.message__value = message__value;
    }

    private String message__value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String id;

    /**
     * members is a single String, separate from members_target_id.
     */
    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    private String members;

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    private String updated;

    /**
     * Stored as a String like the other thread values.
     */
    public String getPrivate_messages() {
        return private_messages;
    }

    public void setPrivate_messages(String private_messages) {
        this.private_messages = private_messages;
    }

    private String private_messages;
}
