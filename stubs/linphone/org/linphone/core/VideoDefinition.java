// Plain stand-in for the Linphone SDK class org.linphone.core.VideoDefinition, written for this
// project (the SDK is not served by any registry). It has no network or media.
package org.linphone.core;

/** A video size; made by Factory.createVideoDefinitionFromName. */
public class VideoDefinition {
    private final int width;
    private final int height;

    VideoDefinition(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
