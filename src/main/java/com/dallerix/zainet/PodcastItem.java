/*
 * Plain holder for a podcast's title, audio URL and image URL.
 */
package com.dallerix.zainet;

public class PodcastItem {
    public String titolo;
    public String audioUrl;
    public String imgUrl;
}
