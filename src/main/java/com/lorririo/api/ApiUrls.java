package com.lorririo.api;

/**
 * 同一套接口地址，见 com.lorririo.config.ApiUrls。
 */
public class ApiUrls extends com.lorririo.config.ApiUrls {
}
