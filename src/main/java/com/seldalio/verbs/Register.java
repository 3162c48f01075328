/*
 * Carries the "Register" verb, whose request and reply both hold a phase number: the request is
 * pre-filled from the stored user and device, and the reply can be merged back into that user.
 * Each side has an updatewithCurrent that writes its fields into the User from UserInfo and then
 * calls update on UserInfo. The response merge skips missing values while the request merge
 * overwrites every field, so which one runs decides whether absent data clears the stored user.
 */
package com.seldalio.verbs;

import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.LOG;

public class Register extends Verb {

    public RegisterRequest req;
    public RegisterResponse resp;

    public Register() {
        super("Register");
        req = new RegisterRequest();
        resp = new RegisterResponse();
    }

    /**
     * Re-reads the user ID, for example after an earlier reply stored a new ID through
     * RegisterResponse.updatewithCurrent.
     */
    public void UpdateRegisterID() {
        req.userID=UserInfo.getInstance().getUser().userID;
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String _resp) {
        return GetObject(_resp, RegisterResponse.class);
    }

    /**
     * Serializes the resp field, not the object that response returns.
     */
    public String responseString() {
        return JSONString(resp);
    }
    public class RegisterResponse {
        public int registerError;
        public int phase;
        public int userID;
        public int userStatus;
        public String name;
        public String phone;
        public String email;
        public String session;
        public int smsSent;
        public int emailSent;
        public int lockedMins;

        public Boolean prefBookNotify = null;
        public Boolean prefGenNotify = null;
        public Boolean prefPromNotify = null;
        public Boolean prefMarketEmail = null;

        /**
         * Copies only non-null strings and a positive user ID, so a reply with userID 0 and no
         * name keeps the stored ones. Of the four preferences, only prefMarketEmail is applied.
         */
        public void updatewithCurrent() {
            LOG.i("BOOKER","UPDATING TO RESPONSE: "+registerError+" "+phase+" "+userID+" "+userStatus+" "+name+" "+phone+" "+email+" "+lockedMins);
            User user = UserInfo.getInstance().getUser();
            if(name!=null)user.name=name;
            if(phone!=null)user.phone=phone;
            if(userID>0)user.userID=userID;
            if(email!=null)user.email=email;
            if(session!=null)user.session=session;

            if (prefMarketEmail!=null) user.setAllowMarketingEmails(prefMarketEmail);

            UserInfo.getInstance().update();

        }
        public RegisterResponse(){
        }

    }

    public class RegisterRequest {
        public String id;
        public String device = "android";
        public String name;
        public String phone;
        public String email;
        public String password;
        public int userID;
        public String session;
        public String app;
        public String smsCode;
        public String version;
 
        public int phase;

        public Boolean prefBookNotify = null;
        public Boolean prefGenNotify = null;
        public Boolean prefPromNotify = null;
        public Boolean prefMarketEmail = null;

        public void setAllowMarketingEmails(boolean allow) {
            prefMarketEmail = allow;
        }

        public String verbVersion = "1.0";

        /**
         * Unlike the response merge, copies every field including nulls and a userID of 0, so it
         * can blank the stored user; only prefMarketEmail among the preferences is applied.
         */
        public void updatewithCurrent() {
            LOG.i("BOOKER","UPDATING TO REQUEST:  "+phase+" "+userID+"  "+name+" "+phone+" "+email);
            User user = UserInfo.getInstance().getUser();
            user.name=name;
            user.phone=phone;
            user.password=password;
            user.userID=userID;
            user.email=email;
            user.session=session;
            if (prefMarketEmail!=null) user.setAllowMarketingEmails(prefMarketEmail);

            UserInfo.getInstance().update();
        }
        /**
         * Takes a snapshot of the stored user and device GUID at construction; later changes to
         * the user need UpdateRegisterID or direct assignment.
         */
        RegisterRequest(){
            SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
            id=(app.getDeviceGuid());
            User user = UserInfo.getInstance().getUser();
            userID=user.userID;
            name=user.name;
            phone=user.phone;
            email=user.email;
            password=user.password;
            session=user.session;
            this.app = SeldalioSharedApplication.getInstance().packageName();

            this.version = SeldalioSharedApplication.getInstance().versionName();

            prefBookNotify = null;
            prefGenNotify = null;
            prefPromNotify = null;

            prefMarketEmail = null;

        }
    }
}
