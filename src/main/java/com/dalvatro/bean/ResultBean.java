package com.dalvatro.bean;

import java.io.Serializable;

/**
 * One decoded reply from the server, socket or HTTP. fastjson fills the public fields by name;
 * each reply carries only the fields of its action.
 */
public class ResultBean implements Serializable {
    public String action;
    public int code;
    public String msg;

    // token reply
    public String token;
    public String ws_id;
    public int beat;

    /**
     * A JSON text: the user info of a client reply, or the list of a listGroup / listGroupMember
     * reply.
     */
    public String data;

    // invite / join
    public String host_name;
    public long meeting_id;
    public String password;

    // audio / video / removeMeetingUser
    public long parties_id;
    public int open;

    // update
    public String url;
    public String note;

    // personal meeting settings
    public int host_video;
    public int participant_video;
    public int join_before_host;
    public String auto_recording;
    public int enforce_login;

    /**
     * Set by the app, not the server: the group a listGroupMember reply belongs to.
     */
    public MeetingGroupBean groupBean;
}
