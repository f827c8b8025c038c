package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sign-in SDK's login answer. resCode 0 signs in (yyuid, loginData.cookie);
 * 1 and 10 ask for the picture code (picId, picData); 2 asks for the dynamic code of
 * dynamicTokenReqs' tokenType (2 mobile token, 4 hardware token, 8 SMS); others refuse.
 */
public class LoginAck2 implements IUdbResult {

    public static class DynamicTokenReq {
        public int tokenType;

        public DynamicTokenReq(int tokenType) {
            this.tokenType = tokenType;
        }
    }

    public static class LoginData {
        public String cookie;
    }

    public int resCode;
    public long yyuid;
    public String picId;
    public byte[] picData;
    public List<DynamicTokenReq> dynamicTokenReqs = new ArrayList<>();
    public LoginData loginData = new LoginData();
    private final String resCodeInfo;

    public LoginAck2(int resCode, String resCodeInfo) {
        this.resCode = resCode;
        this.resCodeInfo = resCodeInfo;
    }

    public String getResCodeInfo() {
        return resCodeInfo;
    }
}
