/*
 * Stand-in for the Facebook SDK's GraphResponse: passed with the answer of a GraphRequest. The
 * app reads nothing from it.
 */
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
