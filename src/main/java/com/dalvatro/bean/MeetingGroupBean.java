package com.dalvatro.bean;

import java.io.Serializable;

/**
 * One contact group of the listGroup reply.
 */
public class MeetingGroupBean implements Serializable {
    public int group_id;
    public String name;
    public int total;
}
