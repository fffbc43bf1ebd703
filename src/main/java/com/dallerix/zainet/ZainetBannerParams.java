/*
 * Holds the criteria a banner view sends when asking for a banner.
 */
package com.dallerix.zainet;

public class ZainetBannerParams {

    public String tipo;
    public String location;
    public Integer pageIndex;
    public String issueGuid;
    public boolean specificToPage;
}
