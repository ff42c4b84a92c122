/*
 * Holds only the category's image, which CategoryFeedAdapter shows or hides.
 */
package com.garronia.point;

/**
 * A product category, as the category feed shows it.
 */
public class Category {
    public ImageInfo image;
}
