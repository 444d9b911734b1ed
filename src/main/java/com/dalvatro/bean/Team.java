package com.dalvatro.bean;

import java.util.List;

/**
 * A contact group with its members, as one section of the select-person list.
 */
public class Team {
    public String name;
    public List<Member> members;
    public int group_id;
    public int total;

    public Team(String name, List<Member> members) {
        this.name = name;
        this.members = members;
    }
}
