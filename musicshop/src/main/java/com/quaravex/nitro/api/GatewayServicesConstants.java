package com.quaravex.nitro.api;

public interface GatewayServicesConstants {

    /**
     * Key for mobile app gateway
     */
    String GATEWAY_HEADER_KEY = "X-MM-GATEWAY-KEY";

    /**
     * Json Content type header
     */
    String HEADER_CONTENT_TYPE_VALUE = "Content-Type: application/json";

    /**
     * Json Accept header
     */
    String HEADER_ACCEPT_VALUE = "Accept: application/json";
}
