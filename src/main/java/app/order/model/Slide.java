/*
 * Holds the image, title and description of one slide.
 */
package app.order.model;

/**
 * No constructor, so every field stays null until assigned.
 */
public class Slide {
    public String image, title, description;
}
