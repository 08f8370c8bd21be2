package com.galsatro.app.data;

/**
 * Declares a class with no fields or methods.
 */
public class SmsVerified {
    // 短信验证状态实体类
}
