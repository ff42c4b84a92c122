/*
 * A plain holder; when image is null, the playlist row shows a placeholder.
 */
package com.garronia.point;

/**
 * A playlist row: its title and picture.
 */
public class Playlist {
    public String title;
    public ImageInfo image;
}
