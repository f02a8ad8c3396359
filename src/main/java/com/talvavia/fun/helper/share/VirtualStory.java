package com.talvavia.fun.helper.share;

import com.talvavia.fun.model.entity.Story;

/**
 * A story built only to be shared: it carries local file paths and plain text instead of a
 * stored story's JSON text.
 */
public class VirtualStory extends Story {

    private static final long serialVersionUID = 6214790322811468723L;

    private String imagePath;
    private String videoThumbPath;
    private String textString;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getVideoThumbPath() {
        return videoThumbPath;
    }

    public void setVideoThumbPath(String videoThumbPath) {
        this.videoThumbPath = videoThumbPath;
    }

    /**
     * The plain text set for the share, or the stored story's text when none was set.
     */
    @Override
    public String getTextString() {
        return textString != null ? textString : super.getTextString();
    }

    public void setTextString(String textString) {
        this.textString = textString;
    }
}
