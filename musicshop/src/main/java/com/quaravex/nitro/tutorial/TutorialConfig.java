/*
 * String keys for the per-element HashMap that describes one tutorial step: position, gravity,
 * image and text resource names, view tag and an optional format argument.
 */
package com.quaravex.nitro.tutorial;

public interface TutorialConfig {

    String VIEW_TAG = "viewTag";

    String VIEW_TAG_PATH = "viewTagPath";

    String IMAGE_RESOURCE = "ImageResource";

    String TEXT_RESOURCE= "textResource";

    String EXTRA_PARAM = "extraParam";

    String GRAVITY = "gravity";

    String INFINITE_VIEW_CAROUSEL_VIEW_TAG = "infiniteViewCarousel";

    String X_POSITION = "xPosition";
    String Y_POSITION = "yPosition";
}
