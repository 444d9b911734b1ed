package com.dalvatro.bean;

import java.io.Serializable;

/**
 * One contact of a group. status: 0 offline, 1 online, 2 in a meeting.
 */
public class Member implements Serializable {
    public String name;
    public String email;
    public int status;
    public boolean isChecked;
    /**
     * Set by the app: the name of the group the member was listed under.
     */
    public String groupName;
}
