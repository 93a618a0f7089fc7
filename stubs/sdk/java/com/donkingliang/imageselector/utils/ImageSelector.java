// Small working replacement for the donkingliang ImageSelector (no registry serves it): the builder starts ImageSelectorActivity, which returns the picked files' paths in the "select_result" extra.
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.donkingliang.imageselector.ImageSelectorActivity;

public class ImageSelector {
    public static final String SELECT_RESULT = "select_result";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean single;

        /** Camera capture is not offered by this replacement: it only picks existing images. */
        public Builder useCamera(boolean use) {
            return this;
        }

        public Builder setSingle(boolean single) {
            this.single = single;
            return this;
        }

        /** The system picker does its own preview. */
        public Builder canPreview(boolean can) {
            return this;
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(new Intent(activity, ImageSelectorActivity.class)
                    .putExtra(ImageSelectorActivity.EXTRA_SINGLE, single), requestCode);
        }
    }
}
