/*
 * Serializable together with its member list, so it can travel as an intent extra between screens
 * and into the alarm.
 */
package com.dalvatro.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A meeting with its invited members.
 */
public class MeetingMemberBean implements Serializable {
    public long meeting_id;
    public String meeting_uuid;
    public String topic;
    public String password;
    public List<Member> member = new ArrayList<>();
}
