/*
 * A user register report. Its own user_id field is read before the base one, so the report sends
 * the new user's id rather than the cached user's id, along with the name and source given.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;

/**
 * A new user registered; user_id is the new user.
 */
public class OttRegisterDataNode extends BaseDataNode {
    @FieldMapping(name = "user_id")
    private String userId;
    @FieldMapping(name = "user_name")
    private String userName;
    @FieldMapping(name = "user_from")
    private String userFrom;

    public OttRegisterDataNode(String userId, String userName, String userFrom) {
        super("user", "register");
        this.userId = userId;
        this.userName = userName;
        this.userFrom = userFrom;
    }
}
