package com.brivevio.vo;

import lombok.Data;

/**
 * What RequestUtil.doPost returns: the reply's errCode and errMsg, and its decrypted data in obj.
 */
@Data
public class Result {

    private Integer errCode;
    private String errMsg;
    private Object obj;

    public static Result failure(String errMsg, Integer errCode) {
        Result result = new Result();
        result.setErrCode(errCode);
        result.setErrMsg(errMsg);
        return result;
    }
}
